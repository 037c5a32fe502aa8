package com.obvavik.base.diff;

import java.util.AbstractList;
import java.util.List;

import org.obvavik.diffx.xml.NamespaceSet;

/**
 * List of tracked tokens and namespaces.
 *
 */
public final class TrackedSequence<T> extends AbstractList<TrackedToken<T>> implements List<TrackedToken<T>> {

  /**
   * The set of namespaces for this sequence
   */
  private final NamespaceSet namespaces;

  /**
   * The list of tracked tokens
   */
  private final List<TrackedToken<T>> tokens;

  public TrackedSequence(NamespaceSet namespaces, List<TrackedToken<T>> tokens) {
    this.namespaces = new NamespaceSet();
    this.namespaces.add(namespaces);
    this.tokens = tokens;
  }

  public NamespaceSet getNamespaces() {
    return this.namespaces;
  }

  @Override
  public TrackedToken<T> get(int index) {
    return this.tokens.get(index);
  }

  @Override
  public int size() {
    return this.tokens.size();
  }

}

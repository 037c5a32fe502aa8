package com.obvavik.base.diff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.obvavik.diffx.DiffException;
import org.obvavik.diffx.algorithm.KumarRanganAlgorithm;
import org.obvavik.diffx.api.DiffHandler;
import org.obvavik.diffx.api.Operator;
import org.obvavik.diffx.config.DiffConfig;
import org.obvavik.diffx.load.SAXLoader;
import org.obvavik.diffx.xml.NamespaceSet;
import org.obvavik.diffx.xml.Sequence;
import org.obvavik.psml.diff.PSMLWhiteSpaceStripper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks modifications made to a XML content over its history so one can determine which modification each
 * chunk of text came from.
 *
 */
public class OriginTracker<T> {

  /**
   * If true, subsequent text tokens with the same origin will be coalesced. Default is true.
   */
  private boolean coalesce = true;

  /**
   * Diff configuration.
   */
  private DiffConfig config = DiffConfig.getDefault();

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(OriginTracker.class);

  /**
   * Default constructor
   */
  public OriginTracker() {
  }

  /**
   * Whether to coalesce subsequent tokens with the same origin.
   *
   * @param coalesce
   */
  public void setCoalesce(boolean coalesce) {
    this.coalesce = coalesce;
  }

  /**
   * @return value for coalesce
   */
  public boolean isCoalesce() {
    return this.coalesce;
  }

  /**
   * @return Diff configuration.
   */
  public DiffConfig getConfig() {
    return this.config;
  }

  /**
   * Set the configuration for the diff algorithms.
   *
   * @param config
   */
  public void setConfig(DiffConfig config) {
    this.config = config;
  }

  /**
   * Track the origin of blocks in the specified contents.
   *
   * @param history
   * @return
   * @throws DiffException
   */
  public TrackedSequence<T> track(List<TrackedContent<T>> history) throws DiffException {
    SAXLoader loader = new SAXLoader();
    loader.setConfig(this.config);
    KumarRanganAlgorithm<TrackedToken<T>> algorithm = new KumarRanganAlgorithm<>();
    List<TrackedToken<T>> previous = Collections.emptyList();
    NamespaceSet namespaces = NamespaceSet.noNamespace();
    for (TrackedContent<T> change : history) {
      String content = change.getContent();
      try {
        Sequence sequence = loader.load(content);
        int size = sequence.size();
        PSMLWhiteSpaceStripper stripper = new PSMLWhiteSpaceStripper();
        sequence = stripper.process(sequence);
        sequence = PSMLDiffUtils.untokenize(sequence, Arrays.asList("value", "xref", "blockxref"));
        LOGGER.debug("{} reduced to {} after stripping/untokenizing", size, sequence.size());
        namespaces = sequence.getNamespaces();
        List<TrackedToken<T>> tokens = TrackedTokens.track(sequence, change.getOrigin());
        final TrackHandler<T> handler = new TrackHandler<>();
        algorithm.diff(previous, tokens, handler);
        previous = handler.getTokens();
      } catch (Exception ex) {
        LOGGER.error("Error tracking changes on content: {}", content);
        throw ex;
      }
    }
    if (coalesce) previous = TrackedTokens.coalesce(previous);
    return new TrackedSequence<>(namespaces, previous);
  }

  /**
   *
   * @param history
   * @param complete
   * @return
   * @throws DiffException
   */
  public TrackedSequence<T> track(List<TrackedContent<T>> history, boolean complete) throws DiffException {
    List<TrackedContent<T>> actual = history;
    if (!complete) {
      actual = new ArrayList<>(history);
      actual.set(0, new TrackedContent<>(history.get(0).getContent(), null));
    }
    return track(actual);
  }

  public TrackedSequence<T> trackReverse(List<TrackedContent<T>> history) throws DiffException {
    List<TrackedContent<T>> reverse = new ArrayList<>(history.size());
    for (int i = history.size() - 1; i >= 0; i--) {
      String content = history.get(i).getContent();
      TrackedContent<T> next = i < history.size() - 1 ? history.get(i + 1) : null;
      reverse.add(new TrackedContent<>(content, next != null ? next.getOrigin() : null));
    }
    return track(reverse);
  }

  private static class TrackHandler<T> implements DiffHandler<TrackedToken<T>> {

    final List<TrackedToken<T>> tokens;

    final Operator discard;

    /**
     * Token handler.
     */
    TrackHandler() {
      this.tokens = new ArrayList<>();
      this.discard = Operator.DEL;
    }

    @Override
    public void handle(Operator o, TrackedToken<T> token) {
      if (o != this.discard) {
        this.tokens.add(token);
      }
    }

    public List<TrackedToken<T>> getTokens() {
      return this.tokens;
    }

  }

}

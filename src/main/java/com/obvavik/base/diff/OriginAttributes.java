package com.obvavik.base.diff;

import java.util.List;

import org.obvavik.diffx.token.AttributeToken;

/**
 * Defines the attributes to write for the origin of a change.
 *
 */
@FunctionalInterface
public interface OriginAttributes<T> {

  public List<AttributeToken> attributes(T origin);

}

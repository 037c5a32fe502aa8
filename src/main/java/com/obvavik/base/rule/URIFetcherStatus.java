package com.obvavik.base.rule;

/**
 * Declaration order fixes ordinal() values, so reordering constants changes them.
 */
public enum URIFetcherStatus {

  /**
   * The fetcher status could not be determined yet.
   */
  UNDEFINED,

  /**
   * Successfully fetched the URI.
   */
  SUCCESS,

  /**
   * Failed to fetch the URI.
   */
  ERROR,

  RESPONSE_RETURNED,

  /**
   * Could not find the URI.
   */
  NOT_FOUND;
}

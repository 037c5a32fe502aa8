package com.obvavik.db.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The ids of the XLinks that cross-reference a URI, by target fragment, as one page of results.
 */
@NonNullByDefault
public final class ReverseXRefs {

  private final Map<String, Collection<Long>> byFragment = new HashMap<>();

  private final boolean limitReached;

  /**
   * @param byFragment the XLink ids for each fragment
   * @param limitReached whether there were more than the page holds
   */
  public ReverseXRefs(Map<String, ? extends Collection<Long>> byFragment, boolean limitReached) {
    byFragment.forEach((fragment, ids) -> {
      if (!ids.isEmpty()) this.byFragment.put(fragment, new ArrayList<>(ids));
    });
    this.limitReached = limitReached;
  }

  /**
   * @param fragment a fragment ID
   * @return the ids of the XLinks that cross-reference it, or null if there are none
   */
  public @Nullable Collection<Long> getReverseXRefs(String fragment) {
    return this.byFragment.get(fragment);
  }

  /** @return whether there were more than the page holds. */
  public boolean isLimitReached() {
    return this.limitReached;
  }
}

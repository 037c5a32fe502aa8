// Stand-in for the maker's web framework org.obvavik.berlioz: only the members this project calls.
package org.obvavik.berlioz.util;

/**
 * Two values held together.
 *
 * @param <A> The type of the first value.
 * @param <B> The type of the second value.
 *
 * @param first  The first value.
 * @param second The second value.
 */
public record Pair<A, B>(A first, B second) {
}

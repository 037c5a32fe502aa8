// Stand-in for org.obvavik.diffx.algorithm.KumarRanganAlgorithm from the maker's DiffX library.
package org.obvavik.diffx.algorithm;

import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.obvavik.diffx.api.DiffHandler;
import org.obvavik.diffx.api.Operator;

/**
 * A linear-space longest-common-subsequence diff (Hirschberg's divide and conquer stands in for Kumar and
 * Rangan's method; both give a shortest edit script). Tokens are compared with {@code equals}.
 *
 * @param <T> The type of tokens.
 */
@NonNullByDefault
public final class KumarRanganAlgorithm<T> {

  /**
   * Reports every token of both lists, in order: a match with the token from {@code from}, an insertion
   * for a token only in {@code to}, a deletion for a token only in {@code from}.
   *
   * @param from    The source tokens.
   * @param to      The target tokens.
   * @param handler Receives the result.
   */
  public void diff(List<? extends T> from, List<? extends T> to, DiffHandler<T> handler) {
    int prefix = 0;
    int fromEnd = from.size();
    int toEnd = to.size();
    while (prefix < fromEnd && prefix < toEnd && from.get(prefix).equals(to.get(prefix))) {
      handler.handle(Operator.MATCH, from.get(prefix++));
    }
    while (fromEnd > prefix && toEnd > prefix && from.get(fromEnd - 1).equals(to.get(toEnd - 1))) {
      fromEnd--;
      toEnd--;
    }
    new Run<T>(from, to, handler).diff(prefix, fromEnd, prefix, toEnd);
    for (int i = fromEnd; i < from.size(); i++) {
      handler.handle(Operator.MATCH, from.get(i));
    }
  }

  /**
   * One diff run over two lists.
   */
  private static final class Run<T> {

    private final List<? extends T> a;

    private final List<? extends T> b;

    private final DiffHandler<T> handler;

    Run(List<? extends T> a, List<? extends T> b, DiffHandler<T> handler) {
      this.a = a;
      this.b = b;
      this.handler = handler;
    }

    /** Diffs a[a0..a1) with b[b0..b1). */
    void diff(int a0, int a1, int b0, int b1) {
      if (a0 == a1 || b0 == b1) {
        for (int i = a0; i < a1; i++) this.handler.handle(Operator.DEL, this.a.get(i));
        for (int j = b0; j < b1; j++) this.handler.handle(Operator.INS, this.b.get(j));
      } else if (a1 - a0 == 1) {
        int j = b0;
        while (j < b1 && !this.a.get(a0).equals(this.b.get(j))) j++;
        if (j == b1) {
          diff(a0, a1, b0, b0);
          diff(a1, a1, b0, b1);
        } else {
          diff(a0, a0, b0, j);
          this.handler.handle(Operator.MATCH, this.a.get(a0));
          diff(a1, a1, j + 1, b1);
        }
      } else {
        int mid = (a0 + a1) / 2;
        int[] head = forward(a0, mid, b0, b1);
        int[] tail = backward(mid, a1, b0, b1);
        int split = 0;
        for (int k = 1; k <= b1 - b0; k++) {
          if (head[k] + tail[k] > head[split] + tail[split]) split = k;
        }
        diff(a0, mid, b0, b0 + split);
        diff(mid, a1, b0 + split, b1);
      }
    }

    /** @return for each k, the LCS length of a[a0..a1) and b[b0..b0+k). */
    private int[] forward(int a0, int a1, int b0, int b1) {
      int[] row = new int[b1 - b0 + 1];
      for (int i = a0; i < a1; i++) {
        int diagonal = 0;
        for (int k = 1; k <= b1 - b0; k++) {
          int above = row[k];
          row[k] = this.a.get(i).equals(this.b.get(b0 + k - 1)) ? diagonal + 1 : Math.max(above, row[k - 1]);
          diagonal = above;
        }
      }
      return row;
    }

    /** @return for each k, the LCS length of a[a0..a1) and b[b0+k..b1). */
    private int[] backward(int a0, int a1, int b0, int b1) {
      int n = b1 - b0;
      int[] row = new int[n + 1];
      for (int i = a1 - 1; i >= a0; i--) {
        int diagonal = 0;
        for (int k = n - 1; k >= 0; k--) {
          int below = row[k];
          row[k] = this.a.get(i).equals(this.b.get(b0 + k)) ? diagonal + 1 : Math.max(below, row[k + 1]);
          diagonal = below;
        }
      }
      return row;
    }

  }

}

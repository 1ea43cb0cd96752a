/*
 * Holds two values of any types, fixed when make creates the pair and read back through fst and
 * snd.
 */
package com.valronix.util.data;

/** An immutable pair of values. */
public final class Pair<A, B> {
  private final A fst;
  private final B snd;

  private Pair(A fst, B snd) {
    this.fst = fst;
    this.snd = snd;
  }

  /**
   * Nothing checks either value, so either may be null.
   */
  public static <A, B> Pair<A, B> make(A fst, B snd) {
    return new Pair<>(fst, snd);
  }

  public A fst() {
    return fst;
  }

  public B snd() {
    return snd;
  }
}

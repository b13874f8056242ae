/*
 * Combines two ThrowingBiPredicate instances into one, and builds and, negate and or from this
 * combined object through ThrowingBiPredicateSupport. test hands both stored predicates and the
 * two arguments to testBoth in a single call.
 */
package com.brirator.aaa;

/**
 * Holds two predicates; the combined test is delegated to
 * {@link ThrowingBiPredicateSupport#testBoth}, with checked exceptions rethrown unchecked.
 */
public final class CombinedBiPredicate implements ThrowingBiPredicate {
  public final ThrowingBiPredicate first;
  public final ThrowingBiPredicate second;

  public CombinedBiPredicate(ThrowingBiPredicate first, ThrowingBiPredicate second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public ThrowingBiPredicate and(ThrowingBiPredicate other) {
    return ThrowingBiPredicateSupport.and(this, other);
  }

  @Override
  public ThrowingBiPredicate negate() {
    return ThrowingBiPredicateSupport.negate(this);
  }

  @Override
  public ThrowingBiPredicate or(ThrowingBiPredicate other) {
    return ThrowingBiPredicateSupport.or(this, other);
  }

  @Override
  public final boolean test(Object t, Object u) {
    try {
      return ThrowingBiPredicateSupport.testBoth(first, second, t, u);
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * T is inferred as RuntimeException at the call site, so the compiler accepts the throw without
   * a throws clause. The cast is erased, so the original Throwable object is thrown as it is. The
   * RuntimeException return type only lets callers write "throw sneakyThrow(...)".
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}

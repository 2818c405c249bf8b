/*
 * Static factory that builds a Pair from two values, inferring both types.
 */
package util;

public final class Pairs {
    public static final <A,B> Pair<A,B> of(A a, B b) {
        return new Pair<>(a, b);
    }
}

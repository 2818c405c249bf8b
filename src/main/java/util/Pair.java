package util;

/**
 * Two values, either of which may be null.
 */
public class Pair<A, B> {
    public final A first;
    public final B second;

    /**
     * No null checks; null in either slot is kept as given.
     */
    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }
}

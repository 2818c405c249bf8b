/*
 * Declares one operation that takes a character sequence and a start index and returns a sequence.
 */
package text;

public interface CharSequenceTransform {
    CharSequence subSequenceFrom(CharSequence seq, int start);
}

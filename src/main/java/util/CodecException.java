/*
 * Unchecked exception with an optional message; callers need not declare it.
 */
package util;

public final class CodecException extends RuntimeException {
    public CodecException() {
        super();
    }

    public CodecException(String message) {
        super(message);
    }
}

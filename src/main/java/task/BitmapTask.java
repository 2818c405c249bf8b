package task;

/**
 * An asynchronous producer of a result's code bitmap; the result screen takes a bitmap only when
 * the time it was made for is the current result's.
 */
public class BitmapTask {
}

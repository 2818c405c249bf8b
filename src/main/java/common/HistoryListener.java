package common;

/**
 * Receives a result from a dialog or child fragment.
 */
public interface HistoryListener<T> {
    /**
     * T is whatever the sender produces; there is no separate cancel callback.
     */
    void onResult(T result);
}

package scanner;

/**
 * Receives one value, such as the torch state after a toggle.
 */
public interface ValueCallback<T> {
    /**
     * One value per call; nothing here fixes the thread or a null rule.
     */
    void accept(T value);
}

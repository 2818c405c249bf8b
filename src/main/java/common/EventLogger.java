package common;

/**
 * Where the app's usage events go: the activity sets logger (it forwards to Analytics); until
 * then events are dropped.
 */
public final class EventLogger {
    public static LogListener logger;

    private EventLogger() {
    }

    /** Passes the event and its key/value parameters to logger, if one is set. */
    public static void log(String event, String... params) {
        // Read once into a local, so logger being cleared between the check and the call cannot
        // cause a null call.
        LogListener current = logger;
        if (current != null) {
            current.log(event, params);
        }
    }

    public interface LogListener {
        void log(String event, String... params);
    }
}

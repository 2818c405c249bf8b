package events;

/**
 * Marks an object that gives the banner controller access to its activity.
 */
public interface ActivityCallback {
}

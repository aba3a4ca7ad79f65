/**
 * Base of the callback pattern: an object that reports to one listener, labelled by a tag the
 * listener dispatches on.
 */
public class Notifier {
    public String tag;
    /**
     * A single listener; assigning another replaces the earlier one.
     */
    public ResultListener listener;

    // Calls the listener with this object; nothing happens when no listener is set.
    public void notifyListener() {
        if (listener != null) {
            listener.onResult(this);
        }
    }
}

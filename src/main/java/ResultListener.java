/**
 * Receives the result of a Notifier (a finished request, a login step or a payment).
 */
public interface ResultListener {
    /**
     * Called with the notifier itself; dispatch on source.tag to tell requests apart.
     */
    void onResult(Notifier source);
}

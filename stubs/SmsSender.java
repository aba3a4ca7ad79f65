// Stand-in for the outside SMS sender (on a handset it sends the billing SMS through WMA, which
// this host does not have). It sends and bills nothing: every send reports failure (status 1) to
// the entry's listener, so paid content stays locked. Only a test's own call to reportSends(n)
// makes the next n sends report success (status 0).

/**
 * Stand-in SMS sender: no message leaves the program.
 */
public final class SmsSender {
    // Sends that will report success; only reportSends changes it, and the game never calls it.
    private static int sendsToReport = 0;
    // Number of send calls so far, for tests to inspect.
    public static int attempts = 0;

    private SmsSender() {
    }

    // For tests only: the next n sends report status 0 (sent) instead of 1 (failed).
    public static synchronized void reportSends(int n) {
        sendsToReport = n;
    }

    // Reports the result at once, on the caller's thread.
    public static void send(BillableSms sms) {
        synchronized (SmsSender.class) {
            attempts++;
            if (sendsToReport > 0) {
                sendsToReport--;
                sms.status = 0;
            } else {
                sms.status = 1;
            }
        }
        sms.notifyListener();
    }
}

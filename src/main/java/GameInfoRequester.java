/**
 * Asks the server for a notice (request 601) and hands the answer, a ChargeMessage tagged
 * noticeName, straight to the listener.
 */
public final class GameInfoRequester {
    public static String noticeName = "GameInfo";
    public ItemInfo dataSource = null;
    public ResultListener listener = null;
    public String serverUrl = "";

    public final void requestInfo(int index) {
        ChargeMessage msg = new ChargeMessage(601, noticeName);
        // The index is the key the server answers on; the reply's InfoEntry carries the
        // description and link.
        msg.data = new InfoEntry();
        msg.data.index = index;
        msg.serverUrl = serverUrl;
        msg.profile = dataSource;
        msg.listener = listener;
        ProxyLoader.getInstance().enqueue(msg);
    }
}

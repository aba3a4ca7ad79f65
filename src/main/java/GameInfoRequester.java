/**
 * Asks the server for a notice (request 601) and hands the answer, a ChargeMessage tagged
 * recordName, straight to the listener.
 */
public final class GameInfoRequester {
    public static String recordName = "GameInfo";
    public ItemInfo dataSource = null;
    public ResultListener listener = null;
    public String content = "";

    public final void requestInfo(int index) {
        ChargeMessage msg = new ChargeMessage(601, recordName);
        msg.data = new InfoEntry();
        msg.data.index = index;
        msg.payload = content;
        msg.profile = dataSource;
        msg.listener = listener;
        ProxyLoader.getInstance().enqueue(msg);
    }
}

import java.util.Vector;

/**
 * Gift requests 501 to 504 through TypedBlock. Every answer comes back here first, so that the
 * gift list (502) can fill the inventory given to the constructor, and is then passed on to
 * listener.
 */
public final class GiftManager implements ResultListener {
    public static String drawName = "GiftValidate";
    public static String updateListName = "GiftUpdateList";
    public static String useGiftName = "GiftUse";
    public static String giftInfoName = "GiftInfo";
    public ItemInfo dataSource = null;
    public ResultListener listener = null;
    public String serverUrl = "";
    private Vector inventory;

    public GiftManager(Vector inventory) {
        this.inventory = inventory;
    }

    // 501: the gift draw.
    public final void requestDraw(AccountInfo account) {
        send(new TypedBlock(501, drawName), account, null);
    }

    // 502: the gift list.
    public final void requestUpdateList(AccountInfo account) {
        send(new TypedBlock(502, updateListName), account, null);
    }

    // 503: uses one of item; the answer updates item in place.
    public final void requestUseGift(BookInfo item, AccountInfo account) {
        send(new TypedBlock(503, useGiftName), account, item);
    }

    // 504: the detail of item, with its cover.
    public final void requestGiftInfo(BookInfo item) {
        send(new TypedBlock(504, giftInfoName), null, item);
    }

    public final BookInfo getItem(int i) {
        // The Vector is the one given to the constructor; an i outside it throws
        // ArrayIndexOutOfBoundsException.
        return (BookInfo) inventory.elementAt(i);
    }

    private void send(TypedBlock block, AccountInfo account, BookInfo item) {
        block.account = account;
        block.item = item;
        block.serverUrl = serverUrl;
        block.profile = dataSource;
        // The listener is always this manager, so a list answer refreshes the inventory before the
        // outside listener sees it.
        block.listener = this;
        ProxyLoader.getInstance().enqueue(block);
    }

    // A successful list answer replaces the inventory; an empty list leaves it empty.
    public final void onResult(Notifier source) {
        TypedBlock block = (TypedBlock) source;
        // Failed answers and other tags leave the inventory untouched.
        if (block.tag.equals(updateListName) && block.isSuccess()) {
            // Cleared before copying, so a successful answer with no items (null) leaves the
            // inventory empty.
            inventory.removeAllElements();
            BookInfo[] items = block.getItems();
            if (items != null) {
                for (int i = 0; i < items.length; i++) {
                    inventory.addElement(items[i]);
                }
            }
        }
        // Every answer is passed on, failures included; with no listener set, only the inventory
        // update happens.
        if (listener != null) {
            listener.onResult(source);
        }
    }
}

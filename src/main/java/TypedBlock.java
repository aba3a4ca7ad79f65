/*
 * Reads and writes the bodies of message types 501 to 504 for book items, choosing the layout from
 * the request type kept by NetworkRequest. Single-item results land in item and a list result
 * lands in items; any other type reads and writes nothing.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class TypedBlock extends NetworkRequest {
    /**
     * Must be set before sending type 503 or 504, whose bodies carry only its bookId, and before
     * reading a 503 response, which fills it in place.
     */
    public BookInfo item = null;
    private BookInfo[] items;

    public TypedBlock(int messageType, String tag) {
        super(messageType, tag);
    }

    /**
     * Stays null until a type 502 response with a positive count has been read.
     */
    public final BookInfo[] getItems() {
        if (items == null) return null;
        return items;
    }

    public final void readBody(DataInputStream din) throws Exception {
        switch (super.requestType) {
            case 501:
                readDrawResult(din);
                return;
            case 502:
                readItems(din);
                return;
            case 503:
                readUseResult(din);
                return;
            case 504:
                readItem(din);
                return;
        }
    }

    public final void writeBody(DataOutputStream dout) throws Exception {
        switch (super.requestType) {
            case 501:
            case 502:
                return;
            case 503:
                writeItemId(dout);
                return;
            case 504:
                writeItem(dout);
                return;
        }
    }

    private void readUseResult(DataInputStream din) throws Exception {
        item.bookId = din.readInt();
        item.giftQuantity = din.readInt();
    }

    private void writeItemId(DataOutputStream dout) throws Exception {
        dout.writeInt(item.bookId);
    }

    private void readItem(DataInputStream din) throws Exception {
        item = new BookInfo();
        item.bookId = din.readInt();
        item.title = din.readUTF();
        item.giftText = din.readUTF();
        item.giftKind = din.readInt();
        // image length, not needed by Image.createImage
        din.readInt();
        item.cover = Image.createImage(din);
    }

    private void writeItem(DataOutputStream dout) throws Exception {
        dout.writeInt(item.bookId);
    }

    private void readDrawResult(DataInputStream din) throws Exception {
        int hasRecord = din.readInt();
        // A zero flag means no item came back, and item keeps whatever it held before.
        if (hasRecord == 0) return;
        item = new BookInfo();
        item.bookId = din.readInt();
        item.title = din.readUTF();
        item.giftText = din.readUTF();
        item.giftKind = din.readInt();
        // image length, not needed by Image.createImage
        din.readInt();
        item.cover = Image.createImage(din);
    }

    private void readItems(DataInputStream din) throws Exception {
        // A count of 0 returns at once and leaves items as it was, possibly null; a negative count
        // throws before anything is allocated.
        int count = din.readInt();
        if (count == 0) return;
        if (count < 0) throw new IOException("invalid item count: " + count);
        Vector list = new Vector();
        for (int i = 0; i < count; i++) {
            BookInfo info = new BookInfo();
            info.bookId = din.readInt();
            // The list layout puts giftQuantity second and carries no cover, unlike the
            // single-item layouts.
            info.giftQuantity = din.readInt();
            info.title = din.readUTF();
            info.giftText = din.readUTF();
            info.giftKind = din.readInt();
            list.addElement(info);
        }
        // items keeps the records in the order they arrived.
        items = new BookInfo[list.size()];
        list.copyInto(items);
    }
}

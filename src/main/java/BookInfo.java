import javax.microedition.lcdui.Image;

/**
 * One gift from the server: its id, title, text, cover image, how many the account holds and
 * its kind.
 */
public final class BookInfo {
    public int bookId;
    public String title;
    public String giftText;
    public Image cover;
    public int giftQuantity;
    public int giftKind;
}

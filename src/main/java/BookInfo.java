import javax.microedition.lcdui.Image;

/**
 * Compact metadata container describing a book.
 */
public final class BookInfo {
    public int bookId;
    public String title;
    public String author;
    public Image cover;
    public int chapterCount;
    public int wordCount;
}

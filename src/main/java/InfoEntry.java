/**
 * One notice from the server: index is the key sent with request 601, description the text shown
 * with it and downloadUrl the download link opened with platformRequest.
 */
public final class InfoEntry {
    /**
     * Set before sending request 601; the other two come with the answer.
     */
    public int index;
    public String description;
    public String downloadUrl;
}

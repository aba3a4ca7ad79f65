/**
 * Simple container carrying the authentication information typed or loaded
 * during the account flow.
 */
public final class AccountInfo {
    /**
     * Empty and zero defaults let the account be written or sent before anything is loaded or
     * typed.
     */
    public String nickname = "";
    public long userId = 0;
    public String password = "";
}

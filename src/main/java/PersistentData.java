import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Register (type 1) and login (type 2) request. The common header already carries the password,
 * so the body adds the nickname, and the answer gives the account's user id.
 */
public final class PersistentData extends NetworkRequest {

    public PersistentData(int type, String tag) {
        super(type, tag);
    }

    public final void writeBody(DataOutputStream stream) throws Exception {
        // Only the nickname is written; the password already travels in the common header.
        stream.writeUTF(account.nickname);
    }

    // Sets the id on the account the caller passed, which AccountLoginScreen then saves.
    public final void readBody(DataInputStream stream) throws Exception {
        // The user id is an 8-byte big-endian long.
        account.userId = stream.readLong();
    }
}

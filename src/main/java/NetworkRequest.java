import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base class for network requests that carry account state.
 * Handles serialization of request data, parsing of server responses, and
 * exposes signals indicating operation success or failure.
 */
public abstract class NetworkRequest extends PayloadRequest {
    public int requestType;
    public AccountInfo account = null;
    public ItemInfo profile = null;
    public int resultCode = -1;
    private String resultMessage = "";
    /**
     * Put in place by reset, so a request that never gets an answer reports this network message.
     */
    private static String NETWORK_ERROR = "无法访问网络\n请检查网络设置！";

    public NetworkRequest(int aType, String tag) {
        super(tag);
        requestType = aType;
    }

// Retrieves a user-visible error message.
    public final String getMessage() {
        // Null on success; otherwise the server's message, or the network message after reset.
        if (resultCode == 0) {
            return null;
        }
        return resultMessage;
    }

// Serializes the header every request carries: the account and the client profile.
    private byte[] serializeHeader() {
        try {
            byte[] data = null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // With no account, a zero id and an empty password keep the header layout the same.
            if (account == null) {
                dos.writeLong(0L);
                dos.writeUTF("");
            } else {
                dos.writeLong(account.userId);
                // Only the id and password go in the header; the nickname is not sent here.
                dos.writeUTF(account.password);
            }
            // The profile must be set; a null profile throws NullPointerException, which this
            // catch does not handle.
            dos.writeInt(profile.minLevel);
            dos.writeUTF(profile.gameVersion);
            dos.writeUTF(profile.handsetModel);
            dos.writeInt(profile.totalSpent);
            dos.writeInt(profile.price);
            data = baos.toByteArray();
            baos.close();
            dos.close();
            return data;
        } catch (IOException e) {
            return null;
        }
    }

// Reads the result block of the response.
    private void readResult(DataInputStream dis) throws Exception {
        resultCode = dis.readInt();
        resultMessage = dis.readUTF();
    }

// Parses the response bytes and populates internal state.
    public final void parseResponse(byte[] data) throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        // the leading int is skipped
        dis.readInt();
        // Overwritten with the type the server echoes back.
        requestType = dis.readInt();
        readResult(dis);
        // The body is read only when the result code is 0.
        if (resultCode == 0) {
            readBody(dis);
        }
        dis.close();
        bais.close();
    }

// Reports whether the last server operation was successful.
    public final boolean isSuccess() {
        if (resultCode == 0) {
            return true;
        }
        return false;
    }

// Serializes the request into a binary payload.
    public final byte[] serialize() throws Exception {
        // Payload: int length, then type, header and body; a 30-byte inner block becomes 34 bytes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeInt(requestType);
        byte[] body = serializeHeader();
        dos.write(body, 0, body.length);
        writeBody(dos);
        dos.close();
        baos.close();
        body = baos.toByteArray();
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        dos.writeInt(body.length);
        dos.write(body, 0, body.length);
        dos.close();
        baos.close();
        return baos.toByteArray();
    }

// Resets internal state before reuse.
    public final void reset() {
        resultCode = -1;
        resultMessage = NETWORK_ERROR;
    }

// Writes request-specific fields to the output stream.
    public abstract void writeBody(DataOutputStream stream) throws Exception;

// Reads request-specific fields from the input stream.
    public abstract void readBody(DataInputStream stream) throws Exception;
}// NetworkRequest

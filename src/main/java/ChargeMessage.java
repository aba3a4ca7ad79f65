/*
 * Carries message type 601: readBody fills a new InfoEntry from an int index and three UTF
 * strings, dropping the first string, and writeBody sends back only that index. Other request
 * types read and write nothing.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class ChargeMessage extends NetworkRequest {
    public InfoEntry data = null;

    public ChargeMessage(final int type, final String tag) {
        super(type, tag);
    }

    public final void readBody(final DataInputStream input) throws Exception {
        switch (super.requestType) {
            case 601:
                this.readNotice(input);
                break;

            default:
                break;
        }
    }

    public final void writeBody(final DataOutputStream output) throws Exception {
        switch (super.requestType) {
            case 601:
                this.writeData(output);
                break;

            default:
                break;
        }
    }

    private void readNotice(final DataInputStream input) throws Exception {
        this.data = new InfoEntry();
        this.data.index = input.readInt();
        // Read only to move past it in the stream; its value is not kept.
        input.readUTF();
        this.data.description = input.readUTF();
        this.data.downloadUrl = input.readUTF();
    }

    /**
     * data must be set, by readNotice or the caller, before writing.
     */
    private void writeData(final DataOutputStream output) throws Exception {
        output.writeInt(this.data.index);
    }
}

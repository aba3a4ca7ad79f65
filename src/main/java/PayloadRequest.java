/**
 * High-level representation of a unit of work exchanged with the service
 * layer. Concrete implementations gather the business data required for the
 * task, build the outbound payload, parse the server response, and expose
 * helper methods to determine the status of the operation.
 */
public abstract class PayloadRequest extends Notifier {
    /**
     * Empty by default; the sender copies its own URL here.
     */
    public String serverUrl = "";

    public PayloadRequest(String aMark) {
        tag = aMark;
    }

    /**
     * The base returns null; NetworkRequest overrides it to build the length-prefixed payload.
     */
    public byte[] serialize() throws Exception {
        return null;
    }

    public abstract void reset();

    public abstract void parseResponse(byte[] data) throws Exception;
}// PayloadRequest

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A record store addressed by fixed record ids (the game uses 1 for the options and 2 for the
 * save).
 */
public final class RecordStoreWrapper {
    public RecordStore store;

    /**
     * Opens the store, creating it when missing.
     */
    public static RecordStoreWrapper open(String name) throws RecordStoreException {
        RecordStoreWrapper wrapper = new RecordStoreWrapper();
        wrapper.store = RecordStore.openRecordStore(name, true);
        return wrapper;
    }

    /**
     * Sets record id to data. When the store has no record id yet, empty records are added before
     * it so that data gets exactly that id.
     */
    public final void writeRecord(int id, byte[] data) throws RecordStoreException {
        // A null data is stored as an empty record, which readRecord reports as absent.
        int length = data == null ? 0 : data.length;
        // Ids below getNextRecordID are overwritten in place; setRecord throws
        // InvalidRecordIDException if that record was deleted.
        if (id < this.store.getNextRecordID()) {
            this.store.setRecord(id, data, 0, length);
        } else {
            // RMS hands out ids in order, so padding up to id makes the next addRecord land on id.
            // With next id 1, writing id 2 adds an empty record 1 first.
            while (this.store.getNextRecordID() < id) {
                this.store.addRecord(null, 0, 0);
            }
            this.store.addRecord(data, 0, length);
        }
    }

    /**
     * Returns record id, or null when it does not exist or is empty.
     */
    public final byte[] readRecord(int id) throws RecordStoreException {
        byte[] data;
        try {
            data = this.store.getRecord(id);
        } catch (InvalidRecordIDException e) {
            return null;
        }
        // A padding record reads as absent.
        return data == null || data.length == 0 ? null : data;
    }

    public final void close() throws RecordStoreException {
        this.store.closeRecordStore();
    }
}

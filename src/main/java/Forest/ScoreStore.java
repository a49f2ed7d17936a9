/*
 * Reads best scores from an MIDP record store. The constructor opens or creates the store,
 * getRecordCount reports its size, and getScore decodes one record as a big-endian int through
 * DataInputStream. Every failure is caught: a store that fails to open leaves recordStore null,
 * and both getters then return 0.
 */
package Forest;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * The record store that keeps the best scores, one 4-byte int a record.
 */
final class ScoreStore {

    /**
     * The name loadHighScores opens the store under.
     */
    private static final String STORE_NAME = "1";

    RecordStore recordStore;

    /**
     * Opens the score store, creating it empty on the first run.
     */
    ScoreStore() {
        this.open(STORE_NAME);
    }

    /**
     * Returns how many records the store holds, 0 when it could not be opened.
     */
    final int getRecordCount() {
        try {
            return this.recordStore.getNumRecords();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Opens the record store of that name, creating it if it does not exist.
     */
    final void open(String name) {
        try {
            this.recordStore = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            System.out.println("RecordStore not open   " + e);
        }
    }

    /**
     * Returns the int held in that record, or 0 for an id that holds nothing.
     */
    final int getScore(int recordId) {
        try {
            byte[] record = this.recordStore.getRecord(recordId);
            // Only the first four bytes are read. A record with fewer bytes, or none, throws and
            // yields 0.
            return new DataInputStream(new ByteArrayInputStream(record)).readInt();
        } catch (Exception e) {
            return 0;
        }
    }
}

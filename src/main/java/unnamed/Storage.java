package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * 存储空间. The free room of the record store the settings live in.
 */
public final class Storage {

    private String name;

    public Storage(String name) {
        this.name = name;
    }

    /** Free bytes, or -1 when the store cannot be opened. */
    public final int freeSpace() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            return rs.getSizeAvailable();
        } catch (Exception e) {
            return -1;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }
}

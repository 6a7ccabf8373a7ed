import javax.microedition.rms.RecordStore;

/**
 * The settings screen's values, kept in the record store "settings" and read back when the
 * class is first used. The defaults are the screen's own first state.
 */
public final class Settings {
    public static boolean rewriteBeforeSave = true;
    public static boolean useJarFilter = true;
    public static boolean fillWithSource = true;
    public static byte level = 6;
    private static final String STORE_NAME = "settings";

    static {
        try {
            // true creates the store on first run; it stays empty and the defaults hold.
            RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
            if (rs.getNumRecords() > 0) {
                // Record 1 is the only record, and bytes 0-3 hold the fields in declaration order.
                // A shorter record throws after the fields before the missing byte are already
                // set.
                byte[] data = rs.getRecord(1);
                rewriteBeforeSave = data[0] != 0;
                useJarFilter = data[1] != 0;
                fillWithSource = data[2] != 0;
                // level is read back as a signed byte.
                level = data[3];
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("[Settings][Err] " + e.getMessage());
        }
    }

    public static void save() {
        // The byte order must match the static block.
        byte[] data = new byte[]{(byte) (rewriteBeforeSave ? 1 : 0), (byte) (useJarFilter ? 1 : 0),
            (byte) (fillWithSource ? 1 : 0), level};
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
            if (rs.getNumRecords() > 0) {
                // The record is updated in place, so its id stays 1.
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("[Settings][Err] " + e.getMessage());
        }
    }
}

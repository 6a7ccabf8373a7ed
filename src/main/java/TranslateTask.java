import javax.microedition.lcdui.List;

/**
 * Loads the file in the format that the open menu chose and shows its lines in the line list.
 */
final class TranslateTask implements Runnable {
    // TextFileStore mode for each entry of the open menu
    private static final byte[] MODES = new byte[]{1, 2, 3, 10, 12};
    private final HighTranslator midlet;

    TranslateTask(HighTranslator midlet) {
        this.midlet = midlet;
    }

    public void run() {
        TextFileStore store = midlet.store;
        // MODES needs one entry per open menu item; an extra menu item would index past the array.
        byte mode = MODES[MainScreens.openMenu().getSelectedIndex()];
        store.load(mode);
        List list = MainScreens.editMenu();
        list.deleteAll();
        for (int i = 0; i < store.lines.size(); i++) {
            list.append((String) store.lines.get(new Integer(i)), null);
        }
        if (mode == 3) {
            // Only mode 3 reads the offset field. Text that is not a number within short range
            // throws NumberFormatException.
            int line = Short.parseShort(MainScreens.offStringField.getString());
            // A line outside the list leaves the selection unchanged.
            if (line >= 0 && line < list.size()) {
                list.setSelectedIndex(line, true);
            }
        }
        midlet.setDisplayable(list);
    }
}

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Answers the exit question: "Ha" saves (when asked to) and goes back to a fresh main menu,
 * "Yo'q" goes back to the line list.
 */
class SaveExitListener implements CommandListener {
    private final HighTranslator midlet;
    private final boolean saves;

    SaveExitListener(HighTranslator midlet) {
        this(midlet, true);
    }

    SaveExitListener(HighTranslator midlet, boolean saves) {
        this.midlet = midlet;
        this.saves = saves;
    }

    public void commandAction(Command c, Displayable d) {
        // Any OK-type command counts as "Ha", and every other command as "Yo'q".
        if (c.getCommandType() == Command.OK) {
            if (saves) {
                // The store is saved before the cached screens are cleared.
                midlet.store.save();
            }
            MainScreens.clearCachedScreens();
            midlet.setDisplayable(MainScreens.mainMenu());
        } else {
            // Only "Ha" clears the cached screens; "Yo'q" leaves them as they are.
            midlet.setDisplayable(MainScreens.editMenu());
        }
    }
}

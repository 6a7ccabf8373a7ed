import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * A list over the JSR-75 file system: the roots, then in a folder "..", its folders and the
 * files whose name ends with the filter ("" = all). SELECT on a folder enters it; a file
 * chosen with SELECT, or any entry with OPEN_COMMAND, reaches the listener as OPEN_COMMAND.
 */
public class FileBrowser extends List implements CommandListener {
    /**
     * These are the list's own commands. OPEN_COMMAND is also what the listener receives for a
     * chosen file.
     */
    public static final Command OPEN_COMMAND = new Command("Tanlash", Command.OK, 1);
    public static final Command CANCEL_COMMAND = new Command("Bekor qilish", Command.BACK, 2);
    private static final String UP = "..";
    private String dir = ""; // "" for the roots, else a path such as "c/games/"
    private String filter = "";
    private CommandListener listener;

    public FileBrowser(Display display) {
        // IMPLICIT: choosing an item sends SELECT_COMMAND to this list's handler.
        super("", Choice.IMPLICIT);
        addCommand(CANCEL_COMMAND);
        // This calls super because the override only stores the outer listener and would leave the
        // list without its own handler.
        super.setCommandListener(this);
        show("");
    }

    /**
     * The screen's listener gets the chosen file; the browser keeps its own commands.
     */
    public void setCommandListener(CommandListener l) {
        listener = l;
    }

    /**
     * Applies from the next folder listed.
     */
    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getText() {
        // Needs a selection; with none, getString(-1) throws.
        return "file:///" + dir + getString(getSelectedIndex());
    }

    private void show(String path) {
        deleteAll();
        dir = path;
        try {
            Enumeration names;
            if (path.length() == 0) {
                names = FileSystemRegistry.listRoots();
            } else {
                append(UP, null);
                FileConnection fc = (FileConnection) Connector.open("file:///" + path, Connector.READ);
                names = fc.list();
                fc.close();
            }
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                // Folders are shown whatever the filter is. "" matches every file, since every
                // name ends with "".
                if (name.endsWith("/") || name.endsWith(filter)) {
                    append(name, null);
                }
            }
        } catch (IOException e) {
            // The entries added so far stay, including "..", so the user can still go up.
            System.out.println("[Browse][Err] " + e.getMessage());
        }
    }

    public void commandAction(Command c, Displayable d) {
        int i = getSelectedIndex();
        // Checked before the selection, so Cancel works on an empty list.
        if (c == CANCEL_COMMAND) {
            listener.commandAction(c, this);
        } else if (i < 0) {
            return;
        } else if (UP.equals(getString(i))) {
            // The search starts before the trailing slash: "c/games/" gives "c/", and "c/" gives
            // "", which lists the roots.
            show(dir.substring(0, dir.lastIndexOf('/', dir.length() - 2) + 1));
        } else if (c == SELECT_COMMAND && getString(i).endsWith("/")) {
            show(dir + getString(i));
        } else {
            listener.commandAction(OPEN_COMMAND, this);
        }
    }
}

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.microedition.ImplFactory;

/**
 * Runs HighTranslator in MicroEmulator's headless runner, FileConnection on, and presses its
 * commands as the emulator's soft keys do. The file root "c" lies under target/phone.
 */
public class Phone {
    static final File HOME = new File("target/phone").getAbsoluteFile();
    static final File ROOT = new File(HOME, ".microemulator/filesystem/c");
    /**
     * "--rms file" keeps record stores as files, which lets MenuTest's second emulator, started
     * with these same ARGS, read the saved settings.
     */
    static final String[] ARGS = new String[]{"--usesystemclassloader", "--rms", "file",
        "--impl", "org.microemu.cldc.file.FileSystem", "HighTranslator"};
    private static HighTranslator midlet;

    /** The running MIDlet, started once per JVM, showing its main menu. */
    static synchronized HighTranslator start() {
        // Starts the emulator again when none runs yet or the MIDlet has ended, as in the exit
        // test. user.home is set first so the emulator's files land under HOME.
        if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet) {
            System.setProperty("user.home", HOME.getPath());
            ROOT.mkdirs();
            Headless.main(ARGS);
            midlet = (HighTranslator) MIDletBridge.getCurrentMIDlet();
        }
        // Every caller gets the main menu, even if the last test left another screen up.
        midlet.setDisplayable(MainScreens.mainMenu());
        settle();
        return midlet;
    }

    /** Lets the emulator's event queue show what was set current. */
    static void settle() {
        // callSerially runs after the events already queued, so the countdown means the screen set
        // current is shown. A 5 second timeout passes silently.
        CountDownLatch shown = new CountDownLatch(1);
        display().getDisplay().callSerially(shown::countDown);
        try {
            shown.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static void press(Command c) {
        display().commandAction(c, current());
        // A command that ended the MIDlet leaves no display to settle.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            settle();
        }
    }

    /** Chooses entry i of the current list. */
    static void choose(int i) {
        ((List) current()).setSelectedIndex(i, true);
        // An implicit List sends SELECT_COMMAND when an entry is chosen.
        press(List.SELECT_COMMAND);
    }

    static void choose(String entry) {
        highlight(entry);
        press(List.SELECT_COMMAND);
    }

    static void highlight(String entry) {
        int i = Arrays.asList(entries()).indexOf(entry);
        assertTrue(entry + " is not listed", i >= 0);
        ((List) current()).setSelectedIndex(i, true);
    }

    /** Waits for a screen that a worker thread shows. */
    static Displayable await(Displayable d) throws InterruptedException {
        // Polls at most 100 × 50 ms = 5 s and then returns whatever is current, so the caller's
        // assertion shows the screen actually reached.
        for (int i = 0; i < 100 && current() != d; i++) {
            Thread.sleep(50);
        }
        return current();
    }

    static String[] entries() {
        List list = (List) current();
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = list.getString(i);
        }
        return names;
    }

    static File write(String path, byte[] data) throws IOException {
        File f = new File(ROOT, path);
        // Missing folders are created, and an existing file is overwritten.
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    /** From the main menu, opens c/path with "Faylni ochish". */
    static void open(String path) {
        start();
        choose(1);
        browse(path);
        press(List.SELECT_COMMAND);
    }

    /** Walks a browser from its roots to c/path and highlights it ("name/" for a folder). */
    static void browse(String path) {
        // Goes back to the roots list, the only listing without "..".
        while (Arrays.asList(entries()).contains("..")) {
            choose("..");
        }
        // The lookbehind keeps each slash: "prog/game.lua" gives "c/", "prog/", "game.lua". Every
        // part but the last is entered.
        String[] parts = ("c/" + path).split("(?<=/)");
        for (int i = 0; i < parts.length - 1; i++) {
            choose(parts[i]);
        }
        highlight(parts[parts.length - 1]);
    }

    /** Chooses a format in the open menu and waits for the line list. */
    static String[] load(int format) throws InterruptedException {
        choose(format);
        await(MainScreens.editMenu());
        return entries();
    }

    /** Presses the command of the current screen that has this label. */
    static void press(String label) throws Exception {
        // getCommands is not public, hence the reflective call. The first command with an equal
        // label is pressed.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(current())) {
            if (((Command) c).getLabel().equals(label)) {
                press((Command) c);
                return;
            }
        }
        throw new AssertionError(label + " is not a command here");
    }

    /** The file connections that the emulator counts as not yet closed. */
    static int openFiles() throws Exception {
        // Reads the emulator's private openConnection list. Comparing it before and after an
        // action shows whether that action closed what it opened.
        Object files = ImplFactory.getCGFImplementation("file:///c/");
        Field open = files.getClass().getDeclaredField("openConnection");
        open.setAccessible(true);
        return ((java.util.List<?>) open.get(files)).size();
    }

    static byte[] read(String path) throws IOException {
        return Files.readAllBytes(new File(ROOT, path).toPath());
    }
}

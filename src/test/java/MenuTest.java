/*
 * Drives the MIDlet's main menu through the Phone helpers. Each test starts or reuses the emulated
 * MIDlet on its main menu, picks entries by index or label with List.SELECT_COMMAND, and checks
 * which screen becomes current. The settings test also boots a second emulator in a separate class
 * loader to read the stored values back. MainScreens and Settings fields are static and carry over
 * between tests, because Phone starts the MIDlet only once per JVM.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    @Test
    public void startsWithTheMainMenu() {
        Phone.start();
        assertEquals("Uz Orginal Translator 1.0", ((List) Phone.current()).getTitle());
        // This order fixes the indexes that the other tests pass to Phone.choose: 0 opens the jar
        // browser, 1 the file browser, 2 settings, 3 info and 4 exit.
        assertEquals(Arrays.asList("_jar ni ochish", "Faylni ochish", "Sozlamalar", "Ma'lumot", "Chiqish"),
            Arrays.asList(Phone.entries()));
    }

    @Test
    public void settingsAreSavedAndReadBackAfterARestart() throws Exception {
        Phone.start();
        Phone.choose(2);
        assertSame(MainScreens.settingsForm(), Phone.current());
        MainScreens.copyChoice.setSelectedIndex(1, true);
        MainScreens.originalTextChoice.setSelectedIndex(1, true);
        MainScreens.jarOnlyChoice.setSelectedIndex(0, true);
        MainScreens.stepGauge.setValue(3);
        // OK must both store the choices and return to the main menu; the restart below checks the
        // storing part.
        Phone.press(MainScreens.okCommand);
        assertSame(MainScreens.mainMenu(), Phone.current());

        // a second emulator with classes of its own starts the MIDlet anew on the same store
        ArrayList<URL> path = new ArrayList<URL>();
        for (String p : System.getProperty("java.class.path").split(File.pathSeparator)) {
            path.add(new File(p).toURI().toURL());
        }
        // The parent is the system loader's parent, so the class path is not delegated: this
        // loader defines its own copies of MainScreens and the emulator, and their static fields
        // start empty.
        ClassLoader fresh = new URLClassLoader(path.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
        ClassLoader own = Thread.currentThread().getContextClassLoader();
        // Startup code that resolves classes through the context loader then finds the fresh
        // copies; the finally block restores the loader for the rest of the JVM.
        Thread.currentThread().setContextClassLoader(fresh);
        try {
            // Phone.ARGS selects the file record store, and user.home, a JVM-wide property that
            // Phone.start set to target/phone, makes this instance read the same store.
            fresh.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null, (Object) Phone.ARGS);
        } finally {
            Thread.currentThread().setContextClassLoader(own);
        }
        // Reflection is needed because these classes differ from this loader's types of the same
        // name, so casting to them would throw ClassCastException.
        Object midlet = fresh.loadClass("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet").invoke(null);
        Class<?> screens = fresh.loadClass("MainScreens");
        Object menu = screens.getMethod("mainMenu").invoke(null);
        menu.getClass().getMethod("setSelectedIndex", int.class, boolean.class).invoke(menu, 2, true);
        Class<?> command = fresh.loadClass("javax.microedition.lcdui.Command");
        Class<?> displayable = fresh.loadClass("javax.microedition.lcdui.Displayable");
        // Selecting entry 2 and passing SELECT_COMMAND to commandAction opens the second
        // instance's settings form, which fills its items from the store.
        midlet.getClass().getMethod("commandAction", command, displayable)
            .invoke(midlet, menu.getClass().getField("SELECT_COMMAND").get(null), menu);
        int[] shown = new int[4];
        String[] items = {"copyChoice", "originalTextChoice", "jarOnlyChoice", "stepGauge"};
        for (int i = 0; i < 4; i++) {
            Object item = screens.getField(items[i]).get(null);
            // The first three items are read with getSelectedIndex and the gauge with getValue.
            shown[i] = (Integer) item.getClass().getMethod(i < 3 ? "getSelectedIndex" : "getValue").invoke(item);
        }
        // These are the values that were set before OK was pressed.
        assertArrayEquals(new int[]{1, 1, 0, 3}, shown);
    }

    @Test
    public void infoShowsAndOkReturns() {
        Phone.start();
        Phone.choose(3);
        assertSame(MainScreens.aboutForm(), Phone.current());
        Phone.press(MainScreens.okCommand);
        assertSame(MainScreens.mainMenu(), Phone.current());
    }

    @Test
    public void exitEndsTheMidlet() {
        HighTranslator midlet = Phone.start();
        Phone.choose(4);
        // After Exit the bridge no longer reports this instance as current, which is also why
        // Phone.press skips its settle step.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void browsersListRootsEnterFoldersGoUpAndCancel() throws Exception {
        Phone.write("games/space_jar", new byte[1]);
        Phone.write("games/notes.txt", new byte[1]);
        // The first pass turns the jar filter on and the second turns it off, so only the second
        // lists notes.txt.
        for (int jarOnly = 0; jarOnly < 2; jarOnly++) {
            Settings.useJarFilter = jarOnly == 0;
            Phone.start();
            Phone.choose(0);
            assertTrue(Arrays.asList(Phone.entries()).contains("c/"));
            Phone.choose("c/");
            Phone.choose("games/");
            String[] listed = jarOnly == 0 ? new String[]{"..", "space_jar"} : new String[]{"..", "notes.txt", "space_jar"};
            String[] entries = Phone.entries();
            // The listing order is not checked; after sorting, ".." comes first because '.' sorts
            // before letters.
            Arrays.sort(entries);
            assertArrayEquals(listed, entries);
            // The first ".." goes back to c/, which lists games/, and the second goes back to the
            // roots.
            Phone.choose("..");
            assertTrue(Arrays.asList(Phone.entries()).contains("games/"));
            Phone.choose("..");
            Phone.press(FileBrowser.CANCEL_COMMAND);
            assertSame(MainScreens.mainMenu(), Phone.current());
        }
        // The loop leaves useJarFilter false, so the three entries are "..", notes.txt and
        // space_jar.
        Phone.choose(1);
        Phone.choose("c/");
        Phone.choose("games/");
        assertEquals(3, Phone.entries().length);
        Phone.press(FileBrowser.CANCEL_COMMAND);
        assertSame(MainScreens.mainMenu(), Phone.current());
    }
}

/*
 * Tests the translator's load, edit and save path end to end. Each test writes a file under
 * Phone's root, opens it through the file browser and picks a format by index (0 class file, 1
 * text lines, 2 records from a start line, 3 a further list of indexed layouts, 4 Lua). It then
 * edits rows through the edit form and compares the saved bytes. The translation tests point this
 * JVM's http.proxyHost and http.proxyPort at local servers, so the web translator's requests reach
 * them.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class TranslateTest {
    private static final String[] TEXT = {"Hello world", "Good game"};

    /**
     * Choosing a row opens the edit form; the translation field is set, and OK stores the text and
     * returns to the line list.
     */
    private static void edit(int row, String text) {
        Phone.choose(row);
        MainScreens.translateTextField.setString(text);
        Phone.press(MainScreens.okCommand);
    }

    @Test
    public void classStringsAreListedAndPatchedWithTheirNewLength() throws Exception {
        byte[] original = Files.readAllBytes(new File(Greeting.class.getResource("Greeting.class").toURI()).toPath());
        Phone.write("Greeting.class", original);
        Phone.open("Greeting.class");
        java.util.List<String> lines = Arrays.asList(Phone.load(0));
        assertTrue(lines.contains("Hello world"));
        // The class name and superclass name are constant-pool strings too, but they must not be
        // offered for translation.
        assertFalse(lines.contains("Greeting"));
        assertFalse(lines.contains("java/lang/Object"));
        edit(lines.indexOf("Hello world"), "Salom dunyo!");
        Phone.press(MainScreens.saveCommand);
        final byte[] patched = Phone.read("Greeting.class");
        // "Hello world" has 11 characters and "Salom dunyo!" has 12, so the file grows by one
        // byte; the string's length field has to be rewritten as well, or defineClass below
        // rejects the class.
        assertEquals(original.length + 1, patched.length);
        // A loader with a null parent defines the patched bytes directly, so reading TEXT proves
        // that the class still loads and carries the new string.
        Class<?> loaded = new ClassLoader(null) {
            Class<?> define() {
                return defineClass("Greeting", patched, 0, patched.length);
            }
        }.define();
        assertEquals("Salom dunyo!", loaded.getDeclaredField("TEXT").get(null));
    }

    @Test
    public void textLinesAreSavedWithCrlf() throws Exception {
        Phone.write("text.txt", "Hello world\nGood game\n".getBytes(StandardCharsets.UTF_8));
        Phone.open("text.txt");
        assertArrayEquals(TEXT, Phone.load(1));
        edit(1, "Yaxshi o'yin");
        Phone.press(MainScreens.saveCommand);
        // Every line, the last included, is written back with CRLF, although the input used LF.
        assertEquals("Hello world\r\nYaxshi o'yin\r\n", new String(Phone.read("text.txt"), StandardCharsets.UTF_8));
    }

    @Test
    public void recordsOpenAtTheOffStringLineAndKeepTheirLengths() throws Exception {
        Phone.write("strings.bin", "\0\5Alpha\0\4Beta\0\5Gamma\0\0\0\4Caf\u00e9".getBytes(StandardCharsets.ISO_8859_1));
        Phone.open("strings.bin");
        Phone.choose(2);
        MainScreens.offStringField.setString("1.5");
        try {
            // "1.5" makes the command handler throw NumberFormatException, and the form stays
            // current.
            Phone.press(MainScreens.openCommand);
            fail("a non-number was taken");
        } catch (NumberFormatException e) {
            assertSame(MainScreens.offStringForm(), Phone.current());
        }
        MainScreens.offStringField.setString("1");
        Phone.press(MainScreens.openCommand);
        Phone.await(MainScreens.editMenu());
        assertArrayEquals(new String[]{"Alpha", "Beta", "Gamma", "", "", "Caf\u00e9"}, Phone.entries());
        assertEquals(1, MainScreens.editMenu().getSelectedIndex());
        edit(1, "Betta!");
        // 130 is above 127, so the record length 0x82 checks that the length byte is written
        // unsigned.
        char[] long130 = new char[130];
        Arrays.fill(long130, 'g');
        edit(2, new String(long130));
        edit(3, "not placed");
        edit(5, "Kafe");
        Phone.press(MainScreens.saveCommand);
        // Each edited record gets a new two-byte length (6 for Betta!, 0x82 for the g run), row
        // 3's edit leaves its empty record unchanged, and Kafe replaces the four-character Café.
        assertEquals("\0\5Alpha\0\6Betta!\0\u0082" + new String(long130) + "\0\0\0\4Kafe",
            new String(Phone.read("strings.bin"), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void indexedStringsAreSavedWithNewOffsets() throws Exception {
        Phone.write("lang.dat", indexed(0, "Play", "Exit"));
        Phone.open("lang.dat");
        Phone.choose(3);
        Phone.choose("Vh Digital Chocolate");
        Phone.await(MainScreens.editMenu());
        assertArrayEquals(new String[]{"Play", "Exit"}, Phone.entries());
        edit(0, "O'ynash");
        // Saving must close every file connection that it opens.
        int open = Phone.openFiles();
        Phone.press(MainScreens.saveCommand);
        assertEquals(open, Phone.openFiles());
        // sizes 9 and 6, header 8 + 2 * 4
        assertArrayEquals(indexed(31, "O'ynash", "Exit", 16, 25), Phone.read("lang.dat"));
    }

    /**
     * The layout is a total int, a count of 2, two offset ints (0 when none are given) and two
     * writeUTF strings. The expected file has total 31 = 16 + 9 + 6.
     */
    private static byte[] indexed(int total, String first, String second, int... offsets) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(total);
        out.writeInt(2);
        out.writeInt(offsets.length > 0 ? offsets[0] : 0);
        out.writeInt(offsets.length > 0 ? offsets[1] : 0);
        out.writeUTF(first);
        out.writeUTF(second);
        return bytes.toByteArray();
    }

    @Test
    public void luaLiteralsAreListedAndWrittenIntoTheChosenFolder() throws Exception {
        // The program holds a double-quoted literal, a comment whose quoted text must be skipped,
        // a single-quoted literal and a level-2 long bracket.
        String program = "print(\"Hello\") -- \"not this\"\nlocal s = 'world' .. [==[long]==]\n";
        Phone.write("prog/game.lua", program.getBytes(StandardCharsets.UTF_8));
        // The output folder must exist before it can be browsed to.
        new File(Phone.ROOT, "out").mkdirs();
        Phone.open("prog/game.lua");
        Phone.choose(4);
        Phone.browse("out/");
        // OPEN_COMMAND takes the highlighted folder out/ as the place to write the translated
        // file, which keeps its name.
        Phone.press(FileBrowser.OPEN_COMMAND);
        Phone.await(MainScreens.editMenu());
        assertArrayEquals(new String[]{"Hello", "world", "long"}, Phone.entries());
        edit(0, "Salom");
        Phone.press(MainScreens.saveCommand);
        assertEquals(program.replace("Hello", "Salom"), new String(Phone.read("out/game.lua"), StandardCharsets.UTF_8));
    }

    @Test
    public void theEditFormFillsStoresAndCopies() throws Exception {
        Phone.write("text.txt", "Hello world\nGood game\n".getBytes(StandardCharsets.UTF_8));
        Phone.open("text.txt");
        Phone.load(1);
        // With this setting off, the translation field opens empty; OK on an empty field leaves
        // the row showing its source text.
        Settings.fillWithSource = false;
        Phone.choose(0);
        assertEquals("Hello world", MainScreens.originalTextItem.getText());
        assertEquals("", MainScreens.translateTextField.getString());
        Phone.press(MainScreens.okCommand);
        assertEquals("Hello world", MainScreens.editMenu().getString(0));
        Settings.fillWithSource = true;
        Phone.choose(0);
        assertEquals("Hello world", MainScreens.translateTextField.getString());
        MainScreens.translateTextField.setString("");
        // This command copies the source text into the field.
        Phone.press(MainScreens.editTextCommand);
        assertEquals("Hello world", MainScreens.translateTextField.getString());
        MainScreens.translateTextField.setString("Salom");
        Phone.press(MainScreens.okCommand);
        assertEquals("Salom", MainScreens.editMenu().getString(0));
        // Reopening a translated row shows the stored translation, not the source.
        Phone.choose(0);
        assertEquals("Salom", MainScreens.translateTextField.getString());
    }

    @Test
    public void translateFormUsesTheDictionaryAndTheWebService() throws Exception {
        Phone.write("text.txt", "Hello world\nGood game\n".getBytes(StandardCharsets.UTF_8));
        Phone.open("text.txt");
        Phone.load(1);
        Phone.choose(0);
        Phone.press(MainScreens.enterTextCommand);
        MainScreens.originalLangChoice.setSelectedIndex(0, true);
        // Translator 0 uses the built-in dictionary, with language choices 0 and 2 as the source
        // and target.
        MainScreens.targetLangChoice.setSelectedIndex(2, true);
        MainScreens.translatorChoice.setSelectedIndex(0, true);
        Phone.press(MainScreens.translateCommand);
        assertSame(MainScreens.editSectionForm(), Phone.current());
        assertEquals("salom dunyo", MainScreens.translateTextField.getString());

        Process service = startService();
        MainScreens.originalTextItem.setText("Good friend");
        Phone.press(MainScreens.enterTextCommand);
        // Translator 1 sends the request to the web service, which startService has made reachable
        // through the proxy.
        MainScreens.translatorChoice.setSelectedIndex(1, true);
        try {
            Phone.press(MainScreens.translateCommand);
            assertEquals("yaxshi do'st", MainScreens.translateTextField.getString());
        } finally {
            service.destroy();
            service.waitFor();
        }
        Phone.press(MainScreens.enterTextCommand);
        Phone.press(MainScreens.translateCommand);
        // With the server gone, the failed request leaves the field empty.
        assertEquals("", MainScreens.translateTextField.getString());

        // The new proxy sends the body in two parts, so the reply must be read up to its full
        // length, not only as far as the first arrival.
        System.setProperty("http.proxyPort", replyInTwoParts("{\"responseData\": {\"translatedText\":\"do'st\"}}"));
        Phone.press(MainScreens.enterTextCommand);
        Phone.press(MainScreens.translateCommand);
        assertEquals("do'st", MainScreens.translateTextField.getString());
    }

    /** A proxy that answers one request with a body whose second half comes later. */
    private static String replyInTwoParts(final String body) throws Exception {
        final ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            try (ServerSocket s = server; Socket c = s.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(c.getInputStream()));
                // Request headers are skipped up to the blank line that ends them.
                while (!request.readLine().isEmpty()) {
                }
                OutputStream out = c.getOutputStream();
                // The body is ASCII, so its character count equals the byte count in
                // Content-Length.
                out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body.substring(0, 9)).getBytes());
                out.flush();
                Thread.sleep(300);
                out.write(body.substring(9).getBytes());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }).start();
        return String.valueOf(server.getLocalPort());
    }

    /** The stand-in of stubs/, started as the README starts it, as this JVM's HTTP proxy. */
    static Process startService() throws Exception {
        // Binding to port 0 and closing again yields a port that is free for the server to take.
        ServerSocket free = new ServerSocket(0);
        String port = String.valueOf(free.getLocalPort());
        free.close();
        Process p = new ProcessBuilder("java", "stubs/TranslateService.java", port).redirectErrorStream(true).start();
        // Reading the server's first output line, its listening message, waits until it accepts
        // requests.
        new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        // With the proxy set, any host in the translator's URL is reached through this local
        // server, which serves the translate path.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        return p;
    }

    @Test
    public void translateAllFillsEveryRow() throws Exception {
        Phone.write("text.txt", "Hello world\nGood game\n".getBytes(StandardCharsets.UTF_8));
        Phone.open("text.txt");
        Phone.load(1);
        MainScreens.translatorChoice.setSelectedIndex(0, true);
        MainScreens.originalLangChoice.setSelectedIndex(0, true);
        MainScreens.targetLangChoice.setSelectedIndex(2, true);
        Phone.press(MainScreens.translateAllCommand);
        // The rows are filled by a worker thread, so the list is awaited before it is read.
        Phone.await(MainScreens.editMenu());
        assertArrayEquals(new String[]{"salom dunyo", "yaxshi o'yin"}, Phone.entries());
    }

    @Test
    public void exitQuestionsSaveOrNot() throws Exception {
        for (int save = 0; save < 2; save++) {
            Phone.write("text.txt", "Hello world\nGood game\n".getBytes(StandardCharsets.UTF_8));
            Phone.open("text.txt");
            Phone.load(1);
            edit(0, "Salom");
            // The first pass uses the save-and-exit command and the second plain exit. "Yo'q"
            // stays in the editor and "Ha" leaves to the main menu.
            Phone.press(save == 0 ? MainScreens.saveExitCommand : MainScreens.exitCommand);
            Phone.press("Yo'q");
            assertSame(MainScreens.editMenu(), Phone.current());
            Phone.press(save == 0 ? MainScreens.saveExitCommand : MainScreens.exitCommand);
            Phone.press("Ha");
            assertSame(MainScreens.mainMenu(), Phone.current());
            // Only save-and-exit rewrites the file with CRLF; plain exit leaves the original LF
            // bytes.
            assertEquals(save == 0 ? "Salom\r\nGood game\r\n" : "Hello world\nGood game\n",
                new String(Phone.read("text.txt"), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aFailedLoadGivesOneErrorLineAndAnEmptyEditKeepsTheLine() throws Exception {
        // Three bytes cannot hold even one four-byte int, so the load fails and shows one error
        // row.
        Phone.write("short.dat", new byte[]{0, 0, 0});
        Phone.open("short.dat");
        Phone.choose(3);
        Phone.choose(0);
        Phone.await(MainScreens.editMenu());
        assertArrayEquals(new String[]{"Xatolik!"}, Phone.entries());

        Phone.write("text.txt", "Hello world\nGood game\n".getBytes(StandardCharsets.UTF_8));
        Phone.open("text.txt");
        Phone.load(1);
        // An empty edit placed straight into the store must leave row 0 as Hello world when saved,
        // while both lines are still written with CRLF.
        Phone.start().store.edits.put(new Integer(0), "");
        Phone.start().store.save();
        assertEquals("Hello world\r\nGood game\r\n", new String(Phone.read("text.txt"), StandardCharsets.UTF_8));
    }
}

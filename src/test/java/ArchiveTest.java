/*
 * Drives the app on an emulated phone through the Phone helper to test archive handling. A jar
 * built in memory holds a stored text entry, a directory, a deflated text entry and a PNG. Opening
 * it must list only the file entries. Choosing a text entry must extract it next to the jar as
 * game_jar.tmp, and choosing the PNG must show it scaled. A plain PNG file is also opened across a
 * pause and restart of the MIDlet. That test then checks that the count of open files is
 * unchanged.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class ArchiveTest {
    /**
     * Two short lines; fifty copies of them make the deflated entry 50 * TEXT.length bytes once
     * inflated.
     */
    private static final byte[] TEXT = "Hello world\nGood game\n".getBytes(StandardCharsets.UTF_8);

    /** A 2x1 image, red on the left, blue on the right. */
    private static byte[] png() throws Exception {
        // TYPE_INT_RGB has no alpha, and preview() masks to 24 bits, so only the colours are
        // compared.
        BufferedImage img = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 0xff0000);
        img.setRGB(1, 0, 0x0000ff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Stored, and deflated with data descriptors as ZipOutputStream writes them. */
    private static byte[] jar() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        ZipEntry stored = new ZipEntry("readme.txt");
        // A STORED entry needs its size and CRC set before putNextEntry, while the deflated
        // entries get theirs in a data descriptor after the data.
        stored.setMethod(ZipEntry.STORED);
        stored.setSize(TEXT.length);
        CRC32 crc = new CRC32();
        crc.update(TEXT);
        stored.setCrc(crc.getValue());
        zip.putNextEntry(stored);
        zip.write(TEXT);
        // A directory entry with no data; the listing test expects it to be left out.
        zip.putNextEntry(new ZipEntry("res/"));
        zip.putNextEntry(new ZipEntry("res/lang/text.txt"));
        // The repeated text makes this the entry whose extracted size proves the whole deflated
        // stream was inflated.
        for (int i = 0; i < 50; i++) {
            zip.write(TEXT);
        }
        zip.putNextEntry(new ZipEntry("img/pic.png"));
        zip.write(png());
        zip.close();
        return bytes.toByteArray();
    }

    /**
     * Writes the jar, starts the app, takes main menu entry 0, picks the file in the browser and
     * selects it.
     */
    private static void openJar() throws Exception {
        Phone.write("game_jar", jar());
        Phone.start();
        Phone.choose(0);
        Phone.browse("game_jar");
        Phone.press(javax.microedition.lcdui.List.SELECT_COMMAND);
    }

    /** The preview's leftmost and rightmost pixels, and its width. */
    private static int[] preview() {
        // Reads only row 0, which is enough to hold the leftmost and rightmost pixels.
        Image img = ((ImageItem) MainScreens.imageForm().get(0)).getImage();
        int[] rgb = new int[img.getWidth()];
        img.getRGB(rgb, 0, rgb.length, 0, 0, rgb.length, 1);
        // The alpha byte is masked off so the values compare with the RGB colours set in png().
        return new int[]{rgb[0] & 0xffffff, rgb[rgb.length - 1] & 0xffffff, img.getWidth()};
    }

    @Test
    public void aJarListsItsFileEntriesAndBackReturns() throws Exception {
        openJar();
        assertArrayEquals(new String[]{"readme.txt", "res/lang/text.txt", "img/pic.png"}, Phone.entries());
        Phone.press(MainScreens.backCommand);
        assertSame(MainScreens.mainMenu(), Phone.current());
    }

    @Test
    public void aTextEntryIsExtractedNextToTheJar() throws Exception {
        openJar();
        Phone.choose("readme.txt");
        assertArrayEquals(TEXT, Phone.read("game_jar.tmp"));
        assertSame(MainScreens.openMenu(), Phone.current());
        Phone.press(MainScreens.backCommand);
        // Opening the jar again extracts the second entry to the same game_jar.tmp, replacing the
        // first one.
        openJar();
        Phone.choose("res/lang/text.txt");
        assertEquals(50 * TEXT.length, Phone.read("game_jar.tmp").length);
    }

    @Test
    public void aPngEntryIsShownScaledToTheScreenWidth() throws Exception {
        openJar();
        // The width is read before choosing, while the entry list is shown, and the preview must
        // match it.
        int width = Phone.current().getWidth();
        Phone.choose("img/pic.png");
        assertSame(MainScreens.imageForm(), Phone.current());
        assertArrayEquals(new int[]{0xff0000, 0x0000ff, width}, preview());
        Phone.press(MainScreens.backCommand);
        assertSame(MainScreens.mainMenu(), Phone.current());
    }

    @Test
    public void aPngFileIsShownAfterAPauseAndLeavesNoFileOpen() throws Exception {
        Phone.write("pic.png", png());
        Phone.start();
        Phone.choose(1);
        Phone.browse("pic.png");
        // The MIDlet is paused and restarted between browsing and selecting. settle() lets pending
        // work finish before the open-file count is taken.
        MIDletAccess phone = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        phone.pauseApp();
        phone.startApp();
        Phone.settle();
        int open = Phone.openFiles();
        Phone.press(javax.microedition.lcdui.List.SELECT_COMMAND);
        assertSame(MainScreens.imageForm(), Phone.current());
        assertEquals(0x0000ff, preview()[1]);
        // An equal count means that showing the image released every file it opened.
        assertEquals(open, Phone.openFiles());
    }
}

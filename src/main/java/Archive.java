import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Lists and extracts the entries of a JAR (zip) file through its central directory, which
 * holds every entry's sizes even when the local header leaves them to a data descriptor.
 * The callers catch nothing, so failures are printed here.
 */
public final class Archive {
    /**
     * Names of file entries in archive order. Any failure is printed and gives an empty array,
     * never a partial list.
     */
    public static String[] listEntries(String jarUrl) {
        Vector names = new Vector();
        try {
            byte[] data = read(jarUrl);
            int[] headers = headers(data);
            for (int i = 0; i < headers.length; i++) {
                String name = name(data, headers[i]);
                // Directory entries end with a slash.
                if (!name.endsWith("/")) {
                    names.addElement(name);
                }
            }
        } catch (Exception e) {
            System.out.println("[Archive][Err] " + e);
            names.removeAllElements();
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    public static void extract(String jarUrl, String entryName, String destUrl) {
        try {
            byte[] data = read(jarUrl);
            int[] headers = headers(data);
            for (int i = 0; i < headers.length; i++) {
                int h = headers[i];
                if (!name(data, h).equals(entryName)) {
                    continue;
                }
                // Central header fields: method at 10, compressed size at 20, uncompressed size at
                // 24, local header offset at 42.
                int method = le(data, h + 10, 2);
                int size = le(data, h + 24, 4);
                // Data starts after the local header, whose name and extra field lengths may
                // differ from the central ones.
                int start = le(data, h + 42, 4);
                // The local header is 30 fixed bytes, then the name (length at 26) and the extra
                // field (length at 28).
                start += 30 + le(data, start + 26, 2) + le(data, start + 28, 2);
                if (method == 8) {
                    // The inflated bytes replace data, so the write starts at 0.
                    data = new InflateDecoder(data, start, le(data, h + 20, 4)).inflate();
                    start = 0;
                    size = data.length;
                } else if (method != 0) {
                    throw new IOException("Unsupported method " + method);
                }
                FileConnection connection = (FileConnection) Connector.open(destUrl, Connector.READ_WRITE);
                try {
                    // Truncating keeps an older, longer file from leaving its tail.
                    if (connection.exists()) {
                        connection.truncate(0);
                    } else {
                        connection.create();
                    }
                    OutputStream os = connection.openOutputStream();
                    os.write(data, start, size);
                    os.close();
                } finally {
                    connection.close();
                }
                // Only the first entry with this name is written.
                return;
            }
            throw new IOException("No entry " + entryName);
        } catch (Exception e) {
            // Out-of-range offsets in a damaged archive end here too.
            System.out.println("[Archive][Err] " + e);
        }
    }

    private static byte[] read(String url) throws IOException {
        BinaryFileReader reader = new BinaryFileReader(url);
        byte[] data = new byte[reader.length()];
        reader.readFully(data);
        reader.close();
        return data;
    }

    // Offsets of the central directory headers, in archive order, found from the end record.
    private static int[] headers(byte[] data) {
        // The end record is at least 22 bytes and may be followed by a comment, so the search runs
        // backwards. Without the signature it runs below 0, and the index exception ends in the
        // caller's catch.
        int end = data.length - 22;
        while (le(data, end, 4) != 0x06054B50) {
            end--;
        }
        // Entry count at 10, directory offset at 16.
        int[] headers = new int[le(data, end + 10, 2)];
        int pos = le(data, end + 16, 4);
        for (int i = 0; i < headers.length; i++) {
            headers[i] = pos;
            // Each central header is 46 fixed bytes plus the name, extra and comment lengths
            // stored at 28, 30 and 32.
            pos += 46 + le(data, pos + 28, 2) + le(data, pos + 30, 2) + le(data, pos + 32, 2);
        }
        return headers;
    }

    private static String name(byte[] data, int header) throws IOException {
        return new String(data, header + 46, le(data, header + 28, 2), "UTF-8");
    }

    // Little-endian value of n bytes at pos.
    private static int le(byte[] data, int pos, int n) {
        // Example: the bytes 50 4B 05 06 give 0x06054B50. Four bytes with the top bit set come out
        // negative.
        int value = 0;
        while (--n >= 0) {
            value = (value << 8) | (data[pos + n] & 0xFF);
        }
        return value;
    }
}

/*
 * Loads a file from the device file system into lines, lets callers place replacements in edits,
 * and writes the result back in the format it was read. Callers use setFileName, then load with a
 * mode, then save: load records the mode that save dispatches on. Class-file and record modes are
 * saved by patching the original bytes in place, text mode rewrites every line, indexed mode
 * rebuilds its header, and mode 12 hands the merged table to TableIO. The connection field is
 * shared by every reader and writer, and each one opens and closes it in turn.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Holds a file as lines keyed by Integer 0..n-1, with optional replacements in edits under the
 * same keys. The mode passed to load picks both the read and the write format: 1 class file, 2
 * text lines, 3 length-prefixed records, 10 indexed strings, 12 through TableIO.
 */
public final class TextFileStore {
    private String fileName;
    /**
     * Set by load and read by save; reset and setFileName set it to -1, and a store that was never
     * loaded holds 0, so in both cases save writes nothing.
     */
    private byte mode;
    private FileConnection connection;
    /**
     * Reassigned by load in mode 12, so a reference taken earlier no longer points at the loaded
     * lines.
     */
    public Hashtable lines;
    /**
     * Replacement text per line key; a null or empty entry means the original line is kept on
     * save.
     */
    public Hashtable edits;
    /**
     * Public and left untouched by load, so callers set it before loading mode 10; reset returns
     * it to 0.
     */
    public short otherFormat;
    /**
     * Directory passed to TableIO along with fileName in mode 12.
     */
    public static String dataDir = "";

    public TextFileStore() {
        lines = new Hashtable();
        edits = new Hashtable();
        otherFormat = 0;
        fileName = "";
    }

    public final void reset() {
        fileName = "";
        mode = -1;
        lines.clear();
        edits.clear();
        otherFormat = 0;
    }

    public final void setFileName(String fileName) {
        this.fileName = fileName;
        mode = -1;
        System.out.println("[Init File][N] " + fileName);
    }

    /**
     * Clears lines and edits first, so a reload drops unsaved edits, and a missing file leaves
     * both empty without an error. mode is stored before the file is opened, so it stays set even
     * when the load fails. On IOException the connection is closed quietly and lines holds a
     * single placeholder entry at key 0.
     */
    public final void load(byte mode) {
        try {
            System.out.println("[Load] [M]" + mode);
            lines.clear();
            edits.clear();
            this.mode = mode;
            connection = (FileConnection) Connector.open(fileName, Connector.READ);
            if (connection.exists()) {
                switch (mode) {
                    case 1:
                        loadClassStrings();
                        break;
                    case 2:
                        loadLines();
                        break;
                    case 3:
                        loadRecords();
                        break;
                    case 10:
                        System.out.println("[MiniScript][Init] " + otherFormat);
                        // Only otherFormat 0 is read; any other value leaves lines empty, and save
                        // writes nothing for it.
                        switch (otherFormat) {
                            case 0:
                                loadIndexed();
                                break;
                        }
                        break;
                    case 12:
                        lines.clear();
                        lines = TableIO.load(dataDir, fileName);
                        break;
                }
            }
            connection.close();
        } catch (IOException e) {
            System.out.println("[Load][Err] " + e.getMessage());
            try {
                connection.close();
            } catch (Exception e2) {
            }
            System.gc();
            lines.clear();
            lines.put(new Integer(0), "Xatolik!");
        }
    }

    // Each record starts with a 2-byte length; a zero byte ends the record early
    private void loadRecords() throws IOException {
        // Closes the shared connection because the records are read through a BinaryFileReader,
        // which can seek back.
        connection.close();
        BinaryFileReader stream = new BinaryFileReader(fileName);
        int lineIdx = 0;
        while (stream.position() < stream.length()) {
            int startPos = stream.position();
            short length = stream.readShort();
            StringBuffer line = new StringBuffer("");
            if (length > 0) {
                int charNumber = 1;
                while (charNumber < length + 1) {
                    int currentPos = stream.position();
                    byte ch = stream.readByte();
                    // Each byte becomes one char in the range 0 to 255. A zero byte is appended
                    // before the check, so a line cut short by it ends with a NUL char.
                    line.append((char) (ch & 255));
                    if (ch == 0) {
                        // Peeks the byte after the zero. A second zero rewinds to one byte before
                        // the first zero, any other byte rewinds to the first zero itself, and the
                        // next length is read from there.
                        byte nextCh = stream.readByte();
                        if (nextCh == 0) {
                            stream.seek(currentPos - 1);
                            break;
                        }
                        stream.seek(currentPos);
                        break;
                    }
                    charNumber++;
                }
            } else {
                // A zero or negative length stores an empty line and resumes one byte after the
                // start of that record.
                stream.seek(startPos + 1);
                line = new StringBuffer("");
            }
            String lineStr;
            if ((lineStr = line.toString()) == null) {
                break;
            }
            if (lineStr.indexOf("") != -1) {
                // Every record, including an empty one, takes the next key, so the keys run 0..n-1
                // in file order.
                lines.put(new Integer(lineIdx), lineStr);
                lineIdx++;
            }
        }
        stream.close();
    }

    // String entries whose index was referenced by an earlier entry are not listed
    private void loadClassStrings() throws IOException {
        DataInputStream dis = connection.openDataInputStream();
        // Skips the class file's 4-byte magic and its 2-byte minor and major versions to reach the
        // constant pool count.
        dis.skipBytes(8);
        StringBuffer refs = new StringBuffer("");
        // The pool count is one more than the number of slots, so the loop visits indexes
        // 1..count-1.
        short recordCount = dis.readShort();
        int lineIdx = 0;
        // i is the constant-pool index, which starts at 1
        int i = 1;
        while (i < recordCount) {
            // Each handled tag consumes its whole payload, so the stream is positioned at the next
            // entry's tag.
            switch (dis.readByte()) {
                case 1:
                    StringBuffer value = new StringBuffer(dis.readUTF());
                    // Only references read before this entry can hide it.
                    if (refs.toString().indexOf("|" + i + "|") == -1) {
                        lines.put(new Integer(lineIdx), value.toString());
                        lineIdx++;
                    }
                    break;
                case 3:
                case 4:
                case 9:
                case 10:
                case 11:
                    // Integer, Float and the three member-reference tags each carry 4 bytes.
                    dis.skipBytes(4);
                    break;
                case 5:
                case 6:
                    // Long and double entries take two indexes.
                    dis.skipBytes(8);
                    i++;
                    break;
                case 7:
                    // Class and NameAndType entries add the indexes they point at to refs as |n|;
                    // the delimiters keep |1| from matching inside |12|.
                    refs.append("|").append(dis.readShort()).append("|");
                    break;
                case 8:
                    // String entries point at their text but are not added to refs, so string
                    // literals stay listed.
                    dis.skipBytes(2);
                    break;
                case 12:
                    refs.append("|").append(dis.readShort()).append("|");
                    refs.append("|").append(dis.readShort()).append("|");
                    break;
            }
            i++;
        }
        dis.close();
    }

    /**
     * Decodes as UTF-8 and falls back to the platform default encoding when that reader cannot be
     * built; each line takes the next key from 0.
     */
    private void loadLines() throws IOException {
        int lineIdx = 0;
        InputStream in = connection.openInputStream();
        InputStreamReader reader;
        try {
            reader = new InputStreamReader(in, "UTF-8");
        } catch (Exception e) {
            reader = new InputStreamReader(in);
        }
        String line;
        while ((line = readLine(reader)) != null) {
            lines.put(new Integer(lineIdx), line);
            lineIdx++;
        }
        reader.close();
        in.close();
    }

    private void loadIndexed() throws IOException {
        DataInputStream dis = connection.openDataInputStream();
        dis.readInt();
        int count = dis.readInt();
        dis.skipBytes(count << 2);
        int i = 0;
        while (i < count) {
            lines.put(new Integer(i), dis.readUTF());
            i++;
        }
        dis.close();
    }

    /**
     * Reads up to a line feed and drops every carriage return, so CRLF and LF files give the same
     * lines. It returns null only when the stream ends before any character. For example, "a\n"
     * yields "a" and then null, while "a\n\n" yields "a", "" and then null.
     */
    static String readLine(InputStreamReader reader) throws IOException {
        int ch;
        if ((ch = reader.read()) == -1) {
            return null;
        }
        StringBuffer line = new StringBuffer("");
        while (ch != -1 && ch != 10) {
            if (ch != 13) {
                line.append((char) ch);
            }
            ch = reader.read();
        }
        return line.toString();
    }

    /**
     * When Settings.rewriteBeforeSave is set, the file's current bytes are first read and written
     * back over it through a READ_WRITE connection before the mode-specific save runs.
     */
    public final void save() {
        OutputStreamWriter writer;
        try {
            if (Settings.rewriteBeforeSave) {
                BinaryFileReader src = new BinaryFileReader(fileName);
                byte[] data = new byte[src.length()];
                src.readFully(data);
                src.close();
                connection = (FileConnection) Connector.open(fileName, Connector.READ_WRITE);
                OutputStream os = connection.openOutputStream();
                os.write(data);
                os.flush();
                os.close();
                connection.close();
                connection = null;
                System.gc();
            }

            // Dispatches on the mode recorded by the last load; a reset or never-loaded store
            // returns without writing.
            switch (mode) {
                case 1:
                case 3:
                    saveEdited();
                    return;
                case 2:
                    connection = (FileConnection) Connector.open(fileName, Connector.READ_WRITE);
                    // Creates the file if it is missing and otherwise truncates it, so the new
                    // content fully replaces the old one.
                    if (!connection.exists()) {
                        connection.create();
                    } else {
                        connection.truncate(0);
                    }
                    OutputStream os = connection.openOutputStream();
                    try {
                        writer = new OutputStreamWriter(os, "UTF-8");
                    } catch (Exception e) {
                        writer = new OutputStreamWriter(os);
                    }
                    int i = 0;
                    // Relies on lines holding every key 0..size-1. Because an empty edit falls
                    // back to the original, a line cannot be saved as empty, and every line, the
                    // last one included, is followed by CR LF.
                    while (i < lines.size()) {
                        String line = (String) lines.get(new Integer(i));
                        String edit;
                        if ((edit = (String) edits.get(new Integer(i))) != null && !"".equals(edit)) {
                            writer.write(edit);
                        } else {
                            writer.write(line);
                        }
                        writer.write("\r\n");
                        i++;
                    }
                    writer.flush();
                    writer.close();
                    os.close();
                    connection.close();
                    return;
                case 10:
                    switch (this.otherFormat) {
                        case 0:
                            saveIndexed();
                            return;
                        default:
                            return;
                    }
                case 12:
                    commitEdits();
                    return;
                default:
                    return;
            }
        } catch (IOException e2) {
            System.out.println("TF_SF:" + e2.getMessage());
        } finally {
            System.gc();
        }
    }

    // Header: total size, entry count, then the offset of each entry
    private void saveIndexed() throws IOException {
        int[] sizes = new int[lines.size()];
        int totalSize = 0;
        int i = 0;
        // Copies each unedited line into edits, so after the save edits holds the full content
        // that was written.
        while (i < lines.size()) {
            String line;
            if ((line = (String) edits.get(new Integer(i))) == null || "".equals(line)) {
                line = (String) lines.get(new Integer(i));
                edits.put(new Integer(i), line);
            }
            // Counts one byte per char plus the 2-byte length prefix that writeUTF adds.
            sizes[i] = line.length() + 2;
            totalSize += sizes[i];
            i++;
        }
        // Strings total plus 8 header bytes plus 4 per offset gives the file length. For example,
        // lines of 1, 2 and 3 chars give sizes 3, 4 and 5, a total of 12, and 12 + 8 + 12 = 32.
        int dataStart = totalSize + (8 + (lines.size() << 2));
        connection = (FileConnection) Connector.open(fileName, Connector.READ_WRITE);
        if (!connection.exists()) {
            connection.create();
        } else {
            connection.truncate(0);
        }
        // The first entry starts right after the header, at 8 + 4 * count. Each later offset adds
        // the previous entry's size, so the loop writes count-1 more; in the example above the
        // offsets are 20, 23 and 27.
        int offset = lines.size();
        offset <<= 2;
        offset += 8;
        DataOutputStream dos = connection.openDataOutputStream();
        dos.writeInt(dataStart);
        dos.writeInt(lines.size());
        dos.writeInt(offset);
        int i2 = 0;
        while (i2 < lines.size() - 1) {
            offset += sizes[i2];
            dos.writeInt(offset);
            i2++;
        }
        int i3 = 0;
        while (i3 < lines.size()) {
            dos.writeUTF((String) edits.get(new Integer(i3)));
            i3++;
        }
        dos.close();
        connection.close();
    }

    /**
     * Fills each unedited slot in edits from lines, then passes the whole edits table to TableIO,
     * so edits becomes the saved table.
     */
    private void commitEdits() {
        int i = 0;
        while (i < lines.size()) {
            String line;
            if ((line = (String) edits.get(new Integer(i))) == null || "".equals(line)) {
                line = (String) lines.get(new Integer(i));
                edits.put(new Integer(i), line);
            }
            i++;
        }
        TableIO.save(dataDir, fileName, edits);
    }

    /**
     * Reads the whole file, decodes it with the platform default charset, swaps each edited line's
     * original text wherever it occurs, and writes the result back with the same charset. Edits
     * are applied in key order, so an original text that appears inside an earlier replacement is
     * also rewritten.
     */
    private void saveEdited() throws IOException {
        BinaryFileReader src = new BinaryFileReader(fileName);
        byte[] data = new byte[src.length()];
        src.readFully(data);
        src.close();
        String content = new String(data);
        int i = 0;
        while (i < lines.size()) {
            if (edits.get(new Integer(i)) != null && !"".equals(edits.get(new Integer(i)))) {
                content = replaceSegment(content, (String) lines.get(new Integer(i)), (String) edits.get(new Integer(i)));
            }
            i++;
        }
        connection = (FileConnection) Connector.open(fileName, Connector.READ_WRITE);
        if (!connection.exists()) {
            connection.create();
        } else {
            connection.truncate(0);
        }
        OutputStream os = connection.openOutputStream();
        os.write(content.getBytes());
        os.flush();
        os.close();
        connection.close();
    }

    // Replaces every occurrence and rewrites the two length bytes in front of it
    private static String replaceSegment(String source, String search, String replace) {
        StringBuffer result = new StringBuffer();
        // An empty original has no place in the file, so its edit is not applied.
        int pos = search.length() > 0 ? source.indexOf(search) : -1;
        int start = 0;
        int searchLen = search.length();
        while (pos != -1) {
            result.append(source.substring(start, pos)).append(replace);
            // The two chars just before the appended replacement are the last two copied from the
            // source, which form the length field in front of the match. They receive the high
            // byte and then the low byte of the new length; a 300-char replacement gives
            // shortToBytes {44, 1}, so the chars become 1 then 44. Each match must be preceded by
            // at least two chars.
            result.setCharAt(result.length() - replace.length() - 2, (char) (shortToBytes((short) replace.length())[1] & 255));
            result.setCharAt(result.length() - replace.length() - 1, (char) (shortToBytes((short) replace.length())[0] & 255));
            // Searching resumes after the match in the source, so text inside a replacement is
            // never matched again.
            start = pos + searchLen;
            pos = source.indexOf(search, start);
        }
        result.append(source.substring(start, source.length()));
        return result.toString();
    }

    /**
     * Returns the low byte first, then the high byte.
     */
    private static byte[] shortToBytes(short value) {
        return new byte[]{(byte) value, (byte) ((value >> 8) & 255)};
    }
}

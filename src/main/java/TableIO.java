import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * The string literals of a Lua program ("...", '...' and long brackets; comments skipped),
 * keyed Integer 0..n-1 in order, as they stand in the source.
 */
final class TableIO {

    static Hashtable load(String dataDir, String fileName) throws IOException {
        String src = read(fileName);
        Vector found = literals(src);
        Hashtable table = new Hashtable();
        for (int i = 0; i < found.size(); i++) {
            int[] at = (int[]) found.elementAt(i);
            // Keys follow the literals' order. save parses the file again and pairs literals by
            // the same order, so the program must not change in between. The text stays raw:
            // escapes as written, quotes and brackets left out.
            table.put(new Integer(i), src.substring(at[0], at[1]));
        }
        return table;
    }

    /**
     * Writes the program with each literal replaced by its entry into the folder of dataDir,
     * under the program's own file name.
     */
    static void save(String dataDir, String fileName, Hashtable table) {
        try {
            String src = read(fileName);
            Vector found = literals(src);
            StringBuffer out = new StringBuffer();
            int last = 0;
            for (int i = 0; i < found.size(); i++) {
                int[] at = (int[]) found.elementAt(i);
                // A missing entry is appended as "null".
                out.append(src.substring(last, at[0])).append((String) table.get(new Integer(i)));
                last = at[1];
            }
            out.append(src.substring(last));
            String dest = dataDir.substring(0, dataDir.lastIndexOf('/') + 1)
                + fileName.substring(fileName.lastIndexOf('/') + 1);
            FileConnection fc = (FileConnection) Connector.open(dest, Connector.READ_WRITE);
            if (!fc.exists()) {
                fc.create();
            } else {
                // Truncating keeps a shorter output from leaving the old tail.
                fc.truncate(0);
            }
            OutputStream os = fc.openOutputStream();
            os.write(out.toString().getBytes("UTF-8"));
            os.close();
            fc.close();
        } catch (IOException e) {
            System.out.println("[TableIO][Err] " + e.getMessage());
        }
    }

    private static String read(String fileName) throws IOException {
        BinaryFileReader in = new BinaryFileReader(fileName);
        byte[] data = new byte[in.length()];
        in.readFully(data);
        in.close();
        return new String(data, "UTF-8");
    }

    // Start and end of the text of each literal
    private static Vector literals(String src) {
        Vector found = new Vector();
        int i = 0;
        while (i < src.length()) {
            char ch = src.charAt(i);
            int level;
            // Comments are checked first, so quotes inside them are not taken as literals. "--[["
            // comments run to their closing bracket, others to the line end.
            if (src.startsWith("--", i)) {
                level = bracketLevel(src, i + 2);
                int end = level < 0 ? src.indexOf('\n', i) : closeBracket(src, i + 2, level);
                // An unclosed comment runs to the end of the source.
                i = end < 0 ? src.length() : end;
            } else if (ch == '"' || ch == '\'') {
                int j = i + 1;
                // A newline ends an unclosed quoted literal.
                while (j < src.length() && src.charAt(j) != ch && src.charAt(j) != '\n') {
                    // A backslash skips the next character, so \" does not end the string. This
                    // may jump past the end, hence the min below.
                    j += src.charAt(j) == '\\' ? 2 : 1;
                }
                j = Math.min(j, src.length());
                found.addElement(new int[]{i + 1, j});
                i = j + 1;
            } else if ((level = bracketLevel(src, i)) >= 0) {
                int end = closeBracket(src, i, level);
                int stop = end < 0 ? src.length() : end - level - 2;
                // Example: "[==[abc]==]" at 0 has level 2; closeBracket gives 11, so the text is
                // 4..7, "abc".
                found.addElement(new int[]{i + level + 2, stop});
                i = end < 0 ? src.length() : end;
            } else {
                i++;
            }
        }
        return found;
    }

    // The n of a "[" "="*n "[" opening at i, or -1
    private static int bracketLevel(String src, int i) {
        if (i >= src.length() || src.charAt(i) != '[') {
            return -1;
        }
        int j = i + 1;
        while (j < src.length() && src.charAt(j) == '=') {
            j++;
        }
        // "[=" not followed by "[" is not an opening.
        return j < src.length() && src.charAt(j) == '[' ? j - i - 1 : -1;
    }

    // The index after the "]" "="*level "]" that closes the bracket opened at i, or -1
    private static int closeBracket(String src, int i, int level) {
        StringBuffer close = new StringBuffer("]");
        for (int k = 0; k < level; k++) {
            close.append('=');
        }
        // The search starts after the opening, so "[[]]" closes at its own "]]".
        int end = src.indexOf(close.append(']').toString(), i + level + 2);
        return end < 0 ? -1 : end + level + 2;
    }
}

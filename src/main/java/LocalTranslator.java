import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Offline translation, word by word from the dictionary resource /dict/FROM-TO.txt, one
 * "word=translation" a line in UTF-8; words it lacks stay as they are.
 */
final class LocalTranslator {
    // The dictionary last read, kept for the lines that follow
    private static String pair = "";
    private static Hashtable words = new Hashtable();

    static String translate(String text, String from, String to) {
        // The table is reloaded only when the pair changes.
        if (!pair.equals(from + "-" + to)) {
            pair = from + "-" + to;
            words = load(pair);
        }
        StringBuffer result = new StringBuffer();
        int start = 0;
        // i runs to text.length() so the last word is flushed too.
        for (int i = 0; i <= text.length(); i++) {
            // Every other character ends a word and is copied through. Two in a row give an empty
            // word, which no key matches.
            if (i == text.length() || !isWordChar(text.charAt(i))) {
                String word = text.substring(start, i);
                // The lookup is lowercased, so only lowercase keys can match.
                String translated = (String) words.get(word.toLowerCase());
                result.append(translated != null ? translated : word);
                if (i < text.length()) {
                    result.append(text.charAt(i));
                }
                start = i + 1;
            }
        }
        return result.toString();
    }

    private static Hashtable load(String pair) {
        Hashtable words = new Hashtable();
        InputStream in = LocalTranslator.class.getResourceAsStream("/dict/" + pair + ".txt");
        // A missing resource gives an empty table, so the text comes back unchanged.
        if (in != null) {
            try {
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                String line;
                while ((line = TextFileStore.readLine(reader)) != null) {
                    int eq = line.indexOf('=');
                    // Skips lines without '=' or with an empty word. A later line for the same
                    // word replaces an earlier one.
                    if (eq > 0) {
                        words.put(line.substring(0, eq), line.substring(eq + 1));
                    }
                }
                reader.close();
            } catch (IOException e) {
                System.out.println("[Dict][Err] " + e.getMessage());
            }
        }
        return words;
    }

    private static boolean isWordChar(char ch) {
        // Only cased letters and the apostrophe count; digits and characters without case end a
        // word.
        return Character.isLowerCase(ch) || Character.isUpperCase(ch) || ch == '\'';
    }
}

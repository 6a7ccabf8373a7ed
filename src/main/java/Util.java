/*
 * Static helpers: a test for the first choice index, percent-encoding of a string's UTF-8 bytes
 * for URLs, and UTF-8 decoding of bytes. Both conversions fall back to the platform's default
 * charset if UTF-8 is unsupported.
 */
import java.io.UnsupportedEncodingException;

public final class Util {
    private static final String HEX = "0123456789ABCDEF";

    /**
     * The "Ha"/"Yo'q" choices keep true at index 0.
     */
    public static boolean isFirstIndex(int index) {
        return index == 0;
    }

    /**
     * UTF-8 bytes, percent-encoded except for letters, digits and "-_.~".
     */
    public static String urlEncode(String text) {
        byte[] data;
        try {
            data = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            data = text.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // The mask turns Java's signed byte into 0..255, so a byte stored as -61 is read as
            // 195 and escaped as %C3.
            int b = data[i] & 255;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.~".indexOf(b) != -1) {
                sb.append((char) b);
            } else {
                // High nibble, then low nibble: a space (32) gives %20.
                sb.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
            }
        }
        return sb.toString();
    }

    public static String decodeBytes(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }
}

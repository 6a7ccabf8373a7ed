import java.io.IOException;

/**
 * Thrown by HuffmanDecodeTree for code lengths that do not form a complete prefix code.
 */
final class TreeException extends IOException {
    /**
     * As an IOException it is caught wherever inflate errors are caught.
     */
    TreeException(String message) {
        super(message);
    }
}

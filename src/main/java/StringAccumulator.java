/**
 * Builds a string piece by piece.
 */
final class StringAccumulator {
    private final StringBuffer buf = new StringBuffer();

    public void append(String s) {
        // StringBuffer appends a null piece as the text "null".
        this.buf.append(s);
    }

    public String asString() {
        return this.buf.toString();
    }
}

/** A class file for the class editor to open. */
public class Greeting {
    /**
     * A compile-time constant, so the string is written into the class file.
     */
    public static final String TEXT = "Hello world";
}

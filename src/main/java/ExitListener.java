/**
 * The exit question without saving.
 */
final class ExitListener extends SaveExitListener {
    ExitListener(HighTranslator midlet) {
        // false: answering "Ha" goes to a fresh main menu without saving the store.
        super(midlet, false);
    }
}

/**
 * Translates every line from a start line on with the engine and languages of the translate
 * form, keeping each non-empty result as that line's edit.
 */
final class TranslateFromTask implements Runnable {
    private final HighTranslator midlet;
    private final int pos;

    TranslateFromTask(HighTranslator midlet, int pos) {
        this.midlet = midlet;
        this.pos = pos;
    }

    public void run() {
        TextFileStore store = midlet.store;
        String from = MainScreens.originalLanguageCodes[MainScreens.originalLangChoice.getSelectedIndex()];
        String to = MainScreens.targetLanguageCodes[MainScreens.targetLangChoice.getSelectedIndex()];
        // Lines are keyed by Integer from 0. Lines before pos keep their existing edits.
        for (int i = pos; i < store.lines.size(); i++) {
            String source = (String) store.lines.get(new Integer(i));
            // Translator index 0 is the local engine; every other index uses the web one.
            String result = MainScreens.translatorChoice.getSelectedIndex() == 0
                ? LocalTranslator.translate(source, from, to)
                : WebTranslator.translate(source, from, to);
            // An empty result leaves the line's earlier edit and list text as they were.
            if (!"".equals(result)) {
                store.edits.put(new Integer(i), result);
                MainScreens.editMenu().set(i, result, null);
            }
        }
        // The edit list is shown only after every line has been tried.
        midlet.setDisplayable(MainScreens.editMenu());
    }
}

/**
 * Names of the language choices, entry by entry as MainScreens.originalLanguageCodes and
 * targetLanguageCodes.
 */
public final class LanguageNames {
    /**
     * Index i of both arrays names one pair; both must keep the same length as the codes.
     */
    public static final String[] ORIGINAL_LANGUAGES = new String[]{"Ingliz", "O'zbek", "Xitoy", "Ingliz", "O'zbek", "Xitoy"};
    public static final String[] TARGET_LANGUAGES = new String[]{"Vyetnam", "Ingliz", "O'zbek", "Xitoy", "O'zbek", "Ingliz"};
}

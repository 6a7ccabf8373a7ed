/**
 * Names of the language choices, entry by entry as MainScreens.languageCodesA and
 * languageCodesB.
 */
public final class LanguageNames {
    public static final String[] FIRST_LANGUAGES = new String[]{"Ingliz", "O'zbek", "Xitoy", "Ingliz", "O'zbek", "Xitoy"};
    public static final String[] SECOND_LANGUAGES = new String[]{"Vyetnam", "Ingliz", "O'zbek", "Xitoy", "O'zbek", "Ingliz"};
}

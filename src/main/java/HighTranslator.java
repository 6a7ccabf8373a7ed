/*
 * Runs a translator's screens as a MIDlet: setDisplayable records and shows one current screen and
 * makes this object its command listener, and commandAction routes each command by comparing the
 * source screen with the MainScreens factories. Archives go from the main menu to the archive
 * browser, then the entry list; the chosen entry is extracted to filePath + ".tmp" and shown as an
 * image or opened as text. Plain files go through the file browser straight to the same two
 * endings. Text sessions end in startTranslation or translateAt, which show a wait form and start
 * a background task holding this MIDlet. The edit screens then move single lines between
 * store.lines, the edit form and store.edits.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import javax.microedition.lcdui.List;

/**
 * Главный MIDlet переводчика
 */
public class HighTranslator extends MIDlet
  implements CommandListener {

    /**
     * Set only by pauseApp and cleared at the end of startApp, so the display binding in startApp
     * runs on the first start alone.
     */
    private boolean paused = false; // Свернуто ли приложение
    /**
     * Shared with the background tasks through this MIDlet; lines and edits are maps keyed by
     * Integer line numbers, and setFileName must be called before a translation starts.
     */
    TextFileStore store = new TextFileStore(); // Хранилище строк и переводов
    /**
     * Written when a line is picked in editMenu and read when OK is pressed in editSectionForm, so
     * the edit form always stores into the line most recently picked.
     */
    private int editIndex = 0; // Текущий индекс в массиве строк
    /**
     * Path of the opened archive; the extraction target is derived from it, for example
     * "/e:/app.jar" gives "/e:/app.jar.tmp".
     */
    private String filePath = ""; // Путь к выбранному архиву
    /**
     * Name of the archive entry picked in exportMenu; it is cleared together with filePath when a
     * plain file is opened.
     */
    private String selectedFile = ""; // Выбранный файл в архиве
    /**
     * Starts as the main menu, so the first startApp shows it; setDisplayable keeps it up to date.
     */
    private Displayable currentDisplayable = MainScreens.mainMenu();

    /**
     * The paused flag separates a first start from a resume: only the first call binds
     * MainScreens.display, and a resume shows again the screen that was current at the pause.
     */
    public void startApp() {
        if (!paused) {
            MainScreens.display = Display.getDisplay(this);
        }
        // On a first start this is the main menu; after a resume it is whatever screen
        // setDisplayable last recorded.
        setDisplayable(currentDisplayable);
        paused = false;
    }

    public void pauseApp() {
        // Releasing the screen and collecting garbage while paused frees memory on small devices;
        // currentDisplayable is kept for the resume.
        System.gc();
        Display.getDisplay(this).setCurrent(null);
        paused = true;
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Устанавливает текущий экран. Для сворачивания приложения
     * следует вызывать <code>setDisplayable(null)</code>
     * @param d Экран текущем состояния
     */
    public void setDisplayable(Displayable d) {
        // Recording the screen before showing it lets startApp restore it after a pause; null is
        // recorded too.
        currentDisplayable = d;
        Display.getDisplay(this).setCurrent(d);
        if (d != null) {
            // The listener is attached on every show, so any screen routed through here sends its
            // commands to commandAction.
            d.setCommandListener(this);
        }
    }

    /**
     * Screens are matched by identity, so the MainScreens factory methods must return the same
     * instance on every call for these branches to be reached.
     */
    public void commandAction(Command c, Displayable d) {
        //############### Здесь обрабатываются комманды ###############//
        if (d == MainScreens.mainMenu()) {
            // The command itself is not checked: index 0 opens the archive browser, 1 the file
            // browser, 2 settings, 3 about and 4 exits.
            if (MainScreens.mainMenu().getSelectedIndex() == 0) {
                setDisplayable(MainScreens.jarBrowser());
            }
            else if (MainScreens.mainMenu().getSelectedIndex() == 1) {
                // Clearing both fields means no archive path from an earlier session survives into
                // a plain-file session.
                filePath = "";
                selectedFile = "";
                setDisplayable(MainScreens.fileBrowser());
            }
            else if (MainScreens.mainMenu().getSelectedIndex() == 2) {
                // Each choice is loaded with index 0 for true and 1 for false; the settings branch
                // reads the same mapping back.
                MainScreens.copyChoice.setSelectedIndex(Settings.rewriteBeforeSave ? 0 : 1, true);
                MainScreens.jarOnlyChoice.setSelectedIndex(Settings.useJarFilter ? 0 : 1, true);
                MainScreens.originalTextChoice.setSelectedIndex(Settings.fillWithSource ? 0 : 1, true);
                MainScreens.stepGauge.setValue(Settings.level);
                setDisplayable(MainScreens.settingsForm());
            }
            else if (MainScreens.mainMenu().getSelectedIndex() == 3) {
                setDisplayable(MainScreens.aboutForm());
            }
            else if (MainScreens.mainMenu().getSelectedIndex() == 4) {
                MainScreens.clearCachedScreens();
                notifyDestroyed();
            }
        } // MainScreens.mainMenu()

        else if (d == MainScreens.settingsForm()) {
            if (c == MainScreens.okCommand) {
                Settings.rewriteBeforeSave = Util.isFirstIndex(MainScreens.copyChoice.getSelectedIndex());
                Settings.useJarFilter = Util.isFirstIndex(MainScreens.jarOnlyChoice.getSelectedIndex());
                Settings.fillWithSource = Util.isFirstIndex(MainScreens.originalTextChoice.getSelectedIndex());
                // The gauge value is narrowed to a byte by the cast.
                Settings.level = (byte)MainScreens.stepGauge.getValue();
                // Settings are stored before returning, so they persist only when OK is pressed.
                Settings.save();
                setDisplayable(MainScreens.mainMenu());
            }
        } // MainScreens.settingsForm()

        else if (d == MainScreens.aboutForm()) {
            if (c == MainScreens.okCommand) {
                setDisplayable(MainScreens.mainMenu());
            }
        } // MainScreens.aboutForm()

        else if (d == MainScreens.jarBrowser()) {
            if (c == FileBrowser.CANCEL_COMMAND) {
                setDisplayable(MainScreens.mainMenu());
            }
            else if (c == FileBrowser.OPEN_COMMAND) {
                // Kept in the field because the exportMenu branch needs the archive path later to
                // extract the chosen entry.
                filePath = MainScreens.jarBrowser().getText();
                MainScreens.exportMenu().deleteAll();
                // Entries are appended in listing order, so the exportMenu branch can recover an
                // entry name with getString at the selected index.
                String[] files = Archive.listEntries(MainScreens.jarBrowser().getText());
                for (int i = 0; i < files.length; i++) {
                    MainScreens.exportMenu().append(files[i], null);
                }
                setDisplayable(MainScreens.exportMenu());
            }
        } // MainScreens.jarBrowser()

        else if (d == MainScreens.fileBrowser()) {
            if (c == FileBrowser.CANCEL_COMMAND) {
                setDisplayable(MainScreens.mainMenu());
            }
            else if (c == FileBrowser.OPEN_COMMAND) {
                // This local hides the field, so the field keeps the empty value set when the file
                // browser was chosen.
                String filePath = MainScreens.fileBrowser().getText();
                // The suffix test is case-sensitive: "photo.PNG" takes the text path.
                if (filePath.endsWith(".jpg") || filePath.endsWith(".png")) {
                    // The image is scaled to the width of the file browser screen, which is still
                    // current at this point.
                    MainScreens.loadScaledImage(filePath, currentDisplayable.getWidth());
                    setDisplayable(MainScreens.imageForm());
                }
                else {
                    // Any file that is not an image is handed to the store as text.
                    store.setFileName(filePath);
                    setDisplayable(MainScreens.openMenu());
                }
            }
        } // MainScreens.fileBrowser()

        else if (d == MainScreens.exportMenu()) {
            if (c == MainScreens.backCommand) {
                // Cached screens are dropped before returning to the main menu, so the next
                // session starts fresh.
                MainScreens.clearCachedScreens();
                setDisplayable(MainScreens.mainMenu());
            }
            else if (c == List.SELECT_COMMAND) {
                selectedFile = MainScreens.exportMenu().getString(
                  MainScreens.exportMenu().getSelectedIndex());
                // The entry is copied next to the archive, and both branches below read that
                // temporary file, not the archive itself.
                Archive.extract(filePath, selectedFile, filePath + ".tmp");
                if (selectedFile.endsWith(".png") ||
                    selectedFile.endsWith(".jpg")) {
                    MainScreens.loadScaledImage(filePath + ".tmp", currentDisplayable.getWidth());
                    setDisplayable(MainScreens.imageForm());
                }
                else {
                    store.setFileName(filePath + ".tmp");
                    setDisplayable(MainScreens.openMenu());
                }
            }
        } // MainScreens.exportMenu()

        else if (d == MainScreens.openMenu()) {
            if (c == MainScreens.backCommand) {
                MainScreens.clearCachedScreens();
                setDisplayable(MainScreens.mainMenu());
            }
            else if (MainScreens.openMenu().getSelectedIndex() < 2) {
                startTranslation();
            }
            else if (c == List.SELECT_COMMAND) {
                switch (MainScreens.openMenu().getSelectedIndex()) {
                    case 2 :
                        setDisplayable(MainScreens.offStringForm());
                        break;
                    case 3 :
                        setDisplayable(MainScreens.othersMenu());
                        break;
                    case 4 :
                        setDisplayable(MainScreens.luaBrowser());
                        System.out.println("T!");
                        break;
                    default :break;
                }
            }
        } // MainScreens.openMenu()

        else if (d == MainScreens.othersMenu()) {
            if (c == MainScreens.backCommand) {
                setDisplayable(MainScreens.openMenu());
            }
            else if (c == List.SELECT_COMMAND) {
                // The selected index becomes the format number read by the translation task.
                store.otherFormat = (short)MainScreens.othersMenu().getSelectedIndex();
                startTranslation();
            }
        } // MainScreens.othersMenu()

        else if (d == MainScreens.luaBrowser()) {
            if (c == FileBrowser.CANCEL_COMMAND) {
                setDisplayable(MainScreens.openMenu());
            }
            else if (c == FileBrowser.OPEN_COMMAND) {
                // The chosen path is stored in a static field of TextFileStore before the task
                // starts.
                TextFileStore.dataDir = MainScreens.luaBrowser().getText();
                startTranslation();
            }
        } // MainScreens.luaBrowser()

        else if (d == MainScreens.offStringForm()) {
            if (c == MainScreens.openCommand) {
                // Проверка, что введено число
                Short.parseShort(MainScreens.offStringField.getString());
                startTranslation();
            }
        } // MainScreens.offStringForm()

        else if (d == MainScreens.editMenu()) {
            if (c == List.SELECT_COMMAND) { // Выбор строки для перевода
                // The list index doubles as the key into store.lines and store.edits, so list
                // positions must match the stored line numbers.
                editIndex = MainScreens.editMenu().getSelectedIndex();
                // Помещаем фразу из списка в поле редактирования
                MainScreens.originalTextItem.setText(
                    (String)store.lines.get(new Integer(editIndex)));
                // Если уже переводили эту фразу, вставляем перевод
                // из хранилища, иначе, если включено копирование
                // исходной фразы, вставляем её,
                // иначе - чистим поле
                if (store.edits.get(new Integer(editIndex)) != null) {
                    MainScreens.translateTextField.setString(
                        (String)store.edits.get(new Integer(editIndex)));
                }
                else if (Settings.fillWithSource) {
                    MainScreens.translateTextField.setString(
                        (String)store.lines.get(new Integer(editIndex)));
                }
                else {
                    MainScreens.translateTextField.setString("");
                }
                setDisplayable(MainScreens.editSectionForm());
            }
            else if (c == MainScreens.translateAllCommand) { // Перевод начиная с первой строки
                translateAt(0);
            }
            else if (c == MainScreens.saveCommand) {
                store.save();
            }
            else if (c == MainScreens.saveExitCommand) {
                showSaveExit();
            }
            else if (c == MainScreens.exitCommand) {
                showExit();
            }
        } // MainScreens.editMenu()

        else if (d == MainScreens.editSectionForm()) {
            if (c == MainScreens.okCommand) {
                // Empty input leaves both the stored translation and the list entry unchanged.
                // Otherwise both are replaced, so the list then shows the translation in place of
                // the original line.
                if (!"".equals(MainScreens.translateTextField.getString())) {
                    store.edits.put(
                        new Integer(editIndex), MainScreens.translateTextField.getString());
                    MainScreens.editMenu().set(
                        editIndex, MainScreens.translateTextField.getString(), null);
                }
                setDisplayable(MainScreens.editMenu());
            }
            else if (c == MainScreens.enterTextCommand) {
                setDisplayable(MainScreens.inputTextForm());
            }
            else if (c == MainScreens.editTextCommand) {
                // Copies the original line into the edit field so it can be changed by hand.
                MainScreens.translateTextField.setString(MainScreens.originalTextItem.getText());
            }
        } // MainScreens.editSectionForm()

        else if (d == MainScreens.inputTextForm()) {
            if (c == MainScreens.translateCommand) {
                // Index 0 selects LocalTranslator and any other index selects WebTranslator. The
                // language codes are taken by choice index, so each code array must line up with
                // its choice group.
                if (MainScreens.translatorChoice.getSelectedIndex() == 0) {
                    MainScreens.translateTextField.setString(
                        LocalTranslator.translate(MainScreens.originalTextItem.getText(),
                        MainScreens.originalLanguageCodes[MainScreens.originalLangChoice.getSelectedIndex()],
                        MainScreens.targetLanguageCodes[MainScreens.targetLangChoice.getSelectedIndex()]));
                }
                else {
                    MainScreens.translateTextField.setString(
                        WebTranslator.translate(MainScreens.originalTextItem.getText(),
                        MainScreens.originalLanguageCodes[MainScreens.originalLangChoice.getSelectedIndex()],
                        MainScreens.targetLanguageCodes[MainScreens.targetLangChoice.getSelectedIndex()]));
                }
                // The result only fills the edit field; OK on the edit form is still needed to
                // store it.
                setDisplayable(MainScreens.editSectionForm());
            }
            else if (c == MainScreens.backCommand) {
                setDisplayable(MainScreens.editSectionForm());
            }
        } // MainScreens.inputTextForm()

        else if (d == MainScreens.imageForm()) {
            if (c == MainScreens.backCommand) {
                setDisplayable(MainScreens.mainMenu());
            }
        } // MainScreens.imageForm()
    } // commandAction

    // Запускает перевод в отдельном потоке
    private void startTranslation() {
        // The wait form is shown before the thread starts, so the user cannot pick more commands
        // from the menu while the task runs.
        setDisplayable(MainScreens.waitForm());
        new Thread(new TranslateTask(this)).start();
    }

    private void translateAt(int pos) {
        setDisplayable(MainScreens.waitForm());
        // Works like startTranslation but passes a starting line number to the task.
        new Thread(new TranslateFromTask(this, pos)).start();
    }

    public void showSaveExit() {
        // With an endless timeout, the alert stays until one of its two commands is pressed; the
        // listener gets this MIDlet to act on the answer.
        Alert a = new Alert("Chiqish", "Saqlash va chiqish?",
            null, null);
        a.setTimeout(Alert.FOREVER);
        a.addCommand(new Command("Ha", Command.OK, 1));
        a.addCommand(new Command("Yo'q", Command.CANCEL, 1));
        a.setCommandListener(new SaveExitListener(this));

        // The alert is shown directly rather than through setDisplayable, so currentDisplayable
        // still holds the edit list.
        Display.getDisplay(this).setCurrent(a);
    }

    public void showExit() {
        // Built the same way as the save-and-exit alert, but its commands go to ExitListener.
        Alert a = new Alert("Chiqish", "Saqlamasdan yopish?",
            null, null);
        a.setTimeout(Alert.FOREVER);
        a.addCommand(new Command("Ha", Command.OK, 1));
        a.addCommand(new Command("Yo'q", Command.CANCEL, 1));
        a.setCommandListener(new ExitListener(this));

        Display.getDisplay(this).setCurrent(a);
    }
}

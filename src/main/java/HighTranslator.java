import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import javay.microedition.lcdui.List;

/**
 * Главный MIDlet переводчика
 */
public class HighTranslator extends MIDlet
  implements CommandListener {

    private boolean paused = false; // Свернуто ли приложение
    private TranslationStore store = new TranslationStore(); // Хранилище строк и переводов
    private int editIndex = 0; // Текущий индекс в массиве строк
    private String filePath = ""; // Путь к выбранному архиву
    private String selectedFile = ""; // Выбранный файл в архиве
    private Displayable currentDisplayable = Screens.mainMenu();

    /**
     * The paused flag separates a first start from a resume: only the first call binds
     * Screens.display, and a resume keeps whatever pauseApp left current.
     */
    public void startApp() {
        if (!paused) {
            Screens.display = Display.getDisplay(this);
            setDisplayable(currentDisplayable);
        }
        paused = false;
    }

    public void pauseApp() {
        // Releasing the screen and collecting garbage while paused frees memory on small devices;
        // currentDisplayable becomes null here, so a resume shows no screen.
        System.gc();
        setDisplayable(null);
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
        // The field is kept in step with the display so later code can ask the current screen for
        // its width.
        currentDisplayable = d;
        Display.getDisplay(this).setCurrent(d);
        if (d != null) {
            // Every screen shown through here reports its commands back to this MIDlet; alerts set
            // up elsewhere carry their own listeners.
            d.setCommandListener(this);
        }
    }

    /**
     * Screens are matched by identity, so the Screens factory methods must return the same
     * instance on every call for these branches to be reached.
     */
    public void commandAction(Command c, Displayable d) {
        //############### Здесь обрабатываются комманды ###############//
        if (d == Screens.mainMenu()) {
            if (Screens.mainMenu().getSelectedIndex() == 0) {
                setDisplayable(Screens.archivePathBox());
            }
            else if (Screens.mainMenu().getSelectedIndex() == 1) {
                // Opening a plain file clears any earlier archive choice so paths from a previous
                // archive are not reused.
                filePath = "";
                selectedFile = "";
                setDisplayable(Screens.filePathBox());
            }
            else if (Screens.mainMenu().getSelectedIndex() == 2) {
                // Each choice shows index 0 for true and index 1 for false, matching how
                // Util.isFirstIndex reads them back on OK.
                Screens.firstFlagChoice.setSelectedIndex(Settings.firstFlag ? 0 : 1, true);
                Screens.secondFlagChoice.setSelectedIndex(Settings.secondFlag ? 0 : 1, true);
                Screens.fillWithSourceChoice.setSelectedIndex(Settings.fillWithSource ? 0 : 1, true);
                Screens.levelGauge.setValue(Settings.level);
                setDisplayable(Screens.settingsForm());
            }
            else if (Screens.mainMenu().getSelectedIndex() == 3) {
                setDisplayable(Screens.infoScreen());
            }
            else if (Screens.mainMenu().getSelectedIndex() == 4) {
                Screens.reset();
                notifyDestroyed();
            }
        } // Screens.mainMenu()

        else if (d == Screens.settingsForm()) {
            if (c == Screens.okCommand) {
                Settings.firstFlag = Util.isFirstIndex(Screens.firstFlagChoice.getSelectedIndex());
                Settings.secondFlag = Util.isFirstIndex(Screens.secondFlagChoice.getSelectedIndex());
                Settings.fillWithSource = Util.isFirstIndex(Screens.fillWithSourceChoice.getSelectedIndex());
                // The gauge value is narrowed to a byte, so it must stay within the byte range.
                Settings.level = (byte)Screens.levelGauge.getValue();
                Settings.save();
                setDisplayable(Screens.mainMenu());
            }
        } // Screens.settingsForm()

        else if (d == Screens.infoScreen()) {
            if (c == Screens.okCommand) {
                setDisplayable(Screens.mainMenu());
            }
        } // Screens.infoScreen()

        else if (d == Screens.archivePathBox()) {
            if (c == InputBox.cancelCommand) {
                setDisplayable(Screens.mainMenu());
            }
            else if (c == InputBox.okCommand) {
                // The archive path is stored before listing because extraction later builds the
                // temporary file name from it.
                filePath = Screens.archivePathBox().getText();
                // The list is cleared first so entries from a previously opened archive do not
                // remain.
                Screens.entryList().deleteAll();
                String[] files = Archive.listEntries(Screens.archivePathBox().getText());
                for (int i = 0; i < files.length; i++) {
                    Screens.entryList().append(files[i], null);
                }
                setDisplayable(Screens.entryList());
            }
        } // Screens.archivePathBox()

        else if (d == Screens.filePathBox()) {
            if (c == InputBox.cancelCommand) {
                setDisplayable(Screens.mainMenu());
            }
            else if (c == InputBox.okCommand) {
                // This local variable hides the field, so a plain file path never reaches
                // filePath.
                String filePath = Screens.filePathBox().getText();
                // Only lowercase .jpg and .png endings are treated as images; any other name is
                // loaded as text.
                if (filePath.endsWith(".jpg") || filePath.endsWith(".png")) {
                    Screens.showImage(filePath, currentDisplayable.getWidth());
                    setDisplayable(Screens.imageScreen());
                }
                else {
                    store.load(filePath);
                    setDisplayable(Screens.translateMenu());
                }
            }
        } // Screens.filePathBox()

        else if (d == Screens.entryList()) {
            if (c == Screens.backCommand) {
                Screens.reset();
                setDisplayable(Screens.mainMenu());
            }
            else if (c == List.SELECT_COMMAND) {
                selectedFile = Screens.entryList().getString(
                  Screens.entryList().getSelectedIndex());
                // The chosen entry is written next to the archive as its path plus ".tmp", and
                // both the image and text branches read that copy, so each new selection
                // overwrites the last.
                Archive.extract(filePath, selectedFile, filePath + ".tmp");
                if (selectedFile.endsWith(".png") ||
                    selectedFile.endsWith(".jpg")) {
                    Screens.showImage(filePath + ".tmp", currentDisplayable.getWidth());
                    setDisplayable(Screens.imageScreen());
                }
                else {
                    store.load(filePath + ".tmp");
                    setDisplayable(Screens.translateMenu());
                }
            }
        } // Screens.entryList()

        else if (d == Screens.translateMenu()) {
            if (c == Screens.backCommand) {
                Screens.reset();
                setDisplayable(Screens.mainMenu());
            }
            else if (Screens.translateMenu().getSelectedIndex() < 2) {
                startTranslation();
            }
            else if (c == List.SELECT_COMMAND) {
                switch (Screens.translateMenu().getSelectedIndex()) {
                    case 2 :
                        setDisplayable(Screens.lineNumberForm());
                        break;
                    case 3 :
                        setDisplayable(Screens.optionList());
                        break;
                    case 4 :
                        setDisplayable(Screens.customTextBox());
                        System.out.println("T!");
                        break;
                    default :break;
                }
            }
        } // Screens.translateMenu()

        else if (d == Screens.optionList()) {
            if (c == Screens.backCommand) {
                setDisplayable(Screens.translateMenu());
            }
            else if (c == List.SELECT_COMMAND) {
                // The selected index is narrowed to a short before being stored.
                store.selectedOption = (short)Screens.optionList().getSelectedIndex();
                startTranslation();
            }
        } // Screens.optionList()

        else if (d == Screens.customTextBox()) {
            if (c == InputBox.cancelCommand) {
                setDisplayable(Screens.translateMenu());
            }
            else if (c == InputBox.okCommand) {
                TranslationStore.customText = Screens.customTextBox().getText();
                startTranslation();
            }
        } // Screens.customTextBox()

        else if (d == Screens.lineNumberForm()) {
            if (c == Screens.goCommand) {
                // Проверка, что введено число
                Short.parseShort(Screens.lineNumberField.getString());
                startTranslation();
            }
        } // Screens.lineNumberForm()

        else if (d == Screens.lineList()) {
            if (c == List.SELECT_COMMAND) { // Выбор строки для перевода
                // The list index doubles as the key into sourceLines and translations, so list
                // positions must match the stored line numbers.
                editIndex = Screens.lineList().getSelectedIndex();
                // Помещаем фразу из списка в поле редактирования
                Screens.sourceItem.setText(
                    (String)store.sourceLines.get(new Integer(editIndex)));
                // Если уже переводили эту фразу, вставляем перевод
                // из хранилища, иначе, если включено копирование
                // исходной фразы, вставляем её,
                // иначе - чистим поле
                if (store.translations.get(new Integer(editIndex)) != null) {
                    Screens.translationField.setString(
                        (String)store.translations.get(new Integer(editIndex)));
                }
                else if (Settings.fillWithSource) {
                    Screens.translationField.setString(
                        (String)store.sourceLines.get(new Integer(editIndex)));
                }
                else {
                    Screens.translationField.setString("");
                }
                setDisplayable(Screens.editForm());
            }
            else if (c == Screens.translateAllCommand) { // Перевод начиная с первой строки
                translateAt(0);
            }
            else if (c == Screens.saveExitCommand) {
                showSaveExit();
            }
            else if (c == Screens.exitCommand) {
                showExit();
            }
        } // Screens.lineList()

        else if (d == Screens.editForm()) {
            if (c == Screens.okCommand) {
                // An empty field keeps any earlier translation and leaves the list row unchanged.
                if (!"".equals(Screens.translationField.getString())) {
                    store.translations.put(
                        new Integer(editIndex), Screens.translationField.getString());
                    // The row text is replaced by the translation so translated lines are visible
                    // in the list.
                    Screens.lineList().set(
                        editIndex, Screens.translationField.getString(), null);
                }
                setDisplayable(Screens.lineList());
            }
            else if (c == Screens.translateCommand) {
                setDisplayable(Screens.translateForm());
            }
            else if (c == Screens.copySourceCommand) {
                Screens.translationField.setString(Screens.sourceItem.getText());
            }
        } // Screens.editForm()

        else if (d == Screens.translateForm()) {
            if (c == Screens.doTranslateCommand) {
                // Engine index 0 uses the local translator, any other index the web service; the
                // language choices index directly into the code arrays, so each array must be as
                // long as its choice.
                if (Screens.engineChoice.getSelectedIndex() == 0) {
                    Screens.translationField.setString(
                        LocalTranslator.translate(Screens.sourceItem.getText(),
                        Screens.fromLanguageCodes[Screens.fromLanguageChoice.getSelectedIndex()],
                        Screens.toLanguageCodes[Screens.toLanguageChoice.getSelectedIndex()]));
                }
                else {
                    Screens.translationField.setString(
                        WebTranslator.translate(Screens.sourceItem.getText(),
                        Screens.fromLanguageCodes[Screens.fromLanguageChoice.getSelectedIndex()],
                        Screens.toLanguageCodes[Screens.toLanguageChoice.getSelectedIndex()]));
                }
                setDisplayable(Screens.editForm());
            }
            else if (c == Screens.backCommand) {
                setDisplayable(Screens.editForm());
            }
        } // Screens.translateForm()

        else if (d == Screens.imageScreen()) {
            if (c == Screens.backCommand) {
                setDisplayable(Screens.mainMenu());
            }
        } // Screens.imageScreen()
    } // commandAction

    // Запускает перевод в отдельном потоке
    private void startTranslation() {
        // The progress screen is shown before the worker starts so the UI stays responsive while
        // translation runs outside the event thread.
        setDisplayable(Screens.progressScreen());
        Thread translateThread = new Thread(new TranslateTask(this));
        translateThread.start();
    }

    private void translateAt(int pos) {
        setDisplayable(Screens.progressScreen());
        // Unlike startTranslation, this passes a start line to the task.
        Thread translateThread = new Thread(new TranslateFromTask(this, pos));
        translateThread.start();
    }

    /**
     * The alert gets its own listener, so this class's commandAction does not see its Yes/No
     * commands.
     */
    public void showSaveExit() {
        Alert a = new Alert("Chiqish", "Saqlash va chiqish?",
            null, null);
        // FOREVER keeps the question up until the user picks a command.
        a.setTimeout(Alert.FOREVER);
        a.addCommand(new Command("Ha", Command.OK, 1));
        a.addCommand(new Command("Yo'q", Command.CANCEL, 1));
        a.setCommandListener(new SaveExitListener(this));

        Display.getDisplay(this).setCurrent(a);
    }

    public void showExit() {
        Alert a = new Alert("Chiqish", "Saqlamasdan yopish?",
            null, null);
        a.setTimeout(Alert.FOREVER);
        a.addCommand(new Command("Ha", Command.OK, 1));
        a.addCommand(new Command("Yo'q", Command.CANCEL, 1));
        a.setCommandListener(new ExitListener(this));

        Display.getDisplay(this).setCurrent(a);
    }
}

/*
 * Builds the application's menus, forms and file browsers on first request and keeps each in a
 * static field, so later calls return the same screen. Text fields, choice groups, the gauge and
 * the commands are static and created once, and each accessor attaches them when it first builds
 * its screen. display must be assigned before the first browser accessor runs, because its value
 * is handed to the FileBrowser constructor. loadScaledImage fills the image item that imageForm
 * shows, and clearCachedScreens empties a subset of the caches so that their accessors rebuild
 * those screens.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import javax.microedition.lcdui.List;

/**
 * Keeps the GUI screens used in the application. The screens are
 * lazily created singletons.
 */
public final class MainScreens 
{    
    /**
     * A browser accessor passes the current value only when it creates its browser, so a later
     * change does not reach a browser that is already cached.
     */
    public static Display display;
    
    /**
     * null means the screen is not built yet; the matching accessor creates it on its next call.
     */
    private static List cachedMainMenu = null;
    private static List cachedOpenMenu = null;
    private static List cachedEditMenu = null;
    private static List cachedOthersMenu = null;
    private static List cachedExportMenu = null;

    private static FileBrowser cachedLuaBrowser = null;    
    private static FileBrowser cachedJarBrowser = null;
    private static FileBrowser cachedFileBrowser = null;

    private static Form cachedWaitForm = null;
    private static Form cachedOffStringForm = null;
    private static Form cachedEditSectionForm = null;
    private static Form cachedInputTextForm = null;
    private static Form cachedSettingsForm = null;
    private static Form cachedAboutForm = null;
    private static Form cachedImageForm = null;
    
    /**
     * Decimal input of at most 10 characters, starting at 0.
     */
    public static TextField offStringField = new TextField("OffString:\n", "0", 10, TextField.DECIMAL);
    public static StringItem originalTextItem = new StringItem("Boshlang'ich matn", "");    
    /**
     * Constraint 0 is TextField.ANY, with a limit of 1024 characters.
     */
    public static TextField translateTextField = new TextField("Tarjima uchun matn", "", 1024, 0);

    /**
     * Commands are final and shared, so one instance sits on several screens; backCommand, for
     * example, is on the open, others, export, input and image screens.
     */
    public static final Command openCommand = new Command("Ochish", Command.CANCEL, 1);
    public static final Command backCommand = new Command("Bek.qilish", Command.CANCEL, 1);
    public static final Command okCommand = new Command("Ok", Command.CANCEL, 1);    
    public static final Command translateCommand = new Command("Tarjima", Command.CANCEL, 1);    
    public static final Command enterTextCommand = new Command("Matnni kiriting", Command.ITEM, 1);
    public static final Command editTextCommand = new Command("Matnni o'zgartirish ", Command.ITEM, 2);
    public static final Command saveCommand = new Command("Saqlash", Command.ITEM, 1);
    public static final Command saveExitCommand = new Command("Saqlash va chiqish", Command.ITEM, 2);
    public static final Command exitCommand = new Command("Chiqish", Command.ITEM, 3);
    public static final Command translateAllCommand = new Command("Hammasini tarjima", Command.ITEM, 4);
 
    /**
     * Being static, these groups and the gauge keep their selections while their Form stays
     * cached.
     */
    public static ChoiceGroup translatorChoice = new ChoiceGroup("Tarjima:", ChoiceGroup.POPUP, new String[]{"Microsoft tarjimon", "Google tarjimon"}, null);
    public static ChoiceGroup originalLangChoice = new ChoiceGroup("Original Til:", ChoiceGroup.POPUP, LanguageNames.ORIGINAL_LANGUAGES, null);
    public static ChoiceGroup targetLangChoice = new ChoiceGroup("Yangi til:", ChoiceGroup.POPUP, LanguageNames.TARGET_LANGUAGES, null);    
    public static ChoiceGroup copyChoice = new ChoiceGroup("Nusxa yaratish", ChoiceGroup.POPUP, new String[]{"Ha", "Yo'q"}, null);
    public static ChoiceGroup jarOnlyChoice = new ChoiceGroup("Faqat JAR", ChoiceGroup.POPUP, new String[]{"Ha", "Yo'q"}, null);
    public static ChoiceGroup originalTextChoice = new ChoiceGroup("Original matn", ChoiceGroup.POPUP, new String[]{"Ha", "Yo'q"}, null);
    /**
     * Interactive gauge with a range of 0-9, starting at 6.
     */
    public static Gauge stepGauge = new Gauge("Bosqichni tanlang:", true, 9, 6);
    
    /**
     * Holds a 1x1 placeholder until loadScaledImage sets a real image.
     */
    private static ImageItem previewImage = new ImageItem("", Image.createImage(1, 1), ImageItem.LAYOUT_CENTER, "");
    
    /**
     * Both arrays hold six codes with repeats; at index 0 the first holds en and the second holds
     * vi.
     */
    public static final String[] originalLanguageCodes = new String[]{"en", "uz", "zh", "en", "uz", "zh"};
    public static final String[] targetLanguageCodes = new String[]{"vi", "en", "uz", "zh", "uz", "en"};
    
    public static List mainMenu()
    {
        if (cachedMainMenu == null) 
        {
            cachedMainMenu = new List("Uz Orginal Translator 1.0", Choice.IMPLICIT);
            // Loading stops at the first IOException, so that icon and every one after it stay
            // null. List.append accepts a null image and then shows the text alone.
            Image[] images = new Image[5];
            try 
            {
                images[0] = Image.createImage("/img/file_jar.png");
                images[1] = Image.createImage("/img/mopen.png");
                images[2] = Image.createImage("/img/mconfig.png");
                images[3] = Image.createImage("/img/mhelp.png");
                images[4] = Image.createImage("/img/mexit.png");
            } 
            catch (IOException ex) { }
           // The entries take indexes 0-4 in append order, so moving an append changes an entry's
           // index.
           cachedMainMenu.append("_jar ni ochish", images[0]);
            cachedMainMenu.append("Faylni ochish", images[1]);
            cachedMainMenu.append("Sozlamalar", images[2]);
            cachedMainMenu.append("Ma'lumot", images[3]);
            cachedMainMenu.append("Chiqish", images[4]);
            cachedMainMenu.setSelectedFlags(new boolean[]{false, false, false, false, false});
        }
        return cachedMainMenu;
    }
    
    public static List openMenu()
    {
        if (cachedOpenMenu == null) 
        {
            cachedOpenMenu = new List("Ochish...", Choice.IMPLICIT);
            // Five entries in append order, with back as the only command.
            cachedOpenMenu.append(".class taxrirlovchi", null);
            cachedOpenMenu.append( "Matn",null);
            cachedOpenMenu.append(".bin , .dat taxrirlovchi", null);
            
            cachedOpenMenu.append("Boshqalar", null);
            cachedOpenMenu.append("Programma MobiBasic *.lua",null);
            cachedOpenMenu.addCommand(backCommand);
        }
        return cachedOpenMenu;
    }
    
    public static List othersMenu()
    {
        if (cachedOthersMenu == null) 
        {
            cachedOthersMenu = new List("Boshqalar", Choice.IMPLICIT);
            cachedOthersMenu.append("Vh Digital Chocolate", null);
            cachedOthersMenu.addCommand(backCommand);
        }
        return cachedOthersMenu;
    }
    
    public static List exportMenu()
    {
        if (cachedExportMenu == null) 
        {
            // Built with no entries; only the back command is attached here.
            cachedExportMenu = new List("Chiqarish va ochish...", Choice.IMPLICIT);            
            cachedExportMenu.addCommand(backCommand);
        }
        return cachedExportMenu;
    }
    
    public static List editMenu()
    {
        if (cachedEditMenu == null) 
        {
            // Starts empty and carries four ITEM commands, whose priorities 1-4 rank them for the
            // device's command menu.
            cachedEditMenu = new List("Taxrirlash bo'limi", Choice.IMPLICIT);
            cachedEditMenu.addCommand(saveCommand);
            cachedEditMenu.addCommand(saveExitCommand);
            cachedEditMenu.addCommand(exitCommand);
            cachedEditMenu.addCommand(translateAllCommand);
        }
        return cachedEditMenu;
    }
    
    public static Form settingsForm()
    {
        if (cachedSettingsForm == null) 
        {
            cachedSettingsForm = new Form("Sozlamalar");
            cachedSettingsForm.append(copyChoice);
            cachedSettingsForm.append(originalTextChoice);
            cachedSettingsForm.append(jarOnlyChoice);
            cachedSettingsForm.append(stepGauge);
            cachedSettingsForm.addCommand(okCommand);
        }
        return cachedSettingsForm;
    }
    
    public static Form aboutForm()
    {
        if (cachedAboutForm == null) 
        {
            cachedAboutForm = new Form("Boshlang'ich");
            cachedAboutForm.append("Versiya: 1.0\n");
            cachedAboutForm.append("Muallif: Sample Dev\n");
            cachedAboutForm.append("Www.translator.example\n");
            cachedAboutForm.append("author@translator.example\n\n");
            cachedAboutForm.append("\n");
            cachedAboutForm.append("\nMa'lumot:\n");
            cachedAboutForm.append(
                    "- *.class ni o'zgartiradi\n" +
                    "- *.bin ni o'zgartiradi\n" +
                    "- Onlayn\n");
            cachedAboutForm.append("\n- Fayllarni chiqarish");
            cachedAboutForm.append("- Digital Chocolate o'yinlari fayllarini o'qiydi.\n" +
                    "- *.lua ni ham o'qiydi (programma MobiBasic)");
            cachedAboutForm.append("Programmani ishlatganingiz uchun raxmat.Uzbekchaga Tarjimon o'girdi.^^~\n");
            cachedAboutForm.addCommand(okCommand);
        }
        return cachedAboutForm;
    }
            
    public static Form offStringForm()
    {
        if (cachedOffStringForm == null) 
        {
            cachedOffStringForm = new Form("OffString:");
            cachedOffStringForm.append(offStringField);
            cachedOffStringForm.append("OffString - Tilni cheklov qilish");
            cachedOffStringForm.addCommand(openCommand);
        }
        return cachedOffStringForm;
    }
    
    public static Form editSectionForm()
    {
        if (cachedEditSectionForm == null) 
        {
            cachedEditSectionForm = new Form("Taxrirlash bo'limi");
            cachedEditSectionForm.append(originalTextItem);
            cachedEditSectionForm.append(translateTextField);
            cachedEditSectionForm.addCommand(okCommand);
            cachedEditSectionForm.addCommand(enterTextCommand);
            cachedEditSectionForm.addCommand(editTextCommand);
        }
        return cachedEditSectionForm;
    }
    
    public static Form inputTextForm()
    {
        if (cachedInputTextForm == null) 
        {
            cachedInputTextForm = new Form("Matnni kiriting");
            cachedInputTextForm.append(translatorChoice);
            cachedInputTextForm.append(originalLangChoice);
            cachedInputTextForm.append(targetLangChoice);
            cachedInputTextForm.addCommand(translateCommand);
            cachedInputTextForm.addCommand(backCommand);
        }
        return cachedInputTextForm;
    }
    
    public static Form waitForm()
    {
        if (cachedWaitForm == null) 
        {
            cachedWaitForm = new Form("");
            try 
            {
                // Centred, with line breaks before and after, the image sits on its own row above
                // the text. If wait.png fails to load, only the text is shown.
                cachedWaitForm.append(new ImageItem("", Image.createImage("/img/wait.png"), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, ""));
            } 
            catch (IOException ex) { }
            cachedWaitForm.append("Iltimos kuting...");
        }
        return cachedWaitForm;
    }
    
    public static FileBrowser jarBrowser()
    {
        if (cachedJarBrowser == null) 
        {
            cachedJarBrowser =  new FileBrowser(display);
            cachedJarBrowser.setTitle("JAR ochildi ...");
            cachedJarBrowser.addCommand( FileBrowser.OPEN_COMMAND);                        
        }
        // The filter is set again on every call, outside the creation check, so a change to
        // Settings.useJarFilter takes effect the next time this browser is requested. An empty
        // filter is passed when the setting is off.
        if(Settings.useJarFilter)
        {
            cachedJarBrowser.setFilter("_jar");
        }
        else
        {
            cachedJarBrowser.setFilter("");
        }
        return cachedJarBrowser;
    }
     
    public static FileBrowser fileBrowser()
    {
        if (cachedFileBrowser == null) 
        {
            cachedFileBrowser = new FileBrowser( display);
            cachedFileBrowser.setTitle("Fayl ochildi...");
            // Unlike in jarBrowser, the filter is set only once, when the browser is created;
            // luaBrowser does the same.
            cachedFileBrowser.setFilter("");
            cachedFileBrowser.addCommand( FileBrowser.OPEN_COMMAND);                        
        }
        return cachedFileBrowser;
    }
    public static FileBrowser luaBrowser()
    {
        if (cachedLuaBrowser == null) 
        {
            cachedLuaBrowser =  new FileBrowser(display);
            cachedLuaBrowser.setTitle("Programma MobiBasic *.lua");
            cachedLuaBrowser.addCommand( FileBrowser.OPEN_COMMAND);                        
            cachedLuaBrowser.setFilter(".lua");
        }
        return cachedLuaBrowser;
    }
    public static Form imageForm()
    {
        if (cachedImageForm == null) 
        {
            cachedImageForm = new Form("Rasmni ko'rish");
            cachedImageForm.append(previewImage);
            cachedImageForm.addCommand(backCommand);
        }
        return cachedImageForm;
    }
    /**
     * Reads filePath, scales the image to scaleSize pixels wide by nearest-neighbour sampling and
     * puts it in previewImage. On an IOException it puts in a 1x1 image instead.
     */
    public static void loadScaledImage(String filePath, int scaleSize)
    {
        Image img = null;
        FileConnection connection = null;
        InputStream in = null;
        try
        {
            // Opened read-only. The path goes straight to Connector.open, so it must be a URL that
            // the connector accepts.
            connection = (FileConnection)Connector.open(filePath, Connector.READ);
            in = connection.openInputStream();
            Image originalImage = Image.createImage(in);
            // The whole source is copied into an ARGB array of one int per pixel, so memory use
            // grows with width * height.
            int pixelsArray[] = new int[originalImage.getWidth()*originalImage.getHeight()];
            originalImage.getRGB(pixelsArray, 0, originalImage.getWidth(), 0, 0, originalImage.getWidth(), originalImage.getHeight());
            int imageWidth = originalImage.getWidth();
            int imageHeight = originalImage.getHeight();
            // Width becomes scaleSize and height keeps the aspect ratio. For example, 200x100
            // scaled to 50 gives 50x25.
            int newWidth = scaleSize, newHeight = scaleSize * imageHeight / imageWidth;
            // Integer division truncates, so 300x200 scaled to 100 gives 100x66.
            int newPixelsArray[] = new int[newWidth*newHeight];            

            // nearest-neighbour sampling into the scaled pixel array
            int it = 0;
            for(int y = 0; y < newHeight; y++) 
            {
                // The source row is chosen proportionally: with 100 source rows and 25 target
                // rows, target row 3 reads row 12.
                int oh = y * imageHeight / newHeight;
                for(int x = 0; x < newWidth; x++)
                {
                    // Source column, as for rows, so a narrower image is stretched.
                    newPixelsArray[it++] = pixelsArray[imageWidth * oh + x * imageWidth / newWidth];
                }
            }
            // Passing processAlpha as true keeps the source's alpha channel.
            img =  Image.createRGBImage(newPixelsArray, newWidth, newHeight, true);
            // Requests collection, since the source image and its pixel array are not used after
            // this point.
            System.gc();
        }
        catch (IOException ex)
        {
            // Only IOException is caught here. Any other exception skips setImage, leaves the
            // previous preview in place and propagates once the finally block has run.
            img = Image.createImage(1, 1);
        }        
        finally
        {
            // The stream and its connection are closed whether or not the image was read.
            try
            {
                // Each one is closed only if it was opened, so a failure in Connector.open or
                // openInputStream does not cause a null dereference.
                if (in != null)
                {
                    in.close();
                }
                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (IOException ex)
            {
            }
        }
        // previewImage belongs to imageForm, so the new picture appears on that form.
        previewImage.setImage(img);        
    }
    
    /**
     * Settings, about, image, Lua, OffString, edit and input screens stay cached, so the shared
     * static items are never appended to a second Form.
     */
    public static void clearCachedScreens() 
    {
        // Each of these accessors builds a new screen on its next call, and jarBrowser and
        // fileBrowser create FileBrowsers bound to the current display.
        cachedMainMenu = null;
        cachedOpenMenu = null;
        cachedEditMenu = null;
        cachedOthersMenu = null;
        cachedExportMenu = null;        
        cachedJarBrowser = null;
        cachedFileBrowser = null;
        cachedWaitForm = null;
        System.gc();
    }
}

package unnamed;

import cn.uc.application.app.WebClient;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

/**
 * The browser's main screen. Keeps the stack of open pages and answers the
 * commands of its menus, lists and input boxes ({@link CommandListener}).
 */
public class BrowserCanvas extends BasePage implements CommandListener, Callback {

    private static final int RESULT_PICK   = -99999;

    private static final int FALLBACK_COLOR      = 0xFFFFFF;

    private Element currentPage = null;
    private static Object cachedResult = null;
    private static boolean busy2 = false;

    public static int noSelection = RESULT_PICK;

    public int selectedIndex = -1;
    public Vector pendingItems = new Vector(3);
    public byte mode = 0;
    public WebClient webClient = null;
    public Display display = null;
    public Page currentView = null;
    public byte currentIndex = -1;
    public Vector entries = new Vector(4);
    public static byte layoutMode = -1;
    private int fontStyle = 0;
    public byte fontSizeIndex;
    public static byte displayMode = 0;
    public static int[] counters = null;
    public static int backgroundColor = FALLBACK_COLOR;
    private String pendingUrl;
    private Menu drawBuffer = null;
    public Menu cachedPage = null;
    private Menu pendingAction = null;
    public Vector history = null;
    public static String statusText = "";
    private static byte alignment = 0;
    public Hashtable pageMap = null;
    public int scrollX = 0;
    public int scrollY = 0;
    public static boolean fullscreenMode = true;
    public static long startTime;
    private static long lastClickTime;
    public Dialog backCommandItem;
    public Dialog commandHome;
    public Dialog backCommand2;
    public Dialog bottomBar3;
    public Dialog entriesCommand;
    public Dialog cancelCommand2;
    public Dialog commandHistory;
    public Dialog menuKey;
    public Dialog cancelKey;
    private Command auxCommand;
    public Command primaryCommand;
    public Command secondaryCommand;
    public Command backCommand;
    public Dialog clearKey;
    public Action bookmarkStore;
    public boolean needsRepaint = false;
    private static char[][]       messageLines  = null;
    public  Stack   pageHistory      = new Stack();
    public  static String historyUrl = "";
    public static String versionString = "9.0.0.261";
    private static String cachedUrl;
    public Background backgroundPanel;


    /**
     * Switches the display mode. Code 72 selects mode 0; any other code selects
     * mode 1 and puts the cursor onto the first item of the visible area.
     * @param action the requested display mode code
     */
    private void applyDisplayMode(byte action) {
        if (action == 72) {
            Constants.displayModeLarge = 0;
        } else {
            Constants.displayModeLarge = 1;
            Element p = getActivePage().getElement();
            if (p.hasLinks() && !isFastMode()) {
                Vector u = p.itemsAt(p.viewX, p.viewY);
                if (u != null && u.size() > 0) {
                    // Each entry from itemsAt is an Object[] whose slot 1 holds the item's int[]
                    // box. Only the first entry is used.
                    int[] last = (int[]) ((Object[]) u.elementAt(0))[1];
                    // The cursor goes to the horizontal middle of the first visible item and near
                    // its lower edge. With {10, 50, 40, 20} it lands at (10 + 20, 50 + 16) = (30,
                    // 66). For items under 4 high, Math.max keeps it on the item's top row.
                    p.cursorX = (short) (last[0] + (last[2] >> 1));
                    p.cursorY = last[1] + Math.max(0, last[3] - 4);
                    p.focusStateX = 101;
                    p.focusStateY = 101;
                }
            }
        }
        Constants.saveSettings();
    }

    /**
     * Toggles the fullscreen mode and rebuilds the root menu where needed.
     */
    private void toggleFullscreen() {
        if (Constants.screenMode == 0) {
            Constants.screenMode = Constants.fullScreenMode;
            // Settings are saved before the navigator switches, so the stored mode matches the
            // screen.
            Constants.saveSettings();
            Navigator.getInstance().enterFullscreen();
            showMessage(Strings.get(530), null);
        } else {
            Constants.screenMode = 0;
            Constants.saveSettings();
            Navigator.getInstance().exitFullscreen();
            showAlert(new String[]{Strings.get(531)}, (byte) 127);
        }
        // The root menu is rebuilt only when it had been built before and the device is not in
        // touch mode.
        if (!AppConfig.isTouchMode() && drawBuffer != null) {
            drawBuffer = null;
            buildRootMenu();
        }
        Event.logAction(0, 0x5A);
    }

    public static boolean isFullscreen() {
        return Constants.screenMode == Constants.fullScreenMode;
    }

    /**
     * Shows the message for the current softkey state, then toggles it.
     */
    private void toggleSoftkeys() {
        // The message is chosen from the state before toggling: 143 when softkeys were enabled,
        // 144 otherwise.
        showMessage(Strings.get(AppState.webClient().enabled
                ? 143 : 144), null);
        AppState.webClient().toggle();
    }

    /**
     * Moves the currently focused item up in the settings list.
     */
    private void moveItemUp() {
        int index = Settings.indexOf(getActivePage().getElement());
        if (index != -1) Settings.getInstance().mark(index, 1);
    }

    /**
     * Moves the currently focused item down in the settings list.
     */
    private void moveItemDown() {
        int index = Settings.indexOf(getActivePage().getElement());
        if (index != -1) Settings.getInstance().moveDown(index);
    }

    /**
     * Toggles the selection state of the focused item.
     */
    private void toggleItemSelected() {
        int index = Settings.indexOf(getActivePage().getElement());
        if (index != -1) Settings.getInstance().mark(index, 0);
    }

    /**
     * Removes the currently focused item from the settings list.
     */
    private void removeItem() {
        int index = Settings.indexOf(getActivePage().getElement());
        if (index != -1) Settings.getInstance().remove(index);
    }

    /**
     * Renames the currently focused item.
     */
    private void renameItem() {
        int index = Settings.indexOf(getActivePage().getElement());
        if (index != -1) Settings.getInstance().rename(index);
    }

    /**
     * Copies the response's target into the request, attaches the optional
     * extra value, and starts the request when its target is not empty.
     */
    private void handleResponse(Object payload) {
        // Payload layout: [0] the request, [1] the target, [2] an optional extra string, [3] the
        // request's new address. A payload of length 2 or less skips the extra.
        Object[] result = (Object[]) payload;
        if (result == null) return;

        Object[] request = (Object[]) result[0];
        // The address is replaced before the emptiness check, so an empty [3] still overwrites the
        // old address, and then no request is started.
        request[0] = result[3];

        if (result.length > 2 && result[2] != null) {
            RequestBuilder.attach((Object[]) request[13], (String) result[2]);
            // Once its contents are attached, slot 13 is emptied.
            request[13] = null;
        }
        if (StringUtils.isNotEmpty((String) request[0])) {
            startRequest(request, (Object[]) result[1]);
        }
    }

    /**
     * Shows the refresh notice, closes the current page and reloads the
     * active page when the given (or active) element asks for it.
     */
    private void handleRefresh(Object param) {
        Page page = getActivePage();
        // ensureLoaded must run on the page that is about to close. Its result then decides
        // whether the page that becomes active afterwards is reloaded.
        boolean hadLinks = ensureLoaded((param == null)
                ? page.getElement() : (Element) param);
        showMessage(Strings.get(218), null);
        closeCurrentPage();
        if (hadLinks) reloadCurrentPage();

        invalidate(2359418);
    }

    /**
     * Opens a copy of the current page together with the zoom menu
     * (100%, 300%, 500% and two further levels).
     */
    private void showZoomMenu() {
        Element popupEl;
        Element sourceEl = getActivePage().getElement();

        try {
            byte[] msutBytes = sourceEl.getSource();
            if (msutBytes == null) { return; }
            popupEl = ElementFactory.parse(sourceEl.getTitle(), msutBytes);
            popupEl.baseUrl = sourceEl.baseUrl;
            popupEl.encoding = sourceEl.encoding;
        } catch (OutOfMemoryError e) {
            popupEl = ElementFactory.createEmpty();
        }
        Menu actions = new Menu(5);
        actions.addItem("100%", 115);
        actions.addItem("300%", 111);
        actions.addItem("500%", 112);
        actions.addItem(Strings.get(104), 113);
        actions.addItem(Strings.get(103),  114);
        if (AppConfig.isAdvanced()) {
            actions.addSubItem(Strings.get(302), 61);
        }

        Dialog dlg = new Dialog(Strings.get(73), (short) 107);
        createPageWithAction(popupEl, backCommandItem, dlg, actions, null);
        popupEl.setTitle(Strings.get(40));
    }

    private void setModeSmall() { openFirstLink((byte) 0); invalidate(2359418); }
    private void setModeLarge() { openFirstLink((byte) 1); invalidate(2359418); }
    private void closeOthers() { closeOtherPages(); invalidate(2359418); }
    private void closeCurrent() { closeCurrentPage(); invalidate(2359418); }
    private void openPageOne() { openPage((byte) 1, null, (byte) 0); invalidate(2359418); }
    private void showPrevious() { showPreviousPage(); invalidate(2359418); }
    private void showNext() { showNextPage(); invalidate(2359418); }

    /**
     * Parses the given text as a number, hands it to {@link Strings} and
     * rebuilds the corresponding settings page.
     */
    private void storeText(Object param) {
        String text = (String) param;
        Strings.setLanguage(StringUtils.parseNumber(text));
        Constants.languagePage();
        invalidate(2359418);
    }

    /**
     * Opens the text page whose number is parsed from the given text.
     */
    private void openText(Object param) {
        String text = (String) param;
        openTextPage(StringUtils.parseNumber(text), 31);
    }

    /**
     * Shows the settings page with its confirm and cancel commands.
     */
    private void showConfirm() {
        showDialogWithButtons(Constants.languagePage(),
                new Dialog(Strings.get(49), (short) -25),
                new Dialog(Strings.get(422), (short) -24));
    }

    /**
     * Shows the entries page with its command and a cancel command.
     */
    public final void showEntriesDialog() {
        showDialogWithButtons(Constants.entriesPage(),
                entriesCommand,
                new Dialog(Strings.get(422), (short) -24));
    }

    /**
     * Starts saving the current page under a file name derived from its name.
     */
    private void savePageFile() {
        try {
            Page page = getActivePage();
            Element el = page.getElement();
            if (el == null) return;
            byte[] srcBytes = StringUtils.toBytes(Strings.get(621));
            String src = el.getDisplayName();
            // The name falls back in stages: display name, then pendingUrl. If the file-name
            // conversion still yields nothing, Strings.get(600) is used.
            if (StringUtils.isEmpty(src)) src = pendingUrl;
            String title = StringUtils.toFileName(src);
            if (StringUtils.isEmpty(title)) title = Strings.get(600);
            byte[] titleBytes = StringUtils.toBytes(title);
            // The element is stored on the page before the request starts, because saveUhtmlPage
            // later writes page.savedElement rather than the active element.
            page.savedElement = el;
            sendDownloadRequest(srcBytes, titleBytes,
                    DownloadManager.pageSaveMode, "ext:pagesave",
                    new Dialog(Strings.get(325), (short) 108),
                    new Dialog(Strings.get(324), (short) 24),
                    false, null);
        } catch (Exception e) {
        }
    }

    /**
     * Starts a background worker when the page form names a file ("dwfn").
     */
    private void startDownloadThread() {
        String[][] elementData = getActivePage().getElement().form.getFields();
        String dwfn = RequestBuilder.lookup(elementData[0], elementData[1], "dwfn");
        if (dwfn.length() <= 0) {
            showMessage(Strings.get(600), null);
            return;
        }
        new Worker(12, this).start();
    }

    public final void saveUhtmlPage() {
        String[][] elementData = getActivePage().getElement().form.getFields();
        String fileName = RequestBuilder.lookup(elementData[0], elementData[1], "dwfn");
        if (StringUtils.isEmpty(fileName)) {
            showMessage(Strings.get(600), null);
            return;
        }
        fileName = StringUtils.ensureSuffix(fileName, ".uhtml");
        DownloadManager dm = new DownloadManager(this);
        // The saved element comes from the page at currentIndex, not from the active page's
        // element.
        dm.save(DownloadManager.pageSaveMode, fileName, (Element) getPage(currentIndex).savedElement);
    }

    /**
     * Builds a "t:ppff" request for the given value and opens it.
     */
    public final void openPageFromUrl(String url) {
        String msg = StringUtils.concat("t:ppff", "|", url);
        StringUtils.clearBuffer();
        showMessageOfType(msg, 7);
    }

    /**
     * Reads a stored page from the given resource into the element and shows it.
     */
    public final void readPageStream(String path, Element el, Page page) {
        Resource reference = null;
        InputStream fis = null;
        DataInputStream source = null;
        try {
            reference = Resource.open(path, 3);
            if (!reference.isDirectory()) {
                if (reference.exists()) { fis = reference.openInputStream(); }
            }
            // If the path is a directory or does not exist, fis stays null and the stream is built
            // over null. Any exception from reading is swallowed.
            ByteSource srcStream = new ByteSource(fis);
            source = new DataInputStream(srcStream);
            page.setElement(el);
            el.read(source);
            el.prepare();
            el.layout();
            el.finish();
            showPageWithCommand(page.getView(), bottomBar3);
        } catch (Exception ex) {
        } finally {
            // The streams close wrapper first, then the underlying stream, then the resource.
            // runAction(131072) runs on success and on failure alike.
            try { if (source != null) source.close(); } catch (IOException ignored) {}
            try { if (fis   != null) fis.close();     } catch (IOException ignored) {}
            if (reference != null) reference.close();
            runAction(131072);
        }
    }

    /**
     * Lays out the active page's element again.
     */
    private void relayoutElement() {
        Page p = getActivePage();
        // A missing active page is ignored.
        if (p == null) return;
        Element el = p.getElement();
        el.relayout();
    }

    /**
     * Dispatches key / touch events to the current page's controller.
     */
    private final void routeEvent(int keyCode, Object param) {
        Page page = getActivePage();
        // A page of kind 1 is handled through its parent, so both its controller and its element
        // come from the parent.
        if (page != null && page.kind == 1) {
            page = page.parent;
        }

        // Only the low 8 bits reach the controller, so a code of 200 arrives as -56.
        byte key = (byte) keyCode;
        if (page.hasController()) {
            page.controller.handle(key, param);
        } else {
            Element el = page.getElement();

            if (!el.hasController()) return;
            el.controller.handle(key, param);
        }
    }

    /**
     * Shows the page attributes element in the current page.
     */
    private void refreshPage() {
        Page page = getActivePage();
        // Pages with a controller keep their content.
        if (page.hasController()) return;
        page.showElement(getPageAttrs());
        invalidate(2359418);
    }

    /** Opens the first "ext:lp:lp_navi" history entry as tab page when it can be loaded; always returns true. */
    public final boolean hasNavigation() {
        for (int i = 0; i < history.size(); i++) {
            // History entries are Object[] with the element in slot 2. Only the first matching
            // entry is considered, even if its page fails to load.
            Element lpEl = ((Element) ((Object[]) history.elementAt(i))[2]);
            String lpUrl = lpEl.url;
            if ("ext:lp:lp_navi".equals(lpUrl)) {
                Element lpPage = loadLpPage(lpUrl);
                if (lpPage != null) { setTabPage("ext:lp:lp_navi", lpPage); }
                break;
            }
        }
        return true;
    }

    /**
     * Displays the properties of the current page (addresses, size, traffic, time).
     */
    private final void showPageAttributes() {
        AppConfig.markActivity();
        Element popupEl = createPageBuilder();
        popupEl.layoutMode = layoutMode;
        Element sourceEl = getActivePage().getElement();

        String name = "ext:pg_attribute";
        popupEl.setUrl(name);
        String title = Strings.get(74);
        popupEl.setTitle(title);
        int headerTextColor = Constants.colors[150];
        Attributes titleAttrs = new Attributes();
        titleAttrs.set(4, headerTextColor, (byte) 17);
        popupEl.setStyle(titleAttrs);
        popupEl.addText(Strings.get(84));
        String fileNameText = sourceEl.getDisplayName();
        // A single space keeps the file-name line present when no name exists.
        if (fileNameText == null) fileNameText = " ";
        popupEl.addText(fileNameText);
        popupEl.newLine();
        String pageUrl = sourceEl.url;
        // Internal addresses are dropped to null so their line is left out.
        if (pageUrl != null && StringUtils.isInternalUrl(pageUrl)) pageUrl = null;

        if (StringUtils.isNotEmpty(pageUrl)) addInfoLine(popupEl, Strings.get(81), pageUrl, headerTextColor);
        String title2 = sourceEl.getTitle();
        if (StringUtils.isNotEmpty(title2))  addInfoLine(popupEl, Strings.get(82), title2, headerTextColor);
        String url = sourceEl.getRealUrl();
        if (url != null && StringUtils.isInternalUrl(url)) url = null;
        if (StringUtils.isNotEmpty(url))    addInfoLine(popupEl, Strings.get(83), url, headerTextColor);
        addTextLine(popupEl, Strings.get(85), String.valueOf(sourceEl.getByteCount()), headerTextColor);
        String trafLabel = StringUtils.formatBytes(AppConfig.getSentBytes());
        addTextLine(popupEl, Strings.get(87), trafLabel, headerTextColor);
        String rxLabel = StringUtils.formatBytes(AppConfig.getReceivedBytes());
        addTextLine(popupEl, Strings.get(88), rxLabel, headerTextColor);
        String timeLabel = String.valueOf(Config.formatTime((long) sourceEl.getLoadTime()));
        addTextLine(popupEl, Strings.get(75), timeLabel, headerTextColor);

        finishPage(popupEl);
        showPage(popupEl);
    }

    public final void refreshElement(Page page, byte[] mu, String title) {
        try {
            // A null source produces an empty element. Any exception leaves the page's element
            // unchanged.
            Element el = (mu == null)
                    ? ElementFactory.createEmpty()
                    : ElementFactory.parse(title, mu);
            if (el == null) return;
            el.setTitle(title);
            page.setElement(el);
            invalidate(2359418);
        } catch (Exception e) { }
    }

    /**
     * Shows a choice list whose nine entries are checked from {@link Constants#flags}.
     */
    private static void showFeatureOptions() {
        Vector rows = new Vector();
        // Row order follows flag indices 0 to 8, so Constants.flags must hold at least nine
        // entries. Each row stores its state as 1 or 0.
        rows.addElement(new Object[]{Strings.get(91),  "", new int[]{Constants.flags[0] ? 1 : 0}});
        rows.addElement(new Object[]{Strings.get(92),  "", new int[]{Constants.flags[1] ? 1 : 0}});
        rows.addElement(new Object[]{Strings.get(93),  "", new int[]{Constants.flags[2] ? 1 : 0}});
        rows.addElement(new Object[]{Strings.get(94),  "", new int[]{Constants.flags[3] ? 1 : 0}});
        rows.addElement(new Object[]{Strings.get(95),  "", new int[]{Constants.flags[4] ? 1 : 0}});
        rows.addElement(new Object[]{Strings.get(230), "", new int[]{Constants.flags[5] ? 1 : 0}});
        rows.addElement(new Object[]{Strings.get(557), "", new int[]{Constants.flags[6] ? 1 : 0}});
        rows.addElement(new Object[]{Strings.get(558), "", new int[]{Constants.flags[7] ? 1 : 0}});
        rows.addElement(new Object[]{Strings.get(556), "", new int[]{Constants.flags[8] ? 1 : 0}});
        Page.showChoice(Strings.get(284), rows, 5, 26);
    }

    private final void showAboutPage() {
        Strings.get(505);
        openUrlWithParams(null, Strings.get(102), null);
    }

    private final void showNewInputBox() {
        showInputBox("");
    }

    /**
     * Shows a text box prefilled with the given text.
     * @param prefill prefill text
     */
    private final void showInputBox(String prefill) {
        String text = StringUtils.normalize(prefill);
        int maxSize = AppConfig.getInstance().getInt(25);
        TextBox editor = new TextBox(Strings.get(414),
                (text == null) ? "" : text,
                maxSize, 3);
        Command completeItem = new Dialog(
                Strings.get(304), (short) 800);
        editor.addCommand(completeItem);
        editor.addCommand(backCommand);
        editor.setCommandListener(this);
        display.setCurrent(editor);
    }

    /**
     * Opens a URL with the given parameters.
     * @param param array of three strings, or anything else for three nulls
     */
    private final void openUrl(Object param) {
        // Any non-String[] argument yields three nulls. A String[] shorter than three throws.
        String[] args = (param != null && param instanceof String[])
                ? (String[]) param : new String[3];
        openUrlWithParams(args[0], args[1], args[2]);
    }

    /**
     * Displays the list of saved favorite pages.
     */
    private final void showFavorites() {
        if (Constants.favorites.size() == 0) {
            WebClient.browserCanvas.showMessage(Strings.get(80), null);
            return;
        }
        ItemList list = Constants.createFavoritesList();
        list.setSelectedIndex(0, true);

        list.addCommand(new Dialog(
                Strings.get(70), (short) 700,
                4, 1));
        list.addCommand(new Dialog(
                Strings.get(73), (short) 603,
                3, 4));
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    /**
     * Shows the list of history entries, each cut to 100 characters.
     */
    private final void showHistoryList() {
        if (Constants.historyEntries.size() == 0) {
            showMessage(Strings.get(80), null);
            return;
        }
        ItemList list = new ItemList(Strings.get(341));

        for (int i = 0; i < Constants.historyEntries.size(); i++) {
            String entry = (String) Constants.historyEntries.elementAt(i);
            // Entries are cut to 100 characters, so a 150-character entry shows its first 100.
            // Entries are appended in Vector order, so a list index equals the entry's index in
            // Constants.historyEntries.
            if (entry.length() > 100) entry = entry.substring(0, 100);
            list.append(entry, null);
        }
        list.setSelectedIndex(0, true);

        list.addCommand(new Dialog(
                Strings.get(70), (short) 900,
                4, 1));
        list.addCommand(new Dialog(
                Strings.get(73), (short) 603,
                3, 4));
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    /**
     * Shows the page link list with the open command.
     */
    public final void showAllLinks() {
        showLinkList(0);
    }

    /**
     * Shows the page link list.
     * @param list 0 adds the open and close commands, anything else uses the back command
     */
    private void showLinkList(int list) {
        if (Constants.links.size() == 0) {
            showMessage(Strings.get(68), null);
            return;
        }

        ItemList masterList = new ItemList(Strings.get(69));

        for (int i = 0; i < Constants.links.size(); i++) {
            String target = (String) Constants.links.elementAt(i);

            target = StringUtils.cleanLink(target);
            // Links are appended in Vector order, so a list index equals the index in
            // Constants.links.
            if (target.length() > 100) target = target.substring(0, 100);
            masterList.append(target, null);
        }
        masterList.setSelectedIndex(0, true);

        // With any other value, the open command is left out and the back command replaces the
        // close command.
        if (list == 0) {
            masterList.addCommand(new Dialog(
                    Strings.get(70),
                    (short) 600, 4, 1));
        }
        masterList.addCommand(new Dialog(
                Strings.get(97),
                (short) 604, 4, 1));
        masterList.addCommand(new Dialog(
                Strings.get(71),
                (short) 601, 4, 1));
        masterList.addCommand(new Dialog(
                Strings.get(72),
                (short) 602, 4, 1));
        masterList.addCommand((list == 0)
                ? new Dialog(Strings.get(73),
                (short) 603, 3, 1)
                : backCommand);
        masterList.setCommandListener(this);
        display.setCurrent(masterList);
    }
    /**
     * Opens a blank page controlled by a {@link FavoStore} for the current
     * page's name and address.
     */
    private final void showFindDialog() {
        Element el = getActivePage().getElement();
        // Charset id 1 selects mode 4; every other charset selects mode 0.
        int mode = (el.getCharsetId() == 1) ? 4 : 0;
        String title   = el.getDisplayName();
        String pageUrl = el.url;
        // Internal addresses return before any page is created.
        if (StringUtils.isInternalUrl(pageUrl)) return;
        createPage(Element.createBlank(),
                (Dialog) null, (Dialog) null);
        Page page   = (Page) pageHistory.peek();
        FavoStore rec = new FavoStore(this, page);
        if (!FavoStore.initialized) {
            rec.init();
            FavoStore.initialized = false;
        }
        page.controller = rec;
        rec.show(mode, title, pageUrl);
    }

    /**
     * Asynchronously reloads the given element in the active page.
     */
    public final void loadPageInBackground(Element el) {
        Page page = getActivePage();
        // Pages with a controller and elements that cannot be loaded are left untouched.
        if (page.hasController()) return;
        if (el == null || !el.isLoadable()) return;

        Page.prepareReload(el);
        // The flags are set before the loader starts, so it sees the updated state. The loader is
        // attached to the page before start.
        el.flags = StringUtils.withFlag(el.flags, 2);
        el.clearFlag(9);
        el.clearFlag(23);
        Event trd = new Event(this, page, el, el.url, 0, null, null, null, null, null,
                el.getCharsetId(), null, 0);
        page.setLoader(trd);
        trd.start();
    }

    private void reloadCurrentPage() {
        loadPageInBackground(getActivePage().getElement());
    }

    /**
     * Requests the first image of the active page at the chosen zoom level.
     */
    private final void applyZoom(int i) {
        Page page = getActivePage();
        Element el = page.getElement();
        Dialog m = null;

        switch (i) {
            case 0: m = new Dialog("100%",   (short) -1); break;
            case 1: m = new Dialog("300%",   (short) -1); break;
            case 2: m = new Dialog("500%",   (short) -1); break;
            case 3: m = new Dialog(Strings.get(104), (short) -1); break;
            case 4: m = new Dialog(Strings.get(103), (short) -1); break;
        }
        page.zoomLabel = m;
        // Element 0 of imageData must exist; otherwise elementAt throws before any request is
        // built. A relative address is resolved against baseUrl before the emptiness check.
        String imgUrl = StringUtils.fromBytes((byte[]) el.imageData.elementAt(0));
        if (StringUtils.isNotEmpty(imgUrl) && StringUtils.isRelative(imgUrl)) {
            imgUrl = StringUtils.resolve(el.baseUrl, imgUrl);
        }
        if (StringUtils.isEmpty(imgUrl)) return;

        if (i == 3) {
            i = 999;
        } else if (i >= 4) {
            i = 99;
        } else if (i != 99 && i != 999) {
            // Zoom choices map to request values as 0→1, 1→3, 2→5, 3→999 and 4→99. For the middle
            // branch, i = 2 gives 1 + (2 << 1) = 5, matching the "500%" label.
            i = 1 + (i << 1);
        }
        Object[] msg = RequestBuilder.build(
                new String[]{"command", "url", "zoom"},
                new String[]{"fullimg", imgUrl, String.valueOf(i)});
        Element parser = RequestBuilder.createElement(0);
        parser.setType(3);
        parser.setTitle(Strings.get(40));
        startRequest(msg,
                RequestBuilder.createTarget(getActivePage(), 3, parser));
        refreshUi();
    }

    /**
     * Applies reset/cleanup options selected in the clear dialog.
     */
    public final void applyResetOptions(boolean[] args) {
        // args must hold at least nine entries. Any Throwable, including a short array, ends the
        // whole reset silently, so later options are not applied.
        try {
            boolean pages    = args[0];
            boolean history  = args[1];
            boolean cache    = args[2];
            boolean sysSet   = args[3];
            boolean tabData  = args[4];
            boolean settings = args[5];
            boolean bookmarks = args[6];
            boolean clearOps = args[7];
            boolean allData  = args[8];
            // The flag is computed from the arguments before anything is cleared. The done message
            // and the reset of Event.pendingCount happen only if at least one option was chosen.
            boolean didChange = (pages || history || cache || sysSet
                    || tabData || settings || allData || bookmarks || clearOps);

            // Strings.release() runs on every call, even when no option is selected.
            Strings.release();

            if (pages) {
                for (int i = 0, n = entries.size(); i < n; i++) {
                    Page p = (Page) entries.elementAt(i);
                    if (StringUtils.isFlagSet(1, 1)) p.clearHistory();
                    if (StringUtils.isFlagSet(1, 2)) p.clearCache();
                    if (StringUtils.isFlagSet(1, 4)) p.clearInput();
                }
            }
            if (history)   Constants.clearHistory();
            if (cache)     clearCache();
            if (sysSet)    Config.timestamps[0] = 0L;
            if (tabData) {
                // The navigator is reset before page 1 is opened and handed to the "u:cc" request.
                Navigator.getInstance().reset();
                dispatchRequest("u:cc", 0, 0,
                        openPage((byte) 1, null, (byte) 0));
            }
            if (settings) { RequestBuilder.reset(); }
            if (allData) {
                // Defaults are restored and applied, and caches and settings pages are finished,
                // before the result is saved, so the stored settings reflect the defaults.
                Constants.resetDefaults();
                Constants.applyDefaults();
                clearIconCache();
                finishSettings();
                Constants.saveSettings();
            }
            if (bookmarks) { Constants.clearBookmarks(); }
            if (clearOps)  Settings.getInstance().clear();
            if (didChange) {
                showMessage(Strings.get(96), this);
                Event.pendingCount = 0;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Clears the cached entries and shows the done message.
     */
    private void resetCacheAndReload() {
        clearCache();
        showMessage(Strings.get(96), this);
    }

    private static void clearCache() {
        statusText = "";
        Constants.cacheEntries.removeAllElements();
        // trimToSize releases the emptied Vector's spare capacity as well as its elements.
        Constants.cacheEntries.trimToSize();
    }

    /**
     * Reports the current page's host to the statistics and network checkers
     * when the configuration allows it.
     */
    private final void reportStats() {
        // Sending requires all of these: statistics enabled, active page not busy, forced
        // statistics or an unlocked keypad, and in touch mode an available network.
        boolean send = AppConfig.isStatsEnabled();
        send = send && !WebClient.browserCanvas.getActivePage().isBusy();
        send = send && (AppConfig.isStatsForced() || !Keypad.isLocked());
        if (AppConfig.isTouchMode()) send = send && NetworkChecker.isAvailable();
        // The checker is enabled even when send is false.
        NetworkChecker.enabled = true;
        String url = StringUtils.hostOf(getActivePage().getElement().url);
        // The report is made on every call, carrying send as false when a condition failed. The
        // host check only runs when sending and the host is non-empty.
        Stats.getInstance().report(send, (byte) 0, null);
        if (send && !StringUtils.isEmpty(url)) {
            NetworkChecker.getInstance().check(url);
        }
    }
}

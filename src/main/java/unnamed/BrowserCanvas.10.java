package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public class BrowserCanvas extends BasePage implements CommandListener, Callback {
    private Element currentPage = null;
    private static Object cachedResult = null;
    private static boolean ready = false;
    public static int noSelection = -99999;
    public int selectedIndex = -1;
    public Vector pendingItems = new Vector(3);
    public byte mode = 0;
    private int pendingCount = 0;
    public WebClient webClient = null;
    public Page currentView = null;
    public byte currentIndex = -1;
    public Vector entries = new Vector(4);
    public static byte layoutMode = -1;
    private int fontStyle = 0;
    public byte fontSizeIndex;
    public static byte menuMode = 0;
    public static int[] counters = null;
    public static int[] paletteCopy = null;
    public static byte editMode = 0;
    public static byte cursorMode = 0;
    public static int backgroundColor = 16777215;
    private Menu drawBuffer = null;
    public Menu cachedPage = null;
    public byte[] buffer = null;
    public static Element activeRequest = null;
    private static byte alignment = 0;
    public Hashtable pageMap = null;
    public int scrollX = 0;
    public int scrollY = 0;
    public int[] dimensions = new int[2];
    private boolean dirty = false;
    public static long startTime;
    public Dialog backCommandItem;
    public Dialog rightSoftKey;
    public Dialog bodyPanel;
    public Dialog seventhItem;
    public Dialog eighthItem;
    public Dialog backCommand2;
    public Dialog tenthItem;
    public Dialog bottomBar3;
    public Dialog backKey;
    public Dialog thirteenthItem;
    public Dialog ninthItem;
    public Dialog exitCommand;
    public Dialog extraItem;
    public Dialog optionsItem;
    public Dialog spareItem;
    private Command commandP;
    public Command commandB;
    public Dialog clearKey;
    private boolean layoutDirty;
    public Config gestureHandler = null;
    public static short maxWidth = -1;
    public Stack pageHistory = new Stack();
    public static int contentHeight = 0;
    private static int halfHeight = 0;
    public static String version = "3.1";
    public static String locale = "zh-cn";
    public static String buildType = "release";
    public static String appVersion = null;
    private static String brand = "Nova";
    private static String appPropertyName = "obua";
    private static String cachedText;
    private static String lastTitle;
    private static String cachedUrl;
    public Renderer browserView;
    public Background backgroundPanel;
    private Button leftButton;
    private Button extraButton;
    public Action canvasLayer;
    public Renderer bottomBar2;
    public short canvasHeight;
    public Renderer statusBar;
    public Keypad cursor = null;
    public Menu activeMenu = null;
    private static Class classRef;

    private boolean showHistoryClearPrompt() {
        if (isStateTwo())
            return false;
        Storage storage = Constants.getStorage();
        // a second line is shown when less than 5120 is free
        int small = ((storage != null) ? storage.freeSpace() : -1) < 5120 ? 1 : 0;
        String[] labels = new String[small != 0 ? 2 : 1];
        labels[0] = ((DownloadManager.instance != null) && DownloadManager.hasHistory() ? Strings.get(614) : Strings.get(66));
        if (small != 0)
            labels[1] = Strings.get(46);
        Element element = createPageBuilderAlt();
        element.layout = layoutMode;
        element.setTitle(Strings.get(65));
        Batch body = new Batch();
        body.put(4, Constants.colors[150], (byte)17);
        addLines(element, body, labels);
        // Errors while building the checkbox row are ignored, and the page is still finished and
        // pushed.
        try {
            element.layout = layoutMode;
            Batch b2 = new Batch();
            b2.put(4, Constants.colors[150], (byte)17);
            b2.put(42, 100000, (byte)1);
            b2.put(38, 8000, (byte)9);
            b2.put(40, 8000, (byte)9);
            element.pushStyle(b2);
            element.beginRow();
            // Outside fullscreen, the checkbox clears browsed history. In fullscreen, it toggles
            // private mode.
            if (!isFullscreen()) {
                byte[] data = StringUtils.toBytes("ext:sbh_clear_browsed");
                element.addCheckbox(0, data, data, data, 18, 18, Constants.clearBrowsed, false, false, false);
                // This binds the checkbox just added, which is the last item of the current row.
                element.form.bind(element.currentRow, element.currentRow.count - 1, 0);
                element.appendText(new StringBuffer().append(" ").append(Strings.get(392)).toString());
                element.endLine();
            } else {
                byte[] data = StringUtils.toBytes("ext:sbh_private_browsing");
                element.addCheckbox(0, data, data, data, 18, 18, Constants.privateMode == 1, false, false, false);
                element.form.bind(element.currentRow, element.currentRow.count - 1, 0);
                element.appendText(new StringBuffer().append(" ").append(Strings.get(533)).toString());
            }
            element.endBlock();
        } catch (Exception e) {
        }
        finishPage(element);
        pushScreen(element, new Dialog(Strings.get(328), (short) -127), new Dialog(Strings.get(324), (short)24), null);
        return true;
    }

    private boolean showConfirmPrompt() {
        return showAlert(new String[] { Strings.get(59) }, (byte)16);
    }

    private boolean showUrlPrompt() {
        String s = DownloadManager.getTitle((BrowserState)cachedResult);
        // Titles longer than 10 characters are cut to 10 plus "...", so a 14-character title shows
        // as 13 characters.
        if (StringUtils.isNotEmpty(s) && s.length() > 10)
            s = StringUtils.concat(s.substring(0, 10), "...");
        return showAlert(new String[] { StringUtils.join("\"", s, "\"", Strings.get(AppConfig.useAltText() ? 656 : 654)) }, (byte)74);
    }

    private boolean showSavePrompt() {
        return showAlert(new String[] { Strings.get(119) }, (byte)46);
    }

    private boolean showExitPrompt() {
        return showAlert(new String[] { Strings.get(120) }, (byte)52);
    }

    public final Page pushScreen(Element element, Dialog leftItem, Dialog rightItem, Dialog extraItem) {
        if (isStateTwo())
            return null;
        // Entering state two is what makes every show* method and showHistoryClearPrompt return
        // false until editMode changes again, so only one pushed screen can be opened this way at
        // a time. handleKey resets editMode to 1 or 0.
        editMode = 2;
        BrowserCanvas canvas = this;
        Menu menu = getMenu();
        // Open menus are closed before the new page is stacked over them.
        if (menu != null && menu.visible)
            menu.close();
        if (canvas.activeMenu != null && canvas.activeMenu.visible)
            canvas.activeMenu.close();
        Page page = new Page(this, (byte)1, leftItem, rightItem, extraItem);
        // The parent is taken before the push, so it is the page underneath.
        page.parent = getActivePage();
        pageHistory.push(page);
        // With a 240-wide canvas, the content is 232 wide.
        int contentWidth = getWidth() - 8;
        int contentY = element.height + page.headerHeight;
        page.setWidth(contentWidth);
        page.layout();
        element.setOption(15);
        element.setOption(25);
        element.setWidth(contentWidth);
        element.width = (short) contentWidth;
        element.selection.setTarget((Object) null);
        element.setScrollX(0);
        element.setScrollY(0);
        page.setContent(element);
        // The height is clamped to [halfHeight, contentHeight], with the upper bound winning: for
        // halfHeight 100 and contentHeight 300, a contentY of 50 gives 100 and 400 gives 300.
        page.setHeight(Math.min(Math.max(halfHeight, contentY), contentHeight));
        page.show();
        layoutDirty = true;
        setStage(2359418);
        return page;
    }

    private boolean showDialog(String[] lines, Dialog leftItem, Dialog rightItem, Dialog extraItem) {
        if (isStateTwo())
            return false;
        pushScreen(buildPage(lines, null), leftItem, rightItem, extraItem);
        return true;
    }

    public final boolean showDialogWithButtons(String[] lines, Dialog leftItem, Dialog rightItem) {
        return showDialog(lines, leftItem, rightItem, null);
    }

    public final boolean showOptions(String[] lines) {
        return showAlert(lines, (byte)-120);
    }

    public final boolean showAlert(String[] lines, byte type) {
        if (isStateTwo())
            return false;
        pushScreen(buildPage(lines, null), new Dialog(Strings.get(328), (short)type), new Dialog(Strings.get(324), (short)24), null);
        return true;
    }

    public final boolean showTitledDialog(String title, String[] lines) {
        if (isStateTwo())
            return false;
        pushScreen(buildPage(lines, title), null, new Dialog(Strings.get(328), (short)24), null);
        return true;
    }

    public final boolean showPage(Element element) {
        if (isStateTwo())
            return false;
        pushScreen(element, null, new Dialog(Strings.get(328), (short)24), null);
        return true;
    }

    public final void refreshScreen() {
        // Only a screen pushed in state two is removed here.
        if (!isStateTwo())
            return;
        removePage(getActivePage(), true);
    }

    /**
     * The style is pushed again before each line, so every line starts with the same style. Null
     * lines add nothing.
     */
    private static void addLines(Element element, Batch batch, String[] lines) {
        if (lines != null)
            for (int i = 0; i < lines.length; i++) {
                element.pushStyle(batch);
                element.appendText(lines[i]);
                element.endLine();
            }
    }

    private static Element buildPage(String[] lines, String title) {
        Element element = createPageBuilderAlt();
        element.layout = layoutMode;
        // A null title falls back to string 65.
        element.setTitle(title == null ? Strings.get(65) : title);
        Batch batch = new Batch();
        batch.put(4, Constants.colors[150], (byte)17);
        addLines(element, batch, lines);
        finishPage(element);
        return element;
    }

    private static Element createPageBuilderAlt() {
        Element element = Element.create();
        element.flags |= 0x1;
        element.flags |= 0x2;
        element.flags |= 0x4;
        element.setOption(7);
        element.setSource("ext:msg");
        element.bgColor = Constants.colors[149];
        element.resetContent();
        element.openBody();
        element.openBlock();
        Batch body = new Batch();
        body.put(42, 100000, (byte)1);
        body.put(38, 5000, (byte)9);
        body.put(40, 5000, (byte)9);
        body.put(41, 8000, (byte)9);
        body.put(39, 8000, (byte)9);
        element.pushStyle(body);
        element.applyStyle();
        return element;
    }

    /**
     * The content block is closed before the spacer. The later endBlock calls close the nesting
     * opened in createPageBuilderAlt, before finish().
     */
    private static void finishPage(Element element) {
        element.endBlock();
        // spacer keeps the page at least halfHeight tall, scaled by the page zoom
        int spacerHeight = halfHeight - WebClient.browserCanvas.getActivePage().headerHeight;
        if (element.zoom > 256)
            spacerHeight = (spacerHeight << 8) / element.zoom - 5;
        else
            spacerHeight -= 5;
        Batch batch = new Batch();
        // The height is scaled by 1000, the same scale as the 5000 and 8000 values used for the
        // other key-9 entries.
        batch.put(43, spacerHeight * 1000, (byte)9);
        element.pushStyle(batch);
        element.applyStyle();
        element.endBlock();
        element.endBlock();
        element.endBlock();
        element.finish();
    }

    public static boolean isPremium() {
        return NetworkChecker.isActive();
    }

    public static boolean isLoggedIn() {
        // Both an active checker and a live connection are required.
        if (!NetworkChecker.isActive() || !NetworkChecker.getInstance().isConnected())
            return false;
        return true;
    }

    public static boolean isStateThree() {
        if (editMode == 3)
            return true;
        return false;
    }

    public static boolean isStateOne() {
        if (editMode == 1)
            return true;
        return false;
    }

    public static boolean isStateTwo() {
        if (editMode == 2)
            return true;
        return false;
    }

    public static boolean hasScreens() {
        // This reads the shared canvas, not this instance.
        if (WebClient.browserCanvas.pageHistory != null && WebClient.browserCanvas.pageHistory.size() > 0)
            return true;
        return false;
    }

    private static String fileNameOf(String url) {
        String fileName = null;
        int qmIdx;
        if (url != null) {
            fileName = url.substring(url.lastIndexOf('/') + 1);
            if ((qmIdx = fileName.indexOf('?')) != -1)
                fileName = fileName.substring(0, qmIdx);
        }
        return fileName;
    }

    public final void addRegion(int[] region) {
        pendingItems.addElement(region);
    }

    private Vector findRegions(int x1, int y1, int x2, int y2) {
        // The result is never null. It is empty when nothing intersects or when pendingItems is
        // null.
        Vector found = new Vector();
        if (pendingItems == null)
            return found;
        for (int i = 0; i < pendingItems.size(); i++) {
            int[] region = (int[])pendingItems.elementAt(i);
            // Each region must hold at least four ints, passed in the same order as x1, y1, x2,
            // y2.
            if (StringUtils.intersects(region[0], region[1], region[2], region[3], x1, y1, x2, y2))
                found.addElement(region);
        }
        return found;
    }

    public final boolean hasRegion(int x1, int y1, int x2, int y2) {
        if (findRegions(x1, y1, x2, y2).size() > 0)
            return true;
        return false;
    }

    public final int getScrollPosition() {
        if (mode == 0) {
            // In mode 0, pendingCount is reset on every read: a canvasHeight of 320 gives 20.
            pendingCount = canvasHeight >>> 4;
            return pendingCount;
        }
        return pendingCount;
    }

    public final void advanceScroll() {
        switch (mode) {
        case 0:
        default:
            break;

        case 1:
            // The limit is tested before adding 20, so pendingCount can pass canvasHeight/4 for
            // one call before it is clamped. With a limit of 90 it goes 80, 100, then is clamped
            // to 90 and mode becomes 2.
            if (pendingCount >= canvasHeight >>> 2) {
                mode = 2;
                pendingCount = canvasHeight >>> 2;
            } else {
                pendingCount += 20;
            }
            break;

        case 2:
            break;
        }
    }

    public final boolean isScrollDone() {
        if (mode == 2)
            return true;
        return false;
    }

    public final boolean isScrollActive() {
        if (mode == 1)
            return true;
        return false;
    }

    public final boolean isScrollIdle() {
        if (mode == 0)
            return true;
        return false;
    }

    private void notifyViews(Surface graphics) {
        bottomBar2.paint(graphics);
        browserView.paint(graphics);
    }

    public final void resetBrowser() {
        AppConfig.getInstance().log(18);
        Constants.pendingAction = 0;
        updateDisplayMode();
        if (Keypad.isShown()) {
            Keypad.setMode(0);
            Keypad.hide();
        }
        Constants.reset();
        rebuildLayout(true);
        refreshUi();
        setStage(2359418);
    }

    public static boolean hitTest(Renderer renderer, int x, int y) {
        if (renderer != null && renderer.contains(x, y))
            return true;
        return false;
    }

    public final void handleKey(int keyCode) {
        if (browserView.state == 4) {
            if (browserView.handleKey(keyCode)) {
                boolean flag;
                if (keyCode != 0) {
                    setStage(112);
                    browserView.close();
                    flag = false;
                } else {
                    Page p = getActivePage();
                    int idx;
                    if ((idx = browserView.indexOf((byte)13)) != -1) {
                        Element element = p.getContent();
                        boolean flag1 = element.title != null && !StringUtils.isSpecialPage(element.title) && !p.isBusy();
                        // Item 13 is enabled only for a titled, non-special page that is not busy.
                        browserView.setEnabled(idx, flag1);
                    }
                    flag = true;
                }
                // The menu layout follows the display mode only when menuMode is 0 or 2.
                if (menuMode == 2 || menuMode == 0)
                    updateMenuLayout(flag ? 0 : 3);
                setDisplayMode(flag ? 0 : 3);
                updateToolbar(flag);
                layoutDirty = true;
            }
            int idx;
            if ((idx = browserView.indexOf((byte)14)) != -1)
                browserView.setEnabled(idx, !getActivePage().isBusy());
        }
        // This runs whenever handleKey is called, even when browserView.state is not 4. Key 0 sets
        // state one, and any other key clears the state.
        editMode = (keyCode == 0) ? (byte)1 : 0;
    }

    private void openDownload() {
        Element element;
        String s;
        // Non-https URLs of 9 or more characters, without flag 3, are handed to ext:add_dl.
        // Everything else is saved as image bytes below.
        if ((s = (element = WebClient.browserCanvas.getActivePage().getContent()).getUrl()).length() >= 9 && !element.hasFlag(3)
                && (!StringUtils.isNotEmpty(s) || !StringUtils.startsWith(s, "https://"))) {
            Element current;
            String up;
            if (!StringUtils.isBlank(up = (current = WebClient.browserCanvas.getActivePage().getContent()).getUrl())) {
                String name = fileNameOf(up);
                WebClient.browserCanvas.navigate(buildUrl("ext:add_dl/", new String[] {
                    up, current.title, null, name, null, null
                }), 0);
            }
            return;
        }
        try {
            Element content;
            String up;
            byte[] input;
            // For flag 3, the bytes come from the form's first entry and the name comes from the
            // first source URL.
            if ((content = getActivePage().getContent()).hasFlag(3)) {
                input = content.form.dataAt(0);
                up = content.resolveUrl((byte[])content.sources.elementAt(0));
            } else {
                input = content.getData();
                up = content.getUrl();
            }
            if (input == null || input.length == 0)
                return;
            byte[] data = input;
            String text = fileNameOf(up);
            if (text != null && text.length() > 0) {
                // Names already ending in .png, .jpg or .gif are kept as they are. Otherwise the
                // extension is chosen by sniffing the data.
                if (!text.endsWith(".png") && !text.endsWith(".jpg") && !text.endsWith(".gif")) {
                    // pick the extension from the image data
                    if (!StringUtils.isPng(data)) {
                        // JPEG and GIF append their extension to the whole name ("a.php" becomes
                        // "a.php.jpg"). Only the fallback strips an existing extension first.
                        if (StringUtils.isJpeg(data))
                            text = StringUtils.concat(text, ".jpg");
                        else if (StringUtils.isGif(data))
                            text = StringUtils.concat(text, ".gif");
                        else {
                            // With dot > 0, a leading-dot name keeps its dot: "photo.bmp" becomes
                            // "photo.png", and ".x" becomes ".x.png".
                            int dot = text.lastIndexOf('.');
                            if (dot > 0)
                                text = text.substring(0, dot);
                            text = StringUtils.concat(text, ".png");
                        }
                    } else {
                        text = StringUtils.concat(text, ".png");
                    }
                }
            }
            byte[] urlData = StringUtils.toBytes(text);
            // The bytes are parked on the page before the dialog opens, so the ext:ds save handler
            // can find them.
            getActivePage().pendingData = data;
            showSaveDialog(StringUtils.toBytes(Strings.get(603)), urlData, DownloadManager.defaultPath, "ext:ds", new Dialog(Strings.get(603), (short)105), new Dialog(Strings.get(324), (short)24), false, null);
        } catch (Exception e) {
        }
    }

    private int findLineIndex(int y) {
        return StringUtils.findIndex(entries, currentIndex, y, true);
    }

    public final void updateSoftKeys() {
        Page active;
        if ((active = getActivePage()) == null)
            return;
        if (active.isFullScreen()) {
            // The full-screen command set is rebuilt only when the bar is in state 0, and the
            // selected slot is restored afterwards.
            if (statusBar.state == 0) {
                byte savedSlot = statusBar.selected;
                initStatusCommands();
                refreshToolbar();
                setCommandSlot(savedSlot);
                layoutDirty = true;
            }
            Page current;
            if ((current = getActivePage()) != null) {
                statusBar.setEnabled(0, true);
                Object[] cmd94 = (Object[])statusBar.itemAt(0);
                Element element35;
                // Slot 0 switches to the input action while a text input has focus. Otherwise it
                // is back, enabled only if history allows it and the page is idle.
                if ((element35 = current.getContent()) != null && element35.hasInput() && element35.isInputFocused()) {
                    cmd94[2] = new Integer(89);
                    cmd94[3] = new Byte((byte) 172);
                } else {
                    cmd94[2] = new Integer(78);
                    cmd94[3] = new Byte((byte) 12);
                    statusBar.setEnabled(0, current.canGoBack() && !current.isBusy());
                }

                statusBar.setEnabled(1, true);
                Object[] cmd95 = (Object[])statusBar.itemAt(1);
                // Slot 1 is forward when the page is idle, and an 'R' command while it is busy.
                if (!current.isBusy()) {
                    cmd95[2] = new Integer(79);
                    cmd95[3] = new Byte((byte) 11);
                    statusBar.setEnabled(1, current.canGoForward() && !current.isBusy());
                } else {
                    cmd95[2] = new Integer('R');
                    cmd95[3] = new Byte((byte) 173);
                    cmd95[4] = new Boolean(true);
                }
            }
        } else {
            if (statusBar.state == 3) {
                byte savedSlot = statusBar.selected;
                bottomBarCommands();
                refreshToolbar();
                setCommandSlot(savedSlot);
                layoutDirty = true;
            }
            // In state one, and in each early return below, setStage(8) is skipped.
            if (isStateOne())
                return;
            // Soft-key priority is: network checker, then active menu, then AppState, then the
            // page's own keys.
            if (NetworkChecker.isActive()) {
                Dialog leftKey = NetworkChecker.getInstance().leftKey;
                Dialog rightKey = NetworkChecker.getInstance().rightKey;
                setSoftKeys(leftKey, NetworkChecker.getInstance().middleKey, rightKey);
                return;
            }
            if (hasActiveMenu()) {
                setSoftKeys(cursor.leftKey, null, cursor.rightKey);
                return;
            }
            if (AppState.getInstance().isActive()) {
                setSoftKeyPair(AppState.getInstance().leftKey, AppState.getInstance().rightKey);
                return;
            }
            Dialog slot = active.leftKey;
            Dialog slot2 = active.rightKey;
            Dialog slot3 = active.middleKey;
            // On the home page, the left key is dropped unless the content title is
            // lp_navi_useterms.
            if (active == WebClient.browserCanvas.gestureHandler.homePage) {
                if (!"lp_navi_useterms".equals(active.getContent().title)) {
                    slot = null;
                    slot2 = bottomBar3;
                }
            } else if (active.isBusy()) {
                slot = this.backCommandItem;
                slot2 = seventhItem;
            } else if (active.popup == null) {
                Element e2210;
                if ((e2210 = active.getContent()) != null) {
                    if (e2210.softKeyOwner != null) {
                        slot = ((SoftKeyPanel)e2210.softKeyOwner).leftKey;
                        slot2 = e2210.softKeyOwner.rightKey;
                    }
                    if (e2210.hasInput() && e2210.isInputFocused())
                        slot2 = thirteenthItem;
                    // Form keys are applied last, so they override both the soft-key owner and the
                    // input-focus right key.
                    if (e2210.form != null && e2210.form.rightKey != null) {
                        slot = e2210.form.leftKey;
                        slot2 = e2210.form.rightKey;
                    }
                    // When nothing set a right key, the fallback order is: previous content with
                    // history, then back (not in state two), then backKey when entries does not
                    // hold exactly one item.
                    if (slot2 == null) {
                        Element e2;
                        if ((e2 = active.getPreviousContent()) != null && e2.hasHistory())
                            slot2 = this.rightSoftKey;
                        else if (!isStateTwo()) {
                            if (active.canGoBack()) {
                                slot2 = bottomBar3;
                            } else if (WebClient.browserCanvas.entries.size() != 1) {
                                slot2 = backKey;
                            }
                        }
                    }
                }
            } else {
                slot = ((SoftKeyPanel)active.popup).leftKey;
                slot2 = active.popup.rightKey;
            }
            setSoftKeys(slot, slot3, slot2);
            if (active.popup != null)
                active.popup.refresh();
        }
        setStage(8);
    }

    /**
     * Soft keys are set before commands are refreshed and the scroll offset is adjusted.
     */
    public final void refreshUi() {
        updateSoftKeys();
        refreshCommands();
        adjustScrollOffset();
    }

    private Button createIndicator(int x, int y, int width, int height, int fillColor, int borderColor, Image image, boolean rounded) {
        Button button = new Button();
        button.setBounds(x, y, width, height);
        button.setPadding(0, 0, 0, 0);
        button.fillColor = fillColor;
        button.borderColor = borderColor;
        button.image = image;
        button.rounded = rounded;
        button.listener = this;
        return button;
    }

    public final void layoutDimLayer() {
        if (!gestureHandler.isEnabled())
            return;
        // The layer is created once, sized to the canvas at that moment, and is not resized later.
        if (canvasLayer == null) {
            canvasLayer = new Action();
            canvasLayer.setBounds(0, 0, WebClient.browserCanvas.getWidth(), WebClient.browserCanvas.getHeight());
            canvasLayer.init();
        }
        // The old button is removed first, so the layer never holds two.
        if (extraButton != null) {
            canvasLayer.remove(extraButton);
            extraButton = null;
        }
        extraButton = new Button();
        int size = WebClient.browserCanvas.getWidth() / 6;
        int size2 = WebClient.browserCanvas.getWidth() / 6;
        Image icon = Strings.getImage(54);
        extraButton.setPadding(0, 0, 0, 0);
        extraButton.image = icon;
        extraButton.listener = this;
        Button b2;
        int x;
        int y;
        int dy;
        if (AppConfig.isTouch()) {
            int mix;
            int fill;
            fill = StringUtils.blendColor(mix = StringUtils.blendColor(Constants.colors[422], 671088640), 335544320);
            extraButton.fillColor = mix;
            extraButton.borderColor = fill;
            b2 = extraButton;
            // Touch example on a 240x320 canvas: size 40, x = 198, y = 320 - 1 - 34 - 40 = 245,
            // then shifted up by dy to 244.
            x = WebClient.browserCanvas.getWidth() - 2 - size;
            y = WebClient.browserCanvas.getHeight() - 1 - WebClient.browserCanvas.getWidth() / 7 - size2;
            dy = 1;
        } else {
            extraButton.fillColor = 16777216;
            b2 = extraButton;
            // Without touch, the button is centred by icon width and placed at the bottom by icon
            // height, then raised by 3.
            x = (WebClient.browserCanvas.getWidth() - icon.getWidth()) / 2;
            y = WebClient.browserCanvas.getHeight() - icon.getHeight();
            dy = 3;
        }
        b2.setBounds(x, y - dy, size, size2);
        canvasLayer.add(extraButton);
    }
}

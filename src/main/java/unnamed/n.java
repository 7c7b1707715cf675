package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class n extends BaseCanvas implements CommandListener, Callback {

    private Element currentPage = null;
    private static Object cachedResult = null;
    private static boolean busy2 = false;
    public int selectedIndex = -1;
    public Vector pendingItems = new Vector(3);
    private int pendingCount = 0;
    public WebClient webClient = null;
    public Display display = null;
    public Page currentView = null;
    public byte selectedMode = -1;
    public Vector entries = new Vector(4);
    public static byte fontSizeIndex = -1;
    public byte displayMode;
    public static byte cursorMode = 0;
    public static byte inputMode = 0;
    private Menu activeMenu = null;
    public Menu cachedPage = null;
    public Vector history = null;
    public byte[] buffer = null;
    private static boolean isReady = false;
    public static Element activeRequest = null;
    public static String statusText = "";
    public Stack backStack = new Stack();
    private static boolean locked = false;
    private static byte state = 0;
    public Hashtable pageMap = null;
    public static Image[] icons = new Image[25];
    public int scrollX = 0;
    public int scrollY = 0;
    public int[] dimensions = new int[2];
    public short frameTime = 0;
    public static boolean autoLoad = true;
    public Dialog leftSoftKey;
    public Dialog rightSoftKey;
    public Dialog commandHome;
    public Dialog commandBookmark;
    public Dialog commandHistory;
    public Dialog commandMenu;
    public Dialog menuKey;
    public Dialog cancelKey;
    public Dialog backKey;
    public Dialog clearKey;
    public Command exitCommand;
    private Command cancelCommand;
    public Dialog optionsKey;
    public static final int[] colorLevels = {0, 51, 102, 153, 204};
    public ScreenState screenState;
    public byte viewMode = 2;
    public boolean needsRepaint = false;
    private static Timer timer = null;
    public Config gestureHandler = null;
    public static String appVersion = null;
    public static String version = "9.0.0.261";
    private static String cachedText;
    public InfoBar infoBar;
    private ToolButton leftButton;
    private ToolButton bottomBar;
    private ToolButton backItem;
    private ToolButton extraButton;
    private ToolButton bookmarkItem;
    private ToolButton menuBar;
    private ToolButton downButton;
    public short screenWidth;
    public StatusBar statusBar;
    private static Class selfClass;

    public final boolean handleTelUrl(String url) {
        boolean handled = false;
        int skip;
        // Strip the telephone scheme prefix and dial what remains
        if (url != null && (skip = url.startsWith("tel:") ? 4
                : url.startsWith("ext:tel/") ? 8 : url.startsWith("wtai://wp/mc;") ? 13 : -1) != -1) {
            String phone = url.substring(skip);
            Config.callCount++;
            makeCall(phone);
            handled = true;
        }
        return handled;
    }

    private boolean handleRtspUrl(String url) {
        boolean handled = false;
        if (!StringUtils.isEmpty(url) && url.startsWith("rtsp:")) {
            openStream(url);
            handled = true;
        }
        return handled;
    }

    /**
     * Parses "sms:" and "smsto:" URLs. The phone is the text after the first ':' up to a ','
     * (ASCII or full-width). Without a comma it runs up to a '?', and without either it runs to
     * the end unless "body=" occurs. Any URL with one of these schemes returns true. Example:
     * "smsto:555?body=hi" gives phone "555" and body "hi".
     */
    private boolean handleSmsUrl(String url) {
        int index = -1;
        int end = -1;
        boolean handled = false;
        if (!StringUtils.isEmpty(url) && (url.startsWith("sms:") || url.startsWith("smsto:"))) {
            if (StringUtils.isNotEmpty(url)) {
                String phone = "";
                String body = "";
                int at = url.indexOf(':');
                index = url.indexOf(',');
                if (index == -1) {
                    // full-width comma
                    index = url.indexOf('\uFF0C');
                }
                end = url.indexOf('?');
                if (end == -1) {
                    // full-width question mark
                    end = url.indexOf('\uFF1F');
                }
                if (at != -1) {
                    if (index != -1) {
                        // A comma right after the colon, as in "sms:,x", leaves the phone empty.
                        if (index - 1 > at) {
                            phone = url.substring(at + 1, index);
                        }
                    } else if (end != -1 && at < end) {
                        phone = url.substring(at + 1, end);
                    } else if (url.indexOf("body=") == -1) {
                        phone = url.substring(at + 1);
                    }
                }
                index = url.indexOf("body=");
                if (index != -1) {
                    // The body is everything after "body=", including later parameters. If
                    // decoding fails, the raw text is kept.
                    body = url.substring(index + 5);
                    if (StringUtils.isNotEmpty(body)) {
                        try {
                            body = StringUtils.decode(body, "UTF-8");
                        } catch (Exception e) {
                        }
                    }
                }
                Config.smsCount++;
                sendSms(StringUtils.normalize(phone), body, null);
                handled = true;
            }
            return handled;
        }
        return false;
    }

    private boolean tryLoadPage(int action, String url, Page page) {
        boolean result = loadPageIfCached(action, url, page);
        if (result) {
            Event.dispatch(new StringUtils(url).nextUrl, 0);
        }
        return result;
    }

    public final boolean openPage(Element element, Page page) {
        element.setLevel(0);
        page.addElement(page.elements, element);
        if (element.pendingUrl == null) {
            startNavigation(page, element, false);
        }
        return true;
    }

    /**
     * Reuses an element already open for this URL. Exceptions are swallowed, and the result is
     * still true once the element was found.
     */
    private boolean loadPageIfCached(int action, String url, Page page) {
        boolean handled = false;
        Element element = null;
        try {
            element = page.findElement(url);
            if (element != null) {
                handled = true;
                element.setLevel(0);
                page.setCurrent(element);
                openAnchor(url, page);
                if (!element.hasFlag(0)) {
                    Event evt = page.activeEvent;
                    if (evt != null && element.equals(evt.element)) {
                        try {
                            // States 1 and 2 are set in this order, and a failure in either is
                            // ignored.
                            evt.setState(1);
                            evt.setState(2);
                        } catch (Exception e) {
                        }
                    }
                }
                page.close();
                if (!isFastMode()) {
                    addRecent(element, (String) null);
                }
                if (element.historyEntry != null) {
                    Event.messages.addElement(StringUtils.join(
                            element.historyEntry[1], "\n", element.title,
                            "\n", element.historyEntry[0]));
                }
                // The history message is posted once, then the entry is cleared so a later hit
                // does not post it again.
                element.historyEntry = null;
                queueRender(element);
                // The && groups bind first. Navigation starts for an unlocked element that has
                // both statusText and document, or when the action-specific setting for action 0
                // or 1 is on.
                if (!element.isLocked() && element.statusText != null && element.document != null
                        || (action == 0 && Constants.isEnabledA())
                        || (action == 1 && Constants.isEnabledB())) {
                    startNavigation(page, element, true);
                }
            }
        } catch (Exception e) {
        }
        return handled;
    }

    public final void queueRender(Element element) {
        // Invisible elements and elements with a tab are never queued.
        if (element != null && element.isVisible() && element.tab == null) {
            // Mode 3 is used when nothing is loaded yet but a pending page exists and no URL is
            // pending.
            if (element.document == null && element.statusText == null && element.pendingPage != null
                    && element.pendingUrl == null) {
                startRequest(element, 3, false);
            } else {
                startRequest(element, 0, element.content.isReady());
            }
        }
    }

    public final boolean startNavigation(Page page, Element element, boolean newWindow) {
        boolean done = false;
        Element pageElement = null;
        if (element != null && element.document != null && element.statusText != null) {
            if (!element.isBusy(0)) {
                Object[] data = element.content.getPage(element.statusText, 2);
                int hashIdx = ((String) data[0]).indexOf('#');
                // Only a fragment change on the same page is skipped. For example, title "a.html"
                // with target "a.html#x" builds no new element.
                if (hashIdx == -1 || !element.title.equals(((String) data[0]).substring(0, hashIdx))) {
                    pageElement = RequestBuilder.createElement(((int[]) data[9])[0]);
                    pageElement.historyEntry = element.historyEntry;
                    pageElement.addField(0);
                    if (newWindow) {
                        page.addPage(pageElement, (String) data[0]);
                    }
                    submitPage(data, RequestBuilder.buildRequest(page, element, 0, pageElement));
                    done = true;
                }
            }
        }
        return done;
    }

    // Scrolls to the named anchor when the URL points into the current page.
    public final boolean openAnchor(String url, Page page) {
        boolean handled = false;
        int match;
        // Splits at the last '#', so "a#b#c" gives target "a#b" and location "c".
        if (url != null && page != null && (match = url.lastIndexOf('#')) != -1) {
            String location = url.substring(match + 1, url.length());
            String target = url.substring(0, match);
            Element element = page.getCurrent();
            int eq;
            // The target is compared with the current title minus its own fragment. A page with no
            // title is never treated as a local anchor.
            String current = element.title != null && (eq = element.title.lastIndexOf('#')) != -1
                    ? element.title.substring(0, eq) : element.title;
            if (StringUtils.isEmpty(current)) {
                return false;
            }
            String home = new StringUtils(current, false).getHost();
            if (location != null && location.length() != 0) {
                // An empty target means a bare fragment such as "#top" on the current page.
                if (target.length() == 0 || target.equals(home)) {
                    int foundFlag = 0;
                    Entry[] entryMatch = new Entry[1];
                    entryMatch[0] = element.entry;
                    int[] edited = new int[1];
                    edited[0] = -1;
                    // Each findEntry call moves entryMatch and edited forward. Non-matching names
                    // keep the scan going, and a null name ends it.
                    while (true) {
                        byte[] name = element.content.findEntry(element.entry, 134217728L, null, entryMatch, edited, 1);
                        if (name != null
                                && location.equals(Entry.getName(name, Element.defaultEncoding, 0))) {
                            byte[] anchor = name;
                            if (!element.isFastMode()) {
                                anchor = element.content.findEntry(element.entry, -2310350991025032453L, null, entryMatch, edited, 1);
                            }
                            if (anchor != null) {
                                if (anchor != null) {
                                    int[] position = element.getPosition(entryMatch[0], edited[0]);
                                    element.scrollTo(position[0], position[1] - 2);
                                }
                                foundFlag = 1;
                                ((BaseCanvas) this).requestRepaint(2359418);
                            }
                        } else if (name != null) {
                            continue;
                        }
                        // A bare fragment counts as handled even when no anchor matched, so
                        // "#missing" is consumed without navigation.
                        handled = foundFlag != 0 || target.length() == 0;
                        break;
                    }
                }
                if (target.startsWith("ext:lp:")) {
                    handled = true;
                }
            } else {
                // A URL ending in '#' is handled only when its target equals the current host
                // string.
                handled = target.equals(home);
            }
        }
        return handled;
    }

    public final Element findLocalPage(String target) {
        int count = 0;
        Element result = null;
        String prefix = null;
        if (StringUtils.isEmpty(target)) {
            return null;
        }
        prefix = "ext:lp:";
        count = history == null ? 0 : history.size();
        // History rows hold the key at [0] and the Element at [2]. Only the first row whose key is
        // "ext:lp:" plus the target is used, and the start page is inserted at that row's index.
        for (int i = 0; i < count; i++) {
            Object[] row = (Object[]) history.elementAt(i);
            String key = (String) row[0];
            if (key.startsWith(prefix) && target.equals(key.substring(prefix.length(), key.length()))) {
                FavoStore.select((Element) row[2]);
                result = getStartPage();
                getActivePage().insertAt(result, i);
                break;
            }
        }
        return result;
    }

    public final void showMainMenu() {
        showMessage(Strings.getString(419), (Displayable) null);
    }

    private void openHistoryPage() {
        openUrlPage("ext:lp:lp_history", 0);
    }

    private void openHelpPage() {
        openUrlPage("ext:lp:lp_help", 0);
    }

    public final Element loadLpPage(String pageName) {
        String resourcePath = null;
        Element result = null;
        Element page = null;
        Document document = null;
        try {
            // Page names are accepted with or without the "ext:lp:" prefix.
            pageName = pageName.startsWith("ext:lp:") ? pageName.substring(7) : pageName;
            Config loader = gestureHandler;
            document = Config.createDocument();
            Vector found = PageLoader.find(getSettings().entries, pageName, document, this);
            document = null;
            if (found != null && found.size() > 0) {
                document = (Document) found.elementAt(0);
            }
            if (document != null) {
                page = Element.create(2, 4);
                page.setUrl("ext:lp:" + pageName);
                page.eventState |= 4;
                page.addField(9);
                page.addField(14);
                page.addField(21);
                gestureHandler.load(page, document);
                result = page;
            }
        } catch (Exception e) {
        } finally {
            StringUtils.closeDocument(document);
        }
        // If no stored document matched or loading failed, help is read from "/help.pb" and
        // history is built from settings. Any other name yields an empty element.
        if (result == null) {
            result = Element.createEmpty();
            result.addField(9);
            resourcePath = null;
            if ("ext:lp:lp_help".equals("ext:lp:" + pageName)) {
                result.setUrl("ext:lp:lp_help");
                resourcePath = "/help.pb";
            } else if ("ext:lp:lp_history".equals("ext:lp:" + pageName)) {
                result.setUrl("ext:lp:lp_history");
                try {
                    result.begin();
                    result.setFlag(2);
                    result.setHeading(Strings.getString(44));
                    result.layoutMode = fontSizeIndex;
                    result.addField(13);
                    getSettings().store(result);
                } catch (Exception e) {
                }
            }
            if (resourcePath != null) {
                Config loader = gestureHandler;
                document = Config.parse((selfClass == null ? (selfClass = classForName("n")) : selfClass).getResourceAsStream(resourcePath));
                gestureHandler.load(result, document);
            }
        }
        return result;
    }

    private final void applyNumberInfo(Object[] data) {
        String number = null;
        String text = null;
        String url = null;
        // Parameter names are at data[5] and values at data[6]. The number and text are stored in
        // static fields before the worker starts.
        String[] names = (String[]) data[5];
        String[] values = (String[]) data[6];
        try {
            number = RequestBuilder.field(names, values, "ext:num");
            text = RequestBuilder.field(names, values, "txt");
            url = RequestBuilder.field(names, values, "url");
            StringUtils.smsNumber = number;
            StringUtils.smsText = text;
            new Worker(10, this).start();
            // A non-empty url opens that page; otherwise action 12 runs.
            if (StringUtils.isNotEmpty(url)) {
                openUrlPage(url, 0);
            } else {
                dispatchAction((byte) 12);
            }
        } catch (Exception e) {
        }
    }

    private final void cycleColorScheme() {
        // The index wraps around, so the last language is followed by index 0.
        applyColorScheme((Constants.colorScheme + 1) % Strings.getLanguageCount(), 31);
    }

    public final boolean checkTimedPage(int mode) {
        boolean nothing = false;
        // Mode 0 always requests at once and skips the timing checks.
        if (mode == 0) {
            requestUrl("t:cp:", 0, 12, getActivePage());
            return true;
        }
        // isReady is never cleared here, so the automatic check fires at most once. A zero
        // autoCheckInterval disables the normal-interval path. Only an automatic request returns
        // true.
        if (!isReady) {
            long elapsed = System.currentTimeMillis() - Constants.lastAutoCheck;
            if ((!Constants.useShortInterval && elapsed > Constants.autoCheckInterval && Constants.autoCheckInterval != 0L)
                    || (Constants.useShortInterval && elapsed > Constants.longAutoCheckInterval)) {
                Constants.lastAutoCheck = System.currentTimeMillis();
                isReady = true;
                nothing = true;
                requestUrl("t:acp:", 0, 12, getActivePage());
            }
        }
        return nothing;
    }

    private void showWebScreen() {
        webClient.loadingScreen = new LoadingScreen(webClient, 1);
        display.setCurrent(webClient.loadingScreen);
        needsRepaint = true;
    }

    private void clearIconCache() {
        // Besides the icons, this also resets scroll offsets and dimensions.
        for (int i = 0; i < icons.length; i++) {
            icons[i] = null;
        }
        scrollY = 0;
        scrollX = 0;
        dimensions[0] = 0;
        dimensions[1] = 0;
    }

    private final void resetState(boolean fullReset) {
        byte prevScheme = Constants.colorScheme;
        if (fullReset) {
            Constants.setFlag((byte) 0);
            Constants.setFlag((byte) 3);
            Constants.setFlag((byte) 5);
            Constants.getCache().clear();
            Constants.resetDefaults();
            Constants.resetCounters();
            clearIconCache();
        } else {
            clearIconCache();
            Constants.loadDefaults();
        }
        // The color scheme is reapplied only if the reset changed it. save runs last so the final
        // state is stored.
        if (prevScheme != Constants.colorScheme) {
            applyColorScheme(Constants.colorScheme, 4);
        }
        layoutCommandBar();
        refreshUi();
        Keypad.reset();
        StringUtils.clearCache();
        Constants.save();
    }

    private final void openFavorites() {
        Element element = findLocalPage("lp_favor");
        if (element != null) {
            getActivePage().setCurrent(element);
            ((BaseCanvas) this).requestRepaint(2359418);
        }
    }

    private final void applyZoom(int theme) {
        Constants.themeIndex = (byte) theme;
        Constants.save();
        layoutCommandBar();
        reloadCurrentPage();
        ((BaseCanvas) this).requestRepaint(2359418);
    }

    private void setDisplayMode(int displayMode) {
        // Valid modes are 0 to 4, one per colorLevels entry. Anything else falls back to 0, and an
        // unchanged mode does nothing.
        if (displayMode >= colorLevels.length || displayMode < 0) {
            displayMode = 0;
        }
        if (Constants.displayModeIndex == displayMode) {
            return;
        }
        Constants.displayModeIndex = (byte) displayMode;
        Constants.save();
        if (AppConfig.isNightModeSupported()) {
            // Emptying these slots forces them to be rebuilt, including the shading tile in
            // icons[20], at the new level.
            icons[20] = null;
            icons[16] = null;
            icons[22] = null;
            icons[21] = null;
        }
        if (Constants.displayModeIndex != 0) {
            Analytics.getInstance().setNightLevel((int) Constants.displayModeIndex);
        }
        ((BaseCanvas) this).requestRepaint(2359418);
    }

    public static void drawTiled(Graphics2 g, int x, int y, int width, int height) {
        // Mode 0 draws nothing. Mode 2, for example, tints with brightness 102.
        if (Constants.displayModeIndex > 0 && AppConfig.isNightModeSupported() && AppConfig.isTintSupported()) {
            drawTiledWithColor(g, x, y, width, height, colorLevels[Constants.displayModeIndex]);
        }
    }

    // Builds the shading tile once and repeats it over the given area.
    public static void drawTiledWithColor(Graphics2 g, int x1, int y1, int width, int height, int tileBrightness) {
        Image tile = null;
        Graphics tileGraphics = null;
        int tileX = 0;
        int tileY = 0;
        int tileWidth = 0;
        int tileHeight = 0;
        if (AppConfig.isNightModeSupported() && AppConfig.isTintSupported()) {
            // The tile is built only while icons[20] is empty, so tileBrightness matters only on
            // that first call. Later calls reuse the cached tile until setDisplayMode or
            // clearIconCache empties the slot.
            if (icons[20] == null) {
                try {
                    tile = Image.createImage(16, 16);
                    tileGraphics = tile.getGraphics();
                    tileGraphics.setColor(0);
                    tileGraphics.fillRect(0, 0, 16, 16);
                    icons[20] = StringUtils.tintIcon(tileBrightness, tile);
                } catch (Exception e) {
                }
            }
            // The clip is saved and restored so the caller's clip is unchanged afterwards.
            g.save();
            g.setClip(x1, y1, width, height);
            tileX = x1;
            tileWidth = icons[20].getWidth();
            tileHeight = icons[20].getHeight();
            // The tiles cover the area column by column, and the clip cuts off the overhang. With
            // 16-pixel tiles and a width of 40, columns start at x1, x1+16 and x1+32. Anchor 20 is
            // Graphics.TOP | Graphics.LEFT.
            while (tileX < x1 + width) {
                tileY = y1;
                while (tileY < y1 + height) {
                    g.drawImage(icons[20], tileX, tileY, 20);
                    tileY += tileHeight;
                }
                tileX += tileWidth;
            }
            g.restore();
        }
    }

    public final int applyColorScheme(int index, int mask) {
        int scheme = Strings.indexOfLanguage(index);
        // A negative scheme changes nothing and is returned to the caller. Mask bits: 1 saves the
        // scheme and keeps the old one in selectedIndex, 2 clears icons, 4 posts a notice, 8
        // repaints, 16 rebuilds colors. 31 sets all of them.
        if (scheme >= 0) {
            if ((mask & 1) == 1 && Constants.colorScheme != scheme) {
                selectedIndex = Constants.colorScheme;
                Constants.colorScheme = (byte) scheme;
                Constants.save();
            }
            Constants.setTheme(Constants.defaultTheme);
            new StringBuffer().append("color:#").append(Integer.toHexString(Constants.palette[142])).append(";");
            if (StringUtils.hasFlag(mask, 2)) {
                clearIconCache();
            }
            if (StringUtils.hasFlag(mask, 4)) {
                Notifier.post(2, null);
            }
            if (StringUtils.hasFlag(mask, 8)) {
                ((BaseCanvas) this).requestRepaint(2359418);
            }
            if (StringUtils.hasFlag(mask, 16)) {
                Constants.rebuildColors();
            }
            if (AppConfig.isThemeSyncEnabled()) {
                Analytics.getInstance().refreshTheme();
            }
            // Button colors are reapplied whatever the mask is. The first four buttons take the
            // menu foreground, the last three the bar foreground, and all share one background.
            int menuColor = Constants.palette[422];
            int fgMenu = StringUtils.mixColor(menuColor, 0x28000000);
            int fgBar = StringUtils.mixColor(menuColor, 0x1000000);
            int bgBar = StringUtils.mixColor(Constants.palette[418], 0x64000000);
            if (leftButton != null) {
                leftButton.foreground = fgMenu;
                leftButton.background = bgBar;
            }
            if (bottomBar != null) {
                bottomBar.foreground = fgMenu;
                bottomBar.background = bgBar;
            }
            if (backItem != null) {
                backItem.foreground = fgMenu;
                backItem.background = bgBar;
            }
            if (extraButton != null) {
                extraButton.foreground = fgMenu;
                extraButton.background = bgBar;
            }
            if (menuBar != null) {
                menuBar.foreground = fgBar;
                menuBar.background = bgBar;
            }
            if (downButton != null) {
                downButton.foreground = fgBar;
                downButton.background = bgBar;
            }
            if (bookmarkItem != null) {
                bookmarkItem.foreground = fgBar;
                bookmarkItem.background = bgBar;
            }
        }
        return scheme;
    }

    public final int applyColorSchemeAll(int index) {
        return applyColorScheme(index, 31);
    }

    private final void drawLoadingHint(Page page) {
        if (Keypad.isActive() && !page.isEmptyLayout()) {
            Menu row = new Menu(-125);
            Keypad.attach(row);
            // The label is centred using the width of a fixed sample string, placed 5 pixels above
            // the status bar.
            showMenuAt(row, (screenWidth - StringUtils.width(fontSizeIndex, "1.\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd")) / 2, statusBar.getTop() - 5);
            ((BaseCanvas) this).requestRepaint(2359418);
        }
    }

    public static boolean isJavaAppFile(String name) {
        String[] extensions = new String[]{".jar", ".jad"};
        int i = 0;
        for (int len = extensions.length; !StringUtils.isEmpty(name) && i < len; i++) {
            // This is a case-insensitive substring match, not a suffix test. Both "a.JAR" and
            // "a.jar.txt" match, and empty or null names never do.
            if (name.toLowerCase().indexOf(extensions[i]) != -1) {
                return true;
            }
        }
        return false;
    }

    private static boolean isJadMime(String contentType) {
        // Only exact types match, so a value with parameters such as "; charset" is rejected.
        if (StringUtils.isNotEmpty(contentType) && (contentType.toLowerCase().equals("text/vnd.sun.j2me.app-descriptor") || contentType.toLowerCase().equals("application/java-archive"))) {
            return true;
        }
        return false;
    }

    public static String mangleExtension(String name) {
        if (AppConfig.isJarRenamingEnabled() && isJavaAppFile(name)) {
            try {
                // Every dot is replaced, so "my.app.jad" becomes "my_app_jad".
                name = name.replace('.', '_');
            } catch (Exception e) {
            }
        }
        return name;
    }

    public final void reloadPage() {
        setState(2, 0);
    }

    // Builds the download form: file name input, target path and notes.
    private void sendDownloadRequest(byte[] bytes, byte[] byteArray, String path, String url, Dialog tab, Dialog menuItem, boolean fileOnly, Object data) {
        Element request = Element.createEmpty();
        request.isDialog = true;
        request.setFlag(7);
        // A failure while attaching the page is ignored, and the form is still built.
        try {
            Page active = getActivePage();
            createPageWithAction(request, tab, menuItem, null, data).owner = active;
        } catch (Exception e) {
        }
        try {
            request.title = url;
            request.layoutMode = fontSizeIndex;
            request.beginForm();
            request.newParagraph();
            request.setData(bytes);
            Headers target = new Headers();
            target.set(25, 8000, (byte) 9);
            target.set(23, 8000, (byte) 9);
            target.set(22, 5000, (byte) 9);
            target.set(24, 9000, (byte) 9);
            request.setStyle(target);
            request.newParagraph();
            request.appendText(Strings.getString(599));
            byte[] mime = StringUtils.toBytes("dwfn");
            int prefixLen = StringUtils.fontHeight(fontSizeIndex) + 4;
            request.addInput(0, mime, null, byteArray, screenWidth, prefixLen, 1024, 1, 0, false, false, false, false);
            request.closeBlock();
            request.setStyle(target);
            request.newParagraph();
            request.appendText(Strings.getString(601));
            int length = request.addString(StringUtils.toBytes(url), 1, 0, null, null);
            byte[] popupCommand = StringUtils.toBytes("dwurl");
            byte[] pathBytes = StringUtils.toBytes(path == "/" ? Strings.getString(602) : path);
            request.addHidden(length, popupCommand, popupCommand, pathBytes, pathBytes, null, -1, screenWidth, prefixLen, 2, 0);
            request.closeBlock();
            Headers theme = new Headers();
            theme.set(4, 8427443, (byte) 17);
            theme.set(25, 8000, (byte) 9);
            theme.set(23, 8000, (byte) 9);
            request.setStyle(theme);
            request.lineBreak();
            request.appendText(Strings.getString(623));
            request.lineBreak();
            // fileOnly adds one extra note line. Each note line sets the theme style again before
            // its text.
            if (fileOnly) {
                request.setStyle(theme);
                request.appendText(StringUtils.formatPair(Strings.getString(609), Strings.getString(610)));
                request.lineBreak();
            }
            request.setStyle(theme);
            request.appendText(Strings.getString(627));
            request.lineBreak();
            request.setStyle(theme);
            request.appendText(Strings.getString(624));
            request.lineBreak();
            request.setStyle(theme);
            request.appendText(Strings.getString(625));
            request.lineBreak();
            request.setStyle(theme);
            request.appendText(Strings.getString(626));
            request.lineBreak();
            request.finish();
            request.layout();
        } catch (Exception e) {
        }
    }

    public final void handleSaveRequest(Element element) {
        if (element.title.equals("ext:pagesave")) {
            setState(1, 1);
        } else {
            setState(1, 0);
        }
    }

    private final void saveAndClose() {
        Element current = getActivePage().getCurrent();
        try {
            if (openPageFrom(getActivePage().source, current)) {
                dismiss();
                setStage(2);
                DownloadManager.instance.refresh();
            }
        } catch (Exception e) {
            // Only an exception whose trimmed text is exactly "java.lang.Exception: exist" gets
            // the specific message. Anything else shows the generic error.
            if (e.toString().trim().equals("java.lang.Exception: exist")) {
                showMessage(Strings.getString(606), (Displayable) null);
            } else {
                showError();
            }
        }
    }

}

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

public class BrowserCanvas extends BasePage implements CommandListener, Callback {
    private Element currentPage = null;
    private static Object cachedResult = null;
    public static int noSelection = -99999;
    public Vector pendingItems = new Vector(3);
    private int pendingCount = 0;
    public WebClient webClient = null;
    public Display display = null;
    public Page currentView = null;
    public Vector entries = new Vector(4);
    public static byte layoutMode = -1;
    private int fontStyle = 0;
    public byte fontSizeIndex;
    public static byte displayMode = 0;
    public static byte cursorMode = 0;
    public static int backgroundColor = 16777215;
    private String pendingUrl;
    private Menu pendingAction = null;
    public byte[] buffer = null;
    public static String statusText = "";
    private static long lastTime = 0L;
    private static boolean exiting = false;
    private static byte alignment = 0;
    public static Image[] icons = new Image[25];
    public int scrollX = 0;
    public int scrollY = 0;
    public static long startTime;
    private static long lastClickTime;
    public Dialog leftSoftKey;
    public Dialog commandHome;
    public Dialog backCommand2;
    public Dialog menuKey;
    public Dialog cancelKey;
    public Command backCommand;
    public Dialog clearKey;
    public Action bookmarkStore;
    private boolean initialized;
    private int lastMode = 0;
    public byte eventState = 2;
    private int pressX = 0;
    private int pressY = 0;
    private boolean firstLayout = true;
    private static byte OVERLAY_SHOW = 4;
    private static byte OVERLAY_HIDE = 8;
    private static byte overlayState = 0;
    private static Timer refreshTimer = null;
    private static int[] bounds = new int[4];
    private static char[][] messageLines = null;
    private int dragOffset = 0;
    public Config gestureHandler = null;
    public Stack pageHistory = new Stack();
    public static String appVersion = null;
    public static String defaultPrefix = "WWW";
    public static String versionString = "9.0.0.261";
    private static byte itemSpacing = 20;
    private static String cachedUrl;
    public Settings infoBar;
    public Renderer browserView;
    public short canvasWidth;
    public short canvasHeight;
    public Renderer statusBar;

    private void buildSettingsPage() {
        Element page;
        initPage(page = Element.create(), Strings.get(222));
        new StyleSet()
                .add(22, 5000, (byte) 9)
                .add(24, 5000, (byte) 9);
        StyleSet textStyle = new StyleSet()
                .add(41, 10000, (byte) 9)
                .add(39, 1000, (byte) 9)
                .add(40, 1000, (byte) 9)
                .add(38, 1000, (byte) 9);
        int lineHeight = Utils.fontHeight(layoutMode);
        lineHeight += 4;
        int width = page.width - 6;
        Page.addTitleBar(page, Strings.get(222), "15", Constants.compactMode != 0);
        page.setStyle(textStyle);
        page.openBlock();
        byte[] firstField = Utils.loadImageBytes("16");
        page.setStyle(textStyle);
        // An empty primaryValue shows a default string instead.
        page.addField(0, firstField, firstField, Utils.loadImageBytes(Utils.isEmpty(Constants.primaryValue) ? Strings.get(248) : Constants.primaryValue), null, width, lineHeight, 64, 1, 1, 0);
        page.addText(Strings.get(249));
        page.newLine();

        StyleSet noticeStyle;
        (noticeStyle = new StyleSet()).add(4, 16711680, (byte) 17);
        page.setStyle(noticeStyle);
        page.addText(Strings.get(250));
        page.newLine();
        page.addText(Strings.get(251));
        page.newLine();

        byte[] secondField = Utils.loadImageBytes("17");
        // The second field is three lines tall. An empty secondaryValue shows a default string.
        page.addField(0, secondField, secondField, Utils.loadImageBytes(
                Utils.isEmpty(Constants.secondaryValue) ? Strings.get(252) : Constants.secondaryValue),
                null, width, lineHeight * 3, 1024, 2, 1, 0);
        page.addText(Strings.get(253));
        page.newLine();
        page.setStyle(noticeStyle);
        page.addText(Strings.get(254));
        page.newLine();
        page.closeBlock();
        addOpenPagesItems(page);
        createPage(page, new Dialog(Strings.get(325), (short) 100),
                new Dialog(Strings.get(324), (short) 24), null, null);
    }


    /**
     * Moves recent to the front, keeping at most 10 entries; null or empty input is ignored. For
     * example, [a,b,c] plus b gives [b,a,c]. Only the first match is removed, so the list is
     * assumed to hold no duplicates.
     */
    public static void addRecent(String recent, Vector list) {
        if (Utils.isEmpty(recent)) {
            return;
        }
        int size = list.size();
        int index;
        index = 0;
        while (index < size) {
            if (!recent.equals((String) list.elementAt(index))) {
                index++;
                continue;
            }
            // Already at the front, so the list is left as it is.
            if (index == 0) {
                return;
            }
            list.removeElementAt(index);
            break;
        }
        list.insertElementAt(recent, 0);
        if (list.size() > 10) {
            list.removeElementAt(list.size() - 1);
        }
    }

    /**
     * Unlike addRecent, the newest entry goes to the end and the oldest is at index 0. The limit
     * is itemSpacing entries.
     */
    public static void recordHistory(Element page, String fallback) {

        Vector history = Constants.recentEntries;
        String target = page != null && page.url != null ? page.url : fallback;

        // Targets starting with "t:", targets Utils.isUrlScheme accepts, and internal command URLs
        // are never recorded.
        if (!Utils.isEmpty(target) && !target.startsWith("t:")) {
            if (Utils.isUrlScheme(target)) {
                return;
            }
            if (target.startsWith("http://command/command=")) {
                return;
            }

            String title = null;
            try {
                title = page.getTitle();
            } catch (Exception e) {
            }
            Entry entry;
            (entry = new Entry()).title = Utils.isEmpty(title) ? target : title;
            entry.url = target;
            entry.type = (byte) ((int[]) page.attributes[9])[0];

            // Walks backwards so each removal does not shift indexes still to be checked. Every
            // earlier entry with the same url is dropped.
            for (int i = history.size() - 1; i >= 0; --i) {
                Entry item;
                if ((item = (Entry) history.elementAt(i)) != null && item.url != null && item.url.equals(entry.url)) {
                    history.removeElementAt(i);
                }
            }

            // Dropping one entry here keeps the size at itemSpacing only if it was at most
            // itemSpacing before.
            if (history.size() >= itemSpacing) {
                history.removeElementAt(0);
            }

            history.addElement(entry);
        }
    }

    public final void openExternal(String url) {
        // Exits only when the platform accepted the request and AppConfig.isEnabled() holds.
        if (tryPlatformRequest(url) == 1 && AppConfig.isEnabled()) {
            exitApplication();
        }
    }

    public final void handleExternalUrl(String url) {
        int r;
        // A failure shows a message. Acceptance with AppConfig.isAllowed() asks before exiting.
        if ((r = tryPlatformRequest(url)) == 2) {
            showMessage(Strings.get(126), (Displayable) null);
        } else if (r == 1 && AppConfig.isAllowed()) {
            resetPage();
        }
    }

    private void resetPage() {
        // Privacy settings are applied and the application exits only when the dialog returns
        // false.
        if (!showDialogWithButtons(new String[]{Strings.get(518)}, (byte) -77)) {
            applyPrivacySettings();
            exitApplication();
        }
    }

    public static void releaseCaches() {
        Utils.release(Utils.reader, Utils.writer);
        // Cleared after release so a later call does not release the same objects again.
        Utils.reader = null;
        Utils.writer = null;
    }

    // 1: request accepted, 0: request refused, 2: request failed.
    private final int tryPlatformRequest(String url) {
        try {
            if (webClient.platformRequest(url)) {
                return 1;
            } else {
                return 0;
            }
        } catch (Throwable e) {
            return 2;
        }
    }

    public final void showMessage(String message, Displayable owner) {
        Utils.show(display, message, owner != null ? owner : display.getCurrent());
    }

    public final void showNotice(String message) {
        showMessage(message, (Displayable) null);
    }

    public final void showNoticeIfEnabled(String message) {
        // Suppressed whenever overlayState is non-zero.
        if (overlayState == 0) {
            showMessage(message, (Displayable) null);
        }
    }

    public final void showAboutPage() {
        showMessage(Strings.get(76), (Displayable) null);
    }

    public final void showHelpPage() {
        showMessage(Strings.get(78), (Displayable) null);
    }

    private void showUserAgentPage() {
        if (AppInfo.get().isDemo()) {
            showInfo(null, AppInfo.get().getMessage(), null);
        } else {
            String url = getActivePage().getCurrentItem().url;
            StringBuffer text;
            (text = new StringBuffer()).append(Utils.isEmpty(url) ? "http://wap.example" : url).append(" ").append("(Mobile Browser)");
            this.showInfo(null, text.toString(), null);
        }
    }

    public final void goToStartPage() {
        Page activePage;
        if ((activePage = getActivePage()) != null && activePage.isLoaded()) {
            activePage.reload();
        }

        String url = activePage.getCurrentItem().url;
        // When fontSizeIndex is 1, the cache is cleared and the start page always reopens.
        // Otherwise it is not reopened while "ext:lp:lp_navi" is current.
        if (fontSizeIndex == 1) {
            clearCache();
            fontSizeIndex = 0;
        } else if ("ext:lp:lp_navi".equals(url)) {
            return;
        }

        openPage("ext:startpage", 0);
    }

    /**
     * The event is recorded on every call. When the action is not enabled for this amount, nothing
     * runs and true is returned.
     */
    public final boolean runAction(int amount) {
        Event.record(Event.eventCode, 1L, true);
        boolean result = true;
        if (AppConfig.get().isActionEnabled(amount)) {
            result = this.runActionInternal(amount);
        }

        return result;
    }

    // Runs the release stages one after another until the check no longer applies;
    // after all stages fail, further attempts are skipped for 8 seconds.
    private boolean runActionInternal(int amount) {
        // Each stage runs and then the check is repeated. Stage 3 does no work and only gives the
        // check one last pass. A success returns before the back-off stamp is set, so only a full
        // failure starts the 8-second pause.
        boolean done = false;
        long now = System.currentTimeMillis();
        if (exiting && now - lastTime < 8000L) {
            return false;
        }
        exiting = false;
        int stage = 0;

        while (true) {
            switch (stage) {
                case 0: {
                    Element current = null;

                    try {
                        current = this.getActivePage().getCurrentItem();
                    } catch (Exception e) {
                    }

                    Cursor.setState(1, current);
                    Cursor.setState(2, (Object) null);
                    Strings.clearAll();
                    AppConfig.reset();
                    break;
                }
                case 1: {
                    boolean released = false;
                    int size = this.entries.size();
                    int[][] sizes = new int[2][size];

                    for (int i = 0; i < size; ++i) {
                        Page page = (Page) this.entries.elementAt(i);
                        sizes[0][i] = i;
                        sizes[1][i] = page.items.size();
                    }

                    // Pages are tried in the order Utils.sortOrder gives for their item counts.
                    // The loop stops at the first page whose runAction succeeds, and null entries
                    // are skipped.
                    int[] order = Utils.sortOrder(sizes)[0];
                    Page candidate;
                    for (int i = 0; i < order.length
                            && ((candidate = (Page) this.entries.elementAt(order[i])) == null || !(released = candidate.runAction(amount))); ++i) {
                    }
                    done = released;
                    break;
                }
                case 2:
                    clearIconCache();
                    Element.cache.clear();
                    AppConfig.reset();
                    break;
                default:
                    break;
            }

            // done never goes back to false once set. A stage can also end the loop when the
            // action is no longer enabled for this amount.
            if (done || (done = !AppConfig.get().isActionEnabled(amount))) {
                return done;
            }

            if (stage == 3) {
                break;
            }
            stage++;
        }
        exiting = true;
        lastTime = System.currentTimeMillis();
        return done;
    }

    public final boolean runLongPressAction() {
        return this.runAction(131072);
    }

    private int adjustKeyCode(int keyCode) {
        int result = keyCode;
        // The key is remapped through Keypad only when offline. It keeps its code while Keypad is
        // pressed, unless it is a special key with no screens open and the browser view mode not
        // 0.
        if (!NetworkChecker.isOnline()
                && !(Keypad.isPressed() && (!KeyCodes.isSpecial(keyCode) || hasScreens() || this.browserView.mode == 0))) {
            result = Keypad.mapKey(keyCode);
        }

        return result;
    }

    private void handleEvent(int code, Object data) {
        // Each code is routed by NetworkChecker mode. Mode 1 without an infoBar does nothing for
        // codes 0 and 3.
        switch (code) {
            case 0: {
                String text = (String) data;
                if (NetworkChecker.get().mode == 2) {
                    Stats.get().updateText(text);
                    return;
                }
                if (NetworkChecker.get().mode == 3) {
                    Stats.get().setText(text);
                    return;
                }
                if (NetworkChecker.get().mode == 1) {
                    if (this.infoBar != null) {
                        this.infoBar.setText(text);
                        return;
                    }
                    break;
                }
                this.repaint(2359418);
                return;
            }
            case 1:
                if (NetworkChecker.get().mode == 2) {
                    Stats stats;
                    if ((stats = Stats.get()).count == 0) {
                        String pending;
                        if (Utils.isNotEmpty(pending = stats.pendingText)) {
                            this.loadUrl(pending);
                        }
                    } else {
                        stats.submit(stats.selected, 0);
                    }

                    stats.close();
                } else if (NetworkChecker.get().mode == 1) {
                    if (this.infoBar != null) {
                        if (Analytics.isActive()) {
                            Analytics.get().confirm();
                        } else {
                            this.infoBar.finish((byte) 1);
                        }
                    }
                } else if (NetworkChecker.get().mode == 0) {
                    String input = NetworkChecker.get().readInput();
                    NetworkChecker.get().clearInput();
                    this.appendText(input);
                } else if (NetworkChecker.get().mode == 3) {
                    String input = NetworkChecker.get().readInput();
                    String extra = NetworkChecker.get().extra;
                    // Loads only when either input or extra is non-empty. A null extra adds
                    // nothing.
                    if (input != null && !input.equalsIgnoreCase("") || extra != null && !extra.equalsIgnoreCase("")) {
                        Stats.get().close();
                        String suffix = extra == null ? "" : extra;
                        this.loadUrl(new StringBuffer().append(input).append(suffix).toString());
                    }
                }

                this.repaint(2359418);
                return;
            case 2:
                if (NetworkChecker.get().mode != 2 && NetworkChecker.get().mode != 3) {
                    if (NetworkChecker.get().mode == 1) {
                        if (this.infoBar != null) {
                            this.infoBar.dispose();
                            this.infoBar = null;
                        }

                        this.getActivePage().getCurrentItem().revision++;
                    } else if (NetworkChecker.get().mode == 0) {
                        NetworkChecker.get().clearInput();
                    }
                } else {
                    Stats.get().close();
                }

                this.getActivePage().getCurrentItem().revision++;
                this.repaint(2359418);
                return;
            case 3: {
                int event = (Integer) data;
                if (NetworkChecker.get().mode != 2 && NetworkChecker.get().mode != 3) {
                    if (NetworkChecker.get().mode == 1) {
                        if (this.infoBar != null) {
                            this.infoBar.handleKey(event);
                            return;
                        }
                        break;
                    }
                    if (NetworkChecker.get().mode == 0) {
                        this.appendText(NetworkChecker.get().readInput());
                        NetworkChecker.get().clearInput();
                        this.repaint(2359418);
                        return;
                    }
                    break;
                }
                Stats.get().handleKey(event);
                return;
            }
            case 4:
                if (NetworkChecker.get().mode == 0) {
                    boolean isPressed = (Boolean) data;
                    Element page = this.getActivePage().getCurrentItem();
                    if (isPressed) {
                        int[] cursor = this.getCursorScreenPosition(page);
                        int extent = NetworkChecker.get().getExtent();
                        // A negative pressX means the cursor would be hidden once the input area
                        // opens: 184 px plus the extent plus a 20 px margin are reserved at the
                        // bottom. For example, height 320, cursor y 100 and extent 30 give
                        // 320-184-100-30-20 = -14, so the page scrolls 14 px down.
                        this.pressX = this.getHeight() - 184 - cursor[1] - extent - 20;
                        if (this.pressX < 0) {
                            // If the content can scroll far enough, scrolling alone is enough.
                            // Otherwise the page height is shrunk to getHeight() - 184, and the
                            // old canvasHeight is kept in pressY so the release step can restore
                            // it.
                            this.firstLayout = page.scrollTop + page.viewHeight - this.pressX <= page.contentHeight;
                            if (this.firstLayout) {
                                page.scroll(0, -this.pressX, false);
                            } else {
                                this.pressY = this.canvasHeight;
                                this.getActivePage().setHeight(this.getHeight() - 184);
                                this.layoutBars(true);
                                page.scroll(0, -this.pressX - 20, false);
                            }

                            this.repaint(2359418);
                        }
                        return;
                    }
                    // The release undoes exactly what the press did, using the saved pressX and
                    // pressY. It then zeroes pressX, so a second release does nothing. A press
                    // with non-negative pressX is never undone.
                    if (this.pressX < 0) {
                        if (this.firstLayout) {
                            page.scroll(0, this.pressX, false);
                        } else {
                            this.getActivePage().setHeight(this.pressY);
                            this.layoutBars(true);
                            page.scroll(0, this.pressX + 20, false);
                        }

                        this.firstLayout = true;
                        this.repaint(2359418);
                        this.pressX = 0;
                    }
                    return;
                }
                break;
            case 7:
                if (NetworkChecker.get().mode == 2) {
                    Stats.get().submit(NetworkChecker.get().readInput(), 1);
                    Stats.get().close();
                    return;
                }
                if (NetworkChecker.get().mode == 1 && this.infoBar != null) {
                    this.infoBar.finish((byte) -1);
                }
                break;
            default:
                break;
        }
    }

    public final void handleKeyEvent(int keyCode, int state) {
        switch (state) {
            case 0:
                processKey(keyCode, state);
                NetworkChecker.get().onKey(keyCode, state);
                break;
            case 1:
                // The repaint is requested only when eventState is not already 1. For state 1,
                // NetworkChecker receives lastMode instead of keyCode. Unknown states are ignored.
                if (eventState != 1) {
                    this.processKey(keyCode, 1);
                    this.invalidate(2359418);
                } else {
                    this.processKey(keyCode, 1);
                }
                NetworkChecker.get().onKey(lastMode, 1);
                break;
            case 2:
                this.processKey(keyCode, state);
                NetworkChecker.get().onKey(keyCode, state);
        }
    }

    /**
     * text must not be null, since toCharArray is called on it. revision is bumped after every
     * insert.
     */
    public final void appendText(String text) {
        Element current;
        (current = this.getActivePage().getCurrentItem()).insertText(text.toCharArray());
        ++current.revision;
    }

    /**
     * Maps content coordinates to canvas coordinates: subtract the element's view origin, then add
     * the global Element offsets, the page offset and the header height. For example, (50,200)
     * with viewTop 150, offsets 2/3, page offsetY 20 and header 16 gives (52,89).
     */
    public final int[] toScreenPoint(Element element, int x, int y) {
        int localX = x - element.viewLeft;
        int localY = y - element.viewTop;
        int screenX = localX + Element.horizontalOffset();
        int screenY = localY + Element.verticalOffset();
        Page page = this.getActivePage();
        screenX += page.offsetX;
        screenY += page.offsetY;
        screenY += page.headerHeight;
        return new int[]{screenX, screenY};
    }

    public final int[] getCursorScreenPosition(Element element) {
        int[] position = element.positionOf(element.focusIndex, element.cursorOffset);
        return this.toScreenPoint(element, position[0], position[1]);
    }

    public final void scrollToElement(byte[] styleData) {
        Element current = this.getActivePage().getCurrentItem();
        Element target = current;
        int[] position = current.positionOf(current.focusIndex, target.editOffset);
        // x and y are taken before scrolling, while the screen point passed with them is computed
        // after it.
        short x = (short) Layout.getX(target, target.focusIndex, target.editOffset);
        short y = (short) Layout.getY(target, target.focusIndex, target.editOffset);
        int lineHeight = Utils.fontHeight(Layout.fontOf(target, Layout.parseStyle(styleData))) + 6;
        int delta;
        // Keeps the edit position at least one line height plus 4 px from either edge of the view.
        // For example, with lineHeight 20, viewTop 100 and position y 110, 110 < 120 gives delta =
        // -(100-110+20+4) = -14.
        if (position[1] < target.viewTop + lineHeight) {
            delta = -(target.viewTop - position[1] + lineHeight + 4);
            target.scrollBy(0, delta);
            // viewTop must follow scrollTop after scrolling, or positionOf and toScreenPoint below
            // would use the old view.
            target.viewTop = target.scrollTop;
        } else if (position[1] + lineHeight > target.viewTop + target.viewHeight) {
            delta = position[1] - (target.viewTop + target.viewHeight) + lineHeight + 4;
            target.scrollBy(0, delta);
            target.viewTop = target.scrollTop;
        }

        int[] moved = target.positionOf(target.focusIndex, target.editOffset);
        int[] screen = this.toScreenPoint(this.getActivePage().getCurrentItem(), moved[0], moved[1]);
        NetworkChecker.get().showAt((short) screen[0], (short) screen[1], x, y);
    }

    public final void openUrl(String url, boolean newWindow) {
        Utils.openUrl(this.display, url, this, newWindow ? 2 : 1);
    }

    public final void showOverlay(String message) {
        if (message != null) {
            String text = message;
            BrowserCanvas canvas = this;
            if (messageLines != null) {
                messageLines = null;
            }

            bounds[1] = 0;
            // The box is the text width plus 5, capped at the canvas width minus 30, and
            // right-aligned with a 15 px margin but never left of x = 15. For example, with canvas
            // 240 and text width 300, 305 is capped to 210, which gives x = 15.
            bounds[2] = Utils.textWidth(canvas.fontStyle, text) + 5;
            int maxWidth = WebClient.browserCanvas.getWidth() - 30;
            if (bounds[2] > maxWidth) {
                bounds[2] = maxWidth;
            }

            messageLines = Utils.wrapText(text, bounds[2] - 4, null, canvas.fontStyle);
            bounds[0] = WebClient.browserCanvas.getWidth() - bounds[2] - 15;
            if (bounds[0] < 15) {
                bounds[0] = 15;
            }

            // The height is one font line per wrapped line plus 4. dragOffset starts at minus half
            // of that height.
            bounds[3] = Utils.fontHeight(canvas.fontStyle) * messageLines.length + 4;
            canvas.dragOffset = -(bounds[3] / 2);
            BasePage base = this;
            cancelOverlayTimer();
            // A visible overlay is first reset to 0 and repainted, then set to OVERLAY_SHOW.
            if (overlayState != 0) {
                overlayState = 0;
                base.invalidate(2359418);
            }

            overlayState = OVERLAY_SHOW;
            if (refreshTimer == null) {
                refreshTimer = new Timer();
            }

            this.invalidate(2359418);
        }
    }

    public final void hideOverlay() {
        // Acts only while a timer exists. resetOverlay sets the hide state unconditionally.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
            overlayState = OVERLAY_HIDE;
            this.dragOffset = -(bounds[3] / 2);
            this.invalidate(2359418);
        }
    }

    public final void resetOverlay() {
        overlayState = OVERLAY_HIDE;
        this.dragOffset = -(bounds[3] / 2);
        this.invalidate(2359418);
    }

    private void cancelOverlayTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
            this.invalidate(2359418);
        }
    }

    public final Config getSettings() {
        // Created on first use, so getSettingsTable never returns the table of a missing Config.
        if (this.gestureHandler == null) {
            this.gestureHandler = new Config(this);
        }
        return this.gestureHandler;
    }

    public final Hashtable getSettingsTable() {
        return this.getSettings().values;
    }

    public static final BrowserCanvas getInstance() {
        return WebClient.browserCanvas;
    }

    private void applyPrivacySettings() {
        Element element;
        if ((element = this.getActivePage().getCurrentItem()) == null) {
            return;
        }

        boolean wasPrivate = isFullscreen();
        String[][] fields = element.form.getFieldValues();
        boolean cleared = false;
        int privateBrowsing = 0;

        // fields[0] holds field names and fields[1] their values. A non-empty value counts as
        // checked. Clearing history happens at once, while the flags are saved only when they
        // differ.
        for (int i = 0; i < fields[0].length; ++i) {
            if ("ext:sbh_clear_browsed".equals(fields[0][i]) && !fields[1][i].equals("")) {
                clearHistory();
                Constants.reset();
                cleared = true;
            }

            if ("ext:sbh_private_browsing".equals(fields[0][i])) {
                if (!fields[1][i].equals("")) {
                    Constants.historyState = 0;
                    privateBrowsing = 1;
                }

                if (privateBrowsing != Constants.privateBrowsing) {
                    Event.count(0, 91);
                }
            }
        }

        // When isFullscreen() was true on entry, only privateBrowsing is updated, and it is saved
        // even when it is unchanged at 1. clearOnExit is left alone.
        if (wasPrivate) {
            if (privateBrowsing != Constants.privateBrowsing || privateBrowsing == 1) {
                Constants.privateBrowsing = (byte) privateBrowsing;
                Constants.save();
                return;
            }
        } else if (cleared != Constants.clearOnExit) {
            Constants.clearOnExit = cleared;
            Constants.save();
        }

    }

    public static Image getOverlayIcon() {
        if (Constants.isEnabled() && AppConfig.isReady()) {
            // Built once as a 16x16 filled image, scaled and cached in icons[19]. Returns null
            // unless both checks pass.
            if (icons[19] == null) {
                Image image;
                Graphics graphics;
                (graphics = (image = Image.createImage(16, 16)).getGraphics()).setColor(0);
                graphics.fillRect(0, 0, 16, 16);
                icons[19] = Utils.scaleImage(140, image);
            }

            return icons[19];
        } else {
            return null;
        }
    }

    public final Page createPage(Element page, Dialog leftSoftkey, Dialog rightSoftkey) {
        return this.createPage(page, leftSoftkey, rightSoftkey, (Menu) null, (Object) null);
    }

    public final Page createPage(Element page, Dialog leftSoftkey, Dialog rightSoftkey, Menu orangeMenu,
                                 Object data) {
        Page page1 = new Page(this, (byte) 2, leftSoftkey, rightSoftkey);
        // The element and its Page are both given state or type 2 before being pushed.
        page.setState(2);
        page1.setContent(page);
        pushPage(page1, orangeMenu, data);
        return page1;
    }

    public final void pushPage(Page page, Menu menu, Object data) {
        page.userData = data;
        page.kind = 2;
        pageHistory.push(page);
        page.setTop(0);
        page.setWidth(canvasWidth);
        // The page fills the canvas below the status bar. A null menu leaves the current menu in
        // place.
        page.setHeight(this.getHeight() - statusBar.height());
        if (menu != null) {
            setMenu(menu);
        }
        // Layout must run before refreshUi so the refreshed UI uses the new page's size.
        page.layout();
        this.initialized = true;
        refreshUi();
    }
}

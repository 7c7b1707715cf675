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
import javax.microedition.lcdui.TextBox;

//
// Main browser canvas.  It owns the open pages, routes key events to
// the pages, menus and overlays, and paints each frame.
//

public class BrowserCanvas extends BasePage
        implements CommandListener, Callback {

    private Element currentPage = null;
    private static Object cachedResult = null;
    /** Set once the bar has been drawn in screen mode, cleared when a screen repaints fully. */
    private static boolean renderDone = false;

    /** Key code of the key currently held down; -99999 when none. */
    public static int noSelection = -99999;
    public int selectedIndex = -1;
    public Vector pendingItems = new Vector(3);

    public byte mode = 0;
    private int counter = 0;

    public WebClient webClient = null;
    public Display display = null;
    public Page currentView = null;

    /** Index into `entries` of the page being shown. */
    public byte currentIndex = -1;
    /** Open pages. */
    public Vector entries = new Vector(4);

    public static byte layoutMode = -1;

    private int fontStyle = 0;
    public static byte displayMode = 0;

    public static int[] counters = null;
    public static byte flags = 0;

    public static byte cursorMode = 0;

    public static int backgroundColor = 0x00FFFFFF;

    public Menu cachedPage = null;
    public Vector history = null;

    public byte[] buffer = null;

    private static boolean isReady = false;
    public static String statusText = "";

    private static byte alignment = 0;

    public Hashtable pageMap = null;
    public int scrollX = 0;
    public int[] dimensions = new int[2];

    /** Time in milliseconds the last page paint took. */
    public short frameTime = 0;

    /**
     * Updated only after frames whose mask passes `hasFlag(redraw, 112)`.
     */
    public static long lastPaintTime = 0;

    /** Cleared at the start of every render pass. */
    public static boolean enabled = true;

    public static boolean inputLocked = false;

    public static long startTime;

    /** Timestamp captured at the start of the last render pass. */
    private static long lastClickTime;

    public Dialog backCommandItem;
    public Dialog leftSoftKey;

    public Dialog commandHome;
    public Dialog eighthItem;

    public Dialog backCommand2;
    public Dialog bottomBar3;

    public Dialog backKey;
    public Dialog commandMenu;

    public Dialog menuKey;

    public Dialog cancelKey;
    private Command commandP;
    public Dialog editCommand;
    public Dialog clearKey;

    public Action bookmarkStore;
    private boolean layoutDirty;

    /** Key waiting to be handled after the current frame. */
    private int lastMode = 0;
    /** State of the pending key: 0 pressed, 1 repeated, 2 released. */
    public byte eventState = 2;
    public int eventCount = 0;

    // States of the message overlay
    private static byte STATE_ACTIVE = 2;
    private static byte OVERLAY_SHOW = 4;
    private static byte OVERLAY_HIDE = 8;

    private static byte overlayState = 0;
    /** Timer driving the overlay auto-dismiss. */
    private static Timer refreshTimer = null;
    /** x, y, width, height of the overlay box. */
    private static int[] bounds = new int[4];
    /** Lines of the current overlay message. */
    private static char[][] messageLines = null;

    /**
     * Top of the overlay while it shows, reset to 0 once it becomes active.
     */
    private int dragOffset = 0;

    public GestureHandler gestureHandler = null;

    public Stack pageHistory = new Stack();

    public static String platform = "java";
    public static String profile = "Profile/MIDP-2.0 Configuration/CLDC-1.1";
    public static String appVersion = null;
    public static boolean fullscreenMode = true;
    private static String cachedText;

    public Settings infoBar;
    public Renderer browserView;
    public Action canvasLayer;

    public short canvasWidth;
    public short canvasHeight;
    public Renderer statusBar;

    public Keypad cursor = null;
    public Menu activeMenu = null;

    private static Class classRef;

    private void closeOtherPages() {
        if (entries.size() <= 1) {
            return;
        }
        // Runs from the highest index down, skipping the current one.
        for (int i = entries.size() - 1; i >= 0; --i) {
            if (i == currentIndex) continue;
            selectPage(i);
        }
    }

    /**
     * A blank active page is closed first. The new page is appended at the end and shown, then
     * `closeOtherPages` runs.
     */
    private void pushNewPage() {
        if (getActivePage().isBlank()) {
            closeCurrentPage();
        }
        Page page = new Page(this);
        page.setRoot(getStartPage());
        int i = entries.size();
        entries.insertElementAt(page, i);
        switchToPage(i);
        closeOtherPages();
    }

    /**
     * A stacked screen takes precedence over the tab list in `entries`.
     */
    public final Page getActivePage() {
        if (hasScreens()) {
            return (Page)pageHistory.peek();
        }
        return getPage((int)currentIndex);
    }

    /**
     * Returns null for any index outside `entries`, including a `currentIndex` of -1.
     */
    public final Page getPage(int index) {
        if (index >= 0 && index < entries.size()) {
            return (Page)entries.elementAt(index);
        }
        return null;
    }

    public final Page getSelectedPage() {
        return getPage((int)currentIndex);
    }

    private void showNextPage() {
        switchToPage(findLineIndex(1));
    }

    private void showPreviousPage() {
        switchToPage(findLineIndex(-1));
    }

    public final void switchToPage(int index) {
        // Out-of-range indices are ignored and leave the current page unchanged.
        if (index < 0 || index > entries.size() - 1) {
            return;
        }
        // `currentIndex` is a byte, so indices of 128 and above would wrap negative. It is set
        // before `getActivePage` so `deactivate` and `onPageChanged` act on the newly chosen page.
        currentIndex = (byte)index;
        layoutDirty = true;
        getActivePage().deactivate();
        onPageChanged(getActivePage());
        if (entries.size() > 1) {
            HintManager.showHint();
        }
    }

    public final void performClipboardAction(int action) {
        String text = null;
        Element focused = getActivePage().getElement();
        try {
            switch (action) {
                case 0: {
                    text = focused.getTitle();
                    break;
                }
                case 1: {
                    // Display text is used only when `getText` is non-empty. Blank results fall
                    // back to the element `value`.
                    if (!StringUtils.isEmpty(text = focused.getText())) {
                        text = focused.getDisplayText();
                    }
                    if (StringUtils.isBlank(text)) {
                        text = focused.value;
                    }
                    break;
                }
                case 4: {
                    text = AppState.getInstance().getText();
                    break;
                }
                case 5: {
                    String carrier = NetworkChecker.getInstance().getCarrier();
                    String carrierName = NetworkChecker.getInstance().carrierName;
                    // A null carrier name is appended as an empty string.
                    text = new StringBuffer().append(carrier).append(carrierName == null ? "" : carrierName).toString();
                    break;
                }
                default:
                    break;
            }
            // Only actions 2 and 3 open the edit box, and only for text of up to 2048 characters.
            // The box capacity is the text length plus 1024, passed through `maxLength`.
            if ((action == 2 || action == 3) && text != null && text.length() <= 2048) {
                if (StringUtils.isBlank(text)) {
                    this.showMessage(Strings.get(67), this);
                    return;
                }
                int maxChars = AppConfig.getInstance().maxLength(text.length() + 1024);
                TextBox tb = new TextBox(Strings.get(69), text, maxChars, 0);
                tb.addCommand(new Dialog(Strings.get(70), (short) 607));
                tb.addCommand(new Dialog(Strings.get(73), (short) 608, 3, 3));
                tb.setCommandListener(this);
                this.display.setCurrent(tb);
                return;
            }
            // Any action other than 1, or text failing `isValid` or `isSafe`, is saved to the
            // clipboard. Every other path ends in message 67, including any throwable.
            if (action != 1 || !StringUtils.isValid(text) || !StringUtils.isSafe(text)) {
                this.saveClipboardText(text, this);
                return;
            }
        }
        catch (Throwable throwable) {
            this.showMessage(Strings.get(67), this);
            return;
        }
        this.showMessage(Strings.get(67), this);
    }

    private void saveClipboardText(String text, Displayable returnScreen) {
        if (StringUtils.isBlank(text)) {
            this.showMessage(Strings.get(67), returnScreen);
            return;
        }
        // Size checks use the length beyond `AppState.limit`, not the full length. The clipboard
        // total is capped at 5000: with 4500 stored, an excess of 600 is refused.
        int extra = text.length() - AppState.getInstance().limit;
        if (AppConfig.isLargeTextEnabled() && extra > 2048) {
            this.showMessage(Strings.get(123), returnScreen);
            return;
        }
        if (BrowserCanvas.totalTextLength(Constants.clipboard) + extra > 5000) {
            this.showMessage(Strings.get(389), returnScreen);
            return;
        }
        // The newest entry goes to index 0.
        Constants.clipboard.insertElementAt(text, 0);
        this.showMessage(Strings.get(122), returnScreen);
    }

    private static int totalTextLength(Vector items) {
        int total = 0;
        int count = items.size();
        for (int i = 0; i < count; ++i) {
            total += StringUtils.normalize((String)items.elementAt(i)).length();
        }
        return total;
    }

    public static int remainingClipboardSpace() {
        // With 3200 normalized characters stored, this returns 1800.
        return 5000 - BrowserCanvas.totalTextLength(Constants.clipboard);
    }

    public final void renderFrame(Graphics2 g) {
        // Must be captured first. `frameTime` and the 30 ms pacing in `finishRender` both measure
        // from this instant.
        lastClickTime = System.currentTimeMillis();
        enabled = false;
        boolean pageDirty = false;
        // `redrawFlags` is read and cleared before painting, so requests raised during this frame
        // land in the next one. Without bit 512 the mask 0x24007A is added, which is the same
        // value as the 2359418 passed to `setStage` and `paint` elsewhere.
        int redraw = this.redrawFlags;
        this.redrawFlags = 0;
        if (!StringUtils.hasFlag(redraw, 512)) {
            redraw |= 0x24007A;
        }
        boolean updateTiming = StringUtils.hasFlag(redraw, 112);
        try {
            this.layoutBars(false);
            Page page;
            if ((page = this.getActivePage()) == null) {
                return;
            }
            if (StringUtils.hasFlag(flags, 2)) {
                KeyEventDispatcher.getInstance().render(g);
                return;
            }
            // The page is painted with the clip set to the whole canvas and the translation at
            // zero. The previous clip and translation are restored afterwards, so overlays painted
            // later keep their own.
            if (!this.hasScreens()) {
                if (redraw != 0) {
                    Page active = this.getActivePage();
                    g.saveClip();
                    g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
                    int translateX = g.translateX;
                    int translateY = g.translateY;
                    g.setTranslation(0, 0);
                    active.paint(g, redraw);
                    g.restoreTranslation(translateX, translateY);
                    g.restoreClip();
                    this.frameTime = (short) (int) (System.currentTimeMillis() - lastClickTime);
                }
                pageDirty = page.dirty;
                this.paintItems(g);
                this.notifyViews(g);
            }
            if (this.hasScreens()) {
                // A page in state 1 forces the full mask and clears `renderDone`, so the bottom
                // bar is drawn again.
                if (page.state == 1) {
                    redraw = 2359418;
                    this.paintItems(g);
                    this.notifyViews(g);
                    if (page.overlay != null) {
                        page.overlay.layout();
                        page.overlay.paint(g, 112);
                    }
                    this.paintOverlay(g);
                    renderDone = false;
                }
                if (BrowserCanvas.isStateTwo() && !renderDone) {
                    int height = this.getHeight();
                    // The bar sits above the status bar unless the status bar is hidden.
                    if (!AppConfig.isStatusBarHidden()) {
                        height -= this.statusBar.getHeight();
                    }
                    Stats.drawBar(g, 0, this.getWidth(), height, false);
                    renderDone = true;
                }
                page.paint(g, redraw);
            }
            Stats.getInstance().draw(g, pageDirty);
            if (this.infoBar != null) {
                this.infoBar.render(g);
            }
            NetworkChecker.getInstance().render(g);
            if (this.cursor != null) {
                this.cursor.paint(g);
            }
            if (!BrowserCanvas.isStateTwo() || !AppConfig.isStatusBarHidden()) {
                this.paintOverlay(g);
            }
            Page current = this.getActivePage();
            if (this.canvasLayer != null && current != null) {
                if (StringUtils.hasFlag(redraw, 64)) {
                    this.canvasLayer.paintAll(g);
                } else {
                    Element element = current.getElement();
                    for (int i = 0; i < this.canvasLayer.count(); i++) {
                        Action layer = this.canvasLayer.get(i);
                        int offsetX = Element.originX() + element.offsetX;
                        int offsetY = Element.originY() + element.offsetY;
                        Vector regions;
                        // Layer bounds are shifted into screen space for `findRegions`. Each
                        // region array is then shifted back in place before the layer paints it.
                        if ((regions = this.findRegions(layer.bounds[0] + offsetX, layer.bounds[1] + offsetY, layer.bounds[2], layer.bounds[3])).size() > 0) {
                            for (int j = 0; j < regions.size(); j++) {
                                int[] region = (int[]) regions.elementAt(j);
                                region[1] -= offsetY;
                                region[0] -= offsetX;
                                layer.paint(g, region);
                            }
                        }
                    }
                }
            }
            // Cleared every frame after the layers have painted.
            this.pendingItems.removeAllElements();
            NetworkChecker.getInstance().paint(g);
            if (Analytics.isEnabled()) {
                Analytics.getInstance().render(g);
            }
            g.beginLayer();
            g.setFont(layoutMode);
            Menu menu;
            if ((menu = this.getMenu()) != null && menu.visible) {
                menu.paint(g);
            }
            if (this.activeMenu != null && this.activeMenu.visible) {
                this.activeMenu.paint(g);
            }
            g.endLayer();
            if (BrowserCanvas.isStateThree()) {
                KeyCodes bar = KeyCodes.getInstance();
                bar.overlay.paint(g, 2359418);
                g.setColor(StringUtils.toColor(Constants.palette[324]));
                g.drawRect(bar.overlay.x - 1, bar.overlay.y - 1, bar.overlay.width + 2, bar.overlay.height + 2, 1);
                g.setColor(StringUtils.toColor(Constants.palette[428]));
                g.drawLine(bar.overlay.x + 1, bar.overlay.y, bar.overlay.x + bar.overlay.width - 2, bar.overlay.y);
                g.endLayer();
            }
            // The overlay moves one step per frame: SHOW is drawn at `dragOffset`, then becomes
            // ACTIVE with the offset reset. ACTIVE is drawn at the top. HIDE clears the state and
            // the message lines.
            if (overlayState != 0) {
                byte state = overlayState;
                try {
                    int left = bounds[0];
                    int top = this.dragOffset;
                    if (state == STATE_ACTIVE) {
                        top = 0;
                    }
                    g.beginLayer();
                    g.saveClip();
                    int[] palette = Constants.palette;
                    // The clip is 5 px taller than the box so the separator line at `top +
                    // bounds[3]` stays visible.
                    g.setClip(bounds[0], bounds[1], bounds[2], bounds[3] + 5);
                    int boxTop = top;
                    g.fillGradient(palette, left, top, bounds[2], bounds[3], 190, 3);
                    g.setColor(palette[194]);
                    g.drawLine(left + 1, top + bounds[3], left + bounds[2] - 2, top + bounds[3]);
                    g.setColor(palette[195]);
                    g.setFont(this.fontStyle);
                    int lineHeight = StringUtils.fontHeight(this.fontStyle);
                    if (messageLines.length > 1) {
                        for (int i = 0; i < messageLines.length; i++) {
                            g.drawString(new String(messageLines[i]), left + 2, top, bounds[2] - 4, lineHeight + 2, 1, 2, false, 1);
                            top += lineHeight + 2;
                        }
                    } else {
                        g.drawString(new String(messageLines[0]), left + 2, top, bounds[2] - 4, lineHeight + 2, 2, 2, false, 1);
                    }
                    this.drawBorder(g, left, boxTop, bounds[2], bounds[3] + 1);
                    g.endLayer();
                    g.restoreClip();
                }
                catch (Exception e) {
                    return;
                }
                finally {
                    // SHOW and HIDE request another full redraw so the next step of the transition
                    // gets painted.
                    if (state != STATE_ACTIVE) {
                        this.setStage(2359418);
                    }
                    if (state == OVERLAY_SHOW) {
                        this.dragOffset = 0;
                        overlayState = STATE_ACTIVE;
                    }
                    if (state == OVERLAY_HIDE) {
                        overlayState = 0;
                        this.clearOverlayMessage();
                        messageLines = null;
                    }
                    // While active, every frame schedules another `CanvasTask` 4000 ms out, so the
                    // dismiss is counted from the latest paint.
                    if (state == STATE_ACTIVE && refreshTimer != null) {
                        refreshTimer.schedule(new CanvasTask(1, this), 4000L);
                    }
                }
            }
            return;
        }
        catch (OutOfMemoryError e) {
            this.runAction(131072);
            return;
        }
        catch (Throwable throwable) {
        }
        finally {
            this.finishRender();
            if (updateTiming) {
                lastPaintTime = System.currentTimeMillis();
            }
        }
    }

    private void finishRender() {
        int elapsed;
        // Paces frames to at least 30 ms while a key is held or more redraw is pending. If
        // painting took 12 ms since `lastClickTime`, the thread sleeps 18 ms.
        if ((this.eventState != 2 || this.redrawFlags != 0) && (elapsed = (int)(System.currentTimeMillis() - lastClickTime)) < 30) {
            StringUtils.sleep(30 - elapsed);
        }
        // A key queued by `processKey` during the frame is handled only here, after painting.
        // Repeats (state 1) go to `NetworkChecker` when connected, otherwise to the menus and then
        // the page. A queued press (state 0) goes to the page only when not connected.
        if (this.eventState != 2) {
            try {
                if (NetworkChecker.isConnected()) {
                    if (this.isEventPending()) {
                        NetworkChecker.getInstance().handleKey(this.lastMode, 1);
                    }
                } else if (this.isEventPending()) {
                    int rawKey = this.lastMode;
                    try {
                        if (!this.handleMenuKey(rawKey, 0)) {
                            this.dispatchToPage(this.adjustKeyCode(rawKey), rawKey, 1);
                        }
                    }
                    catch (Exception exception) {
                    }
                } else {
                    this.dispatchToPage(this.lastMode, this.lastMode, 0);
                }
                this.endFrame();
                return;
            }
            catch (Throwable throwable) {
                return;
            }
        }
        this.endFrame();
    }

    public final void dispatchKeyPressed(int rawKey, int keyCode) {
        KeyEventDispatcher.getInstance().handleKey(0, rawKey, keyCode);
    }

    public final void dispatchKeyReleased(int rawKey, int keyCode) {
        KeyEventDispatcher.getInstance().handleKey(2, rawKey, keyCode);
    }

    public final void dispatchKeyRepeated(int rawKey, int keyCode) {
        KeyEventDispatcher.getInstance().handleKey(1, rawKey, keyCode);
    }

    private boolean isEventPending() {
        return this.eventState == 1;
    }

    /**
     * Every queued key increments `eventCount`, including repeats of the same key.
     */
    private void setPendingKey(int key, int state) {
        this.lastMode = key;
        this.eventState = (byte)state;
        ++this.eventCount;
    }

    /**
     * Passes state 2, which `processKey` treats as a release.
     */
    public final void handleKeyDown(int keyCode) {
        this.processKey(keyCode, 2);
    }

    /**
     * Passes state 1, which `processKey` treats as a repeat.
     */
    public final void handleKeyUp(int keyCode) {
        this.processKey(keyCode, 1);
    }

    /**
     * Handlers are tried in a fixed order: keypad, the state-three bar, the page and menu key
     * handlers, the active cursor menu, `NetworkChecker`, and finally the page. The first one that
     * takes the key ends the event.
     */
    private void processKey(int keyCode, int action) {
        if (action == 0) {
            noSelection = keyCode;
            // Highlights the soft key position while it is held: left 0, middle (key 8) 1, right
            // 2. `finishKeyEvent` shows the bar again on release.
            if (KeyCodes.isSoftKey(keyCode) && !Constants.isLocked && this.statusBar != null && this.statusBar.mode == 0) {
                if (KeyCodes.isLeftKey(keyCode)) {
                    this.statusBar.setPosition(0);
                } else if (KeyCodes.isRightKey(keyCode)) {
                    this.statusBar.setPosition(2);
                } else if (keyCode == 8) {
                    this.statusBar.setPosition(1);
                }
                this.setStage(8);
            }
            if (Keypad.armed && !NetworkChecker.isConnected() && !BrowserCanvas.isStateOne() && Keypad.matches(keyCode)) {
                Keypad.armed = false;
                Constants.resetInput();
                this.showMessage(Strings.get(433), (Displayable)null);
            }
            if (Keypad.longPressed && Keypad.isActive() && KeyCodes.isNumberKey(keyCode)) {
                Keypad.longPressed = false;
                Constants.resetInput();
                this.showMessage(Strings.get(432), (Displayable)null);
            }
        }
        try {
            boolean keypadActive;
            if (Keypad.isEnabled() && !BrowserCanvas.isStateTwo() && !this.gestureHandler.isDragging()) {
                if (action == 0) {
                    StringUtils.flushInput();
                    Constants.reset();
                } else if (action == 2) {
                    if (Keypad.isActive()) {
                        this.showTitledDialog(null, new String[]{Strings.get(429)});
                    }
                }
                keypadActive = Keypad.isActive();
            } else {
                keypadActive = false;
            }
            if (keypadActive) {
                this.finishKeyEvent(keyCode, action);
                return;
            }
            if (BrowserCanvas.isStateThree()) {
                KeyCodes bar = KeyCodes.getInstance();
                switch (action) {
                    case 2: {
                        if (KeyCodes.isDirectionKey(keyCode)) {
                            bar.overlay.handleKey(keyCode, 0, bar.dragEventBoundCallback);
                            bar.renderer.update(2359418);
                        }
                        break;
                    }
                    default:
                        break;
                }
                this.finishKeyEvent(keyCode, action);
                return;
            }
            if (this.handleMenuKey(keyCode, action)) {
                this.finishKeyEvent(keyCode, action);
                return;
            }
            if (this.hasActiveMenu() && !BrowserCanvas.isStateOne() && !KeyCodes.isDirectionKey(keyCode)) {
                this.cursor.handleKey(keyCode, action);
                this.finishKeyEvent(keyCode, action);
                return;
            }
            // A release reaches `NetworkChecker` only if it is the same key whose press was
            // recorded in `noSelection`.
            if (NetworkChecker.getInstance().active && (action == 0 || action == 2 && noSelection == keyCode)) {
                this.setPendingKey(keyCode, action);
                NetworkChecker.getInstance().handleKey(keyCode, action);
                this.finishKeyEvent(keyCode, action);
                return;
            }
            int mapped = keyCode;
            if (!NetworkChecker.isConnected() && AppConfig.isSmallScreen()) {
                switch (keyCode) {
                    case 112: 
                    case 113: {
                        mapped = -6;
                        break;
                    }
                    default:
                        break;
                }
            }
            // A press that arrives while another key is still pending is queued rather than
            // dispatched. `finishRender` then delivers it after the current frame.
            int adjusted = this.adjustKeyCode(mapped);
            if (action == 0) {
                if (this.eventState != 2) {
                    this.setPendingKey(adjusted, 0);
                } else {
                    this.dispatchToPage(adjusted, keyCode, action);
                }
            } else if (action == 1) {
                // only some keys repeat while held down
                boolean repeatAllowed = adjusted != 8 && !BrowserCanvas.isStateOne() && (NetworkChecker.isConnected() || adjusted != -2001 && adjusted != -2035 && adjusted != -2005 && adjusted != -2004 && adjusted != 42 && adjusted != -2003 && !KeyCodes.isDirectionKey(adjusted) && (!AppConfig.isKeyMapped() || KeyCodes.isNumberKey(adjusted) || KeyCodes.isFunctionKey(adjusted)));
                // Disallowed repeats return before `finishKeyEvent`, so no frame end is requested
                // for them.
                if (!repeatAllowed) {
                    return;
                }
                // Only the first repeat of a hold schedules a full layout. Later repeats just
                // overwrite the pending key and bump `eventCount`.
                if (this.eventState != 1) {
                    this.setPendingKey(keyCode, 1);
                    this.scheduleLayout(2359418);
                } else {
                    this.setPendingKey(keyCode, 1);
                }
            } else if (action == 2) {
                this.setPendingKey(keyCode, 2);
                if (keyCode == -11) {
                    this.getActivePage().handleKey(keyCode, 1, new int[]{0});
                }
                // On release, only key 8 and the direction keys reach the page. Other keys were
                // dispatched when pressed.
                if (keyCode == 8 || KeyCodes.isDirectionKey(keyCode)) {
                    if (keyCode == 8 && StringUtils.hasFlag(flags, 2)) {
                        KeyEventDispatcher.reset();
                        KeyEventDispatcher.suppressed = true;
                        return;
                    }
                    this.dispatchToPage(keyCode, keyCode, 2);
                }
                KeyEventDispatcher.getInstance().handleKey(null, 2);
            }
            this.finishKeyEvent(keyCode, action);
            return;
        }
        catch (Exception exception) {
            return;
        }
        catch (OutOfMemoryError e) {
            this.runAction(131072);
            return;
        }
    }

    public final void handleKeyPress(int rawKey) {
        this.processKey(rawKey, 0);
    }

    private void finishKeyEvent(int keyCode, int state) {
        // Only a release clears `mode`, restores the soft key bar and resets `noSelection`.
        if (state == 2) {
            TaskScheduler.getInstance().removeFirstType1Task();
            this.mode = 0;
            if (KeyCodes.isSoftKey(keyCode) && !Constants.isLocked && this.statusBar != null && this.statusBar.mode == 0) {
                this.statusBar.show();
                this.setStage(8);
            }
            noSelection = -99999;
        }
        this.endFrame();
    }

    private boolean handleMenuKey(int rawKey, int keyCode) {
        // Repeats are never offered to menus. Neither is a release of key 8 while `inputLocked` is
        // set.
        if (keyCode != 1 && (keyCode != 2 || rawKey != 8 || !inputLocked)) {
            Page page;
            if ((page = this.getActivePage()) == null) {
                return false;
            }
            Element element;
            if ((element = page.getElement()) == null) {
                return false;
            }
            // A page key listener outranks the focused element's handler, which outranks the
            // menus. A listener or handler returns its own answer even when it does not consume
            // the key.
            if (page.keyListener != null) {
                return page.keyListener.handleKey(rawKey, keyCode);
            }
            if (element != null && element.hasKeyHandler()) {
                return element.keyHandler.handleKey(rawKey, keyCode);
            }
            // Menus take keys only in state one, and not when the browser view is in mode 2 at
            // phase 0.
            if (BrowserCanvas.isStateOne() && (this.browserView.mode != 2 || this.browserView.phase != 0)) {
                Menu menu;
                if ((menu = this.getMenu()) != null && menu.handleKey(rawKey, keyCode)) {
                    return true;
                }
                Menu cursorMenu;
                if ((cursorMenu = this.activeMenu) != null && cursorMenu.handleKey(rawKey, keyCode)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Bit 4 in `resultFlag[0]` moves the key along the chain. It goes from `handleKeyInput` to
     * `handleRawKey` to the page, back to `handleRawKey`, and then to `handleKeyInput` again.
     */
    private void dispatchToPage(int keyCode, int rawKey, int keyCode2) {
        int cycleKey = keyCode;
        int originalKeyCode = rawKey;
        int state = keyCode2;
        int[] resultFlag = new int[]{0};
        Page page = this.getActivePage();
        if (AppState.getInstance().dispatch(page, state, cycleKey)) {
            return;
        }
        // With screens stacked, only the top screen sees the key.
        if (this.hasScreens()) {
            page.handleKey(cycleKey, state, resultFlag);
            return;
        }
        this.handleKeyInput(cycleKey, state, resultFlag);
        if (!StringUtils.hasFlag(resultFlag[0], 4)) {
            this.handleRawKey(cycleKey, state, resultFlag);
            if (!StringUtils.hasFlag(resultFlag[0], 4)) {
                if (this.browserView.phase == 0) {
                    // With the keypad active, the letters a–z (97–122) reach the page as raw codes
                    // instead of the adjusted code.
                    if (Keypad.isActive() && originalKeyCode >= 97 && originalKeyCode <= 122) {
                        cycleKey = originalKeyCode;
                    }
                    if (this.browserView.mode == 2) {
                        this.browserView.handleKey(cycleKey, state, resultFlag);
                    }
                    page.handleKey(cycleKey, state, page.getElement());
                } else {
                    page.handleKey(cycleKey, state, resultFlag);
                }
                if (StringUtils.hasFlag(resultFlag[0], 4)) {
                    this.handleRawKey(cycleKey, state, resultFlag);
                }
            }
            if (StringUtils.hasFlag(resultFlag[0], 4)) {
                this.handleKeyInput(cycleKey, state, resultFlag);
            }
        }
    }

}

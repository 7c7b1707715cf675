package unnamed;

import cn.uc.application.app.WebClient;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
/**
 * 主浏览器画布，管理页面渲染、事件处理与命令路由。
 */
public class BrowserCanvas extends BasePage implements CommandListener, Callback {
    private Element startPage = null;
    private static Object sharedValue = null;
    /** Set once the bar has been drawn in screen mode, cleared when a screen repaints fully. */
    private static boolean renderDone = false;
    /** Key code of the key currently held down; -99999 when none. */
    public static int heldKeyCode = -99999;
    public int previousColorScheme = -1;
    public Vector frameRegions = new Vector(3);
    public byte mode = 0;
    private int scrollPosition = 0;
    public WebClient owner = null;
    public Display display = null;
    public Page downloadView = null;
    public byte downloadViewState = (byte)-1;
    /** Index into `entries` of the page being shown. */
    public byte currentIndex = (byte)-1;
    /**
     * Open pages; openPage caps this at eight, addPage appends without that check.
     */
    public Vector entries = new Vector(4);
    public static byte layoutMode = (byte)-1;
    private int fontStyle = 0;
    public byte reopenStartPage;
    public static byte menuMode = 0;
    public static int[] positionTopIndex = null;
    public static int[] anchorPosition = null;
    public static byte popupMode = 0;
    public static byte modeFlags = 0;
    public static byte direction = 0;
    public static int indent = 16777215;
    private String connectingText;
    private Menu rootMenu = null;
    public Menu tabMenu = null;
    private Menu windowMenu = null;
    /**
     * Tabs, each an Object[] of {url, image, element}.
     */
    public Vector tabs = null;
    /**
     * Identity index table 0..n-1, at least 5 long, rebuilt by sortTabs.
     */
    public byte[] tabOrder = null;
    private static boolean autoCheckDone = false;
    public static Element waitingPage = null;
    public static String statusText = "";
    /**
     * Holds screens pushed before a sub-screen is shown and popped to return to them. Popping an
     * empty stack throws EmptyStackException, which commandAction catches and answers with
     * returnToMain.
     */
    public Stack backStack = new Stack();
    private static long releaseFailedTime = 0L;
    private static boolean releaseFailed = false;
    private static byte readingHintShown = 0;
    public Hashtable bgImageCache = null;
    public static Image[] icons = new Image[25];
    public int scrollX = 0;
    public int scrollY = 0;
    public int[] dimensions = new int[2];
    /** Time in milliseconds the last page paint took. */
    public short frameTime = 0;
    /**
     * Updated only after frames whose mask passes `hasFlag(redraw, 112)`.
     */
    public static long lastPaintTime = 0L;
    private boolean focusActive = false;
    /** Cleared at the start of every render pass. */
    public static boolean enabled = true;
    public static boolean linkMode = true;
    public static boolean scrollMode2 = false;
    public static long lastActionTime;
    /** Timestamp captured at the start of the last render pass. */
    private static long frameStartTime;
    public Dialog leftBackKey;
    public Dialog rightBackKey;
    public Dialog menuSelectKey;
    public Dialog menuBackKey;
    public Dialog stopKey;
    public Dialog addBookmarkButton;
    public Dialog bottomButton;
    public Dialog exitButton;
    public Dialog historyButton;
    public Dialog goBackKey;
    public Dialog forwardKey;
    public Dialog closeWindowKey;
    public Dialog addFavoriteKey;
    private Command downloadOkCommand;
    public Dialog addBookmarkButton3;
    public Dialog userBarRight;
    public Dialog bookmarkButton3;
    public Dialog historyButton3;
    public Dialog navigateButton;
    public Dialog rootMenuButton;
    public Dialog reloadButton;
    private Command editFieldOkCommand;
    public Command inputOkCommand;
    private Command zoomOkCommand;
    private Command clipboardActionOkCommand;
    public Command clearDataOkCommand;
    public Command pickAddressCommand;
    public Command saveInputCommand;
    public Command openInputCommand;
    public Command inputBackCommand;
    public Command copyCommand;
    public Command clearTextCommand;
    public Command pasteCommand;
    private Command pasteCancelTypeCommand;
    public Command closeBoxCommand;
    private Command closeBoxOkTypeCommand;
    private Command clearClipboardOkCommand;
    public Command popScreenCommand;
    public Command popScreenOkCommand;
    public Dialog rightActionButton2;
    public Dialog refreshButton;
    /**
     * Grey levels in steps of 51, so 255 is not included.
     */
    public static final int[] colorLevels = {0, 51, 102, 153, 204};
    public Action onLeftEdge;
    private boolean layoutDirty;
    /** Key waiting to be handled after the current frame. */
    private int pendingKeyCode = 0;
    /** State of the pending key: 0 pressed, 1 repeated, 2 released. */
    public byte eventState = 2;
    public int eventCount = 0;
    public boolean tabFocused = false;
    public boolean sidebarFocused = false;
    public boolean addressBarWin = false;
    private int heightBeforeInput = 0;
    private int scrollAccumulator = 0;
    private boolean inputScrollOnly = true;
    // States of the message overlay
    private static byte STATE_ACTIVE = 2;
    private static byte OVERLAY_SHOW = 4;
    private static byte OVERLAY_HIDE = 8;
    private static byte overlayState = 0;
    /** Timer driving the overlay auto-dismiss. */
    private static Timer overlayTimer = null;
    /** x, y, width, height of the overlay box. */
    private static int[] overlayBounds = new int[4];
    /** Lines of the current overlay message. */
    private static char[][] messageLines = null;
    /**
     * Top of the overlay while it shows, reset to 0 once it becomes active.
     */
    private int overlayTop = 0;
    public Config config = null;
    public static byte destroyed = 0;
    public static short tcc = -1;
    public static short minWidth = -1;
    public Stack pageHistory = new Stack();
    public static int contentHeight = 0;
    private static int halfHeight = 0;
    public static String HOMEPAGE = "";
    public static String SEARCHPAGE = "";
    public static String STARTPAGE = "";
    public static String SOFTWAREDIR = "";
    public static String BOOKMARKSFILE = "";
    public static String HISTORYFILE = "";
    public static String platform = "java";
    public static String deviceProfileHeader = "Profile/MIDP-2.0 Configuration/CLDC-1.1";
    public static String deviceWxDecHeaderName = "";
    public static String dataVersionQuery = "?dataver=pb";
    public static String deviceMobileDecHeaderName = "";
    public static String deviceUiFixHeaderName = "";
    public static String deviceFingerPrint = "";
    public static String extraHeaderName = "";
    public static String deviceX360DecHeaderName = "";
    public static boolean isDebugMode = false;
    public static byte vendorNetType = 0;
    public static String deviceScrWidthHeaderValue = "800";
    public static String clientVersionCode = "69";
    public static String browserProductName = "EXViewer";
    public static String browserVersionName = "3.1";
    public static String deviceLangHeaderName = "zh-cn";
    public static String versionType = "release";
    public static String browserHeader = null;
    private static String brand = "EX";
    public static String browserType = "EX";
    public static String browserMode = "WWW";
    private static String clientProperty = "obua";
    public static String versionString = "9.0.0.261";
    public static short clientId = 2052;
    private static byte historyLimit = 20;
    public static boolean isPhoneMenu = true;
    private static String startPageKey;
    private static String startPageSearchKey;
    private static String nullPageKey;
    public InfoBar infoBar;
    public Renderer toolPanel;
    public Background touchableScrollControl;
    private Button backButton;
    private Button menuButton;
    private Button reloadPageButton;
    private Button floatingButton;
    private Button readingModeButton;
    public Action canvasLayer;
    private Button scrollUpButton;
    private Button scrollDownButton;
    public byte layoutState = 2;
    private byte savedLayoutState = 2;
    private boolean buttonsVisible = false;
    private static short tabStripHeight;
    public short screenWidth;
    public short topOffset;
    private int contentLeft = 0;
    private int contentWidth = 0;
    public Renderer topBar;
    public static boolean inputLocked;
    private byte addressbarMode = 2;
    public short canvasWidth;
    public short canvasHeight;
    public Renderer statusBar;
    private short savedCommandBarMode;
    public Keypad cursor = null;
    private Menu pendingMenu = null;
    public Menu activeMenu = null;
    private static int menuWidth;
    private static Class selfClass;

    static
    {
        startPageKey = "startpage";
        startPageSearchKey = "startpage_search";
        nullPageKey = "null";
        startPageKey = (new StringBuffer()).append("http://command/command=").append(startPageKey).toString();
        startPageSearchKey = (new StringBuffer()).append("http://command/command=").append(startPageSearchKey).toString();
        nullPageKey = (new StringBuffer()).append("http://command/command=").append(nullPageKey).toString();
        inputLocked = false;
        menuWidth = 100;
    }

    /**
     * Answers from flag 2 of modeFlags, which starts at 0.
     */
    public static boolean isFastMode()
    {
         return StringUtils.hasFlag(modeFlags, 2);
    }

    /**
     * webclient must be non-null, because its display is read straight away. Config receives this
     * canvas before the constructor finishes.
     */
    public BrowserCanvas(WebClient webclient)
    {
        owner = webclient;
        display = webclient.display;
        config = new Config(this);
    }

    public static void setSharedValue(Object obj)
    {
        sharedValue = obj;
    }

    private static Object getSharedValue()
    {
        return sharedValue;
    }

    /**
     * Returns -1 when the shared value is null or not a Byte, since instanceof is false for null.
     */
    private static byte getSharedByte()
    {
        Object obj;
        if(!((obj = getSharedValue()) instanceof Byte))
        {
            return -1;
        } else
        {
            return ((Byte)obj).byteValue();
        }
    }

    /**
     * In the MIDP Command constructor the last argument is the priority, and lower values are
     * placed first.
     */
    public final void createMenus()
    {
        connectingText = Strings.get(160);
        leftBackKey = new Dialog(Strings.get(323), (short)-89);
        rightBackKey = new Dialog(Strings.get(323), (short)-89);
        menuSelectKey = new Dialog(Strings.get(330), (short)-1);
        menuBackKey = new Dialog(Strings.get(45), (short)-1);
        new Dialog(Strings.get(324), (short)-1);
        addBookmarkButton = new Dialog(Strings.get(324), (short)-88);
        stopKey = new Dialog(Strings.get(331), (short)-1);
        bottomButton = new Dialog(Strings.get(324), (short)-1);
        exitButton = new Dialog(Strings.get(325), (short)-1);
        historyButton = new Dialog(Strings.get(327), (short)-1);
        goBackKey = new Dialog(Strings.get(324), (short)-1);
        forwardKey = new Dialog(Strings.get(327), (short)12);
        closeWindowKey = new Dialog(Strings.get(338), (short)-1);
        new Dialog(Strings.get(328), (short)-1);
        new Dialog(Strings.get(324), (short)-1);
        addFavoriteKey = new Dialog(Strings.get(333), (short)-84);
        downloadOkCommand = new Command(Strings.get(328), Command.OK, 1);
        userBarRight = new Dialog(Strings.get(328), (short)-1);
        addBookmarkButton3 = new Dialog(Strings.get(328), (short)-1);
        bookmarkButton3 = new Dialog(Strings.get(328), (short)-1);
        historyButton3 = new Dialog(Strings.get(328), (short)-1);
        reloadButton = new Dialog(Strings.get(328), (short)-1);
        navigateButton = new Dialog(Strings.get(288), (short)-1);
        rootMenuButton = new Dialog(Strings.get(329), (short)-1);
        rightActionButton2 = new Dialog(Strings.get(519), (short)-1);
        refreshButton = new Dialog(Strings.get(520), (short)-1);
        editFieldOkCommand = new Command(Strings.get(328), Command.OK, 1);
        inputOkCommand = new Command(Strings.get(328), Command.OK, 1);
        new Command(Strings.get(39), Command.OK, 1);
        zoomOkCommand = new Command(Strings.get(328), Command.OK, 1);
        clipboardActionOkCommand = new Command(Strings.get(328), Command.OK, 1);
        clearDataOkCommand = new Command(Strings.get(328), Command.OK, 1);
        pickAddressCommand = new Command(Strings.get(341), Command.OK, 3);
        saveInputCommand = new Command(Strings.get(446), Command.OK, 3);
        openInputCommand = new Command(Strings.get(39), Command.OK, 3);
        inputBackCommand = new Command(Strings.get(516), Command.OK, 1);
        copyCommand = new Command(Strings.get(294), Command.OK, 3);
        clearTextCommand = new Command(Strings.get(339), Command.OK, 3);
        pasteCommand = new Command(Strings.get(340), Command.OK, 3);
        pasteCancelTypeCommand = new Command(Strings.get(340), Command.CANCEL, 1);
        closeBoxCommand = new Command(Strings.get(324), Command.CANCEL, 99);
        closeBoxOkTypeCommand = new Command(Strings.get(324), Command.OK, 99);
        new Command(Strings.get(327), Command.BACK, 1);
        clearClipboardOkCommand = new Command(Strings.get(328), Command.OK, 1);
        popScreenCommand = new Command(Strings.get(324), Command.CANCEL, 2);
        popScreenOkCommand = new Command(Strings.get(328), Command.OK, 2);
		  // Analytics records are written only on smartphones.
		  if( AppConfig.isSmartPhone() ) {
				Analytics.getInstance().record(42, Strings.get(9));
				Analytics.getInstance().record(-9, Strings.get(109));
		  }
    }

    public final void setupDisplay()
    {
        if(AppConfig.isFullScreenSupported()) {
            setFullScreenMode(true);
        }
        setCommandListener(this);
        requestRepaint(2359418);
        AppConfig config = AppConfig.get();
        if(hasPointerEvents()) {
            config.set(1);
        }
        // numAlphaLevels is at least 2, so this branch covers displays with no partial
        // transparency. The low-memory setting below is only reached when alpha blending is
        // available.
        if(display.numAlphaLevels() <= 2) {
            config.set(3);
        } else if(AppConfig.isLowMemory() && !AppConfig.isEditable()) {
            config.set(15);
        }
        // Non-colour displays get setting 15 even if the alpha check already chose 3.
        if(!AppConfig.isColorful()) {
            config.set(15);
        }
        if(owner.offlineMode && AppConfig.isSmartPhone()) {
            Constants.touchMode = 1;
        }
        // Runs last so that the display mode sees every setting chosen above.
        updateDisplayMode();
    }

    public final void refreshLayout()
    {
        rebuildLayout(true);
    }

    /**
     * With fullRebuild true this rebuilds the command bar and creates the overlay controls. With
     * false it only resizes and repositions controls that already exist.
     */
    private void rebuildLayout(boolean fullRebuild)
    {
        screenWidth = (short)WebClient.browserCanvas.getWidth();
        if(menuMode == 0) {
            setPageMode(0);
        } else {
            setPageMode(2);
        }
        if(topBar == null) {
            topBar = new Renderer(this, 1, 2);
        } else {
            // An existing top bar is cleared and refilled rather than replaced, so the same
            // instance is kept across rebuilds.
            topBar.clear();
        }
        topBar.addItem(4, Strings.get(36), 2);
        topBar.addItem(3, Strings.get(553), 5);
        topBar.setWidth(WebClient.browserCanvas.getWidth());
        // The bar height is font height plus 10, plus 2 more on smartphones. For example, a 16 px
        // font gives 26, or 28 on a smartphone.
        int topBarHeight = StringUtils.fontHeight(layoutMode) + 10;
        if(AppConfig.isSmartPhone()) {
            topBarHeight += 2;
        }
        topBar.setHeight(topBarHeight);
        if(menuMode != 4 && menuMode != 0) {
            setTopBarMode(2);
        } else {
            setTopBarMode(0);
        }
        if(fullRebuild) {
	        if(AppConfig.isSmartPhone()) {
	            createKeyBar();
	        } else {
	            createCommandBar();
	        }
	        updateCommandBar();
        }
        canvasWidth = (short)WebClient.browserCanvas.getWidth();
        int canvasHeight = WebClient.browserCanvas.getHeight();
        if(!Constants.fullScreen) {
            // Outside full-screen mode the command bar height is taken off the renderer area, so
            // statusBar must already be non-null here.
            canvasHeight -= statusBar.getHeight();
        }
        this.canvasHeight = (short)canvasHeight;
        Page page = getActivePage();
        // In page mode the active page is closed and replaced by the page for the current mode
        // before the new top and height are applied.
        if(hasScreens()) {
            page.close();
            page = getPage(currentIndex);
        }
        if(page != null) {
            page.setTop(getContentHeight());
            // The page fills the area from the content top to the bottom of the renderer, so its
            // height is canvasHeight - getContentHeight().
            page.setHeight(this.canvasHeight - getContentHeight());
        }
        if(AppConfig.isSmartPhone()) {
	        // The tool panel is recreated on every rebuild. It is 12 px narrower than the canvas and
	        // 120 px tall, and the attribute set for 124 depends on full-screen mode.
	        toolPanel = new Renderer(this, 4, 9);
		     toolPanel.addIconKey(98, 4);
		     toolPanel.addIconKey(96, 13);
		     toolPanel.addIconKey(90, -104);
		     toolPanel.addIconKey(93, 45);
		     if(Constants.fullScreen) {
		         toolPanel.addIconKey(102, 124);
		     } else {
		         toolPanel.addIconKey(97, 124);
		     }
		     toolPanel.addIconKey(99, 6);
		     toolPanel.addIconKey(83, -100);
		     toolPanel.addIconKey(84, 14);
		     toolPanel.addIconKey(85, -127);
		     toolPanel.setWidth(WebClient.browserCanvas.getWidth() - 12);
		     toolPanel.setHeight(120);
        } else {
			toolPanel = new Renderer(this, 2, 9);
        }
        layoutBars(true);
        if(!fullRebuild) {
            // Only reposition the existing overlay buttons
            int width = WebClient.browserCanvas.getWidth();
            int height = WebClient.browserCanvas.getHeight();
            // Overlay buttons are squares one sixth of the canvas width. For example, width 240
            // gives 40 px buttons whose top edge on the bottom row is height - 1 - 40.
            int buttonSize = width / 6;
            if(touchableScrollControl != null) {
                touchableScrollControl.setBounds(0, 0, width, 3);
            }
            if(canvasLayer != null) {
                canvasLayer.setBounds(0, 0, width, height);
            }
            if(backButton != null) {
                // The back and reload buttons share the same bounds in the bottom-left corner.
                backButton.setBounds(2, height - 1 - buttonSize, buttonSize, buttonSize);
            }
            if(reloadPageButton != null) {
                reloadPageButton.setBounds(2, height - 1 - buttonSize, buttonSize, buttonSize);
            }
            if(menuButton != null) {
                menuButton.setBounds(width - 2 - buttonSize, height - 1 - buttonSize, buttonSize, buttonSize);
            }
            int sideX = width - 2 - buttonSize;
            // Side buttons are buttonSize square with a 12 px gap between them. For example, with
            // height 320 and buttonSize 40, the first starts at 160 - 6 - 40 - 20 = 94 and the
            // second at 94 + 12 + 40 = 146.
            int sideY = (height >> 1) - 6 - buttonSize - (buttonSize >> 1);
            if(scrollUpButton != null) {
                scrollUpButton.setBounds(sideX, sideY, buttonSize, buttonSize);
            }
            if(scrollDownButton != null) {
                scrollDownButton.setBounds(sideX, sideY + 12 + buttonSize, buttonSize, buttonSize);
            }
            if(readingModeButton != null) {
                // In the resize path every overlay button is null-checked, because each one exists
                // only if an earlier full rebuild created it for the current smartphone,
                // menuMode and side-button settings. Bounds use the same formulas as the full
                // rebuild, so the two paths must change together.
                int readingModeY = getHeight() - 1 - buttonSize - statusBar.getHeight();
                if(menuMode == 1) {
                    // In menuMode 1 the back and menu buttons occupy the bottom row at height - 1 -
                    // buttonSize, so the reading-mode button moves one row up. For example, with
                    // height 320 and buttonSize 40 it goes to 238 instead of sitting just above
                    // statusBar.
                    readingModeY = getHeight() - 2 - (buttonSize << 1);
                }
                readingModeButton.setBounds(2, readingModeY, buttonSize, buttonSize);
            }
        } else {
            int width = WebClient.browserCanvas.getWidth();
            int height = WebClient.browserCanvas.getHeight();
            touchableScrollControl = new Background();
            // A 3 px strip across the top of the canvas.
            touchableScrollControl.setBounds(0, 0, width, 3);
            touchableScrollControl.color = Constants.colors[18];
            layoutFloatingButton();
            if(AppConfig.isSmartPhone()) {
                if(canvasLayer == null) {
                    canvasLayer = new Action();
                    canvasLayer.setBounds(0, 0, width, height);
                    canvasLayer.init();
                }
                int baseColor = Constants.colors[422];
                int fillColor = StringUtils.blendColor(baseColor, 671088640);
                int sideFillColor = StringUtils.blendColor(baseColor, 16777216);
                int borderColor = StringUtils.blendColor(Constants.colors[418], 1677721600);
                int buttonSize = width / 6;
                if(menuMode == 1) {
                    canvasLayer.remove(backButton);
                    canvasLayer.remove(menuButton);
                    backButton = createIndicator(2, height - 1 - buttonSize, buttonSize, buttonSize, fillColor, borderColor, Strings.getImage(78), false);
                    reloadPageButton = createIndicator(2, height - 1 - buttonSize, buttonSize, buttonSize, fillColor, borderColor, Strings.getImage(82), false);
                    menuButton = createIndicator(width - 2 - buttonSize, height - 1 - buttonSize, buttonSize, buttonSize, fillColor, borderColor, Strings.getImage(87), false);
                    canvasLayer.add(backButton);
                    canvasLayer.add(menuButton);
                } else {
                    // Outside menuMode 1 these buttons are removed and nulled. A later full
                    // rebuild in menuMode 1 then creates them again, and the resize path skips
                    // them meanwhile.
                    canvasLayer.remove(backButton);
                    canvasLayer.remove(reloadPageButton);
                    canvasLayer.remove(menuButton);
                    backButton = null;
                    reloadPageButton = null;
                    menuButton = null;
                }
                int sideX = width - 2 - buttonSize;
                int sideY = (height >> 1) - 6 - buttonSize - (buttonSize >> 1);
                if(Constants.showSideButtons == 1) {
                    if(scrollUpButton == null) {
                        scrollUpButton = createIndicator(sideX, sideY, buttonSize, buttonSize, sideFillColor, borderColor, StringUtils.tintImage(Strings.getImage(101)), true);
                        scrollUpButton.show();
                    } else {
                        scrollUpButton.setBounds(sideX, sideY, buttonSize, buttonSize);
                    }
                    if(scrollDownButton == null) {
                        scrollDownButton = createIndicator(sideX, sideY + 12 + buttonSize, buttonSize, buttonSize, sideFillColor, borderColor, Strings.getImage(101), true);
                        scrollDownButton.show();
                    } else {
                        scrollDownButton.setBounds(sideX, sideY + 12 + buttonSize, buttonSize, buttonSize);
                    }
                    canvasLayer.add(scrollUpButton);
                    canvasLayer.add(scrollDownButton);
                } else {
                    // With side buttons turned off the pair is dropped and nulled, so turning them
                    // back on recreates them at the current size.
                    canvasLayer.remove(scrollUpButton);
                    canvasLayer.remove(scrollDownButton);
                    scrollUpButton = null;
                    scrollDownButton = null;
                }
                if(AppConfig.isSmartPhone()) {
                    int readingModeY = getHeight() - 1 - buttonSize - statusBar.getHeight();
                    if(menuMode == 1) {
                        readingModeY = getHeight() - 2 - (buttonSize << 1);
                    }
                    if(readingModeButton == null) {
                        Image image = Strings.getImage(103);
                        if(Constants.hasSoftKeys == 1) {
                            image = Strings.getImage(94);
                        }
                        readingModeButton = createIndicator(2, readingModeY, buttonSize, buttonSize, fillColor, borderColor, image, false);
                    } else {
                        readingModeButton.setBounds(2, readingModeY, buttonSize, buttonSize);
                    }
                    canvasLayer.add(readingModeButton);
                } else {
                    canvasLayer.remove(readingModeButton);
                    readingModeButton = null;
                }
            }
        }
        // Uses a third of the canvas height on screens taller than 220 px and half otherwise. For
        // example, 320 gives 106 and 208 gives 104.
        halfHeight = WebClient.browserCanvas.getHeight() > 220 ? WebClient.browserCanvas.getHeight() / 3 : WebClient.browserCanvas.getHeight() >> 1;
        // contentHeight takes the canvas height, the most a pushed screen may take.
        contentHeight = this.canvasHeight;
        layoutDirty = true;
        if(AppConfig.isSmartPhone()) {
            Analytics.getInstance().flush();
        }
    }

    public final void loadSettingsAndStart(boolean offline, boolean refresh)
    {
        try {
            Settings.get().reset();
            // The /data file is read only when Config is not loaded yet. Missing keys fall back:
            // "bid" keeps the built-in width value, browserType falls back to brand, and
            // browserMode falls back to "WWW".
            if(!Config.isLoaded()) {
                byte data[] = StringUtils.readFile("/data", WebClient.instance);
                browserHeader = AppConfig.get().getValue("m_ch", data);
                browserType = AppConfig.get().getValue("btype", data);
                browserMode = AppConfig.get().getValue("bmode", data);
                String bid = AppConfig.get().getValue("bid", data);
                if(bid != null) {
                    deviceScrWidthHeaderValue = bid;
                }
                if(browserType == null) {
                    browserType = brand;
                }
                if(browserMode == null) {
                    browserMode = "WWW";
                }
                Config.reload();
            }
            // The application property is decoded and applied over the loaded settings. If
            // decoding or applying throws, it is ignored and the earlier values stay.
            String propertyValue = WebClient.instance.getAppProperty(clientProperty);
            if(StringUtils.isNotEmpty(propertyValue)) {
                try {
                    byte decoded[] = StringUtils.decodeBytes(StringUtils.charsToBytes(propertyValue.toCharArray()));
                    AppConfig.get().apply(new String(decoded));
                } catch(Exception exception) { }
            }
            tabs = new Vector();
            setStage(3);
            // The waiting element is static and built only once, so later calls and other
            // instances reuse it.
            if(waitingPage == null) {
                waitingPage = Element.create();
                waitingPage.setKind(9);
                waitingPage.setSize(1);
                waitingPage.setUrl("ext:waiting");
                waitingPage.finish();
                waitingPage.openBlock();
                waitingPage.close();
                waitingPage.finish();
            }
            requestRepaint(2359418);
            StringUtils.attachCanvas(this, refresh);
            Keypad.reset();
            // The language is forced to "zh-cn" on every start, replacing any earlier value.
            Constants.localeCode = "zh-cn";
            deviceLangHeaderName = "zh-cn";
            // This path reloads pages through config and returns early, so config.setup and stage
            // 99 are skipped.
            if((offline || Constants.forceRefresh || getSettings().pages.size() < 2) && owner != null && owner.loadingScreen.errorCode != -1) {
                config.reset();
                config.loadPage(true, true);
                return;
            }
            if(AppConfig.isPremiumBuild()) {
                Event timeEvent;
                (timeEvent = new Event(null)).type = 7;
                timeEvent.start();
            }
            config.setup(false);
            setStage(99);
        } catch(Throwable throwable) { }
    }

    public static boolean isRightToLeftLanguage()
    {
        String languages[] = {
            "ar", "fa", "he"
        };

        // Matches by substring anywhere in the header, so "ar-sa" counts as a match. An empty
        // value gives false.
        if(StringUtils.isNotEmpty(deviceLangHeaderName)) {
            for(int i = 0; i < languages.length; i++) {
                if(deviceLangHeaderName.indexOf(languages[i]) != -1) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public void showNotify()
    {
        try {
            // eventState is reset to 2, no key pending, before refreshUi.
            eventState = 2;
            refreshUi();
            requestRepaint(2359418);
        } catch(Throwable throwable) { }
    }

    public void sizeChanged(int i, int j)
    {
        // The event counter is cleared before the layout is repositioned and the scroll position
        // reset.
        Event.count = 0;
        // false keeps the existing controls and command bar and only moves them to the new size.
        rebuildLayout(false);
        relayoutElement();
        requestRepaint(2359418);
    }

    public final void setStage(int i)
    {
        // Does nothing when there is no owner or loading screen, and the same holds for the two
        // setters below.
        if(owner != null && owner.loadingScreen != null) {
            owner.loadingScreen.setStatus(i);
        }
    }

    public final void setPendingRequest(Event event)
    {
        if(owner != null && owner.loadingScreen != null) {
            owner.loadingScreen.pendingLoad = event;
        }
    }

    public final void setDisplayMode(byte flag)
    {
        if(owner != null && owner.loadingScreen != null) {
            owner.loadingScreen.actionFlag = flag;
        }
    }

    /**
     * Name of the flag (StringUtils.isEnabled) that starts the browser offline; WebClient hands it to the
     * loading screen and to loadSettingsAndStart.
     */
    public static String offlineFlagName = "offline";

    /**
     * Version the saved settings belong to; WebClient compares it with Config.version.
     */
    public static String savedVersion = versionString;

    /**
     * Answers the byte count of the jar resource at path, or -1 when it is missing or shorter than
     * minLength. WebClient ends the MIDlet on a negative answer.
     */
    public final int loadResource(String path, int minLength)
    {
        byte data[] = StringUtils.readFile(path, WebClient.instance);
        return data == null || data.length < minLength ? -1 : data.length;
    }

    public final Page createView(Element element)
    {
        return openPage((byte)2, element, (byte)1);
    }

    public final void buildTabs() {
        try {
            if (tabs == null) {
                tabs = new Vector();
            } else {
                // Three or more tabs are kept as they are; fewer are cleared and the whole set is
                // rebuilt.
                if (tabs.size() >= 3) {
                    return;
                }
                tabs.removeAllElements();
            }
            tabMenu = new Menu(-124);
            Image navImage = Strings.getImage(9);
            String navUrl = "ext:lp:lp_navi";
            Element navElement = Element.create();
            navElement.flags |= 4;
            buildLinkPage(navElement);
            Object[] navTab = new Object[]{navUrl, navImage, navElement};
            tabs.addElement(navTab);
            // The menu value is the tab's index once sortTabs has put favourites second
            // and downloads third.
            tabMenu.addItem(Strings.get(272), (byte)(tabs.size() - 1));
            Image dlImage = Strings.getImage(77);
            Element dlElement;
            (dlElement = Element.create()).setUrl("ext:lp:lp_dw_manager");
            dlElement.flags |= 4;
            dlElement.setFlag(9);
            getActivePage();
            Handler downloadItem = new DownloadManager(this, (byte)0);
            downloadViewState = 0;
            downloadItem.attach(dlElement);
            dlElement.setHandler(downloadItem);
            Object[] dlTab = new Object[]{"ext:lp:lp_dw_manager", dlImage, dlElement};
            tabs.addElement(dlTab);
            tabMenu.addItem(Strings.get(297), (byte)2);
            Image favImage = Strings.getImage(10);
            String favUrl = "ext:lp:lp_favor";
            Element favElement = Element.create();
            favElement.flags |= 4;
            FavoStore favStore;
            (favStore = new FavoStore(this, null, 4)).attach(favElement);
            favElement.setHandler(favStore);
            Object[] favTab = new Object[]{favUrl, favImage, favElement};
            tabs.addElement(favTab);
            tabMenu.addItem(Strings.get(1), (byte)1);
            // Any exception ends the build silently, leaving the tabs that were added
            // so far.
            sortTabs();
        } catch (Exception ex) {
        }
    }
    
    public final void sortTabs() {
        // The order is padded to at least 5, so while there are fewer than five tabs the lengths
        // never match and the sort reruns on every call.
        if (tabOrder == null || tabOrder.length != tabs.size()) {
            // navigation tab first, favourites second, the rest keep their order
            Vector sorted = new Vector();
            for (int i = 0; i < tabs.size(); ++i) {
                Object[] tab;
                String key = (String)(tab = (Object[])tabs.elementAt(i))[0];
                if ("ext:lp:lp_navi".equals(key)) {
                    sorted.insertElementAt(tab, 0);
                } else if ("ext:lp:lp_favor".equals(key)) {
                    // Inserting at 1 needs one element already in sorted, or Vector throws
                    // ArrayIndexOutOfBoundsException; buildTabs adds navigation first, so its
                    // order meets this.
                    sorted.insertElementAt(tab, 1);
                } else {
                    sorted.addElement(tab);
                }
            }
            // The tab list is replaced by a new Vector, so the start page must be pointed at it again
            // or it keeps the old order.
            tabs = sorted;
            if (startPage != null) {
                startPage.tabs = tabs;
            }
            // The entries run 0..n-1, e.g. 3 tabs give {0, 1, 2, 3, 4}.
            tabOrder = new byte[Math.max(tabs.size(), 5)];
            for (int i = 0; i < tabOrder.length; ++i) {
                tabOrder[i] = (byte)i;
            }
        }
    }
    
    /**
     * The start page is created once; every call resets its position to 0.
     */
    public final Element getStartPage() {
        if (startPage == null) {
            startPage = Element.create(2, 4);
            startPage.setFlag(9);
            startPage.setUrl("ext:startpage");
            startPage.setTitle(Strings.get(0));
            buildTabs();
            startPage.tabs = tabs;
            // Assigning replaces any flags set by create.
            startPage.flags = 1;
        }
        startPage.position = 0;
        return startPage;
    }
    
    public final void updateFavorPage(boolean reload) {
        int size = tabs.size();
        String favKey = "ext:lp:lp_favor";
        int i = 0;
        while (i < size) {
            Object[] tab;
            // Only the first favourites tab holding an element is used; if that element has no
            // attachment nothing is refreshed.
            if (favKey.equals((String)(tab = (Object[])tabs.elementAt(i))[0]) && tab[2] != null) {
                Element element;
                if ((element = (Element)tab[2]).attachment != null) {
                    FavoStore favor = (FavoStore)element.attachment;
                    if (reload) {
                        FavoStore.reloadAll();
                    }
                    favor.refresh();
                }
                return;
            }
            ++i;
        }
    }
    
    /**
     * Returns the index of the tab named name, or -1 when there is none or element is null; name
     * must not be null.
     */
    public final int setTabPage(String name, Element element) {
        if (element == null) {
            return -1;
        }
        int size = tabs.size();
        int index = -1;
        Object[] found = null;
        for (int i = 0; i < size; ++i) {
            Object[] tab;
            if (name.equals((String)(tab = (Object[])tabs.elementAt(i))[0])) {
                found = tab;
                index = i;
                break;
            }
        }
        // The element is swapped in only when the tab already holds a different one, which is
        // released first; an empty slot stays empty.
        if (found != null && found[2] != null && element != found[2]) {
            ((Element)found[2]).release();
            found[2] = null;
            found[2] = element;
            element.setFlag(9);
        }
        return index;
    }
    
    private void buildMenu() {
        Menu menu;
        addMenuItems(menu = new Menu(1), new int[] { 35, 42, 38, 44, 34, 54, 40, 101, 39 });
        showMenu(menu, (Element) null);
        requestRepaint(2359418);
    }
    
    /**
     * The toolbar menu is built once and reused; only its style, alignment and position change per
     * call.
     */
    private void layoutToolbar(boolean showHint) {
        if (windowMenu == null) {
            windowMenu = new Menu(4);
            addMenuItems(windowMenu, new int[] { 23, 24, 25 });
            windowMenu.horizontal = true;
        }
        windowMenu.style = layoutMode;
        windowMenu.show();
        int size = entries.size();
        short width = screenWidth;
        int span;
        int parts;
        if (size == 2) {
            span = width - 4;
            parts = 2;
        } else {
            span = 3 * (width - 4);
            parts = size * 3 + 3;
        }
        // Worked example, width 240 with 3 pages: span 708, parts 12, step 59, so the current page
        // gets 236 - 2*59 = 118 and each other page 59; with 2 pages step is 118 and each gets
        // 118.
        int step = span / parts;
        contentWidth = width - 4 - step * (size - 1);
        // The current page's slot starts two pixels in and sits after currentIndex narrow slots,
        // e.g. index 2 with step 59 gives 120.
        contentLeft = 0 + currentIndex * step + 2;
        int count = entries.size();
        int align = 0;
        int x = contentLeft + 2;
        // Pages in the left half anchor the toolbar at their left edge, the middle one of an odd
        // count centres it on the screen, and pages in the right half align it to their right
        // edge; with 4 pages, indices 0 and 1 go left and 2 and 3 go right.
        if (currentIndex >= count / 2) {
            int center;
            if (count % 2 == 1 && currentIndex == count / 2) {
                align = 1;
                center = (screenWidth - windowMenu.width) / 2;
            } else {
                align = 2;
                center = contentLeft + contentWidth - windowMenu.width;
            }
            x = center;
        }
        windowMenu.alignment = (byte)align;
        showMenuAt(windowMenu, x, 0 + topOffset + 2);
        // The hint appears only while promptCount is not positive, and the increment stops it from
        // showing again.
        if (showHint && Constants.promptCount <= 0) {
            showMessage(Strings.get(537), (Displayable) null);
            Constants.promptCount++;
        }
        requestRepaint(2359418);
    }
    
    /**
     * A null menu is ignored, and ids without a case here add nothing.
     */
    private static void addMenuItems(Menu menu, int[] ids) {
        if (menu == null) {
            return;
        }
        for (int i = 0; i < ids.length; ++i) {
            switch (ids[i]) {
                case 23: {
                    menu.addItem(Strings.get(288), 23);
                    break;
                }
                case 13: {
                    menu.addItem(Strings.get(292), 13);
                    break;
                }
                case 6: {
                    menu.addItem(Strings.get(423), 6);
                    break;
                }
                case 28: {
                    menu.addItem(Strings.get(289), 28);
                    break;
                }
                case 99: {
                    menu.addItem(Strings.get(421), 99);
                    break;
                }
                case 25: {
                    menu.addItem(Strings.get(306), 25);
                    break;
                }
                case 24: {
                    menu.addItem(Strings.get(308), 24);
                    break;
                }
                case 101: {
                    menu.addItem(Strings.get(57), 101);
                    break;
                }
                case 30: {
                    Menu sub;
                    (sub = menu.addSubMenu(Strings.get(524), 0)).addItem(Strings.get(321), 89);
                    sub.addItem(Strings.get(295), 90);
                    sub.addItem(Strings.get(296), 91);
                    break;
                }
                case 84: {
                    menu.addItem(Strings.get(317), 84);
                    break;
                }
                case 86: {
                    menu.addItem(Strings.get(320), 86);
                    break;
                }
                case 87: {
                    menu.addItem(Strings.get(319), 87);
                    break;
                }
                case 85: {
                    menu.addItem(Strings.get(318), 85);
                    break;
                }
                case 36: {
                    menu.addItem(Strings.get(300), 36);
                    break;
                }
                case 40: {
                    Menu sub;
                    (sub = menu.addSubMenu(Strings.get(443), 40)).addItem(Strings.get(293), 41);
                    sub.addItem(Strings.get(304), 81);
                    break;
                }
                case 5: {
                    addOpenPagesItems(menu);
                    break;
                }
                case 82: {
                    menu.addItem(Strings.get(290), 82);
                    break;
                }
                case 83: {
                    menu.addItem(Strings.get(316), 83);
                    break;
                }
                case 33: {
                    menu.addItem(Strings.get(74), 33);
                    break;
                }
                case 39: {
                    menu.addItem(Strings.get(501), 39);
                    break;
                }
                case 54: {
                    menu.addItem(Strings.get(577), 54);
                    break;
                }
                case 64: {
                    menu.addItem(Strings.get(621), 64);
                    break;
                }
                case 38: {
                    menu.addItem(Strings.get(69), 38);
                    break;
                }
                case 34: {
                    menu.addItem(Strings.get(298), 34);
                    break;
                }
                case 47: {
                    Menu sub;
                    (sub = menu.addSubMenu(Strings.get(281), -1)).addItem(Strings.get(302), 47);
                    sub.addItem(Strings.get(303), 48);
                    break;
                }
                case 60: {
                    // These entries exist only in debug builds.
                    if (AppConfig.isDebugBuild()) {
                        Menu sub;
                        (sub = menu.addSubMenu(Strings.get(307), -1)).addItem(Strings.get(307), 61);
                        sub.addItem(Strings.get(303), 48);
                        break;
                    }
                    break;
                }
                case 42: {
                    // The label reflects fullscreen state at build time, so the menu must be
                    // rebuilt to show a change.
                    menu.addItem(Strings.get(isFullscreen() ? 529 : 528), 42);
                    break;
                }
                case 95: {
                    menu.addItem(Strings.get(322), 95);
                    break;
                }
                case 32:
                case 63: {
                    Menu sub;
                    (sub = menu.addSubMenu(Strings.get(491), -1)).addItem(Strings.get(314), 31);
                    sub.addItem(Strings.get(315), 63);
                    break;
                }
                case 35: {
                    menu.addItem(Strings.get(299), 35);
                    break;
                }
                case 44: {
                    menu.addItem(Strings.get(642), 44);
                    break;
                }
            }
        }
    }
    
    public static void addOpenPagesItems(Menu menu) {
        try {
            Config settings;
            Vector savedPages;
            // Settings come from WebClient.browserCanvas, not from this instance; any exception
            // leaves the menu partly built.
            if ((savedPages = (settings = WebClient.browserCanvas.getSettings()).savedPages) == null || savedPages.size() == 0) {
                menu.addItem(Strings.get(553), 5);
            } else {
                Menu sub = menu.addSubMenu(Strings.get(39), 0);
                int activeIndex;
                // the active page is listed first
                if ((activeIndex = settings.getCurrentIndex()) >= 0) {
                    addPageMenuItem(savedPages, sub, activeIndex);
                }
                for (int i = 0; i < savedPages.size(); ++i) {
                    if (activeIndex != i) {
                        addPageMenuItem(savedPages, sub, i);
                    }
                }
                sub.addItem(Strings.get(553), 5);
            }
        } catch (Exception ex) {
        }
    }
    
    /**
     * Entries here hold the label at 0 and an icon Image at 2.
     */
    private static void addPageMenuItem(Vector items, Menu menu, int index) {
        Object[] tab;
        menu.addIconItem((String)(tab = (Object[])items.elementAt(index))[0], 51, (Image)tab[2]);
    }
    
    private void buildRootMenu() {
        rootMenu = new Menu(0);
        Menu openMenu;
        (openMenu = rootMenu.addSubMenu(Strings.get(107), 0)).addItem(Strings.get(0), 1);
        openMenu.addItem(Strings.get(1), 4);
        openMenu.addItem(Strings.get(502), 2);
        openMenu.addItem(Strings.get(276), 5);
        openMenu.addItem(Strings.get(309), 8);
        if (AppConfig.isDebugBuild()) {
            openMenu.addItem(Strings.get(622), 71);
        }
        Menu windowsMenu;
        (windowsMenu = rootMenu.addSubMenu(Strings.get(487), 0)).addItem(Strings.get(288), 23);
        windowsMenu.addItem(Strings.get(289), 28);
        windowsMenu.addItem(Strings.get(488), 21);
        windowsMenu.addItem(Strings.get(489), 22);
        windowsMenu.addItem(Strings.get(490), 24);
        windowsMenu.addItem(Strings.get(306), 25);
        Menu navigationMenu;
        (navigationMenu = rootMenu.addSubMenu(Strings.get(272), 0)).addItem(Strings.get(292), 13);
        navigationMenu.addItem(Strings.get(279), 11);
        navigationMenu.addItem(Strings.get(280), 12);
        navigationMenu.addItem(Strings.get(277), 14);
        navigationMenu.addItem(Strings.get(343), 102);
        Menu toolsMenu;
        Menu copyMenu;
        (copyMenu = (toolsMenu = rootMenu.addSubMenu(Strings.get(273), 0)).addSubMenu(Strings.get(294), 0)).addItem(Strings.get(321), 89);
        copyMenu.addItem(Strings.get(295), 90);
        copyMenu.addItem(Strings.get(296), 91);
        Menu shareMenu;
        (shareMenu = toolsMenu.addSubMenu(Strings.get(491), 0)).addItem(Strings.get(314), 31);
        shareMenu.addItem(Strings.get(315), 63);
        Menu smsCallMenu;
        (smsCallMenu = toolsMenu.addSubMenu(Strings.get(443), 0)).addItem(Strings.get(293), 41);
        smsCallMenu.addItem(Strings.get(304), 81);
        toolsMenu.addItem(Strings.get(298), 34);
        toolsMenu.addItem(Strings.get(69), 38);
        toolsMenu.addItem(Strings.get(299), 35);
        toolsMenu.addItem(Strings.get(74), 33);
        toolsMenu.addItem(Strings.get(isFullscreen() ? 529 : 528), 42);
        Menu cacheZoomMenu = rootMenu.addSubMenu(Strings.get(493), 0);
        if (AppConfig.isDebugBuild()) {
            cacheZoomMenu.addItem(Strings.get(297), 45);
            cacheZoomMenu.addItem(Strings.get(492), 44);
        }
        Menu cacheMenu;
        (cacheMenu = cacheZoomMenu.addSubMenu(Strings.get(281), 0)).addItem(Strings.get(494), 47);
        cacheMenu.addItem(Strings.get(495), 48);
        cacheZoomMenu.addItem(Strings.get(300), 36);
        if (AppConfig.isDebugBuild()) {
            Menu nightModeMenu;
            (nightModeMenu = cacheZoomMenu.addSubMenu(Strings.get(307), 0)).addItem(Strings.get(307), 61);
            nightModeMenu.addItem(Strings.get(495), 48);
            cacheZoomMenu.addItem(Strings.get(621), 64);
        }
        Menu pageMenu;
        (pageMenu = rootMenu.addSubMenu(Strings.get(496), 0)).addItem(Strings.get(282), -100);
        Menu screenMenu;
        (screenMenu = pageMenu.addSubMenu(Strings.get(503), 0)).addItem(Strings.get(706), 67);
        screenMenu.addItem(Strings.get(707), 68);
        screenMenu.addItem(Strings.get(47), 6);
        screenMenu.addItem(Strings.get(504), 66);
        if (AppConfig.isLargeScreen()) {
            Menu brightnessMenu;
            (brightnessMenu = pageMenu.addSubMenu(Strings.get(399), 0)).addItem(Strings.get(400), 75);
            brightnessMenu.addItem(Strings.get(401), 76);
            brightnessMenu.addItem(Strings.get(402), 77);
            brightnessMenu.addItem(Strings.get(403), 78);
            brightnessMenu.addItem(Strings.get(404), 79);
        }
        Menu operatingModeMenu;
        (operatingModeMenu = pageMenu.addSubMenu(Strings.get(310), 0)).addItem(Strings.get(311), 72);
        operatingModeMenu.addItem(Strings.get(312), 73);
        Menu themesMenu;
        (themesMenu = pageMenu.addSubMenu(Strings.get(497), 0)).addItem(Strings.get(498), 56);
        themesMenu.addItem(Strings.get(499), 57);
        themesMenu.addItem(Strings.get(500), 58);
        pageMenu.addItem(Strings.get(552), -103);
        Menu helpMenu;
        (helpMenu = rootMenu.addSubMenu(Strings.get(2), 0)).addItem(Strings.get(57), 101);
        helpMenu.addItem(Strings.get(577), 54);
        helpMenu.addItem(Strings.get(501), 39);
        helpMenu.addItem(Strings.get(313), 7);
        helpMenu.addItem(Strings.get(505), 10);
        helpMenu.addItem(Strings.get(506), 9);
        helpMenu.addItem(Strings.get(322), 95);
        rootMenu.addItem(Strings.get(274), -127);
        // The root menu and pendingMenu are the same instance.
        pendingMenu = rootMenu;
    }

    private final void updateDisplayMode() {
        if (layoutMode != StringUtils.menuStyle) {
            // The start page is marked for reopening only when the style changes after the first
            // assignment, not on first setup.
            if (layoutMode != -1) {
                reopenStartPage = 1;
            }
            layoutMode = StringUtils.menuStyle;
        }
        fontStyle = StringUtils.fontStyle;
        // Five pixels of padding are added to the style's item height.
        tabStripHeight = (short)(StringUtils.fontHeight(layoutMode) + 5);
        // Touch screens map to 1 when compact and 4 otherwise; other screens map to 2 when compact
        // and 0 otherwise.
        menuMode = (byte)(AppConfig.isSmartPhone() ? (Constants.compactLayout ? 1 : 4) : (Constants.compactLayout ? 2 : 0));
    }
    
    public final void markLayoutDirty() {
        layoutDirty = true;
    }
    
    private void layoutBars(boolean force) {
        // Runs only when marked dirty or forced; the dirty flag is cleared before layout so a re-mark
        // during layout is kept.
        if (!layoutDirty && !force) {
            return;
        }
        layoutDirty = false;
        int offset = 0;
        if (layoutState == 0) {
            offset = 0 + topOffset;
        }
        if (topBar.state == 0) {
            topBar.layout();
            topBar.setAlignment(0);
            topBar.setY(offset);
        }
        if (statusBar.state == 0) {
            statusBar.layout();
            statusBar.setAlignment(0);
            statusBar.setY(WebClient.browserCanvas.getHeight() - statusBar.getHeight());
        }
        if (toolPanel.state == 0) {
            int top;
            int margin;
            // Both branches put the view's top at status top - height - 3, e.g. status top 300 and
            // height 40 give 257.
            if (AppConfig.isSmartPhone()) {
                toolPanel.setAlignment(6);
                top = statusBar.getTop();
                margin = 3 + toolPanel.getHeight();
            } else {
                toolPanel.setAlignment(6);
                top = statusBar.getTop() - toolPanel.getHeight();
                margin = 3;
            }
            toolPanel.setY(top - margin);
            toolPanel.layout();
        }
        int height = WebClient.browserCanvas.getHeight();
        // The status bar height is taken off only in the non-compact modes 0 and 4.
        if (statusBar.state == 0 && (menuMode == 0 || menuMode == 4)) {
            height -= statusBar.getHeight();
        }
        canvasHeight = (short)height;
        Page page;
        if ((page = getActivePage()) != null) {
            page.setWidth(Math.min(canvasWidth, page.maxWidth));
            page.layout();
        }
        if (hasScreens()) {
            Page top;
            int y;
            // A kind 1 screen is centred on touch screens, else placed 4 pixels above the status
            // bar, e.g. height 320, screen 100, status bar 20 give y 196; other kinds fill from
            // the top.
            if ((top = (Page)pageHistory.peek()).kind == 1) {
                top.setFlags(4);
                if (AppConfig.isSmartPhone()) {
                    y = (getHeight() - top.height) / 2;
                } else {
                    y = getHeight() - top.height - statusBar.getHeight() - 4;
                }
            } else {
                top.setFlags(0);
                y = 0;
            }
            top.setTop(y);
            top.layout();
        }
        if (isKeyPanelShown()) {
            KeyCodes keys;
            (keys = KeyCodes.get()).page.setFlags(6);
            keys.page.setTop(keys.browser.statusBar.getTop() - keys.page.height - 3);
            keys.page.layout();
        }
    }
    
    public final Page newPage() {
        return openPage((byte)1, null, (byte)0);
    }

    /**
     * Opens a page of the given kind and appends it; flag 1 leaves the current page showing, flag
     * 4 reuses the last page when eight are open.
     */
    Page openPage(byte kind, Element element, byte flags) {
        getActivePage();
        int size;
        // at most eight pages; flag 4 reuses the last one instead
        if ((size = entries.size()) >= 8 && !StringUtils.hasFlag(flags, 4)) {
            if (kind != 2) {
                showTitledDialog(null, new String[] { Strings.get(100) + 8 });
            }
            return null;
        }
        int index = size;
        Page page;
        if (size >= 8 && StringUtils.hasFlag(flags, 4)) {
            page = (Page)entries.elementAt(size - 1);
            switchToPage(index = size - 1);
        } else {
            page = new Page(this);
            // A window's left soft key opens the options menu.
            page.leftKey = rootMenuButton;
            switch (kind) {
                // Kinds 0 and 3 use waitingPage and ignore element; kind 1 uses the start page;
                // kind 2 uses element; any other kind gets no source.
                case 3:
                case 0: {
                    page.setSource(waitingPage);
                    break;
                }
                case 1: {
                    page.setSource(getStartPage());
                    break;
                }
                case 2: {
                    page.setSource(element);
                    break;
                }
            }
            entries.insertElementAt(page, size);
        }
        if (!StringUtils.hasFlag(flags, 1)) {
            switchToPage(index);
        }
        return page;
    }
    
    public final void addPage(Page page) {
        int size = entries.size();
        entries.insertElementAt(page, size);
        switchToPage(size);
    }
    
    /**
     * The page passed on is null when eight pages are already open.
     */
    private Page openUrlPage(String url) {
        Page page = openPage((byte)0, waitingPage, (byte)0);
        int index = 0;
        if (url != null && StringUtils.isNotBlank(url)) {
            index = 1;
        }
        displayUrl(url, index, 11, page);
        return page;
    }
    
    /**
     * Opens a page on waitingPage without switching to it; returns null when eight pages are
     * open.
     */
    public final Page newBlankPage() {
        return openPage((byte)0, null, (byte)1);
    }
    
    /**
     * kind is passed to openPage as its flags, so 1 opens in the background and 4 reuses the last
     * page at the limit.
     */
    private void openLink(byte kind) {
        Page page;
        if ((page = getActivePage()) == null) {
            return;
        }
        Element element;
        if ((element = page.getRootElement()) == null) {
            return;
        }
        if (element.tabs != null) {
            // the start page: the item is the shown tab's
            element = (Element) ((Object[]) element.tabs.elementAt(element.position))[2];
        }
        byte[] bytes;
        if ((bytes = element.getFocusedRecord()) == null || !Element.isCommandKey(bytes[0])) {
            return;
        }
        if (bytes[0] == Element.LINK && !StringUtils.isValid(Element.resolve(element.baseUrl, Entry.decode(bytes, Element.defaultEncoding, 0)))) {
            return;
        }
        Page target;
        // The page is opened before the handler runs; if neither the handler nor the button branch
        // uses it, it stays open on waitingPage.
        if ((target = openPage((byte)0, null, kind)) == null) {
            return;
        }
        if (element.handler.handle(target, bytes)) {
            return;
        }
        if (bytes[0] == Element.BUTTON) {
            String s = (String)config.resolve(false, element, bytes, null)[1];
            int index = 0;
            if (s != null && StringUtils.isNotBlank(s)) {
                index = 1;
            }
            displayUrl(s, index, 10, target);
        }
    }

    public final void closeCurrentPage() {
        removePage(getActivePage(), true);
    }
    
    /**
     * Closes the page at index; ignored when out of range or when it is the only page.
     */
    public final void closePageAt(int index) {
        if (index >= 0 && index < entries.size() && entries.size() != 1) {
            removePage((Page)entries.elementAt(index), true);
        }
    }
    
    public final void closePage(Page page) {
        removePage(page, true);
    }
    
    public final void removePage(Page page, boolean showCurrent) {
        // The page is taken out of pageHistory wherever it stands; only a kind 1 screen resets the
        // overlay state.
        if (hasScreens() && pageHistory.removeElement(page) && page.kind == 1) {
            popupMode = 0;
            renderDone = false;
        }
        int index;
        if ((index = entries.indexOf(page)) != -1) {
            // The last remaining page is never removed; this return also skips the release and the
            // switch below.
            if (entries.size() < 2) {
                return;
            }
            entries.removeElementAt(index);
            // Keeps currentIndex on the same page or clamps it to the new end, e.g. 4 pages with
            // current 3: removing index 0 gives 2, removing index 3 gives 2 as well; removing the
            // current page otherwise lets the next one take its index.
            if (index < currentIndex) {
                currentIndex = (byte)(currentIndex - 1);
            } else if (currentIndex >= entries.size()) {
                currentIndex = (byte)(entries.size() - 1);
            }
        }
        // The page in downloadView is not released here; only downloadViewState changes, and only
        // if it was set.
        if (page == downloadView) {
            if (downloadViewState != -1) {
                downloadViewState = 1;
            }
        } else {
            if (page != null) {
                page.release();
            }
        }
        if (showCurrent) {
            switchToPage(currentIndex);
        }
    }

    public Dialog editCommand;

    private void closeOtherPages() {
        if (entries.size() <= 1) {
            return;
        }
        // Runs from the highest index down, skipping the current one.
        for (int i = entries.size() - 1; i >= 0; --i) {
            if (i == currentIndex) continue;
            closePageAt(i);
        }
        HintManager.showHint();   // the last hint shown counted two windows
    }

    /**
     * A blank active page is closed first. The new page is appended at the end and shown, then
     * `closeOtherPages` runs.
     */
    private void pushNewPage() {
        if (!getActivePage().hasContent()) {
            closeCurrentPage();
        }
        Page page = new Page(this);
        page.setSource(getStartPage());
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
        return getPage(currentIndex);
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
        return getPage(currentIndex);
    }

    private void showNextPage() {
        switchToPage(neighbourPageIndex(1));
    }

    private void showPreviousPage() {
        switchToPage(neighbourPageIndex(-1));
    }

    public final void switchToPage(int index) {
        // Out-of-range indices are ignored and leave the current page unchanged.
        if (index < 0 || index > entries.size() - 1) {
            return;
        }
        // `currentIndex` is a byte, so indices of 128 and above would wrap negative. It is set
        // before `getActivePage` so `deactivate` and `showHelpHint` act on the newly chosen page.
        currentIndex = (byte)index;
        layoutDirty = true;
        getActivePage().deactivate();
        showHelpHint(getActivePage());
        if (entries.size() > 1) {
            HintManager.showHint();
        }
    }

    public final void performClipboardAction(int action) {
        String text = null;
        Element focused = getActivePage().getRootElement();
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
                int maxChars = AppConfig.get().maxLength(text.length() + 1024);
                TextBox tb = new TextBox(Strings.get(69), text, maxChars, TextField.ANY);
                tb.addCommand(new Dialog(Strings.get(70), (short) 607));
                tb.addCommand(new Dialog(Strings.get(73), (short) 608, Command.CANCEL, 3));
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

    public final void drawScreen(Graphics2 g) {
        // Must be captured first. `frameTime` and the 30 ms pacing in `finishRender` both measure
        // from this instant.
        frameStartTime = System.currentTimeMillis();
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
            if (StringUtils.hasFlag(modeFlags, 2)) {
                KeyEventDispatcher.getInstance().render(g);
                return;
            }
            // The page is painted with the clip set to the whole canvas and the translation at
            // zero. The previous clip and translation are restored afterwards, so overlays painted
            // later keep their own.
            if (!this.hasScreens()) {
                if (redraw != 0) {
                    g.saveClip();
                    g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
                    int translateX = g.translateX;
                    int translateY = g.translateY;
                    g.setTranslation(0, 0);
                    page.paint(g, redraw);
                    g.setTranslation(translateX, translateY);
                    g.restoreClip();
                    this.frameTime = (short) (System.currentTimeMillis() - frameStartTime);
                }
                pageDirty = page.dirty;
                this.paintTopBarAndPanel(g);
                this.paintTabs(g);   // after the top bar, which a focused strip covers in layout state 2
            }
            if (this.hasScreens()) {
                // A page in state 1 forces the full mask and clears `renderDone`, so the bottom
                // bar is drawn again.
                if (page.state == 1) {
                    redraw = 2359418;
                    this.paintTabs(g);
                    this.paintTopBarAndPanel(g);
                    if (page.overlay != null) {
                        page.overlay.layout();
                        page.overlay.paint(g, 112);
                    }
                    this.paintOverlay(g);
                    renderDone = false;
                }
                if (BrowserCanvas.isPromptShown() && !renderDone) {
                    if (page.parent != null) {
                        page.parent.paint(g, redraw);   // once more, without the menu that opened the dialog, then dimmed
                    }
                    int height = this.getHeight();
                    // The bar sits above the status bar unless the status bar is hidden.
                    if (!AppConfig.isStatusBarHidden()) {
                        height -= this.statusBar.getHeight();
                    }
                    Stats.drawDim(g, 0, this.getWidth(), height, false);
                    renderDone = true;
                }
                page.paint(g, redraw);
            }
            Stats.getInstance().draw(g, pageDirty);
            if (this.infoBar != null) {
                this.infoBar.render(g);
            }
            NetworkChecker.getInstance().paint(g);
            if (this.cursor != null) {
                this.cursor.paint(g);
            }
            if (!BrowserCanvas.isPromptShown() || !AppConfig.isStatusBarHidden()) {
                this.paintOverlay(g);
            }
            Page current = this.getActivePage();
            if (this.canvasLayer != null && current != null) {
                if (StringUtils.hasFlag(redraw, 64)) {
                    this.canvasLayer.paintAll(g);
                } else {
                    Element element = current.getRootElement();
                    for (int i = 0; i < this.canvasLayer.count(); i++) {
                        Action layer = this.canvasLayer.get(i);
                        int offsetX = Element.originX() - element.scrollX;
                        int offsetY = Element.originY() - element.scrollY;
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
            this.frameRegions.removeAllElements();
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
            if (BrowserCanvas.isKeyPanelShown()) {
                KeyCodes bar = KeyCodes.getInstance();
                bar.page.paint(g, 2359418);
                g.setColor(StringUtils.toColor(Constants.colors[324]));
                g.drawRect(bar.page.x - 1, bar.page.top - 1, bar.page.width + 2, bar.page.height + 2, 1);
                g.setColor(StringUtils.toColor(Constants.colors[428]));
                g.drawLine(bar.page.x + 1, bar.page.top, bar.page.x + bar.page.width - 2, bar.page.top);
                g.endLayer();
            }
            // The overlay moves one step per frame: SHOW is drawn at `overlayTop`, then becomes
            // ACTIVE with the offset reset. ACTIVE is drawn at the top. HIDE clears the state and
            // the message lines.
            if (overlayState != 0) {
                byte state = overlayState;
                try {
                    int left = overlayBounds[0];
                    int top = this.overlayTop;
                    if (state == STATE_ACTIVE) {
                        top = 0;
                    }
                    g.beginLayer();
                    g.saveClip();
                    int[] palette = Constants.colors;
                    // The clip is 5 px taller than the box so the separator line at `top +
                    // overlayBounds[3]` stays visible.
                    g.setClip(overlayBounds[0], overlayBounds[1], overlayBounds[2], overlayBounds[3] + 5);
                    int boxTop = top;
                    g.fillGradient(palette, left, top, overlayBounds[2], overlayBounds[3], 190, 3);
                    g.setColor(palette[194]);
                    g.drawLine(left + 1, top + overlayBounds[3], left + overlayBounds[2] - 2, top + overlayBounds[3]);
                    g.setColor(palette[195]);
                    g.setFont(this.fontStyle);
                    int lineHeight = StringUtils.fontHeight(this.fontStyle);
                    if (messageLines.length > 1) {
                        for (int i = 0; i < messageLines.length; i++) {
                            g.drawString(new String(messageLines[i]), left + 2, top, overlayBounds[2] - 4, lineHeight + 2, 1, 2, false, 1);
                            top += lineHeight + 2;
                        }
                    } else {
                        g.drawString(new String(messageLines[0]), left + 2, top, overlayBounds[2] - 4, lineHeight + 2, 2, 2, false, 1);
                    }
                    this.drawTiled(g, left, boxTop, overlayBounds[2], overlayBounds[3] + 1);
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
                        this.requestRepaint(2359418);
                    }
                    if (state == OVERLAY_SHOW) {
                        this.overlayTop = 0;
                        overlayState = STATE_ACTIVE;
                    }
                    if (state == OVERLAY_HIDE) {
                        overlayState = 0;
                        this.cancelOverlayTimer();
                        messageLines = null;
                    }
                    // While active, every frame schedules another `CanvasTask` 4000 ms out, so the
                    // dismiss is counted from the latest paint.
                    if (state == STATE_ACTIVE && overlayTimer != null) {
                        overlayTimer.schedule(new CanvasTask(1, this), 4000L);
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
        // painting took 12 ms since `frameStartTime`, the thread sleeps 18 ms.
        if ((this.eventState != 2 || this.redrawFlags != 0) && (elapsed = (int)(System.currentTimeMillis() - frameStartTime)) < 30) {
            StringUtils.sleep(30 - elapsed);
        }
        // A key queued by `processKey` during the frame is handled only here, after painting.
        // Repeats (state 1) go to `NetworkChecker` when connected, otherwise to the menus and then
        // the page. A queued press (state 0) goes to the page only when not connected.
        if (this.eventState != 2) {
            try {
                if (NetworkChecker.isActive()) {
                    if (this.isEventPending()) {
                        NetworkChecker.getInstance().handleKey(this.pendingKeyCode, 1);
                    }
                } else if (this.isEventPending()) {
                    int rawKey = this.pendingKeyCode;
                    try {
                        if (!this.handleMenuKey(rawKey, 0)) {
                            this.dispatchToPage(this.adjustKeyCode(rawKey), rawKey, 1);
                        }
                    }
                    catch (Exception exception) {
                    }
                } else {
                    this.dispatchToPage(this.pendingKeyCode, this.pendingKeyCode, 0);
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
        this.pendingKeyCode = key;
        this.eventState = (byte)state;
        ++this.eventCount;
    }

    /**
     * Passes state 2, which `processKey` treats as a release.
     */
    public final void handleKeyRelease(int keyCode) {
        this.processKey(keyCode, 2);
    }

    /**
     * Passes state 1, which `processKey` treats as a repeat.
     */
    public final void handleKeyRepeat(int keyCode) {
        this.processKey(keyCode, 1);
    }

    /**
     * Handlers are tried in a fixed order: keypad, the key panel, the page and menu key
     * handlers, the active cursor menu, `NetworkChecker`, and finally the page. The first one that
     * takes the key ends the event.
     */
    private void processKey(int keyCode, int action) {
        if (action == 0) {
            heldKeyCode = keyCode;
            // Highlights the soft key position while it is held: left 0, middle (the fire key) 1, right
            // 2. `finishKeyEvent` releases the slot, which runs its key.
            if (KeyCodes.isSoftKey(keyCode) && !Constants.isLocked && this.statusBar != null && this.statusBar.mode == 0) {
                if (KeyCodes.isLeftSoftKey(keyCode)) {
                    this.statusBar.pressSlot(0);
                } else if (KeyCodes.isRightSoftKey(keyCode)) {
                    this.statusBar.pressSlot(2);
                } else if (keyCode == FIRE) {
                    this.statusBar.pressSlot(1);
                }
                this.requestRepaint(8);
            }
            if (Keypad.armed && !NetworkChecker.isActive() && !BrowserCanvas.isMenuShown() && Keypad.matches(keyCode)) {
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
            if (Keypad.isEnabled() && !BrowserCanvas.isPromptShown() && !this.config.isDragging()) {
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
            if (BrowserCanvas.isKeyPanelShown()) {
                KeyCodes bar = KeyCodes.getInstance();
                switch (action) {
                    case 2: {
                        if (KeyCodes.isDirectionKey(keyCode)) {
                            bar.page.handleKey(keyCode, 0, bar.keyResult);
                            bar.browser.requestRepaint(2359418);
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
            if (this.hasActiveMenu() && !BrowserCanvas.isMenuShown() && !KeyCodes.isDirectionKey(keyCode)) {
                this.cursor.handleKey(keyCode, action);
                this.finishKeyEvent(keyCode, action);
                return;
            }
            // A release reaches `NetworkChecker` only if it is the same key whose press was
            // recorded in `heldKeyCode`.
            if (NetworkChecker.getInstance().active && (action == 0 || action == 2 && heldKeyCode == keyCode)) {
                this.setPendingKey(keyCode, action);
                NetworkChecker.getInstance().handleKey(keyCode, action);
                this.finishKeyEvent(keyCode, action);
                return;
            }
            int mapped = keyCode;
            if (!NetworkChecker.isActive() && AppConfig.isSmallScreen()) {
                switch (keyCode) {
                    case 112: 
                    case 113: {
                        mapped = KeyCodes.LEFT_SOFT;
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
                boolean repeatAllowed = adjusted != FIRE && !BrowserCanvas.isMenuShown() && (NetworkChecker.isActive() || adjusted != -2001 && adjusted != -2035 && adjusted != -2005 && adjusted != -2004 && adjusted != 42 && adjusted != -2003 && !KeyCodes.isDirectionKey(adjusted) && (!AppConfig.isKeyMapped() || KeyCodes.isNumberKey(adjusted) || KeyCodes.isFunctionKey(adjusted)));
                // Disallowed repeats return before `finishKeyEvent`, so no frame end is requested
                // for them.
                if (!repeatAllowed) {
                    return;
                }
                // Only the first repeat of a hold schedules a full layout. Later repeats just
                // overwrite the pending key and bump `eventCount`.
                if (this.eventState != 1) {
                    this.setPendingKey(keyCode, 1);
                    this.requestRepaint(2359418);
                } else {
                    this.setPendingKey(keyCode, 1);
                }
            } else if (action == 2) {
                this.setPendingKey(keyCode, 2);
                if (keyCode == -11) {
                    this.getActivePage().handleKey(keyCode, 1, new int[]{0});
                }
                // On release, only the fire key and the direction keys reach the page. Other keys were
                // dispatched when pressed.
                if (keyCode == FIRE || KeyCodes.isDirectionKey(keyCode)) {
                    if (keyCode == FIRE && StringUtils.hasFlag(modeFlags, 2)) {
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
        // Only a release clears `mode`, releases the held soft key slot and resets `heldKeyCode`.
        if (state == 2) {
            TaskScheduler.getInstance().removeFirstScrollTask();
            this.mode = 0;
            if (KeyCodes.isSoftKey(keyCode) && !Constants.isLocked && this.statusBar != null && this.statusBar.mode == 0) {
                this.statusBar.releaseSlot();
                this.requestRepaint(8);
            }
            heldKeyCode = -99999;
        }
        this.endFrame();
    }

    private boolean handleMenuKey(int rawKey, int state) {
        // Repeats are never offered to menus. Neither is a release of the fire key while `inputLocked` is
        // set.
        if (state != 1 && (state != 2 || rawKey != FIRE || !inputLocked)) {
            Page page;
            if ((page = this.getActivePage()) == null) {
                return false;
            }
            Element element;
            if ((element = page.getRootElement()) == null) {
                return false;
            }
            // A page key listener outranks the focused element's handler, which outranks the
            // menus. A listener or handler returns its own answer even when it does not consume
            // the key.
            if (page.keyListener != null) {
                return page.keyListener.handleKey(rawKey, state);
            }
            if (element != null && element.hasKeyHandler()) {
                return element.keyHandler.handleKey(rawKey, state);
            }
            // Menus take keys only while a menu is shown, and not when the tool panel is in mode 2 at
            // phase 0.
            if (BrowserCanvas.isMenuShown() && (this.toolPanel.mode != 2 || this.toolPanel.phase != 0)) {
                Menu menu;
                if ((menu = this.getMenu()) != null && menu.handleKey(rawKey, state)) {
                    return true;
                }
                Menu cursorMenu;
                if ((cursorMenu = this.activeMenu) != null && cursorMenu.handleKey(rawKey, state)) {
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
    private void dispatchToPage(int keyCode, int rawKey, int state) {
        int[] resultFlag = new int[]{0};
        Page page = this.getActivePage();
        if (AppState.getInstance().dispatch(page, state, keyCode)) {
            return;
        }
        // With screens stacked, only the top screen sees the key.
        if (this.hasScreens()) {
            page.handleKey(keyCode, state, resultFlag);
            return;
        }
        this.handleKeyInput(keyCode, state, resultFlag);
        if (!StringUtils.hasFlag(resultFlag[0], 4)) {
            this.handleRawKey(keyCode, state, resultFlag);
            if (!StringUtils.hasFlag(resultFlag[0], 4)) {
                if (this.toolPanel.phase == 0) {
                    // With the keypad active, the letters a–z (97–122) reach the page as raw codes
                    // instead of the adjusted code.
                    if (Keypad.isActive() && rawKey >= 97 && rawKey <= 122) {
                        keyCode = rawKey;
                    }
                    if (this.toolPanel.mode == 2) {
                        this.toolPanel.handleKey(keyCode, state, resultFlag);
                    }
                    page.handleKey(keyCode, state, resultFlag);
                } else {
                    page.handleKey(keyCode, state, resultFlag);
                }
                if (StringUtils.hasFlag(resultFlag[0], 4)) {
                    this.handleRawKey(keyCode, state, resultFlag);
                }
            }
            if (StringUtils.hasFlag(resultFlag[0], 4)) {
                this.handleKeyInput(keyCode, state, resultFlag);
            }
        }
    }

    public Dialog exitCommand;
    public Dialog commandBookmark;

    public boolean hasSelection = false;

    /**
     * Handles commands from dialogs, lists and text boxes. Dialog commands are dispatched by their
     * id and the method returns afterwards. All other commands are matched by identity against the
     * command fields, grouped by the kind of displayable.
     */
    public final void commandAction(Command command, Displayable displayable) {
        try {
            // A SCREEN command with an empty label, on a ItemList whose displayType is not
            // 2, stands in for that display's own command. The real command is swapped in here so
            // it is the one dispatched below.
            if (((command.getLabel()).length() == 0) && ((command).getCommandType() == Command.SCREEN) &&
                    ((displayable instanceof ItemList) && (((ItemList) displayable).displayType != 2))) {
                command = ((ItemList) displayable).command;
            }
            // Soft keys with id -1 are told apart by identity: Menu opens the options menu (built
            // on first use), and Stop, Back and Close run actions 13, 11 and -54.
            if (command == rootMenuButton) {
                if (getMenu() == null) {
                    buildRootMenu();
                }
                getMenu().show();
                return;
            } else if (command == NetworkChecker.getInstance().middleKey) {
                NetworkChecker.getInstance().openBox(this);
                return;
            } else if (command == stopKey || command == goBackKey || command == closeWindowKey) {
                dispatchAction(command == stopKey ? (byte) 13 : command == goBackKey ? (byte) 11 : (byte) -54);
                return;
            }
            if (command instanceof Dialog) {
                switch (((Dialog) command).id) {
                    case 600:
                        int x;
                        String text;
                        if ((x = ((List) displayable).getSelectedIndex()) == -1) {
                            // With no list selection, this returns to the screen pushed before the
                            // list was shown.
                            display.setCurrent((Displayable) backStack.pop());
                        } else {
                            text = (String) Constants.clipboard.elementAt(x);
                            // The screen that opened the list is popped before the size check.
                            // When the text is refused, it is pushed back so the stack still holds
                            // it for the next attempt.
                            Displayable previous = (Displayable) backStack.pop();
                            if (hasSelection) {
                                if (NetworkChecker.isActive()) {
                                    NetworkChecker.getInstance().insertText(text);
                                    NetworkChecker.getInstance().reportChange();
                                } else {
                                    appendText(text);
                                }
                                display.setCurrent(previous);
                                hasSelection = false;
                            } else {
                                Object item = null;
                                try {
                                    if (previous instanceof TextBox) {
                                        TextBox tb = (TextBox) previous;
                                        // Free space is getMaxSize() minus size(). With a limit of
                                        // 100, 90 characters already entered and a 15-character
                                        // entry, the insert is refused. The break leaves the
                                        // switch, and the method returns right after it.
                                        if (text.length() > (tb.getMaxSize() - tb.size())) {
                                            showMessage(Strings.get(124), (Displayable) null);
                                            backStack.push(tb);
                                            break;
                                        }
                                        try {
                                            // Inserts at the caret. If the platform rejects that,
                                            // the text is appended to the end instead.
                                            tb.insert(text, tb.getCaretPosition());
                                        } catch (Exception e) {
                                            tb.setString(tb.getString() + text);
                                        }
                                    } else {
                                        if (previous instanceof Form) {
                                            Form form = (Form) previous;
                                            // Only the first TextField in the form receives the
                                            // text; any later fields are skipped.
                                            for (int y = 0; y < form.size(); y++) {
                                                if ((item = form.get(y)) instanceof TextField) {
                                                    TextField tf = (TextField) item;
                                                    if (text.length() > (tf.getMaxSize() - tf.size())) {
                                                        showMessage(Strings.get(124), (Displayable) null);
                                                        backStack.push(form);
                                                        // Returns directly rather than breaking. Both end
                                                        // the method, since the switch is followed by a
                                                        // return.
                                                        return;
                                                    }
                                                    try {
                                                        tf.insert(text, tf.getCaretPosition());
                                                    } catch (Exception e) {
                                                        tf.setString(tf.getString() + text);
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any failure while inserting shows the help page, and the
                                    // popped screen is not put back on the stack.
                                    showEnterNumberNotice();
                                    break;
                                }
                                // Also reached when the previous screen is neither a TextBox nor a
                                // Form; that screen is then shown unchanged.
                                display.setCurrent(previous);
                            }
                        }
                        break;
                    case 601:
                        if ((x = ((List) displayable).getSelectedIndex()) != -1) {
                            // Removes the item from the shared vector and the List at the same
                            // index, so later positions keep matching.
                            Constants.clipboard.removeElementAt(x);
                            ((List) displayable).delete(x);
                        }
                        break;
                    case 602:
                        if (!Constants.clipboard.isEmpty()) {
                            // Pushed so that a later pop, in case 603 or the clearClipboardOkCommand
                            // handler, returns to this list.
                            backStack.push((List) displayable);
                            StringUtils.showPopup(display, Strings.get(136), displayable, 0, 0, clearClipboardOkCommand);
                        }
                        break;
                    case 603:
                        display.setCurrent((Displayable) backStack.pop());
                        break;
                    case 604:
                        if ((x = ((List) displayable).getSelectedIndex()) == -1) {
                            showMessage(Strings.get(68), (Displayable) null);
                        } else {
                            backStack.push(displayable);
                            text = (String) Constants.clipboard.elementAt(x);
                            // Leaves 512 characters of room beyond the current text, so 20
                            // characters asks for 532. AppConfig.maxLength then adjusts that request.
                            int len = text.length() + 512;
                            len = AppConfig.get().maxLength(len);
                            // The title "[x]" carries the item index through to case 605.
                            TextBox inputBox = new TextBox("[" + x + "]", text, len, TextField.ANY);
                            inputBox.addCommand(new Dialog(Strings.get(70), (short) 605));
                            inputBox.addCommand(new Dialog(Strings.get(73), (short) 606, Command.CANCEL, 3));
                            inputBox.setCommandListener(this);
                            display.setCurrent(inputBox);
                        }
                        break;
                    case 605:
                        TextBox box = (TextBox) displayable;
                        String label = box.getTitle();
                        String edited = box.getString();
                        // Recovers the index from the title set in case 604: "[3]" gives "3".
                        x = Integer.parseInt(label.substring(1, label.length() - 1));
                        // Pops the List that case 604 pushed before opening the edit box.
                        List parent = (List) backStack.pop();
                        // Blank text deletes the entry instead of storing it.
                        if (StringUtils.isBlank(edited)) {
                            Constants.clipboard.removeElementAt(x);
                            parent.delete(x);
                        } else {
                            Constants.clipboard.setElementAt(edited, x);
                            // The vector keeps the full text; only the List label is cut to 100
                            // characters.
                            if (edited.length() > 100) {
                                edited = edited.substring(0, 100);
                            }
                            parent.set(x, edited, null);
                        }
                        display.setCurrent(parent);
                        break;
                    case 606:
                        display.setCurrent((List) backStack.pop());
                        break;
                    case 607:
                        saveClipboardText(((TextBox) displayable).getString(), this);
                        break;
                    case 608:
                        returnToMain();
                        break;
                    case 609:
                        // Find in page: the page moves to the next place of the word; a word not there says so.
                        // The word not there is told by a toast: an alert over the text box leaves the box's
                        // input method taking the soft keys.
                        text = ((TextBox) displayable).getString();
                        returnToMain();
                        if (!StringUtils.isEmpty(text) && !getActivePage().getRootElement().find(text)) {
                            showOverlay(Strings.get(287));
                        }
                        requestRepaint(2359418);
                        break;
                    case 700:
                        if ((x = ((List) displayable).getSelectedIndex()) != -1) {
                            // With no selection nothing happens, and the TextBox stays on the
                            // stack.
                            text = (String) Constants.favorites.elementAt(x);
                            TextBox favoriteBox = (TextBox) backStack.pop();
                            favoriteBox.setString(text);
                            display.setCurrent(favoriteBox);
                        }
                        break;
                    case 800:
                        TextBox callBox = (TextBox) displayable;
                        String phoneNumber = null;
                        // A null or empty number shows the help page and places no call.
                        if ((phoneNumber = callBox.getString()) == null || phoneNumber.length() == 0) {
                            showEnterNumberNotice();
                        } else {
                            // The main screen is shown before the tel: request is handed to the
                            // platform.
                            returnToMain();
                            tryPlatformRequest("tel:" + phoneNumber);
                        }
                        break;
                    case 900:
                        if ((x = ((List) displayable).getSelectedIndex()) != -1) {
                            // With no selection nothing happens, and the TextBox stays on the
                            // stack.
                            text = (String) Constants.historyEntries.elementAt(x);
                            TextBox historyBox = (TextBox) backStack.pop();
                            historyBox.setString(text);
                            display.setCurrent(historyBox);
                        }
                }
                return;
            }
        } catch (Exception e) {
            // Any failure in the Dialog branch goes back to the main screen. Control then
            // continues into the second block below with the same command.
            returnToMain();
        }
        try {
            // Commands below are matched by object identity against the fields, not by label or
            // type.
            if (displayable instanceof TextBox) {
                TextBox richInput = (TextBox) displayable;
                String input = richInput.getString();
                if (command == downloadOkCommand) {
                    // Null or blank input downloads nothing, but the main screen is restored
                    // either way.
                    if (input != null && input.trim().length() > 0) {
                        downloadUrl(input);
                    }
                    returnToMain();
                    return;
                } else if (command == editFieldOkCommand) {
                    getActivePage().getRootElement().setText(input.toCharArray());
                    returnToMain();
                } else if (command == inputOkCommand) {
                    // The outcome depends on the NetworkChecker state. Online, the input is sent,
                    // with payload cleared first in state 3. Offline, states 2 and 3 save it,
                    // state 0 appends it, and state 1 applies it to the info bar when there is
                    // one. Any other state drops the input.
                    if (NetworkChecker.isActive()) {
                        if (NetworkChecker.getInstance().mode == 3) {
                            NetworkChecker.getInstance().extra = "";
                        }
                        NetworkChecker.getInstance().send(input);
                    } else if (NetworkChecker.getInstance().mode == 2) {
                        if (NetworkChecker.openOnSave) {
                            Stats.getInstance().save(true, (byte) 0, input);
                        } else {
                            Stats.getInstance().save(input, 0);
                        }
                    } else if (NetworkChecker.getInstance().mode == 3) {
                        Stats.getInstance().save(true, (byte) 1, input);
                    } else if (NetworkChecker.getInstance().mode == 0) {
                        appendText(input);
                    } else if (NetworkChecker.getInstance().mode == 1 && infoBar != null) {
                        infoBar.apply(true, input);
                    }
                    returnToMain();
                } else if (command == saveInputCommand) {
                    // Blank input keeps the text box open and shows a message instead of saving.
                    if (StringUtils.isBlank(input)) {
                        showMessage(Strings.get(525), (Displayable) null);
                        return;
                    }
                    if (NetworkChecker.getInstance().mode == 2) {
                        if (NetworkChecker.isActive()) {
                            Stats.getInstance().clear();
                        }
                        Stats.getInstance().save(input, 0);
                    }
                    returnToMain();
                } else if (command == openInputCommand) {
                    // Blank input keeps the text box open and shows a message instead of opening a
                    // page.
                    if (StringUtils.isBlank(input)) {
                        showMessage(Strings.get(527), (Displayable) null);
                        return;
                    }
                    if (NetworkChecker.isActive() &&
                            NetworkChecker.getInstance().mode == 3) {
                        Stats.getInstance().clear();
                    }
                    displayUrl(input);
                    returnToMain();
                } else if (command == closeBoxCommand || command == closeBoxOkTypeCommand) {
                    returnToMain();
                } else if (command == clearTextCommand) {
                    richInput.setString("");
                } else if (command == pasteCommand || command == pasteCancelTypeCommand) {
                    // The box the command came from is pushed so the link list can return to it.
                    backStack.push(displayable);
                    showClipboard();
                } else if (command == pickAddressCommand) {
                    backStack.push(displayable);
                    if (NetworkChecker.getInstance().mode == 2) {
                        showFavorites();
                    } else if (NetworkChecker.getInstance().mode == 3) {
                        showHistoryList();
                    }
                } else if (command == copyCommand) {
                    // Password-constrained boxes put an empty string on the clipboard, so the
                    // hidden text is never copied.
                    saveClipboardText((richInput.getConstraints() & TextField.PASSWORD) != 0 ? "" : richInput.getString(), null);
                } else if (command == inputBackCommand) {
                    NetworkChecker.getInstance().cancel();
                    returnToMain();
                    getActivePage().getRootElement().builder.execute();
                }
                requestRepaint(2359418);
            } else if (displayable instanceof List) {
                if (command == closeBoxCommand || command == closeBoxOkTypeCommand) {
                    if (backStack != null) {
                        // Leaving from a list discards the whole navigation stack, not just its
                        // top.
                        backStack.removeAllElements();
                    }
                    returnToMain();
                } else if (command == clearDataOkCommand) {
                    ((List) displayable).getSelectedFlags(Constants.selectedFlags);
                    applyResetOptions(Constants.selectedFlags);
                } else if (command == zoomOkCommand) {
                    applyZoom(((List) displayable).getSelectedIndex());
                } else if (command == clipboardActionOkCommand) {
                    performClipboardAction(((List) displayable).getSelectedIndex());
                }
                requestRepaint(2359418);
            } else if (command == closeBoxCommand || command == closeBoxOkTypeCommand) {
                returnToMain();
            } else if (command == clearClipboardOkCommand) {
                // Clears every stored item, shows this canvas, and drops the list that case 602
                // pushed.
                Constants.clipboard.removeAllElements();
                display.setCurrent(this);
                backStack.pop();
            } else if (command == popScreenOkCommand || command == popScreenCommand) {
                // Returns to whichever screen was pushed last.
                display.setCurrent((Displayable) backStack.pop());
            }
        } catch (Exception e) {
            returnToMain();
        }
    }

    /**
     * Shows this canvas again, closes the active page and bumps its element's revision, then
     * repaints.
     */
    public final void returnToMain() {
        // Resets the static sentinel, which starts at -99999, to -1.
        heldKeyCode = -1;
        display.setCurrent(this);
        refreshUi();
        Page page;
        if ((page = getActivePage()) != null) {
            page.onClose();
            Element element;
            if ((element = page.getRootElement()) != null) {
                element.changeCount = element.changeCount + 1;
            }
        }
        requestRepaint(2359418);
    }

    // -128 stands for "no argument".
    public final void dispatchAction(byte action) {
        handleAction(action, (byte) -128, (Object) null);
    }

    /**
     * Runs one browser action. arg is -128 when there is no argument, and value carries any object
     * the action needs. Most cases return directly; the ones that break also close the current
     * page at the end.
     */
    public final void handleAction(byte action, byte arg, Object value) {
        switch (action) {
            case -127: {
                if (confirmExit()) {
                    return;
                }
                applyPrivacySettings();
                refreshScreen();
                exit();
                return;
            }
            case -126: {
                NetworkChecker.getInstance().setMode(arg);
                return;
            }
            case -124: {
                getActivePage().moveTo(getActivePage().getPosition(), arg);
                return;
            }
            case -122: {
                byte state = getSharedByte();
                DownloadTask.current.applyState(state);
                return;
            }
            case -121: {
                Page target = getActivePage();
                // A page of type 1 hands the action to its parent, and the argument is replaced by
                // the shared byte.
                if (target.kind == 1) {
                    target = target.parent;
                    arg = getSharedByte();
                }
                target.action.run(arg);
                return;
            }
            case -120: {
                // The shared value must be an Object[] holding a Byte action followed by its
                // argument; anything else throws here.
                Object[] pair = (Object[]) getSharedValue();
                handleAction(((Byte) pair[0]).byteValue(), (byte) -128, pair[1]);
                return;
            }
            case -116: {
                if (cursor != null) {
                    cursor.update(arg);
                    return;
                }
                return;
            }
            case -109: {
                buildSettingsPage();
                return;
            }
            case -108: {
                buildHelpPage();
                return;
            }
            case -104: {
                openStartPage();
                return;
            }
            case -103: {
                showPageSource();
                return;
            }
            case -102: {
                return;
            }
            case -101: {
                return;
            }
            case -100: {
                if (!getActivePage().isLoading()) {
                    findInPage();
                    return;
                }
                return;
            }
            case -99: {
                DownloadTask.current.stop();
                refreshScreen();
                return;
            }
            case -98: {
                String[] ftpInfo;
                // A null value sends nothing, but the page is still closed after the switch.
                if ((ftpInfo = (String[]) value) != null) {
                    sendDownloadRequest(getActivePage(), ftpInfo, (byte) 1);
                }
                break;
            }
            case -94: {
                routeEvent(arg, value);
                return;
            }
            case -84: {
                showAddFavorite();
                return;
            }
            case -93: {
                getActivePage().handleKey(-2020, 0, (int[]) null);
                return;
            }
            case -91: {
                toggleReadingMode();
                return;
            }
            case -77: {
                confirmExitForLink();
                return;
            }
            case -56: {
                refreshScreen();        // the prompt of ext:fresh_us_data goes before the check
                owner.loadingScreen = new LoadingScreen(owner, 3);
                display.setCurrent(owner.loadingScreen);
                return;
            }
            case -55: {
                config.setEnabled(true);
                return;
            }
            case -54: {
                closeCurrentPage();
                requestRepaint(2359418);
                return;
            }
            case -53:
            case -52: {
                Page page = getActivePage();
                RequestBuilder builder = page.getRootElement().builder;
                // -52 follows the builder's right action and -53 its left. The target is read as a
                // String.
                String target = (String) (action == -52 ? builder.rightAction : builder.leftAction).target;
                // "ext:close_window" keeps the page open; the target is still passed to loadUrl.
                if (!"ext:close_window".equals(target)) {
                    closePage(page);
                }
                displayUrl(target);
                requestRepaint(2359418);
                return;
            }
            case -35: {
                ShortcutManager.getInstance().reset();
                return;
            }
            case -25: {
                closeCurrentPage();
                displayUrl("ext:CC02:ext:wo:" + Constants.startUrl);
                return;
            }
            case -24: {
                break;
            }
            case -23: {
                closeCurrentPage();
                displayUrl((String) value);
                return;
            }
            case -22:
            case -21: {
                Object[] pair;
                // value must be Object[]{Element, DownloadTask}. Each field entry is an Object[]
                // whose third slot is an int[].
                Element element = (Element) (pair = (Object[]) value)[0];
                DownloadTask task = (DownloadTask) pair[1];
                Vector fields = element.fields;
                boolean enabled = false;
                // Each pass overwrites enabled, so only the last field decides. With no fields it
                // stays false.
                for (int i = 0; i < fields.size(); i++) {
                    enabled = ((int[]) ((Object[]) fields.elementAt(i))[2])[0] != 0;
                }
                if (action == -22) {
                    task.setPaused(enabled);
                } else {
                    task.setDone(enabled);
                }
                break;
            }
            case -20: {
                getSettings().setActive(true);
                break;
            }
            case 1: {
                goToStartPage();
                return;
            }
            case 2: {
                if (!getActivePage().isLoading()) {
                    NetworkChecker.getInstance().request((byte) 2, currentUrl(), 4, 1024, false);
                    return;
                }
                return;
            }
            case 4: {
                openFavorites();
                return;
            }
            case 5: {
                if (!getActivePage().isLoading()) {
                    savePageFile();
                    return;
                }
                return;
            }
            case 6: {
                toggleTheme();
                return;
            }
            case 7: {
                // A loading page is closed before the URL input is shown.
                if (getActivePage().isLoading()) {
                    closeCurrentPage();
                }
                showUrlInput();
                return;
            }
            case 8: {
                openHistoryPage();
                return;
            }
            case 9: {
                getSettings().attach(getActivePage().getRootElement());
                return;
            }
            case 10: {
                showTellFriend();
                return;
            }
            case -89:
            case 11: {
                // Going back with no history offers to exit instead.
                if (getActivePage().canGoBack()) {
                    getActivePage().back();
                    return;
                }
                confirmExit();
                return;
            }
            case 12: {
                getActivePage().forward();
                return;
            }
            case 13: {
                stopLoading();
                return;
            }
            case 14: {
                reloadCurrentPage();
                return;
            }
            case 15: {
                applyTheme(StringUtils.parseNumber((String) value));
                return;
            }
            case 16: {
                if (showDeleteThemePrompt()) {
                    // While the prompt is shown, value is stored for later. Otherwise the
                    // previously stored shared value is applied now.
                    setSharedValue(value);
                    return;
                }
                deleteTheme((String) getSharedValue());
                refreshScreen();
                return;
            }
            case 17: {
                Event.record(2, 61);
                displayUrl(Strings.get(555));
                return;
            }
            case 21: {
                // Switching tabs needs at least two entries.
                if (entries.size() > 1) {
                    showNext();
                    return;
                }
                return;
            }
            case 22: {
                // Switching tabs needs at least two entries.
                if (entries.size() > 1) {
                    showPrevious();
                    return;
                }
                return;
            }
            case 23: {
                if (!getActivePage().isLoading()) {
                    openNewWindow();
                    return;
                }
                return;
            }
            case 24: {
                // Dialog 24 is the Back key of pushed screens and forms and closes them; from a menu
                // 24 is the window list, whose pick comes back here with the window's index.
                if (hasScreens()) {
                    closeCurrent();
                } else if (arg != -128) {
                    switchToPage(arg);
                    requestRepaint(2359418);
                } else {
                    showTabList();
                }
                return;
            }
            case 25: {
                if (!getActivePage().isLoading()) {
                    closeOthers();
                    return;
                }
                return;
            }
            case 28: {
                openLinkInNewWindow();
                return;
            }
            case 29: {
                showPageAttributes();
                return;
            }
            case 31: {
                String text = null;
                if (value instanceof String) {
                    text = (String) value;
                }
                navigateTo(text);
                return;
            }
            case 33: {
                if (!getActivePage().isLoading()) {
                    showPageAttributes();
                    return;
                }
                return;
            }
            case 34: {
                showFeatureOptions();
                return;
            }
            case 35: {
                infoBar = new InfoBar(getActivePage().getRootElement());
                boolean enabled = Config.isInfoBarEnabled();
                // When the network is required, the info bar is enabled only if the config allows
                // it and the network is available.
                if (Config.requiresNetwork()) {
                    enabled = enabled && NetworkChecker.isActive();
                }
                infoBar.apply(enabled, null);
                return;
            }
            case 36: {
                showZoomMenu();
                return;
            }
            case 38: {
                showClipboardList(1);
                return;
            }
            case 39: {
                dispatchAction((byte) -56);
                return;
            }
            case 41: {
                openUrl(value);
                return;
            }
            case 42: {
                toggleFullscreen();
                return;
            }
            case 43: {
                applyNumberInfo((Object[]) value);
                return;
            }
            case 44: {
                showThemeMenu();
                return;
            }
            case 45: {
                if (!getActivePage().isLoading()) {
                    showDownloadView();
                    return;
                }
                return;
            }
            case 46: {
                if (showRestoreDefaultsPrompt()) {
                    return;
                }
                resetState(false);
                refreshScreen();
                return;
            }
            case 47: {
                resetCacheAndReload();
                return;
            }
            case 48: {
                clearCache();
                return;
            }
            case 50: {
                sendDownloadRequest(getActivePage(), (String[]) value, (byte) 0);
                return;
            }
            case 51: {
                // A saved page of the page-list menu (addOpenPagesItems); the item's label names it.
                String label = (String) ((Object[]) value)[0];
                Vector saved = getSettings().savedPages;
                for (int i = 0; i < saved.size(); i++) {
                    Object[] entry = (Object[]) saved.elementAt(i);
                    if (label.equals(entry[0])) {
                        displayUrl((String) entry[1]);
                        return;
                    }
                }
                return;
            }
            case 52: {
                if (showFullResetPrompt()) {
                    return;
                }
                refreshScreen();
                resetState(true);
                return;
            }
            case 53: {
                displayUrl("ext:shortcut_key");
                return;
            }
            case 54: {
                Event.record(0, 6);
                checkTimedPage(0);
                return;
            }
            case 55: {
                // In MIDP, setCurrent(null) asks for the application to be moved to the
                // background.
                display.setCurrent(null);
                return;
            }
            case 56: {
                applyTheme(2);
                return;
            }
            case 57: {
                applyTheme(1);
                return;
            }
            case 58: {
                applyTheme(0);
                return;
            }
            case 61: {
                toggleNightMode();
                return;
            }
            case 62: {
                confirmExit();
                return;
            }
            case 63: {
                showUserAgentPage();
                return;
            }
            case 64: {
                showWebScreen();
                return;
            }
            case 66: {
                if (StringUtils.isNotEmpty(Constants.startUrl)) {
                    displayUrl(Constants.startUrl);
                    return;
                }
                return;
            }
            case 67: {
                rotateScreen(0);
                return;
            }
            case 68: {
                rotateScreen(1);
                return;
            }
            case 71: {
                getActivePage().getRootElement().scrollBy(0, 1);
                requestRepaint(2359418);
                return;
            }
            case 72:
            case 73: {
                applyDisplayMode(action);
                return;
            }
            case 74: {
                if (showRequeuePrompt()) {
                    return;
                }
                DownloadTask.current.enqueue((DownloadTask) value);
                refreshScreen();
                return;
            }
            case 75: {
                setDisplayMode(0);
                return;
            }
            case 76: {
                setDisplayMode(1);
                return;
            }
            case 77: {
                setDisplayMode(2);
                return;
            }
            case 78: {
                setDisplayMode(3);
                return;
            }
            case 79: {
                setDisplayMode(4);
                return;
            }
            case 81: {
                showNewInputBox();
                return;
            }
            case 82: {
                openLink((byte) 1);
                return;
            }
            case 83: {
                toggleItemSelected();
                return;
            }
            case 84: {
                moveItemUp();
                return;
            }
            case 85: {
                moveItemDown();
                return;
            }
            case 86: {
                removeItem();
                return;
            }
            case 87: {
                renameItem();
                return;
            }
            case 88: {
                if (!isFullscreen()) {
                    toggleFullscreen();
                }
                return;
            }
            case 89: {
                toggleSoftkeys();
                return;
            }
            case 90: {
                performClipboardAction(0);
                return;
            }
            case 91: {
                performClipboardAction(1);
                return;
            }
            case 94: {
                performClipboardAction(4);
                return;
            }
            case 95: {
                closeCurrentPage();
                if (StringUtils.isNotEmpty(getSettings().feedbackUrl)) {
                    displayUrl(getSettings().feedbackUrl);
                    return;
                }
                return;
            }
            case 96: {
                checkTimedPage(1);
                return;
            }
            case 97: {
                return;
            }
            case 98: {
                Charsets.apply(Charsets.linkPrefix + Charsets.names[arg]);
                return;
            }
            case 99: {
                reportStats();
                return;
            }
            case 100: {
                handleRefresh(value);
                return;
            }
            case 101: {
                buildMainPage();
                return;
            }
            case 102: {
                relayoutPage();
                relayoutElement();
                return;
            }
            case 103: {
                saveAndClose();
                return;
            }
            case 104: {
                // The key bar's menu key (icon 87) opens the tool panel, as the on-screen menu button does.
                handleKey(0);
                return;
            }
            case -86: {
                // The key bar's window key: the window menu that the tab strip's keys open.
                layoutToolbar(false);
                return;
            }
            case 105: {
                // With no bytes waiting to be saved (the "ext:ds" form holds them) 105 is the quick menu.
                if (getActivePage().pendingData == null) {
                    buildMenu();
                    return;
                }
                saveContent();
                return;
            }
            case 106: {
                buildMainPage();
                return;
            }
            case 107: {
                Element element = getActivePage().getRootElement();
                // The page closed gives the options menu back (the zoom page stored its levels menu).
                setMenu(rootMenu);
                closeCurrentPage();
                // The flag is checked on the element from before closing. The reload uses the
                // element of the page that is active after closing, with the currently selected
                // charset.
                if (!element.hasFlag(3)) {
                    Element reloaded;
                    (reloaded = getActivePage().getRootElement()).charsetIndex = Charsets.selected;
                    reloaded.builder.reload(reloaded.url, reloaded.charsetIndex, 2);
                    return;
                }
                return;
            }
            case 108: {
                startDownloadThread();
                return;
            }
            case 109: {
                Charsets.showMenu();
                return;
            }
            case 110: {
                closeCurrentPage();
                // The charset URL is the base URL followed by the selected charset's name.
                Charsets.apply(Charsets.linkPrefix + Charsets.names[Charsets.selected]);
                return;
            }
            case 111: {
                applyZoom(1);
                return;
            }
            case 112: {
                applyZoom(2);
                return;
            }
            case 113: {
                applyZoom(3);
                return;
            }
            case 114: {
                applyZoom(4);
                return;
            }
            case 115: {
                applyZoom(0);
                return;
            }
            case 116: {
                buildDisplayPage();
                return;
            }
            case 117: {
                buildNetworkPage();
                return;
            }
            case 118: {
                buildFeaturePage();
                return;
            }
            case 119: {
                buildAdvancedPage();
                return;
            }
            case 120: {
                drawLoadingHint(getActivePage());
                return;
            }
            case 121: {
                handleResponse(value);
                break;
            }
            case 122: {
                getActivePage().getRootElement().layout();
                requestRepaint(2359418);
                return;
            }
            case 123: {
                if (getActivePage().isEditable()) {
                    editForm();
                    return;
                }
                return;
            }
            case 124: {
                if (getActivePage().isEditable()) {
                    getActivePage().getRootElement().builder.execute();
                    return;
                }
                return;
            }
            case 125: {
                Charsets.reset();
                return;
            }
            case 127: {
                showFeatureOptions();
                return;
            }
            default: {
                return;
            }
        }
        // Reached only from the cases that end with break instead of return: -98, -24, -22, -21,
        // -20 and 121. Every other case returns before this point, so only those six close the
        // current page afterwards.
        closeCurrentPage();
    }

    /** Actions 67/68: turns the screen a quarter left or right; the same turn again sets it upright. */
    private void rotateScreen(int side) {
        int turns = side == 0 ? 1 : 3;
        setRotation(rotation == turns ? 0 : turns);
        rebuildLayout(true);
        refreshUi();
        requestRepaint(2359418);
    }

    /**
     * Touch: an open menu takes the release first, then the on-screen buttons, then the
     * tool panel and the command bar on release; anything else goes to the keypad and the page.
     */
    public void handlePointer(int x, int y, int state) {
        Menu menu = activeMenu != null && activeMenu.visible ? activeMenu : getMenu();
        if (menu != null && menu.visible) {
            if (state == 2) {
                menu.pointer(x, y);
            }
        } else if (canvasLayer == null || !canvasLayer.pointer(state, x, y)) {
            if (state != 2 || !(hitTest(toolPanel, x, y) && toolPanel.pointerReleased(x, y)
                    || hitTest(statusBar, x, y) && statusBar.pointerReleased(x, y))) {
                super.handlePointer(x, y, state);
            }
        }
        requestRepaint(2359418);
    }

    /** Action 24: the open windows by title as a popup menu, the current one selected. */
    private void showTabList() {
        Menu menu = new Menu(24);
        for (int i = 0; i < entries.size(); i++) {
            String title = ((Page) entries.elementAt(i)).getTitle();
            menu.addItem(StringUtils.isEmpty(title) ? Strings.get(155) : title, i);
        }
        showMenu(menu, (Element) null);
        menu.selected = currentIndex;
    }

    /** Action 44: the theme choices of the root menu (actions 56-58) as a popup menu. */
    private void showThemeMenu() {
        Menu menu = new Menu(1);
        menu.addItem(Strings.get(498), 56);
        menu.addItem(Strings.get(499), 57);
        menu.addItem(Strings.get(500), 58);
        showMenu(menu, (Element) null);
    }

    /** Action 16 after its prompt ("ext:delete_theme:N"): a removed theme in use gives way to theme 0. */
    private void deleteTheme(String index) {
        if (Constants.themeIndex == StringUtils.parseNumber(index)) {
            applyTheme(0);
        }
    }

    /**
     * Action 123: edits the focused field of the active page in a native text box; editFieldOkCommand
     * writes the text back, closeBoxCommand cancels.
     */
    private void editForm() {
        String text = getActivePage().getRootElement().getDisplayText();
        TextBox box = new TextBox(null, text, Math.max(1024, text == null ? 0 : text.length()), TextField.ANY);
        box.addCommand(editFieldOkCommand);
        box.addCommand(closeBoxCommand);
        box.setCommandListener(this);
        display.setCurrent(box);
    }

    /**
     * Action 13: stops the active page's request, the queued one first as the loading screen's
     * stop does, and leaves the page idle.
     */
    private void stopLoading() {
        Page page = getActivePage();
        Event event = page.pendingEvent != null ? page.pendingEvent : page.loadEvent;
        if (event != null && event.isActive()) {
            event.stop(true);
        }
        page.setState(0);
        refreshUi();
        requestRepaint(2359418);
    }

    /**
     * Action -103: shows the active page's markup as plain text on a page of its own; Back is
     * Dialog 24.
     */
    private void showPageSource() {
        Element element = getActivePage().getRootElement();
        byte[] source;
        if (element == null || (source = element.getSource()) == null) {
            return;
        }
        String text;
        try {
            text = new String(source, "UTF-8");
        } catch (Exception e) {
            text = new String(source);
        }
        Element view = Element.create();
        view.setTitle(Strings.get(552));
        view.addText(text);
        view.finish();
        createPage(view, (Dialog) null, new Dialog(Strings.get(324), (short) 24));
    }

    /**
     * Action -100: asks for a word; Dialog 609 looks for it in the active page and Dialog 608
     * goes back.
     */
    private void findInPage() {
        TextBox box = new TextBox(Strings.get(282), null, 64, TextField.ANY);
        box.addCommand(new Dialog(Strings.get(70), (short) 609));
        box.addCommand(new Dialog(Strings.get(73), (short) 608, Command.CANCEL, 3));
        box.setCommandListener(this);
        display.setCurrent(box);
    }

    private static final int RESULT_PICK   = -99999;

    private static final int FALLBACK_COLOR      = 0xFFFFFF;

    private Command auxCommand;
    public Command primaryCommand;
    public Command secondaryCommand;
    public boolean needsRepaint = false;


    /**
     * Switches the display mode. Code 72 selects mode 0; any other code selects
     * mode 1 and puts the cursor onto the first item of the visible area.
     * @param action the requested display mode code
     */
    private void applyDisplayMode(byte action) {
        if (action == 72) {
            Constants.pointerMode = 0;
        } else {
            Constants.pointerMode = 1;
            Element p = getActivePage().getRootElement();
            if (p.hasLinks() && !isFastMode()) {
                Vector u = p.itemsAt(p.scrollX, p.scrollY);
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
        Constants.save();
    }

    /**
     * Toggles the fullscreen mode and rebuilds the root menu where needed.
     */
    private void toggleFullscreen() {
        if (Constants.screenMode == 0) {
            Constants.screenMode = Constants.fullScreenMode;
            // Settings are saved before the navigator switches, so the stored mode matches the
            // screen.
            Constants.save();
            Navigator.getInstance().enterFullscreen();
            showMessage(Strings.get(530), null);
        } else {
            Constants.screenMode = 0;
            Constants.save();
            Navigator.getInstance().exitFullscreen();
            showAlert(new String[]{Strings.get(531)}, (byte) 127);
        }
        // The root menu is rebuilt only when it had been built before and the device is not in
        // touch mode.
        if (!AppConfig.isSmartPhone() && rootMenu != null) {
            rootMenu = null;
            buildRootMenu();
        }
        Event.record(0, 0x5A);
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
        showMessage(Strings.get(AppState.getInstance().isActive()
                ? 143 : 144), null);
        AppState.getInstance().toggle();
    }

    /**
     * Moves the currently focused item up in the settings list.
     */
    private void moveItemUp() {
        int index = Settings.indexOf(getActivePage().getRootElement());
        if (index != -1) Settings.get().mark(index, 1);
    }

    /**
     * Moves the currently focused item down in the settings list.
     */
    private void moveItemDown() {
        int index = Settings.indexOf(getActivePage().getRootElement());
        if (index != -1) Settings.get().moveDown(index);
    }

    /**
     * Toggles the selection state of the focused item.
     */
    private void toggleItemSelected() {
        int index = Settings.indexOf(getActivePage().getRootElement());
        if (index != -1) Settings.get().mark(index, 0);
    }

    /**
     * Removes the currently focused item from the settings list.
     */
    private void removeItem() {
        int index = Settings.indexOf(getActivePage().getRootElement());
        if (index != -1) Settings.get().remove(index);
    }

    /**
     * Renames the currently focused item.
     */
    private void renameItem() {
        int index = Settings.indexOf(getActivePage().getRootElement());
        if (index != -1) Settings.get().rename(index);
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
            loadUrl(request, (Object[]) result[1]);
        }
    }

    /**
     * Shows the refresh notice, closes the current page and reloads the
     * active page when the given (or active) element asks for it.
     */
    private void handleRefresh(Object param) {
        Page page = getActivePage();
        // applySettings must run on the page that is about to close. Its result then decides
        // whether the page that becomes active afterwards is reloaded.
        boolean hadLinks = applySettings((param == null)
                ? page.getRootElement() : (Element) param);
        showMessage(Strings.get(218), null);
        closeCurrentPage();
        if (hadLinks) reloadCurrentPage();

        requestRepaint(2359418);
    }

    /**
     * Opens a copy of the current page together with the zoom menu
     * (100%, 300%, 500% and two further levels).
     */
    private void showZoomMenu() {
        Element popupEl;
        Element sourceEl = getActivePage().getRootElement();

        try {
            byte[] source = sourceEl.getSource();
            if (source == null) { return; }
            popupEl = Element.parse(sourceEl.getTitle(), source);
            popupEl.baseUrl = sourceEl.baseUrl;
            popupEl.encoding = sourceEl.encoding;
        } catch (OutOfMemoryError e) {
            popupEl = Element.create();
        }
        Menu actions = new Menu(5);
        actions.addItem("100%", 115);
        actions.addItem("300%", 111);
        actions.addItem("500%", 112);
        actions.addItem(Strings.get(104), 113);
        actions.addItem(Strings.get(103),  114);
        if (AppConfig.isAdvanced()) {
            actions.addItem(Strings.get(307), 61);
        }

        Dialog dlg = new Dialog(Strings.get(73), (short) 107);
        // The left soft key is the Menu key, which opens the levels menu that createPage stores.
        createPage(popupEl, rootMenuButton, dlg, actions, null);
        popupEl.setTitle(Strings.get(40));
    }

    private void openLinkInNewWindow() { openLink((byte) 0); requestRepaint(2359418); }
    private void openLinkInBackground() { openLink((byte) 1); requestRepaint(2359418); }
    private void closeOthers() { closeOtherPages(); requestRepaint(2359418); }
    private void closeCurrent() { closeCurrentPage(); requestRepaint(2359418); }
    private void openNewWindow() { openPage((byte) 1, null, (byte) 0); requestRepaint(2359418); }
    private void showPrevious() { showPreviousPage(); requestRepaint(2359418); }
    private void showNext() { showNextPage(); requestRepaint(2359418); }

    /**
     * Parses the given text as a number, hands it to {@link Strings} and
     * rebuilds the corresponding settings page.
     */
    private void storeText(Object param) {
        String text = (String) param;
        Strings.setColorScheme(StringUtils.parseNumber(text));
        Constants.startUrlPage();
        requestRepaint(2359418);
    }

    /**
     * Opens the text page whose number is parsed from the given text.
     */
    private void openText(Object param) {
        String text = (String) param;
        applyColorScheme(StringUtils.parseNumber(text), 31);
    }

    /**
     * Shows the settings page with its confirm and cancel commands.
     */
    private void showConfirm() {
        showDialogWithButtons(Constants.startUrlPage(),
                new Dialog(Strings.get(49), (short) -25),
                new Dialog(Strings.get(422), (short) -24));
    }

    /**
     * Shows the entries page with its command and a cancel command.
     */
    public final void showEntriesDialog() {
        showDialogWithButtons(Constants.entriesPage(),
                forwardKey,
                new Dialog(Strings.get(422), (short) -24));
    }

    /**
     * Starts saving the current page under a file name derived from its name.
     */
    private void savePageFile() {
        try {
            Page page = getActivePage();
            Element el = page.getRootElement();
            if (el == null) return;
            byte[] srcBytes = StringUtils.toBytes(Strings.get(553));
            String src = el.getDisplayName();
            // The name falls back in stages: display name, then connectingText. If the file-name
            // conversion still yields nothing, Strings.get(600) is used.
            if (StringUtils.isEmpty(src)) src = connectingText;
            String title = StringUtils.toFileName(src);
            if (StringUtils.isEmpty(title)) title = Strings.get(600);
            byte[] titleBytes = StringUtils.toBytes(title);
            // The element is stored on the page before the request starts, because saveUhtmlPage
            // later writes page.savedElement rather than the active element.
            page.savedElement = el;
            showSaveForm(srcBytes, titleBytes,
                    DownloadManager.pageSavePath, "ext:pagesave",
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
        String[][] elementData = getActivePage().getRootElement().getFields();
        String dwfn = RequestBuilder.lookup(elementData[0], elementData[1], "dwfn");
        if (dwfn.length() <= 0) {
            showMessage(Strings.get(612), null);
            return;
        }
        new Event(12, this).start();
    }

    public final void saveUhtmlPage() {
        String[][] elementData = getActivePage().getRootElement().getFields();
        String fileName = RequestBuilder.lookup(elementData[0], elementData[1], "dwfn");
        if (StringUtils.isEmpty(fileName)) {
            showMessage(Strings.get(612), null);
            return;
        }
        fileName = StringUtils.ensureSuffix(fileName, ".uhtml");
        DownloadManager dm = new DownloadManager(this);
        // The saved element comes from the page at currentIndex, not from the active page's
        // element.
        dm.save(DownloadManager.pageSavePath, fileName, (Element) getPage(currentIndex).savedElement);
    }

    /**
     * Builds a "t:ppff" request for the given value and opens it.
     */
    public final void openPageFromUrl(String url) {
        String msg = StringUtils.concat("t:ppff", "|", url);
        StringUtils.flushInput();
        displayUrl(msg, 7);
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
            page.setSource(el);
            el.read(source);
            el.prepare();
            el.layout();
            el.finish();
            createPage(page.getRootElement(), (Dialog) null, goBackKey);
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
        Element el = p.getRootElement();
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
            Element el = page.getRootElement();

            if (!el.hasController()) return;
            el.controller.handle(key, param);
        }
    }

    /**
     * Shows the start page in the active page.
     */
    private void openStartPage() {
        Page page = getActivePage();
        // Pages with a controller keep their content.
        if (page.hasController()) return;
        page.setSource(getStartPage());
        requestRepaint(2359418);
    }

    /** Opens the first "ext:lp:lp_navi" tab as tab page when it can be loaded; always returns true. */
    public final boolean reloadNavigationTab() {
        for (int i = 0; i < tabs.size(); i++) {
            // Tabs are Object[] with the element in slot 2. Only the first matching
            // entry is considered, even if its page fails to load.
            Element lpEl = ((Element) ((Object[]) tabs.elementAt(i))[2]);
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
        Element popupEl = createMessagePage();
        popupEl.layoutMode = layoutMode;
        Element sourceEl = getActivePage().getRootElement();

        String name = "ext:pg_attribute";
        popupEl.setUrl(name);
        String title = Strings.get(74);
        popupEl.setTitle(title);
        int headerTextColor = Constants.colors[150];
        TextStyle titleAttrs = new TextStyle();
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

        if (StringUtils.isNotEmpty(pageUrl)) buildCopyRow(popupEl, Strings.get(81), pageUrl, headerTextColor);
        String pageTitle = sourceEl.getTitle();
        if (StringUtils.isNotEmpty(pageTitle))  buildCopyRow(popupEl, Strings.get(82), pageTitle, headerTextColor);
        String url = sourceEl.getRealUrl();
        if (url != null && StringUtils.isInternalUrl(url)) url = null;
        if (StringUtils.isNotEmpty(url))    buildCopyRow(popupEl, Strings.get(83), url, headerTextColor);
        buildTextRow(popupEl, Strings.get(85), String.valueOf(sourceEl.getByteCount()), headerTextColor);
        String trafLabel = StringUtils.formatBytes(AppConfig.getSentBytes());
        buildTextRow(popupEl, Strings.get(87), trafLabel, headerTextColor);
        String rxLabel = StringUtils.formatBytes(AppConfig.getReceivedBytes());
        buildTextRow(popupEl, Strings.get(88), rxLabel, headerTextColor);
        String timeLabel = String.valueOf(Config.formatTime((long) sourceEl.getLoadTime()));
        buildTextRow(popupEl, Strings.get(75), timeLabel, headerTextColor);

        finishPage(popupEl);
        showPage(popupEl);
    }

    public final void refreshElement(Page page, byte[] mu, String title) {
        try {
            // A null source produces an empty element. Any exception leaves the page's element
            // unchanged.
            Element el = (mu == null)
                    ? Element.create()
                    : Element.parse(title, mu);
            if (el == null) return;
            el.setTitle(title);
            page.setSource(el);
            requestRepaint(2359418);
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
        rows.addElement(new Object[]{Strings.get(234), "", new int[]{Constants.flags[5] ? 1 : 0}});
        rows.addElement(new Object[]{Strings.get(557), "", new int[]{Constants.flags[6] ? 1 : 0}});
        rows.addElement(new Object[]{Strings.get(558), "", new int[]{Constants.flags[7] ? 1 : 0}});
        rows.addElement(new Object[]{Strings.get(556), "", new int[]{Constants.flags[8] ? 1 : 0}});
        Page.showChoice(Strings.get(284), rows, 5, 26);
    }

    private final void showTellFriend() {
        openSmsPage(null, Strings.get(102), null);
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
        int maxSize = AppConfig.get().maxLength(25);
        TextBox editor = new TextBox(Strings.get(414),
                (text == null) ? "" : text,
                maxSize, TextField.PHONENUMBER);
        Command completeItem = new Dialog(
                Strings.get(304), (short) 800);
        editor.addCommand(completeItem);
        editor.addCommand(closeBoxCommand);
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
        openSmsPage(args[0], args[1], args[2]);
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
                Command.OK, 1));
        list.addCommand(new Dialog(
                Strings.get(73), (short) 603,
                Command.CANCEL, 4));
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
                Command.OK, 1));
        list.addCommand(new Dialog(
                Strings.get(73), (short) 603,
                Command.CANCEL, 4));
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    /**
     * Shows the clipboard list with the open command.
     */
    public final void showClipboard() {
        showClipboardList(0);
    }

    /**
     * Shows the clipboard list.
     * @param mode 0 adds the open and close commands, anything else uses the back command
     */
    private void showClipboardList(int mode) {
        if (Constants.clipboard.size() == 0) {
            showMessage(Strings.get(68), null);
            return;
        }

        ItemList list = new ItemList(Strings.get(69));

        for (int i = 0; i < Constants.clipboard.size(); i++) {
            String text = (String) Constants.clipboard.elementAt(i);

            text = StringUtils.cleanLink(text);
            // Entries are appended in Vector order, so a list index equals the index in
            // Constants.clipboard.

            if (text.length() > 100) text = text.substring(0, 100);
            list.append(text, null);
        }
        list.setSelectedIndex(0, true);

        // With any other value, the open command is left out and the back command replaces the
        // close command.
        if (mode == 0) {
            list.addCommand(new Dialog(
                    Strings.get(70),
                    (short) 600, Command.OK, 1));
        }
        list.addCommand(new Dialog(
                Strings.get(97),
                (short) 604, Command.OK, 1));
        list.addCommand(new Dialog(
                Strings.get(71),
                (short) 601, Command.OK, 1));
        list.addCommand(new Dialog(
                Strings.get(72),
                (short) 602, Command.OK, 1));
        list.addCommand((mode == 0)
                ? new Dialog(Strings.get(73),
                (short) 603, Command.CANCEL, 1)
                : closeBoxCommand);

        list.setCommandListener(this);
        display.setCurrent(list);
    }
    /**
     * Opens a blank page controlled by a {@link FavoStore} for the current
     * page's name and address.
     */
    private final void showAddFavorite() {
        Element el = getActivePage().getRootElement();
        // Charset id 1 selects mode 4; every other charset selects mode 0.
        int mode = (el.getCharsetId() == 1) ? 4 : 0;
        String title   = el.getDisplayName();
        String pageUrl = el.url;
        // Internal addresses return before any page is created.
        if (StringUtils.isInternalUrl(pageUrl)) return;
        createPage(Element.create(),
                (Dialog) null, (Dialog) null);
        Page page   = (Page) pageHistory.peek();
        FavoStore rec = new FavoStore(this, page);
        if (!FavoStore.initialized) {
            rec.init();
            FavoStore.initialized = true;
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
        el.flags = StringUtils.setBit(el.flags, 2);
        el.clearFlag(9);
        el.clearFlag(23);
        Event event = new Event(this, page, el, el.url, 0, null, null, null, null, null,
                el.getCharsetId(), null, 0);
        page.loadEvent = event;
        event.start();
    }

    private void reloadCurrentPage() {
        loadPageInBackground(getActivePage().getRootElement());
    }

    /**
     * Requests the first image of the active page at the chosen zoom level.
     */
    private final void applyZoom(int i) {
        Page page = getActivePage();
        Element el = page.getRootElement();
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
        parser.setKind(3);
        parser.setTitle(Strings.get(40));
        loadUrl(msg,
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
            // and the reset of Event.count happen only if at least one option was chosen.
            boolean didChange = (pages || history || cache || sysSet
                    || tabData || settings || allData || bookmarks || clearOps);

            // Strings.clearAll() runs on every call, even when no option is selected.
            Strings.clearAll();

            if (pages) {
                for (int i = 0, n = entries.size(); i < n; i++) {
                    Page p = (Page) entries.elementAt(i);
                    if (StringUtils.hasFlag(1, 1)) p.clearHistory();
                    if (StringUtils.hasFlag(1, 2)) p.clearCache();
                    if (StringUtils.hasFlag(1, 4)) p.clearInput();
                }
            }
            if (history)   Constants.clearHistory();
            if (cache)     clearCache();
            if (sysSet)    Config.timestamps[0] = 0L;
            if (tabData) {
                // The navigator is reset before page 1 is opened and handed to the "u:cc" request.
                Navigator.getInstance().reset();
                displayUrl("u:cc", 0, 0,
                        openPage((byte) 1, null, (byte) 0));
            }
            if (settings) { RequestBuilder.reset(); }
            if (allData) {
                // Defaults are restored and applied, and caches and settings pages are finished,
                // before the result is saved, so the stored settings reflect the defaults.
                Constants.resetDefaults();
                Constants.rebuildColors();
                clearIconCache();
                finishApply();
                Constants.save();
            }
            if (bookmarks) { Constants.clearBookmarks(); }
            if (clearOps)  Settings.get().clear();
            if (didChange) {
                showMessage(Strings.get(96), this);
                Event.count = 0;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Clears the cache, loads the current page again and shows the done message.
     */
    private void resetCacheAndReload() {
        clearCache();
        reloadCurrentPage();
        showMessage(Strings.get(96), this);
    }

    /** Empties the cache the browser keeps: entries, images, the windows' kept pages and their stores. */
    private void clearCache() {
        statusText = "";
        Constants.cacheEntries.removeAllElements();
        // trimToSize releases the emptied Vector's spare capacity as well as its elements.
        Constants.cacheEntries.trimToSize();
        Constants.getCache().clear();
        Element.cache.clear();
        for (int i = 0; i < entries.size(); i++) {
            Page page = (Page) entries.elementAt(i);
            page.clearCache();
            // Its kept web pages, the one in view too, are asked for again when opened again (flag 4).
            for (int j = 0; j < page.elements.size(); j++) {
                if (((Element) page.elements.elementAt(j)).isLoadable()) ((Element) page.elements.elementAt(j)).setFlag(4);
            }
        }
        Constants.flushCache();
        CacheStore.flush();
    }

    /**
     * Reports the current page's host to the statistics and network checkers
     * when the configuration allows it.
     */
    private final void reportStats() {
        // Sending requires all of these: statistics enabled, active page not busy, forced
        // statistics or an unlocked keypad, and in touch mode an available network.
        boolean send = AppConfig.isStatsEnabled();
        send = send && !WebClient.browserCanvas.getActivePage().isLoading();
        send = send && (AppConfig.isStatsForced() || !Keypad.isLocked());
        if (AppConfig.isSmartPhone()) send = send && NetworkChecker.isActive();
        // The checker is enabled even when send is false.
        NetworkChecker.enabled = true;
        String url = StringUtils.hostOf(getActivePage().getRootElement().url);
        // The report is made on every call, carrying send as false when a condition failed. The
        // host check only runs when sending and the host is non-empty.
        Stats.getInstance().save(send, (byte) 0, null);
        if (send && !StringUtils.isEmpty(url)) {
            NetworkChecker.getInstance().check(url);
        }
    }

    public static boolean udb = true;
    public Dialog statusItem;
    public Command tourItem;

    private final void recordPageStats()
    {
        boolean send = AppConfig.isOnline() && !getActivePage().isLoading() && AppConfig.isSyncEnabled();
        if(AppConfig.isWifiOnly())
            send = send && NetworkChecker.isActive();
        String url = currentUrl();
        Stats.getInstance().save(send, (byte)1, url);
    }

    private String currentUrl()
    {
        String url = BrowserState.getInstance().getUrl();
        if(StringUtils.isEmpty(url))
            url = getActivePage().getRootElement().getUrl();
        if(StringUtils.isEmpty(url))
            url = "";
        if(url.length() > 1024)
            url = url.substring(0, 1024);
        return url;
    }

    public final void redirectToUrl(String text)
    {
        if(!isFullscreen())
            Stats.getInstance().save(text, Constants.defaultMessageType);
        getSettings().setLastUrl(text);
        String template;
        if((template = getSettings().getSearchTemplate()) != null)
            displayUrl(StringUtils.replace(template, "%s", StringUtils.encodeUrl(text)), 0, 9, openPage((byte)0, null, (byte)4));
    }

    private void toggleNightMode()
    {
        Constants.nightMode = !Constants.nightMode;
        if(toolPanel != null && toolPanel.state == 4)
        {
            int icon = Constants.nightMode ? 0x66 : 0x61;
            toolPanel.setIcon(124, icon);
        }
        Constants.save();
        Constants.rebuildColors();
        refreshLayout();
        refreshUi();
        requestRepaint(0x240c3a);
    }

    public final void displayUrl(String url)
    {
        displayUrl(url, 0);
    }

    public final void displayUrl(String url, int type)
    {
        displayUrl(url, type, 0, getActivePage());
    }

    public final void displayUrl(String url, int type, int priority, Page page)
    {
        displayUrl(url, type, priority, page, 0);
    }

    public final void displayUrl(String url, int type, int priority, Page page, int kind)
    {
        Object request[] = RequestBuilder.buildArgs(url, type, kind);
        Object context[] = RequestBuilder.buildContext(page, priority, RequestBuilder.getFlags(type));
        loadUrl(request, context);
    }

    public final void loadUrl(Object request[], Object context[])
    {
        runAction(0x20000);
        Event event;
        if(handleSpecialUrl(request, context))
        {
            event = null;
        } else
        {
            String url;
            String charset;
            String referrer;
            String names[];
            String values[];
            String fileNames[];
            String files[];
            int flags[];
            String header;
            int method;
            int mode;
            int encoding;
            DownloadManager download;
            int priorityBox[];
            Page page;
            int priority;
            Element source;
            Element target;
            url = (String)request[0];
            charset = (String)request[2];
            referrer = (String)request[3];
            names = (String[])request[5];
            values = (String[])request[6];
            fileNames = (String[])request[7];
            files = (String[])request[8];
            flags = (int[])request[9];
            header = (String)request[10];
            method = flags[2];
            mode = flags[1];
            encoding = flags[3];
            download = (DownloadManager)request[11];
            priorityBox = (int[])context[2];
            page = (Page)context[0];
            priority = priorityBox[0];
            source = (Element)context[1];
            target = (Element)context[3];
            int kind = flags[0] = RequestBuilder.adjustFlags(flags[0], url, source != null && source.isPost(), (byte)method);
            target.params = request;
            if(page.state == 3)
            {
                page.state = 0;
            } else
            {
                if(page.state == 2 || page.state == 1)
                {
                    if(page == getActivePage())
                    {
                        if(source != null && source.hasFlag(25))
                        {
                            while(pageHistory != null && pageHistory.size() > 0) 
                                removePage((Page)pageHistory.peek(), true);
                            page = getActivePage();
                            context[0] = page;
                        }
                    }
                }
            }
            
            String headers[] = new String[3];
            headers[0] = header;
            headers[1] = encoding != -1 ? ((encoding != 0) ? "multipart/form-data" : "application/x-www-form-urlencoded") : "";
            headers[2] = charset;
            Event loadEvent = new Event(this, page, target, url, method, names, values, fileNames, files, headers, kind, source, mode);
            loadEvent.referrer = referrer;
            loadEvent.priority = (byte)priority;
            if(download != null && download.isReady())
                loadEvent.downloadManager = download;
            if(loadEvent.isImmediate())
            {
                page.setState(0);
                page.loadEvent = loadEvent;
            } else
            {
                page.pendingEvent = loadEvent;
            }
            if(source != null && source.hasFlag(12))
                source.loader.start();
            event = loadEvent;
        }
        if(event != null)
            event.start();
    }

    public final boolean handleSpecialUrl(Object request[], Object context[])
    {
        String url = (String)request[0];
        String referrer = (String)request[3];
        String names[] = (String[])request[5];
        int flags[] = (int[])request[9];
        int kind = flags[0];
        int mode = flags[1];
        int priorityBox[] = (int[])context[2];
        Page page = (Page)context[0];
        int priority = priorityBox[0];
        Element source = (Element)context[1];
        if(!StringUtils.isNotBlank(url) && names == null)
            return true;
        if(handleTelUrl(url))
            return true;
        if(handleRtspUrl(url))
            return true;
        if(handleSmsUrl(url))
            return true;
        if(mode != 2 && tryLoadPage(kind, url, page))
            return true;
        if(url != null && url.startsWith("u:"))
        {
            // internal commands are rewritten into request parameters
            String commandNames[] = null;
            String commandValues[] = null;
            if(url.equals("u:bsc"))
            {
                commandNames = new String[1];
                commandNames[0] = "command";
                (commandValues = new String[1])[0] = "favo";
            } else
            if(url.equals("u:bsd"))
            {
                commandNames = new String[1];
                commandNames[0] = "command";
                (commandValues = new String[1])[0] = "downloadfavo";
            } else
            if(url.equals("u:bsu"))
            {
                String favorites[] = FavoStore.getFavorites();
                commandNames = new String[favorites.length + 2];
                commandValues = new String[favorites.length + 2];
                commandNames[0] = "command";
                commandValues[0] = "uploadFavo";
                commandNames[1] = "protocol";
                commandValues[1] = "20091212";
                commandNames[2] = "favoData";
                commandValues[2] = favorites[0];
                for(int k = 3; k <= favorites.length + 1; k++)
                {
                    commandNames[k] = "favoData" + (k - 1);
                    commandValues[k] = favorites[k - 2];
                }
            } else
            if(url.equals("u:cc"))
            {
                commandNames = new String[1];
                commandNames[0] = "command";
                (commandValues = new String[1])[0] = "delck";
            }
            if(commandNames != null && commandValues != null)
            {
                request[5] = commandNames;
                request[6] = commandValues;
                request[0] = "";
                flags[0] = 0;
                loadUrl(request, context);
            }
            return true;
        }
        if(url != null && url.startsWith("ext:") && priority != -2)
        {
            if("ext:bmk".equals(url))
            {
                dispatchAction((byte)4);
            } else
            {
                if("ext:shortcut_key".equals(url))
                {
                    request[0] = "ext:lp:lp_help#key";
                } else
                {
                    if("ext:sms".equals(url))
                    {
                        handleAction((byte)43, (byte)-1, request);
                        return true;
                    }
                    if("ext:startpage".equals(url))
                    {
                        openStartPage();
                        return true;
                    }
                    if("ext:back".equals(url))
                    {
                        dispatchAction((byte)11);
                        return true;
                    }
                    if("ext:upload_favo".equals(url))
                    {
                        request[0] = "u:bsu";
                    } else
                    {
                        if("ext:dwsave".equals(url))
                        {
                            handleAction((byte)103, (byte)-1, source);
                            return true;
                        }
                        if("ext:ds".equals(url))
                        {
                            handleAction((byte)105, (byte)-1, source);
                            return true;
                        }
                        if("ext:pagesave".equals(url))
                        {
                            handleAction((byte)108, (byte)-1, source);
                            return true;
                        }
                        if(url.startsWith("ext:dwbywap:"))
                        {
                            String rest = url.substring(url.indexOf("||") + "||".length());
                            String dwParts[] = StringUtils.split(rest, "||");
                            String downloadArgs[];
                            (downloadArgs = new String[1])[0] = dwParts[0];
                            showDialogWithButtons(new String[] {
                                Strings.get(412)
                            }, new Dialog(Strings.get(70), (short)-98, downloadArgs), new Dialog(Strings.get(109), (short)24));
                            return true;
                        }
                        if(url.startsWith("ext:add_dl/"))
                        {
                            sendDownloadRequest(page, parseAddDownload(url), (byte)0);
                            return true;
                        }
                        if(url.startsWith("ext:uc_dw:"))
                        {
                            handleUcDownload(getActivePage(), url);
                            return true;
                        }
                        if(url.startsWith("ext:uc_dw_batch:"))
                        {
                            handleBatchDownload(getActivePage(), url);
                            return true;
                        }
                        if(url.equals("ext:refresh"))
                        {
                            reloadCurrentPage();
                            return true;
                        }
                        if(url.equals("ext:close_window"))
                        {
                            closeCurrentPage();
                            requestRepaint(2359418);
                            return true;
                        }
                        if(url != null && url.startsWith("ext:web_share"))
                        {
                            String shareText = url.substring("ext:web_share".length());
                            if(shareText.startsWith(":"))
                                shareText = shareText.substring(1);
                            handleAction((byte)31, (byte)-0x80, shareText);
                            return true;
                        }
                        if(url.equals("ext:manager_theme"))
                        {
                            closeCurrentPage();
                            dispatchAction((byte)6);
                            return true;
                        }
                        if(url.equals("ext:clear_history"))
                        {
                            closeCurrentPage();
                            dispatchAction((byte)34);
                            return true;
                        }
                        if(url.equals("ext:clear_data"))
                        {
                            dispatchAction((byte)34);
                            return true;
                        }
                        if(url.equals("ext:reset_default"))
                        {
                            dispatchAction((byte)46);
                            return true;
                        }
                        if(url.equals("ext:feed_back"))
                        {
                            closeCurrentPage();
                            requestRepaint(0x240c3a);
                            dispatchAction((byte)95);
                            return true;
                        }
                        if(url.equals("ext:help_page"))
                        {
                            closeCurrentPage();
                            dispatchAction((byte)7);
                            return true;
                        }
                        if(url == null)
                            return true;
                        if(url.startsWith("ext:a:"))
                        {
                            request[0] = url.substring("ext:a:".length());
                            flags[0] = 1;
                        } else
                        {
                            if(url.startsWith("ext:play:"))
                            {
                                String mediaUrl = url.substring("ext:play:".length());
                                handleExternalUrl(mediaUrl);
                                return true;
                            }
                            if(url.startsWith("ext:e:"))
                            {
                                int prefixLength = "ext:e:".length();
                                request[0] = url.substring(prefixLength);
                                if(url.substring(prefixLength).startsWith("ext:play:"))
                                {
                                    String mediaUrl = url.substring(prefixLength).substring("ext:play:".length());
                                    handleExternalUrl(mediaUrl);
                                    return true;
                                }
                                flags[0] = 0;
                            } else
                            if(url.startsWith("ext:as:") || url.startsWith("ext:es:"))
                            {
                                boolean isAs = url.startsWith("ext:as:");
                                String prefix = isAs ? "ext:as:" : "ext:es:";
                                int start = prefix.length();
                                int colon = url.indexOf(':', start);
                                if(colon == -1)
                                    return true;
                                String eventName = url.substring(start, colon);
                                String target = url.substring(colon + 1, url.length());
                                Event.postEvent(eventName, 1);
                                request[0] = target;
                                flags[0] = isAs ? 1 : 0;
                            } else
                            {
                                if(url.startsWith("ext:asb:"))
                                {
                                    int prefixLength = "ext:asb:".length();
                                    String query = url.substring(prefixLength);
                                    flags[0] = 0;
                                    request[0] = "t:asb:" + query;
                                } else
                                {
                                    if(url.startsWith("ext:lp:"))
                                    {
                                        String pageName = url.substring("ext:lp:".length(), url.length());
                                        String name;
                                        int hash;
                                        if((hash = (name = pageName).indexOf('#')) != -1)
                                            name = name.substring(0, hash);
                                        Element lpPage = null;
                                        Page targetPage = page != null ? page : getActivePage();
                                        if((name == null || !("ext:lp:" + name).equals(targetPage.getRootElement().url) || hash <= 0) && (lpPage = findLocalPage(name)) == null)
                                            lpPage = loadLpPage(name);
                                        if(lpPage != null)
                                            targetPage.setSource(lpPage);
                                        if(hash > 0)
                                        {
                                            flags[0] = 0;
                                            priorityBox[0] = -2;
                                            loadUrl(request, context);
                                        }
                                        targetPage.setSource(lpPage);
                                        requestRepaint(2359418);
                                        return true;
                                    }
                                    if(url.startsWith("ext:cp:"))
                                    {
                                        String copyText = url.substring("ext:cp:".length(), url.length());
                                        saveClipboardText(copyText, this);
                                        return true;
                                    }
                                    if(url.startsWith("ext:sms"))
                                    {
                                        String smsArgs = url.substring(8);
                                        String smsFields[] = new String[3];
                                        String smsParts[] = StringUtils.split(smsArgs, "|");
                                        smsFields[1] = smsParts.length > 0 && smsParts[0] != null ? smsParts[0] : "";
                                        smsFields[0] = smsParts.length > 1 && smsParts[1] != null ? smsParts[1] : "";
                                        smsFields[2] = smsParts.length > 2 && smsParts[2] != null ? smsParts[2] : "";
                                        handleAction((byte)41, (byte)-0x80, smsFields);
                                        return true;
                                    }
                                    if(url.startsWith("ext:wo:"))
                                    {
                                        if(hasScreens())
                                            closeCurrentPage();
                                        openUrlPage(url.substring(7));
                                        requestRepaint(2359418);
                                        return true;
                                    }
                                    if(url.equals("ext:nw"))
                                    {
                                        KeyCodes.getInstance().openNewWindow();
                                        return true;
                                    }
                                    if(url.startsWith("ext:check_network"))
                                    {
                                        dispatchAction((byte)39);
                                        return true;
                                    }
                                    if(url.startsWith("ext:help_checkupdate"))
                                    {
                                        dispatchAction((byte)54);
                                        return true;
                                    }
                                    if(url.startsWith("ext:settings"))
                                    {
                                        if(Config.isAllowed(page.getRootElement().url))
                                        {
                                            int scanIndex;
                                            if((scanIndex = url.indexOf("/scan_before_dl")) != -1)
                                            {
                                                if(url.indexOf("|false|", scanIndex) != -1)
                                                {
                                                    Constants.scanBeforeDownload = false;
                                                    showNotice(Strings.get(0xf1));
                                                }
                                            } else
                                            {
                                                int preReadIndex;
                                                if((preReadIndex = url.indexOf("/pre_read_www")) != -1)
                                                    if(url.indexOf("|false|", preReadIndex) != -1)
                                                    {
                                                        Constants.clearOption(1);
                                                        showNotice(Strings.get(0xf7));
                                                    } else
                                                    if(url.indexOf("|true|", preReadIndex) != -1)
                                                    {
                                                        Constants.setOption(1);
                                                        showNotice(Strings.get(0xf6));
                                                    }
                                            }
                                            Constants.save();
                                        }
                                        return true;
                                    }
                                    if(url.startsWith("ext:use_theme:"))
                                    {
                                        String theme = url.substring("ext:use_theme:".length());
                                        handleAction((byte)15, (byte)-0x80, theme);
                                        return true;
                                    }
                                    if(url.startsWith("ext:delete_theme:"))
                                    {
                                        String theme = url.substring("ext:delete_theme:".length());
                                        handleAction((byte)16, (byte)-0x80, theme);
                                        return true;
                                    }
                                    if(url.startsWith("ext:fl:"))
                                    {
                                        int colon = url.indexOf(':', "ext:fl:".length());
                                        String limit = colon == -1 ? null : url.substring("ext:fl:".length(), colon);
                                        int urlColon;
                                        if((urlColon = url.indexOf(':', colon + 1)) == -1 || StringUtils.isEmpty(limit) || urlColon >= url.length() - 1)
                                            return true;
                                        long limitBytes = StringUtils.parseLong(limit) << 10;
                                        AppConfig.get().setLimit(limitBytes);
                                        request[0] = url.substring(urlColon + 1, url.length());
                                    } else
                                    {
                                        if(url.startsWith("ext:cf:"))
                                        {
                                            String sections[] = StringUtils.split(url.substring("ext:cf:".length()), "ext:cf:");
                                            Dialog firstButton = null;
                                            Dialog secondButton = null;
                                            Dialog thirdButton = null;
                                            String firstLabel = null;
                                            String secondLabel = null;
                                            String thirdLabel = null;
                                            String firstTarget = null;
                                            String secondTarget = null;
                                            String thirdTarget = null;
                                            String lines[] = null;
                                            String defaultUrl = null;
                                            String firstParam = null;
                                            String secondParam = null;
                                            String thirdParam = null;
                                            if(sections != null && sections.length > 0)
                                            {
                                                if(sections.length > 1)
                                                    defaultUrl = sections[1];
                                                String fields[];
                                                if((fields = StringUtils.split(sections[0], "`")) != null && fields.length > 0)
                                                {
                                                    lines = StringUtils.split(fields[0], "\\n");
                                                    int firstColon;
                                                    if(fields.length > 1 && fields[1] != null && (firstColon = fields[1].indexOf(':')) != -1)
                                                    {
                                                        firstLabel = fields[1].substring(0, firstColon);
                                                        firstTarget = fields[1].substring(firstColon + 1);
                                                    }
                                                    int secondColon;
                                                    if(fields.length > 2 && fields[2] != null && (secondColon = fields[2].indexOf(':')) != -1)
                                                    {
                                                        secondLabel = fields[2].substring(0, secondColon);
                                                        secondTarget = fields[2].substring(secondColon + 1);
                                                    }
                                                    int thirdColon;
                                                    if(fields.length > 3 && fields[3] != null && (thirdColon = fields[3].indexOf(':')) != -1)
                                                    {
                                                        thirdLabel = fields[3].substring(0, thirdColon);
                                                        thirdTarget = fields[3].substring(thirdColon + 1);
                                                    }
                                                }
                                            }
                                            String buttonUrl;
                                            if(StringUtils.isNotEmpty(firstLabel))
                                            {
                                                if(StringUtils.isNotEmpty(firstTarget))
                                                    if(firstTarget.startsWith("ext:param:"))
                                                    {
                                                        firstParam = firstTarget.substring("ext:param:".length());
                                                        buttonUrl = defaultUrl;
                                                    } else
                                                    {
                                                        buttonUrl = StringUtils.resolve(source.baseUrl, firstTarget);
                                                    }
                                                else
                                                    buttonUrl = defaultUrl;
                                                firstButton = new Dialog(firstLabel, (short)121, new Object[] {
                                                    request, context, firstParam, buttonUrl
                                                });
                                            }
                                            if(StringUtils.isNotEmpty(secondLabel))
                                            {
                                                if(StringUtils.isNotEmpty(secondTarget))
                                                    if(secondTarget.startsWith("ext:param:"))
                                                    {
                                                        secondParam = secondTarget.substring("ext:param:".length());
                                                        buttonUrl = defaultUrl;
                                                    } else
                                                    {
                                                        buttonUrl = StringUtils.resolve(source.baseUrl, secondTarget);
                                                    }
                                                else
                                                    buttonUrl = defaultUrl;
                                                secondButton = new Dialog(secondLabel, (short)121, new Object[] {
                                                    request, context, secondParam, buttonUrl
                                                });
                                            }
                                            if(StringUtils.isNotEmpty(thirdLabel))
                                            {
                                                if(StringUtils.isNotEmpty(thirdTarget))
                                                    if(thirdTarget.startsWith("ext:param:"))
                                                    {
                                                        thirdParam = thirdTarget.substring("ext:param:".length());
                                                        buttonUrl = defaultUrl;
                                                    } else
                                                    {
                                                        buttonUrl = StringUtils.resolve(source.baseUrl, thirdTarget);
                                                    }
                                                else
                                                    buttonUrl = defaultUrl;
                                                thirdButton = new Dialog(thirdLabel, (short)121, new Object[] {
                                                    request, context, thirdParam, buttonUrl
                                                });
                                            }
                                            showDialog(lines, firstButton, secondButton, thirdButton);
                                            return true;
                                        }
                                        if(url.startsWith("ext:fresh_us_data"))
                                        {
                                            if(Config.isAllowed(page.getRootElement().url))
                                                showAlert(new String[] {
                                                    Strings.get(0xb1)
                                                }, (byte)-56);
                                            return true;
                                        }
                                        if(url.startsWith("ext:add_favorite"))
                                        {
                                            showAddFavorite();
                                            return true;
                                        }
                                        if(url.startsWith("ext:dwo_new:"))
                                        {
                                            setState(1);
                                            DownloadManager manager = DownloadManager.instance;
                                            manager.addTask(url);
                                            manager.startDownloads();
                                            return true;
                                        }
                                        if(url.startsWith("ext:dwlist_offline"))
                                        {
                                            closeCurrentPage();
                                            setState(1);
                                            DownloadManager.instance.startDownloads();
                                            return true;
                                        }
                                        if(url.startsWith("ext:dl_by_netdisk:"))
                                        {
                                            openNetdisk(url, page);
                                            return true;
                                        }
                                        if(url.startsWith("ext:CC00:") || url.startsWith("ext:CC01:"))
                                        {
                                            if(url.startsWith("ext:CC00:"))
                                            {
                                                request[0] = url.substring("ext:CC00:".length());
                                                Constants.ccMode = false;
                                            } else
                                            {
                                                request[0] = url.substring("ext:CC01:".length());
                                                Constants.ccMode = true;
                                            }
                                        } else
                                        if(url.startsWith("ext:CC02:"))
                                        {
                                            Event.record(0, 11);
                                            request[0] = url.substring("ext:CC02:".length());
                                        } else
                                        {
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                loadUrl(request, context);
            }
            return true;
        }
        boolean hasReferrer = url != null && StringUtils.isNotEmpty(referrer);
        if(names == null && !hasReferrer && priority != -1 && !page.getRootElement().isHome() && openAnchor(url, page))
            return true;
        return false;        
    }

    public boolean busy = false;

    public final void showError() {
        showTitledDialog(Strings.get(607),
                new String[]{Strings.get(604), Strings.get(605)});

        requestRepaint(2359418);
    }

    private boolean saveFiles(Object info, Element element) throws Exception {

        // setState(1) creates the download view if needed before anything is queued, and it does not
        // push that view.
        setState(1);

        if (DownloadManager.instance != null) {

            if (info instanceof String[]) {

                if (element != null) {
                    String[][] request = element.getFields();
                    String   path = RequestBuilder.lookup(request[0], request[1], "dwfn");

                    info = applySavePath(path, info);
                }

                // A single download is always reported as queued. Its save path is replaced only
                // when a form element is present.
                DownloadManager.enqueue((String[]) info, DownloadManager.defaultPath, (byte) 0);

                return true;
            } else if (info instanceof String[][]) {

                if (element != null) {

                    String[][] request = element.getFields();

                    boolean flag_finish = false;
                    Exception exception = null;

                    // Each file is enqueued only if its "file" + i field in the submitted form is
                    // non-empty. These names match the selects added by writeDownloadPage. A
                    // failure on one file does not stop the rest.
                    for (int i = 0; i < ((String[][]) info).length; i++) {
                        try {
                            String per = RequestBuilder.lookup(request[0], request[1], StringUtils.concat("file", "" + i));
                            if (!per.equals("")) {
                                DownloadManager.enqueue(((String[][]) info)[i], DownloadManager.defaultPath, (byte) 0);
                                flag_finish = true;
                            }
                        } catch (Exception e) {
                            // Only the first exception is kept. It decides the message once all
                            // files have been tried.
                            if (exception == null)
                                exception = e;
                        }
                    }
                    if (exception != null) {
                        // The exception is recognised by its exact string form, so any change to
                        // the message text thrown for an existing file makes this fall back to the
                        // generic error.
                        if (exception.toString().trim().equals("java.lang.Exception: exist")) {
                            showMessage(Strings.get(390), (Displayable) null);
                        } else {
                            showError();
                        }
                    } else if (!flag_finish) {
                        showMessage(Strings.get(391), (Displayable) null);
                    }
                    // Returns true when at least one file was queued, even if another file failed.
                    return flag_finish;
                }
            }
        }
        return false;
    }

    private static Object applySavePath(String path, Object info) {
        if (path != null && path.length() > 0) {
            String[] arr = (String[]) info;
            if (arr.length < 4) {
                return info;
            }
            try {
                if (arr[3] != path) {
                    arr[3] = path;
                }
            } catch (Exception e) {
            }
        }
        return info;
    }

    public final void resetState() {
        closeCurrentPage();
        requestRepaint(2359418);
        if (getActivePage() != null) {
            getActivePage().userData = null;
            getActivePage().payload = null;
        }
        AppConfig.save();
    }

    private final void saveContent() {
        String[][] request = getActivePage().getRootElement().getFields();
        String   name = RequestBuilder.lookup(request[0], request[1], "dwfn");

        DownloadManager manager = new DownloadManager(this);

        byte[] bytes = getActivePage().pendingData;
        int len = bytes.length;
        // The bytes are written by a fresh manager, and then their length is recorded through the
        // shared instance under the same path and name.
        manager.saveBytes(DownloadManager.defaultPath, name, bytes);
        DownloadManager.instance.addSavedFile(DownloadManager.defaultPath, name, len, (byte) 0);
    }

    private final void showUrlInput() {

        // The maximum length of the URL box comes from setting 512.
        int maxLength = AppConfig.get().maxLength(512);
        TextBox inputBox = new TextBox(Strings.get(647), "", maxLength, TextField.URL);
        inputBox.addCommand(downloadOkCommand);
        inputBox.addCommand(closeBoxCommand);
        inputBox.addCommand(clearTextCommand);
        inputBox.addCommand(pasteCommand);
        inputBox.addCommand(copyCommand);
        inputBox.setCommandListener(this);
        BrowserCanvas.this.display.setCurrent(inputBox);
    }

    private final boolean downloadUrl(String url) {

        Element ele = Element.create();

        // This goes through the same seven-field normalisation as dispatchDownload. Mode 1 builds
        // the menu without the back link.
        String[] fields = new String[]{url, null, null, null, null, null, null};
        writeDownloadMenu(ele, StringUtils.normalizeFields(fields[0], fields[1], fields[2], fields[3], fields[4],
                fields[5], fields[6]), (byte) 1);

        openPage((byte) 2, ele, (byte) 0);

        return true;
    }

    public final void handleDownload(Page screen, String[] download) {
        dispatchDownload(screen, download, (byte) 0);
    }

    private void dispatchDownload(Page screen, String[] download, byte which) {

        try {

            Page downLoadpage = screen == null ? getActivePage() : screen;

            String[] jad = new String[7];

            // This copies into a seven-slot array so normalizeFields always gets seven arguments.
            // A download array longer than seven throws here, and the catch below ends the call
            // silently with no repaint.
            System.arraycopy(download, 0, jad, 0, download.length);
            jad = StringUtils.normalizeFields(jad[0], jad[1], jad[2], jad[3], jad[4], jad[5], jad[6]);

            // The server-offered choice page is used only for calls with which == 0, and only when
            // state is 1, a second server host is set, the feature is enabled and there have been
            // fewer than two retries. Calls with which == 1 always build the local menu or queue a
            // .uct file instead.
            if (which == 0 && (isJavaAppFile(download[0]) || isJadMime(download[5])) && Config.state == 1 && StringUtils.isNotEmpty(Config.serverHosts[1]) && Constants.enabled && Event.retryCount < 2) {

                // Let the server offer the ways to fetch the file
                if (jad != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(stream);
                    int label;
                    if (!isJavaAppFile(jad[0]) && !isJadMime(jad[5])) {
                        label = 110;
                    } else {
                        label = 106;
                    }
                    out.writeUTF(Strings.get(label));
                    out.writeUTF(StringUtils.concat("ext:dwbywap:", "||", jad[0]));
                    if (AppConfig.isDownloadEnabled()) {
                        out.writeUTF(Strings.get(108));
                        out.writeUTF(joinFields("ext:add_dl/", jad));
                    }
                    out.writeUTF(Strings.get(109));
                    out.writeUTF("ext:back");
                    // client_data is the UTF-encoded list of label and link pairs shown on the
                    // choice page, turned into chars and then URL-encoded. The pairs are written
                    // in the same order as writeDownloadMenu shows its links.
                    char[] chars = StringUtils.toChars(stream.toByteArray());
                    String clientData = StringUtils.encodeUrl(new String(chars));
                    String fileName = UrlUtils.getFileName(StringUtils.encodeUrl(jad[3]));
                    // The extension is everything after the first dot, so "a.b.jar" gives "b.jar",
                    // and a name with no dot gives "".
                    String extension = StringUtils.isNotEmpty(fileName) && fileName.indexOf('.') != -1
                            ? fileName.substring(fileName.indexOf('.') + 1) : "";
                    if (extension == null) {
                        extension = "";
                    }
                    String[] keys = {"ucparam_fr", "ucparam_pf", "ucparam_ve", "client_data", "caller", "request_id",
                            "request_type", "language", "resource_type", "resource_name", "resource_url", "extra_info"};
                    String[] values = {platform, clientVersionCode, versionString, clientData, "uc-java", "0", "0",
                            String.valueOf(clientId), extension, jad[3], jad[0], "size:" + jad[6]};
                    loadUrl(RequestBuilder.buildArgs(StringUtils.concat("t:wsr", "|", Config.serverHosts[1]), 1, 0,
                            "UTF-8", null, 1, 0, keys, values, null, null, null),
                            RequestBuilder.createTarget(downLoadpage, 3, RequestBuilder.createElement(3)));
                }

            } else {

                if (jad[3] != null && jad[3].endsWith(".uct")) {

                    String msg;
                    if (Constants.getThemeIndex() >= 5) {
                        msg = StringUtils.concat(Strings.get(114), ",", Strings.get(50));
                    } else {
                        // busy is set when a .uct file is queued and DownloadManager clears it when
                        // that download ends. Until then, later .uct requests only show message 51.
                        if (busy) {
                            msg = Strings.get(51);
                        } else {
                            DownloadManager.enqueue(jad, null, (byte) 3);
                            busy = true;
                            msg = Strings.get(54);
                            DownloadManager.instance.refresh();
                        }
                    }
                    WebClient.browserCanvas.showMessage(msg, (Displayable) null);
                } else {

                    Element ele = Element.create();

                    writeDownloadMenu(ele, jad, (byte) 0);

                    downLoadpage.setSource(ele);

                }
            }
            requestRepaint(2359418);
        } catch (Exception e) {
        }
    }

    /**
     * Fills the element with the download choice page.
     */
    private void writeDownloadMenu(Element elem, String[] download, byte mode) {

        try {

            String downType = download[3];

            elem.openBlock();
            elem.openBlock();
            elem.setTitle(Strings.get(90));

            elem.addText(" ");
            TextStyle titleStyle = new TextStyle();
            // The style value is what drives which links are highlighted. It starts at 5 for a
            // plain file or 3 for a Java app.
            titleStyle.set(10, 38, (byte) 16);
            elem.setStyle(titleStyle);
            elem.addText(StringUtils.concat(Strings.get(105), ": "));
            elem.addText(downType);
            elem.newLine();

            String string_btn;
            short styleOption;
            if (!isJavaAppFile(download[0]) && !isJadMime(download[5])) {
                string_btn = Strings.get(110);
                styleOption = 5;
            } else {
                string_btn = Strings.get(106);
                styleOption = 3;
            }

            elem.addText("  ");
            // Both branches link to the same target. Only the label differs, and the label gets an
            // extra suffix only for a Java app in WAP mode.
            if (!isJavaAppFile(download[0]) && !isJadMime(download[5]) || !AppConfig.isWapMode()) {
                elem.addLink(StringUtils.concat("ext:dwbywap:", "||", download[0]), null);
                elem.addText(string_btn);
            } else {
                elem.addLink(StringUtils.concat("ext:dwbywap:", "||", download[0]), null);
                elem.addText(StringUtils.concat(string_btn, Strings.get(117)));
            }
            elem.endBlock();
            elem.newLine();

            if (AppConfig.isDownloadEnabled()) {

                String string_netdisk = Strings.get(108);

                elem.addText("  ");

                if (AppConfig.isWapMode() && (isJavaAppFile(download[0]) || isJadMime(download[5]))) {
                    // A Java app in WAP mode with downloads enabled ends up with 3 | 0x20 = 35. A
                    // plain file with downloads enabled gets 5 | 8 = 13.
                    styleOption |= 0x20;
                    elem.addLink(joinFields("ext:add_dl/", download), null);
                    elem.addText(StringUtils.concat(string_netdisk, Strings.get(118)));
                    elem.endBlock();
                } else {
                    elem.addLink(joinFields("ext:add_dl/", download), null);
                    elem.addText(string_netdisk);
                    elem.endBlock();
                    styleOption |= 8;
                }
                elem.newLine();
            }

            // The back link is only offered in mode 0
            if (mode == 0) {
                String string_dontsave = Strings.get(109);
                elem.addText("  ");
                elem.addLink("ext:back", null);
                elem.addText(string_dontsave);
                elem.endBlock();
            }
            getSettings().applyStyle(elem, styleOption);

            elem.finish();
            elem.close();
        } catch (Exception e) {
        }
    }

    /**
     * Builds command followed by every field passed through encodeUrl, with "||" between fields.
     * For example {a, b} gives "ext:add_dl/a||b" when encodeUrl leaves them unchanged. A null
     * array gives null, and an empty array gives just the command.
     */
    public static String joinFields(String command, String[] fields) {

        if (fields == null) return null;

        StringBuffer url = new StringBuffer(2 * fields.length + 1);
        url.append(command);

        for (int i = 0; i < fields.length; i++) {
            url.append(StringUtils.encodeUrl(fields[i])).append((i == fields.length - 1) ? "" : "||");
        }

        return url.toString();
    }

    private static String[] parseAddDownload(String url) {

        // This strips the prefix that joinFields adds, splits on the same "||" separator and
        // undoes its encodeUrl; an empty field (a null one) comes back as null.
        url = url.substring("ext:add_dl/".length());

        String[] token = StringUtils.split(url, "||");
        for (int i = 0; i < token.length; i++) {
            token[i] = token[i].length() == 0 ? null : StringUtils.decode(token[i], "UTF-8");
        }

        return token;
    }

    private void handleUcDownload(Page screen, String url) {

        if (StringUtils.isEmpty(url)) return;

        String dat = null;
        try {
            dat = url.substring("ext:uc_dw:".length());
        } catch (Exception e) {
        }
        if (StringUtils.isEmpty(dat)) return;
        String[] fields;
        if ((fields = parseDownloadEntry(dat)) == null) return;

        dispatchDownload(screen, fields, (byte) 1);
    }

    private static String[] parseDownloadEntry(String data) {

        String[] info = new String[6];
        String[] arr;

        // An entry whose first field is empty is rejected with null, and callers skip or abandon
        // it.
        if (StringUtils.isEmpty((arr = StringUtils.splitFields(data, "|", true))[0])) return null;

        final int length = arr.length;
        final int count = 4;

        // Copy at most the first four fields
        for (int i = 0; (count >= length && i < length) || (count < length && i < count); i++) {
            info[i] = arr[i];
        }

        // Swap fields 1 and 3
        String tmp;
        tmp = info[3];
        info[3] = info[1];
        info[1] = tmp;

        return info;
    }


    private void handleBatchDownload(Page screen, String url) {

        if (StringUtils.isEmpty(url)) return;

        String dat = null;
        try {
            dat = url.substring("ext:uc_dw_batch:".length());
        } catch (Exception e) {
        }
        if (StringUtils.isEmpty(dat)) return;
        String[] fields;

        // Batch entries are separated by "^", and each entry is parsed like a single uc_dw entry.
        if ((fields = StringUtils.splitFields(dat, "^", true)) == null) return;

        Vector info = new Vector();

        for (int i = 0; i < fields.length; i++) {

            String[] item = parseDownloadEntry(fields[i]);

            if (item == null) continue;

            info.addElement(item);
        }

        String[][] downloads = new String[info.size()][];
        boolean needSaveDlInfo = false;

        for (int i = 0; i < info.size(); i++) {
            downloads[i] = (String[]) info.elementAt(i);

            // When slots 2 and 3 are both empty, the first two fields are re-split into a full
            // record.
            if (downloads[i][2] == null && downloads[i][3] == null) {
                downloads[i] = StringUtils.splitPair(downloads[i][0], downloads[i][1]);
            }

            // The length is checked because a re-split record may be shorter than four entries.
            if (downloads[i].length > 3) {

                if (StringUtils.isNotEmpty(downloads[i][3])) {

                    String mangled = mangleExtension(downloads[i][3]);

                    // A changed name sets needSaveDlInfo, which adds the extra notice (strings 609
                    // and 610) to the save form.
                    if (!mangled.equals(downloads[i][3])) {
                        downloads[i][3] = mangled;
                        needSaveDlInfo = true;
                    }
                }

            }
        }

        writeDownloadPage(screen, Strings.get(598), "ext:dwsave", needSaveDlInfo, downloads);
    }

    /**
     * Builds the save form for a batch download.
     */
    private void writeDownloadPage(Page screen, String pageTitle, String action, boolean needSaveDlInfo, Object data) {

        try {

            Element elem = Element.create();

            elem.dirty = true;

            elem.setKind(7);

            elem.setTitle(pageTitle);

            elem.setAction(action);

            if (data instanceof String[][]) {

                // The file list is kept on the screen so the later "ext:dwsave" submission can be
                // matched to it by index.
                screen.userData = data;

                elem.openBlock();
                elem.openBlock();

                int defaultWidth_height;
                defaultWidth_height = StringUtils.fontHeight(layoutMode) + 4;

                int form = elem.addForm(StringUtils.toBytes(action), 1, 0, null, null);

                elem.addText(Strings.get(601));
                byte[] path = StringUtils.toBytes("dwurl");
                String savePath = DownloadManager.defaultPath;
                byte[] val_path = StringUtils.toBytes("/".equals(savePath) ? Strings.get(602) : savePath);
                // The path input is named "dwurl" and is prefilled with the default download path,
                // or with string 602 when that path is "/".
                elem.addInput(form, path, path, val_path, val_path, null, -1, canvasWidth, defaultWidth_height, 2, 0);
                elem.newLine();


                elem.addText(StringUtils.concat(Strings.get(41), ":"));
                elem.newLine();

                for (int i = 0; i < ((String[][]) data).length; i++) {
                    String filename = StringUtils.concat("file", "" + i);
                    // The checkbox for file i is named "file" + i. saveFiles reads the submitted
                    // values back under exactly these names.
                    elem.addCheckedBox(form, filename, filename, filename);

                    elem.addText(((String[][]) data)[i][3]);
                    elem.newLine();
                }
                elem.addButton(form, "down", pageTitle, layoutMode);

                TextStyle tStyle = new TextStyle();
                tStyle.set(4, 0xff0000, (byte) 17);
                elem.setStyle(tStyle);

                elem.newLine();
                elem.newLine();
                elem.newLine();
                elem.addText(StringUtils.concat("  ", Strings.get(623)));
                elem.newLine();

                if (needSaveDlInfo) {
                    elem.setStyle(tStyle);
                    elem.addText(StringUtils.concat(Strings.get(609), Strings.get(610)));
                    elem.newLine();
                }
                elem.setStyle(tStyle);
                elem.addText(Strings.get(627));
                elem.newLine();

                elem.finish();

                elem.close();
            }

            createPage(elem, new Dialog(pageTitle, (short) 103), new Dialog(Strings.get(324), (short) 24), (Menu) null, data);
        } catch (Exception e) {
        }
    }

    public final void sendDownloadRequest(Page page, String[] request, byte mode) {

        switch (mode) {

            case 0: {
                try {
                    // A request with empty slots 2 and 3 is re-split from its first two fields. If
                    // the array is too short the exception is ignored and the request is kept as
                    // given.
                    if (request[2] == null && request[3] == null) {
                        request = StringUtils.splitPair(request[0], request[1]);
                    }
                } catch (Exception e) {
                }

                page.userData = request;

                String headUrl = Strings.get(598);
                boolean needSaveDlInfo = false;
                String tail = null;
                if (page.userData != null && page.userData instanceof String[]) {

                    String[] download = (String[]) page.userData;

                    // The file name shown in the save dialog is slot 3, passed through
                    // mangleExtension. String 600 is used when the name is missing or empty.
                    if (download.length > 3 && download[3] != null && download[3].length() > 0) {
                        tail = download[3];

                        String mangled = mangleExtension(tail);

                        if (!mangled.equals(tail)) {
                            needSaveDlInfo = true;
                        }
                        tail = mangled;
                    } else {
                        tail = Strings.get(600);
                    }
                } else {
                    tail = Strings.get(600);
                }

                showSaveForm(StringUtils.toBytes(headUrl), StringUtils.toBytes(tail), DownloadManager.defaultPath, "ext:dwsave", new Dialog(Strings.get(325), (short) 103), new Dialog(Strings.get(324), (short) 24), needSaveDlInfo, page.userData);
            }
            break;
            // Mode 1 hands the first field to openExternal and shows no save dialog.
            case 1:
                openExternal(request[0]);
                break;
            default:
                break;
        }
    }

    private final void saveLink() {

        Page op = getActivePage();
        Element opElem;
        byte[] etype;

        if (op == null) return;

        if ((opElem = op.getRootElement()) == null) {
            return;
        }

        int index = opElem.focusIndex;

        // Nothing is saved without a focused entry and a non-blank page URL.
        if (index == -1 || opElem.url == null
                || StringUtils.isBlank(opElem.url)) {
            return;
        }

        etype = Element.readBlock(opElem.blockData, index);

        // Only images and links can be saved
        if (!Element.isImageKind(etype[0]) && etype[0] != Element.LINK) return;

        Vector keySet = new Vector(), valSet = new Vector();

        keySet.addElement("command");
        valSet.addElement("saveto");

        keySet.addElement("page_url");
        valSet.addElement(opElem.url);

        String final_url = opElem.getImageUrl();

        byte[] record = (byte[]) ((Object[]) opElem.getRecords(opElem.blockData, opElem.focusIndex).elementAt(0))[0];

        if (Element.isImageKind(record[0])) {
            // For images a link URL is preferred, but it falls back to the image URL when the link
            // is missing or four characters or shorter.
            if ((final_url = opElem.getLinkUrl()) == null || final_url.length() <= 4) {
                final_url = opElem.getImageUrl();
            }

            if (final_url != null) {
                keySet.addElement("img_url");
                valSet.addElement(final_url);
            }

        } else {

            if (final_url != null) {

                // A blank link URL abandons the request without sending anything.
                if (StringUtils.isBlank(final_url)) {
                    keySet.removeAllElements();
                    valSet.removeAllElements();
                    return;
                }

                keySet.addElement("link_url");
                valSet.addElement(final_url);
            }
        }

        // Direct links also carry the cookies for the target and for the page. The store is loaded
        // again before each lookup.
        if (opElem.isDirectLink()) {

            keySet.addElement("wap_direct");
            valSet.addElement("");

            String page_cookie;

            CookieStore.load();

            String cookie_url = CookieStore.get(final_url);

            if (Element.isImageKind(record[0])) {
                keySet.addElement("img_cookie");
            } else {
                keySet.addElement("link_cookie");
            }
            valSet.addElement(cookie_url);
            CookieStore.load();
            page_cookie = CookieStore.get(opElem.url);

            keySet.addElement("page_cookie");
            valSet.addElement(page_cookie);
        }

        String[] key = new String[keySet.size()];
        String[] val = new String[valSet.size()];

        keySet.copyInto(key);
        valSet.copyInto(val);

        loadUrl(RequestBuilder.build(key, val),
                RequestBuilder.createTarget(op, 0, RequestBuilder.createElement(0)));
    }

    private final void openNetdisk(String lnk, Page screen) {

        int offset = lnk.indexOf("ext:dl_by_netdisk:") + "ext:dl_by_netdisk:".length();
        // The token list needs at least four entries. Token 0 is sent as the link URL and token 3
        // as the page URL.
        String[] token = StringUtils.split(lnk.substring(offset), "|");

        CookieStore.load();
        String cookie = CookieStore.get(token[0]);

        String[] keySet = new String[]{"wap_direct", "command", "link_url", "page_url", "link_cookie"};
        String[] valSet = new String[]{"", "uclx", token[0], token[3], cookie};

        loadUrl(
            RequestBuilder.build(keySet, valSet),
            RequestBuilder.createTarget(screen, 0, RequestBuilder.createElement(0))
        );
    }

    /**
     * Downloads the target of the focused element.
     */
    private final void downloadCurrent() {

        Page op = getActivePage();
        Element opElem;
        byte[] etype;

        if (op == null) return;

        if ((opElem = op.getRootElement()) == null) {
            return;
        }

        etype = Element.readBlock(opElem.blockData, opElem.focusIndex);

        if (!Element.isImageKind(etype[0]) && etype[0] != Element.LINK) return;

        etype = (byte[]) ((Object[]) opElem.getRecords(opElem.blockData, opElem.focusIndex).elementAt(0))[0];

        String final_url;

        if (Element.isImageKind(etype[0])) {
            if ((final_url = opElem.getLinkUrl()) == null || final_url.length() <= 4) {
                final_url = opElem.getImageUrl();
            }
        } else {
            final_url = opElem.getImageUrl();
        }

        if (StringUtils.isBlank(final_url)) return;

        // Direct links are dispatched locally with which == 1, which bypasses the server-offered
        // choice page. Other links are sent to the server as a "download" command with the
        // referring page.
        if (opElem.isDirectLink()) {

            // Slot 1 carries the page URL, so after normalizeFields it is handled the same way as
            // a uc_dw entry.
            dispatchDownload(op, new String[]{final_url, opElem.url, null, null, null, null}, (byte) 1);
        } else {

            String pageUrl = opElem.url;

            if (final_url != null) {
                String[] keySet = new String[3];

                keySet[0] = "command";
                keySet[1] = "url";

                keySet[2] = "ref";

                Object[] request = RequestBuilder.build(keySet,
                        new String[]{"download", final_url, pageUrl == null ? "" : pageUrl});

                Element elem = RequestBuilder.createElement(0);

                loadUrl(request, RequestBuilder.createTarget(getActivePage(), 0, elem));
            }
        }

        requestRepaint(2359418);
    }

    private final void showDownloadView() {
        setState(0);
    }

    private void setState(int state) {

        // Create the download view on first use
        if (downloadView == null) {
            downloadView = new Page(this);

            Element dummy = Element.create();
            DownloadManager dummyHandler = new DownloadManager(this, (byte) 0);
            dummyHandler.attach(dummy);
            dummy.setHandler(dummyHandler);

            downloadView.setSource(dummy);
            downloadView.handler = dummyHandler;
        }

        if (state == 0) {
            pushPage(downloadView, (Menu) null, (Object) null);
            refreshUi();
        } else if (state == 2) {
            showMessage(Strings.get(611), this);
            return;
        }

        // Once downloadViewState is 0, this method never changes it again.
        if (downloadViewState != 0) downloadViewState = (byte) state;

        requestRepaint(2359418);
    }

    private final void openMenu() {
        pushMenu(0, 0);
    }

    private void pushMenu(int newX, int newY) {

        Element dummy = Element.create();
        createPage(dummy, (Dialog) null, (Dialog) null);
        // The handler is attached to whatever page is on top of pageHistory once showPage has run.
        // It is applied to the element before the element takes it as its handler.
        Handler menuHandler = new MenuHandler(this, (Page) pageHistory.peek(), newX, newY);
        ((Page) pageHistory.peek()).handler = menuHandler;
        menuHandler.attach(dummy);
        dummy.setHandler(menuHandler);
    }

	private boolean exitStarted = false;

	// Applies user settings from the settings page. Returns true if the image mode changed.
	private final boolean applySettings(final Element settingsPage) {
		if (settingsPage == null) {
			return false;
		}

		boolean needsRefresh = false;
		// Keys in the first row, values in the second.
		final String[][] formData = settingsPage.getFields();
		byte oldValue;
		String[] pairs;
		boolean reloadPage = false;

		// Both rows must be the same length, since formData[1][i] is read for every index of
		// formData[0].
		for (int i = 0; i < formData[0].length; i++) {
			pairs = formData[0];
			if ("1".equals(pairs[i])) {
				// The assignment sits inside the test, so the stored mode and the event code (5 +
				// new mode) are set only on a real change.
				if ((oldValue = Byte.parseByte(formData[1][i])) != Constants.imageMode) {
					Constants.settingsChanged = true;
					needsRefresh = true;
					Constants.imageMode = oldValue;
					Event.record(2, oldValue + 5);
				}
			} else if ("3".equals(pairs[i])) {
				// Only nonzero themes are remembered in themeAlt, so toggleTheme can switch from 0
				// back to the last nonzero theme.
				if (Byte.parseByte(formData[1][i]) != 0) {
					if (Constants.themeAlt != Byte.parseByte(formData[1][i])) {
						Constants.themeAlt = Byte.parseByte(formData[1][i]);
					}
				}
				oldValue = Constants.theme;
				Constants.theme = Byte.parseByte(formData[1][i]);
				if (oldValue != Constants.theme) {
					Event.record(2, Constants.theme + 29);
				}
			} else if ("12".equals(pairs[i])) {
				Constants.zoomLevel = Byte.parseByte(formData[1][i]);
			} else if ("13".equals(pairs[i])) {
				Constants.fontSize = Byte.parseByte(formData[1][i]);
			} else if ("2".equals(pairs[i])) {
				final byte tmp = Byte.parseByte(formData[1][i]);
				if (Constants.pageSizeLimit != tmp) {
					Event.record(2, tmp + 22);
				}
				// The event fires before the assignment, so the comparison above still sees the
				// previous limit.
				Constants.pageSizeLimit = tmp;
			} else if ("21".equals(pairs[i])) {
				if ("".equals(formData[1][i])) {
					Constants.clearOption(0);
				} else {
					Constants.setOption(0);
				}
			} else if ("22".equals(pairs[i])) {
				final boolean oldVal = Constants.hasOption(1);
				if ("".equals(formData[1][i])) {
					Constants.clearOption(1);
				} else {
					Constants.setOption(1);
				}
				if (oldVal != Constants.hasOption(1)) {
					Event.record(2, Constants.hasOption(1) ? 65 : 66);
				}
			} else if ("23".equals(pairs[i])) {
				final byte tim = Constants.showImages;
				Constants.showImages = (byte) (formData[1][i].equals("") ? 0 : 1);
				if (tim != Constants.showImages) {
					needsRefresh = true;
					if (Constants.showImages == 1) {
						Event.record(2, 73);
					} else {
						Event.record(2, 74);
					}
				}
			} else if ("39".endsWith(pairs[i])) {
				final byte tim = Constants.splitView;
				Constants.splitView = (byte) (formData[1][i].equals("") ? 0 : 1);
				if (tim != Constants.splitView) {
					if (Constants.splitView % 2 == 1) {
						Event.record(2, 71);
					} else {
						Event.record(2, 72);
					}
				}		
			} else if ("24".equals(pairs[i])) {
				final boolean oldVal = Constants.cookiesEnabled;
				Constants.cookiesEnabled = !formData[1][i].equals("");
				if (oldVal != Constants.cookiesEnabled) {
					if (Constants.cookiesEnabled) {
						Event.record(2, 67);
					} else {
						Event.record(2, 68);
					}
				}
			} else if ("6".equals(pairs[i])) {
				final boolean oldVal = Constants.jsEnabled;
				Constants.jsEnabled = !formData[1][i].equals("");
				if (oldVal != Constants.jsEnabled) {
					if (Constants.jsEnabled) {
						Event.record(2, 1);
					} else {
						Event.record(2, 2);
					}
				}
			} else if ("7".equals(pairs[i])) {
				final byte oldVal = Constants.animations;
				Constants.animations = (byte) (formData[1][i].equals("") ? 0 : 1);
				if (oldVal != Constants.animations) {
					if (Constants.animations == 1) {
						Event.record(2, 34);
					} else {
						Event.record(2, 35);
					}
				}
			} else if ("ext:bh_bt".equals(pairs[i])) {
				Constants.extBt = Byte.parseByte(formData[1][i]);
			} else if ("14".equals(pairs[i])) {
				final byte oldNavMode = Constants.navMode;
				// The choice is zero-based but navMode is stored one-based. Choice 0 gives navMode
				// 1 and event 63, and choice 1 gives 2 and event 64. buildNetworkPage subtracts 1
				// again to preselect it.
				Constants.navMode = (byte) (Byte.parseByte(formData[1][i]) + 1);
				if (oldNavMode != Constants.navMode) {
					if (1 == Constants.navMode) {
						Event.record(2, 63);
					} else if (2 == Constants.navMode) {
						Event.record(2, 64);
					}
				}
			} else if ("12".equals(pairs[i])) {
				Constants.zoomLevel = Byte.parseByte(formData[1][i]);
			} else if ("20".equals(pairs[i])) {
				final byte oldVal = Constants.rememberLogin;
				Constants.rememberLogin = (byte) (formData[1][i].equals("") ? 0 : 1);
				if (oldVal != Constants.rememberLogin) {
					if (Constants.rememberLogin == 1) {
						Event.record(2, 42);
					} else {
						Event.record(2, 43);
					}
				}
			} else if ("25".equals(pairs[i])) {
				final boolean oldVal = Constants.hideImages;
				// This stores the inverse of the checkbox. The network page shows this toggle as
				// !hideImages, so an unchecked box means images are hidden.
				Constants.hideImages = formData[1][i].equals("");
				if (oldVal != Constants.hideImages) {
					needsRefresh = true;
					if (Constants.hideImages) {
						Event.record(2, 40);
					} else {
						Event.record(2, 41);
					}
				}
			} else if ("ext:bh_uz".equals(pairs[i])) {
				Constants.uzFlag = !formData[1][i].equals("");
			} else if ("15".equals(pairs[i])) {
				final byte oldval = Constants.sortOrder;
				Constants.sortOrder = formData[1][i].equals("")?(byte)0:(byte)1;
				if(oldval != Constants.sortOrder) {
					if(Constants.sortOrder == 1) {
						Event.record(2, 52);
					} else {
						Event.record(2, 53);
					}
				}
			} else if ("16".equals(pairs[i])) {
				// When the submitted text equals the default label, it is stored as an empty
				// string rather than as the label itself.
				Constants.startUrl = Strings.get(248).equals(formData[1][i])?"":formData[1][i];
			} else if ("17".equals(pairs[i])) {
				Constants.searchUrl = Strings.get(252).equals(formData[1][i])?"":formData[1][i];
			} else if ("18".equals(pairs[i])) {

				final byte oldVal = Constants.cacheSize;
				Constants.cacheSize = Byte.parseByte(formData[1][i]);

				if(oldVal != Constants.cacheSize) {
					// cacheDirty is raised only on a real change, so an unchanged size leaves the
					// cache alone.
					Constants.cacheDirty = true;
					Event.record(2, Constants.cacheSize + 44);
				}

			} else if ("26".equals(pairs[i])) {
				final boolean oldVal = Constants.wifiOnly;
				Constants.wifiOnly = !formData[1][i].equals("");
				if (oldVal != Constants.wifiOnly) {
					if (Constants.wifiOnly) {
						Event.record(2, 69);
					} else {
						Event.record(2, 70);
					}
				}
			} else if ("29".equals(pairs[i])) {
				Constants.connectionType = Byte.parseByte(formData[1][i]);
			} else if ("30".equals(pairs[i])) {
				Constants.scrollArrows = !formData[1][i].equals("");
			} else if ("10".equals(pairs[i])) {
				// Same one-based storage as navMode: choice 0 gives fontIndex 1 and event 36. A
				// change also marks Settings dirty and requests a start-page reload after
				// everything is saved.
				final byte f = (byte) (Byte.parseByte(formData[1][i]) + 1);
				if (f != Constants.fontIndex) {
					Constants.fontIndex = f;
					Settings.get().setDirty(true);
					Event.record(2, 35 + Constants.fontIndex);
					reloadPage = true;
				}
			} else if ("33".equals(pairs[i])) {
				final byte f = Constants.smsMode;
				Constants.smsMode = formData[1][i].equals("")?(byte)0:(byte)1;
				if(f != Constants.smsMode) {
					if(Constants.smsMode == 1) {
						Event.record(2, 3);
					} else {
						Event.record(2, 4);
					}
				}				
			} else if ("28".equals(pairs[i])) {
				final byte f = Constants.colorScheme;
				if ((Constants.colorScheme = Byte.parseByte(formData[1][i])) != f) {
					Event.record(2, Constants.colorScheme + 58);
				}
			} else if ("34".equals(pairs[i])) {
				final byte f = Byte.parseByte(formData[1][i]);
				// Changing the keypad mode resets the keypad so it does not keep state from the
				// old mode.
				if (Keypad.getMode() != f) {
					Keypad.setMode(f);
					Keypad.reset();
					Event.record(2, f + 38);
				}
			} else if ("37".equals(pairs[i])) {
				// Checked gives 0 and unchecked gives 2. buildFeaturePage shows this toggle as
				// privacyMode < 2.
				Constants.privacyMode = (byte) (formData[1][i].equals("") ? 2 : 0);
			} else if ("36".equals(pairs[i])) {
				final byte f = Byte.parseByte(formData[1][i]);
				if (f != Constants.textStyle) {
					Event.record(2, f + 8);
				}
				Constants.textStyle = f;
				setDisplayMode((int) f);
			} else if ("11".equals(pairs[i])) {
				final byte f = Byte.parseByte(formData[1][i]);
				if (f != Constants.imageSize) {
					Event.record(2, f + 13);
				}
				Constants.setImageSize(f);
			} else if ("38".equals(pairs[i])) {
				final byte f = Constants.orientation;
				// Checked gives 1 and unchecked gives 2. The value is never 0 after a submit.
				Constants.orientation = (byte) (formData[1][i].equals("") ? 2 : 1);
				if (f != Constants.orientation) {
					if (Constants.orientation == 1) {
						Event.record(2, 54);
					} else {
						Event.record(2, 55);
					}
				}
			} else if ("40".equals(pairs[i])) {
				// When checked, the stored value is volumeKeyAlt rather than a fixed 1.
				// buildAdvancedPage shows the box checked only when volumeKey == 1.
				final byte f = formData[1][i].equals("")?(byte)0:Constants.volumeKeyAlt;
				if(f != Constants.volumeKey) {
					Event.record(2, 86);
				}
				Constants.volumeKey = f;
			} else if ("43".equals(pairs[i])) {
				Constants.tabsEnabled = !formData[1][i].equals("");
			}
		}

		// The colour scheme and theme take effect at once, as Restore defaults applies them.
		applyColorScheme(Constants.colorScheme, 0);
		// With the image settings changed, the windows' pages are laid out with or without their images.
		for (int i = 0; needsRefresh && i < entries.size(); i++) {
			Element root = ((Page) entries.elementAt(i)).getRootElement();
			if (root != null) root.relayout();
		}
		// Settings are saved before the layout is rebuilt. The start page is reloaded last, so it
		// renders with the new font and layout.
		Constants.save();

		clearIconCache();

		finishApply();

		if (reloadPage) {
			goToStartPage();
		}

		StringUtils.flush();
		Analytics.getInstance().send();

		return needsRefresh;
	}

	public final void exit() {
		// exitStarted is set first so a later pause() skips a second shutdownApp. The finally block
		// destroys the client even when shutdown throws.
		exitStarted = true;
		try {
			shutdownApp(true);
		} catch (Exception e) {
		} finally {
			owner.notifyDestroyed();
		}
	}

	private void toggleTheme() {
		// Flips between theme 0 and the remembered themeAlt. The message table has five entries,
		// so themeAlt must stay within 0..4.
		Constants.theme = Constants.theme == 0 ? Constants.themeAlt : (byte) 0;
		Constants.save();
		applyColorScheme(Constants.colorScheme, 0);
		showMessage(Strings.get((new int[]{150, 151, 152, 153, 154})[Constants.theme == 0 ? (byte) 0 : Constants.themeAlt]), (Displayable) null);
	}

	private void finishApply() {
		StringUtils.reset();

		updateDisplayMode();

		rebuildLayout(true);
		// Set after rebuildLayout, so the flag still reads true once the rebuild has finished.
		layoutDirty = true;
	}

	public final void pause() {
		if (!exitStarted) {
			shutdownApp(false);
		}
	}

	/**
	 * Flushes history, cache, settings and the cache store. quit is passed on to decide how an
	 * active download is paused.
	 */
	private static void shutdownApp(final boolean quit) {
		Constants.forceRefresh = true;
		Constants.flushHistory();
		Constants.flushCache();
		Settings.get().save();

		if (isFullscreen()) {
			SessionStore.get().clear();
		}

		if (DownloadManager.activeDownload != null && DownloadManager.isActive()) {
			setDownloadPaused(quit);
		}

		CacheStore.flush();
	}

	public static void setDownloadPaused(boolean quit) {
		if (DownloadManager.activeDownload != null) {
			DownloadManager.setPaused(DownloadManager.allTasks, quit);
		}
	}

	// Fills the page with the history and help links.
	public static void buildLinkPage(final Element page) {
		// Any exception is swallowed, so the page may be left partly built.
		try {
			page.setUrl("ext:lp:lp_navi");
			page.setTitle(Strings.get(272));
			page.setKind(14);
			page.maxRows = 2;
			page.openBlock();

			page.addLink("ext:lp:lp_history", null);
			page.addText(Strings.get(309));
			page.closeBlock();
			page.endBlock();

			page.addLink("ext:lp:lp_help", null);
			page.addText(Strings.get(2));
			page.closeBlock();

			page.close();
		} catch (Exception e) {
		}
	}

	/**
	 * One TextStyle object is reused. Key 4 holds id for the title and data, then it is replaced
	 * by labels[142] for the link text. A null title becomes a single space.
	 */
	private static void buildCopyRow(final Element cp, String title, String data, final int id) {
		if (title == null) {
			title = " ";
		}
		TextStyle at = new TextStyle();
		at.set(4, id, (byte) 17);
		cp.setStyle(at);
		cp.addText(title);
		cp.setStyle(at);
		cp.addText(data);
		cp.addText(" ");
		cp.addLink("ext:cp:" + data, null);
		at.set(4, Constants.colors[142], (byte) 17);
		cp.setStyle(at);
		cp.addText(Strings.get(294));
		cp.closeBlock();
		cp.endBlock();
	}

	private static void buildTextRow(final Element cp, String title, String data, final int id) {
		if (title == null) {
			title = " ";
		}
		// Null title and data become a single space, so addText never receives null.
		if (data == null) {
			data = " ";
		}

		TextStyle at = new TextStyle();
		at.set(4, id, (byte) 17);
		cp.setStyle(at);
		cp.addText(title);
		cp.setStyle(at);
		cp.addText(data);
		cp.endBlock();
	}

	final void openSmsPage(final String phone, final String text, final String url) {
		// Any failure while building is swallowed, and the SMS page is then not shown.
		try {
			final Page p = getActivePage();

			final Element page = Element.create();
			page.setUrl("ext:sms");
			page.openBlock();
			page.pageStyle = layoutMode;

			page.openBlock();
			page.setTitle(Strings.get(64));
			final int formId = page.addForm(StringUtils.toBytes("ext:sms"), 0, 0, null, null);
			page.addText(Strings.get(60));
			page.endBlock();
			page.addInput(formId, "ext:num", null, phone, null, layoutMode, 1, 25, -1,
					1, 4, false);
			page.addText(Strings.get(61));
			page.endBlock();
			page.addInput(formId, "txt", null, text, null, layoutMode, 4, 1024,
					-1, 2, 1, false);
			// The hidden url field is added only when url has text.
			if (StringUtils.isNotEmpty(url)) {
				page.addHidden(StringUtils.toBytes("url"), null, StringUtils.toBytes(url), formId);
			}
			page.addButton(formId, "send", Strings.get(62), layoutMode);
			page.endBlock();
			page.addText(Strings.get(65));
			page.endBlock();
			page.addText(Strings.get(127));
			page.closeBlock();

			page.close();
			p.setSource(page);

			setLeftRightCommands(leftBackKey, goBackKey);
			setState(2359418);
		} catch (Exception e) {
		}
	}

	private void updateCursor() {
		if (cursor == null) {
			cursor = new Keypad(this);
		}
		// In display mode 2 no status bar is drawn, so the keypad gets the full canvas height.
		final int height = menuMode == 2 ? 0 : statusBar.getHeight();
		cursor.setSize(getWidth(), getHeight() - height);
		updateSoftKeys();
	}

	private void buildMainPage() {
		Element page = Element.create();
		beginPage(page, Strings.get(217));
		TextStyle at = new TextStyle();
		at.set(22, 5000, (byte) 9);
		at.set(24, 5000, (byte) 9);

		Image iconb = Strings.getImage(36);

		page.setStyle(at);
		Page.addIcon(page, Strings.get(285), iconb, (byte) 116, (byte) 0);
		page.setStyle(at);
		Page.addIcon(page, Strings.get(286), iconb, (byte) 117, (byte) 0);
		page.setStyle(at);
		Page.addIcon(page, Strings.get(560), iconb, (byte) 118, (byte) 0);
		page.setStyle(at);
		Page.addIcon(page, Strings.get(561), iconb, (byte) 119, (byte) 0);
		page.setStyle(at);

		Page.addIcon(page, Strings.get(552), Strings.getImage(36), (byte) -103, (byte) 0);
		page.setStyle(at);

		Page.addIcon(page, Strings.get(2), iconb, (byte) -108, (byte) 0);

		page.setStyle(at);
		Page.addIcon(page, Strings.get(559), iconb, (byte) 54, (byte) 1);
		page.setStyle(at);
		Page.addIcon(page, Strings.get(283), iconb, (byte) 46, (byte) 1);

		endPage(page);

		final Dialog back = new Dialog(Strings.get(422), (short) 24);
		createPage(page, null, back, null, null);
	}

	/**
	 * Opens the list that endPage closes. Every builder must call the two as a pair around its
	 * rows.
	 */
	private static void beginPage(Element page, final String title) {
		page.pageStyle = layoutMode;
		page.newLine(2);
		page.newLine();
		page.setKind(25);
		page.setTitle(title);

		TextStyle at = new TextStyle();
		at.set(22, 5000, (byte) 9);
		at.set(23, 10000, (byte) 9);
		at.set(24, 5000, (byte) 9);
		at.set(25, 10000, (byte) 9);

		page.openBlock();
		page.setStyle(at);

		page.closeBlock();
	}

	private static void endPage(Element page) {
		page.closeBlock();
		page.close();
	}

	private void buildDisplayPage() {
		Element page = Element.create();

		beginPage(page, Strings.get(285));

		Page.addToggle(page, Strings.get(216), "6", Constants.jsEnabled);
		// The SMS toggle ("33") is shown only when the build is not extended.
		if (!Config.isExtended()) {
			Page.addToggle(page, Strings.get(312), "33", Constants.smsMode == 1);
		}
		Page.addToggle(page, Strings.get(227), "7", Constants.animations == 1);

		Image icons = Strings.getImage(36);

		String[] imageModes = {Strings.get(199),
				Strings.get(200),
				Strings.get(201)};
		Page.addChoice(page, Strings.get(198), "1", icons, imageModes, Constants.imageMode);

		String[] textStyles = {Strings.get(400),
				Strings.get(401),
				Strings.get(402),
				Strings.get(403),
				Strings.get(404)};
		Page.addChoice(page, Strings.get(399), "36", icons, textStyles, Constants.textStyle);


		if (!AppConfig.isSmallScreen()) {
			String[] images = {Strings.get(380),
					Strings.get(381),
					Strings.get(382),
					Strings.get(383),
					Strings.get(384),
					Strings.get(385),
					Strings.get(386),
					Strings.get(387),
					Strings.get(388)};
			Page.addChoice(page, Strings.get(379), "11", icons, images, Constants.imageSize, 1);
		}

		String[] sizes = {Strings.get(220),
				"8K",
				"15K",
				"25K",
				"50K",
				"100K",
				"200K"};
		Page.addChoice(page, Strings.get(211), "2", icons, sizes, Constants.pageSizeLimit);


		String[] sets = {Strings.get(203),
			Strings.get(204),
			Strings.get(205),
			Strings.get(206),
			Strings.get(207)};
		Page.addChoice(page, Strings.get(202), "3", icons, sets, Constants.theme);

		// The font choice ("10") is offered only once the start-page items were read. The one-based fontIndex is
		// shifted down to match the zero-based choice.
		if (Settings.get().isLoaded()) {
			String[] fmode = {Strings.get(244), Strings.get(245)};
			Page.addChoice(page, Strings.get(243), "10", icons, fmode, Constants.fontIndex - 1);
		}

		endPage(page);

		final Dialog menuSelect = new Dialog(Strings.get(325), (short) 100);
		final Dialog back = new Dialog(Strings.get(324), (short) 24);
		createPage(page, menuSelect, back, null, null);
	}

	private void buildNetworkPage() {
		Element page = Element.create();

		beginPage(page, Strings.get(286));

		TextStyle at = new TextStyle();
		at.set(22, 5000, (byte) 9);
		at.set(24, 5000, (byte) 9);

		Page.addToggle(page, Strings.get(479), "25", !Constants.hideImages);
		Page.addToggle(page, Strings.get(221), "20", Constants.rememberLogin == 1);

		Image icons = Strings.getImage(36);
		if (Config.isLarge()) {
			String[] cachesizes = {"10K",
					"50K",
					"100K",
					"300K",
					"600K",
					"1M",
					"2M",
					"5M"};
			// Values 0..7 index the size list directly. A stored value of 8 or more preselects
			// index 1 ("50K") instead.
			final byte cacheSize = Constants.cacheSize % cachesizes.length == Constants.cacheSize ? Constants.cacheSize : (byte) 1;
			Page.addChoice(page, Strings.get(212), "18", icons, cachesizes, cacheSize);
		}
		String[] navModes = {Strings.get(538),
				Strings.get(539)};
		Page.addChoice(page, Strings.get(219), "14", icons, navModes, Constants.navMode - 1);
		
		page.setStyle(at);
		Page.addIcon(page, Strings.get(222), icons, (byte) -109, (byte) 0);

		endPage(page);

		final Dialog menuSelect = new Dialog(Strings.get(325), (short) 100);
		final Dialog back = new Dialog(Strings.get(324), (short) 24);
		createPage(page, menuSelect, back, null, null);
	}

	private void buildFeaturePage() {

		Element page = Element.create();

		beginPage(page, Strings.get(560));

		final Image icons = Strings.getImage(36);
		final String[] cycleLabels = {Strings.get(428), Strings.get(427)};
		// The keys given to addToggle and addChoice must match the keys that applySettings parses,
		// or the value is silently ignored.
		Page.addChoice(page, Strings.get(426), "34", icons, cycleLabels, Keypad.getMode(), 2);

		if (Config.isExtended()) {
			Page.addToggle(page, Strings.get(562), "37", Constants.privacyMode < 2);
		}

		Page.addToggle(page, Strings.get(213), "21", Constants.hasOption(0));
		Page.addToggle(page, Strings.get(214), "22", Constants.hasOption(1));
		Page.addToggle(page, Strings.get(215), "24", Constants.cookiesEnabled);

		if (Config.hasTabs()) {
			Page.addToggle(page, Strings.get(226), "26", Constants.wifiOnly);
		}

		Page.addToggle(page, Strings.get(223), "23", Constants.showImages == 1);
		if (Config.isExtended()) {
			Page.addToggle(page, Strings.get(405), "39", Constants.splitView % 2 == 1);
		}
		
		endPage(page);

		final Dialog menuSelect = new Dialog(Strings.get(325), (short) 100);
		final Dialog back = new Dialog(Strings.get(324), (short) 24);
		createPage(page, menuSelect, back, null, null);
	}

	private void buildAdvancedPage() {
		Element page = Element.create();

		beginPage(page, Strings.get(561));

		Page.addToggle(page, Strings.get(521), "38", Constants.orientation == 1);
		Page.addToggle(page, Strings.get(240), "30", Constants.scrollArrows);
		Page.addToggle(page, Strings.get(532), "40", Constants.volumeKey == 1);
		page.endBlock();

		Image icons = Strings.getImage(36);

		final String[] colorScheme = {Strings.get(231),
				Strings.get(232),
				Strings.get(233)};
		Page.addChoice(page, Strings.get(230), "28", icons, colorScheme, Constants.colorScheme);

		String[] connTypes = {Strings.get(237),
				Strings.get(238),
				Strings.get(239)};

		Page.addChoice(page, Strings.get(236), "29", icons, connTypes, Constants.connectionType);

		TextStyle at = new TextStyle();
		at.set(22, 5000, (byte) 9);
		at.set(24, 5000, (byte) 9);

		page.setStyle(at);
		Page.addIcon(page, Strings.get(284), Strings.getImage(36), (byte) 34, (byte) 0);

		page.closeBlock();
		
		endPage(page);

		final Dialog menuSelect = new Dialog(Strings.get(325), (short) 100);
		final Dialog back = new Dialog(Strings.get(324), (short) 24);
		createPage(page, menuSelect, back, null, null);
	}

	private void buildHelpPage() {
		Element page = Element.create();
		beginPage(page, Strings.get(2));

		TextStyle at = new TextStyle();
		at.set(22, 5000, (byte) 9);
		at.set(24, 5000, (byte) 9);

		final Image iconb = Strings.getImage(36);

		page.setStyle(at);
		Page.addIcon(page, Strings.get(322), iconb, (byte) 95, (byte) 1);

		page.setStyle(at);
		Page.addIcon(page, Strings.get(542), iconb, (byte) 7, (byte) 0);

		endPage(page);

		final Dialog back = new Dialog(Strings.get(324), (short) 24);
		createPage(page, null, back, null, null);
	}

    private int inputRoom = 0;

    private void buildSettingsPage() {
        Element page;
        beginPage(page = Element.create(), Strings.get(222));
        TextStyle textStyle = new TextStyle()
                .set(41, 10000, (byte) 9)
                .set(39, 1000, (byte) 9)
                .set(40, 1000, (byte) 9)
                .set(38, 1000, (byte) 9);
        int lineHeight = StringUtils.fontHeight(layoutMode);
        lineHeight += 4;
        int width = page.width - 6;
        Page.addToggle(page, Strings.get(255), "15", Constants.sortOrder != 0);
        page.setStyle(textStyle);
        page.openBlock();
        byte[] firstField = StringUtils.toBytes("16");
        page.setStyle(textStyle);
        // An empty Constants.startUrl shows a default string instead.
        page.addInput(0, firstField, firstField, StringUtils.toBytes(StringUtils.isEmpty(Constants.startUrl) ? Strings.get(248) : Constants.startUrl), null, width, lineHeight, 64, 1, 1, 0);
        page.addText(Strings.get(249));
        page.newLine();

        TextStyle noticeStyle;
        (noticeStyle = new TextStyle()).set(4, 16711680, (byte) 17);
        page.setStyle(noticeStyle);
        page.addText(Strings.get(250));
        page.newLine();
        page.addText(Strings.get(251));
        page.newLine();

        byte[] secondField = StringUtils.toBytes("17");
        // The second field is three lines tall. An empty Constants.searchUrl shows a default string.
        page.addInput(0, secondField, secondField, StringUtils.toBytes(
                StringUtils.isEmpty(Constants.searchUrl) ? Strings.get(252) : Constants.searchUrl),
                null, width, lineHeight * 3, 1024, 2, 1, 0);
        page.addText(Strings.get(253));
        page.newLine();
        page.setStyle(noticeStyle);
        page.addText(Strings.get(254));
        page.newLine();
        page.closeBlock();
        endPage(page);
        createPage(page, new Dialog(Strings.get(325), (short) 100),
                new Dialog(Strings.get(324), (short) 24), null, null);
    }


    /**
     * Moves recent to the front, keeping at most 10 entries; null or empty input is ignored. For
     * example, [a,b,c] plus b gives [b,a,c]. Only the first match is removed, so the list is
     * assumed to hold no duplicates.
     */
    public static void addRecent(String recent, Vector list) {
        if (StringUtils.isEmpty(recent)) {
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
     * is historyLimit entries.
     */
    public static void recordHistory(Element page, String fallback) {

        Vector history = Constants.recentEntries;
        String target = page != null && page.url != null ? page.url : fallback;

        // Targets starting with "t:", targets StringUtils.isUrlScheme accepts, and internal command URLs
        // are never recorded.
        if (!StringUtils.isEmpty(target) && !target.startsWith("t:")) {
            if (StringUtils.isUrlScheme(target)) {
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
            (entry = new Entry()).title = StringUtils.isEmpty(title) ? target : title;
            entry.url = target;
            entry.type = page == null ? 0 : (byte) ((int[]) page.params[9])[0];

            // Walks backwards so each removal does not shift indexes still to be checked. Every
            // earlier entry with the same url is dropped.
            for (int i = history.size() - 1; i >= 0; --i) {
                Entry item;
                if ((item = (Entry) history.elementAt(i)) != null && item.url != null && item.url.equals(entry.url)) {
                    history.removeElementAt(i);
                }
            }

            // Dropping one entry here keeps the size at historyLimit only if it was at most
            // historyLimit before.
            if (history.size() >= historyLimit) {
                history.removeElementAt(0);
            }

            history.addElement(entry);
        }
    }

    public final void openExternal(String url) {
        // Exits only when the platform accepted the request and AppConfig.isPlatformExitAllowed() holds.
        if (tryPlatformRequest(url) == 1 && AppConfig.isPlatformExitAllowed()) {
            exit();
        }
    }

    public final void handleExternalUrl(String url) {
        int r;
        // A failure shows a message. Acceptance with AppConfig.isPlatformExitAllowed() asks before exiting.
        if ((r = tryPlatformRequest(url)) == 2) {
            showMessage(Strings.get(126), (Displayable) null);
        } else if (r == 1 && AppConfig.isPlatformExitAllowed()) {
            confirmExitForLink();
        }
    }

    private void confirmExitForLink() {
        // Privacy settings are applied and the application exits only when the dialog returns
        // false.
        if (!showAlert(new String[]{Strings.get(518)}, (byte) -77)) {
            applyPrivacySettings();
            exit();
        }
    }

    public static void releaseCaches() {
        StringUtils.release(StringUtils.reader, StringUtils.writer);
        // Cleared after release so a later call does not release the same objects again.
        StringUtils.reader = null;
        StringUtils.writer = null;
    }

    // 1: request accepted, 0: request refused, 2: request failed.
    private final int tryPlatformRequest(String url) {
        try {
            if (owner.platformRequest(url)) {
                return 1;
            } else {
                return 0;
            }
        } catch (Throwable e) {
            return 2;
        }
    }

    public final void showMessage(String message, Displayable owner) {
        StringUtils.show(display, message, owner != null ? owner : display.getCurrent());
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

    public final void showEnterNumberNotice() {
        showMessage(Strings.get(78), (Displayable) null);
    }

    private void showUserAgentPage() {
        if (AppInfo.get().isDemo()) {
            openSmsPage(null, AppInfo.get().getMessage(), null);
        } else {
            String url = getActivePage().getRootElement().url;
            StringBuffer text;
            (text = new StringBuffer()).append(StringUtils.isEmpty(url) ? "http://wap.example" : url).append(" ").append("(Mobile Browser)");
            this.openSmsPage(null, text.toString(), null);
        }
    }

    public final void goToStartPage() {
        Page activePage;
        if ((activePage = getActivePage()) != null && activePage.isLoaded()) {
            activePage.leave();
        }

        String url = activePage.getRootElement().url;
        // When reopenStartPage is 1, the cache is cleared and the start page always reopens.
        // Otherwise it is not reopened while "ext:lp:lp_navi" is current.
        if (reopenStartPage == 1) {
            clearCache();
            reopenStartPage = 0;
        } else if ("ext:lp:lp_navi".equals(url)) {
            return;
        }

        displayUrl("ext:startpage", 0);
    }

    /**
     * The event is recorded on every call. When the action is not enabled for this amount, nothing
     * runs and true is returned.
     */
    public final boolean runAction(int amount) {
        Event.record(Event.eventCode, 1L, true);
        boolean result = true;
        if (AppConfig.get().isMemoryBelow(amount)) {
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
        if (releaseFailed && now - releaseFailedTime < 8000L) {
            return false;
        }
        releaseFailed = false;
        int stage = 0;

        while (true) {
            switch (stage) {
                case 0: {
                    Element current = null;

                    try {
                        current = this.getActivePage().getRootElement();
                    } catch (Exception e) {
                    }

                    Keypad.setState(1, current);
                    Keypad.setState(2, (Object) null);
                    Strings.clearAll();
                    AppConfig.collectGarbage();
                    break;
                }
                case 1: {
                    boolean released = false;
                    int size = this.entries.size();
                    int[][] sizes = new int[2][size];

                    for (int i = 0; i < size; ++i) {
                        Page page = (Page) this.entries.elementAt(i);
                        sizes[0][i] = i;
                        sizes[1][i] = page.elements.size();
                    }

                    // Pages are tried in the order StringUtils.sortOrder gives for their item counts.
                    // The loop stops at the first page whose runAction succeeds, and null entries
                    // are skipped.
                    int[] order = StringUtils.sortOrder(sizes)[0];
                    Page candidate;
                    for (int i = 0; i < order.length
                            && ((candidate = (Page) this.entries.elementAt(order[i])) == null || !(released = candidate.releaseHistory(amount))); ++i) {
                    }
                    done = released;
                    break;
                }
                case 2:
                    clearIconCache();
                    Element.cache.clear();
                    AppConfig.collectGarbage();
                    break;
                default:
                    break;
            }

            // done never goes back to false once set. A stage can also end the loop when the
            // action is no longer enabled for this amount.
            if (done || (done = !AppConfig.get().isMemoryBelow(amount))) {
                return done;
            }

            if (stage == 3) {
                break;
            }
            stage++;
        }
        releaseFailed = true;
        releaseFailedTime = System.currentTimeMillis();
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
        if (!NetworkChecker.isActive()
                && !(Keypad.isPressed() && (!KeyCodes.isSpecial(keyCode) || hasScreens() || this.toolPanel.mode == 0))) {
            result = Keypad.mapKey(keyCode);
        }

        return result;
    }

    public final void handleEvent(int code, Object data) {
        // Each code is routed by NetworkChecker mode. Mode 1 without an infoBar does nothing for
        // codes 0 and 3.
        switch (code) {
            case 0: {
                String text = (String) data;
                if (NetworkChecker.getInstance().mode == 2) {
                    Stats.getInstance().updateText(text);
                    return;
                }
                if (NetworkChecker.getInstance().mode == 3) {
                    Stats.getInstance().setText(text);
                    return;
                }
                if (NetworkChecker.getInstance().mode == 1) {
                    if (this.infoBar != null) {
                        this.infoBar.setText(text);
                        return;
                    }
                    break;
                }
                this.requestRepaint(2359418);
                return;
            }
            case 1:
                if (NetworkChecker.getInstance().mode == 2) {
                    Stats stats;
                    if ((stats = Stats.getInstance()).count == 0) {
                        String pending;
                        if (StringUtils.isNotEmpty(pending = stats.pendingText)) {
                            stats.save(pending, 0);
                            this.displayUrl(pending);
                        }
                    } else {
                        stats.submit(stats.selected, 0);
                    }

                    stats.close();
                } else if (NetworkChecker.getInstance().mode == 1) {
                    if (this.infoBar != null) {
                        if (Analytics.isActive()) {
                            Analytics.getInstance().confirm();
                        } else {
                            this.infoBar.finish((byte) 1);
                        }
                    }
                } else if (NetworkChecker.getInstance().mode == 0) {
                    String input = NetworkChecker.getInstance().readInput();
                    NetworkChecker.getInstance().clearInput();
                    this.appendText(input);
                } else if (NetworkChecker.getInstance().mode == 3) {
                    String input = NetworkChecker.getInstance().readInput();
                    String extra = NetworkChecker.getInstance().extra;
                    // Loads only when either input or extra is non-empty. A null extra adds
                    // nothing.
                    if (input != null && !input.equalsIgnoreCase("") || extra != null && !extra.equalsIgnoreCase("")) {
                        Stats.getInstance().close();
                        String suffix = extra == null ? "" : extra;
                        this.displayUrl(new StringBuffer().append(input).append(suffix).toString());
                    }
                }

                this.requestRepaint(2359418);
                return;
            case 2:
                if (NetworkChecker.getInstance().mode != 2 && NetworkChecker.getInstance().mode != 3) {
                    if (NetworkChecker.getInstance().mode == 1) {
                        if (this.infoBar != null) {
                            this.infoBar.dispose();
                            this.infoBar = null;
                        }

                        this.getActivePage().getRootElement().changeCount++;
                    } else if (NetworkChecker.getInstance().mode == 0) {
                        NetworkChecker.getInstance().clearInput();
                    }
                } else {
                    Stats.getInstance().close();
                }

                this.getActivePage().getRootElement().changeCount++;
                this.requestRepaint(2359418);
                return;
            case 3: {
                int event = (Integer) data;
                if (NetworkChecker.getInstance().mode != 2 && NetworkChecker.getInstance().mode != 3) {
                    if (NetworkChecker.getInstance().mode == 1) {
                        if (this.infoBar != null) {
                            this.infoBar.handleKey(event);
                            return;
                        }
                        break;
                    }
                    if (NetworkChecker.getInstance().mode == 0) {
                        this.appendText(NetworkChecker.getInstance().readInput());
                        NetworkChecker.getInstance().clearInput();
                        this.requestRepaint(2359418);
                        return;
                    }
                    break;
                }
                Stats.getInstance().handleKey(event);
                return;
            }
            case 4:
                if (NetworkChecker.getInstance().mode == 0) {
                    boolean isPressed = (Boolean) data;
                    Element page = this.getActivePage().getRootElement();
                    if (isPressed) {
                        int[] cursor = this.getCursorScreenPosition(page);
                        int extent = NetworkChecker.getInstance().getExtent();
                        // A negative inputRoom means the cursor would be hidden once the input area
                        // opens: 184 px plus the extent plus a 20 px margin are reserved at the
                        // bottom. For example, height 320, cursor y 100 and extent 30 give
                        // 320-184-100-30-20 = -14, so the page scrolls 14 px down.
                        this.inputRoom = this.getHeight() - 184 - cursor[1] - extent - 20;
                        if (this.inputRoom < 0) {
                            // If the content can scroll far enough, scrolling alone is enough.
                            // Otherwise the page height is shrunk to getHeight() - 184, and the
                            // old canvasHeight is kept in heightBeforeInput so the release step can restore
                            // it.
                            this.inputScrollOnly = page.scrollY + page.viewHeight - this.inputRoom <= page.height;
                            if (this.inputScrollOnly) {
                                page.scrollBy(0, -this.inputRoom);
                            } else {
                                this.heightBeforeInput = this.canvasHeight;
                                this.getActivePage().setHeight(this.getHeight() - 184);
                                this.layoutBars(true);
                                page.scrollBy(0, -this.inputRoom - 20);
                            }

                            this.requestRepaint(2359418);
                        }
                        return;
                    }
                    // The release undoes exactly what the press did, using the saved inputRoom and
                    // heightBeforeInput. It then zeroes inputRoom, so a second release does nothing. A press
                    // with non-negative inputRoom is never undone.
                    if (this.inputRoom < 0) {
                        if (this.inputScrollOnly) {
                            page.scrollBy(0, this.inputRoom);
                        } else {
                            this.getActivePage().setHeight(this.heightBeforeInput);
                            this.layoutBars(true);
                            page.scrollBy(0, this.inputRoom + 20);
                        }

                        this.inputScrollOnly = true;
                        this.requestRepaint(2359418);
                        this.inputRoom = 0;
                    }
                    return;
                }
                break;
            case 7:
                if (NetworkChecker.getInstance().mode == 2) {
                    Stats.getInstance().submit(NetworkChecker.getInstance().readInput(), 1);
                    Stats.getInstance().close();
                    return;
                }
                if (NetworkChecker.getInstance().mode == 1 && this.infoBar != null) {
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
                NetworkChecker.getInstance().onKey(keyCode, state);
                break;
            case 1:
                // The repaint is requested only when eventState is not already 1. For state 1,
                // NetworkChecker receives pendingKeyCode instead of keyCode. Unknown states are ignored.
                if (eventState != 1) {
                    this.processKey(keyCode, 1);
                    this.requestRepaint(2359418);
                } else {
                    this.processKey(keyCode, 1);
                }
                NetworkChecker.getInstance().onKey(pendingKeyCode, 1);
                break;
            case 2:
                this.processKey(keyCode, state);
                NetworkChecker.getInstance().onKey(keyCode, state);
        }
    }

    /**
     * text must not be null, since toCharArray is called on it. revision is bumped after every
     * insert.
     */
    public final void appendText(String text) {
        Element current;
        (current = this.getActivePage().getRootElement()).insertText(text.toCharArray());
        ++current.changeCount;
    }

    /**
     * Maps content coordinates to canvas coordinates: subtract the element's view origin, then add
     * the global Element offsets, the page offset and the header height. For example, (50,200)
     * with scrollY 150, offsets 2/3, page offsetY 20 and header 16 gives (52,89).
     */
    public final int[] toScreenPoint(Element element, int x, int y) {
        int localX = x - element.scrollX;
        int localY = y - element.scrollY;
        int screenX = localX + Element.originX();
        int screenY = localY + Element.originY();
        Page page = this.getActivePage();
        screenX += page.x;
        screenY += page.top;
        screenY += page.headerHeight;
        return new int[]{screenX, screenY};
    }

    public final int[] getCursorScreenPosition(Element element) {
        int[] position = element.positionOf(element.focusIndex, element.editOffset);
        return this.toScreenPoint(element, position[0], position[1]);
    }

    public final void scrollToElement(byte[] styleData) {
        Element current = this.getActivePage().getRootElement();
        int[] position = current.positionOf(current.focusIndex, current.editOffset);
        // x and y are taken before scrolling, while the screen point passed with them is computed
        // after it.
        short x = (short) Layout.getX(current, current.focusIndex, current.editOffset);
        short y = (short) Layout.getY(current, current.focusIndex, current.editOffset);
        int lineHeight = StringUtils.fontHeight(Layout.fontOf(current, Layout.parseStyle(styleData))) + 6;
        int delta;
        // Keeps the edit position at least one line height plus 4 px from either edge of the view.
        // For example, with lineHeight 20, scrollY 100 and position y 110, 110 < 120 gives delta =
        // -(100-110+20+4) = -14.
        if (position[1] < current.scrollY + lineHeight) {
            delta = -(current.scrollY - position[1] + lineHeight + 4);
            current.scrollBy(0, delta);
        } else if (position[1] + lineHeight > current.scrollY + current.viewHeight) {
            delta = position[1] - (current.scrollY + current.viewHeight) + lineHeight + 4;
            current.scrollBy(0, delta);
        }

        int[] moved = current.positionOf(current.focusIndex, current.editOffset);
        int[] screen = this.toScreenPoint(this.getActivePage().getRootElement(), moved[0], moved[1]);
        NetworkChecker.getInstance().showAt((short) screen[0], (short) screen[1], x, y);
    }

    public final void openUrl(String url, boolean newWindow) {
        StringUtils.openUrl(this.display, url, this, newWindow ? 2 : 1);
    }

    public final void showOverlay(String message) {
        if (message != null) {
            if (messageLines != null) {
                messageLines = null;
            }

            overlayBounds[1] = 0;
            // The box is the text width plus 5, capped at the canvas width minus 30, and
            // right-aligned with a 15 px margin but never left of x = 15. For example, with canvas
            // 240 and text width 300, 305 is capped to 210, which gives x = 15.
            overlayBounds[2] = StringUtils.stringWidth(fontStyle, message) + 5;
            int maxWidth = WebClient.browserCanvas.getWidth() - 30;
            if (overlayBounds[2] > maxWidth) {
                overlayBounds[2] = maxWidth;
            }

            messageLines = StringUtils.wrapText(message, overlayBounds[2] - 4, null, fontStyle);
            overlayBounds[0] = WebClient.browserCanvas.getWidth() - overlayBounds[2] - 15;
            if (overlayBounds[0] < 15) {
                overlayBounds[0] = 15;
            }

            // The height is one font line per wrapped line plus 4. overlayTop starts at minus half
            // of that height.
            overlayBounds[3] = StringUtils.fontHeight(fontStyle) * messageLines.length + 4;
            overlayTop = -(overlayBounds[3] / 2);
            cancelOverlayTimer();
            // A visible overlay is first reset to 0 and repainted, then set to OVERLAY_SHOW.
            if (overlayState != 0) {
                overlayState = 0;
                requestRepaint(2359418);
            }

            overlayState = OVERLAY_SHOW;
            if (overlayTimer == null) {
                overlayTimer = new Timer();
            }

            this.requestRepaint(2359418);
        }
    }

    public final void hideOverlay() {
        // Acts only while a timer exists. resetOverlay sets the hide state unconditionally.
        if (overlayTimer != null) {
            overlayTimer.cancel();
            overlayTimer = null;
            overlayState = OVERLAY_HIDE;
            this.overlayTop = -(overlayBounds[3] / 2);
            this.requestRepaint(2359418);
        }
    }

    public final void resetOverlay() {
        overlayState = OVERLAY_HIDE;
        this.overlayTop = -(overlayBounds[3] / 2);
        this.requestRepaint(2359418);
    }

    private void cancelOverlayTimer() {
        if (overlayTimer != null) {
            overlayTimer.cancel();
            overlayTimer = null;
            this.requestRepaint(2359418);
        }
    }

    public final Config getSettings() {
        // Created on first use, so getSettingsTable never returns the table of a missing Config.
        if (this.config == null) {
            this.config = new Config(this);
        }
        return this.config;
    }

    public final Hashtable getSettingsTable() {
        return this.getSettings().values;
    }

    public static final BrowserCanvas getInstance() {
        return WebClient.browserCanvas;
    }

    private void applyPrivacySettings() {
        Element element;
        if ((element = this.getActivePage().getRootElement()) == null) {
            return;
        }

        boolean wasPrivate = isFullscreen();
        String[][] fields = element.getFields();
        boolean cleared = false;
        int privateBrowsing = 0;

        // fields[0] holds field names and fields[1] their values. A non-empty value counts as
        // checked. Clearing history happens at once, while the flags are saved only when they
        // differ.
        for (int i = 0; i < fields[0].length; ++i) {
            if ("ext:sbh_clear_browsed".equals(fields[0][i]) && !fields[1][i].equals("")) {
                Constants.clearHistory();
                Constants.reset();
                cleared = true;
            }

            if ("ext:sbh_private_browsing".equals(fields[0][i])) {
                if (!fields[1][i].equals("")) {
                    Constants.historyState = 0;
                    privateBrowsing = 1;
                }

                if (privateBrowsing != Constants.privateBrowsing) {
                    Event.record(0, 91);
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
        if (Constants.isPrivateBrowsing() && AppConfig.isOverlayEnabled()) {
            // Built once as a 16x16 filled image, scaled and cached in icons[19]. Returns null
            // unless both checks pass.
            if (icons[19] == null) {
                Image image;
                Graphics graphics;
                (graphics = (image = Image.createImage(16, 16)).getGraphics()).setColor(0);
                graphics.fillRect(0, 0, 16, 16);
                icons[19] = StringUtils.tintIcon(140, image);
            }

            return icons[19];
        } else {
            return null;
        }
    }

    public final Page createPage(Element element, Dialog leftSoftkey, Dialog rightSoftkey) {
        return this.createPage(element, leftSoftkey, rightSoftkey, (Menu) null, (Object) null);
    }

    public final Page createPage(Element element, Dialog leftSoftkey, Dialog rightSoftkey, Menu menu,
                                 Object data) {
        Page page = new Page(this, (byte) 2, leftSoftkey, rightSoftkey);
        // The element and its Page are both given state or type 2 before being pushed.
        element.setState(2);
        page.setSource(element);
        pushPage(page, menu, data);
        return page;
    }

    public final void pushPage(Page page, Menu menu, Object data) {
        page.userData = data;
        page.kind = 2;
        pageHistory.push(page);
        page.setTop(0);
        page.setWidth(canvasWidth);
        // The page fills the canvas below the status bar. A null menu leaves the current menu in
        // place.
        page.setHeight(this.getHeight() - statusBar.getHeight());
        if (menu != null) {
            setMenu(menu);
        }
        // Layout must run before refreshUi so the refreshed UI uses the new page's size.
        page.layout();
        this.layoutDirty = true;
        refreshUi();
    }

    private boolean confirmExit() {
        if (isPromptShown())
            return false;
        Storage storage = Constants.getStorage();
        // a second line is shown when less than 5120 is free
        int small = ((storage != null) ? storage.freeSpace() : -1) < 5120 ? 1 : 0;
        String[] labels = new String[small != 0 ? 2 : 1];
        labels[0] = ((DownloadManager.instance != null) && DownloadManager.hasPendingTasks() ? Strings.get(614) : Strings.get(66));
        if (small != 0)
            labels[1] = Strings.get(46);
        Element element = createMessagePage();
        element.layoutMode = layoutMode;
        element.setTitle(Strings.get(65));
        TextStyle body = new TextStyle();
        body.set(4, Constants.colors[150], (byte)17);
        addLines(element, body, labels);
        // Errors while building the checkbox row are ignored, and the page is still finished and
        // pushed.
        try {
            element.layoutMode = layoutMode;
            TextStyle checkboxStyle = new TextStyle();
            checkboxStyle.set(4, Constants.colors[150], (byte)17);
            checkboxStyle.set(42, 100000, (byte)1);
            checkboxStyle.set(38, 8000, (byte)9);
            checkboxStyle.set(40, 8000, (byte)9);
            element.setStyle(checkboxStyle);
            element.openBlock();
            // Outside fullscreen, the checkbox clears browsed history. In fullscreen, it toggles
            // private mode.
            if (!isFullscreen()) {
                byte[] data = StringUtils.toBytes("ext:sbh_clear_browsed");
                element.addCheckbox(0, data, data, data, 18, 18, Constants.clearOnExit, false, false, false);
                // This binds the checkbox just added, which is the last item of the current row.
                element.bind(element.currentRow, element.currentRow.count - 1, 0);
                element.addText(new StringBuffer().append(" ").append(Strings.get(392)).toString());
                element.newLine();
            } else {
                byte[] data = StringUtils.toBytes("ext:sbh_private_browsing");
                element.addCheckbox(0, data, data, data, 18, 18, Constants.privateBrowsing == 1, false, false, false);
                element.bind(element.currentRow, element.currentRow.count - 1, 0);
                element.addText(new StringBuffer().append(" ").append(Strings.get(533)).toString());
            }
            element.endBlock();
        } catch (Exception e) {
        }
        finishPage(element);
        pushScreen(element, new Dialog(Strings.get(328), (short) -127), new Dialog(Strings.get(324), (short)24), null);
        return true;
    }

    private boolean showDeleteThemePrompt() {
        return showAlert(new String[] { Strings.get(59) }, (byte)16);
    }

    private boolean showRequeuePrompt() {
        String s = DownloadManager.getTitle((DownloadTask)sharedValue);
        // Titles longer than 10 characters are cut to 10 plus "...", so a 14-character title shows
        // as 13 characters.
        if (StringUtils.isNotEmpty(s) && s.length() > 10)
            s = StringUtils.concat(s.substring(0, 10), "...");
        return showAlert(new String[] { StringUtils.concat("\"", s, "\"", Strings.get(AppConfig.useAltText() ? 656 : 654)) }, (byte)74);
    }

    private boolean showRestoreDefaultsPrompt() {
        return showAlert(new String[] { Strings.get(119) }, (byte)46);
    }

    private boolean showFullResetPrompt() {
        return showAlert(new String[] { Strings.get(120) }, (byte)52);
    }

    public final Page pushScreen(Element element, Dialog leftItem, Dialog rightItem, Dialog extraItem) {
        if (isPromptShown())
            return null;
        // Entering the prompt state is what makes every show* method and confirmExit return
        // false until popupMode changes again, so only one pushed screen can be opened this way at
        // a time. handleKey resets popupMode to 1 or 0.
        popupMode = 2;
        Menu menu = getMenu();
        // Open menus are closed before the new page is stacked over them.
        if (menu != null && menu.visible)
            menu.close();
        if (activeMenu != null && activeMenu.visible)
            activeMenu.close();
        Page page = new Page(this, (byte)1, leftItem, rightItem, extraItem);
        // The parent is taken before the push, so it is the page underneath.
        page.parent = getActivePage();
        pageHistory.push(page);
        // With a 240-wide canvas, the content is 232 wide.
        int contentWidth = getWidth() - 8;
        int contentY = element.height + page.headerHeight;
        page.setWidth(contentWidth);
        page.layout();
        element.setFlag(15);
        element.setFlag(25);
        element.setWidth(contentWidth);
        element.width = (short) contentWidth;
        element.selection.setTarget((Object) null);
        element.scrollTo(0, 0);
        element.scrollTo(0, 0);
        page.setSource(element);
        // The height is clamped to [halfHeight, contentHeight], with the upper bound winning: for
        // halfHeight 100 and contentHeight 300, a contentY of 50 gives 100 and 400 gives 300.
        page.setHeight(Math.min(Math.max(halfHeight, contentY), contentHeight));
        page.show();
        layoutDirty = true;
        requestRepaint(2359418);
        return page;
    }

    private boolean showDialog(String[] lines, Dialog leftItem, Dialog rightItem, Dialog extraItem) {
        if (isPromptShown())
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
        if (isPromptShown())
            return false;
        pushScreen(buildPage(lines, null), new Dialog(Strings.get(328), (short)type), new Dialog(Strings.get(324), (short)24), null);
        return true;
    }

    public final boolean showTitledDialog(String title, String[] lines) {
        if (isPromptShown())
            return false;
        pushScreen(buildPage(lines, title), null, new Dialog(Strings.get(328), (short)24), null);
        return true;
    }

    public final boolean showPage(Element element) {
        if (isPromptShown())
            return false;
        pushScreen(element, null, new Dialog(Strings.get(328), (short)24), null);
        return true;
    }

    public final void refreshScreen() {
        // Only a screen pushed in the prompt state is removed here.
        if (!isPromptShown())
            return;
        removePage(getActivePage(), true);
    }

    /**
     * The style is pushed again before each line, so every line starts with the same style. Null
     * lines add nothing.
     */
    private static void addLines(Element element, TextStyle batch, String[] lines) {
        if (lines != null)
            for (int i = 0; i < lines.length; i++) {
                element.setStyle(batch);
                element.addText(lines[i]);
                element.newLine();
            }
    }

    private static Element buildPage(String[] lines, String title) {
        Element element = createMessagePage();
        element.layoutMode = layoutMode;
        // A null title falls back to string 65.
        element.setTitle(title == null ? Strings.get(65) : title);
        TextStyle batch = new TextStyle();
        batch.set(4, Constants.colors[150], (byte)17);
        addLines(element, batch, lines);
        finishPage(element);
        return element;
    }

    private static Element createMessagePage() {
        Element element = Element.create();
        element.flags |= 0x1;
        element.flags |= 0x2;
        element.flags |= 0x4;
        element.setFlag(7);
        element.setUrl("ext:msg");
        element.bgColor = Constants.colors[149];
        element.resetContent();
        element.openBlock();
        element.openBlock();
        TextStyle body = new TextStyle();
        body.set(42, 100000, (byte)1);
        body.set(38, 5000, (byte)9);
        body.set(40, 5000, (byte)9);
        body.set(41, 8000, (byte)9);
        body.set(39, 8000, (byte)9);
        element.setStyle(body);
        element.applyStyle();
        return element;
    }

    /**
     * The content block is closed before the spacer. The later endBlock calls close the nesting
     * opened in createMessagePage, before finish().
     */
    private static void finishPage(Element element) {
        element.endBlock();
        // spacer keeps the page at least halfHeight tall, scaled by the page zoom
        int spacerHeight = halfHeight - WebClient.browserCanvas.getActivePage().headerHeight;
        if (element.zoom > 256)
            spacerHeight = (spacerHeight << 8) / element.zoom - 5;
        else
            spacerHeight -= 5;
        TextStyle batch = new TextStyle();
        // The height is scaled by 1000, the same scale as the 5000 and 8000 values used for the
        // other key-9 entries.
        batch.set(43, spacerHeight * 1000, (byte)9);
        element.setStyle(batch);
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
        if (!NetworkChecker.isActive() || !NetworkChecker.isActive())
            return false;
        return true;
    }

    public static boolean isKeyPanelShown() {
        if (popupMode == 3)
            return true;
        return false;
    }

    public static boolean isMenuShown() {
        if (popupMode == 1)
            return true;
        return false;
    }

    public static boolean isPromptShown() {
        if (popupMode == 2)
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
        frameRegions.addElement(region);
    }

    private Vector findRegions(int x1, int y1, int x2, int y2) {
        // The result is never null. It is empty when nothing intersects or when frameRegions is
        // null.
        Vector found = new Vector();
        if (frameRegions == null)
            return found;
        for (int i = 0; i < frameRegions.size(); i++) {
            int[] region = (int[])frameRegions.elementAt(i);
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
            // In mode 0, scrollPosition is reset on every read: a canvasHeight of 320 gives 20.
            scrollPosition = canvasHeight >>> 4;
            return scrollPosition;
        }
        return scrollPosition;
    }

    public final void advanceScroll() {
        switch (mode) {
        case 0:
        default:
            break;

        case 1:
            // The limit is tested before adding 20, so scrollPosition can pass canvasHeight/4 for
            // one call before it is clamped. With a limit of 90 it goes 80, 100, then is clamped
            // to 90 and mode becomes 2.
            if (scrollPosition >= canvasHeight >>> 2) {
                mode = 2;
                scrollPosition = canvasHeight >>> 2;
            } else {
                scrollPosition += 20;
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

    private void paintTopBarAndPanel(Graphics2 graphics) {
        topBar.paint(graphics);
        toolPanel.paint(graphics);
    }

    public final void resetBrowser() {
        AppConfig.get().log(18);
        Constants.pendingAction = 0;
        updateDisplayMode();
        if (Keypad.isActive()) {
            Keypad.setMode(0);
            Keypad.hide();
        }
        Constants.reset();
        rebuildLayout(true);
        refreshUi();
        requestRepaint(2359418);
    }

    public static boolean hitTest(Renderer renderer, int x, int y) {
        if (renderer != null && renderer.contains(x, y))
            return true;
        return false;
    }

    public final void handleKey(int keyCode) {
        if (toolPanel.state == 4) {
            if (toolPanel.handleKey(keyCode)) {
                boolean flag;
                if (keyCode != 0) {
                    requestRepaint(112);
                    toolPanel.close();
                    flag = false;
                } else {
                    Page p = getActivePage();
                    int idx;
                    if ((idx = toolPanel.indexOf((byte)13)) != -1) {
                        Element element = p.getRootElement();
                        boolean itemEnabled = element.title != null && !StringUtils.isInternalUrl(element.title) && !p.isLoading();
                        // Item 13 is enabled only for a titled, non-special page that is not busy.
                        toolPanel.setEnabled(idx, itemEnabled);
                    }
                    flag = true;
                }
                // The menu layout follows the display mode only when menuMode is 0 or 2.
                if (menuMode == 2 || menuMode == 0)
                    updateCommandBarMode(flag ? 0 : 3);
                setTopBarMode(flag ? 0 : 3);
                setActive(flag);
                layoutDirty = true;
            }
            int idx;
            if ((idx = toolPanel.indexOf((byte)14)) != -1)
                toolPanel.setEnabled(idx, !getActivePage().isLoading());
        }
        // This runs whenever handleKey is called, even when toolPanel.state is not 4. Key 0 sets the
        // menu state, and any other key clears it.
        popupMode = (keyCode == 0) ? (byte)1 : 0;
    }

    private void openDownload() {
        Element element;
        String url;
        // Non-https URLs of 9 or more characters, without flag 3, are handed to ext:add_dl.
        // Everything else is saved as image bytes below.
        if ((url = (element = WebClient.browserCanvas.getActivePage().getRootElement()).getUrl()).length() >= 9 && !element.hasFlag(3)
                && (!StringUtils.isNotEmpty(url) || !StringUtils.startsWith(url, "https://"))) {
            Element current;
            String pageUrl;
            if (!StringUtils.isBlank(pageUrl = (current = WebClient.browserCanvas.getActivePage().getRootElement()).getUrl())) {
                String name = fileNameOf(pageUrl);
                WebClient.browserCanvas.displayUrl(joinFields("ext:add_dl/", new String[] {
                    pageUrl, current.title, null, name, null, null
                }), 0);
            }
            return;
        }
        try {
            Element content;
            String sourceUrl;
            byte[] input;
            // For flag 3, the bytes come from the form's first entry and the name comes from the
            // first source URL.
            if ((content = getActivePage().getRootElement()).hasFlag(3)) {
                input = content.getSource();
                sourceUrl = content.resolveUrl((byte[])content.imageData.elementAt(0));
            } else {
                input = content.getSource();
                sourceUrl = content.getUrl();
            }
            if (input == null || input.length == 0)
                return;
            String text = fileNameOf(sourceUrl);
            if (text != null && text.length() > 0) {
                // Names already ending in .png, .jpg or .gif are kept as they are. Otherwise the
                // extension is chosen by sniffing the data.
                if (!text.endsWith(".png") && !text.endsWith(".jpg") && !text.endsWith(".gif")) {
                    // pick the extension from the image data
                    if (!StringUtils.isPng(input)) {
                        // JPEG and GIF append their extension to the whole name ("a.php" becomes
                        // "a.php.jpg"). Only the fallback strips an existing extension first.
                        if (StringUtils.isJpeg(input))
                            text = StringUtils.concat(text, ".jpg");
                        else if (StringUtils.isGif(input))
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
            getActivePage().pendingData = input;
            showSaveForm(StringUtils.toBytes(Strings.get(603)), urlData, DownloadManager.defaultPath, "ext:ds", new Dialog(Strings.get(603), (short)105), new Dialog(Strings.get(324), (short)24), false, null);
        } catch (Exception e) {
        }
    }

    private int neighbourPageIndex(int y) {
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
                createKeyBar();
                updateCommandBar();
                statusBar.selected = savedSlot;
                layoutDirty = true;
            }
            Page current;
            if ((current = getActivePage()) != null) {
                statusBar.setEnabled(0, true);
                Object[] backItem = (Object[])statusBar.itemAt(0);
                Element element;
                // Slot 0 switches to the input action while a text input has focus. Otherwise it
                // is back, enabled only if history allows it and the page is idle.
                if ((element = current.getRootElement()) != null && element.hasInput() && element.isInputFocused()) {
                    backItem[2] = new Integer(89);
                    backItem[3] = new Byte((byte) 172);
                } else {
                    backItem[2] = new Integer(78);
                    backItem[3] = new Byte((byte) 11);
                    statusBar.setEnabled(0, current.canGoBack() && !current.isLoading());
                }

                statusBar.setEnabled(1, true);
                Object[] forwardItem = (Object[])statusBar.itemAt(1);
                // Slot 1 is forward when the page is idle, and an 'R' command while it is busy.
                if (!current.isLoading()) {
                    forwardItem[2] = new Integer(79);
                    forwardItem[3] = new Byte((byte) 12);
                    statusBar.setEnabled(1, current.canGoForward() && !current.isLoading());
                } else {
                    forwardItem[2] = new Integer('R');
                    forwardItem[3] = new Byte((byte) 173);
                    forwardItem[4] = new Boolean(true);
                }
            }
        } else {
            if (statusBar.state == 3) {
                byte savedSlot = statusBar.selected;
                createCommandBar();
                updateCommandBar();
                statusBar.selected = savedSlot;
                layoutDirty = true;
            }
            // While a menu is shown, and in each early return below, requestRepaint(8) is skipped.
            if (isMenuShown())
                return;
            // Soft-key priority is: network checker, then active menu, then AppState, then the
            // page's own keys.
            if (NetworkChecker.isActive()) {
                Dialog leftKey = NetworkChecker.getInstance().leftKey;
                Dialog rightKey = NetworkChecker.getInstance().rightKey;
                setThreeCommands(leftKey, NetworkChecker.getInstance().middleKey, rightKey);
                return;
            }
            if (hasActiveMenu()) {
                setThreeCommands(cursor.leftKey, null, cursor.rightKey);
                return;
            }
            if (AppState.getInstance().isActive()) {
                setLeftRightCommands(AppState.getInstance().leftKey, AppState.getInstance().rightKey);
                return;
            }
            Dialog left = active.leftKey;
            Dialog right = active.rightKey;
            Dialog middle = active.middleKey;
            // On the home page, the left key is dropped unless the content title is
            // lp_navi_useterms.
            if (active == WebClient.browserCanvas.config.homePage) {
                if (!"lp_navi_useterms".equals(active.getRootElement().title)) {
                    left = null;
                    right = goBackKey;
                }
            } else if (active.isLoading()) {
                left = this.leftBackKey;
                right = stopKey;
            } else if (active.popup == null) {
                Element element;
                if ((element = active.getRootElement()) != null) {
                    if (element.softKeyOwner != null) {
                        left = ((SoftKeyPanel)element.softKeyOwner).leftKey;
                        right = element.softKeyOwner.rightKey;
                    }
                    // A focused input field of a web page gets the right key -84 (add the page to favourites)
                    // only where the page has no right key of its own, so a form's Back stays.
                    if (right == null && element.hasInput() && element.isInputFocused() && !StringUtils.isInternalUrl(element.url))
                        right = addFavoriteKey;
                    // Form keys are applied last, so they override both the soft-key owner and the
                    // input-focus right key.
                    if (element.rightKey != null) {
                        left = element.leftKey;
                        right = element.rightKey;
                    }
                    // When nothing set a right key, the fallback order is: previous content with
                    // history, then back (not while a prompt is shown), then closeWindowKey when entries does not
                    // hold exactly one item.
                    if (right == null) {
                        Element previous;
                        if ((previous = active.getPreviousContent()) != null && previous.hasHistory())
                            right = this.rightBackKey;
                        else if (!isPromptShown()) {
                            if (active.canGoBack()) {
                                right = goBackKey;
                            } else if (WebClient.browserCanvas.entries.size() != 1) {
                                right = closeWindowKey;
                            }
                        }
                    }
                }
            } else {
                left = ((SoftKeyPanel)active.popup).leftKey;
                right = active.popup.rightKey;
            }
            setThreeCommands(left, middle, right);
            if (active.popup != null)
                active.popup.refresh();
        }
        requestRepaint(8);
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

    public final void layoutFloatingButton() {
        if (!config.isEnabled())
            return;
        // The layer is created once, sized to the canvas at that moment, and is not resized later.
        if (canvasLayer == null) {
            canvasLayer = new Action();
            canvasLayer.setBounds(0, 0, WebClient.browserCanvas.getWidth(), WebClient.browserCanvas.getHeight());
            canvasLayer.init();
        }
        // The old button is removed first, so the layer never holds two.
        if (floatingButton != null) {
            canvasLayer.remove(floatingButton);
            floatingButton = null;
        }
        floatingButton = new Button();
        int size = WebClient.browserCanvas.getWidth() / 6;
        Image icon = Strings.getImage(54);
        floatingButton.setPadding(0, 0, 0, 0);
        floatingButton.image = icon;
        floatingButton.listener = this;
        int x;
        int y;
        int dy;
        if (AppConfig.isSmartPhone()) {
            int fillColor;
            int borderColor;
            borderColor = StringUtils.blendColor(fillColor = StringUtils.blendColor(Constants.colors[422], 671088640), 335544320);
            floatingButton.fillColor = fillColor;
            floatingButton.borderColor = borderColor;
            // Touch example on a 240x320 canvas: size 40, x = 198, y = 320 - 1 - 34 - 40 = 245,
            // then shifted up by dy to 244.
            x = WebClient.browserCanvas.getWidth() - 2 - size;
            y = WebClient.browserCanvas.getHeight() - 1 - WebClient.browserCanvas.getWidth() / 7 - size;
            dy = 1;
        } else {
            floatingButton.fillColor = 16777216;
            // Without touch, the button is centred by icon width and placed at the bottom by icon
            // height, then raised by 3.
            x = (WebClient.browserCanvas.getWidth() - icon.getWidth()) / 2;
            y = WebClient.browserCanvas.getHeight() - icon.getHeight();
            dy = 3;
        }
        floatingButton.setBounds(x, y - dy, size, size);
        canvasLayer.add(floatingButton);
    }

  private Command optionsCommand;
  public Command okCommand;
  private byte savedTopBarMode = 2;

  public final void refreshCommands() {
    Page page;
    if ((page = getActivePage()) == null)
    {
      return;
    }

    boolean idle = popupMode == 0;

    int barMode = 0;

    // In menu modes other than 1 and 2 the command bar mode is left as it is.
    if (menuMode == 1) {
      boolean usable = idle && (page.hasContent()) && (!AppState.getInstance().isActive());
      barMode = (usable) && (!isPromptShown()) ? 2 : 0;

      // This forces the full bar even when the page buttons are disabled.
      if (ToolbarConfig.isAlwaysShown())
      {
        barMode = 2;
      }

      Action.setEnabled(reloadPageButton, usable);

      Action.setEnabled(backButton, (usable) && (page.hasLink()));
      Action.setEnabled(menuButton, usable);

      updateCommandBarMode(barMode);
    }
    else if (menuMode == 2) {
      barMode = (idle) && (!isPromptShown()) ? 2 : 0;

      updateCommandBarMode(barMode);
    }

    if (ApplicationMode.isCompact()) {
      boolean usable = (popupMode == 0) && (page.hasContent()) && (!AppState.getInstance().isActive()) && (canShowOverlay());

      Action.setEnabled(readingModeButton, usable);
    }

    if (Constants.scrollButtonMode == 1) {
      boolean usable = (popupMode == 0) && (page.hasContent()) && (!isKeyPanelShown()) && (!AppState.getInstance().isActive());

      Action.setEnabled(scrollUpButton, usable);
      Action.setEnabled(scrollDownButton, usable);
    }

    if (config.isActive()) {
      boolean usable = (!isKeyPanelShown()) && (toolPanel.mode != 0) && (popupMode == 0) && (!page.isLocked());

      Action.setEnabled(floatingButton, usable);
    }

    swapItemOrder(!page.hasContent() ? (byte)0 : (byte)1);
  }

  public final void adjustScrollOffset() {
    Page page;
    if ((page = getActivePage()) == null) {
      return;
    }

    Element element = page.getRootElement();
    if (element == null) {
      return;
    }

    if (page.hasContent()) {
      if ((menuMode == 1) && (!element.hasFlag(23))) {
        // Shift by width/7+2, e.g. 240/7+2 = 36 pixels. Flag 23 records that the shift was
        // applied, so it is undone exactly once when menuMode leaves 1. Both branches must use the
        // same formula, or the element drifts.
        int shift = getWidth() / 7 + 2;
        element.scrollTo(0, element.scrollY + shift);
        element.setFlag(23);
      }
      else if ((menuMode != 1) && (element.hasFlag(23))) {
        int shift = getWidth() / 7 + 2;
        element.scrollTo(0, element.scrollY - shift);
        element.clearFlag(23);
      }
    }
  }

  public final void selectFloatingButton() {
    canvasLayer.select(floatingButton);
  }

  /**
   * refreshCommands passes 0 for a closed page and 1 otherwise. If the button to replace is not in
   * the layer, nothing changes.
   */
  private void swapItemOrder(byte state)
  {
    if (menuMode != 1)
    {
      return;
    }

    // Replace the first button in the layer with the second one
    Button replaced;
    Button replacement;
    switch (state)
    {
    case 0:
      replaced = backButton;
      replacement = reloadPageButton;
      break;
    case 1:
      replaced = reloadPageButton;
      replacement = backButton;
      break;
    default:
      return;
    }

    int index;
    if ((index = canvasLayer.items.indexOf(replaced)) >= 0)
      canvasLayer.items.setElementAt(replacement, index);
  }

  public final boolean handleItemAction(Action action, int event)
  {
    switch (event)
    {
    case 0:
      {
        if ((action != scrollUpButton) && (action != scrollDownButton)) {
          break;
        }
        // Holding the up or down button schedules a type-2 task carrying the action after 1200 ms.
        // The release path through handleNavigation, or soft-key action 0, clears it.
        Object[] task = TaskScheduler.createTask((byte)2, new Object[] { action });
        TaskScheduler.getInstance().post(task, 1200L);
        break;
      }
    case 2:
      {
        if (action == backButton) {
          dispatchAction((byte)11);
          break;
        }
        if (action == menuButton) {
          // The pressed state is reset before the key is handled.
          menuButton.pressed = false;
          handleKey(0);
          break;
        }

        if (action == reloadPageButton) {
          swapItemOrder((byte)1);
          getActivePage().onActivate();
          break;
        }

        if (action == floatingButton) {
          config.activate();
          break;
        }

        if (action == readingModeButton) {
          int category;
          int code;
          if (Constants.viewMode == 0) {
            category = 3;
            code = 96;
          } else {
            category = 3;
            code = 105;
          }
          // The event is recorded with the view mode from before the toggle, because
          // toggleReadingMode flips Constants.viewMode.
          Event.record(category, code);
          toggleReadingMode();
          break;
        }

        if (handleNavigation(action)) {
          TaskScheduler.getInstance().clearRepeatTasks();
          break;
        }

        byte actionCode;
        if (((action instanceof Button)) && ((actionCode = ((Button)action).actionCode) != -1)) {
          handleAction(actionCode, (byte)-1, ((Button)action).actionArg);
        }
        break;
      }
    default:
      break;
    }

    // Always reports the action as consumed, whichever branch ran.
    return true;
  }

  public final void handleSoftKeyAction(int event)
  {
    switch (event)
    {
    case 0:
      TaskScheduler.getInstance().clearRepeatTasks();
      break;
    default:
      break;
    }
  }

  public final boolean handleNavigation(Action action)
  {
    if (action == scrollUpButton) {
      if (getActivePage().getRootElement().scrollBy(0, -1)) {
        requestRepaint(2359418);
      }
      // Reports the action as handled even when the element could not scroll. Only an actual move
      // posts the redraw event.
      return true;
    }
    if (action == scrollDownButton) {
      if (getActivePage().getRootElement().scrollBy(0, 1)) {
        requestRepaint(2359418);
      }
      return true;
    }

    return false;
  }

  /**
   * A request for state 3 is compared before it is resolved, so restoring posts event 114 unless
   * layoutState itself is 3.
   */
  private void setPageMode(int state) {
    if (layoutState != state) {
      requestRepaint(114);
    }

    // Mode 3 restores the previously saved layout state
    if (state == 3) {
      layoutState = savedLayoutState;
    } else {
      // Only one level of history is kept. A second change overwrites the saved state, so mode 3
      // returns to the immediately previous state only.
      savedLayoutState = layoutState;
      layoutState = (byte)state;
    }

    // States other than 0 and 1 keep the old topOffset. getContentHeight ignores it in those
    // states anyway.
    switch (layoutState)
    {
    case 0:
      topOffset = tabStripHeight;
      break;
    case 1:
      topOffset = 0;
      break;
    default:
      break;
    }

    layoutDirty = true;
  }

  public final int scrollUp()
  {
    Page page;
    Element element;
    // Requires an active page with an element. Hiding the bar (mode 0 to 1) yields a negative
    // offset of the bar height. The page moves only if its top stays at or above the limit:
    // tabStripHeight, or 0 in menuMode 4. Example: bar 20, limit 0, top 20 gives top 0 and
    // contentHeight +20.
    if ((!(element = (page = getActivePage()).getRootElement()).hasFlag(14)) && (element.layout != null)) {
      int offset = 0;

      if (topBar.mode == 0) {
        setTopBarMode(1);

        offset = 0 - topBar.getHeight();
      }

      short limit = tabStripHeight;
      if (menuMode == 4) {
        limit = 0;
      }
      if (page.top + offset >= limit) {
        page.setTop(page.top + offset);
        page.setHeight(page.height - offset);
      }

      layoutDirty = true;
      // Returns the bar offset even when the page position was left unchanged.
      return offset;
    }
    return 0;
  }

  public final int scrollDown()
  {
    Page page;
    if (((page = getActivePage()).hasContent()) && (page.getRootElement().layout != null)) {
      int offset = 0;

      if (topBar.mode == 1)
      {
        setTopBarMode(0);
        offset = 0 + topBar.getHeight();
      }

      short limit = tabStripHeight;
      if (menuMode == 4) {
        limit = 0;
      }
      // The page is moved back only when it sits exactly at the limit. Any other position keeps
      // its top while the bar is shown again.
      if (page.top == limit) {
        page.setTop(page.top + offset);
        page.setHeight(page.height - offset);
      }

      layoutDirty = true;
      return offset;
    }
    return 0;
  }

  private void handleKeyInput(int keyCode, int state, int[] result) {
    // Acts only with at least two entries, while no menu is shown, with a non-zero panel mode
    // and while the input editor is closed. Otherwise nothing is refreshed.
    if ((entries.size() >= 2) && (!isMenuShown()) && (toolPanel.mode != 0) && (!NetworkChecker.isActive()))
    {
      if (buttonsVisible) {
        switch (keyCode) {
        case -2003:
        case FIRE:
        case KEY_NUM1:
        case KEY_NUM5:
          // The fire key acts only when state is 2. Other keys in this group always act.
          if ((keyCode != FIRE) || (state == 2)) {
            layoutToolbar(true);
          }
          // result[0] is a flag word changed in place for the caller: bit 4 keeps the key from the page.
          result[0] = StringUtils.setBit(result[0], 4);
          requestRepaint(2359418);
          break;
        case -8:
          break;
        case UP:
        case KEY_NUM2:
          result[0] = StringUtils.setBit(result[0], 4);
          if (redrawFlags != 0) {
            requestRepaint(2);
          }
          break;
        case LEFT:
        case KEY_NUM4:
          // One window a press: the strip keeps the key (bit 4 set ends dispatchToPage's chain) and its release.
          if (state == 0) {
            showPreviousPage();
          }
          result[0] = StringUtils.setBit(result[0], 4);
          requestRepaint(2359418);
          break;
        case RIGHT:
        case KEY_NUM3:
        case KEY_NUM6:
          if (state == 0) {
            showNextPage();
          }
          result[0] = StringUtils.setBit(result[0], 4);
          // 0x24007A equals 2359418, the value the sibling branches pass to postEvent; here it is
          // merged straight into redrawFlags instead.
          redrawFlags |= 0x24007A;
          break;
        case DOWN:
        case KEY_NUM8:
          result[0] = StringUtils.clearBit(result[0], 2);
          buttonsVisible = false;
          requestRepaint(2);
          break;
        // Any key not listed hides the tab buttons.
        default:
          buttonsVisible = false;
          break;
        }
      }
      else if ((keyCode == UP) || (keyCode == KEY_NUM2)) {
        if (StringUtils.hasFlag(result[0], 2)) {
          result[0] = StringUtils.clearBit(result[0], 4);
          result[0] = StringUtils.setBit(result[0], 2);
          buttonsVisible = true;
          requestRepaint(2);
        }
        else if (layoutState != 2) {
          result[0] = StringUtils.clearBit(result[0], 1);
        }
      }

      refreshUi();
      return;
    }
  }

  private void paintTabs(Graphics2 g)
  {
    // Layout state 2 leaves the strip no room: it is drawn over the top bar while it has the focus.
    if ((layoutState == 0) || (layoutState == 1) || buttonsVisible) {
      int size = entries.size();
      short height = layoutState == 2 ? tabStripHeight : topOffset;
      short width = screenWidth;
      int total;
      int parts;
      if (size == 2) {
        total = width - 4;
        parts = 2;
      } else {
        total = 3 * (width - 4);
        parts = size * 3 + 3;
      }
      // Tabs share width-4 pixels, with a 2-pixel margin each side, and the selected tab takes the
      // rounding remainder. With width 240 and 3 tabs: total 708, parts 12, tabWidth 59,
      // activeWidth 236-118 = 118, so the active tab is twice as wide. With 2 tabs, parts is 2 and
      // both get 118. With 1 tab the active width is the full 236.
      int tabWidth = total / parts;
      int activeWidth = width - 4 - tabWidth * (size - 1);
      contentWidth = activeWidth;
      g.beginLayer();
      g.saveClip();
      g.clipRect(0, 0, width, height + 1);   // and the line under the tabs
      g.translate(0, 0);
      g.setColor(11);
      g.fillRect(0, 0, width, height);
      int x = 2;
      // The label is only computed in state 0; in state 1 it stays null for every tab.
      String label = null;
      for (int index = 0; index < size; index++) {
        boolean selected = index == this.currentIndex;
        int tabSize = selected ? activeWidth : tabWidth;
        Page page = (Page)entries.elementAt(index);
        if (layoutState != 1) {
          String title = page.getTitle();
          // Narrow tabs show their number instead of the title
          label = tabSize <= StringUtils.charWidth(layoutMode) + StringUtils.stringWidth(layoutMode, "...") + 4 ? String.valueOf(index + 1) : StringUtils.isEmpty(title) ? Strings.get(155) : title;
        }
        boolean closed = !((Page)entries.elementAt(index)).hasContent();
        if (size > 1) {
          if (selected) {
            contentLeft = x;
            if (!buttonsVisible) {
              paintTab(g, x, label, activeWidth, height, 93);
            } else {
              paintTab(g, x, label, activeWidth, height, 79);
            }
          } else if (closed) {
            paintTab(g, x, label, tabWidth, height, 119);
          } else {
            paintTab(g, x, label, tabWidth, height, 107);
          }
        } else {
          Page.drawSingleTab(g, width, height, label);
        }
        x += tabSize;
      }
      g.setColor(Constants.colors[0]);
      g.drawLine(0, height, width, height);
      g.translate(0, 0);
      g.restoreClip();
      g.endLayer();
      drawTiled(g, 0, 0, width, height);
    }
  }

  private static void paintTab(Graphics2 g, int x, String label, int width, int height, int style)
  {
    g.beginLayer();
    g.saveClip();
    g.clipRect(x, 2, width, height);
    // Frame and text colours are taken at style+10 and style+11 in the palette, with the gradient
    // starting at style.
    g.setColor(Constants.colors[style + 10]);
    g.drawRoundRect(x, 2, width - 1, height - 1, 0);
    g.fillGradient(Constants.colors, x + 1, 3, width - 3, height - 3, style, 8);
    g.setColor(Constants.colors[style + 11]);
    g.setFont(StringUtils.getFont(layoutMode));
    g.drawText(label, x, 2, width, height, 2, 2, "...", false, 1);
    g.restoreClip();
    g.endLayer();
  }

  private void handleRawKey(int keyCode, int state, int[] result) {
    if (topBar.mode == 0) {
      if ((keyCode == -2003) && (topBar.direction == 0)) {
        inputLocked = true;
        handleInput(50, topBar.getTop() + topBar.getHeight(), true);
        requestRepaint(128);
        result[0] = StringUtils.clearBit(result[0], 4);
        return;
      }

      if (topBar.handleKey(keyCode, state, result)) {
        requestRepaint(4);
      }
      if ((keyCode == DOWN) && (popupMode == 0) && (getActivePage().hasContent()) && (StringUtils.hasFlag(result[0], 2))) {
        scrollUp(); return;
      }
    }
    else if (StringUtils.hasFlag(result[0], 4)) {
      if (keyCode == UP) {
        scrollDown();
        return;
      }
    }
    else if (topBar.mode != 2) {
      result[0] = StringUtils.clearBit(result[0], 1);
    }
  }

  public final void setTopBarMode(int barMode) {
    // Mode 3 restores the previously saved top bar mode
    if (barMode == 3) {
      barMode = savedTopBarMode;
    } else {
      savedTopBarMode = (byte)topBar.mode;
    }

    // The event and relayout happen only when moveTo reports a change.
    if (topBar.moveTo(barMode)) {
      requestRepaint(112);
      layoutDirty = true;
    }
  }

  public final int getContentHeight()
  {
    int height = 0;

    if ((layoutState == 0) || (layoutState == 1)) {
      // Example: state 0 with the bar in mode 0 gives tabStripHeight plus the bar height.
      height = 0 + topOffset;
    }

    if (topBar.mode == 0) {
      height += topBar.getHeight();
    }

    return height;
  }

  private void updateCommandBar() {
    // The bar goes to position 0 in menuMode 0 or 4, and in menuMode 1 while offline. Otherwise it
    // goes to 2.
    if ((menuMode != 0) && (menuMode != 4) && ((menuMode != 1) || (!NetworkChecker.isActive()))) {
      statusBar.moveTo(2);
    } else {
      statusBar.moveTo(0);
    }

    // Bar height is line height plus 6, e.g. 16 gives 22, plus 11 more in compact mode, giving 33.
    int height = StringUtils.fontHeight(layoutMode) + 6;

    if (ApplicationMode.isCompact()) {
      height += 11;
    }

    statusBar.setHeight(height);
    statusBar.setWidth(WebClient.browserCanvas.getWidth());
  }

  private void createCommandBar()
  {
    // createCommandBar and createKeyBar both replace statusBar, so the last one called decides the
    // bar.
    statusBar = new Renderer(this, 0, 3);
    statusBar.addCommand(leftBackKey);
    statusBar.addSlot(1, null, -1);
    statusBar.addCommand(rightBackKey);
  }

  private void createKeyBar()
  {
    statusBar = new Renderer(this, 3, 5);
    statusBar.addIconKey(78, 11);
    statusBar.addIconKey(79, 12);
    statusBar.addIconKey(87, 104);
    statusBar.addIconKey(81, -86);
    statusBar.addIconKey(88, 1);
  }

  private void updateCommandBarMode(int barMode)
  {
    // Mode 3 restores the previously saved command bar mode
    if (barMode == 3) {
      barMode = savedCommandBarMode;
    } else {
      // Saves the bar's current mode so that a later call with 3 can return to it.
      savedCommandBarMode = (short)statusBar.mode;
    }

    if (statusBar.moveTo(barMode)) {
      requestRepaint(8);
      layoutDirty = true;
    }
  }

  /**
   * Slot numbers 1 to 3 map to indexes 0 to 2. Any other value falls back to index 0, the same as
   * slot 1.
   */
  private static int mapCommandIndex(int slot)
  {
    switch (slot)
    {
    case 1:
      return 0;
    case 2:
      return 1;
    case 3:
      return 2;
    default:
      return 0;
    }
  }

  private void setCommandSlot(Dialog command, int slot)
  {
    // Slots are only touched while the bar is in state 0. A null middle slot is cleared, and other
    // slots are written only when they differ from the current content.
    if (statusBar.state == 0) {
      if ((slot == 2) && (command == null)) {
        statusBar.clearSlot(mapCommandIndex(slot));
        return;
      }

      if (getCommandSlot(slot) != command)
        statusBar.setSlot(mapCommandIndex(slot), command);
    }
  }

  public final Dialog getCommandSlot(int slot)
  {
    Object item;
    if ((statusBar.state == 0) && ((item = statusBar.getSlot(mapCommandIndex(slot))) instanceof Dialog))
    {
      return (Dialog)item;
    }

    return null;
  }

  public final void setLeftRightCommands(Dialog left, Dialog right)
  {
    setCommandSlot(left, 1);
    // The middle slot is always cleared when only two commands are set.
    setCommandSlot((Dialog)null, 2);
    setCommandSlot(right, 3);
    statusBar.commit();
    requestRepaint(8);
  }

  public final void setThreeCommands(Dialog left, Dialog middle, Dialog right)
  {
    setCommandSlot(left, 1);
    setCommandSlot(middle, 2);
    setCommandSlot(right, 3);
    statusBar.commit();
    requestRepaint(8);
  }

  private void paintOverlay(Graphics2 g) {
    statusBar.paint(g);

    if ((!ApplicationMode.isCompact()) && (canShowOverlay())) {
      g.saveClip();
      g.clipRect(0, 0, getWidth(), getHeight());
      g.setFont(layoutMode);

      Image icon = Strings.getImage(Constants.viewMode == 0 ? 73 : 74);

      // In view mode 1 the text is empty, so only the icon is drawn.
      String label = Constants.viewMode == 0 ? Strings.get(701) : "";

      int font;
      int boxWidth = StringUtils.stringWidth(font = StringUtils.fontId(g.getFont()), label) + icon.getWidth();
      int boxHeight = Math.max(icon.getHeight(), StringUtils.fontHeight(font));

      // The icon and text are centred together at the bottom. Example: screen 240, text 40 and
      // icon 16 wide gives x = (240-56)/2 = 92.
      int x = (getWidth() - boxWidth) / 2;
      int y = getHeight() - boxHeight;

      // A background with 2 pixels of padding each side is drawn only in menuMode 2.
      if (menuMode == 2) {
        g.setColor(Constants.colors[11]);
        g.fillRect(x - 2, y, boxWidth + 4, boxHeight);
      }

      g.drawImage(icon, x, y, 20);

      if (!StringUtils.isEmpty(label)) {
        g.setColor(Constants.colors[15]);
        g.drawString(label, x + icon.getWidth(), y + (boxHeight - StringUtils.fontHeight(font)) / 2);
      }

      if ((Constants.isAnimationOn()) && (ApplicationMode.isAnimated()))
      {
        g.drawTiles(getOverlayIcon(), x, y, boxWidth, boxHeight, 20);
      } else {
        drawTiled(g, x, y, boxWidth, boxHeight);
      }

      g.restoreClip();
    }
  }

  private void navigateTo(String title)
  {
    Page page;
    Element element = (page = getActivePage()).getRootElement();
    if ((!page.isLocked()) && (element != null)) {
      String url = element.getUrl();
      // An empty name falls back to the element title. A locked page or a missing element does
      // nothing.
      if (StringUtils.isEmpty(title)) {
        title = element.getTitle();
      }

      getSettings().share(url, title);
      return;
    }
  }

  private void layoutPage(Element element, int kind, boolean refresh)
  {
    // Elements that already have lockedBy are left untouched.
    if (element.lockedBy != null) {
      return;
    }

    // Example: title line height 14 gives titleHeight = 21 and a minimum height minHeight of 37.
    int titleHeight = StringUtils.fontHeight(element.titleFont) + 7;
    int minHeight = 16 + titleHeight;
    boolean reset = false;
    // Without flag 32 the flags are reset, and a scrollable element also gets its scroll reset
    // after layout.
    if (!StringUtils.hasFlag(element.flags, 32))
    {
      element.setFlags(0);
      reset = true;
    }

    // When the element sits near enough to the bottom, minHeight is stretched so the layout
    // reaches the screen's bottom edge.
    if ((element.isScrollable()) && (element.scrollY / 4 <= getHeight() - minHeight))
    {
      element.clearOverlay();

      if (element.scrollY + minHeight < getHeight()) {
        minHeight = getHeight() - element.scrollY;
      }

    }

    // renderLayout is set only for the duration of the layout call.
    element.renderLayout = element.layout;
    Page.layoutElement(element, getWidth(), minHeight, kind);
    element.renderLayout = null;

    if (element.isScrollable()) {
      element.dirty = true;

      if (reset)
        element.scrollTo(0, 0);
    }
    else if (element.isAnchored()) {
      if (refresh) {
        element.refreshAnchor();
      }
      if (element.scrollY + minHeight < getHeight()) {
        minHeight = getHeight() - element.scrollY;
        element.layout.resize(element.layout.indexOf(element.lockedBy), getWidth(), minHeight);
      }

      element.layout.moveItem(element.layout.indexOf(element.lockedBy), 2, element.scrollY);
      element.scrollY += minHeight;
      element.layout.insertItem(element, Entry.findEntry(element.layout, element), element.scrollY);
    }

    element.scrollTo(0, 0);
  }

  private void toggleReadingMode() {
    // The mode change is saved through Constants.save in both branches. Leaving mode 1 reloads the
    // page instead of laying it out again.
    if (Constants.viewMode == 0) {
      Constants.viewMode = 1;
      if (readingModeButton != null) {
        readingModeButton.image = Strings.getImage(94);
      }

      Page page = getActivePage();
      Element element = page.getRootElement();
      if (element.lockedBy == null) {
        layoutPage(element, 0, element.owner.isLoaded());
      }
      showMessage(Strings.get(702), (Displayable)null);
      startNavigation(page, element, false);
      Constants.save();
      requestRepaint(2359418);
    }
    else {
      Constants.viewMode = 0;
      if (readingModeButton != null) {
        readingModeButton.image = Strings.getImage(103);
      }
      WebClient.browserCanvas.reloadCurrentPage();
      showMessage(Strings.get(703), (Displayable)null);
      Constants.save();
    }

    requestRepaint(2359418);
  }

  public final void showHelpHint(Page page) {
    Element element;
    // The hint is shown at most while promptCount is below 5, which persists through Constants.save. It
    // appears only once per run, because readingHintShown is static and stays 1.
    if ((Constants.viewMode == 0) && (!ApplicationMode.isCompact()) && (page != null) && (page == WebClient.browserCanvas.getActivePage()) && ((element = page.getRootElement()) != null) && (element.isHome()) && (readingHintShown == 0) && (Constants.promptCount < 5)) {
      showMessage(Strings.get(705), (Displayable)null);
      Constants.promptCount += 1;
      readingHintShown = 1;
      Constants.save();
    }
  }

  public final boolean canShowOverlay()
  {
    Page page = getActivePage();
    if (page == null) return false;

    Element element = page.getRootElement();
    if (element == null) {
      return false;
    }

    if ((!isMenuShown()) && (!NetworkChecker.isActive()) && (element.isInteractive()))
    {
      return true;
    }

    return false;
  }

  public final boolean hasActiveMenu()
  {
    return (cursor != null) && (Keypad.active);
  }

  public final void setMenu(Menu menu)
  {
    // setMenu and getMenu must use the same condition so both reach the same store. That store is
    // the element's holder when it has a menu, is online and no keypad is active, and pendingMenu
    // otherwise.
    Element element = getActivePage().getRootElement();
    if ((element != null) && (element.hasMenu()) && (!NetworkChecker.isActive()) && (!hasActiveMenu())) {
      element.menuHolder.menu = menu;
      return;
    }
    this.pendingMenu = menu;
  }

  public final Menu getMenu() {
    Element element = getActivePage().getRootElement();
    if (element == null) {
      return null;
    }

    if ((element != null) && (element.hasMenu()) && (!NetworkChecker.isActive()) && (!hasActiveMenu())) {
      return element.menuHolder.menu;
    }
    return this.pendingMenu;
  }

  public final boolean hasPendingMenu() {
    Menu menu;
    return (((menu = getMenu()) != null) && (menu.visible)) || ((activeMenu != null) && (activeMenu.visible));
  }

  public final void showMenu(Menu menu)
  {
    if (menu != null) {
      // Places the menu just above the status bar. A null menu is ignored.
      menu.setBottom(WebClient.browserCanvas.getHeight() - statusBar.getHeight());
      refreshUi();
    }
  }

  public final void showMenuAt(Menu menu, int x, int y) {
    // Requires a non-null menu.
    activeMenu = menu;
    activeMenu.showAt(x, y);
  }

  private static Menu buildInputModeMenu()
  {
    Menu menu = new Menu(-126);

    // While input is locked the root menu offers a single item.
    if (inputLocked) {
      menu.addItem(Strings.get(826), 4);
    } else {
      menu.addItem(Strings.get(823), 11);
      menu.addItem(Strings.get(824), 9);
      menu.addItem(Strings.get(825), 10);
      menu.addItem(Strings.get(826), 4);
      menu.addItem(Strings.get(827), 2);
    }

    return menu;
  }

  private void relayoutPage()
  {
    handleInput(-1, -1, true);
  }

    public final void handleInput(int x, int y, boolean atLink) {
        int[] result = {0};
        
        getActivePage().handleKey(-2003, 0, result);
        
        if (result[0] == 4) {
            return;
        }
        
        Page startPage = getActivePage();
        Element content = startPage.getRootElement();
        if (content != null && content.tabs != null) {
            // the start page: the menu is the shown tab's
            content = (Element) ((Object[]) content.tabs.elementAt(content.position))[2];
        }
        
        if (startPage.kind == 2) {
            return;
        }
        
        if (content == null || content.isEmpty()) {
            return;
        }
        
        Menu menu = null;
        if (inputLocked) {
            menu = buildInputModeMenu();
            inputLocked = false;
            NetworkChecker.getInstance().request((byte) 2, null, 4, 1024, false);
            openMenu(menu, content, x, y, false);
        } else {
            if (startPage.currentDialog != null && startPage.currentDialog.visible) {
                startPage.currentDialog.close();
            } else if (content.overlay != null && content.overlay.isVisible()) {
                content.overlay.hide();
            } else {
                openMenu(null, content, x, y, atLink);
            }
        }
    }

    public final void showMenu(Menu menu, Element element) {
        this.openMenu(menu, element, -1, -1, true);
    }

    private void openMenu(Menu menu, Element element, int x, int y, boolean atLink) {
        Page page = this.getActivePage();
        boolean hasLink = element == null ? false : element.hasLinkAt(element.pageIndex, element.subIndex);
        byte[] linkString = null;
        Menu newMenu = null;
        if (hasLink) {
            linkString = element.getCommandBytes(element.pageIndex, element.subIndex);
            if (atLink) {
                // place the menu below the focused link, centred on it
                int[] value = (int[]) ((Object[]) element.getEntries(element.pageIndex, element.subIndex).elementAt(0))[1];
                x = value[2] == WebClient.browserCanvas.getWidth() ? -1 : value[0] + (value[2] > 0 ? value[2] >> 1 : 0);
                y = value[1] - element.scrollY + page.top + value[3];
            }
        } else if (x == -1 && y == -1) {
            x = WebClient.browserCanvas.canvasWidth - menuWidth >> 1;
            y = WebClient.browserCanvas.getHeight() >> 1;
        }
        boolean addModeItem = true;
        if (menu != null) {
            newMenu = menu;
            addModeItem = false;
        } else if (hasLink) {
            if (linkString[0] == Element.IMAGE || (linkString[0] == Element.LINK && element.isImageLink(element.pageIndex, element.subIndex))) {
                newMenu = new Menu(1);
                BrowserCanvas.addMenuItems(newMenu, BrowserCanvas.getMenuLayout(0));
            } else if (linkString[0] == Element.LINK) {
                newMenu = new Menu(1);
                BrowserCanvas.addMenuItems(newMenu, BrowserCanvas.getMenuLayout(1));
            } else if (linkString[0] == Element.BUTTON) {
                newMenu = new Menu(1);
                BrowserCanvas.addMenuItems(newMenu, new int[]{28, 24});
            } else if (linkString[0] == Element.ICON) {
                int originalIndex = Entry.readValue(linkString, Page.dataOffset, 0);
                int itemId = (Integer)element.items.elementAt(originalIndex);
                switch (Settings.get().getType(itemId)) {
                    case 0:
                        newMenu = new Menu(1);
                        BrowserCanvas.addMenuItems(newMenu, new int[]{82, 84, 87, 86});
                        break;
                    case 1:
                        newMenu = new Menu(1);
                        BrowserCanvas.addMenuItems(newMenu, new int[]{82, 83, 87});
                        break;
                    case 2:
                        newMenu = new Menu(1);
                        BrowserCanvas.addMenuItems(newMenu, new int[]{85});
                        break;
                    default:
                        break;
                 }
            } else if (linkString[0] == Element.SELECT) {
                this.getActivePage().getRootElement().show(linkString);
                newMenu = BrowserCanvas.buildInputModeMenu();
            }
        }
        if (newMenu == null) {
            newMenu = new Menu(1);
            BrowserCanvas.addMenuItems(newMenu, BrowserCanvas.getMenuLayout(2));
        }
        if (addModeItem && element != null && element.hasMenu()) {
            newMenu.addItem(Strings.get(Constants.viewMode == 0 ? 699 : 700), -91);
        }
        this.showMenuAt(newMenu, x, y);
    }

    private static int[] getMenuLayout(int kind) {
        int[] layout = null;
        switch (kind) {
            case 1: {
                layout = new int[]{28, 24, 47, 5, 30, 13, 33, 63};
                break;
            }
            case 2: {
                layout = new int[]{23, 24, 30, 13, 33, 63, 64};
                break;
            }
            case 0: {
                layout = new int[]{28, 24, 60, 36, 30, 13, 33, 63};
            }
        }
        return layout;
    }

    public final void activateMenu(Menu menu) {
        menu.fontId = layoutMode;
        Menu.setSize(WebClient.browserCanvas.getWidth(), WebClient.browserCanvas.getHeight() - this.statusBar.getHeight());
        Menu.drawBuffer = AppConfig.get();
        Menu.show(menu);
        if (menu.type == 1 || menu.type == 4) {
            Menu.layout(menu);
        }
        popupMode = 1;
        if (!this.getActivePage().isLoaded()) {
            this.setLeftRightCommands(this.menuSelectKey, this.menuBackKey);
        }
        this.setActive(true);
        WebClient.browserCanvas.requestRepaint(128);
    }

    public final void deactivate() {
        this.setActive(false);
        WebClient.browserCanvas.requestRepaint(112);
    }

    public final void applyAction(Menu menu, Object item) {
        int sel = menu.selected;
        menu.close();
        byte cmd = (byte)Menu.idOf(item);
        switch (menu.type) {
            case -126:
            case -124:
            case -121:
            case -116:
            case 24: {
                this.handleAction((byte)menu.type, cmd, item);
                break;
            }
            case -122:
            case -115: {
                DownloadManager.instance.handle(cmd);
                break;
            }
            case -120: {
                this.handleAction(cmd, (byte) -128, null);
                break;
            }
            case 4: {
                Menu.hideAll();
                if (sel < 0) {
                    this.handleAction(cmd, (byte)sel, item);
                    break;
                }
                this.handleAction(cmd, (byte)-128, item);
                break;
            }
            default: {
                this.handleAction(cmd, (byte)-128, item);
            }
        }
        Menu.notifyResult(menu.type, cmd);
        if (menu.type == 0) {
            Keypad.onMenuAction(cmd);
        }
    }

    public final void applyResult(Menu menu, int option) {
        if (menu.type == 4) {
            menu.close();   // the window popup's soft keys switch windows and finish it
            WebClient.browserCanvas.dispatchAction(option == 0 ? (byte)22 : (byte)21);
            this.setActive(false);
            return;
        }
        if (option == 0) {
            if (menu.isOpen()) {
                menu.goBack();
                menu.focused.setEnabled(true);
                WebClient.browserCanvas.requestRepaint(112);
            } else {
                menu.close();
            }
        } else if (option == 1 && Menu.canSelect(menu.getSelection())) {
            menu.activateSelection();
        }
    }

    private void setActive(boolean active) {
        if (active) {
            popupMode = 1;
            this.updateCommandBarMode(0);
            this.topBar.reset();
            this.refreshCommands();
        } else {
            popupMode = 0;
            this.updateCommandBarMode(3);
            this.refreshUi();
            WebClient.browserCanvas.requestRepaint(2359418);
        }
    }

    public final boolean isAnyPageLoading() {
        Page view = null;
        boolean found = false;
        int sz = this.entries.size();
        for (int i = 0; i < sz; ++i) {
            view = (Page)this.entries.elementAt(i);
            if (view == null || !view.isLoading()) continue;
            found = true;
            break;
        }
        return found;
    }

    private static Class loadClassByName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public byte viewMode = 2;

    public final boolean handleTelUrl(String url) {
        boolean handled = false;
        int skip;
        // Strip the telephone scheme prefix and dial what remains
        if (url != null && (skip = url.startsWith("tel:") ? 4
                : url.startsWith("ext:tel/") ? 8 : url.startsWith("wtai://wp/mc;") ? 13 : -1) != -1) {
            String phone = url.substring(skip);
            Config.callCount++;
            handleExternalUrl("tel:" + phone);
            handled = true;
        }
        return handled;
    }

    private boolean handleRtspUrl(String url) {
        boolean handled = false;
        if (!StringUtils.isEmpty(url) && url.startsWith("rtsp:")) {
            handleExternalUrl(url);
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
                openSmsPage(StringUtils.normalize(phone), body, null);
                handled = true;
            }
            return handled;
        }
        return false;
    }

    private boolean tryLoadPage(int action, String url, Page page) {
        boolean result = loadPageIfCached(action, url, page);
        if (result) {
            Event.postEvent(new StringUtils(url).pageUrl, 0);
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
            // A kept page that the cache clear marked is requested again.
            if (element != null && !element.hasFlag(4)) {
                handled = true;
                element.setLevel(0);
                page.setSource(element);
                openAnchor(url, page);
                if (!element.hasFlag(0)) {
                    Event evt = page.loadEvent;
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
                    recordHistory(element, (String) null);
                }
                if (element.historyEntry != null) {
                    Event.messages.addElement(StringUtils.concat(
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
                        || (action == 0 && Constants.hasOption(0))
                        || (action == 1 && Constants.hasOption(1))) {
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
                layoutPage(element, 3, false);
            } else {
                layoutPage(element, 0, element.isReady());
            }
        }
    }

    public final boolean startNavigation(Page page, Element element, boolean newWindow) {
        boolean done = false;
        Element pageElement = null;
        if (element != null && element.document != null && element.statusText != null) {
            if (!element.isBusy(0)) {
                Object[] data = element.getPage(element.statusText, 2);
                int hashIdx = ((String) data[0]).indexOf('#');
                // Only a fragment change on the same page is skipped. For example, title "a.html"
                // with target "a.html#x" builds no new element.
                if (hashIdx == -1 || !element.title.equals(((String) data[0]).substring(0, hashIdx))) {
                    pageElement = RequestBuilder.createElement(((int[]) data[9])[0]);
                    pageElement.historyEntry = element.historyEntry;
                    pageElement.setFlag(0);
                    if (newWindow) {
                        page.addPage(pageElement, (String) data[0]);
                    }
                    loadUrl(data, RequestBuilder.createTarget(page, element, 0, pageElement));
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
            Element element = page.getRootElement();
            int eq;
            // The target is compared with the current title minus its own fragment. A page with no
            // title is never treated as a local anchor.
            String current = element.title != null && (eq = element.title.lastIndexOf('#')) != -1
                    ? element.title.substring(0, eq) : element.title;
            if (StringUtils.isEmpty(current)) {
                return false;
            }
            String home = new StringUtils(current, false).getPageUrl();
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
                        byte[] name = element.findEntry(element.entry, 134217728L, null, entryMatch, edited, 1);
                        if (name != null
                                && location.equals(Entry.decode(name, Element.defaultEncoding, 0))) {
                            byte[] anchor = name;
                            if (!element.isFastMode()) {
                                anchor = element.findEntry(element.entry, -2310350991025032453L, null, entryMatch, edited, 1);
                            }
                            if (anchor != null) {
                                if (anchor != null) {
                                    int[] position = element.getPosition(entryMatch[0], edited[0]);
                                    element.scrollTo(position[0], position[1] - 2);
                                }
                                foundFlag = 1;
                                requestRepaint(2359418);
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
        count = tabs == null ? 0 : tabs.size();
        // Tab rows hold the key at [0] and the Element at [2]. Only the first row whose key is
        // "ext:lp:" plus the target is used, and the start page is inserted at that row's index.
        for (int i = 0; i < count; i++) {
            Object[] row = (Object[]) tabs.elementAt(i);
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

    public final void showNetworkWorkingNotice() {
        // Queued like the loading screen's switch to the canvas before it, so that switch doesn't hide it.
        StringUtils.show(display, Strings.get(419), null);
    }

    private void openHistoryPage() {
        displayUrl("ext:lp:lp_history", 0);
    }

    public final Element loadLpPage(String pageName) {
        String resourcePath = null;
        Element result = null;
        Element page = null;
        Document document = null;
        try {
            // Page names are accepted with or without the "ext:lp:" prefix.
            pageName = pageName.startsWith("ext:lp:") ? pageName.substring(7) : pageName;
            document = Config.createDocument();
            Vector found = Document.find(getSettings().entries, pageName, document, this);
            document = null;
            if (found != null && found.size() > 0) {
                document = (Document) found.elementAt(0);
            }
            if (document != null) {
                page = Element.create(2, 4);
                page.setUrl("ext:lp:" + pageName);
                page.eventState |= 4;
                page.setFlag(9);
                page.setFlag(14);
                page.setFlag(21);
                config.load(page, document);
                result = page;
            }
        } catch (Exception e) {
        } finally {
            StringUtils.closeDocument(document);
        }
        // If no stored document matched or loading failed, help is read from "/help.pb" and
        // history is built from settings. Any other name yields an empty element.
        if (result == null) {
            result = Element.create();
            result.setFlag(9);
            resourcePath = null;
            if ("ext:lp:lp_help".equals("ext:lp:" + pageName)) {
                result.setUrl("ext:lp:lp_help");
                resourcePath = "/help.pb";
            } else if ("ext:lp:lp_history".equals("ext:lp:" + pageName)) {
                result.setUrl("ext:lp:lp_history");
                try {
                    result.openBlock();
                    result.setFlag(2);
                    result.setTitle(Strings.get(44));
                    result.layoutMode = layoutMode;
                    result.setFlag(13);
                    getSettings().store(result);
                } catch (Exception e) {
                }
            }
            if (resourcePath != null) {
                document = Config.parse((selfClass == null ? (selfClass = loadClassByName("unnamed.BrowserCanvas")) : selfClass).getResourceAsStream(resourcePath));
                config.load(result, document);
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
            number = RequestBuilder.lookup(names, values, "ext:num");
            text = RequestBuilder.lookup(names, values, "txt");
            url = RequestBuilder.lookup(names, values, "url");
            StringUtils.smsNumber = number;
            StringUtils.smsText = text;
            new Event(10, this).start();
            // A non-empty url opens that page; otherwise action 11 (back) runs.
            if (StringUtils.isNotEmpty(url)) {
                displayUrl(url, 0);
            } else {
                dispatchAction((byte) 11);
            }
        } catch (Exception e) {
        }
    }

    private final void cycleColorScheme() {
        // The index wraps around, so the last language is followed by index 0.
        applyColorScheme((Constants.colorScheme + 1) % Strings.getSchemeCount(), 31);
    }

    public final boolean checkTimedPage(int mode) {
        boolean nothing = false;
        // Mode 0 always requests at once and skips the timing checks.
        if (mode == 0) {
            displayUrl("t:cp:", 0, 12, getActivePage());
            return true;
        }
        // autoCheckDone is never cleared here, so the automatic check fires at most once. A zero
        // autoCheckInterval disables the normal-interval path. Only an automatic request returns
        // true.
        if (!autoCheckDone) {
            long elapsed = System.currentTimeMillis() - Constants.lastAutoCheck;
            if ((!Constants.useShortInterval && elapsed > Constants.autoCheckInterval && Constants.autoCheckInterval != 0L)
                    || (Constants.useShortInterval && elapsed > Constants.longAutoCheckInterval)) {
                Constants.lastAutoCheck = System.currentTimeMillis();
                autoCheckDone = true;
                nothing = true;
                displayUrl("t:acp:", 0, 12, getActivePage());
            }
        }
        return nothing;
    }

    private void showWebScreen() {
        owner.loadingScreen = new LoadingScreen(owner, 1);
        display.setCurrent(owner.loadingScreen);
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
            Constants.setOption((byte) 0);
            Constants.setOption((byte) 3);
            Constants.setOption((byte) 5);
            Constants.getCache().clear();
            Constants.resetDefaults();
            Constants.resetCounters();
            clearIconCache();
        } else {
            clearIconCache();
            Constants.resetDefaults();
        }
        // The color scheme is reapplied only if the reset changed it. save runs last so the final
        // state is stored.
        if (prevScheme != Constants.colorScheme) {
            applyColorScheme(Constants.colorScheme, 4);
        }
        refreshLayout();
        refreshUi();
        Keypad.reset();
        StringUtils.reset();
        Constants.save();
    }

    private final void openFavorites() {
        Element element = findLocalPage("lp_favor");
        if (element != null) {
            getActivePage().setSource(element);
            requestRepaint(2359418);
        }
    }

    private final void applyTheme(int theme) {
        Constants.themeIndex = (byte) theme;
        Constants.save();
        applyColorScheme(Constants.colorScheme, 0);
        refreshLayout();
        reloadCurrentPage();
        requestRepaint(2359418);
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
        Constants.textStyle = Constants.displayModeIndex = (byte) displayMode;	// the Brightness choice shows it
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
        requestRepaint(2359418);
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
            g.saveClip();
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
            g.restoreClip();
        }
    }

    public final int applyColorScheme(int index, int mask) {
        int scheme = Strings.indexOfScheme(index);
        // A negative scheme changes nothing and is returned to the caller. Mask bits: 1 saves the
        // scheme and keeps the old one in previousColorScheme, 2 clears icons, 4 posts a notice, 8
        // repaints, 16 rebuilds colors. 31 sets all of them.
        if (scheme >= 0) {
            if ((mask & 1) == 1 && Constants.colorScheme != scheme) {
                previousColorScheme = Constants.colorScheme;
                Constants.colorScheme = (byte) scheme;
                Constants.save();
            }
            Constants.setTheme(Constants.defaultTheme);
            if (StringUtils.hasFlag(mask, 2)) {
                clearIconCache();
            }
            if (StringUtils.hasFlag(mask, 4)) {
                Notifier.post(2, null);
            }
            if (StringUtils.hasFlag(mask, 8)) {
                requestRepaint(2359418);
            }
            if (StringUtils.hasFlag(mask, 16)) {
                Constants.rebuildColors();
            }
            if (AppConfig.isThemeSyncEnabled()) {
                Analytics.getInstance().refreshTheme();
            }
            // Button colors are reapplied whatever the mask is. The first four buttons take the
            // menu foreground, the last three the bar foreground, and all share one background.
            int menuColor = Constants.colors[422];
            int fgMenu = StringUtils.blendColor(menuColor, 0x28000000);
            int fgBar = StringUtils.blendColor(menuColor, 0x1000000);
            int bgBar = StringUtils.blendColor(Constants.colors[418], 0x64000000);
            if (backButton != null) {
                backButton.fillColor = fgMenu;
                backButton.borderColor = bgBar;
            }
            if (menuButton != null) {
                menuButton.fillColor = fgMenu;
                menuButton.borderColor = bgBar;
            }
            if (reloadPageButton != null) {
                reloadPageButton.fillColor = fgMenu;
                reloadPageButton.borderColor = bgBar;
            }
            if (floatingButton != null) {
                floatingButton.fillColor = fgMenu;
                floatingButton.borderColor = bgBar;
            }
            if (scrollUpButton != null) {
                scrollUpButton.fillColor = fgBar;
                scrollUpButton.borderColor = bgBar;
            }
            if (scrollDownButton != null) {
                scrollDownButton.fillColor = fgBar;
                scrollDownButton.borderColor = bgBar;
            }
            if (readingModeButton != null) {
                readingModeButton.fillColor = fgBar;
                readingModeButton.borderColor = bgBar;
            }
        }
        return scheme;
    }

    public final int applyColorSchemeAll(int index) {
        return applyColorScheme(index, 31);
    }

    private final void drawLoadingHint(Page page) {
        if (Keypad.isActive() && page.hasContent()) {
            Menu row = new Menu(-125);
            Keypad.attach(row);
            // The label is centred using the width of a fixed sample string, placed 5 pixels above
            // the status bar.
            showMenuAt(row, (screenWidth - StringUtils.stringWidth(layoutMode, "1.\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd")) / 2, statusBar.getTop() - 5);
            requestRepaint(2359418);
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

    static boolean isJadMime(String contentType) {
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

    public final void showSavedNotice() {
        setState(2);
    }

    // Builds the save form: file name input, target path and notes.
    private void showSaveForm(byte[] title, byte[] fileName, String path, String action, Dialog leftKey, Dialog rightKey, boolean renamedNotice, Object data) {
        Element form = Element.create();
        form.isDialog = true;
        form.setFlag(7);
        // A failure while attaching the page is ignored, and the form is still built.
        try {
            Page active = getActivePage();
            createPage(form, leftKey, rightKey, null, data).parent = active;
        } catch (Exception e) {
        }
        try {
            form.title = action;
            form.layoutMode = layoutMode;
            form.openBlock();
            form.openBlock();
            form.setTitle(StringUtils.fromBytes(title));
            TextStyle fieldStyle = new TextStyle();
            fieldStyle.set(25, 8000, (byte) 9);
            fieldStyle.set(23, 8000, (byte) 9);
            fieldStyle.set(22, 5000, (byte) 9);
            fieldStyle.set(24, 9000, (byte) 9);
            form.setStyle(fieldStyle);
            form.openBlock();
            form.addText(Strings.get(599));
            byte[] nameField = StringUtils.toBytes("dwfn");
            int lineHeight = StringUtils.fontHeight(layoutMode) + 4;
            form.addInput(0, nameField, null, fileName, screenWidth, lineHeight, 1024, 1, 0, false, false, false, false);
            form.closeBlock();
            form.setStyle(fieldStyle);
            form.openBlock();
            form.addText(Strings.get(601));
            int formId = form.addForm(StringUtils.toBytes(action), 1, 0, null, null);
            byte[] pathField = StringUtils.toBytes("dwurl");
            byte[] pathBytes = StringUtils.toBytes("/".equals(path) ? Strings.get(602) : path);
            form.addInput(formId, pathField, pathField, pathBytes, pathBytes, null, -1, screenWidth, lineHeight, 2, 0);
            form.closeBlock();
            TextStyle noteStyle = new TextStyle();
            noteStyle.set(4, 8427443, (byte) 17);
            noteStyle.set(25, 8000, (byte) 9);
            noteStyle.set(23, 8000, (byte) 9);
            form.setStyle(noteStyle);
            form.newLine();
            form.addText(Strings.get(623));
            form.newLine();
            // renamedNotice adds one extra note line. Each note line sets the note style again before
            // its text.
            if (renamedNotice) {
                form.setStyle(noteStyle);
                form.addText(StringUtils.concat(Strings.get(609), Strings.get(610)));
                form.newLine();
            }
            form.setStyle(noteStyle);
            form.addText(Strings.get(627));
            form.newLine();
            form.setStyle(noteStyle);
            form.addText(Strings.get(624));
            form.newLine();
            form.setStyle(noteStyle);
            form.addText(Strings.get(625));
            form.newLine();
            form.setStyle(noteStyle);
            form.addText(Strings.get(626));
            form.newLine();
            form.finish();
            form.layout();
        } catch (Exception e) {
        }
    }

    public final void handleSaveRequest(Element element) {
        if (element.title.equals("ext:pagesave")) {
            startDownloadThread();
        } else {
            saveAndClose();
        }
    }

    private final void saveAndClose() {
        Element current = getActivePage().getRootElement();
        try {
            if (saveFiles(getActivePage().userData, current)) {
                resetState();
                requestRepaint(2);
                DownloadManager.instance.refresh();
            }
        } catch (Exception e) {
            // Only an exception whose trimmed text is exactly "java.lang.Exception: exist" gets
            // the specific message. Anything else shows the generic error.
            if (e.toString().trim().equals("java.lang.Exception: exist")) {
                showMessage(Strings.get(606), (Displayable) null);
            } else {
                showError();
            }
        }
    }
}

package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * 主浏览器画布，管理页面渲染、事件处理与命令路由。
 */
public class BrowserCanvas extends BasePage implements CommandListener, Listener {
    private Element docRoot = null;
    private static Object eventData = null;
    private static boolean isBusy = false;
    public static int NO_SELECTION = -99999;
    public int menuBounds = -1;
    public Vector linkBounds = new Vector(3);
    public byte linkCount = 0;
    private int linkOffset = 0;
    public WebClient owner = null;
    public Display display = null;
    public Page activePage = null;
    private byte pageStack = (byte)-1;
    public byte mode = (byte)-1;
    public Vector elementCache = new Vector(4);
    public static byte gsmColorEncoding = (byte)-1;
    private int hasPageMode = 0;
    public byte isFullMode;
    public static byte layoutMode = 0;
    public static int[] positionTopIndex = null;
    public static int[] anchorPosition = null;
    public static byte scrollMode = 0;
    public static byte modeFlags = 0;
    public static byte direction = 0;
    public static int indent = 16777215;
    private String switchUrl;
    private Menu rootMenu = null;
    public Menu oldRootMenu = null;
    private Menu contextMenu = null;
    public Vector history = null;
    public byte[] statusRegion = null;
    private static boolean isScrollable = false;
    public static Element autoSilentLoad = null;
    public static String ctc = "";
    public Stack spinnerIndicator = new Stack();
    private static long inputTimestamp = 0L;
    private static boolean repaintScheduled = false;
    private static byte hit = 0;
    public Hashtable bgImageCache = null;
    public static Image[] scratchpadImages = new Image[25];
    public int minHeight = 0;
    public int maxHeight = 0;
    public int[] linkCoords = new int[2];
    public short displayWidth = 0;
    public static long displayHeight = 0L;
    private boolean focusActive = false;
    public static boolean inputMode = true;
    public static boolean linkMode = true;
    public static boolean scrollMode2 = false;
    public static long lastActionTime;
    private static long lastButtonTime;
    public Dialog leftActionButton;
    public Dialog rightButtonContainer;
    public Dialog middleActionButton;
    public Dialog foregroundLayer;
    public Dialog rightActionButton;
    public Dialog addBookmarkButton;
    public Dialog bottomButton;
    public Dialog exitButton;
    public Dialog historyButton;
    public Dialog bookmarkButton;
    public Dialog addBookmarkButton2;
    public Dialog historyButton2;
    public Dialog bookmarkButton2;
    private Command backButton;
    public Dialog addBookmarkButton3;
    public Dialog userBarRight;
    public Dialog bookmarkButton3;
    public Dialog historyButton3;
    public Dialog navigateButton;
    public Dialog rootMenuButton;
    public Dialog reloadButton;
    private Command homeButton;
    public Command leftAction;
    private Command middleAction;
    private Command addBookmarkAction;
    private Command historyAction;
    public Command reloadAction;
    public Command homeAction;
    public Command bookmarkAction;
    public Command bottomButtonAction;
    public Command exitAction;
    public Command navigateAction;
    public Command rootMenuAction;
    private Command historyAction2;
    public Command addBookmarkAction2;
    private Command bookmarkAction2;
    private Command historyAction3;
    public Command addBookmarkAction3;
    public Command bookmarkAction3;
    public Dialog rightActionButton2;
    public Dialog refreshButton;
    /**
     * Grey levels in steps of 51, so 255 is not included.
     */
    public static final int[] colorPalette = {0, 51, 102, 153, 204};
    public Action onLeftEdge;
    private boolean isSizeChanged;
    private int pGridNetgames = 0;
    public byte eventState = 2;
    public int gsmLabel = 0;
    public boolean tabFocused = false;
    public boolean sidebarFocused = false;
    public boolean addressBarWin = false;
    private int touchY = 0;
    private int scrollAccumulator = 0;
    private boolean scanFrameUpdate = true;
    private static byte WAITING = 2;
    private static byte SHOWTIPS = 4;
    private static byte SHOWPOP = 8;
    private static byte mPopAction = 0;
    private static Timer scanTimer = null;
    private static int[] tipsPopupBounds = new int[4];
    private static char[][] actions = null;
    private int needLiExt = 0;
    public Config mbox = null;
    public static byte destroyed = 0;
    public static short tcc = -1;
    public static short minWidth = -1;
    public Stack pages = new Stack();
    public static int landscapeWidth = 0;
    private static int mNextTargetX = 0;
    public static String HOMEPAGE = "";
    public static String SEARCHPAGE = "";
    public static String STARTPAGE = "";
    public static String SOFTWAREDIR = "";
    public static String BOOKMARKSFILE = "";
    public static String HISTORYFILE = "";
    public static String deviceUaProfileHeaderName = "java";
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
    public static String buildNumber = "69";
    public static String browserProductName = "EXViewer";
    public static String browserVersionName = "3.1";
    public static String deviceLangHeaderName = "zh-cn";
    public static String versionType = "release";
    public static String browserHeader = null;
    private static String brand = "EX";
    public static String browserType = "EX";
    public static String browserMode = "WWW";
    private static String clientProperty = "obua";
    public static String version = "9.0.0.261";
    public static short clientId = 2052;
    private static byte phoneMarginRight = 20;
    public static boolean isPhoneMenu = true;
    private static String startPageKey;
    private static String startPageSearchKey;
    private static String nullPageKey;
    public DefaultIndicator browserTip;
    public Renderer suggestionDropdown;
    public Background touchableScrollControl;
    private Button mAddressMenuGo;
    private Button mAddressMenuTab;
    private Button mAddressMenuSwitchUi;
    private Button mAddressMenuEncode;
    private Button mAddressMenuSetting;
    public Action functionMenuItems;
    private Button mAddressMenuFunction;
    private Button mAddressMenuMore;
    public byte fullScreenMode = 2;
    private byte oldFullScreenMode = 2;
    private boolean menuToggled = false;
    private static short guideWidth;
    private short screenWidth;
    public short contentTop;
    private int openHeight = 0;
    private int hsToolbarHeight = 0;
    public Renderer softKeyBar;
    public static boolean softKeyInit;
    private byte addressbarMode = 2;
    public short mainRendererWidth;
    public short mainRendererHeight;
    public Renderer statusCommand;
    private short shortcutEditHeight;
    public Keypad keypad = null;
    private Menu pendingMenu = null;
    public Menu activeMenu = null;
    private static int defaultLimit;
    private static Class cachedClass;

    static
    {
        startPageKey = "startpage";
        startPageSearchKey = "startpage_search";
        nullPageKey = "null";
        startPageKey = (new StringBuffer()).append("http://command/command=").append(startPageKey).toString();
        startPageSearchKey = (new StringBuffer()).append("http://command/command=").append(startPageSearchKey).toString();
        nullPageKey = (new StringBuffer()).append("http://command/command=").append(nullPageKey).toString();
        softKeyInit = false;
        defaultLimit = 100;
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
        mbox = new Config(this);
    }

    public static void setSharedValue(Object obj)
    {
        eventData = obj;
    }

    private static Object getSharedValue()
    {
        return eventData;
    }

    /**
     * Returns -1 when the shared value is null or not a Byte, since instanceof is false for null.
     */
    private static byte getSharedByte()
    {
        byte byte0 = -1;
        Object obj;
        if(!((obj = getSharedValue()) instanceof Byte))
        {
            return byte0;
        } else
        {
            byte0 = ((Byte)obj).byteValue();
            return byte0;
        }
    }

    /**
     * In the MIDP Command constructor, type 4 is Command.OK, 3 is Command.CANCEL and 2 is
     * Command.BACK. The last argument is the priority, and lower values are placed first.
     */
    public final void createMenus()
    {
        switchUrl = Strings.get(160);
        leftActionButton = new Dialog(Strings.get(323), (short)-89);
        rightButtonContainer = new Dialog(Strings.get(323), (short)-89);
        middleActionButton = new Dialog(Strings.get(330), (short)-1);
        foregroundLayer = new Dialog(Strings.get(45), (short)-1);
        new Dialog(Strings.get(324), (short)-1);
        addBookmarkButton = new Dialog(Strings.get(324), (short)-88);
        rightActionButton = new Dialog(Strings.get(331), (short)-1);
        bottomButton = new Dialog(Strings.get(324), (short)-1);
        exitButton = new Dialog(Strings.get(325), (short)-1);
        historyButton = new Dialog(Strings.get(327), (short)-1);
        bookmarkButton = new Dialog(Strings.get(324), (short)-1);
        addBookmarkButton2 = new Dialog(Strings.get(327), (short)12);
        historyButton2 = new Dialog(Strings.get(338), (short)-1);
        new Dialog(Strings.get(328), (short)-1);
        new Dialog(Strings.get(324), (short)-1);
        bookmarkButton2 = new Dialog(Strings.get(333), (short)-84);
        backButton = new Command(Strings.get(328), 4, 1);
        userBarRight = new Dialog(Strings.get(328), (short)-1);
        addBookmarkButton3 = new Dialog(Strings.get(328), (short)-1);
        bookmarkButton3 = new Dialog(Strings.get(328), (short)-1);
        historyButton3 = new Dialog(Strings.get(328), (short)-1);
        reloadButton = new Dialog(Strings.get(328), (short)-1);
        navigateButton = new Dialog(Strings.get(288), (short)-1);
        rootMenuButton = new Dialog(Strings.get(329), (short)-1);
        rightActionButton2 = new Dialog(Strings.get(519), (short)-1);
        refreshButton = new Dialog(Strings.get(520), (short)-1);
        homeButton = new Command(Strings.get(328), 4, 1);
        leftAction = new Command(Strings.get(328), 4, 1);
        new Command(Strings.get(39), 4, 1);
        middleAction = new Command(Strings.get(328), 4, 1);
        addBookmarkAction = new Command(Strings.get(328), 4, 1);
        historyAction = new Command(Strings.get(328), 4, 1);
        reloadAction = new Command(Strings.get(341), 4, 3);
        homeAction = new Command(Strings.get(446), 4, 3);
        bookmarkAction = new Command(Strings.get(39), 4, 3);
        bottomButtonAction = new Command(Strings.get(516), 4, 1);
        exitAction = new Command(Strings.get(294), 4, 3);
        navigateAction = new Command(Strings.get(339), 4, 3);
        rootMenuAction = new Command(Strings.get(340), 4, 3);
        historyAction2 = new Command(Strings.get(340), 3, 1);
        addBookmarkAction2 = new Command(Strings.get(324), 3, 99);
        bookmarkAction2 = new Command(Strings.get(324), 4, 99);
        new Command(Strings.get(327), 2, 1);
        historyAction3 = new Command(Strings.get(328), 4, 1);
        addBookmarkAction3 = new Command(Strings.get(324), 3, 2);
        bookmarkAction3 = new Command(Strings.get(328), 4, 2);
		  // Analytics records are written only on smartphones.
		  if( AppConfig.isSmartPhone() ) {
				Analytics.get().record(42, Strings.get(9));
				Analytics.get().record(-9, Strings.get(109));
		  }
    }

    public final void setupDisplay()
    {
        if(AppConfig.isFullScreenSupported()) {
            setFullScreenMode(true);
        }
        setCommandListener(this);
        setFlags(2359418);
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
        if(owner.repaintPending && AppConfig.isSmartPhone()) {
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
     * With flag true this rebuilds the command bar and creates the overlay controls. With false it
     * only resizes and repositions controls that already exist.
     */
    private void rebuildLayout(boolean flag)
    {
        screenWidth = (short)WebClient.browserCanvas.getWidth();
        screenWidth = (short)WebClient.browserCanvas.getWidth();
        if(layoutMode == 0) {
            setPageMode(0);
        } else {
            setPageMode(2);
        }
        if(softKeyBar == null) {
            softKeyBar = new Renderer(this, 1, 2);
        } else {
            // An existing soft key bar is cleared and refilled rather than replaced, so the same
            // instance is kept across rebuilds.
            softKeyBar.clear();
        }
        softKeyBar.addItem(4, Strings.get(36), 2);
        softKeyBar.addItem(3, Strings.get(39), 5);
        softKeyBar.setWidth(WebClient.browserCanvas.getWidth());
        // The bar height is font height plus 10, plus 2 more on smartphones. For example, a 16 px
        // font gives 26, or 28 on a smartphone.
        int heightBottomButton = StringUtils.fontHeight(gsmColorEncoding) + 10;
        if(AppConfig.isSmartPhone()) {
            heightBottomButton += 2;
        }
        softKeyBar.setHeight(heightBottomButton);
        if(layoutMode != 4 && layoutMode != 0) {
            setScrollMode(2);
        } else {
            setScrollMode(0);
        }
        if(flag) {
	        if(AppConfig.isSmartPhone()) {
	            initStatusCommands();
	        } else {
	            initCommandBar();
	        }
	        updateCommandBar();
        }
        mainRendererWidth = (short)WebClient.browserCanvas.getWidth();
        int canvasHeight = WebClient.browserCanvas.getHeight();
        if(!Constants.fullScreen) {
            // Outside full-screen mode the command bar height is taken off the renderer area, so
            // statusCommand must already be non-null here.
            canvasHeight -= statusCommand.getHeight();
        }
        mainRendererHeight = (short)canvasHeight;
        Page page = getActivePage();
        // In page mode the active page is closed and replaced by the page for the current mode
        // before the new top and height are applied.
        if(hasPageMode()) {
            page.close();
            page = getPage(mode);
        }
        if(page != null) {
            page.setTop(getContentTop());
            // The page fills the area from the content top to the bottom of the renderer, so its
            // height is mainRendererHeight - getContentTop().
            page.setHeight(mainRendererHeight - getContentTop());
        }
        if(AppConfig.isSmartPhone()) {
	        // The dropdown is recreated on every rebuild. It is 12 px narrower than the canvas and
	        // 120 px tall, and the attribute set for 124 depends on full-screen mode.
	        suggestionDropdown = new Renderer(this, 4, 9);
		     suggestionDropdown.setAttr(98, 4);
		     suggestionDropdown.setAttr(96, 13);
		     suggestionDropdown.setAttr(90, -104);
		     suggestionDropdown.setAttr(93, 45);
		     if(Constants.fullScreen) {
		         suggestionDropdown.setAttr(102, 124);
		     } else {
		         suggestionDropdown.setAttr(97, 124);
		     }
		     suggestionDropdown.setAttr(99, 6);
		     suggestionDropdown.setAttr(83, -100);
		     suggestionDropdown.setAttr(84, 14);
		     suggestionDropdown.setAttr(85, -127);
		     suggestionDropdown.setWidth(WebClient.browserCanvas.getWidth() - 12);
		     suggestionDropdown.setHeight(120);
        } else {
			suggestionDropdown = new Renderer(this, 2, 9);
        }
        initToolbar();
        if(!flag) {
            // Only reposition the existing overlay buttons
            int k1 = WebClient.browserCanvas.getWidth();
            int i2 = WebClient.browserCanvas.getHeight();
            // Overlay buttons are squares one sixth of the canvas width. For example, width 240
            // gives 40 px buttons whose top edge on the bottom row is height - 1 - 40.
            int i1 = k1 / 6;
            if(touchableScrollControl != null) {
                touchableScrollControl.setBounds(0, 0, k1, 3);
            }
            if(functionMenuItems != null) {
                functionMenuItems.setBounds(0, 0, k1, i2);
            }
            if(mAddressMenuGo != null) {
                // Go and SwitchUi share the same bounds in the bottom-left corner.
                mAddressMenuGo.setBounds(2, i2 - 1 - i1, i1, i1);
            }
            if(mAddressMenuSwitchUi != null) {
                mAddressMenuSwitchUi.setBounds(2, i2 - 1 - i1, i1, i1);
            }
            if(mAddressMenuTab != null) {
                mAddressMenuTab.setBounds(k1 - 2 - i1, i2 - 1 - i1, i1, i1);
            }
            int sideX = k1 - 2 - i1;
            // Side buttons are i1 square with a 12 px gap between them. For example, with height
            // 320 and i1 40, the first starts at 160 - 6 - 40 - 20 = 94 and the second at 94 + 12
            // + 40 = 146.
            int sideY = (i2 >> 1) - 6 - i1 - (i1 >> 1);
            if(mAddressMenuFunction != null) {
                mAddressMenuFunction.setBounds(sideX, sideY, i1, i1);
            }
            if(mAddressMenuMore != null) {
                mAddressMenuMore.setBounds(sideX, sideY + 12 + i1, i1, i1);
            }
            if(mAddressMenuSetting != null) {
                // In the resize path every overlay button is null-checked, because each one exists
                // only if an earlier full rebuild created it for the current smartphone,
                // layoutMode and side-button settings. Bounds use the same formulas as the full
                // rebuild, so the two paths must change together.
                int settingY = getHeight() - 1 - i1 - statusCommand.getHeight();
                if(layoutMode == 1) {
                    // In layoutMode 1 the Go and Tab buttons occupy the bottom row at height - 1 -
                    // i1, so the setting button moves one row up. For example, with height 320 and
                    // i1 40 it goes to 238 instead of sitting just above statusCommand.
                    settingY = getHeight() - 2 - (i1 << 1);
                }
                mAddressMenuSetting.setBounds(2, settingY, i1, i1);
            }
        } else {
            int l1 = WebClient.browserCanvas.getWidth();
            int j2 = WebClient.browserCanvas.getHeight();
            touchableScrollControl = new Background();
            // A 3 px strip across the top of the canvas.
            touchableScrollControl.setBounds(0, 0, l1, 3);
            touchableScrollControl.color = Constants.colorTable[18];
            layoutDimLayer();
            if(AppConfig.isSmartPhone()) {
                if(functionMenuItems == null) {
                    functionMenuItems = new Action();
                    functionMenuItems.setBounds(0, 0, l1, j2);
                    functionMenuItems.init();
                }
                int baseColor = Constants.colorTable[422];
                int k2 = StringUtils.blendColor(baseColor, 671088640);
                int l2 = StringUtils.blendColor(baseColor, 16777216);
                int i3 = StringUtils.blendColor(Constants.colorTable[418], 1677721600);
                int i1 = l1 / 6;
                if(layoutMode == 1) {
                    mAddressMenuGo = createIndicator(2, j2 - 1 - i1, i1, i1, k2, i3, Strings.getImage(78), false);
                    mAddressMenuSwitchUi = createIndicator(2, j2 - 1 - i1, i1, i1, k2, i3, Strings.getImage(82), false);
                    mAddressMenuTab = createIndicator(l1 - 2 - i1, j2 - 1 - i1, i1, i1, k2, i3, Strings.getImage(87), false);
                    functionMenuItems.add(mAddressMenuGo);
                    functionMenuItems.add(mAddressMenuTab);
                } else {
                    // Outside layoutMode 1 these buttons are removed and nulled. A later full
                    // rebuild in layoutMode 1 then creates them again, and the resize path skips
                    // them meanwhile.
                    functionMenuItems.remove(mAddressMenuGo);
                    functionMenuItems.remove(mAddressMenuSwitchUi);
                    functionMenuItems.remove(mAddressMenuTab);
                    mAddressMenuGo = null;
                    mAddressMenuSwitchUi = null;
                    mAddressMenuTab = null;
                }
                int sideX = l1 - 2 - i1;
                int sideY = (j2 >> 1) - 6 - i1 - (i1 >> 1);
                if(Constants.showSideButtons == 1) {
                    if(mAddressMenuFunction == null) {
                        mAddressMenuFunction = createIndicator(sideX, sideY, i1, i1, l2, i3, StringUtils.tintImage(Strings.getImage(101)), true);
                        mAddressMenuFunction.show();
                    } else {
                        mAddressMenuFunction.setBounds(sideX, sideY, i1, i1);
                    }
                    if(mAddressMenuMore == null) {
                        mAddressMenuMore = createIndicator(sideX, sideY + 12 + i1, i1, i1, l2, i3, Strings.getImage(101), true);
                        mAddressMenuMore.show();
                    } else {
                        mAddressMenuMore.setBounds(sideX, sideY + 12 + i1, i1, i1);
                    }
                    functionMenuItems.add(mAddressMenuFunction);
                    functionMenuItems.add(mAddressMenuMore);
                } else {
                    // With side buttons turned off the pair is dropped and nulled, so turning them
                    // back on recreates them at the current size.
                    functionMenuItems.remove(mAddressMenuFunction);
                    functionMenuItems.remove(mAddressMenuMore);
                    mAddressMenuFunction = null;
                    mAddressMenuMore = null;
                }
                if(AppConfig.isSmartPhone()) {
                    int i4 = getHeight() - 1 - i1 - statusCommand.getHeight();
                    if(layoutMode == 1) {
                        i4 = getHeight() - 2 - (i1 << 1);
                    }
                    if(mAddressMenuSetting == null) {
                        Image image = Strings.getImage(103);
                        if(Constants.hasSoftKeys == 1) {
                            image = Strings.getImage(94);
                        }
                        mAddressMenuSetting = createIndicator(2, i4, i1, i1, k2, i3, image, false);
                    } else {
                        mAddressMenuSetting.setBounds(2, i4, i1, i1);
                    }
                    functionMenuItems.add(mAddressMenuSetting);
                } else {
                    functionMenuItems.remove(mAddressMenuSetting);
                    mAddressMenuSetting = null;
                }
            }
        }
        // Uses a third of the canvas height on screens taller than 220 px and half otherwise. For
        // example, 320 gives 106 and 208 gives 104.
        mNextTargetX = WebClient.browserCanvas.getHeight() > 220 ? WebClient.browserCanvas.getHeight() / 3 : WebClient.browserCanvas.getHeight() >> 1;
        // landscapeWidth takes the renderer height, so a later rotation can use the height as the
        // width.
        landscapeWidth = mainRendererHeight;
        isSizeChanged = true;
        if(AppConfig.isSmartPhone()) {
            Analytics.get().flush();
        }
    }

    public final void loadSettingsAndStart(boolean flag, boolean flag1)
    {
        try {
            Settings.get().reset();
            // The /data file is read only when Config is not loaded yet. Missing keys fall back:
            // "bid" keeps the built-in width value, browserType falls back to brand, and
            // browserMode falls back to "WWW".
            if(!Config.isLoaded()) {
                byte abyte0[] = StringUtils.readFile("/data", WebClient.instance);
                browserHeader = AppConfig.get().getValue("m_ch", abyte0);
                browserType = AppConfig.get().getValue("btype", abyte0);
                browserMode = AppConfig.get().getValue("bmode", abyte0);
                String s = AppConfig.get().getValue("bid", abyte0);
                if(s != null) {
                    deviceScrWidthHeaderValue = s;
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
            String s1 = WebClient.instance.getAppProperty(clientProperty);
            if(StringUtils.isNotEmpty(s1)) {
                try {
                    byte abyte2[] = StringUtils.decodeBytes(StringUtils.charsToBytes(s1.toCharArray()));
                    AppConfig.get().apply(new String(abyte2));
                } catch(Exception exception) { }
            }
            history = new Vector();
            setStage(3);
            // The waiting element is static and built only once, so later calls and other
            // instances reuse it.
            if(autoSilentLoad == null) {
                autoSilentLoad = Element.create();
                autoSilentLoad.setType(9);
                autoSilentLoad.setSize(1);
                autoSilentLoad.setText("ext:waiting");
                autoSilentLoad.finish();
                autoSilentLoad.open();
                autoSilentLoad.close();
                autoSilentLoad.commit();
            }
            setFlags(2359418);
            StringUtils.attachCanvas(this, flag1);
            Keypad.reset();
            // The language is forced to "zh-cn" on every start, replacing any earlier value.
            Constants.localeCode = "zh-cn";
            deviceLangHeaderName = "zh-cn";
            // This path reloads pages through mbox and returns early, so mbox.setup and stage 99
            // are skipped.
            if((flag || Constants.forceRefresh || getConfig().pages.size() < 2) && owner != null && owner.loadingScreen.startIndex != -1) {
                mbox.reset();
                mbox.loadPage(true, true);
                return;
            }
            if(AppConfig.isPremiumBuild()) {
                Event timeEvent;
                (timeEvent = new Event(null)).type = 7;
                timeEvent.start();
            }
            mbox.setup(false);
            setStage(99);
        } catch(Throwable throwable) { }
    }

    public static boolean isRightToLeftLanguage()
    {
        String as[] = {
            "ar", "fa", "hi"
        };

        // Matches by substring anywhere in the header, so "ar-sa" counts as a match. An empty
        // value gives false.
        if(StringUtils.isNotEmpty(deviceLangHeaderName)) {
            for(int i = 0; i < as.length; i++) {
                if(deviceLangHeaderName.indexOf(as[i]) != -1) {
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
            // eventState is reset to 2 before restoreState, so the restored state starts from it.
            eventState = 2;
            restoreState();
            setFlags(2359418);
        } catch(Throwable throwable) { }
    }

    public void sizeChanged(int i, int j)
    {
        // The event counter is cleared before the layout is repositioned and the scroll position
        // reset.
        Event.count = 0;
        // false keeps the existing controls and command bar and only moves them to the new size.
        rebuildLayout(false);
        resetVirtualScroll();
        invalidate(2359418);
    }

    public final void setStage(int i)
    {
        // Does nothing when there is no owner or loading screen, and the same holds for the two
        // setters below.
        if(owner != null && owner.loadingScreen != null) {
            owner.loadingScreen.setStage(i);
        }
    }

    public final void setPendingRequest(Event event)
    {
        if(owner != null && owner.loadingScreen != null) {
            owner.loadingScreen.pendingRequest = event;
        }
    }

    public final void setDisplayMode(byte byte0)
    {
        if(owner != null && owner.loadingScreen != null) {
            owner.loadingScreen.displayMode = byte0;
        }
    }

    public final Page createView(Element element)
    {
        return openPage((byte)2, element, (byte)1);
    }

}

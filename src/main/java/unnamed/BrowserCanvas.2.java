package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Canvas holding the tab list (history), the open pages (entries) and the stack of screens
 * (pageHistory), and laying out the bars around them.
 */
public class BrowserCanvas extends BasePage implements CommandListener, Listener {
    
    private Element currentPage = null;

    private static Object cachedResult = null;

    private static boolean overlayShown = false;
    
    public static int noSelection = -99999;

    public int selectedIndex = -1;
    
    public Vector pendingItems = new Vector(3);
    
    private int pendingCount = 0;

    public Page currentView = null;
    
    private byte menuMode = -1;
    
    public byte currentIndex = -1;

    /**
     * Open pages; openPage caps this at eight, addPage appends without that check.
     */
    public Vector entries = new Vector(4);
    
    public static byte layoutMode = -1;
    
    private int fontStyle = 0;
    
    public byte fontSizeIndex;
    
    public static byte displayMode = 0;
    
    public static byte editMode = 0;
    
    public static byte cursorMode = 0;
    
    public static int backgroundColor = 0xFFFFFF;

    private Menu drawBuffer = null;

    public Menu cachedPage = null;
    
    private Menu pendingAction = null;
    
    /**
     * Tabs, each an Object[] of {url, image, element}.
     */
    public Vector history = null;
    
    /**
     * Identity index table 0..n-1, at least 5 long, rebuilt by sortTabs.
     */
    public byte[] buffer = null;
    
    private static boolean isReady = false;
    
    public static Element activeRequest = null;

    private static byte alignment = 0;
    
    public Hashtable pageMap = null;

    public Dialog eighthItem;
    
    public Dialog tenthItem;
    
    public Dialog bottomBar3;
   
    public Dialog cancelCommand2;

    public Dialog commandMenu;
    
    public Dialog menuKey;

    public Command backCommand;
    
    public Dialog clearKey;

    private boolean layoutDirty;
    
    public byte eventState = 2;
    
    public Config gestureHandler = null;

    public Stack pageHistory = new Stack();

    public Renderer browserView;

    public byte layoutState = 2;

    private static short itemHeight;

    private short screenWidth;

    public short topOffset;
    
    private int contentLeft = 0;
    
    private int contentWidth = 0;

    public Renderer bottomBar2;
    
    public short canvasWidth;

    public short canvasHeight;
    
    public Renderer statusBar;
    
    private Menu pendingMenu = null;
    
    public final void buildTabs() {
        try {
            if (history == null) {
                history = new Vector();
            } else {
                // Three or more tabs are kept as they are; fewer are cleared and the whole set is
                // rebuilt.
                if (history.size() >= 3) {
                    return;
                }
                history.removeAllElements();
            }
            cachedPage = null;
            cachedPage = new Menu(-124);
            Image navImage = Strings.loadImage(9);
            String navUrl = "ext:lp:lp_navi";
            Element navElement = Element.create();
            Element navElem = navElement;
            navElement.flags |= 4;
            prepareElement(navElem);
            Object[] navTab = new Object[]{navUrl, navImage, navElem};
            history.addElement(navTab);
            // The menu value is the tab's index in history as built here, before sortTabs reorders
            // history.
            cachedPage.addItem(Strings.get(272), (byte)(history.size() - 1));
            Image dlImage = Strings.loadImage(77);
            Element dlElement;
            (dlElement = Element.create()).setUrl("ext:lp:lp_dw_manager");
            dlElement.flags |= 4;
            dlElement.setCategory(9);
            getActivePage();
            SelectedItem downloadItem = new DownloadManager(this, (byte)0);
            menuMode = 0;
            downloadItem.attach(dlElement);
            dlElement.setListener(downloadItem);
            Object[] dlTab = new Object[]{"ext:lp:lp_dw_manager", dlImage, dlElement};
            history.addElement(dlTab);
            cachedPage.addItem(Strings.get(297), (byte)(history.size() - 1));
            Image favImage = Strings.loadImage(10);
            String favUrl = "ext:lp:lp_favor";
            Element favElement = Element.create();
            Element favElem = favElement;
            favElement.flags |= 4;
            FavoStore favStore;
            (favStore = new FavoStore(this, null, 4)).attach(favElem);
            favElem.setListener(favStore);
            Object[] favTab = new Object[]{favUrl, favImage, favElem};
            history.addElement(favTab);
            cachedPage.addItem(Strings.get(1), (byte)(history.size() - 1));
            // Any exception ends the build silently, leaving history with whatever tabs were added
            // so far.
            sortTabs();
        } catch (Exception ex) {
        }
    }
    
    public final void sortTabs() {
        // Buffer is padded to at least 5, so while history holds fewer than five tabs the lengths
        // never match and the sort reruns on every call.
        if (buffer == null || buffer.length != history.size()) {
            // navigation tab first, favourites second, the rest keep their order
            Vector sorted = new Vector();
            for (int i = 0; i < history.size(); ++i) {
                Object[] tab;
                String key = (String)(tab = (Object[])history.elementAt(i))[0];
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
            // History is replaced by a new Vector, so the start page must be pointed at it again
            // or it keeps the old order.
            history = sorted;
            if (currentPage != null) {
                currentPage.tabs = history;
            }
            // The entries run 0..n-1, e.g. 3 tabs give {0, 1, 2, 3, 4}.
            buffer = new byte[Math.max(history.size(), 5)];
            for (int i = 0; i < buffer.length; ++i) {
                buffer[i] = (byte)i;
            }
        }
    }
    
    /**
     * The start page is created once; every call resets its position to 0.
     */
    public final Element getStartPage() {
        BrowserCanvas canvas = this;
        if (currentPage == null) {
            canvas.currentPage = null;
            canvas.currentPage = Element.create(2, 4);
            canvas.currentPage.setCategory(9);
            canvas.currentPage.setUrl("ext:startpage");
            canvas.currentPage.tabs = canvas.history;
            // Assigning replaces any flags set by create.
            canvas.currentPage.flags = 1;
        }
        canvas.currentPage.position = 0;
        return canvas.currentPage;
    }
    
    public final void updateFavorPage(boolean reload) {
        int size = history.size();
        String favKey = "ext:lp:lp_favor";
        int i = 0;
        while (i < size) {
            Object[] tab;
            // Only the first favourites tab holding an element is used; if that element has no
            // attachment nothing is refreshed.
            if (favKey.equals((String)(tab = (Object[])history.elementAt(i))[0]) && tab[2] != null) {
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
        int size = history.size();
        int index = -1;
        Object[] found = null;
        for (int i = 0; i < size; ++i) {
            Object[] tab;
            if (name.equals((String)(tab = (Object[])history.elementAt(i))[0])) {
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
            element.setCategory(9);
        }
        return index;
    }
    
    private void buildMenu() {
        Menu menu;
        addMenuItems(menu = new Menu(1), new int[] { 35, 42, 38, 44, 34, 54, 40, 101, 39 });
        showMenu(menu, (Element) null);
        queueRepaint(2359418);
    }
    
    /**
     * The toolbar menu is built once and reused; only its style, alignment and position change per
     * call.
     */
    private void layoutToolbar(boolean flag) {
        if (pendingAction == null) {
            pendingAction = new Menu(4);
            addMenuItems(pendingAction, new int[] { 23, 24, 25 });
            pendingAction.horizontal = true;
        }
        pendingAction.style = layoutMode;
        pendingAction.show();
        BrowserCanvas canvas = this;
        int size = entries.size();
        short width = canvas.screenWidth;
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
        canvas.contentWidth = width - 4 - step * (size - 1);
        // The current page's slot starts two pixels in and sits after currentIndex narrow slots,
        // e.g. index 2 with step 59 gives 120.
        canvas.contentLeft = 0 + canvas.currentIndex * step + 2;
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
                center = (screenWidth - pendingAction.width) / 2;
            } else {
                align = 2;
                center = contentLeft + contentWidth - pendingAction.width;
            }
            x = center;
        }
        pendingAction.alignment = (byte)align;
        showMenuAt(pendingAction, x, 0 + topOffset + 2);
        // The hint appears only while promptCount is not positive, and the increment stops it from
        // showing again.
        if (flag && Constants.promptCount <= 0) {
            showMessage(Strings.get(537), (Displayable) null);
            Constants.promptCount++;
        }
        queueRepaint(2359418);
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
                    (sub = menu.addSubMenu(Strings.get(524), 0)).addOption(Strings.get(321), 89);
                    sub.addOption(Strings.get(295), 90);
                    sub.addOption(Strings.get(296), 91);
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
                    (sub = menu.addSubMenu(Strings.get(443), 40)).addOption(Strings.get(293), 41);
                    sub.addOption(Strings.get(304), 81);
                    break;
                }
                case 5: {
                    addOpenPagesItems(menu);
                    break;
                }
                case 82: {
                    menu.addItem(Strings.get(289), 82);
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
                    menu.addOption(Strings.get(501), 39);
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
                        (sub = menu.addSubMenu(Strings.get(307), -1)).addItem(Strings.get(302), 61);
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
            Vector firstRun;
            // Settings come from WebClient.browserCanvas, not from this instance; any exception
            // leaves the menu partly built.
            if ((firstRun = (settings = WebClient.browserCanvas.getSettings()).firstRun) == null || firstRun.size() == 0) {
                menu.addItem(Strings.get(553), 5);
            } else {
                Menu sub = menu.addSubMenu(Strings.get(39), 0);
                int activeIndex;
                // the active page is listed first
                if ((activeIndex = settings.getCurrentIndex()) >= 0) {
                    addPageMenuItem(firstRun, sub, activeIndex);
                }
                for (int i = 0; i < firstRun.size(); ++i) {
                    if (activeIndex != i) {
                        addPageMenuItem(firstRun, sub, i);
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
        drawBuffer = new Menu(0);
        Menu menu1;
        (menu1 = drawBuffer.addSubMenu(Strings.get(107), 0)).addOption(Strings.get(0), 1);
        menu1.addOption(Strings.get(1), 4);
        menu1.addOption(Strings.get(502), 2);
        menu1.addOption(Strings.get(276), 5);
        menu1.addOption(Strings.get(309), 8);
        if (AppConfig.isDebugBuild()) {
            menu1.addOption(Strings.get(622), 71);
        }
        Menu menu2;
        (menu2 = drawBuffer.addSubMenu(Strings.get(487), 0)).addOption(Strings.get(288), 23);
        menu2.addItem(Strings.get(289), 28);
        menu2.addItem(Strings.get(488), 21);
        menu2.addItem(Strings.get(489), 22);
        menu2.addItem(Strings.get(490), 24);
        menu2.addItem(Strings.get(306), 25);
        Menu menu3;
        (menu3 = drawBuffer.addSubMenu(Strings.get(272), 0)).addItem(Strings.get(292), 13);
        menu3.addItem(Strings.get(279), 11);
        menu3.addItem(Strings.get(280), 12);
        menu3.addItem(Strings.get(277), 14);
        menu3.addItem(Strings.get(343), 102);
        Menu menu4;
        Menu menu5;
        (menu5 = (menu4 = drawBuffer.addSubMenu(Strings.get(273), 0)).addSubMenu(Strings.get(294), 0)).addItem(Strings.get(321), 89);
        menu5.addItem(Strings.get(295), 90);
        menu5.addItem(Strings.get(296), 91);
        Menu menu6;
        (menu6 = menu4.addSubMenu(Strings.get(491), 0)).addItem(Strings.get(314), 31);
        menu6.addItem(Strings.get(315), 63);
        Menu menu7;
        (menu7 = menu4.addSubMenu(Strings.get(443), 0)).addItem(Strings.get(293), 41);
        menu7.addItem(Strings.get(304), 81);
        menu4.addItem(Strings.get(298), 34);
        menu4.addItem(Strings.get(69), 38);
        menu4.addItem(Strings.get(299), 35);
        menu4.addItem(Strings.get(74), 33);
        menu4.addItem(Strings.get(isFullscreen() ? 529 : 528), 42);
        Menu menu8 = drawBuffer.addSubMenu(Strings.get(493), 0);
        if (AppConfig.isDebugBuild()) {
            menu8.addItem(Strings.get(297), 45);
            menu8.addItem(Strings.get(492), 44);
        }
        Menu menu9;
        (menu9 = menu8.addSubMenu(Strings.get(281), 0)).addItem(Strings.get(494), 47);
        menu9.addItem(Strings.get(495), 48);
        menu8.addOption(Strings.get(300), 36);
        if (AppConfig.isDebugBuild()) {
            Menu menu10;
            (menu10 = menu8.addSubMenu(Strings.get(307), 0)).addOption(Strings.get(494), 61);
            menu10.addOption(Strings.get(495), 48);
            menu8.addOption(Strings.get(621), 64);
        }
        Menu menu10;
        (menu10 = drawBuffer.addSubMenu(Strings.get(496), 0)).addOption(Strings.get(282), -100);
        Menu menu11;
        (menu11 = menu10.addSubMenu(Strings.get(503), 0)).addOption(Strings.get(706), 67);
        menu11.addOption(Strings.get(707), 68);
        menu11.addOption(Strings.get(47), 6);
        menu11.addOption(Strings.get(504), 66);
        if (AppConfig.isLargeScreen()) {
            Menu menu12;
            (menu12 = menu10.addSubMenu(Strings.get(399), 0)).addItem(Strings.get(400), 75);
            menu12.addItem(Strings.get(401), 76);
            menu12.addItem(Strings.get(402), 77);
            menu12.addItem(Strings.get(403), 78);
            menu12.addItem(Strings.get(404), 79);
        }
        Menu menu12;
        (menu12 = menu10.addSubMenu(Strings.get(310), 0)).addItem(Strings.get(311), 72);
        menu12.addItem(Strings.get(312), 73);
        Menu menu13;
        (menu13 = menu10.addSubMenu(Strings.get(497), 0)).addOption(Strings.get(498), 56);
        menu13.addOption(Strings.get(499), 57);
        menu13.addOption(Strings.get(500), 58);
        menu10.addOption(Strings.get(552), -103);
        Menu menu14;
        (menu14 = drawBuffer.addSubMenu(Strings.get(2), 0)).addOption(Strings.get(57), 101);
        menu14.addOption(Strings.get(577), 54);
        menu14.addOption(Strings.get(501), 39);
        menu14.addOption(Strings.get(313), 7);
        menu14.addOption(Strings.get(505), 10);
        menu14.addOption(Strings.get(506), 9);
        menu14.addOption(Strings.get(322), 95);
        drawBuffer.addItem(Strings.get(274), -127);
        // The root menu and pendingMenu are the same instance.
        pendingMenu = drawBuffer;
    }

    private final void updateDisplayMode() {
        if (layoutMode != StringUtils.menuStyle) {
            // The font size is reset only when the style changes after the first assignment, not
            // on first setup.
            if (layoutMode != -1) {
                fontSizeIndex = 1;
            }
            layoutMode = StringUtils.menuStyle;
        }
        fontStyle = StringUtils.fontStyle;
        // Five pixels of padding are added to the style's item height.
        itemHeight = (short)(StringUtils.getItemHeight(layoutMode) + 5);
        // Touch screens map to 1 when compact and 4 otherwise; other screens map to 2 when compact
        // and 0 otherwise.
        displayMode = (byte)(AppConfig.isTouchScreen() ? (Constants.compactLayout ? 1 : 4) : (Constants.compactLayout ? 2 : 0));
    }
    
    public final void markLayoutDirty() {
        layoutDirty = true;
    }
    
    private void layoutBars(boolean flag) {
        // Runs only when marked dirty or forced; the flag is cleared before layout so a re-mark
        // during layout is kept.
        if (!layoutDirty && !flag) {
            return;
        }
        layoutDirty = false;
        int offset = 0;
        if (layoutState == 0) {
            offset = 0 + topOffset;
        }
        if (bottomBar2.state == 0) {
            BrowserCanvas canvas = this;
            if (bottomBar2.state == 0) {
                canvas.bottomBar2.layout();
            }
            bottomBar2.setAlignment(0);
            bottomBar2.setY(offset);
        }
        if (statusBar.state == 0) {
            statusBar.layout();
            statusBar.setAlignment(0);
            statusBar.setY(WebClient.browserCanvas.getHeight() - statusBar.getHeight());
        }
        if (browserView.state == 0) {
            Renderer view;
            int top;
            int margin;
            // Both branches put the view's top at status top - height - 3, e.g. status top 300 and
            // height 40 give 257.
            if (AppConfig.isTouchScreen()) {
                browserView.setAlignment(6);
                view = browserView;
                top = statusBar.getTop();
                margin = 3 + browserView.getHeight();
            } else {
                browserView.setAlignment(6);
                view = browserView;
                top = statusBar.getTop() - browserView.getHeight();
                margin = 3;
            }
            view.setY(top - margin);
            browserView.layout();
        }
        BrowserCanvas canvas = this;
        int height = WebClient.browserCanvas.getHeight();
        // The status bar height is taken off only in the non-compact modes 0 and 4.
        if (canvas.statusBar.state == 0 && (displayMode == 0 || displayMode == 4)) {
            height -= canvas.statusBar.getHeight();
        }
        canvas.canvasHeight = (short)height;
        Page page;
        if ((page = canvas.getActivePage()) != null) {
            page.setWidth(Math.min(canvas.canvasWidth, page.scrollHeight));
            page.layout();
        }
        if (hasScreens()) {
            Page top;
            Page target;
            int y;
            // A kind 1 screen is centred on touch screens, else placed 4 pixels above the status
            // bar, e.g. height 320, screen 100, status bar 20 give y 196; other kinds fill from
            // the top.
            if ((top = (Page)pageHistory.peek()).kind == 1) {
                top.setFlags(4);
                if (AppConfig.isTouchScreen()) {
                    target = top;
                    y = (getHeight() - top.height) / 2;
                } else {
                    target = top;
                    y = getHeight() - top.height - statusBar.getHeight() - 4;
                }
            } else {
                top.setFlags(0);
                target = top;
                y = 0;
            }
            target.setY(y);
            top.layout();
        }
        if (isStateThree()) {
            KeyCodes keys;
            (keys = KeyCodes.get()).page.setFlags(6);
            keys.page.setY(keys.browser.statusBar.getTop() - keys.page.height - 3);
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
    private Page openPage(byte kind, Element element, byte flags) {
        getActivePage();
        int size;
        // at most eight pages; flag 4 reuses the last one instead
        if ((size = entries.size()) >= 8 && !StringUtils.hasFlag(flags, 4)) {
            if (kind != 2) {
                String s;
                showTitledDialog(null, new String[] { s = Strings.get(100) + 8 });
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
            Page target;
            Element source;
            switch (kind) {
                // Kinds 0 and 3 use activeRequest and ignore element; kind 1 uses the start page;
                // kind 2 uses element; any other kind gets no source.
                case 3:
                case 0: {
                    target = page;
                    source = activeRequest;
                    target.setSource(source);
                    break;
                }
                case 1: {
                    target = page;
                    source = getStartPage();
                    target.setSource(source);
                    break;
                }
                case 2: {
                    target = page;
                    source = element;
                    target.setSource(source);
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
        Page page = openPage((byte)0, activeRequest, (byte)0);
        int index = 0;
        if (url != null && StringUtils.isNotBlank(url)) {
            index = 1;
        }
        dispatchRequest(url, index, 11, page);
        return page;
    }
    
    /**
     * Opens a page on activeRequest without switching to it; returns null when eight pages are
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
        if ((element = page.getSource()) == null) {
            return;
        }
        byte[] bytes;
        if ((bytes = element.getKeys()) == null || !Element.isCommandKey(bytes[0])) {
            return;
        }
        if (bytes[0] == 14 && !StringUtils.isValid(Entry.decode(bytes, Element.keyTable, 0))) {
            return;
        }
        byte flags = kind;
        Object o = null;
        Page target;
        // The page is opened before the handler runs; if neither the handler nor the key 60 branch
        // uses it, it stays open on activeRequest.
        if ((target = openPage((byte)0, null, flags)) == null) {
            return;
        }
        if (element.handler.handle(target, bytes)) {
            return;
        }
        if (bytes[0] == 60) {
            String s = (String)gestureHandler.resolve(false, element, bytes, null)[1];
            int index = 0;
            if (s != null && StringUtils.isNotBlank(s)) {
                index = 1;
            }
            dispatchRequest(s, index, 10, target);
        }
    }

    public final void closeCurrentPage() {
        removePage(getActivePage(), true);
    }
    
    /**
     * Closes the page at numKey; ignored when out of range or when it is the only page.
     */
    public final void selectPage(int numKey) {
        if (numKey >= 0 && numKey < entries.size() && entries.size() != 1) {
            removePage((Page)entries.elementAt(numKey), true);
        }
    }
    
    public final void closePage(Page page) {
        removePage(page, true);
    }
    
    public final void removePage(Page page, boolean flag) {
        // The top screen is popped whenever page is anywhere in pageHistory; only a popped kind 1
        // screen resets the overlay state.
        if (hasScreens() && pageHistory.contains(page) && ((Page)pageHistory.pop()).kind == 1) {
            editMode = 0;
            overlayShown = false;
        }
        int indexOf;
        if ((indexOf = entries.indexOf(page)) != -1) {
            // The last remaining page is never removed; this return also skips the release and the
            // switch below.
            if (entries.size() < 2) {
                return;
            }
            entries.removeElementAt(indexOf);
            BrowserCanvas canvas;
            int current;
            // Keeps currentIndex on the same page or clamps it to the new end, e.g. 4 pages with
            // current 3: removing index 0 gives 2, removing index 3 gives 2 as well; removing the
            // current page otherwise lets the next one take its index.
            if (indexOf < currentIndex) {
                canvas = this;
                current = canvas.currentIndex;
                canvas.currentIndex = (byte)(current - 1);
            } else if (currentIndex >= entries.size()) {
                canvas = this;
                current = entries.size();
                canvas.currentIndex = (byte)(current - 1);
            }
        }
        // The page in currentView is not released here; only the menu mode changes, and only if it
        // was set.
        if (page == currentView) {
            BrowserCanvas canvas = this;
            if (menuMode != -1) {
                canvas.menuMode = 1;
            }
        } else {
            if (page != null) {
                page.release();
            }
        }
        if (flag) {
            switchToPage(currentIndex);
        }
    }

}

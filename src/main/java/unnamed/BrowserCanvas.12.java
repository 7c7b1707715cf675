package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;

public class BrowserCanvas extends BasePage implements CommandListener, Callback {
    private Element currentPage = null;
    private static Object cachedResult = null;
    public static int noSelection = -99999;
    public int selectedIndex = -1;
    public Display display = null;
    public Page currentView = null;
    public byte currentIndex = -1;
    public Vector entries = new Vector(4);
    public static byte layoutMode = -1;
    public static byte editMode = 0;
    public static byte cursorMode = 0;
    public static int backgroundColor = 0x00FFFFFF;
    private Menu drawBuffer = null;
    public Menu cachedPage = null;
    private static byte alignment = 0;
    public Hashtable pageMap = null;
    public Dialog commandHome;
    public Dialog bodyPanel;
    public Dialog menuKey;
    private Command backCommand5, cancelCommand4;
    public Dialog clearKey;
    public static String homeUrl = "";
    private static String cachedUrl;
    public Renderer bottomBar2;
    public static boolean initDone;
    public Renderer statusBar;
    private static int menuWidth;

    public final void handleInput(int x, int y, boolean isMenuOpen) {
        int[] result = {0};
        
        getActivePage().dispatchEvent(-2003, 0, result);
        
        if (result[0] == 4) {
            return;
        }
        
        Page currentPage = getActivePage();
        Element content = currentPage.getContent();
        
        if (currentPage.pageType == 2) {
            return;
        }
        
        if (content == null || content.isEmpty()) {
            return;
        }
        
        Menu menu = null;
        if (initDone) {
            menu = buildRootMenu2();
            initDone = false;
            NetworkChecker.instance().request((byte) 2, null, 4, 1024, false);
            openMenu(menu, content, x, y, false);
        } else {
            if (currentPage.currentDialog != null && currentPage.currentDialog.isVisible()) {
                currentPage.currentDialog.hide();
            } else if (content.overlay != null && content.overlay.isVisible()) {
                content.overlay.hide();
            } else {
                openMenu(null, content, x, y, isMenuOpen);
            }
        }
    }

    public final void showMenu(Menu menu, Element linkStr) {
        this.openMenu(menu, linkStr, -1, -1, true);
    }

    private void openMenu(Menu menu, Element element, int x, int y, boolean clearLink) {
        int dstY;
        int dstX;
        int x2;
        Page page2 = this.getActivePage();
        boolean hasLink = element == null ? false : element.hasLinkAt(element.pageIndex, element.subIndex);
        byte[] linkString = null;
        Menu newMenu = null;
        if (hasLink) {
            linkString = Element.getCommandBytes(element.pageIndex, element.subIndex);
            if (clearLink) {
                // place the menu below the focused link, centred on it
                int[] value = (int[]) ((Object[]) element.getEntries(element.pageIndex, element.subIndex).elementAt(0))[1];
                dstX = value[2];
                x = dstX == WebClient.canvas.getWidth() ? -1 : value[0] + (value[2] > 0 ? value[2] >> 1 : 0);
                dstY = value[1] - element.offset + page2.top + value[3];
                y = dstY;
            }
        } else if (x == -1 && y == -1) {
            x = WebClient.canvas.canvasWidth - menuWidth >> 1;
            x2 = WebClient.canvas.getHeight() >> 1;
            y = x2;
        }
        int x3 = y;
        boolean clear = true;
        if (menu != null) {
            newMenu = menu;
            clear = false;
        } else if (hasLink) {
            if (linkString[0] == 17 || (linkString[0] == 14 && element.isEditable(element.pageIndex, element.subIndex))) {
                newMenu = new Menu(1);
                BrowserCanvas.addMenuItems(newMenu, BrowserCanvas.getMenuLayout(0));
            } else if (linkString[0] == 14) {
                newMenu = new Menu(1);
                BrowserCanvas.addMenuItems(newMenu, BrowserCanvas.getMenuLayout(1));
            } else if (linkString[0] == 0x3C) {
                newMenu = new Menu(1);
                BrowserCanvas.addMenuItems(newMenu, new int[]{28, 24});
            } else if (linkString[0] == '6') {
                int originalIndex = Entry.readValue(linkString, Page.dataOffset, 0);
                int itemId = (Integer)element.items.elementAt(originalIndex);
                switch (Settings.instance().getType(itemId)) {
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
            } else if (linkString[0] == '\u0007') {
                this.getActivePage().getContent().popup.show(linkString);
                newMenu = BrowserCanvas.buildRootMenu2();
            }
        }
        if (newMenu == null) {
            newMenu = new Menu(1);
            BrowserCanvas.addMenuItems(newMenu, BrowserCanvas.getMenuLayout(2));
        }
        if (clear && element != null && element.hasMenu()) {
            newMenu.addItem(Strings.get(Constants.mode == 0 ? 699 : 700), -91);
        }
        this.showMenuAt(newMenu, x, x3);
    }

    private static int[] getMenuLayout(int mode2) {
        int[] layout = null;
        switch (mode2) {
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
        Menu menu3 = menu;
        BrowserCanvas this2 = this;
        menu3.backgroundColor = layoutMode;
        Menu.setSize(WebClient.canvas.getWidth(), WebClient.canvas.getHeight() - this2.statusBar.getBarHeight());
        Menu.drawBuffer = AppConfig.current();
        Menu.show(menu3);
        if (menu3.type == 1 || menu3.type == 4) {
            Menu.layout(menu3);
        }
        editMode = 1;
        if (!this.getActivePage().isLoaded()) {
            this.setLeftRightCommands(this.commandHome, this.bodyPanel);
        }
        this.setActive(true);
        WebClient.canvas.requestRepaint(128);
    }

    public final void deactivate() {
        this.setActive(false);
        WebClient.canvas.requestRepaint(112);
    }

    public final void applyAction(Menu menu, Object item) {
        int sel = menu.selected;
        menu.close();
        byte cmd = (byte)Menu.toIndex(item);
        switch (menu.type) {
            case -126:
            case -124:
            case -121:
            case -116: {
                this.handleAction((byte)menu.type, cmd, item);
                break;
            }
            case -122:
            case -115: {
                DownloadManager.instance.handle(cmd);
                break;
            }
            case -120: {
                this.handleCommand(cmd, null);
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
            Keypad.onKey(cmd);
        }
    }

    public final void applyResult(Menu menu, int option) {
        if (menu.type == 4) {
            WebClient.canvas.dispatchAction(option == 0 ? (byte)22 : (byte)21);
            this.finishSelection(false);
            return;
        }
        if (option == 0) {
            if (menu.isOpen()) {
                menu.goBack();
                menu.owner.setEnabled(true);
                WebClient.canvas.requestRepaint(112);
            } else {
                menu.close();
            }
        } else if (option == 1 && Menu.canSelect(menu.getSelection())) {
            menu.activateSelection();
        }
    }

    private void setActive(boolean active) {
        if (active) {
            editMode = 1;
            this.updateCommandBarMode(0);
            this.bottomBar2.reset();
            this.refreshCommands();
        } else {
            editMode = 0;
            this.updateCommandBarMode(3);
            this.refreshUi();
            WebClient.canvas.requestRepaint(2359418);
        }
    }

    public final boolean anyLayerActive() {
        Page view = null;
        boolean found = false;
        int sz = this.entries.size();
        for (int i = 0; i < sz; ++i) {
            view = (Page)this.entries.elementAt(i);
            if (view == null || !view.isBusy()) continue;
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
}

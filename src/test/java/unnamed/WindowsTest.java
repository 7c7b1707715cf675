package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * W3, W4, W6, W8, W9 and S9: windows, full screen, rotation, themes and night mode, driven through
 * the options menu (left soft key), links and soft keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WindowsTest {
    static BrowserCanvas c;
    static String base;

    @BeforeClass
    public static void setUp() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                String p = x.getRequestURI().getPath().substring(1);
                byte[] out = ("<html><head><title>" + p + "</title></head><body><a href=\"/b\">b</a><br/>"
                    + "<a href=\"ext:wo:" + base + "c\">wo</a><br/><a href=\"ext:close_window\">close</a><br/>"
                    + "<a href=\"ext:use_theme:1\">use</a><br/><a href=\"ext:delete_theme:1\">delete</a></body></html>").getBytes("UTF-8");
                x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                x.sendResponseHeaders(200, out.length);
                OutputStream o = x.getResponseBody();
                o.write(out);
                o.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Emulator.start();
        c = WebClient.browserCanvas;
    }

    /** The user opens the options menu with the left soft key and picks action id. */
    static void menu(int id) throws Exception {
        waitForCanvas();
        Emulator.key(Emulator.SOFT_LEFT);
        Menu root = c.getMenu();
        assertTrue(root != null && root.visible);
        Emulator.choose(root, id);
    }

    static void waitForCanvas() throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() == c;
            }
        }, 5000);
    }

    static void open(String url) throws Exception {
        final Page page = c.getActivePage();
        c.displayUrl(url, 0, 0, page);
        waitForTitle(page, url.substring(url.lastIndexOf('/') + 1));
    }

    static void waitForTitle(final Page page, final String title) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return page.getRootElement() != null && title.equals(page.getRootElement().title)
                    || page.getTitle() != null && page.getTitle().endsWith(title);
            }
        }, 10000);
    }

    /** Focuses the n-th link of the page from its top and presses FIRE. */
    static void follow(int n) throws Exception {
        c.getActivePage().getRootElement().focusIndex = -1;
        for (int i = 0; i < n; i++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
    }

    static void action(final int id) throws Exception {
        javax.microedition.lcdui.Display.getDisplay(WebClient.instance).callSerially(new Runnable() {
            public void run() {
                c.handleAction((byte) id, (byte) -128, null);
            }
        });
        Emulator.settle();
    }

    public static String saved() {
        return Constants.nightMode + "," + Constants.displayModeIndex + "," + Constants.themeIndex + "," + Constants.theme
            + "," + BrowserCanvas.isFullscreen();
    }

    @Test
    public void w3NewWindowsUpToEightThenMessageAndLinksInNewWindows() throws Exception {
        while (c.entries.size() < 8) {
            int n = c.entries.size();
            menu(23);
            assertEquals(n + 1, c.entries.size());
            assertEquals(n, c.currentIndex);
            // each window starts below the top bars, where the first one is
            assertEquals(((Page) c.entries.elementAt(0)).top, c.getActivePage().top);
        }
        menu(23);
        assertEquals(8, c.entries.size());
        assertTrue(BrowserCanvas.hasScreens());
        assertTrue(c.getActivePage().getRootElement().getText().indexOf(Strings.get(100) + 8) >= 0);
        // the message's key (Dialog 24) closes it, not a window
        Emulator.key(Emulator.SOFT_RIGHT);
        assertFalse(BrowserCanvas.hasScreens());
        assertEquals(8, c.entries.size());
        menu(25);
        assertEquals(1, c.entries.size());
        // open the focused link in a new window (28): it is shown; in a background window (82): it is not
        open(base + "a");
        Emulator.key(Emulator.DOWN);
        menu(28);
        assertEquals(2, c.entries.size());
        assertEquals(1, c.currentIndex);
        waitForTitle(c.getActivePage(), "b");
        c.switchToPage(0);
        action(82);
        assertEquals(3, c.entries.size());
        assertEquals(0, c.currentIndex);
        waitForTitle(c.getPage(2), "b");
        // ext:wo: opens its address in a new window
        follow(2);
        assertEquals(4, c.entries.size());
        assertEquals(3, c.currentIndex);
        waitForTitle(c.getActivePage(), "c");
    }

    @Test
    public void w4NextPreviousListAndCloseWindows() throws Exception {
        menu(25);
        open(base + "a");
        menu(23);
        menu(23);
        assertEquals(2, c.currentIndex);
        menu(21);
        assertEquals(0, c.currentIndex);
        menu(22);
        assertEquals(2, c.currentIndex);
        // the window list shows the windows by title, the current one selected; a pick shows it
        menu(24);
        Menu list = c.activeMenu;
        assertTrue(list.visible);
        assertEquals(3, list.items.size());
        assertEquals(2, list.selected);
        assertTrue(((String) ((Object[]) list.items.elementAt(0))[0]).endsWith("a"));
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        assertEquals(0, c.currentIndex);
        assertFalse(list.visible);
        // ext:close_window closes the current window
        follow(3);
        assertEquals(2, c.entries.size());
        // a window with no history offers Close on the right soft key (-54)
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(1, c.entries.size());
        // the last window stays
        open(base + "a");
        follow(3);
        assertEquals(1, c.entries.size());
        menu(23);
        menu(23);
        menu(25);
        assertEquals(1, c.entries.size());
        assertEquals(0, c.currentIndex);
    }

    /** W4: UP past the top bar focuses the strip: a window a key press, the popup closed by its soft key. */
    @Test
    public void w4bWindowStripByKeys() throws Exception {
        menu(25);
        menu(23);
        menu(23);
        waitForCanvas();
        // UP on the strip stays there; DOWN leaves it and the page keeps its place below the bars
        int top = c.getActivePage().top;
        for (int i = 0; i < 5; i++) {
            Emulator.key(Emulator.UP);
        }
        Emulator.key(Emulator.DOWN);
        assertEquals(top, c.getActivePage().top);
        for (int i = 0; i < 3; i++) {
            Emulator.key(Emulator.UP);
        }
        Emulator.key(Emulator.RIGHT);
        assertEquals(0, c.currentIndex);
        Emulator.key(Emulator.RIGHT);
        assertEquals(1, c.currentIndex);
        Emulator.key(Emulator.LEFT);
        assertEquals(0, c.currentIndex);
        Emulator.key(53);
        Menu popup = c.activeMenu;
        assertTrue(popup.visible);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertFalse(popup.visible);
        assertEquals(2, c.currentIndex);
        for (int k : new int[] {53, Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE}) {
            Emulator.key(k);
        }
        assertEquals(1, c.entries.size());
        java.lang.reflect.Field f = BrowserCanvas.class.getDeclaredField("messageLines");
        f.setAccessible(true);
        assertTrue(new String(((char[][]) f.get(null))[0]).startsWith("1/1"));
    }

    @Test
    public void w6FullScreenOnAndOff() throws Exception {
        menu(42);
        assertTrue(BrowserCanvas.isFullscreen());
        // in full screen the key bar's left soft key opens the options menu; a prompt keeps its OK
        menu(-127);
        assertEquals(-127, c.getCommandSlot(1).id);
        Emulator.key(Emulator.SOFT_RIGHT);
        menu(42);
        assertFalse(BrowserCanvas.isFullscreen());
        // leaving shows a prompt with OK and Back; Back closes it
        assertTrue(BrowserCanvas.hasScreens());
        assertEquals(127, c.getCommandSlot(1).id);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertFalse(BrowserCanvas.hasScreens());
        // 88 only turns it on
        action(88);
        assertTrue(BrowserCanvas.isFullscreen());
        action(88);
        assertTrue(BrowserCanvas.isFullscreen());
        assertTrue(Emulator.restart(WindowsTest.class, "saved").endsWith(",true"));
        menu(42);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertFalse(BrowserCanvas.hasScreens());
    }

    /** Taps the key bar's slot (of five) at the bottom of the canvas. */
    static void tap(int slot) throws Exception {
        int x = (2 * slot + 1) * c.getWidth() / 10, y = c.getHeight() - 2;
        Emulator.display().pointerPressed(x, y);
        Emulator.display().pointerReleased(x, y);
        Emulator.settle();
    }

    static String label(Menu m, int id) {
        for (int i = 0; i < m.items.size(); i++) {
            Object[] it = (Object[]) m.items.elementAt(i);
            String s = it[3] != null ? label((Menu) it[3], id) : ((Integer) it[1]).intValue() == id ? (String) it[0] : null;
            if (s != null) {
                return s;
            }
        }
        return null;
    }

    @Test
    public void w6bKeyBarInFullScreenAndLabelAfter() throws Exception {
        menu(42);
        waitForCanvas();
        // the key bar takes the soft keys' place: its menu key (104) opens the tool panel, its
        // window key (-86) the window menu
        assertEquals(3, c.statusBar.state);
        tap(2);
        assertEquals(2, c.toolPanel.mode);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(1, c.toolPanel.mode);
        tap(3);
        assertTrue(c.activeMenu.visible);
        assertEquals(3, c.activeMenu.items.size());
        Emulator.choose(c.activeMenu, 23);
        assertEquals(2, c.entries.size());
        action(42);
        Emulator.key(Emulator.SOFT_RIGHT);
        waitForCanvas();
        // back out of full screen the left soft key opens the options menu with the label of this state
        Emulator.key(Emulator.SOFT_LEFT);
        assertTrue(c.getMenu().visible);
        assertEquals(Strings.get(528), label(c.getMenu(), 42));
        Emulator.key(Emulator.SOFT_RIGHT);
        menu(25);
    }

    @Test
    public void w8RotateLeftRightAndBack() throws Exception {
        waitForCanvas();
        int w = c.getWidth(), h = c.getHeight();
        menu(67);
        assertEquals(1, c.rotation);
        assertEquals(h, c.getWidth());
        assertEquals(w, c.getHeight());
        javax.microedition.lcdui.Image im = javax.microedition.lcdui.Image.createImage(w, h);
        Emulator.display().paint(im.getGraphics());
        // turned, the menu runs the items; back upright the left soft key opens the options menu again
        menu(67);
        assertEquals(0, c.rotation);
        assertSame(c.rootMenuButton, c.getCommandSlot(1));
        Emulator.key(Emulator.SOFT_LEFT);
        assertTrue(c.getMenu().visible);
        Emulator.key(Emulator.SOFT_RIGHT);
        action(68);
        assertEquals(3, c.rotation);
        assertEquals(h, c.getWidth());
        action(68);
        assertEquals(0, c.rotation);
        assertEquals(w, c.getWidth());
    }

    @Test
    public void w9NightModeBrightnessThemesAndSkins() throws Exception {
        waitForCanvas();
        boolean night = Constants.nightMode;
        action(61);
        assertEquals(!night, Constants.nightMode);
        assertEquals(Constants.nightMode ? 0xC0C0C0 : 0, Constants.colors[0]);
        for (int level = 4; level >= 1; level--) {
            action(75 + level);
            assertEquals(level, Constants.displayModeIndex);
        }
        action(56);
        assertEquals(2, Constants.themeIndex);
        action(58);
        assertEquals(0, Constants.themeIndex);
        // the skin menu (44) offers the three themes
        action(44);
        Emulator.choose(c.activeMenu, 57);
        assertEquals(1, Constants.themeIndex);
        // ext:use_theme: and ext:delete_theme: behind its prompt (Back keeps it, OK deletes it)
        open(base + "a");
        action(58);
        follow(4);
        assertEquals(1, Constants.themeIndex);
        follow(5);
        assertTrue(BrowserCanvas.hasScreens());
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(1, Constants.themeIndex);
        follow(5);
        Emulator.key(Emulator.SOFT_LEFT);
        assertFalse(BrowserCanvas.hasScreens());
        assertEquals(0, Constants.themeIndex);
        // the theme toggle flips between theme 0 and the other one
        byte theme = Constants.theme;
        action(6);
        assertTrue(theme != Constants.theme);
        assertEquals(saved(), Emulator.restart(WindowsTest.class, "saved"));
    }

    @Test
    public void x9SendToBackgroundAndComeBack() throws Exception {
        waitForCanvas();
        action(55);
        // the device brings the MIDlet's screen back; the canvas goes on taking keys
        javax.microedition.lcdui.Display.getDisplay(WebClient.instance).setCurrent(c);
        waitForCanvas();
        open(base + "a");
        follow(1);
        waitForTitle(c.getActivePage(), "b");
    }
}

package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 3: pages on screen. The options menu (W1), the context menu (W2), soft keys, toasts and
 * prompts (W5), scrolling (P10), the operating modes (W7), touch (W10) and low-memory recovery (S8),
 * driven by keys and pointer events on the real MIDlet.
 */
public class ScreenTest {
    static BrowserCanvas canvas;
    static String base;

    @BeforeClass
    public static void setUp() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                StringBuffer b = new StringBuffer("<html><head><title>Long page</title></head><body><p>Top</p>");
                if (ex.getRequestURI().getPath().startsWith("/form")) {
                    b.append("<form action=\"/long\"><input type=\"text\" name=\"q\" value=\"\"/></form>");
                }
                for (int i = 0; i < 60; i++) {
                    b.append("<p>Line ").append(i).append(" <a href=\"/long?").append(i).append("\">link ").append(i).append("</a></p>");
                }
                byte[] body = b.append("</body></html>").toString().getBytes("UTF-8");
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                ex.sendResponseHeaders(200, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Emulator.start();
        canvas = WebClient.browserCanvas;
    }

    static Element root() {
        return canvas.getActivePage().getRootElement();
    }

    static void open(final String path) throws Exception {
        canvas.displayUrl(base + path);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return (base + path).equals(root().url) && !canvas.getActivePage().isLoading();
            }
        }, 10000);
        Emulator.settle();
    }

    static void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            Emulator.key(codes[i]);
        }
    }

    static void pointer(int x, int y, int state) throws Exception {
        String[] names = {"pointerPressed", "pointerDragged", "pointerReleased"};
        Method m = javax.microedition.lcdui.Canvas.class.getDeclaredMethod(names[state], int.class, int.class);
        m.setAccessible(true);
        m.invoke(canvas, x, y);
        Emulator.settle();
    }

    /** The canvas is shown (no message over it) with its page loaded. */
    static final Emulator.Condition onPage = new Emulator.Condition() {
        public boolean holds() {
            return Emulator.current() == canvas && !canvas.getActivePage().isLoading();
        }
    };

    static boolean menuShown() {
        return canvas.getMenu() != null && canvas.getMenu().visible;
    }

    /** W1: the left soft key opens the options menu, an item runs its action, Back closes level by level. */
    @Test
    public void optionsMenuOnLeftSoftKey() throws Exception {
        open("/long?keys");
        Emulator.key(Emulator.SOFT_LEFT);
        assertTrue(menuShown());
        keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT);
        Menu tools = canvas.getMenu().focused;
        assertNotSame(canvas.getMenu(), tools);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertSame(canvas.getMenu(), canvas.getMenu().focused);
        assertTrue(menuShown());
        Emulator.key(Emulator.SOFT_RIGHT);
        assertFalse(menuShown());
        // Tools > Page properties (action 33) pushes the properties screen; its OK closes it.
        keys(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT);
        keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertFalse(menuShown());
        assertEquals("ext:pg_attribute", root().url);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(base + "/long?keys", root().url);
    }

    static Object field(String name) throws Exception {
        java.lang.reflect.Field f = BrowserCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    /** W5: the soft keys follow page, prompt and input; a confirm prompt acts only on OK; a toast goes away. */
    @Test
    public void softKeysPromptsAndToast() throws Exception {
        open("/form");
        assertSame(canvas.rootMenuButton, canvas.getCommandSlot(1));
        Emulator.key(Emulator.DOWN);
        assertSame(canvas.addFavoriteKey, canvas.getCommandSlot(3));
        // Exit (-127) asks first: Back leaves the browser running on its page.
        keys(Emulator.SOFT_LEFT, Emulator.UP, Emulator.FIRE);
        assertTrue(BrowserCanvas.isPromptShown());
        assertEquals(-127, canvas.getCommandSlot(1).id);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertFalse(BrowserCanvas.isPromptShown());
        assertEquals(base + "/form", root().url);
        assertNotNull(Emulator.current());
        // Switching windows shows a toast that hides itself.
        int windows = canvas.entries.size();
        canvas.handleAction((byte) 23, (byte) -128, null);
        assertEquals(windows + 1, canvas.entries.size());
        keys(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.RIGHT, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertTrue(((Byte) field("overlayState")).byteValue() != 0);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return ((Byte) field("overlayState")).byteValue() == 0;
                } catch (Exception e) {
                    return false;
                }
            }
        }, 8000);
    }

    /** P10: a long page scrolls with the direction keys, the side buttons (auto-repeat) and a pointer drag. */
    @Test
    public void longPageScrolls() throws Exception {
        open("/long?scroll");
        for (int i = 0; i < 15; i++) {
            Emulator.key(Emulator.DOWN);
        }
        int byKeys = root().scrollY;
        assertTrue(byKeys > 0);
        // Holding the lower side button repeats after 1.2 s until the release.
        int[] b = ((Button) field("scrollDownButton")).bounds;
        pointer(b[0] + 2, b[1] + 2, 0);
        Thread.sleep(1800);
        int held = root().scrollY;
        assertTrue(held > byKeys + 40);
        pointer(b[0] + 2, b[1] + 2, 2);
        int released = root().scrollY;
        Thread.sleep(400);
        assertEquals(released, root().scrollY);
        // Dragging up by 60 px moves the view down by 60 px and opens no link.
        String url = root().url;
        pointer(60, 150, 0);
        pointer(60, 120, 1);
        pointer(60, 90, 1);
        pointer(60, 90, 2);
        assertEquals(released + 60, root().scrollY);
        assertEquals(url, root().url);
    }

    /** W2: the context menu (action 102, Navigation menu) on a focused link; its items run their actions. */
    @Test
    public void contextMenuOnFocusedLink() throws Exception {
        open("/long?menu");
        // Help > Add to page list (9): the link menu's Pages submenu names the page by its title
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.pick(9);
        keys(Emulator.DOWN, Emulator.DOWN);
        keys(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT);
        keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        Menu context = (Menu) field("activeMenu");
        assertNotNull(context);
        assertTrue(context.visible);
        assertEquals("Long page", ((Object[]) ((Menu) ((Object[]) context.items.elementAt(3))[3]).items.elementAt(0))[0]);
        // Page properties is the seventh item of a link's menu.
        for (int i = 0; i < 6; i++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
        assertFalse(context.visible);
        assertEquals("ext:pg_attribute", root().url);
        // the title row reads "label: value", the label standing apart from the value
        assertTrue(root().getText().indexOf(Strings.get(82) + "Long page") >= 0 && Strings.get(82).endsWith(": "));
        Emulator.key(Emulator.SOFT_RIGHT);
    }

    /**
     * W2: an "ext:ds" link with no bytes to save sends 105, the quick menu; with two windows, UP past
     * the top bar focuses the tab strip and '5' opens the window popup, whose third item (25) closes the others.
     */
    @Test
    public void quickMenuAndWindowPopup() throws Exception {
        canvas.getActivePage().setSource(Element.parse("Q", "<html><body><a href=\"ext:ds\">q</a></body></html>".getBytes("UTF-8")));
        keys(Emulator.DOWN, Emulator.FIRE);
        Menu quick = (Menu) field("activeMenu");
        assertTrue(quick.visible);
        assertEquals(9, quick.items.size());
        for (int i = 0; i < 7; i++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
        assertEquals(Strings.get(217), root().getTitle());
        Emulator.key(Emulator.SOFT_RIGHT);
        canvas.handleAction((byte) 23, (byte) -128, null);
        keys(Emulator.UP, Emulator.UP, Emulator.UP, Emulator.UP, 53);
        Menu popup = (Menu) field("activeMenu");
        assertTrue(popup.visible);
        assertEquals(4, popup.type);
        assertEquals(3, popup.items.size());
        keys(Emulator.RIGHT, Emulator.RIGHT);
        // the row is wider than the screen: it scrolls so that the third item shows whole
        assertTrue(((Integer) of(popup, "first")).intValue() > 0);
        Emulator.key(Emulator.FIRE);
        assertEquals(1, canvas.entries.size());
    }

    static Object of(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The colour of the canvas's pixel (x, y), painted once more with the page under a dialog. */
    static int pixel(int x, int y) throws Exception {
        java.lang.reflect.Field f = BrowserCanvas.class.getDeclaredField("renderDone");
        f.setAccessible(true);
        f.set(null, Boolean.FALSE);
        javax.microedition.lcdui.Image im = javax.microedition.lcdui.Image.createImage(canvas.getWidth(), canvas.getHeight());
        Emulator.display().paint(im.getGraphics());
        int[] px = new int[1];
        im.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFF;
    }

    /** W10, W5: the floating buttons let the page show through; a prompt dims the page under it, with no address strip. */
    @Test
    public void seeThroughButtonsAndDimmedPrompt() throws Exception {
        open("/long?paint");
        int[] b = ((Button) field("scrollUpButton")).bounds;
        assertTrue(pixel(b[0] + 2, b[1] + b[3] / 2) > 0xE0);
        keys(Emulator.SOFT_LEFT, Emulator.UP, Emulator.FIRE);
        assertTrue(BrowserCanvas.isPromptShown());
        int dim = pixel(canvas.getWidth() / 2, canvas.statusBar.getTop() - 3);
        assertTrue(dim > 0x40 && dim < 0xE0);
        Emulator.key(Emulator.SOFT_RIGHT);
    }

    /** W1: a submenu with no room on the right of its parent opens on its left, off the parent's labels. */
    @Test
    public void submenuBesideItsParent() throws Exception {
        open("/long?sub");
        keys(Emulator.SOFT_LEFT, Emulator.UP, Emulator.UP, Emulator.UP, Emulator.RIGHT, Emulator.DOWN, Emulator.RIGHT);
        Menu screen = canvas.getMenu().focused;
        assertTrue(Emulator.has(screen, 67));
        Menu page = (Menu) of(screen, "parent");
        int x = ((Integer) of(screen, "x")).intValue(), px = ((Integer) of(page, "x")).intValue();
        assertTrue(x + screen.width <= px + 8 || x >= px + page.width - 12);   // labels start 8 px in
        keys(Emulator.SOFT_RIGHT, Emulator.SOFT_RIGHT, Emulator.SOFT_RIGHT);
        assertFalse(menuShown());
    }

    /** W10: taps on the side buttons and the floating button; a tap on the command bar's left slot opens the menu. */
    @Test
    public void touchButtonsAndLinks() throws Exception {
        open("/long?touch");
        int[] b = ((Button) field("scrollDownButton")).bounds;
        pointer(b[0] + 2, b[1] + 2, 0);
        pointer(b[0] + 2, b[1] + 2, 2);
        assertTrue(root().scrollY > 0);
        int[] up = ((Button) field("scrollUpButton")).bounds;
        pointer(up[0] + 2, up[1] + 2, 0);
        pointer(up[0] + 2, up[1] + 2, 2);
        assertEquals(0, root().scrollY);
        // The floating button at the bottom left switches the view mode (toggleReadingMode) and back.
        int[] f = ((Button) field("readingModeButton")).bounds;
        int mode = Constants.viewMode;
        pointer(f[0] + 2, f[1] + 2, 0);
        pointer(f[0] + 2, f[1] + 2, 2);
        assertEquals(1 - mode, Constants.viewMode);
        Emulator.waitFor(onPage, 5000);
        pointer(f[0] + 2, f[1] + 2, 0);
        pointer(f[0] + 2, f[1] + 2, 2);
        assertEquals(mode, Constants.viewMode);
        Emulator.waitFor(onPage, 10000);
        pointer(2, canvas.getHeight() - 3, 0);
        pointer(2, canvas.getHeight() - 3, 2);
        assertTrue(menuShown());
        Emulator.key(Emulator.SOFT_RIGHT);
        assertFalse(menuShown());
    }

    /** S8: an OutOfMemoryError while painting goes to runAction(131072) and the browser goes on. */
    @Test
    public void outOfMemoryFreesPagesAndGoesOn() throws Exception {
        final boolean[] thrown = {false};
        Button failing = new Button() {
            public void paint(Graphics2 g, int[] region) {
                if (!thrown[0]) {
                    thrown[0] = true;
                    throw new OutOfMemoryError();
                }
            }
        };
        canvas.canvasLayer.add(failing);
        canvas.requestRepaint(2359418);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return thrown[0];
            }
        }, 5000);
        canvas.canvasLayer.remove(failing);
        open("/long?memory");
        assertEquals("Long page", root().getTitle());
    }

    /** W7: Page > Operating mode > pointer: the keys move an on-screen cursor that opens what it is on; then back to normal. */
    @Test
    public void pointerOperatingMode() throws Exception {
        open("/long?pointer");
        try {
            keys(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT);
            keys(Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT, Emulator.DOWN, Emulator.FIRE);
            assertEquals(1, Constants.pointerMode);
            // The cursor starts on the first visible link.
            Emulator.key(Emulator.FIRE);
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return (base + "/long?0").equals(root().url) && !canvas.getActivePage().isLoading();
                }
            }, 10000);
            Emulator.key(Emulator.DOWN);
            int y = root().cursorY;
            for (int i = 0; i < 20; i++) {
                Emulator.key(Emulator.DOWN);
            }
            assertTrue(root().cursorY > y);
            assertTrue(root().scrollY > 0);
            keys(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT);
            keys(Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT, Emulator.FIRE);
            assertEquals(0, Constants.pointerMode);
        } finally {
            Constants.pointerMode = 0;
        }
    }
}

package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class FavouritesTest {
    static int shot;
    static String base;
    static BrowserCanvas canvas;

    @BeforeClass
    public static void setUp() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                String p = x.getRequestURI().getPath().substring(1);
                byte[] out = ("<html><head><title>Page " + p + "</title></head><body><a href=\"ext:add_favorite\">add</a>"
                    + "</body></html>").getBytes("UTF-8");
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
        canvas = WebClient.browserCanvas;
    }

    static void shot() throws Exception {
        Displayable d = Emulator.current();
        System.out.println("shot" + shot + " current=" + d + " title=" + title());
        Image im = Image.createImage(d.getWidth(), d.getHeight());
        Emulator.display().paint(im.getGraphics());
        int[] rgb = new int[d.getWidth() * d.getHeight()];
        im.getRGB(rgb, 0, d.getWidth(), 0, 0, d.getWidth(), d.getHeight());
        BufferedImage b = new BufferedImage(d.getWidth(), d.getHeight(), BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, d.getWidth(), d.getHeight(), rgb, 0, d.getWidth());
        ImageIO.write(b, "png", new java.io.File("/tmp/h7/shot" + (shot++) + ".png"));
    }

    static String title() {
        Page p = canvas.getActivePage();
        return p == null || p.getRootElement() == null ? null : p.getRootElement().title;
    }

    static void waitTitle(final String t) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return t.equals(title());
            }
        }, 10000);
    }

    /** Root menu, "Open" submenu, item n (0 home, 1 bookmarks, 2 type address, 3 saved pages, 4 history). */
    static void openItem(int n) throws Exception {
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.key(Emulator.FIRE);
        for (int i = 0; i < n; i++) Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
    }

    /** Setup only (P1 is another job): opens url in the current window. */
    static void open(String url) throws Exception {
        String p = url.substring(url.lastIndexOf('/') + 1);
        Element e = Element.parse("Page " + p, ("<html><head><title>Page " + p + "</title></head><body>"
            + "<a href=\"ext:add_favorite\">add</a></body></html>").getBytes("UTF-8"));
        e.setUrl(url);
        canvas.getActivePage().setSource(e);
        canvas.requestRepaint(2359418);
    }

    /** Root menu, "Navigation" submenu, its fifth item: the context menu (action 102) of the focused item. */
    static void contextMenu() throws Exception {
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        for (int i = 0; i < 4; i++) Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
    }

    static void waitCanvas() throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() == canvas;
            }
        }, 10000);
    }

    /** Opens a page, follows its "ext:add_favorite" link and takes the form's OK soft key. */
    static void addFavourite(String name) throws Exception {
        open(base + name);
        waitTitle("Page " + name);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        assertTrue(canvas.getActivePage().controller instanceof FavoStore);
        Emulator.key(Emulator.SOFT_LEFT);
        waitCanvas();
    }

    static String[] item(int i) {
        return (String[]) Settings.get().items.elementAt(i);
    }

    /** Probe of the restart: the favourites the new run reads. */
    public static Object favourites() {
        return Constants.favorites + " " + Settings.get().items.size();
    }

    /** B1: the add form keeps title and address; the item shows on the favourites tab (menu "Bookmarks") and after a restart. */
    @Test
    public void b1AddFavourite() throws Exception {
        addFavourite("one");
        assertEquals("Page one", item(0)[0]);
        assertEquals("[" + base + "one]", Constants.favorites.toString());
        openItem(1);
        Element start = canvas.getActivePage().getRootElement();
        assertEquals("ext:startpage", start.getUrl());
        Element tab = (Element) ((Object[]) start.tabs.elementAt(start.position))[2];
        assertEquals("ext:lp:lp_favor", tab.getUrl());
        assertEquals(1, tab.items.size());
        assertEquals("[" + base + "one] 1", Emulator.restart(FavouritesTest.class, "favourites"));
    }

    /** B2: on the favourites tab the focused item is marked, unmarked, renamed, moved and deleted (actions 83-87), and opens. */
    @Test
    public void b2ItemActions() throws Exception {
        addFavourite("two");
        openItem(1);
        int n = Settings.get().items.size();
        Element start = canvas.getActivePage().getRootElement();
        for (int i = 0; i < 8 && Settings.indexOf(start) != n - 1; i++) Emulator.key(Emulator.DOWN);
        assertEquals(n - 1, Settings.indexOf(start));
        canvas.dispatchAction((byte) 84);
        assertEquals("1", item(n - 1)[2]);
        canvas.dispatchAction((byte) 83);
        assertEquals("0", item(n - 1)[2]);
        canvas.dispatchAction((byte) 87);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() instanceof javax.microedition.lcdui.TextBox;
            }
        }, 5000);
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) Emulator.current();
        box.setString("Renamed");
        Emulator.command(okOf(box));
        waitCanvas();
        assertEquals("Renamed", item(n - 1)[0]);
        Emulator.key(Emulator.UP);
        canvas.dispatchAction((byte) 85);
        assertEquals("Renamed", item(n - 1)[0]);
        canvas.dispatchAction((byte) 86);
        assertEquals(n - 1, Settings.get().items.size());
        assertEquals(n - 1, Constants.favorites.size());
    }

    static javax.microedition.lcdui.Command okOf(javax.microedition.lcdui.Displayable d) throws Exception {
        java.lang.reflect.Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        java.util.Vector v = (java.util.Vector) m.invoke(d);
        for (int i = 0; i < v.size(); i++) {
            javax.microedition.lcdui.Command c = (javax.microedition.lcdui.Command) v.elementAt(i);
            if (c.getCommandType() == javax.microedition.lcdui.Command.OK) return c;
        }
        return null;
    }
}

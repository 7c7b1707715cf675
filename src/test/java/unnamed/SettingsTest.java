package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * C1-C4: the settings hub and its pages, OK and Back, restore defaults and full reset, settings
 * changed by trusted pages, shortcut keys and the font choice, driven by the options menu, keys and links.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    static BrowserCanvas c;
    static String base;
    /** Each request of the test server: its path, Cookie header and the cookie value it set. */
    static StringBuffer asked = new StringBuffer();
    static int served;

    @BeforeClass
    public static void setUp() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                String p = x.getRequestURI().getPath().substring(1);
                // every answer sets a cookie of its own, and every page shows a 20 x 20 red image of its own address
                asked.append("/" + p + " " + x.getRequestHeaders().getFirst("Cookie") + " v" + ++served + "x\n");
                x.getResponseHeaders().set("Set-Cookie", "n=v" + served + "x; Path=/");
                byte[] out = ("<html><head><title>" + p + "</title></head><body><a href=\"ext:settings/pre_read_www|true|\">on</a><br/>"
                    + "<a href=\"ext:settings/pre_read_www|false|\">off</a><br/><a href=\"ext:reset_default\">r</a><br/>"
                    + "<a href=\"ext:shortcut_key\">k</a><br/><img src=\"" + p + ".png\" alt=\"pic\"/></body></html>").getBytes("UTF-8");
                if (p.endsWith(".png")) {
                    java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
                    java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(20, 20, java.awt.image.BufferedImage.TYPE_INT_RGB);
                    java.awt.Graphics gr = img.getGraphics();
                    gr.setColor(java.awt.Color.RED);
                    gr.fillRect(0, 0, 20, 20);
                    javax.imageio.ImageIO.write(img, "png", png);
                    out = png.toByteArray();
                }
                x.getResponseHeaders().set("Content-Type", p.endsWith(".png") ? "image/png" : "text/html; charset=utf-8");
                x.sendResponseHeaders(200, out.length);
                OutputStream o = x.getResponseBody();
                o.write(out);
                o.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The gateway address setting: pages of that host are trusted.
        Config.serverHosts[0] = "127.0.0.1:" + server.getAddress().getPort();
        Emulator.start();
        c = WebClient.browserCanvas;
    }

    static Element page() {
        return c.getActivePage().getRootElement();
    }

    /** From the top of the page, moves the focus down to the item named name (a field key, an icon's label or a link's URL) and fires it. */
    static void fire(String name) throws Exception {
        page().focusIndex = -1;
        page().scrollTo(0, 0);
        for (int i = 0; i < 40; i++) {
            Element e = page();
            Entry f = e.focusIndex < 0 ? null : (Entry) e.blockData.elementAt(e.focusIndex);
            if (f != null && (name.equals(f.name) || name.equals(f.title) || name.equals(f.url))) {
                Emulator.key(Emulator.FIRE);
                return;
            }
            Emulator.key(Emulator.DOWN);
        }
        fail("no item " + name + " on " + page().heading);
    }

    /** The user opens the options menu with the left soft key and picks action id through its submenus. */
    static void menu(int id) throws Exception {
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.choose(c.getMenu(), id);
    }

    /** Opens the settings hub from the options menu, then one of its pages by its label. */
    static void openPage(int label) throws Exception {
        menu(101);
        assertEquals(Strings.get(217), page().heading);
        fire(Strings.get(label));
        assertEquals(Strings.get(label), page().heading);
    }

    /** OK of a settings page: the message s218 shows, then the canvas again. */
    static void ok() throws Exception {
        Emulator.key(Emulator.SOFT_LEFT);
        alert(218);
    }

    /** The message s(id) shows; the user dismisses it and is back on the canvas. */
    static void alert(int id) throws Exception {
        assertEquals(Strings.get(id), ((Alert) Emulator.current()).getString());
        Emulator.command(Alert.DISMISS_COMMAND);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() == c;
            }
        }, 5000);
    }

    static Command command(Displayable d, int type) throws Exception {
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        java.util.Vector v = (java.util.Vector) m.invoke(d);
        for (int i = 0; i < v.size(); i++) {
            if (((Command) v.elementAt(i)).getCommandType() == type) {
                return (Command) v.elementAt(i);
            }
        }
        return null;
    }

    static void open(String url) throws Exception {
        for (int i = 0; i < 4 && BrowserCanvas.hasScreens(); i++) {
            Emulator.key(Emulator.SOFT_RIGHT);
        }
        final Page p = c.getActivePage();
        c.displayUrl(url, 0, 0, p);
        waitForTitle(url.substring(url.lastIndexOf('/') + 1));
    }

    static void waitForTitle(final String title) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                Element e = page();
                return (e != null && title.equals(e.title) || c.getActivePage().getTitle() != null && c.getActivePage().getTitle().endsWith(title))
                    && !c.getActivePage().isLoading();
            }
        }, 10000);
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
        return Constants.jsEnabled + "," + Constants.imageMode + "," + Constants.scrollArrows + ","
            + Constants.connectionType + "," + Keypad.getMode() + "," + Constants.startUrl;
    }

    @Test
    public void c1PagesApplyOnOkKeepOnBackAndHoldAfterRestart() throws Exception {
        // Back leaves the values as they were
        openPage(285);
        fire("1");
        fire("6");
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals("true,2,true,0,0,", saved());
        assertEquals(Strings.get(217), page().heading);
        Emulator.key(Emulator.SOFT_RIGHT);
        // a toggle and a choice on the display page, two on the advanced page, one on the feature page
        openPage(285);
        fire("6");
        fire("1");
        ok();
        openPage(561);
        fire("30");
        fire("29");
        fire("29");
        ok();
        openPage(560);
        fire("34");
        ok();
        // a text: the home address on the page behind the network page's icon s222
        openPage(286);
        fire(Strings.get(222));
        assertEquals(Strings.get(222), page().heading);
        fire("16");
        TextBox box = (TextBox) Emulator.current();
        box.setString(base + "home");
        Emulator.command(command(box, Command.OK));
        ok();
        assertEquals("false,0,false,2,1," + base + "home", saved());
        // back over the network page and the hub; the home address is what Home (66) opens
        assertEquals(Strings.get(286), page().heading);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.key(Emulator.SOFT_RIGHT);
        menu(66);
        waitForTitle("home");
        assertEquals(saved(), Emulator.restart(SettingsTest.class, "saved"));
    }

    @Test
    public void c2RestoreDefaultsAndFullResetBehindTheirPrompts() throws Exception {
        // restore defaults from the hub's icon s283 (the values c1 saved): Cancel changes nothing, OK restores
        String changed = saved();
        assertFalse(changed.startsWith("true,2,true,0,0,"));
        menu(101);
        fire(Strings.get(283));
        assertTrue(page().getText().indexOf(Strings.get(119)) >= 0);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(changed, saved());
        assertEquals(Strings.get(217), page().heading);
        fire(Strings.get(283));
        Emulator.key(Emulator.SOFT_LEFT);
        assertEquals("true,2,true,0,0,", saved());
        assertEquals(Strings.get(217), page().heading);
        Emulator.key(Emulator.SOFT_RIGHT);
        // ext:reset_default asks the same
        open(base + "a");
        fire("ext:reset_default");
        assertTrue(page().getText().indexOf(Strings.get(119)) >= 0);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(base + "a", page().title);
        // full reset (52, no menu item names it): Cancel keeps the counters, OK clears them and sets options 0, 3, 5
        Constants.promptCount = 3;
        action(52);
        assertTrue(page().getText().indexOf(Strings.get(120)) >= 0);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(3, Constants.promptCount);
        action(52);
        Emulator.key(Emulator.SOFT_LEFT);
        assertEquals(0, Constants.promptCount);
        assertTrue(Constants.hasOption(0) && Constants.hasOption(3) && Constants.hasOption(5));
        assertEquals(base + "a", page().title);
    }

    @Test
    public void c3OnlyTrustedPagesChangeSettings() throws Exception {
        String port = base.substring(base.lastIndexOf(':') + 1, base.length() - 1);
        // another host, even with the gateway's address in its query
        open("http://localhost:" + port + "/untrusted?x=http://127.0.0.1:" + port + "/untrusted");
        fire("ext:settings/pre_read_www|true|");
        assertFalse(Constants.hasOption(1));
        assertSame(c, Emulator.current());
        open(base + "trusted");
        fire("ext:settings/pre_read_www|true|");
        alert(246);
        assertTrue(Constants.hasOption(1));
        fire("ext:settings/pre_read_www|false|");
        alert(247);
        assertFalse(Constants.hasOption(1));
    }

    @Test
    public void c4ShortcutKeysAndFont() throws Exception {
        // the shortcut keys (ext:shortcut_key, as action 53) show in the help page at its anchor
        open(base + "k");
        fire("ext:shortcut_key");
        assertEquals("ext:lp:lp_help", page().url);
        assertTrue(page().scrollY > 0);
        Emulator.key(Emulator.SOFT_RIGHT);
        // reset (-35, no menu item names it) deletes the stored keys
        RecordStore.openRecordStore("shortcut", true).closeRecordStore();
        action(-35);
        assertEquals(-1, java.util.Arrays.asList(RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()).indexOf("shortcut"));
        // on a fresh install, with no start-page items stored, the Display page offers the font choice
        StringUtils.deleteStore("wc_navi");
        Settings.get().reset();
        openPage(285);
        fire("10");
        ok();
        // "Medium" (the second choice) is font index 2: the larger text style
        assertEquals(2, Constants.fontIndex);
        assertEquals(1, BrowserCanvas.layoutMode);
        // and page text follows it
        open(base + "k");
        red();
        assertEquals(1, page().layoutMode);
    }

    /** The red pixels of the page the active window draws. */
    static int red() {
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(c.getWidth(), c.getHeight());
        c.getActivePage().paint(new Graphics2(shot.getGraphics()), 2359418);
        int[] px = new int[c.getWidth() * c.getHeight()];
        shot.getRGB(px, 0, c.getWidth(), 0, 0, c.getWidth(), c.getHeight());
        int n = 0;
        for (int i = 0; i < px.length; i++) {
            n += (px[i] & 0xffffff) == 0xff0000 ? 1 : 0;
        }
        return n;
    }

    static void waitRed(final int n) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return red() == n;
            }
        }, 10000);
    }

    /** Changes the field key on the settings page label, saves it with OK and leaves the hub. */
    static void change(int label, String key, int times) throws Exception {
        openPage(label);
        for (int i = 0; i < times; i++) {
            fire(key);
        }
        ok();
        Emulator.key(Emulator.SOFT_RIGHT);
    }

    @Test
    public void c5ImagesFollowLoadShowAndQuality() throws Exception {
        // Network > Load images, Features > Show images, Display > Image quality "No images" (Full colour wraps to it)
        int[][] settings = {{286, 25, 1}, {560, 23, 1}, {285, 1, 2}};
        for (int i = 0; i < settings.length; i++) {
            open(base + "i" + i);
            waitRed(400);
            change(settings[i][0], String.valueOf(settings[i][1]), 1);
            // at once: the page in view draws no image, a new page fetches none
            assertEquals(0, red());
            open(base + "j" + i);
            Thread.sleep(500);
            assertEquals(0, red());
            assertEquals(-1, asked.indexOf("/j" + i + ".png"));
            // on again (Image quality: No images, Low colour, Full colour): the image is fetched and drawn
            change(settings[i][0], String.valueOf(settings[i][1]), settings[i][2]);
            waitRed(400);
        }
    }

    /** C1, W9: Display > Brightness shades the page in view as its menu items 75-79 do; Normal draws it plain again. */
    @Test
    public void c5BrightnessShadesThePage() throws Exception {
        open(base + "b0");
        waitRed(400);
        change(285, "36", 4);
        assertEquals(4, Constants.displayModeIndex);
        assertEquals(0, red());
        change(285, "36", 1);
        waitRed(400);
    }

    /** The Cookie header the test server got with path's last request ([0]), and the value it set ([1]). */
    static String[] sent(String path) {
        String a = asked.toString();
        int i = a.lastIndexOf("/" + path + " ") + path.length() + 2;
        String line = a.substring(i, a.indexOf('\n', i));
        return new String[] {line.substring(0, line.lastIndexOf(' ')), line.substring(line.lastIndexOf(' ') + 1)};
    }

    /** Probe: the Cookie header the browser has for the test server's host. */
    public static String cookie() {
        return CookieStore.get("http://127.0.0.1/");
    }

    @Test
    public void c6CookiesFollowTheSetting() throws Exception {
        open(base + "k0");
        open(base + "k1");
        assertEquals("n=" + sent("k0")[1], sent("k1")[0]);
        // Features > Cookies off: nothing is sent and the new cookie is not kept, at once and after a restart
        change(560, "24", 1);
        open(base + "k2");
        assertEquals("null", sent("k2")[0]);
        assertEquals(-1, new String(StringUtils.readRecord("cookies"), "UTF-8").indexOf(sent("k2")[1]));
        assertEquals("", Emulator.restart(SettingsTest.class, "cookie"));
        change(560, "24", 1);
        open(base + "k3");
        assertTrue(sent("k3")[0].startsWith("n=v"));
    }

    /** Probe: the colour of the soft-key bar as the canvas paints it. */
    public static Integer bar() {
        BrowserCanvas b = WebClient.browserCanvas;
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(b.getWidth(), b.getHeight());
        b.paint(shot.getGraphics());
        int[] px = new int[1];
        shot.getRGB(px, 0, 1, 1, b.getHeight() - 2, 1, 1);
        return new Integer(px[0] & 0xffffff);
    }

    @Test
    public void c7ColourSchemeAndThemesRecolourAtOnce() throws Exception {
        Integer light = bar();
        // Advanced > Colour scheme Light to Warm, Display > Theme Classic to Blue
        change(561, "28", 1);
        Integer warm = bar();
        assertFalse(light.equals(warm));
        change(285, "3", 1);
        assertFalse(warm.equals(bar()));
        // Page > Themes > Theme 1, 2, 3 each shade it their own way, and the choice holds after a restart
        menu(56);
        Integer t1 = bar();
        menu(57);
        Integer t2 = bar();
        menu(58);
        assertTrue(!t1.equals(t2) && !t2.equals(bar()) && !t1.equals(bar()));
        menu(57);
        assertEquals(t2.toString(), Emulator.restart(SettingsTest.class, "bar"));
    }

    static int count(String line) {
        int n = 0;
        for (int i = asked.indexOf(line); i >= 0; i = asked.indexOf(line, i + 1)) {
            n++;
        }
        return n;
    }

    /** H5: Tools > Cache > Clear (48) and its other item (47, which also loads the page again). */
    @Test
    public void h5ClearCacheAndReload() throws Exception {
        StringUtils.writeRecord("wc_cacheurls", StringUtils.toBytes(base + "\n"));
        Constants.getCache().put(base, "page");
        open(base + "m0");
        open(base + "m1");
        open(base + "m0");
        assertEquals(1, count("/m0 "));
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.pick(48);
        byte[] urls = StringUtils.readRecord("wc_cacheurls");
        byte[] cache = StringUtils.readRecord("wc_cache");
        assertTrue((urls == null || urls.length == 0) && (cache == null || cache.length == 0));
        // the windows' kept pages, the one in view too, and their images are asked for again
        open(base + "m1");
        open(base + "m0");
        waitRed(400);
        assertEquals(2, count("/m1 "));
        assertEquals(2, count("/m0 "));
        assertEquals(2, count("/m0.png"));
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.pick(47);
        alert(96);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return count("/m0 ") == 3;
            }
        }, 10000);
    }
}

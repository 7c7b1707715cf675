/*
 * Runs browser features that need the gateway, with a Python stub of the gateway on a free local
 * port and a small local web site. The gateway is started, the web server is started, both gateway
 * host slots are pointed at the stub, the MIDlet is started, and then the gateway is polled until
 * it answers. Tests drive the browser only through Emulator key presses and check the title or
 * source text of the page that shows. The MIDlet runs once per JVM, so Settings, Constants and
 * CookieStore keep their contents from one test to the next, and the clean method presses Back
 * before each test.
 */
package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs that need the vendor's gateway, against its replacement stubs/gateway.py started here.
 */
public class GatewayTest {
    static Process gateway;
    static HttpServer web;
    static String site;
    static BrowserCanvas canvas;

    @BeforeClass
    public static void setUp() throws Exception {
        // Binding port 0 only finds a free port number; the socket is closed again so that the
        // gateway script can bind that same port.
        ServerSocket s = new ServerSocket(0);
        final int port = s.getLocalPort();
        s.close();
        // The script gets the port as its only argument; its stdout and stderr go together into
        // target/gateway.log.
        gateway = new ProcessBuilder("python3", "stubs/gateway.py", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File("target/gateway.log")).start();
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                String q = x.getRequestURI().getRawQuery();
                // The body depends on the path: "/i.png" gets the PNG, "/a.jar" gets the two bytes
                // 'P','K', and any other path gets an HTML page whose body is the decoded query,
                // so "/p?%3Cp%3Ex%3C%2Fp%3E" serves a body of <p>x</p>.
                byte[] b = x.getRequestURI().getPath().endsWith(".png") ? png()
                        : x.getRequestURI().getPath().endsWith(".jar") ? new byte[] {'P', 'K'}
                        : ("<html><head><title>T</title></head><body>"
                        + java.net.URLDecoder.decode(q == null ? "" : q, "UTF-8") + "</body></html>").getBytes("UTF-8");
                // The content type is chosen from the first byte: '<' means HTML and 'P' means the
                // jar. A PNG starts with byte 0x89, so it falls through to image/png.
                x.getResponseHeaders().set("Content-Type", b[0] == '<' ? "text/html" : b[0] == 'P' ? "application/java-archive" : "image/png");
                // Every answer sets this cookie; the cookie-deletion test checks that it shows up
                // in CookieStore and is gone afterwards.
                x.getResponseHeaders().add("Set-Cookie", "site=1; Path=/");
                x.sendResponseHeaders(200, b.length);
                OutputStream o = x.getResponseBody();
                o.write(b);
                o.close();
            }
        });
        web.start();
        site = "http://127.0.0.1:" + web.getAddress().getPort() + "/";
        // Both host slots name the stub, so the browser sends any gateway request to this local
        // port.
        Config.serverHosts[0] = Config.serverHosts[1] = "127.0.0.1:" + port;
        Emulator.start();
        canvas = WebClient.browserCanvas;
        // Polls until the stub returns 200; connection errors while the script is still starting
        // count as not ready, and after 10 s waitFor fails with an AssertionError.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return ((HttpURLConnection) new URL("http://127.0.0.1:" + port + "/gateway?url=t:nt").openConnection()).getResponseCode() == 200;
                } catch (Exception e) {
                    return false;
                }
            }
        }, 10000);
    }

    /** Each test starts on a window with no pushed page and no menu open. */
    @org.junit.Before
    public void clean() throws Exception {
        // Back is pressed at most five times while the window has pushed pages or a menu pending;
        // the bound stops a state that never clears from looping forever.
        for (int n = 0; n < 5 && (canvas.pageHistory.size() > 0 || canvas.hasPendingMenu()); n++) {
            Emulator.key(Emulator.SOFT_RIGHT);
        }
    }

    @AfterClass
    public static void tearDown() {
        // Kills the Python process and stops the web server with no grace delay.
        gateway.destroy();
        web.stop(0);
    }

    /** A 4x3 PNG. */
    static byte[] png() throws java.io.IOException {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        // Image type 1 is TYPE_INT_RGB; the zoom test expects this 4x3 size as the image's own
        // size.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 3, 1), "png", b);
        return b.toByteArray();
    }

    /** Opens a page of the test site whose body is html, and waits until it shows. */
    static void open(String html) throws Exception {
        // The html is URL-encoded into the query and the server decodes it back into the body; the
        // exact url is also what the wait below compares with.
        final String url = site + "p?" + java.net.URLEncoder.encode(html, "UTF-8");
        canvas.displayUrl(url);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                Page p = canvas.getActivePage();
                // The wait needs this page's url and loading to be finished, so an earlier page
                // that is still showing does not count.
                return p != null && p.getRootElement() != null && url.equals(p.getRootElement().url) && !p.isLoading();
            }
        }, 10000);
        Emulator.settle();
    }

    static Element shown(final String title) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                Page p = canvas.getActivePage();
                // Waits by display name, not by url, for pages the gateway serves at urls the test
                // does not know.
                return p != null && p.getRootElement() != null && title.equals(p.getRootElement().getDisplayName()) && !p.isLoading();
            }
        }, 10000);
        Emulator.settle();
        return canvas.getActivePage().getRootElement();
    }

    /** Follows the first link of a page by keys. */
    static void follow() throws Exception {
        // On these pages the first DOWN moves the focus to the only link, and FIRE follows it.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
    }

    static String text(Element e) {
        // The raw source bytes are decoded with the platform default charset; this is enough for
        // the ASCII markers that the tests look for.
        return new String(e.getSource());
    }

    @Test
    public void updateCheckShowsTheVersion() throws Exception {
        open("<a href=\"ext:help_checkupdate\">check</a>");
        follow();
        Element first = shown("Update check");
        String t = text(first);
        // Using indexOf > 0 also requires that the marker is not at the very start of the source.
        assertTrue(t, t.indexOf("Latest version: 9.1.0.300") > 0 && t.indexOf("A new version is available.") > 0);
        // S7: a second check in the same window asks the gateway again
        open("<a href=\"ext:help_checkupdate\">check again</a>");
        follow();
        // A new Element shows that the second check fetched the page again and did not reuse the
        // first one.
        assertNotSame(first, shown("Update check"));
    }

    /** S6: Navigation > Context menu > Start site: LoadingScreen kind 1 leaves for the start site that the gateway answers, a second time too. */
    @Test
    public void startSiteScreenLeavesForTheGatewaysStartSite() throws Exception {
        // The loop runs twice so that leaving the start-site screen is also checked a second time.
        for (int n = 0; n < 2; n++) {
            open("<p>no link " + n + "</p>");
            PagesTest.menu(2, 4);
            for (int i = 0; i < 6; i++) {
                Emulator.key(Emulator.DOWN);
            }
            Emulator.key(Emulator.FIRE);
            // The screen shown right after FIRE must be the loading screen of kind 1, before it
            // leaves for the start site.
            assertEquals(1, ((LoadingScreen) Emulator.current()).kind);
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return Emulator.current() == canvas && "Start site".equals(canvas.getActivePage().getRootElement().getDisplayName());
                }
            }, 10000);
        }
    }

    /** S5: ext:fresh_us_data on a gateway page asks first; OK runs the network check, which returns to the browser with its message and no prompt left. */
    @Test
    public void refreshServerDataChecksTheNetworkAndClosesItsPrompt() throws Exception {
        // This link is wrapped in a t:asb: gateway link, and the gateway's page for it is titled
        // "Open".
        via("t:asb:ext:fresh_us_data", "Open");
        follow();
        assertTrue(BrowserCanvas.isPromptShown());
        // The left soft key is the prompt's OK; the network check then shows an Alert with string
        // 419, and the prompt must be gone.
        Emulator.key(Emulator.SOFT_LEFT);
        assertEquals(Strings.get(419), ((javax.microedition.lcdui.Alert) screen(javax.microedition.lcdui.Alert.class)).getString());
        assertFalse(BrowserCanvas.isPromptShown());
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() == canvas;
            }
        }, 5000);
    }

    /** Picks the command labelled label of the current screen. */
    static void command(String label) throws Exception {
        javax.microedition.lcdui.Displayable d = Emulator.current();
        // Displayable has no public getter for its commands, so the method is reached through
        // reflection; the first command whose label matches is used.
        java.lang.reflect.Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        java.util.Vector v = (java.util.Vector) m.invoke(d);
        for (int i = 0; i < v.size(); i++) {
            javax.microedition.lcdui.Command c = (javax.microedition.lcdui.Command) v.elementAt(i);
            if (c.getLabel().equals(label)) {
                Emulator.command(c);
                return;
            }
        }
        fail("no command " + label + " on " + d);
    }

    /** Opens a page whose only link is href, follows it by keys and waits for the page titled title. */
    static String via(String href, String title) throws Exception {
        open("<a href=\"" + href + "\">go</a>");
        follow();
        // Returns the source text of the target page so that callers can assert on what the
        // gateway sent.
        return text(shown(title));
    }

    @Test
    public void favouritesGoUpAndComeBack() throws Exception {
        Settings.get().items.addElement(new String[] {"Fav", site + "fav", "0"});
        Settings.get().setDirty(true);
        // The save is needed so that the upload sees the new favourite.
        Settings.get().save();
        assertTrue(via("ext:upload_favo", "Favourites uploaded").indexOf("1 favourites uploaded") > 0);
        // Clearing locally leaves no favourites, so the link found in the downloaded list can only
        // come from the gateway.
        Settings.get().clear();
        assertEquals(0, Constants.favorites.size());
        assertTrue(via("u:bsd", "Download favourites").indexOf("<a href=\"" + site + "fav\">Fav</a>") > 0);
        assertTrue(via("u:bsc", "Stored favourites").indexOf("<a href=\"" + site + "fav\">") > 0);
    }

    static javax.microedition.lcdui.Displayable screen(final Class c) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return c.isInstance(Emulator.current());
            }
        }, 5000);
        return Emulator.current();
    }

    @Test
    public void deleteCookiesAsksTheGatewayAndDropsThem() throws Exception {
        via("u:bsc", "Stored favourites");
        // Before clearing, two cookies must exist: the site's own and the gateway session's uid
        // cookie.
        assertTrue(CookieStore.get(site).indexOf("site=1") >= 0);
        assertTrue(CookieStore.get("http://" + Config.serverHosts[0] + "/").indexOf("uid=") >= 0);
        open("<a href=\"ext:clear_data\">clear</a>");
        follow();
        javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) screen(javax.microedition.lcdui.List.class);
        for (int i = 0; i < l.size(); i++) {
            // Only row 4 of the clear-data list is ticked; every other row is unticked.
            l.setSelectedIndex(i, i == 4);
        }
        command(Strings.get(325));
        // the gateway is handed the cookies the browser holds (the site's and its own session's)
        showsSource("<p>2 cookies deleted.</p>");
        // Once cleared, the site's cookie string is empty, not null.
        assertEquals("", CookieStore.get(site));
        Emulator.waitFor(new Emulator.Condition() {
            // Waits up to 5 s until the display no longer shows an Alert.
            public boolean holds() {    // the "Done" alert times out
                return !(javax.microedition.lcdui.Display.getDisplay(WebClient.instance).getCurrent() instanceof javax.microedition.lcdui.Alert);
            }
        }, 5000);
    }

    /** Waits until the shown page's source holds part. */
    static void showsSource(final String part) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                Element e = canvas.getActivePage().getRootElement();
                // Checks for null because the root element or its source can be missing while a
                // page is still loading.
                return e != null && e.getSource() != null && text(e).indexOf(part) >= 0;
            }
        }, 10000);
    }

    @Test
    public void imageZoomLevelsShowTheFirstImageAtEachSize() throws Exception {
        open("<p>x</p><img src=\"i.png\"/>");
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.pick(36);
        shown(Strings.get(40));
        // The ids and sizes are paired by index: 115 shows the image at its own 4x3 size, 111 at
        // 12x9 (three times), 112 at 20x15 (five times), and 114 at 4x3 again.
        int[] ids = {115, 111, 112, 113, 114};
        String[] sizes = {"4\" height=\"3", "12\" height=\"9", "20\" height=\"15", "170\" height=\"127", "4\" height=\"3"};
        for (int i = 0; i < ids.length; i++) {
            Emulator.key(Emulator.SOFT_LEFT);   // the zoom page's Menu key opens its levels
            Emulator.pick(ids[i]);
            showsSource("i.png\" width=\"" + sizes[i] + "\"");
        }
        // its Cancel gives the options menu back
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.key(Emulator.SOFT_LEFT);
        // Emulator.has searches submenus too; action -127 is the root menu's Exit item, so finding
        // it shows the options menu is back.
        assertTrue(Emulator.has(canvas.getMenu(), -127));
        Emulator.key(Emulator.SOFT_RIGHT);
    }

    @Test
    public void networkDiskKeepsTheLinkAndItsServerDialogDeletesIt() throws Exception {
        // The link has the form file|a|b|page; the gateway's "Network disk" page must confirm that
        // the file url was saved.
        assertTrue(via("ext:dl_by_netdisk:" + site + "f.bin|a|b|" + site + "p", "Network disk").indexOf("Saved: " + site + "f.bin") > 0);
        follow();
        // Following the first link lists the disk with one file; following again opens the
        // server's dialog for that entry.
        showsSource("<p>1 files</p><p>uclx: " + site + "f.bin");
        follow();
        Emulator.key(Emulator.SOFT_LEFT);   // "Delete" of the server's dialog
        showsSource("<p>0 files</p>");
    }

    @Test
    public void feedbackIsSentToTheGateway() throws Exception {
        via("ext:feed_back", "Feedback");
        // DOWN and FIRE focus the feedback field and open the phone's TextBox for it; after the OK
        // command (string 325) the next DOWN and FIRE send the form.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        ((javax.microedition.lcdui.TextBox) screen(javax.microedition.lcdui.TextBox.class)).setString("nice");
        command(Strings.get(325));
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        showsSource("Feedback 1 received");
    }

    @Test
    public void javaDownloadAndAsbLinksGetTheGatewaysPages() throws Exception {
        // The .jar answer has the java-archive type, and the gateway turns it into a "Download"
        // page with an ext:dwbywap link to the same url.
        via(site + "a.jar", "Download");
        String t = text(canvas.getActivePage().getRootElement());
        assertTrue(t, t.indexOf("ext:dwbywap:||" + site + "a.jar") > 0);
        assertTrue(via("ext:asb:" + site + "q", "Open").indexOf(site + "q") > 0);
    }
}

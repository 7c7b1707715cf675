/*
 * Tests run in name order and drive the emulated browser only through key presses, menu picks and
 * native screens, against a loopback HttpServer that serves fixed HTML from page() and one
 * generated PNG. Every request is logged into seen, so tests can check what was fetched, with what
 * method, query and body, and how often. The helpers layer on each other: typeAddress and menu
 * press keys, open adds waitTitle, and submitForm and backFetches build on those. The server,
 * canvas, seen, flaky and the browser's history are static or live in the emulator, so they carry
 * over from one test to the next.
 */
package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;

/**
 * Issue 4 (P1-P5, P7-P9, P15, S5): pages from a loopback server, opened the way a user opens them:
 * the address box (menu Open > Type address), links, forms, the Navigation menu.
 */
@FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class PagesTest {
    static HttpServer server;
    static String base;
    static BrowserCanvas canvas;
    /** Requests the server saw: "METHOD path?query|body". */
    static final Vector seen = new Vector();

    @BeforeClass
    public static void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, so the real one is read back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                InputStream in = x.getRequestBody();
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                // The whole request body is read before answering, byte by byte until -1, so a
                // POST body can be logged; a GET logs an empty body, leaving its entry ending in
                // "|".
                for (int c; (c = in.read()) >= 0;) b.write(c);
                String path = x.getRequestURI().toString();
                seen.addElement(x.getRequestMethod() + " " + path + "|" + b.toString("UTF-8"));
                // /p.png gets a real image: 20 x 20 BufferedImage.TYPE_INT_RGB, every one of its
                // 400 pixels pure red, column i % 20 and row i / 20.
                if (path.startsWith("/p.png")) {
                    java.awt.image.BufferedImage im = new java.awt.image.BufferedImage(20, 20, 1);
                    for (int i = 0; i < 400; i++) im.setRGB(i % 20, i / 20, 0xff0000);
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    javax.imageio.ImageIO.write(im, "png", png);
                    x.getResponseHeaders().set("Content-Type", "image/png");
                    x.sendResponseHeaders(200, png.size());
                    x.getResponseBody().write(png.toByteArray());
                    x.close();
                    return;
                }
                String page = page(path);
                // A path page() does not know gets status 404 with a small body, which the browser
                // shows as its error page.
                int status = page == null ? 404 : 200;
                byte[] out = (page == null ? "<html><body>none</body></html>" : page).getBytes("UTF-8");
                x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                x.sendResponseHeaders(status, out.length);
                OutputStream o = x.getResponseBody();
                o.write(out);
                o.close();
            }
        });
        // A cached pool runs each exchange on its own thread, so the sleeping /slow handler does
        // not hold up the other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Emulator.start();
        canvas = WebClient.browserCanvas;
    }

    /**
     * Counts /x requests for the whole class: only the first gets null, a 404, and every later one
     * the "Fixed" page.
     */
    static int flaky;

    /**
     * Matching is by prefix, tested in order, so queries such as /a?back or /b?p1 reach the same
     * page and /fg and /fp both reach the form.
     */
    static String page(String path) {
        if (path.startsWith("/a")) return "<html><head><title>Page A</title></head><body><p>Hello A</p>"
            + "<a href=\"b\">to B</a><br/><a href=\"/c\">to C</a></body></html>";
        if (path.startsWith("/b")) return "<html><head><title>Page B</title></head><body><p>Hello B</p></body></html>";
        if (path.startsWith("/c")) return "<html><head><title>Page C</title></head><body><p>Hello C</p></body></html>";
        if (path.startsWith("/slow")) {
            try { Thread.sleep(2500); } catch (InterruptedException e) { }
            return "<html><head><title>Slow</title></head><body>slow</body></html>";
        }
        // Because of the short-circuit, flaky is only incremented for /x paths.
        if (path.startsWith("/x") && ++flaky == 1) return null;
        if (path.startsWith("/x")) return "<html><head><title>Fixed</title></head><body>x</body></html>";
        if (path.startsWith("/i")) return "<html><head><title>Img</title></head><body><img src=\"p.png\" width=\"20\" height=\"20\"/></body></html>";
        // substring(5) drops "/s?q=", so a request for /s?q=hi gives the title "Found hi".
        if (path.startsWith("/s?q=")) return "<html><head><title>Found " + path.substring(5) + "</title></head><body>s</body></html>";
        if (path.startsWith("/gateway")) return "<html><body>gw</body></html>";
        if (path.startsWith("/n")) return "<html><head><title>Net</title></head><body><a href=\"ext:check_network\">check</a></body></html>";
        if (path.startsWith("/h")) {
            // Sixty lines put anchor e below the first screen, so following "#e" has to scroll.
            StringBuffer b = new StringBuffer("<html><head><title>Anchor</title></head><body><a href=\"#e\">jump</a>");
            for (int i = 0; i < 60; i++) b.append("line ").append(i).append("<br/>");
            return b.append("<a name=\"e\"></a>end</body></html>").toString();
        }
        if (path.startsWith("/d")) return "<html><head><title>Page D</title></head><body><a href=\"ext:back\">back</a></body></html>";
        // Only paths starting with /fp post; every other /f path uses GET; the hidden field h=v
        // goes with the typed q either way.
        if (path.startsWith("/f")) return "<html><head><title>Form</title></head><body>"
            + "<form action=\"/r\" method=\"" + (path.startsWith("/fp") ? "post" : "get") + "\"><input type=\"text\" name=\"q\" value=\"\"/>"
            + "<input type=\"hidden\" name=\"h\" value=\"v\"/><input type=\"submit\" value=\"Go\"/></form></body></html>";
        if (path.startsWith("/r")) return "<html><head><title>Result</title></head><body>ok</body></html>";
        return null;
    }

    static Element root() {
        Page p = canvas.getActivePage();
        // Null while no page is active, so waitTitle's condition can be polled before anything has
        // loaded.
        return p == null ? null : p.getRootElement();
    }

    static void waitTitle(final String t) throws Exception {
        try {
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    Element r = root();
                    return r != null && t.equals(r.getTitle());
                }
            }, 10000);
        } catch (AssertionError e) {
            // On a timeout the failure names the title and URL shown and every request served,
            // which tells a wrong page apart from one never asked for.
            throw new AssertionError("wanted " + t + ", shown " + root().getTitle() + " " + root().getUrl() + ", served " + seen);
        }
    }

    /** Root menu, first submenu, "Type address"; types the text and presses the left soft key (OK). */
    static void typeAddress(String url) throws Exception {
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        // Key -8 is pressed while the box still holds text, at most 200 times, so a box that never
        // empties cannot loop for ever.
        for (int i = 0; i < 200 && NetworkChecker.getInstance().readInput().length() > 0; i++) Emulator.key(-8);
        // Each char is sent as its key code.
        for (int i = 0; i < url.length(); i++) Emulator.key(url.charAt(i));
        Emulator.key(Emulator.SOFT_LEFT);
    }

    /** Left soft key menu: submenu sub, its item-th entry. */
    static void menu(int sub, int item) throws Exception {
        Emulator.key(Emulator.SOFT_LEFT);
        // Submenus and items are counted from the first entry, so menu(2, 1) presses DOWN twice,
        // then FIRE, then DOWN once.
        for (int i = 0; i < sub; i++) Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        for (int i = 0; i < item; i++) Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
    }

    static void open(String path, String title) throws Exception {
        typeAddress(base + path);
        waitTitle(title);
    }

    /** P1 type an address; P2 relative and absolute links; P4 back (11), forward (12), reload (14). */
    @Test
    public void p2p4LinksBackForwardReload() throws Exception {
        open("/a", "Page A");
        // One DOWN focuses the first link, "to B"; a second DOWN, as further on, reaches "to C".
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        waitTitle("Page B");
        menu(2, 1);
        waitTitle("Page A");
        menu(2, 2);
        waitTitle("Page B");
        menu(2, 1);
        waitTitle("Page A");
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        waitTitle("Page C");
        menu(2, 3);
        // Reload must put a fresh GET /c at the end of seen; the title alone would already match
        // before any request.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return seen.size() > 0 && ((String) seen.lastElement()).startsWith("GET /c");
            }
        }, 10000);
        waitTitle("Page C");
    }

    static int asked(String request) {
        int n = 0;
        // Counts logged requests whose text begins with the given prefix, e.g. "GET /a?back".
        for (int i = 0; i < seen.size(); i++) n += ((String) seen.elementAt(i)).startsWith(request) ? 1 : 0;
        return n;
    }

    /** Back waits until the page in view is asked again and shown. */
    static void backFetches(final String request, final int times) throws Exception {
        menu(2, 1);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Both the count and the end of loading must hold, so the page compared is the
                // refetched one.
                return asked(request) == times && !canvas.getActivePage().isLoading();
            }
        }, 10000);
        waitTitle("Page A");
    }

    /**
     * P4, H5: after Cache > Clear, Back fetches a page the clear released (one left) or marked (the one in
     * view) and keeps its place in the history; Open > Edit address holds the address of the page in view.
     */
    @Test
    public void p4BackAfterCacheClearFetchesAgain() throws Exception {
        // The query keeps this test's requests apart from the plain /a requests of other tests.
        open("/a?back", "Page A");
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        waitTitle("Page B");
        // Requests for /a?back so far, taken after the first fetch; the first Back must raise it
        // to a + 1 and the second to a + 2.
        int a = asked("GET /a?back");
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.pick(48);
        backFetches("GET /a?back", a + 1);
        menu(0, 2);
        // The address box opened for editing holds the URL of the page in view.
        assertEquals(base + "/a?back", NetworkChecker.getInstance().readInput());
        Emulator.key(Emulator.SOFT_RIGHT);
        menu(2, 2);
        waitTitle("Page B");
        Emulator.key(Emulator.SOFT_RIGHT);
        waitTitle("Page A");
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.pick(48);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        waitTitle("Page B");
        backFetches("GET /a?back", a + 2);
    }

    /** P1: an address typed without a scheme, host:port included, is fetched as http://. */
    @Test
    public void p1AddressWithoutScheme() throws Exception {
        typeAddress(base.substring(7) + "/b?p1");
        waitTitle("Page B");
        assertEquals(base + "/b?p1", root().url);
    }

    /** P2: a #anchor link scrolls the page to the anchor without a request. */
    @Test
    public void p2AnchorJump() throws Exception {
        open("/h", "Anchor");
        // The view starts at the top, so any later scrollY above 0 comes from the jump.
        assertEquals(0, root().scrollY);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return root().scrollY > 0;
            }
        }, 5000);
        assertEquals("Anchor", root().getTitle());
    }

    /** P4: the ext:back link goes back (it ran forward, 12, before the ids were put back). */
    @Test
    public void p4ExtBackLink() throws Exception {
        open("/a", "Page A");
        open("/d", "Page D");
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        waitTitle("Page A");
    }

    static void submitForm(String path) throws Exception {
        open(path, "Form");
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        // FIRE on the focused text field brings up a native TextBox, which the test fills directly
        // and closes with its OK command.
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) Emulator.current();
        box.setString("xy");
        Emulator.command(command(box, javax.microedition.lcdui.Command.OK));
        // After the edit, one DOWN moves focus from the text field to the submit button.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        waitTitle("Result");
    }

    /** P3: a text field edited in the native box, then the form submitted by GET and by POST. */
    @Test
    public void p3FormGetAndPost() throws Exception {
        submitForm("/fg");
        // A GET carries the fields in the query in form order and an empty body, hence startsWith
        // up to the "|".
        assertTrue(((String) seen.lastElement()).startsWith("GET /r?q=xy&h=v|"));
        submitForm("/fp");
        // A POST carries no query and sends the same fields as its body.
        assertEquals("POST /r|q=xy&h=v", seen.lastElement());
    }

    static javax.microedition.lcdui.Command command(javax.microedition.lcdui.Displayable d, int type) throws Exception {
        // getCommands is looked up with getDeclaredMethod and made accessible, since Displayable
        // does not expose it publicly; the first command of the type is returned, or null.
        java.lang.reflect.Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector v = (Vector) m.invoke(d);
        for (int i = 0; i < v.size(); i++) {
            javax.microedition.lcdui.Command c = (javax.microedition.lcdui.Command) v.elementAt(i);
            if (c.getCommandType() == type) return c;
        }
        return null;
    }

    @Test
    public void p4StopDuringSlowLoad() throws Exception {
        open("/a", "Page A");
        // typeAddress does not wait, so the slow page is still loading when checked.
        typeAddress(base + "/slow");
        assertTrue(canvas.getActivePage().isLoading());
        // while loading the right soft key is Stop
        Emulator.key(Emulator.SOFT_RIGHT);
        assertFalse(canvas.getActivePage().isLoading());
        // Longer than the server's 2.5 s delay, so a response that still arrived would have
        // replaced Page A by now.
        Thread.sleep(3500);
        assertEquals("Page A", root().getTitle());
        assertNull(canvas.getActivePage().loadEvent);
    }

    /** P5 home (Open > Home); P6/P15 the history page (Open > History) lists the visited pages, newest first. */
    @Test
    public void p5p6p15HomeAndHistory() throws Exception {
        open("/b", "Page B");
        open("/c", "Page C");
        // Requests so far; going home must add none.
        int requests = seen.size();
        menu(0, 0);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return "ext:startpage".equals(root().getUrl());
            }
        }, 5000);
        Thread.sleep(500);
        assertEquals("the page left is not asked again", requests, seen.size());
        menu(0, 4);
        assertEquals("ext:lp:lp_history", root().getUrl());
        Vector links = new Vector();
        // Only entries whose URL starts with base are kept, which leaves the pages visited on the
        // server, newest first.
        for (int i = 0; i < root().blockData.size(); i++) {
            Entry e = (Entry) root().blockData.elementAt(i);
            if (e.url != null && e.url.startsWith(base)) links.addElement(e.url);
        }
        assertEquals(base + "/c", links.elementAt(0));
        assertEquals(base + "/b", links.elementAt(1));
    }

    /** P7: the fire key (the host's Return) searches the words of the address box; they are not opened as an address. */
    @Test
    public void p7SearchFromAddressBox() throws Exception {
        // The %s in the search URL takes the typed words, giving /s?q=hi here.
        Constants.searchUrl = base + "/s?q=%s";
        menu(0, 2);
        for (int i = 0; i < 200 && NetworkChecker.getInstance().readInput().length() > 0; i++) Emulator.key(-8);
        Emulator.key('h');
        Emulator.key('i');
        Emulator.key(Emulator.FIRE);
        waitTitle("Found hi");
        // Neither a loaded page nor a pending load may have taken the words as an address, with or
        // without a scheme.
        for (int i = 0; i < canvas.entries.size(); i++) {
            Page p = (Page) canvas.entries.elementAt(i);
            String u = p.getRootElement().url, e = p.loadEvent == null ? null : p.loadEvent.url;
            assertFalse("hi".equals(u) || "http://hi".equals(u) || "hi".equals(e) || "http://hi".equals(e));
        }
    }

    @Test
    public void p8ImageShownAfterLoad() throws Exception {
        // an image task that fails (here one with no index) holds up none queued after it
        Object[] failing = new Object[3];
        // The task is posted with a delay of 0, so it is queued before the page's own image task.
        TaskScheduler.getInstance().post(TaskScheduler.createTask((byte) 0, failing), 0L);
        open("/i", "Img");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Element.cache.get(base + "/p.png") != null;
            }
        }, 10000);
        failing[2] = new Integer(0);
        assertEquals(20, ((javax.microedition.lcdui.Image) Element.cache.get(base + "/p.png")).getWidth());
        // the page's paint draws all of its 20 x 20 red pixels
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.getActivePage().paint(new Graphics2(shot.getGraphics()), 2359418);
        int[] px = new int[canvas.getWidth() * canvas.getHeight()];
        shot.getRGB(px, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
        int red = 0;
        // The alpha byte is masked off; exactly 400 means the whole 20 x 20 image was drawn once,
        // not clipped.
        for (int i = 0; i < px.length; i++) if ((px[i] & 0xffffff) == 0xff0000) red++;
        assertEquals(400, red);
    }

    /** P6: the start page's Help link opens ext:lp:lp_help from /help.pb; its Keys link jumps to #key. */
    @Test
    public void p6HelpPageFromStartPage() throws Exception {
        menu(0, 0);
        waitTitle(Strings.get(0));
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        waitTitle("Help");
        assertEquals("ext:lp:lp_help", root().getUrl());
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        assertTrue(root().scrollY > 0);
    }

    /** P9: a refused connection and an HTTP error show the error page; its Retry link asks again. */
    @Test
    public void p9ErrorPageAndRetry() throws Exception {
        // A socket bound to a free port and closed at once leaves a port with nothing listening,
        // so the connection is refused.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        typeAddress("http://127.0.0.1:" + closed.getLocalPort() + "/");
        waitTitle("Page load error");
        // This is the first /x request, so it gets the 404 and the error page; Retry asks again,
        // and the second request gets "Fixed".
        open("/x", "Page load error");
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        waitTitle("Fixed");
    }

    /** S5: ext:check_network shows the network test screen; a gateway that answers returns to the browser, one that does not keeps the failure screen. */
    @Test
    public void s5NetworkTestBothOutcomes() throws Exception {
        // The gateway host is the loopback server without its scheme, so the check's request lands
        // here and is answered with the /gateway page.
        Config.serverHosts[0] = base.substring(7);
        open("/n", "Net");
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        assertTrue(Emulator.current() instanceof LoadingScreen);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() == canvas;
            }
        }, 10000);
        assertTrue(((String) seen.lastElement()).startsWith("GET /gateway?url=t%3Ant"));
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        // The port is read, assigned, then closed, so the second check reaches a port nothing
        // listens on.
        Config.serverHosts[0] = "127.0.0.1:" + closed.getLocalPort();
        closed.close();
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.key(Emulator.SOFT_RIGHT);
        open("/n", "Net");
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        // Time for the failing check to end; actionFlag 1 then marks the failure screen that stays
        // up.
        Thread.sleep(3000);
        assertTrue(Emulator.current() instanceof LoadingScreen);
        assertEquals(1, ((LoadingScreen) Emulator.current()).actionFlag);
        // The right soft key on the failure screen returns to the canvas.
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() == canvas;
            }
        }, 5000);
    }
}

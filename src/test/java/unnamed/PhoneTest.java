/*
 * Drives the browser MIDlet in the headless emulator against a local HTTP server and checks what
 * it hands to the platform for calls, SMS, sharing and media. setUp starts the server, adds a
 * message listener that collects each "following URL: " text into requests, starts the emulator,
 * and runs a daemon thread that records the text of each newly shown Alert into alerts. Tests load
 * a page with open or follow, press keys or walk menus, then wait on those shared vectors through
 * expectRequest, message or compose. Both vectors are static and shared by every test, so follow
 * and the tests clear requests before the step they check.
 */
package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * T1-T4: calls, SMS, sharing and media reach the device through MIDlet.platformRequest; the
 * headless emulator reports each URL handed on as an info message, which the test collects.
 */
public class PhoneTest {
    /**
     * alerts is filled by the watcher thread and drained by message on the test thread; Vector's
     * methods are synchronized.
     */
    static final Vector requests = new Vector(), alerts = new Vector();
    static String base;
    static BrowserCanvas canvas;

    @BeforeClass
    public static void setUp() throws Exception {
        // Port 0 lets the system choose a free port; the chosen port is read back into base once
        // the server has started.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // "/p?u=HREF" is a page with one link to HREF, "/form" one with a text and a password
                // field; any other path a page titled by it.
                String q = ex.getRequestURI().getRawQuery();
                // substring(2) drops the "u=" prefix, so the query must have exactly the form
                // follow builds, e.g. "/p?u=tel%3A123" gives href "tel:123".
                String href = q == null ? "" : URLDecoder.decode(q.substring(2), "UTF-8");
                // The path without its slash also names the title, so "/shared" gives the title
                // "Tshared" that the share test expects.
                String path = ex.getRequestURI().getPath().substring(1);
                byte[] b = ("<html><head><title>T" + path + "</title></head><body>" + (path.equals("form")
                    ? "<form action=\"/f\"><input type=\"text\" name=\"q\" value=\"ab\"/>"
                        + "<input type=\"password\" name=\"pw\" value=\"secret\"/></form>"
                    : "<p>text</p><a href=\"" + href + "\">go</a>") + "</body></html>").getBytes("UTF-8");
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                // The length is the UTF-8 byte count, not the character count of the HTML.
                ex.sendResponseHeaders(200, b.length);
                OutputStream o = ex.getResponseBody();
                o.write(b);
                o.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Only texts containing the marker are kept, and only what follows its first occurrence,
        // e.g. "... following URL: tel:123" adds "tel:123".
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                String p = "following URL: ";
                if (text != null && text.indexOf(p) >= 0) {
                    requests.addElement(text.substring(text.indexOf(p) + p.length()));
                }
            }
        });
        Emulator.start();
        canvas = WebClient.browserCanvas;
        // Polls every millisecond; last holds the alert seen on the previous poll, so an alert
        // that stays shown is recorded once, and after another screen shows it is recorded again.
        Thread watcher = new Thread() {
            public void run() {
                for (Alert last = null;; ) {
                    Displayable d = Emulator.current();
                    if (d instanceof Alert && d != last) {
                        alerts.addElement(((Alert) d).getString());
                    }
                    last = d instanceof Alert ? (Alert) d : null;
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        // As a daemon, the endless loop does not keep the JVM alive after the tests.
        watcher.setDaemon(true);
        watcher.start();
    }

    /** The next message shown as an alert (the emulator may dismiss it early); it is dismissed. */
    static String message() throws Exception {
        // Waits up to 5 s, closes the alert if it is still current, then returns the oldest
        // recorded text so queued alerts are used in order.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !alerts.isEmpty();
            }
        }, 5000);
        if (Emulator.current() instanceof Alert) {
            Emulator.display().commandAction(Alert.DISMISS_COMMAND, Emulator.current());
            Emulator.settle();
        }
        String s = (String) alerts.elementAt(0);
        alerts.removeElementAt(0);
        return s;
    }

    static Element page() {
        return canvas.getActivePage().getRootElement();
    }

    static void open(final String url) throws Exception {
        canvas.displayUrl(url);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Matching the exact URL and waiting for loading to end keeps callers from reading
                // the previous or a half-built page.
                return page() != null && url.equals(page().url) && !canvas.getActivePage().isLoading();
            }
        }, 10000);
    }

    /** Opens a page holding one link to href, focuses the link with the down key and presses fire. */
    static void follow(String href) throws Exception {
        // Encodes href once, e.g. "ext:web_share:Look" becomes "ext%3Aweb_share%3ALook", which is
        // why the share test expects that address.
        open(base + "p?u=" + URLEncoder.encode(href, "UTF-8"));
        // Cleared after the page has loaded, so only requests caused by the fire press below are
        // seen.
        requests.removeAllElements();
        // At most four down presses, stopping as soon as the page's display text contains href.
        for (int i = 0; i < 4 && !focusedOn(href); i++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
    }

    static boolean focusedOn(String text) {
        String t = page().getDisplayText();
        return t != null && t.indexOf(text) >= 0;
    }

    static void expectRequest(final String url) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return requests.contains(url);
            }
        }, 5000);
    }

    /** Opens the options menu with the left soft key; at each level moves down n items and fires. */
    static void menu(int... downs) throws Exception {
        // Each number is one menu level: menu(3, 2, 1) presses down three times and fire, then two
        // and fire, then one and fire.
        Emulator.key(Emulator.SOFT_LEFT);
        for (int n : downs) {
            for (int i = 0; i < n; i++) {
                Emulator.key(Emulator.DOWN);
            }
            Emulator.key(Emulator.FIRE);
        }
    }

    static Vector commands(Displayable d) throws Exception {
        // getCommands is not public on Displayable, so it is reached by reflection.
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(d);
    }

    static Command command(Displayable d, int id) throws Exception {
        Vector v = commands(d);
        for (int i = 0; i < v.size(); i++) {
            // Only commands that are Dialog instances are matched by id; 800 is the dial box
            // command used below.
            if (v.elementAt(i) instanceof Dialog && ((Dialog) v.elementAt(i)).id == id) {
                return (Command) v.elementAt(i);
            }
        }
        throw new AssertionError("no command " + id + " on " + d);
    }

    /** The compose page is shown with the number and text; its fields as "name=value" lines. */
    static String compose() throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return "ext:sms".equals(page().url);
            }
        }, 5000);
        return fields();
    }

    static String fields() {
        // f[0] holds the names and f[1] the values at the same index; each pair becomes one
        // "name=value" line, in order.
        String[][] f = page().getFields();
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < f[0].length; i++) {
            b.append(f[0][i]).append('=').append(f[1][i]).append('\n');
        }
        return b.toString();
    }

    /** Presses Send on the compose page: the down key to the button, then fire. */
    static void send() throws Exception {
        // At most six down presses, stopping once the focused text contains the label
        // Strings.get(62).
        for (int i = 0; i < 6 && !focusedOn(Strings.get(62)); i++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
    }

    @Test
    public void callLinksAndDialBoxCallTheNumber() throws Exception {
        // The tel:, ext:tel/ and wtai forms are all expected to be handed on as "tel:NUMBER".
        follow("tel:123");
        expectRequest("tel:123");
        follow("ext:tel/456");
        expectRequest("tel:456");
        follow("wtai://wp/mc;789");
        expectRequest("tel:789");
        // Input > Call: the dial box; an empty number gives a message and places no call.
        requests.removeAllElements();
        menu(3, 2, 1);
        final TextBox box = (TextBox) Emulator.current();
        // With the box still empty, command 800 only shows message 78 and leaves the box current.
        Emulator.command(command(box, 800));
        assertEquals(Strings.get(78), message());
        assertSame(box, Emulator.current());
        box.setString("5551234");
        Emulator.command(command(box, 800));
        expectRequest("tel:5551234");
        assertSame(canvas, Emulator.current());
        // Exactly one request shows that the empty attempt placed no call.
        assertEquals(1, requests.size());
    }

    @Test
    public void smsLinksOpenTheComposePageAndSendHandsTheMessageOn() throws Exception {
        // "%20" appears decoded on the compose page and is handed on as "+" after sending.
        follow("sms:555?body=hi%20there");
        assertEquals("ext:num=555\ntxt=hi there\n", compose());
        send();
        expectRequest("sms:555?body=hi+there");
        // The number ends at the comma; the rest shows neither in num nor in txt.
        follow("smsto:+4412,x");
        assertEquals("ext:num=+4412\ntxt=\n", compose());
        // ext:sms:TEXT|NUMBER|URL: after sending, the page of URL opens.
        follow("ext:sms:hello|777|" + base + "after");
        assertEquals("ext:num=777\ntxt=hello\nurl=" + base + "after\n", compose());
        send();
        expectRequest("sms:777?body=hello");
        // After sending, the page named by the third field of the ext:sms link becomes the active
        // page.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return (base + "after").equals(page().url);
            }
        }, 5000);
    }

    @Test
    public void shareAndTellAFriendComposeAnSms() throws Exception {
        open(base + "friend");
        // Help > Tell a friend.
        menu(6, 4);
        assertEquals("ext:num=\ntxt=" + Strings.get(102) + "\n", compose());
        open(base + "shared");
        // Tools > Share > Share page: the page's title and address.
        menu(3, 1, 0);
        assertEquals("ext:num=\ntxt=Tshared " + base + "shared\n", compose());
        follow("ext:web_share:Look");
        // The shared address is that of the page holding the link, as built by follow.
        assertEquals("ext:num=\ntxt=Look " + base + "p?u=ext%3Aweb_share%3ALook\n", compose());
        // Tools > Input > Write SMS: an empty compose page.
        open(base + "write");
        menu(3, 2, 0);
        assertEquals("ext:num=\ntxt=\n", compose());
    }

    @Test
    public void mediaLinksGoToThePlatform() throws Exception {
        follow("rtsp://127.0.0.1/v.3gp");
        expectRequest("rtsp://127.0.0.1/v.3gp");
        follow("ext:play:rtsp://127.0.0.1/m.mp4");
        expectRequest("rtsp://127.0.0.1/m.mp4");
        // The nested ext:e: and ext:play: prefixes are expected to be removed, leaving only the
        // media URL.
        follow("ext:e:ext:play:http://127.0.0.1/a.mp3");
        expectRequest("http://127.0.0.1/a.mp3");
    }
}

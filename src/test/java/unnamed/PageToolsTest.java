package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 11: page tools reached through the options menu: page properties (P12), find in page and
 * page source (P14), the page info bar (action 35).
 */
public class PageToolsTest {
    static BrowserCanvas canvas;
    static String base;
    static final int L = Emulator.SOFT_LEFT, R = Emulator.SOFT_RIGHT, D = Emulator.DOWN, RT = Emulator.RIGHT, F = Emulator.FIRE;

    @BeforeClass
    public static void setUp() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                StringBuffer b = new StringBuffer("<html><head><title>Tools page</title></head><body><p>Top</p>");
                for (int i = 0; i < 50; i++) {
                    b.append("<p>Line ").append(i).append("</p>");
                }
                byte[] body = b.append("<p>A banana at the end</p></body></html>").toString().getBytes("UTF-8");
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

    /** Waits until a message's Alert has given the screen back to the canvas. */
    static void backOnCanvas() throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() == canvas;
            }
        }, 5000);
    }

    /** Opens item n (from 0; -1 the last) of group g of the options menu. */
    static void menu(int group, int item) throws Exception {
        Emulator.key(L);
        for (int i = 0; i < group; i++) {
            Emulator.key(D);
        }
        Emulator.key(RT);
        for (int i = 0; i < item; i++) {
            Emulator.key(D);
        }
        if (item < 0) {
            Emulator.key(Emulator.UP);
        }
        Emulator.key(F);
    }

    static Command command(int id) throws Exception {
        java.lang.reflect.Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector v = (Vector) m.invoke(Emulator.current());
        for (int i = 0; i < v.size(); i++) {
            if (((Dialog) v.elementAt(i)).id == id) {
                return (Command) v.elementAt(i);
            }
        }
        return null;
    }

    /** P12: Tools > Page properties lists name, URL, title, size, traffic and load time; a row's Copy copies it. */
    @Test
    public void pagePropertiesWithCopyRows() throws Exception {
        open("/p");
        int bytes = root().getByteCount();
        assertTrue(bytes > 500);
        menu(3, 6);
        String text = root().getText();
        assertEquals("ext:pg_attribute", root().url);
        assertTrue(text, text.indexOf("Tools page") >= 0);
        assertTrue(text, text.indexOf(base + "/p") >= 0);
        assertTrue(text, text.indexOf(Strings.get(85) + String.valueOf(bytes)) >= 0);
        assertTrue(text, text.indexOf(Strings.get(87)) >= 0 && text.indexOf(Strings.get(88)) >= 0);
        assertTrue(text, text.indexOf(Strings.get(75)) >= 0 && text.indexOf("s") > 0);
        Constants.clipboard.removeAllElements();
        keys(D, F);
        assertTrue(Constants.clipboard.contains(base + "/p"));
        backOnCanvas();
        Emulator.key(R);
        assertEquals(base + "/p", root().url);
    }

    /** P14: Page > Find in page moves the view to the word; a word not there gives toast s80 on the canvas, whose soft keys go on. */
    @Test
    public void findInPage() throws Exception {
        open("/f");
        assertEquals(0, root().scrollY);
        menu(5, 0);
        TextBox box = (TextBox) Emulator.current();
        box.setString("banana");
        Emulator.command(command(609));
        assertSame(canvas, Emulator.current());
        assertTrue(root().scrollY > 200);
        menu(5, 0);
        ((TextBox) Emulator.current()).setString("cherry");
        Emulator.command(command(609));
        assertSame(canvas, Emulator.current());
        java.lang.reflect.Field f = BrowserCanvas.class.getDeclaredField("messageLines");
        f.setAccessible(true);
        assertEquals(Strings.get(287), new String(((char[][]) f.get(null))[0]));
        Emulator.key(L);
        assertTrue(canvas.getMenu().visible);
        Emulator.key(R);
    }

    /** P14: Page > Page source shows the page's markup; Back returns to the page. */
    @Test
    public void pageSource() throws Exception {
        open("/s");
        menu(5, -1);
        String text = root().getText();
        assertTrue(text, text.indexOf("<title>Tools page</title>") >= 0);
        Emulator.key(R);
        assertEquals(base + "/s", root().url);
    }

    /** Action 35: Tools > Page info bar opens the input bar; keys type into it, the right soft key closes it. */
    @Test
    public void pageInfoBar() throws Exception {
        open("/i");
        menu(3, 5);
        assertNotNull(canvas.infoBar);
        keys(53, 53);
        Emulator.key(R);
        assertNull(canvas.infoBar);
        assertEquals(base + "/i", root().url);
    }
}

package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * S2 pause and resume, S3 exit behind its prompt, saving on the way out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifeCycleTest {
    @Test
    public void s2PauseAndResumeComeBackToTheCanvas() throws Exception {
        Emulator.start();
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Emulator.settle();
        assertSame(WebClient.browserCanvas, Emulator.current());
    }

    /**
     * S4/S5 on the network test screen (Help > Network test): its Back command stops the check at
     * once; the failure screen, hidden and shown again, checks no more and still draws its text;
     * the right soft key goes back.
     */
    @Test
    public void s2StopAndBackOnTheLoadingScreen() throws Exception {
        Emulator.start();
        final int[] asked = new int[1];
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                asked[0]++;
                try {
                    Thread.sleep(8000);
                } catch (InterruptedException e) {
                }
                ex.sendResponseHeaders(500, -1);
                ex.close();
            }
        });
        slow.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        slow.start();
        Config.serverHosts[0] = "127.0.0.1:" + slow.getAddress().getPort();
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.pick(39);
        final LoadingScreen screen = (LoadingScreen) Emulator.current();
        GatewayTest.command(Strings.get(324));
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return screen.actionFlag == 1;
            }
        }, 3000);
        javax.microedition.lcdui.Display d = javax.microedition.lcdui.Display.getDisplay(WebClient.instance);
        d.setCurrent(WebClient.browserCanvas);
        Emulator.settle();
        d.setCurrent(screen);
        Thread.sleep(1000);
        assertEquals(1, asked[0]);
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(screen.getWidth(), screen.getHeight());
        screen.drawScreen(new Graphics2(shot.getGraphics()));
        int[] px = new int[screen.getWidth() * screen.getHeight()];
        shot.getRGB(px, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        int text = 0;
        for (int i = 0; i < px.length; i++) if ((px[i] & 0xffffff) == 3376593) text++;
        assertTrue("the failure screen draws its text", text > 0);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertSame(WebClient.browserCanvas, Emulator.current());
        slow.stop(0);
    }

    @Test
    public void s3ExitAsksThenSavesAndEnds() throws Exception {
        ScreenTest.setUp();
        ScreenTest.open("/page");
        final BrowserCanvas canvas = WebClient.browserCanvas;
        // Options menu, last item Exit: the prompt comes first and its Back keeps the browser.
        ScreenTest.keys(Emulator.SOFT_LEFT, Emulator.UP, Emulator.FIRE);
        assertTrue(BrowserCanvas.isPromptShown());
        Emulator.key(Emulator.SOFT_RIGHT);
        assertFalse(BrowserCanvas.isPromptShown());
        assertSame(canvas, Emulator.current());
        ScreenTest.keys(Emulator.SOFT_LEFT, Emulator.UP, Emulator.FIRE, Emulator.SOFT_LEFT);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() != canvas;
            }
        }, 5000);
        // The session was saved on the way out: the next start shows the resume screen and reopens the page.
        assertEquals("5 " + ScreenTest.base + "/page", Emulator.restart(LifeCycleTest.class, "resumed"));
        assertEquals("1 true", Emulator.restart(LifeCycleTest.class, "restoredInView"));
    }

    /** The restored window, shown by Windows > Next window, starts below the bars like the first. */
    public static String restoredInView() throws Exception {
        BrowserCanvas c = WebClient.browserCanvas;
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.pick(21);
        return c.currentIndex + " " + (c.getActivePage().top == c.getContentHeight());
    }

    public static String resumed() {
        StringBuffer b = new StringBuffer().append(Emulator.loadingKind);
        for (int i = 0; i < WebClient.browserCanvas.entries.size(); i++) {
            String url = ((Page) WebClient.browserCanvas.entries.elementAt(i)).getRootElement().url;
            b.append(url.startsWith("http") ? " " + url : "");
        }
        return b.toString();
    }
}

package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import javax.microedition.lcdui.Alert;
import java.util.Vector;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.junit.Test;

/**
 * D1-D7, D9: downloads and saving, with files served by a loopback web server and written under
 * MicroEmulator's file-system root (root1).
 */
public class DownloadsTest {
    static String base;
    static File root;
    static BrowserCanvas canvas;
    static final Vector platform = new Vector();
    static Process gateway;

    @AfterClass
    public static void tearDown() {
        gateway.destroy();
    }

    @BeforeClass
    public static void setUp() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                String p = ex.getRequestURI().getPath();
                boolean page = p.endsWith(".html");
                byte[] body = page ? page(p.substring(1, p.length() - 5)).getBytes("UTF-8") : bytes(p.startsWith("/slow") ? 60000 : 3000);
                ex.getResponseHeaders().set("Content-Type", page ? "text/html"
                        : p.endsWith(".jad") ? "text/vnd.sun.j2me.app-descriptor" : "application/octet-stream");
                ex.sendResponseHeaders(200, body.length);
                OutputStream o = ex.getResponseBody();
                for (int i = 0; i < body.length; i += 1000) {
                    o.write(body, i, Math.min(1000, body.length - i));
                    o.flush();
                    if (p.startsWith("/slow")) {
                        try { Thread.sleep(100); } catch (InterruptedException e) {}
                    }
                }
                o.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                if (text != null && text.indexOf("following URL: ") >= 0) {
                    platform.addElement(text.substring(text.indexOf("following URL: ") + 15));
                }
            }
        });
        java.net.ServerSocket ss = new java.net.ServerSocket(0);
        final int port = ss.getLocalPort();
        ss.close();
        gateway = new ProcessBuilder("python3", "stubs/gateway.py", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File("target/gateway-dl.log")).start();
        Emulator.start();
        canvas = WebClient.browserCanvas;
        Config.serverHosts[0] = Config.serverHosts[1] = "127.0.0.1:" + port;
        root = new File(System.getProperty("emulator.home"), ".microemulator/filesystem/root1");
    }

    /** Each test starts on a window with no pushed page and no menu open. */
    @Before
    public void clean() throws Exception {
        Emulator.display().setCurrent(canvas);
        Menu.hideAll();
        while (canvas.pageHistory.size() > 0) {
            canvas.removePage((Page) canvas.pageHistory.peek(), true);
        }
        Emulator.settle();
    }

    static String page(String name) {
        String links = "";
        if (name.equals("batch")) {
            links = "<a href=\"ext:uc_dw_batch:" + base + "/b1.bin|b1.bin^" + base + "/b2.bin|b2.bin\">batch</a>";
        } else if (name.equals("dw")) {
            links = "<a href=\"ext:uc_dw:" + base + "/u.bin|u.bin\">uc</a><br/><a href=\"ext:dwo_new:"
                + base + "/n.bin||||||n.bin\">new</a><br/><a href=\"ext:dwbywap:||" + base + "/w.bin\">wap</a>";
        } else if (name.equals("offline")) {
            links = "<a href=\"ext:dwlist_offline\">all</a>";
        } else {
            links = "<a href=\"/" + name + "\">file</a>";
        }
        return "<html><head><title>T " + name + "</title></head><body><p>Get " + links + "</p></body></html>";
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7);
        return b;
    }

    static void open(String path) throws Exception {
        canvas.displayUrl(base + path);
        final String url = base + path;
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                Page p = canvas.getActivePage();
                return url.equals(p.getRootElement().getUrl()) && !p.isLoading();
            }
        }, 10000);
    }

    /** Moves the focus down to the link whose address starts with prefix and follows it. */
    static void follow(String prefix) throws Exception {
        for (int i = 0; i < 20; i++) {
            String u = shown().getLinkUrl();
            if (u != null && u.startsWith(prefix)) {
                Emulator.key(Emulator.FIRE);
                return;
            }
            Emulator.key(Emulator.DOWN);
        }
        fail("no link " + prefix + " in " + text());
    }

    /** The shown element: on the start page, the element of the shown tab. */
    static Element shown() {
        Element e = canvas.getActivePage().getRootElement();
        return e.tabs == null ? e : (Element) ((Object[]) e.tabs.elementAt(e.position))[2];
    }

    static String text() {
        return shown().getText();
    }

    static void waitText(final String part) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                String t = text();
                return t != null && t.indexOf(part) >= 0;
            }
        }, 10000);
    }

    static void waitAlert(final String message) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() instanceof Alert && message.equals(((Alert) Emulator.current()).getString());
            }
        }, 10000);
        Emulator.display().setCurrent(canvas);
    }

    static void waitFile(final String name, final int len) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                File f = new File(root, name);
                return f.length() == len && !DownloadManager.isActive();
            }
        }, 15000);
        byte[] got = java.nio.file.Files.readAllBytes(new File(root, name).toPath());
        assertArrayEquals(bytes(len), got);
    }

    @Test
    public void fileLinkChoicePageSaveFormSavesTheFile() throws Exception {
        save("/f.bin.html", base + "/f.bin");
        waitFile("f.bin", 3000);
        // The same file again: the save form says it exists.
        save("/f.bin.html", base + "/f.bin");
        waitAlert(Strings.get(606));
    }

    static void taskMenu(int item) throws Exception {
        taskMenu("slow.bin", item);
    }

    /** On the download manager page, opens the menu of the task named name and picks item. */
    static void taskMenu(String name, int item) throws Exception {
        Vector tasks = (Vector) DownloadManager.allTasks;
        for (int i = 0; i < tasks.size(); i++) {
            if (((DownloadTask) tasks.elementAt(i)).name.equals(name)) {
                follow("ext:dm:" + i);
            }
        }
        assertNotNull(canvas.activeMenu);
        for (int i = 0; i < item; i++) Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
    }

    @Test
    public void managerPausesContinuesAndDeletesATask() throws Exception {
        save("/slow.bin.html", base + "/slow.bin");
        canvas.displayUrl("ext:lp:lp_dw_manager");
        waitText("slow.bin " + Strings.get(802));
        taskMenu(0);
        waitText("slow.bin " + Strings.get(803));
        long len = new File(root, "slow.bin").length();
        assertTrue(len < 60000);
        taskMenu(1);
        waitText("slow.bin " + Strings.get(802));
        // Paused again, the "ext:dwlist_offline" link starts it.
        taskMenu(0);
        waitText("slow.bin " + Strings.get(803));
        open("/offline.html");
        follow("ext:dwlist_offline");
        waitFile("slow.bin", 60000);
        canvas.displayUrl("ext:lp:lp_dw_manager");
        waitText("slow.bin " + Strings.get(804));
        // Download again asks first (action 74), then fetches the file anew.
        new File(root, "slow.bin").delete();
        taskMenu(2);
        Emulator.key(Emulator.SOFT_LEFT);
        waitFile("slow.bin", 60000);
        canvas.displayUrl("ext:lp:lp_dw_manager");
        waitText("slow.bin " + Strings.get(804));
        // Remove, with the box "delete the file too" ticked (action -21).
        taskMenu(3);
        toggle("dwdel");
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return text().indexOf("slow.bin") < 0;
            }
        }, 5000);
        assertFalse(new File(root, "slow.bin").exists());
    }

    /** D2: the manager page, rebuilt every 16 KB (1.6 s here) as a download goes on, keeps the focus the keys gave. */
    @Test
    public void managerPageKeepsTheFocusWhileADownloadRuns() throws Exception {
        save("/slow2.bin.html", base + "/slow2.bin");
        canvas.displayUrl("ext:lp:lp_dw_manager");
        waitText("slow2.bin " + Strings.get(802));
        Emulator.key(Emulator.DOWN);
        int focus = shown().focusIndex;
        Thread.sleep(2000);
        assertTrue(focus >= 0);
        assertEquals(focus, shown().focusIndex);
        taskMenu("slow2.bin", 0);
        waitText("slow2.bin " + Strings.get(803));
    }

    /** Follows a file link to the choice page, then its save link to the save form, and saves. */
    static void save(String path, String link) throws Exception {
        open(path);
        follow(link);
        waitText(Strings.get(110));
        follow("ext:add_dl/");
        waitText(Strings.get(599));
        Emulator.key(Emulator.SOFT_LEFT);
    }

    /** Presses a key a moment: headless, a quick press's late release would dismiss a message shown at once. */
    static void hold(int code) throws Exception {
        Emulator.display().keyPressed(code);
        Thread.sleep(300);
        Emulator.display().keyReleased(code);
        Emulator.settle();
    }

    /** Opens the file-name field in the native box, types text and takes it (editFieldOkCommand). */
    static void edit(String text) throws Exception {
        toggle("dwfn");
        ((javax.microedition.lcdui.TextBox) Emulator.current()).setString(text);
        Emulator.command(command("editFieldOkCommand"));
    }

    static javax.microedition.lcdui.Command command(String name) throws Exception {
        java.lang.reflect.Field f = BrowserCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return (javax.microedition.lcdui.Command) f.get(canvas);
    }

    /** Opens the options menu with the left soft key and picks the item with action id. */
    static void menu(int id) throws Exception {
        Emulator.key(Emulator.SOFT_LEFT);
        Menu menu = canvas.getMenu();
        assertTrue(menu != null && menu.visible);
        Emulator.choose(menu, id);
    }

    /** Moves the focus to the form field named name (or the icon with that action id) and presses fire on it. */
    static void toggle(String name) throws Exception {
        java.lang.reflect.Method m = Element.class.getDeclaredMethod("focused");
        m.setAccessible(true);
        for (int i = 0; i < 4; i++) {
            Emulator.key(Emulator.UP);
        }
        for (int i = 0; i < 10; i++) {
            Object e = m.invoke(canvas.getActivePage().getRootElement());
            if (e != null && (name.equals(((Entry) e).name) || name.equals("icon" + ((Entry) e).action))) {
                Emulator.key(Emulator.FIRE);
                return;
            }
            Emulator.key(Emulator.DOWN);
        }
        fail("no field " + name);
    }

    @Test
    public void extDownloadLinks() throws Exception {
        save("/dw.html", "ext:uc_dw:");
        waitFile("u.bin", 3000);
        open("/dw.html");
        follow("ext:dwo_new:");
        waitFile("n.bin", 3000);
        // A batch: nothing chosen gives the message, one chosen is saved.
        open("/batch.html");
        follow("ext:uc_dw_batch:");
        waitText("b2.bin");
        toggle("file0");
        toggle("file1");
        Emulator.key(Emulator.SOFT_LEFT);
        waitAlert(Strings.get(391));
        toggle("file0");
        Emulator.key(Emulator.SOFT_LEFT);
        waitFile("b1.bin", 3000);
        assertFalse(new File(root, "b2.bin").exists());
    }

    @Test
    public void platformBrowserDownloadAsksThenHandsOn() throws Exception {
        open("/dw.html");
        follow("ext:dwbywap:");
        waitText(Strings.get(412));
        platform.removeAllElements();
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return platform.contains(base + "/w.bin");
            }
        }, 5000);
    }

    @Test
    public void skinAndJavaAppDownloads() throws Exception {
        // A skin is queued at once, and once it is in, a second one is too.
        open("/s.uct.html");
        follow(base + "/s.uct");
        waitAlert(Strings.get(54));
        waitFile("s.uct", 3000);
        // following it again queues nothing (the file is there) and leaves the next skin free
        open("/s.uct.html");
        follow(base + "/s.uct");
        open("/s2.uct.html");
        follow(base + "/s2.uct");
        waitFile("s2.uct", 3000);
        // The download manager's Install uses the second skin as theme 4, after the three built-in ones.
        canvas.displayUrl("ext:lp:lp_dw_manager");
        waitText("s2.uct");
        taskMenu("s2.uct", 4);
        assertEquals(4, Constants.themeIndex);
        // A Java application descriptor, served as one, goes to the gateway's choice page (t:wsr).
        open("/app.jad.html");
        follow(base + "/app.jad");
        waitText(Strings.get(106));
        follow("ext:add_dl/");
        waitText(Strings.get(599));
        Emulator.key(Emulator.SOFT_LEFT);
        waitFile("app.jad", 3000);
    }

    @Test
    public void typedUrlIsDownloaded() throws Exception {
        // Options menu > Help > action 7; the choice page opens in a new window and shows.
        open("/f.bin.html");
        menu(7);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() instanceof javax.microedition.lcdui.TextBox;
            }
        }, 5000);
        ((javax.microedition.lcdui.TextBox) Emulator.current()).setString(base + "/t.bin");
        Emulator.command(command("downloadOkCommand"));
        waitText(Strings.get(110));
        follow("ext:add_dl/");
        waitText(Strings.get(599));
        Emulator.key(Emulator.SOFT_LEFT);
        waitFile("t.bin", 3000);
    }

    @Test
    public void pageIsSavedAsUhtml() throws Exception {
        open("/f.bin.html");
        menu(5);
        waitText(Strings.get(599));
        // An empty name is refused.
        edit("");
        Emulator.key(Emulator.SOFT_LEFT);
        waitAlert(Strings.get(612));
        edit("T_f.bin");
        Emulator.key(Emulator.SOFT_LEFT);
        waitAlert(Strings.get(611));
        File f = new File(root, "T_f.bin.uhtml");
        assertTrue(f.length() > 0);
        // Saved, the form closes; the same name again is refused and the form stays.
        assertEquals(0, canvas.pageHistory.size());
        menu(5);
        waitText(Strings.get(599));
        edit("T_f.bin");
        hold(Emulator.SOFT_LEFT);
        waitAlert(Strings.get(606));
        assertEquals(1, canvas.pageHistory.size());
        Emulator.key(Emulator.SOFT_RIGHT);
        // The saved page is listed once in the download manager, where Open shows it again.
        canvas.displayUrl("ext:lp:lp_dw_manager");
        waitText("T_f.bin.uhtml");
        assertEquals(text().indexOf("T_f.bin.uhtml"), text().lastIndexOf("T_f.bin.uhtml"));
        taskMenu("T_f.bin.uhtml", 4);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.pageHistory.size() > 0 && "Get file".equals(text().trim());
            }
        }, 5000);
    }
}

package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the real MIDlet inside MicroEmulator without a screen and presses its keys.
 */
public class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean started;
    /** The kind of the loading screen seen while starting, -1 when none showed. */
    public static int loadingKind = -1;

    /** Starts the MIDlet once per test JVM and waits for the browser canvas. */
    public static synchronized WebClient start() throws Exception {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            // Record stores and the JSR-75 root live under a home of this run's own; a restart reuses it.
            if (System.getProperty("emulator.home") == null) {
                File home = File.createTempFile("emu", "");
                home.delete();
                System.setProperty("emulator.home", home.getPath());
            }
            System.setProperty("user.home", System.getProperty("emulator.home"));
            new File(System.getProperty("emulator.home"), ".microemulator/filesystem/root1").mkdirs();
            Thread t = new Thread() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
                        "--impl", "org.microemu.cldc.file.FileSystem",
                        "--propertiesjad", "target/WebClient.jad", "cn.uc.application.app.WebClient"});
                }
            };
            t.setDaemon(true);
            t.start();
            Thread watch = new Thread() {
                public void run() {
                    long end = System.currentTimeMillis() + 20000;
                    while (loadingKind < 0 && System.currentTimeMillis() < end) {
                        LoadingScreen screen = WebClient.instance == null ? null : WebClient.instance.loadingScreen;
                        loadingKind = screen == null ? -1 : screen.kind;
                        Thread.yield();
                    }
                }
            };
            watch.setDaemon(true);
            watch.start();
        }
        waitFor(new Condition() {
            public boolean holds() {
                return WebClient.browserCanvas != null && current() == WebClient.browserCanvas;
            }
        }, 20000);
        return WebClient.instance;
    }

    /**
     * Starts the MIDlet again in a new JVM on the same record stores and files, and returns what the
     * static method probe.method() answers there once the browser canvas shows.
     */
    public static String restart(Class probe, String method) throws Exception {
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
                "-Demulator.home=" + System.getProperty("emulator.home"), Emulator.class.getName(),
                probe.getName(), method).redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        String line, result = null;
        while ((line = r.readLine()) != null) {
            if (line.startsWith("RESULT:")) {
                result = line.substring(7);
            }
        }
        p.waitFor();
        return result;
    }

    public static void main(String[] args) {
        try {
            start();
            System.out.println("RESULT:" + Class.forName(args[0]).getMethod(args[1]).invoke(null));
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            System.exit(0);
        }
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(Condition c, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + ms + " ms; current screen " + current());
            }
            Thread.sleep(20);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display() == null ? null : display().getCurrent();
    }

    /** Presses and releases a key as the device's keypad does. */
    public static void key(int code) throws InterruptedException {
        display().keyPressed(code);
        display().keyReleased(code);
        settle();
    }

    /** Picks a command of the current screen, as a soft key does. */
    public static void command(Command c) throws InterruptedException {
        display().commandAction(c, current());
        settle();
    }

    public static void settle() throws InterruptedException {
        Thread.sleep(150);
        display().serviceRepaints();
    }

    /** The index in menu of the item with this action id, or of the submenu that holds it. */
    static int indexOf(Menu menu, int id) {
        for (int i = 0; i < menu.items.size(); i++) {
            Object[] item = (Object[]) menu.items.elementAt(i);
            if (item[3] == null ? ((Integer) item[1]).intValue() == id : indexOf((Menu) item[3], id) >= 0) {
                return i;
            }
        }
        return -1;
    }

    /** Moves down to the item with this id in the open menu (or the submenu holding it) and fires it, until the item runs. */
    static void choose(Menu menu, int id) throws Exception {
        while (menu.visible) {
            Menu m = menu.focused;
            int i = indexOf(m, id);
            assertTrue("no item " + id, i >= 0);
            while (m.selected != i) {
                Emulator.key(Emulator.DOWN);
            }
            Emulator.key(Emulator.FIRE);
            if (((Object[]) m.items.elementAt(i))[3] == null) {
                break;
            }
        }
    }

    /** Picks the item id of the open menu (or of one of its submenus) by keys. */
    static void pick(int id) throws Exception {
        java.lang.reflect.Field f = Menu.class.getDeclaredField("opened");
        f.setAccessible(true);
        Vector open = (Vector) f.get(null);
        Menu m = null;
        for (int i = 0; i < open.size(); i++) {
            if (((Menu) open.elementAt(i)).visible) {
                m = ((Menu) open.elementAt(i)).focused;
            }
        }
        assertNotNull("no menu open", m);
        for (int i = 0; i < m.items.size(); i++) {
            Object[] item = (Object[]) m.items.elementAt(i);
            if (((Integer) item[1]).intValue() == id || item[3] != null && has((Menu) item[3], id)) {
                for (int n = 0; m.selected != i && n < 30; n++) {
                    Emulator.key(Emulator.DOWN);
                }
                Emulator.key(Emulator.FIRE);
                if (((Integer) item[1]).intValue() != id) {
                    pick(id);
                }
                return;
            }
        }
        fail("no menu item " + id);
    }

    static boolean has(Menu m, int id) {
        for (int i = 0; i < m.items.size(); i++) {
            Object[] item = (Object[]) m.items.elementAt(i);
            if (((Integer) item[1]).intValue() == id || item[3] != null && has((Menu) item[3], id)) {
                return true;
            }
        }
        return false;
    }
}

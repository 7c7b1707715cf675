package unnamed;

import cn.uc.application.app.WebClient;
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

    /** Starts the MIDlet once per test JVM and waits for the browser canvas. */
    public static synchronized WebClient start() throws Exception {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            Thread t = new Thread() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                        "--impl", "org.microemu.cldc.file.FileSystem",
                        "--propertiesjad", "target/WebClient.jad", "cn.uc.application.app.WebClient"});
                }
            };
            t.setDaemon(true);
            t.start();
        }
        waitFor(new Condition() {
            public boolean holds() {
                return WebClient.browserCanvas != null && current() == WebClient.browserCanvas;
            }
        }, 20000);
        return WebClient.instance;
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
            Thread.sleep(50);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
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
}

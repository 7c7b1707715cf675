package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import teldetec.microedition.lcdui.Canvas;
import teldetec.microedition.lcdui.CaptureConfig;

/**
 * X1 and X2: the screenshot tool's capture key and settings form, pressed on the browser canvas.
 * The JAD sets the capture key '[' (91) and the settings key ']' (93).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreenshotTest {
    static final String PREFIX = "file:///root1/WebClient\u622a\u56fe_";

    static File shot(int n) {
        return new File(System.getProperty("emulator.home"), ".microemulator/filesystem/root1/WebClient\u622a\u56fe_" + n + ".png");
    }

    /** Settings as the probe sees them after a restart. */
    public static String values() {
        return Canvas.captureKey + "," + Canvas.settingsKey + "," + Canvas.wait + "," + CaptureConfig.compressLevel + "," + CaptureConfig.prefix;
    }

    static Command command(int type) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector v = (Vector) m.invoke(Emulator.current());
        for (int i = 0; i < v.size(); i++) {
            if (((Command) v.elementAt(i)).getCommandType() == type) {
                return (Command) v.elementAt(i);
            }
        }
        return null;
    }

    static Form openSettings() throws Exception {
        Emulator.key(93);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() instanceof Form;
            }
        }, 5000);
        return (Form) Emulator.current();
    }

    static void fill(Form form, String[] values) {
        for (int i = 0; i < values.length; i++) {
            ((TextField) form.get(i)).setString(values[i]);
        }
    }

    static void waitForFile(final File f, long ms) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return f.length() > 0;
            }
        }, ms);
        Thread.sleep(200);
    }

    @Test
    public void x1CaptureKeyWritesPngsOfTheScreen() throws Exception {
        Emulator.start();
        // no saved record: the defaults come from the app properties
        assertEquals("91,93,0,1," + PREFIX, values());
        BrowserCanvas canvas = WebClient.browserCanvas;
        Emulator.key(91);
        waitForFile(shot(1), 10000);
        assertSame(canvas, Emulator.current());
        BufferedImage png = ImageIO.read(shot(1));
        int w = canvas.getWidth(), h = canvas.getHeight();
        assertEquals(w, png.getWidth());
        assertEquals(h, png.getHeight());
        Image screen = Image.createImage(w, h);
        Emulator.display().paint(screen.getGraphics());
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, 0, 0, w, h);
        int same = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == (png.getRGB(i % w, i / w) & 0xFFFFFF)) {
                same++;
            }
        }
        assertTrue("pixels equal: " + same + " of " + rgb.length, same > rgb.length * 9 / 10);
        // a second press writes a second file
        Emulator.key(91);
        waitForFile(shot(2), 10000);
        assertNotNull(ImageIO.read(shot(2)));
    }

    @Test
    public void x2SettingsKeyOpensTheFormAndOkSavesIt() throws Exception {
        Emulator.start();
        BrowserCanvas canvas = WebClient.browserCanvas;
        Form form = openSettings();
        assertEquals(PREFIX, ((TextField) form.get(0)).getString());
        assertEquals("91", ((TextField) form.get(1)).getString());
        assertEquals("93", ((TextField) form.get(2)).getString());
        // Cancel keeps the old values
        fill(form, new String[] {"file:///root1/x_", "55", "56", "9", "9"});
        Emulator.command(command(Command.CANCEL));
        assertSame(canvas, Emulator.current());
        assertEquals("91,93,0,1," + PREFIX, values());
        // the third command toggles full screen and goes back to the canvas
        int height = canvas.getHeight();
        openSettings();
        Emulator.command(command(Command.HELP));
        assertSame(canvas, Emulator.current());
        assertTrue(canvas.getHeight() != height);
        openSettings();
        Emulator.command(command(Command.HELP));
        assertEquals(height, canvas.getHeight());
        // an empty key value saves nothing: the form stays and nothing changes
        form = openSettings();
        fill(form, new String[] {"file:///root1/x_", "", "56", "9", "9"});
        Emulator.command(command(Command.OK));
        assertSame(form, Emulator.current());
        assertEquals("91,93,0,1," + PREFIX, values());
        assertEquals(0, RecordStore.listRecordStores() == null ? 0
                : java.util.Arrays.asList(RecordStore.listRecordStores()).indexOf("agrj_jie") + 1);
        // OK saves: new keys, a 1.5 s interval and level 0 (stored deflate blocks)
        fill(form, new String[] {"file:///root1/x_", "55", "57", "1500", "0"});
        Emulator.command(command(Command.OK));
        assertSame(canvas, Emulator.current());
        assertEquals("55,57,1500,0,file:///root1/x_", values());
        assertEquals("55,57,1500,0,file:///root1/x_", Emulator.restart(ScreenshotTest.class, "values"));
        // the new capture key waits the interval before it writes the picture
        File f = new File(shot(1).getParentFile(), "x_3.png"); // the count goes on over the run
        Emulator.key(55);
        Thread.sleep(700);
        assertFalse(f.exists());
        waitForFile(f, 10000);
        assertEquals(canvas.getWidth(), ImageIO.read(f).getWidth());
        // the old capture key is an ordinary key again
        Emulator.key(91);
        Thread.sleep(1000);
        assertFalse(shot(3).exists());
    }
}

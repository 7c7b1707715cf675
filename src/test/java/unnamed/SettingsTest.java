package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest {
    static BrowserCanvas c;

    @BeforeClass
    public static void setUp() throws Exception {
        Emulator.start();
        c = WebClient.browserCanvas;
    }

    static void shot(String name) throws Exception {
        Displayable d = Emulator.current();
        Image im = Image.createImage(d.getWidth(), d.getHeight());
        Emulator.display().paint(im.getGraphics());
        int[] rgb = new int[d.getWidth() * d.getHeight()];
        im.getRGB(rgb, 0, d.getWidth(), 0, 0, d.getWidth(), d.getHeight());
        BufferedImage b = new BufferedImage(d.getWidth(), d.getHeight(), BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, d.getWidth(), d.getHeight(), rgb, 0, d.getWidth());
        ImageIO.write(b, "png", new java.io.File("/tmp/s8/" + name + ".png"));
    }

    static void menu(int id) throws Exception {
        Emulator.key(Emulator.SOFT_LEFT);
        Menu root = c.getMenu();
        assertTrue(root != null && root.visible);
        WindowsTest.choose(root, id);
    }

    @Test
    public void explore() throws Exception {
        shot("a0");
        menu(101);
        shot("a1");
        Element e = c.getActivePage().getRootElement();
        System.out.println("HUB " + e.getUrl() + " " + e.title + " focus=" + e.focusIndex);
        Emulator.key(Emulator.FIRE);
        shot("a2");
        e = c.getActivePage().getRootElement();
        System.out.println("PAGE " + e.getUrl() + " " + e.title + " focus=" + e.focusIndex);
        for (int i = 0; i < 4; i++) { Emulator.key(Emulator.DOWN); shot("a3" + i); }
        Emulator.key(Emulator.FIRE);
        shot("a4");
    }
}

/*
 * Adds screenshots to an LCDUI canvas. The capture key starts a thread that paints the current
 * frame off screen and saves it as a PNG file, the settings key opens the screenshot settings, and
 * every other key goes to the subclass through onKeyEvent. The key values and the delay are
 * static, so all canvases share them; the file prefix and compression level come from
 * CaptureConfig.
 */
package teldetec.microedition.lcdui;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * 可截屏的画布：截屏键把当前画面存成 PNG 文件，设置键打开截屏设置。其余按键交给 onKeyEvent
 * （状态 0 按下、1 重复、2 松开）。
 */
public abstract class Canvas extends javax.microedition.lcdui.Canvas implements Runnable
{
    public static int captureKey;       // 截屏键值
    public static int settingsKey;      // 设置键值
    public static long wait;            // 按键到截屏的间隔（毫秒）
    private static int shots = 0;       // 本次运行已保存的张数

    public abstract void onKeyEvent(int keyCode, int state);

    protected void keyPressed(int keyCode)
    {
        if (keyCode == captureKey)
        {
            new Thread(this).start();
        }
        else if (keyCode == settingsKey)
        {
            new ScreenshotSettings(this);
        }
        else
        {
            onKeyEvent(keyCode, 0);
        }
    }

    protected void keyRepeated(int keyCode)
    {
        // Repeats and releases of the two reserved keys are swallowed too, so the subclass never
        // gets only part of a press it was not given.
        if (keyCode != captureKey && keyCode != settingsKey)
        {
            onKeyEvent(keyCode, 1);
        }
    }

    protected void keyReleased(int keyCode)
    {
        if (keyCode != captureKey && keyCode != settingsKey)
        {
            onKeyEvent(keyCode, 2);
        }
    }

    /**
     * 截屏线程：等待间隔时间后把画面画进图片，按 CaptureConfig 的级别编码并写到 prefix + 序号 + ".png"。
     */
    public void run()
    {
        FileConnection file = null;
        try
        {
            if (wait > 0)
            {
                Thread.sleep(wait);
            }
            int w = super.getWidth();
            int h = super.getHeight();
            Image image = Image.createImage(w, h);
            paint(image.getGraphics());
            int[] rgb = new int[w * h];
            image.getRGB(rgb, 0, w, 0, 0, w, h);
            // Each buffer is dropped once it is used, so it can be collected while the next large
            // one is built.
            image = null;
            byte[] png = CaptureConfig.toPng(rgb, w, h);
            rgb = null;
            String name;
            // Takes the next number until no file of that name exists, closing the previous
            // probe's connection each time; e.g. with shots at 0 and prefix1.png already present,
            // it creates prefix2.png.
            do
            {
                name = CaptureConfig.prefix + (++shots) + ".png";
                if (file != null)
                {
                    file.close();
                }
                file = (FileConnection) Connector.open(name, Connector.READ_WRITE);
            }
            while (file.exists());
            file.create();
            OutputStream out = file.openOutputStream();
            out.write(png);
            out.close();
            System.out.println("screenshot: " + name);
        }
        catch (Throwable e)
        {
            System.out.println("screenshot failed: " + e);
        }
        finally
        {
            try
            {
                if (file != null)
                {
                    file.close();
                }
            }
            catch (Throwable e)
            {
            }
        }
    }
}

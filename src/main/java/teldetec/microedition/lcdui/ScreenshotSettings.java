/*
 * Builds a capture settings form pre-filled from the static fields of Canvas and CaptureConfig,
 * and shows it as soon as it is constructed. load() fills those same statics at startup, from
 * record 1 of the "agrj_jie" store or, failing that, from application properties. commandAction
 * parses the fields back into the statics and writes them as one record in the layout that load()
 * reads, so the two must stay in step.
 */
package teldetec.microedition.lcdui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * 配置界面。
 */
final class ScreenshotSettings extends Form implements CommandListener 
{
    private TextField pathField;
    private TextField captureKeyField;
    private TextField setKeyField;
    private TextField compressField;
    private TextField intervalField;
    private Canvas canvas;
    /**
     * Static, so the flag survives between forms; it starts true, so the first full-screen toggle
     * requests normal mode.
     */
    private static boolean fullScreen = true;

    ScreenshotSettings(Canvas canvas) 
    {
        super("截屏设置");
        // Each field shows the current static value, so the form opens with whatever load() or the
        // last save set.
        append(pathField = new TextField("保存路径及文件前缀：", CaptureConfig.prefix, 4096, TextField.ANY));
        append(captureKeyField = new TextField("截屏键值：", String.valueOf(Canvas.captureKey), 20, TextField.NUMERIC));
        append(setKeyField = new TextField("设置键值：", String.valueOf(Canvas.settingsKey), 20, TextField.NUMERIC));
        append(intervalField = new TextField("间隔时间：", String.valueOf(Canvas.wait), 10, TextField.NUMERIC));
        // A maximum size of 1 allows one digit, so the level stays within 0 to 9 and fits the
        // single byte it is saved in.
        append(compressField = new TextField("压缩级别：", String.valueOf(CaptureConfig.compressLevel), 1, TextField.NUMERIC));
        addCommand(new Command("保存", Command.OK, 1));
        addCommand(new Command("取消", Command.CANCEL, 1));
        addCommand(new Command("全屏切换", Command.HELP, 1));
        setCommandListener(this);
        this.canvas = canvas;
        // The constructor puts the form on screen itself; callers only construct it.
        MIDhack.midletDisplay.setCurrent(this);
    }

    /**
     * Opening with false throws if the store does not exist, and a record shorter than 13 bytes
     * throws in readInt or the String constructor; either sends control to the property fallback.
     */
    public static void load() 
    {
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore("agrj_jie", false);
            byte[] b = recordStore.getRecord(1);
            Canvas.captureKey = readInt(b, 0);
            Canvas.settingsKey = readInt(b, 4);
            Canvas.wait = readInt(b, 8);
            CaptureConfig.compressLevel = b[12];
            CaptureConfig.prefix = new String(b, 13, b.length - 13, "utf-8");
        }
        catch (Throwable e)
        {
            try 
            {
                CaptureConfig.compressLevel = 1;
                // Properties are parsed in this order, so a missing or non-numeric one stops the
                // rest and leaves them unchanged; compressLevel is already reset to 1.
                Canvas.captureKey = Integer.parseInt(MIDhack.midlet.getAppProperty("jiejie"));
                Canvas.settingsKey = Integer.parseInt(MIDhack.midlet.getAppProperty("jieset"));
                Canvas.wait = Integer.parseInt(MIDhack.midlet.getAppProperty("jietime"));
                String dir = MIDhack.midlet.getAppProperty("MIDlet-1");
                // Only the text before the first comma is kept: with MIDlet-1 "Game,/i.png,Main"
                // and jiedir "pics/", the prefix becomes "pics/Game截图_".
                dir = dir.substring(0, dir.indexOf(','));
                CaptureConfig.prefix = MIDhack.midlet.getAppProperty("jiedir") + dir + "截图_";
            }
            catch (Throwable e2)
            {
            }
        }
        finally
        {
            // A store that opened but held no valid record is closed as well.
            try
            {
                if (recordStore != null)
                {
                    recordStore.closeRecordStore();
                }
            }
            catch (Throwable e)
            {
            }
        }
        System.out.println(Canvas.captureKey + "  " + Canvas.settingsKey + "  " + CaptureConfig.prefix);
    }

    /**
     * Big-endian: 0x12345678 is stored as 12 34 56 78 at loc to loc+3.
     */
    private static void writeInt(int i, byte[] dst, int loc) 
    {
        dst[loc++] = (byte) (i >> 24);
        dst[loc++] = (byte) (i >> 16);
        dst[loc++] = (byte) (i >> 8);
        dst[loc] = (byte) i;
    }

    /**
     * Masking with 0xFF keeps each byte unsigned, so a stored 0xFF adds 255 rather than -1; bytes
     * 00 00 01 02 give 258.
     */
    private static int readInt(byte[] src, int loc) 
    {
        return ((src[loc++] & 0xFF) << 24)
                | ((src[loc++] & 0xFF) << 16)
                | ((src[loc++] & 0xFF) << 8)
                | (src[loc] & 0xFF);
    }

    public final void commandAction(Command c, Displayable s) 
    {
        // Every command but a save that fails leads back to the canvas; cancel leaves the saved
        // settings and the statics as they were.
        int type = c.getCommandType();
        if (type == Command.OK) 
        {
            try 
            {
                // Every field is read before the store is opened, so an empty or non-numeric one
                // throws before anything is saved and leaves no store open.
                Canvas.captureKey = Integer.parseInt(captureKeyField.getString());
                Canvas.settingsKey = Integer.parseInt(setKeyField.getString());
                Canvas.wait = Integer.parseInt(intervalField.getString());
                CaptureConfig.compressLevel = Integer.parseInt(compressField.getString());
                CaptureConfig.prefix = pathField.getString();
                RecordStore recordStore = RecordStore.openRecordStore("agrj_jie", true);
                // Record layout: capture key, settings key, interval (4 bytes each), compress level (1 byte), UTF-8 path prefix
                byte[] bytes = pathField.getString().getBytes("utf-8");
                byte[] b = new byte[13 + bytes.length];
                System.arraycopy(bytes, 0, b, 13, bytes.length);
                writeInt(Canvas.captureKey, b, 0);
                writeInt(Canvas.settingsKey, b, 4);
                // The cast narrows the interval so it fits the four-byte slot that load() reads
                // back.
                writeInt((int) Canvas.wait, b, 8);
                b[12] = (byte) CaptureConfig.compressLevel;
                // Only record 1 is used: a fresh store's first added record gets id 1, and later
                // saves overwrite it.
                if (recordStore.getNumRecords() > 0) 
                {
                    recordStore.setRecord(1, b, 0, b.length);
                }
                else 
                {
                    recordStore.addRecord(b, 0, b.length);
                }
                recordStore.closeRecordStore();
            } 
            catch (Throwable e) 
            {
                // Nothing was saved: the form stays, so the user can mend the fields or cancel.
                return;
            }
        }
        else if (type == Command.HELP) 
        {
            // The toggled flag is stored and applied to the canvas in one step.
            canvas.setFullScreenMode(fullScreen = !fullScreen);
        }//end if
        pathField = null;
        captureKeyField = null;
        setKeyField = null;
        compressField = null;
        MIDhack.midletDisplay.setCurrent(canvas);
    }
}

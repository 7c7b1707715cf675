/*
 * Base MIDlet that stores itself and its Display in static fields for the screenshot tool, then
 * loads the screenshot settings.
 */
package teldetec.microedition.lcdui;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 截屏工具的 MIDlet 基类：记下 MIDlet 与其 Display，并在启动时读取截屏设置。
 */
public abstract class MIDhack extends MIDlet
{
    public static MIDlet midlet;
    public static Display midletDisplay;

    public MIDhack()
    {
        midlet = this;
        midletDisplay = Display.getDisplay(this);
        ScreenshotSettings.load();
    }
}

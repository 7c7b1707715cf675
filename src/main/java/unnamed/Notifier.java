/*
 * Passes a canvas event on: kind 2 marks every page in the canvas's entries dirty, and any kind
 * then asks for a repaint. Nothing happens before the canvas exists.
 */
package unnamed;

import cn.uc.application.app.WebClient;

/**
 * 画布事件通知：kind 2 为主题颜色改变，所有窗口标记重画。
 */
public final class Notifier
{
    public static void post(int kind, Object data)
    {
        BrowserCanvas canvas = WebClient.browserCanvas;
        if (canvas == null)
        {
            return;
        }
        if (kind == 2)
        {
            for (int i = 0; i < canvas.entries.size(); ++i)
            {
                ((Page) canvas.entries.elementAt(i)).dirty = true;
            }
        }
        canvas.requestRepaint(2359418);
    }
}

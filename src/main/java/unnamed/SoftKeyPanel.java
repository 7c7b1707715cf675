/*
 * Two public soft-key Dialog slots, null until a caller fills them, and a refresh that asks the
 * browser canvas to repaint.
 */
package unnamed;

import cn.uc.application.app.WebClient;

/**
 * 带自己软键的面板（页面上的弹出框、元素的软键提供者）：左右软键与刷新。
 */
public class SoftKeyPanel
{
    public Dialog leftKey = null;
    public Dialog rightKey = null;

    /** 软键换上后重画面板。 */
    public void refresh()
    {
        WebClient.browserCanvas.requestRepaint(2359418);
    }
}

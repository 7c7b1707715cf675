/*
 * Tracks the one key currently held, with its raw and mapped codes, its state and its press time,
 * and paints a black screen that shows them while a key is held. The first handleKey records each
 * event; the second clears the held key once the canvas has handled a release. While suppressed is
 * set, events are dropped until a release arrives; that release clears the flag and is dropped as
 * well.
 */
package unnamed;

import cn.uc.application.app.WebClient;

/**
 * 原始按键：记下当前按住的键（状态 0 按下、1 重复、2 松开）与按下时刻；
 * suppressed 时吞掉下一次松开。画布标志位 2 时由它画屏（显示按住的键）。
 */
public final class KeyEventDispatcher
{
    private static KeyEventDispatcher instance = null;
    public static boolean suppressed = false;
    private int rawKey = 0;
    private int keyCode = 0;
    /**
     * 2 means no key is held.
     */
    private int state = 2;
    private long pressTime = 0;

    public static KeyEventDispatcher getInstance()
    {
        if (instance == null)
        {
            instance = new KeyEventDispatcher();
        }
        return instance;
    }

    public static void reset()
    {
        KeyEventDispatcher d = getInstance();
        d.rawKey = 0;
        d.keyCode = 0;
        d.state = 2;
    }

    public final void handleKey(int state, int rawKey, int keyCode)
    {
        if (suppressed)
        {
            if (state == 2)
            {
                suppressed = false;
            }
            return;
        }
        if (state == 0)
        {
            // Only a press resets the time, so repeats show the time since the original press.
            pressTime = System.currentTimeMillis();
        }
        this.state = state;
        this.rawKey = rawKey;
        this.keyCode = keyCode;
    }

    /** 画布处理完一个键：松开时清掉按住的键。 */
    public final void handleKey(Object target, int state)
    {
        if (state == 2)
        {
            this.state = 2;
            this.rawKey = 0;
            this.keyCode = 0;
        }
    }

    public final void render(Graphics2 g)
    {
        BrowserCanvas canvas = WebClient.browserCanvas;
        g.setColor(0x000000);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        if (state != 2)
        {
            g.setColor(0xFFFFFF);
            // The held time is computed at paint time, so the figure advances only as the screen
            // is repainted.
            g.drawString(rawKey + " / " + keyCode + " " + (System.currentTimeMillis() - pressTime) + "ms", 4, 4);
        }
    }
}

/*
 * Base canvas that can turn its picture a quarter turn. paint draws into an off-screen image of
 * the turned size and rotates it onto the screen, and pointer maps touches back into turned
 * coordinates. getWidth and getHeight report the turned size, except when the platform's paint
 * thread asks from outside drawing and event handling, which the static inside counter and host
 * thread track. Repaint requests always cover the whole physical screen. Keys reach subclasses
 * through handleKeyEvent, and touches reach them through handlePointer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 画布基类（BrowserCanvas 与 LoadingScreen 的父类）：重绘请求队列与绘制、按键的转发。
 * requestRepaint 把标志位并入 redrawFlags 并请求重绘；子类在 drawScreen 中读取并清除它们。
 * 按键换成内部键值（KeyCodes.toAction）后以 handleKeyEvent(键值, 状态) 交给子类：0 按下，1 重复，
 * 2 松开。
 */
public abstract class BasePage extends teldetec.microedition.lcdui.Canvas
{
    public int redrawFlags = 0;                 // 待重绘的区域标志
    public int rotation = 0;                    // 旋转：0 正常，1 向左，3 向右（四分之一圈数）
    private Image rotated = null;               // 旋转时先画到这里
    private static Thread host = null;          // 绘制与按键所在的线程：宿主在其上绘制前后查画布大小
    private static int inside = 0;              // 该线程上正在运行的本画布绘制、按键与触点处理

    /** 画一帧。 */
    public abstract void drawScreen(Graphics2 g);

    protected final void paint(Graphics g)
    {
        // Records the thread the platform paints on, so hostAsks can pick out the platform's own
        // size queries.
        host = Thread.currentThread();
        if (rotation == 0)
        {
            drawScreen(new Graphics2(g));
            return;
        }
        // While inside is raised, getWidth and getHeight give the turned size; e.g. a 240×320
        // screen with rotation 1 gives a 320×240 image, which TRANS_ROT270 turns back onto the
        // screen.
        inside++;
        int w = getWidth();
        int h = getHeight();
        try
        {
            // The off-screen image is reused while its size still fits, and rebuilt after
            // setRotation or a size change.
            if (rotated == null || rotated.getWidth() != w || rotated.getHeight() != h)
            {
                rotated = Image.createImage(w, h);
            }
            drawScreen(new Graphics2(rotated.getGraphics()));
        }
        finally
        {
            // The decrement sits in finally so that an exception in drawScreen cannot leave the
            // size queries stuck on the turned size.
            inside--;
        }
        g.drawRegion(rotated, 0, 0, w, h, rotation == 1 ? Sprite.TRANS_ROT270 : Sprite.TRANS_ROT90, 0, 0,
                Graphics.TOP | Graphics.LEFT);
    }

    /** 设旋转（0、1、3），之后的宽高与触点坐标都按旋转后的画面算。 */
    public final void setRotation(int quarterTurns)
    {
        rotation = quarterTurns;
        // Drops the cached image, whose size no longer fits.
        rotated = null;
        requestRepaint(2359418);
    }

    public int getWidth()
    {
        // With rotation 1 or 3 the sides swap, except when the platform's paint thread asks
        // outside drawing and event handling.
        return rotation == 0 || hostAsks() ? super.getWidth() : super.getHeight();
    }

    public int getHeight()
    {
        return rotation == 0 || hostAsks() ? super.getHeight() : super.getWidth();
    }

    /**
     * 宿主在绘制前后按画布大小决定画在哪里（大小不是整屏时画到非全屏的位置），所以告诉它屏幕的大小；
     * 本程序自己的绘制、按键与触点处理和其他线程得到旋转后的大小。
     */
    private static boolean hostAsks()
    {
        // inside is a static count that paint, onKeyEvent and pointer raise and lower, so nested
        // calls stay counted.
        return inside == 0 && Thread.currentThread() == host;
    }

    public final void requestRepaint(int flags)
    {
        redrawFlags |= flags;
        repaint(0, 0, super.getWidth(), super.getHeight());   // the whole screen, turned or not
    }

    /** 有待处理的重绘时立即完成它。 */
    public final void flushRepaint()
    {
        if (redrawFlags != 0)
        {
            repaint(0, 0, super.getWidth(), super.getHeight());   // the whole screen, turned or not
            // serviceRepaints paints the pending frame before returning.
            serviceRepaints();
        }
    }

    /** 一帧或一次按键处理结束：期间又有重绘请求时排下一帧。 */
    public final void endFrame()
    {
        if (redrawFlags != 0)
        {
            repaint(0, 0, super.getWidth(), super.getHeight());   // the whole screen, turned or not
        }
    }

    public final void onKeyEvent(int keyCode, int state)
    {
        inside++;
        try
        {
            // Raw key codes are mapped to internal values before the subclass sees them.
            handleKeyEvent(KeyCodes.toAction(keyCode), state);
        }
        finally
        {
            inside--;
        }
    }

    public void handleKeyEvent(int keyCode, int state)
    {
        // By default only presses act; repeats and releases are ignored.
        if (state == 0)
        {
            onKey(keyCode);
        }
    }

    protected void pointerPressed(int x, int y)
    {
        pointer(x, y, 0);
    }

    protected void pointerDragged(int x, int y)
    {
        pointer(x, y, 1);
    }

    protected void pointerReleased(int x, int y)
    {
        pointer(x, y, 2);
    }

    /** 屏幕坐标换成旋转后画面的坐标。 */
    private void pointer(int x, int y, int state)
    {
        inside++;
        try
        {
            if (rotation == 1)
            {
                // e.g. a 240×320 screen with rotation 1 has a turned width of 320, so a touch at
                // screen (0, 0) becomes (319, 0); with rotation 3 it becomes (0, 239).
                handlePointer(getWidth() - 1 - y, x, state);
            }
            else if (rotation == 3)
            {
                handlePointer(y, getHeight() - 1 - x, state);
            }
            else
            {
                handlePointer(x, y, state);
            }
        }
        finally
        {
            inside--;
        }
    }

    /**
     * 触点（0 按下，1 拖动，2 抬起），坐标已按旋转换算。浏览器画布先给小键盘，再给当前页面；子类可
     * 覆盖（菜单、按钮层、命令栏），最后再调用这里。
     */
    public void handlePointer(int x, int y, int state)
    {
        if (this instanceof BrowserCanvas)
        {
            BrowserCanvas canvas = (BrowserCanvas) this;
            // The cursor takes the event first; the page sees it only when there is no cursor or
            // the cursor did not consume it.
            if (!(canvas.cursor != null && canvas.cursor.pointer(x, y, state)) && canvas.getActivePage() != null)
            {
                canvas.getActivePage().pointer(x, y, state);
            }
        }
    }

    /** 按下一个键；默认只请求整屏重绘。 */
    public void onKey(int keyCode)
    {
        requestRepaint(2359418);
    }
}

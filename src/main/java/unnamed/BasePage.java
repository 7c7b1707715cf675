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

    /** 画一帧。 */
    public abstract void drawScreen(Graphics2 g);

    protected final void paint(Graphics g)
    {
        if (rotation == 0)
        {
            drawScreen(new Graphics2(g));
            return;
        }
        int w = getWidth();
        int h = getHeight();
        if (rotated == null || rotated.getWidth() != w || rotated.getHeight() != h)
        {
            rotated = Image.createImage(w, h);
        }
        drawScreen(new Graphics2(rotated.getGraphics()));
        g.drawRegion(rotated, 0, 0, w, h, rotation == 1 ? Sprite.TRANS_ROT270 : Sprite.TRANS_ROT90, 0, 0,
                Graphics.TOP | Graphics.LEFT);
    }

    /** 设旋转（0、1、3），之后的宽高与触点坐标都按旋转后的画面算。 */
    public final void setRotation(int quarterTurns)
    {
        rotation = quarterTurns;
        rotated = null;
        requestRepaint(2359418);
    }

    public int getWidth()
    {
        return rotation == 0 ? super.getWidth() : super.getHeight();
    }

    public int getHeight()
    {
        return rotation == 0 ? super.getHeight() : super.getWidth();
    }

    public final void requestRepaint(int flags)
    {
        redrawFlags |= flags;
        repaint();
    }

    /** 有待处理的重绘时立即完成它。 */
    public final void flushRepaint()
    {
        if (redrawFlags != 0)
        {
            repaint();
            serviceRepaints();
        }
    }

    /** 一帧或一次按键处理结束：期间又有重绘请求时排下一帧。 */
    public final void endFrame()
    {
        if (redrawFlags != 0)
        {
            repaint();
        }
    }

    public final void onKeyEvent(int keyCode, int state)
    {
        handleKeyEvent(KeyCodes.toAction(keyCode), state);
    }

    public void handleKeyEvent(int keyCode, int state)
    {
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
        if (rotation == 1)
        {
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

    /**
     * 触点（0 按下，1 拖动，2 抬起），坐标已按旋转换算。浏览器画布先给小键盘，再给当前页面；子类可
     * 覆盖（菜单、按钮层、命令栏），最后再调用这里。
     */
    public void handlePointer(int x, int y, int state)
    {
        if (this instanceof BrowserCanvas)
        {
            BrowserCanvas canvas = (BrowserCanvas) this;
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

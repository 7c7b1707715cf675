/*
 * Maps device key codes to the program's action codes and sorts keys into classes through static
 * helpers. The lazily created singleton holds a page and a one-element result array for the key
 * bar, and it can open a new window on its browser. toAction maps -1 to -5 to the Canvas up, down,
 * left, right and fire constants and leaves every other code unchanged, including the soft keys -6
 * and -7.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * 键值表：把设备键值换成程序内部的键值（方向 1 上、6 下、2 左、5 右，8 确定，-6/-7 左右软键，
 * 字符键保持原值），并判断键的类别。实例是状态三下显示在状态栏上方的按键条页面。
 */
public final class KeyCodes
{
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    private static KeyCodes instance;

    public Page page;                               // 按键条页面
    public BrowserCanvas browser;
    public int[] keyResult = new int[1];            // 按键条处理按键时的结果标志

    private KeyCodes(BrowserCanvas browser)
    {
        this.browser = browser;
        this.page = new Page(browser);
    }

    public static KeyCodes getInstance()
    {
        if (instance == null)
        {
            // Created on first use with the canvas singleton; later calls return the same
            // instance.
            instance = new KeyCodes(BrowserCanvas.getInstance());
        }
        return instance;
    }

    public static KeyCodes get()
    {
        return getInstance();
    }

    /** "ext:nw"：开一个新窗口并重画。 */
    public final void openNewWindow()
    {
        browser.newPage();
        browser.requestRepaint(2359418);
    }

    /** 设备键值 -> 内部键值；已是内部键值时原样返回。 */
    public static int toAction(int keyCode)
    {
        // Mapped codes are positive Canvas constants, so passing a result through again leaves it
        // unchanged; -2 becomes Canvas.DOWN, and KEY_NUM5 stays KEY_NUM5.
        switch (keyCode)
        {
            case -1:
                return Canvas.UP;
            case -2:
                return Canvas.DOWN;
            case -3:
                return Canvas.LEFT;
            case -4:
                return Canvas.RIGHT;
            case -5:
                return Canvas.FIRE;
            default:
                return keyCode;
        }
    }

    public static boolean isLeftSoftKey(int keyCode)
    {
        return keyCode == LEFT_SOFT;
    }

    public static boolean isRightSoftKey(int keyCode)
    {
        return keyCode == RIGHT_SOFT;
    }

    /** 左右软键与中间键（确定键 8）。 */
    public static boolean isSoftKey(int keyCode)
    {
        return isLeftSoftKey(keyCode) || isRightSoftKey(keyCode) || keyCode == Canvas.FIRE;
    }

    public static boolean isNumberKey(int keyCode)
    {
        // Relies on KEY_NUM0 through KEY_NUM9 being the consecutive codes of '0' through '9'.
        return keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9;
    }

    public static boolean isDirectionKey(int keyCode)
    {
        return keyCode == Canvas.UP || keyCode == Canvas.LEFT || keyCode == Canvas.RIGHT || keyCode == Canvas.DOWN;
    }

    /** '*' 与 '#'。 */
    public static boolean isFunctionKey(int keyCode)
    {
        return keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND;
    }

    /** 不产生字符的键：软键、方向键、确定键及其他负键值。 */
    public static boolean isSpecial(int keyCode)
    {
        // Any negative code counts, so unmapped device keys are included along with the soft keys
        // and the mapped direction and fire keys.
        return keyCode < 0 || isDirectionKey(keyCode) || keyCode == Canvas.FIRE;
    }
}

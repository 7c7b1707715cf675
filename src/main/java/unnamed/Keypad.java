/*
 * An on-screen 4x3 keypad drawn in the bottom four rows of the canvas. It opens only when an
 * instance exists and the mode is 0; most of its state is static, so it can be queried and reset
 * without the instance. A touch on a cell selects it and sends that character as a press, and the
 * matching release sends it again as a release. Keys go to the inline editor when it is active,
 * otherwise to the active page. While the keypad is open, fire maps to the last touched cell and
 * either soft key closes it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * 屏幕小键盘（触屏用）：4x3 的数字键格画在画布下部，点一格就把该键送给输入框或页面；打开时
 * 实体按键由它接住。模式（设置项 "34"）0 为按键，1 为指针。
 */
public final class Keypad
{
    private static final char[] CELLS = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'};

    public static boolean active = false;       // 小键盘显示中
    public static boolean armed = false;        // 用小键盘输入过，按实体数字键时提示取消
    public static boolean longPressed = false;  // 长按过数字键，下次按数字键时提示已清除
    private static byte mode = 0;
    private static boolean pressed = false;     // 正在按住某一格
    private static int selected = -1;           // 最近点中的格
    /**
     * Set by the constructor, so the most recently built keypad is the one isEnabled checks.
     */
    private static Keypad instance;
    private static Element target = null;      // 输入目标元素

    public Dialog leftKey;
    public Dialog rightKey;
    private BrowserCanvas canvas;
    private int width;
    private int height;

    public Keypad(BrowserCanvas canvas)
    {
        this.canvas = canvas;
        leftKey = new Dialog(Strings.get(325), (short) -116);
        rightKey = new Dialog(Strings.get(324), (short) -116);
        instance = this;
    }

    public static byte getMode()
    {
        return mode;
    }

    public static void setMode(int m)
    {
        mode = (byte) m;
    }

    /** 有小键盘且为按键模式时可用。 */
    public static boolean isEnabled()
    {
        return instance != null && mode == 0;
    }

    public static boolean isActive()
    {
        return active;
    }

    public static boolean isLocked()
    {
        return active;
    }

    public static boolean isPressed()
    {
        return pressed;
    }

    public static void hide()
    {
        active = false;
        pressed = false;
    }

    public static void reset()
    {
        hide();
        armed = false;
        longPressed = false;
        selected = -1;
    }

    /**
     * 内存回收时调用：1 记下输入目标元素（之后小键盘的键只交给显示它的页面），2 传 null 时收起小键盘并放掉目标。
     */
    public static void setState(int what, Object value)
    {
        if (what == 1)
        {
            target = value instanceof Element ? (Element) value : null;
        }
        else if (what == 2 && value == null)
        {
            reset();
            target = null;
        }
    }

    /** 小键盘打开时，确定键送出最近点中的格。 */
    public static int mapKey(int keyCode)
    {
        // After a touch on the fifth cell, fire becomes '5'; when the keypad is closed or no cell
        // has been touched, the code passes through.
        return active && keyCode == Canvas.FIRE && selected >= 0 ? CELLS[selected] : keyCode;
    }

    /** 实体数字键或 * #：说明有键盘可用。 */
    public static boolean matches(int keyCode)
    {
        return KeyCodes.isNumberKey(keyCode) || KeyCodes.isFunctionKey(keyCode);
    }

    /** 快捷行菜单里放一项“打开小键盘”（动作 -116）。 */
    public static void attach(Menu menu)
    {
        menu.addItem(Strings.get(429), -116);
    }

    /** 菜单动作执行后收起小键盘。 */
    public static void onMenuAction(byte action)
    {
        if (action != -116)
        {
            hide();
        }
    }

    /** 动作 -116：参数 -128（软键、菜单项）开关切换，0 关闭，其他打开。 */
    public final void update(byte arg)
    {
        // -128 toggles; any other value opens the keypad when nonzero and closes it at 0. In each
        // case it stays closed unless isEnabled, so mode 1 keeps it shut.
        active = (arg == -128 ? !active : arg != 0) && isEnabled();
        canvas.refreshUi();
        canvas.requestRepaint(2359418);
    }

    public final void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    private int cellHeight()
    {
        // A row is the default font height plus 6, or a tenth of the area height if that is
        // larger; height 320 gives 32.
        return Math.max(Font.getDefaultFont().getHeight() + 6, height / 10);
    }

    public final void paint(Graphics2 g)
    {
        if (!active)
        {
            return;
        }
        int ch = cellHeight();
        int cw = width / 3;
        // The four rows stack up from the bottom edge.
        int y0 = height - ch * 4;
        g.setFont(Font.getDefaultFont());
        for (int i = 0; i < CELLS.length; i++)
        {
            int x = (i % 3) * cw;
            int y = y0 + (i / 3) * ch;
            g.setColor(i == selected && pressed ? 0x3366CC : 0xE8E8E8);
            g.fillRect(x, y, cw, ch);
            g.setColor(0x808080);
            g.drawRect(x, y, cw, ch);
            g.setColor(0x000000);
            // The label is centred both ways in its cell.
            g.drawTextBox(String.valueOf(CELLS[i]), x, y, cw, ch, 2, 2);
        }
    }

    /** 打开时的实体键：右软键关闭，左软键关闭后把键交回；长按数字键做记号。 */
    public final void handleKey(int keyCode, int action)
    {
        if (action == 1 && KeyCodes.isNumberKey(keyCode))
        {
            longPressed = true;
        }
        // Either soft key closes the keypad on press; the key is not forwarded from here.
        if (action == 0 && (KeyCodes.isRightSoftKey(keyCode) || KeyCodes.isLeftSoftKey(keyCode)))
        {
            update((byte) 0);
        }
    }

    /** 小键盘的键交给输入框，没有输入框时交给当前页面（记有目标元素时须是它）。 */
    private void send(int keyCode, int state)
    {
        NetworkChecker editor = NetworkChecker.getInstance();
        if (editor.active)
        {
            // The active editor takes priority over the page.
            editor.handleKey(keyCode, state);
        }
        else if (canvas.getActivePage() != null
                && (target == null || target == canvas.getActivePage().getRootElement()))
        {
            canvas.getActivePage().handleKey(keyCode, state, new int[1]);
        }
    }

    /**
     * 触点：落在格上时按下（state 0）或松开（state 2）该格并送出该键；返回是否落在小键盘上。
     */
    public final boolean pointer(int x, int y, int state)
    {
        int ch = cellHeight();
        int y0 = height - ch * 4;
        // Touches while closed, or outside the bottom rows and the width, return false so the
        // caller can handle them.
        if (!active || y < y0 || y >= height || x < 0 || x >= width)
        {
            return false;
        }
        // The column is capped at 2. With width 240 and rows of 32 from y0 192, a touch at (200,
        // 230) gives column 2, row 1, cell 5, which is '6'.
        int cell = Math.min(2, x * 3 / width) + (y - y0) / ch * 3;
        if (state == 0)
        {
            selected = cell;
            pressed = true;
            armed = true;
            // armed records that the keypad has been used.
            send(CELLS[cell], 0);
        }
        else if (state == 2 && pressed)
        {
            // The release sends the cell that was pressed, not the one under the finger, so
            // sliding off still releases the same key.
            pressed = false;
            send(CELLS[selected], 2);
        }
        canvas.requestRepaint(2359418);
        return true;
    }
}

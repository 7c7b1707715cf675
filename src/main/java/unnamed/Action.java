/*
 * Holds a layer of touch buttons inside a rectangle and draws them, marking the one with keyboard
 * focus. pointer hit-tests the enabled buttons and tracks which one a press landed on. A release
 * on that same button reports state 2 to its listener. Dragging off or releasing elsewhere cancels
 * the press with handleSoftKeyAction(0). run fires a button by its action code as if it had been
 * tapped.
 */
package unnamed;

import java.util.Vector;

/**
 * 触屏层：一块区域，装着浮动按钮（Button 是它的子类）；负责绘制与触点命中。
 * 按下、松开交给按钮的 listener.handleItemAction(按钮, 0 按下 / 2 松开)。
 */
public class Action
{
    /**
     * Area as {x, y, width, height}; contains treats the right and bottom edges as outside.
     */
    public int[] bounds = new int[4];
    /**
     * Null until init: add and remove need init first, while count treats null as empty.
     */
    public Vector items = null;
    public boolean enabled = true;
    public boolean visible = true;
    /**
     * focused gets the orange underline in paint; pressedButton is the button a press landed on,
     * kept until the release or until the pointer leaves it.
     */
    private Button focused = null;
    private Button pressedButton = null;

    public final void setBounds(int x, int y, int w, int h)
    {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = w;
        bounds[3] = h;
    }

    public final void init()
    {
        items = new Vector(4);
        focused = null;
        pressedButton = null;
    }

    public final void add(Button b)
    {
        if (b != null && !items.contains(b))
        {
            items.addElement(b);
        }
    }

    public final void remove(Button b)
    {
        if (b != null)
        {
            items.removeElement(b);
            if (focused == b)
            {
                focused = null;
            }
        }
    }

    /** 键盘焦点移到这个按钮。 */
    public final void select(Button b)
    {
        focused = b;
    }

    public final int count()
    {
        return items == null ? 0 : items.size();
    }

    public final Action get(int i)
    {
        // The items are Buttons, a subclass, so each child is read back as its base type.
        return (Action) items.elementAt(i);
    }

    public static void setEnabled(Button b, boolean enabled)
    {
        if (b != null)
        {
            b.enabled = enabled;
        }
    }

    /** 执行本层中动作号为 code 的按钮，如同点了它（菜单 -121 选中页面的动作）。 */
    public final void run(byte code)
    {
        // Only the first enabled button with that code runs, with state 2 as for a finished tap.
        for (int i = 0; i < count(); ++i)
        {
            Action a = get(i);
            if (a instanceof Button && ((Button) a).actionCode == code && a.enabled)
            {
                ((Button) a).listener.handleItemAction(a, 2);
                return;
            }
        }
    }

    public final boolean contains(int x, int y)
    {
        return visible && x >= bounds[0] && y >= bounds[1] && x < bounds[0] + bounds[2] && y < bounds[1] + bounds[3];
    }

    public final void paintAll(Graphics2 g)
    {
        // Draws each child in its own bounds, with no clip and no focus mark.
        for (int i = 0; i < count(); ++i)
        {
            Action a = get(i);
            a.paint(g, a.bounds);
        }
    }

    /** 在 region {x, y, w, h} 内画出本层（按钮重写它画自己）。 */
    public void paint(Graphics2 g, int[] region)
    {
        g.saveClip();
        g.clipRect(region[0], region[1], region[2], region[3]);
        for (int i = 0; i < count(); ++i)
        {
            Action a = get(i);
            a.paint(g, a.bounds);
            if (a == focused)
            {
                g.setColor(0xFFA000);
                // The focus mark is a line along the bottom edge of the focused child.
                g.drawLine(a.bounds[0], a.bounds[1] + a.bounds[3], a.bounds[0] + a.bounds[2], a.bounds[1] + a.bounds[3]);
            }
        }
        g.restoreClip();
    }

    /**
     * 触点事件（0 按下、1 拖动、2 松开）：命中可用按钮时交给它的 listener，返回是否命中。
     * 拖出或在别处松开时以 handleSoftKeyAction(0) 取消按下（停止自动重复）。
     */
    public final boolean pointer(int event, int x, int y)
    {
        Button hit = null;
        // Searches from the last item added, the one painted on top, so it wins where buttons
        // overlap.
        for (int i = count() - 1; i >= 0; --i)
        {
            Action a = get(i);
            if (a instanceof Button && a.enabled && a.contains(x, y))
            {
                hit = (Button) a;
                break;
            }
        }
        Button down = pressedButton;
        if (event == 0)
        {
            pressedButton = hit;
            if (hit != null)
            {
                hit.pressed = true;
                hit.listener.handleItemAction(hit, 0);
            }
        }
        else if (down != null && (event == 2 || hit != down))
        {
            pressedButton = null;
            down.pressed = false;
            if (event == 2 && hit == down)
            {
                down.listener.handleItemAction(down, 2);
            }
            else
            {
                down.listener.handleSoftKeyAction(0);
            }
        }
        // A drag or release that only ended a press also returns true.
        return hit != null || down != null;
    }
}

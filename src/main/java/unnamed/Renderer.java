/*
 * Holds a list of items, each an Object[] of label, command, icon number, action byte and enabled
 * flag, and lays them out, paints them and turns keys and touches into actions for one bar of the
 * owning canvas. The state picks the layout, hit test and key handling, and mode decides whether
 * the bar is shown. Key and touch input arrive through pressSlot and releaseSlot, the two
 * handleKey methods and pointerReleased, which end in run. run passes the chosen item to the
 * owner's handleAction, commandAction or dispatchAction. contains and paint call getTop first, so
 * an unplaced bar is laid out before it is hit-tested or drawn.
 */
package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * 画布上的各种条：state 0 命令栏（左/中/右三个软键槽），1 顶部工具条，2 与 4 工具菜单面板
 * （4 为触屏的图标格），3 全屏时的按键条（图标键）。
 * 每项为 Object[]{标签, 命令(Dialog), Integer 图标号, Byte 动作号, Boolean 可用}。
 * mode 为位置：顶部条 0 显示、1 滚走、2 不显示；命令栏 0 与 2 显示；面板 1 关闭、2 打开。
 */
public class Renderer
{
    /**
     * Receives every action run by this bar, and answers pressSlot's checks for an active page and
     * open menus.
     */
    public BrowserCanvas owner;
    public int state;
    public int mode;
    public int phase = 0;                       // 面板滑动步数，静止时为 0
    public int direction = 0;                   // 移动方向，静止时为 0
    public byte selected = -1;                  // 焦点项或按住的软键槽，-1 为无
    /**
     * Set by pressSlot when releasing the slot may run it; releaseSlot consumes it only in states
     * 0 and 3.
     */
    private boolean armed = false;
    private int x = 0;
    private int y = 0;
    /**
     * True once setY has fixed y; after that layout still recomputes x but leaves y alone.
     */
    private boolean placed = false;
    /**
     * Starts as the canvas width; with a narrower width from setWidth, panels, and other bars with
     * a non-zero align, are centred.
     */
    private int width;
    private int height = 0;
    /**
     * 0 keeps bars other than panels at the left edge; any other value centres them as panels are.
     */
    private int align = 0;
    private Vector items;

    public Renderer(BrowserCanvas owner, int state, int capacity)
    {
        this.owner = owner;
        this.state = state;
        // Panels start closed (mode 1); every other bar starts at mode 0, which isShown treats as
        // visible.
        this.mode = (state == 2 || state == 4) ? 1 : 0;
        this.items = new Vector(capacity);
        // Uses the shared browser canvas's width when it exists, else the owner's.
        this.width = WebClient.browserCanvas != null ? WebClient.browserCanvas.getWidth() : owner.getWidth();
    }

    public final void clear()
    {
        items.removeAllElements();
        // Selection is dropped because its index would point past the emptied list.
        selected = -1;
    }

    /** 加一个带标签的项：图标号、标签、动作号。 */
    public final void addItem(int icon, String label, int action)
    {
        // The command slot is null, so run ends in dispatchAction with this action byte.
        items.addElement(new Object[] { label, null, new Integer(icon), new Byte((byte) action), Boolean.TRUE });
    }

    /** 加一个图标键：图标号、动作号。 */
    public final void addIconKey(int icon, int action)
    {
        // With no label, paintItem draws the icon image, since icons are drawn only for unlabelled
        // items.
        items.addElement(new Object[] { null, null, new Integer(icon), new Byte((byte) action), Boolean.TRUE });
    }

    public final void addCommand(Dialog command)
    {
        // Icon -1 means only the label is drawn; a null command gets action -1, which makes run
        // skip the item.
        items.addElement(new Object[] { command == null ? null : command.getLabel(), command, new Integer(-1),
                new Byte(command == null ? (byte) -1 : (byte) command.id), Boolean.TRUE });
    }

    public final void addSlot(int index, Object value, int icon)
    {
        // The action byte is -1, so run acts on this slot only while value is non-null; a label is
        // read only from a Command.
        Object[] item = new Object[] { value instanceof Command ? ((Command) value).getLabel() : null, value,
                new Integer(icon), new Byte((byte) -1), Boolean.TRUE };
        // An index at or past the end appends, so filling slots in order needs no size check.
        if (index >= items.size())
        {
            items.addElement(item);
        }
        else
        {
            items.insertElementAt(item, index);
        }
    }

    public final Object getSlot(int index)
    {
        // An index past the end gives null instead of throwing; a negative index still reaches
        // Vector.elementAt.
        return index < items.size() ? ((Object[]) items.elementAt(index))[1] : null;
    }

    public final void setSlot(int index, Dialog command)
    {
        // Indexes past the end are ignored; icon and enabled flag are left as they were.
        if (index < items.size())
        {
            Object[] item = (Object[]) items.elementAt(index);
            item[1] = command;
            item[0] = command == null ? null : command.getLabel();
            // The action byte follows the command's id, so indexOf finds the slot by that id; a
            // null command brings back -1.
            item[3] = new Byte(command == null ? (byte) -1 : (byte) command.id);
        }
    }

    public final void clearSlot(int index)
    {
        // Leaves the slot with no label, no command and action -1, which run treats as empty.
        setSlot(index, null);
    }

    /** 槽位改完后重读各命令的标签。 */
    public final void commit()
    {
        // Only items holding a Command get a new label; label-only items keep their text.
        for (int i = 0; i < items.size(); ++i)
        {
            Object[] item = (Object[]) items.elementAt(i);
            if (item[1] instanceof Command)
            {
                item[0] = ((Command) item[1]).getLabel();
            }
        }
    }

    public final Object itemAt(int index)
    {
        return items.elementAt(index);
    }

    public final int indexOf(byte action)
    {
        // Linear scan; with duplicate actions the first match wins, and -1 means no item carries
        // the action.
        for (int i = 0; i < items.size(); ++i)
        {
            if (((Byte) ((Object[]) items.elementAt(i))[3]).byteValue() == action)
            {
                return i;
            }
        }
        return -1;
    }

    public final void setEnabled(int index, boolean enabled)
    {
        ((Object[]) items.elementAt(index))[4] = enabled ? Boolean.TRUE : Boolean.FALSE;
    }

    /** 换掉某动作项的图标（开关项的开/关图标）。 */
    public final void setIcon(int action, int icon)
    {
        // An action no item carries is ignored.
        int index = indexOf((byte) action);
        if (index >= 0)
        {
            ((Object[]) items.elementAt(index))[2] = new Integer(icon);
        }
    }

    /** 移到位置 m；有变化时返回 true。 */
    public final boolean moveTo(int m)
    {
        // A repeated move returns false and keeps the current selection; a real move clears it.
        if (mode == m)
        {
            return false;
        }
        mode = m;
        selected = -1;
        return true;
    }

    public final void reset()
    {
        selected = -1;
        phase = 0;
    }

    /**
     * 按下软键：高亮该槽（0 左、1 中、2 右）。左右软键在没有打开的菜单、光标菜单与行内编辑器时
     * 于松开时执行（中间键即确定键归页面）。
     */
    public final void pressSlot(int slot)
    {
        selected = (byte) slot;
        // The centre slot is never armed; left and right need an active page and no pending menu,
        // active menu, shown menu or running NetworkChecker.
        armed = slot != 1 && owner.getActivePage() != null && !owner.hasPendingMenu() && !owner.hasActiveMenu() && !BrowserCanvas.isMenuShown()
                && !NetworkChecker.isActive();
    }

    /** 松开软键：执行按下时高亮的槽并恢复。 */
    public final void releaseSlot()
    {
        // The highlight is cleared before anything runs, so it goes away even when the press was
        // not armed.
        int slot = selected;
        selected = -1;
        if (armed && state == 0)
        {
            armed = false;
            run(slot, false);
        }
        else if (armed && state == 3)   // full screen's key bar: the left soft key opens the options menu, the right one runs its back key
        {
            armed = false;
            if (slot == 0)
            {
                owner.commandAction(owner.rootMenuButton, owner);
            }
            else
            {
                // Any slot other than 0 runs item 0, so pressing slot 2 runs the first item.
                run(0, false);
            }
        }
    }

    public final void close()
    {
        // Only panels close; other bars just lose their selection.
        if (state == 2 || state == 4)
        {
            mode = 1;
        }
        selected = -1;
    }

    public final void setWidth(int w)
    {
        width = w;
    }

    public final void setHeight(int h)
    {
        height = h;
    }

    public final int getHeight()
    {
        return height;
    }

    public final void setY(int y)
    {
        this.y = y;
        placed = true;
    }

    public final int getTop()
    {
        // An unplaced bar computes its position on first use.
        if (!placed)
        {
            layout();
        }
        return y;
    }

    public final void setAlignment(int a)
    {
        align = a;
    }

    /** 按种类放置：命令栏与按键条在底部，顶部条在标签栏下，面板居中于命令栏上方。 */
    public final void layout()
    {
        BrowserCanvas c = WebClient.browserCanvas;
        int cw = c.getWidth();
        // Example: a panel 200 wide on a 240-wide canvas gets x = (240 - 200) / 2 = 20.
        x = align == 0 && state != 2 && state != 4 ? 0 : (cw - width) / 2;
        if (!placed)
        {
            switch (state)
            {
            case 0:
            case 3:
                // Bottom bars sit their own height above the canvas bottom: height 30 on a
                // 320-high canvas gives y = 290.
                y = c.getHeight() - height;
                break;
            case 1:
                // With layoutState 0 the top bar sits under topOffset; otherwise at the very top.
                y = c.layoutState == 0 ? c.topOffset : 0;
                break;
            default:
                // Panels end 3 pixels above the status bar, or above the canvas bottom when there
                // is none or this bar is it: status top 290, height 100 gives y = 187.
                y = (c.statusBar == null || c.statusBar == this ? c.getHeight() : c.statusBar.getTop()) - height - 3;
                break;
            }
        }
    }

    private boolean isShown()
    {
        if (state == 2 || state == 4)
        {
            // Open panels with no items stay hidden, so contains and paint do nothing for them.
            return mode == 2 && items.size() > 0;
        }
        // The top bar shows only at mode 0; other bars hide only at mode 1; both need a positive
        // height.
        return (state == 1 ? mode == 0 : mode != 1) && height > 0;
    }

    public final boolean contains(int px, int py)
    {
        if (!isShown())
        {
            return false;
        }
        // Ensures y has been computed before the bounds test.
        getTop();
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    /** 触屏面板：0 打开（返回 true）；打开时其他键返回 true，由画布关掉。 */
    public final boolean handleKey(int key)
    {
        // Key 0 opens a closed panel with the first item focused and re-lays it out; it returns
        // true even when already open.
        if (key == 0)
        {
            if (mode != 2)
            {
                mode = 2;
                selected = 0;
                layout();
            }
            return true;
        }
        // Any other key reports whether the panel is open.
        return mode == 2;
    }

    /**
     * 按键（位 4：页面没用上、交回各条的键；置上它则页面不再收到）。
     * 顶部条：页面交回的上键给它焦点；有焦点时左右移、确定执行、上下离开（置位 2），并挡住页面。
     * 面板打开时方向键在格中移动、确定执行、软键关闭。有变化时返回 true。
     */
    public final boolean handleKey(int key, int keyState, int[] flags)
    {
        int count = items.size();
        if (count == 0)
        {
            // An empty bar takes no key.
            return false;
        }
        if (state == 2 || state == 4)
        {
            // Panels react only while open and only when keyState is 0.
            if (mode != 2 || keyState != 0)
            {
                return false;
            }
            int cols = columns();
            switch (key)
            {
            case Canvas.UP:
                // Up and down move by one row and clamp at the edges: 7 items in 3 columns, down
                // from 5 gives min(6, 8) = 6, up from 1 gives 0.
                selected = (byte) Math.max(0, selected - cols);
                break;
            case Canvas.DOWN:
                selected = (byte) Math.min(count - 1, selected + cols);
                break;
            case Canvas.LEFT:
                selected = (byte) Math.max(0, selected - 1);
                break;
            case Canvas.RIGHT:
                selected = (byte) Math.min(count - 1, selected + 1);
                break;
            case Canvas.FIRE:
                run(selected, true);
                break;
            default:
                // Soft keys go to the owner and count as handled; any other key is left for the
                // caller.
                if (KeyCodes.isSoftKey(key))
                {
                    owner.handleKey(key);
                    break;
                }
                return false;
            }
            return true;
        }
        if (selected < 0)
        {
            // An unfocused bar takes focus only from an up press that the page passed back with
            // bit 4, and clears that bit so nothing else acts on it.
            if (key == Canvas.UP && keyState == 0 && (flags[0] & 4) != 0)
            {
                selected = 0;
                flags[0] &= ~4;
                return true;
            }
            return false;
        }
        if (key != Canvas.UP && key != Canvas.LEFT && key != Canvas.RIGHT && key != Canvas.DOWN && key != Canvas.FIRE)
        {
            return false;
        }
        // A focused bar claims every arrow and fire key, even when keyState is non-zero and it
        // returns false.
        flags[0] |= 4;
        if (keyState != 0)
        {
            return false;
        }
        switch (key)
        {
        case Canvas.LEFT:
            // Left wraps around: with 4 items, left from 0 gives (0 + 3) % 4 = 3.
            selected = (byte) ((selected + count - 1) % count);
            break;
        case Canvas.RIGHT:
            selected = (byte) ((selected + 1) % count);
            break;
        case Canvas.FIRE:
            run(selected, false);
            break;
        default:
            // Up and down drop focus and set bit 2 to report that the bar was left.
            selected = -1;
            flags[0] |= 2;
            break;
        }
        return true;
    }

    /**
     * 执行第 index 项：带动作号的 Dialog 交给 handleAction(id, -128, arg)，其他命令（id -1 等按对象
     * 区分的软键、600 以上的列表命令）交给 commandAction，图标键交给 dispatchAction。
     */
    private void run(int index, boolean closePanel)
    {
        // Guards against -1 or out-of-range indexes from touches on empty cells.
        if (index < 0 || index >= items.size())
        {
            return;
        }
        Object[] item = (Object[]) items.elementAt(index);
        // Disabled items and empty slots, with no command and action -1, do nothing.
        if (!((Boolean) item[4]).booleanValue() || item[1] == null && ((Byte) item[3]).byteValue() == -1)
        {
            return;
        }
        if (closePanel)
        {
            // Key 8 goes to the owner before the action runs.
            owner.handleKey(8);
        }
        // The id must be other than -1 and must fit in a byte unchanged: id 600 casts to 88, so it
        // falls through to the later branches.
        if (item[1] instanceof Dialog && ((Dialog) item[1]).id != -1 && ((Dialog) item[1]).id == (byte) ((Dialog) item[1]).id)
        {
            owner.handleAction((byte) ((Dialog) item[1]).id, (byte) -128, ((Dialog) item[1]).arg);
        }
        else if (item[1] instanceof Command)
        {
            owner.commandAction((Command) item[1], owner);
        }
        else
        {
            // Items without a command, such as icon keys and labelled items, dispatch their stored
            // action byte.
            owner.dispatchAction(((Byte) item[3]).byteValue());
        }
    }

    /** 触点落在某项上时执行它；返回是否落在条上。 */
    public final boolean pointerReleased(int px, int py)
    {
        if (!contains(px, py))
        {
            return false;
        }
        int index = -1;
        if (state == 2 || state == 4)
        {
            int cols = columns();
            int rows = (items.size() + cols - 1) / cols;
            // Example with 7 items in 3 columns and 3 rows, 150 by 90: a touch at offset (110, 50)
            // gives row 50*3/90 = 1, column 110*3/150 = 2, index 5; the empty cell at row 2,
            // column 2 gives 8, which run ignores.
            index = (py - y) * rows / height * cols + (px - x) * cols / width;
        }
        else if (state == 0 && items.size() == 3)
        {
            // Three equal thirds, matching the thirds that paint uses.
            index = (px - x) * 3 / width;
        }
        else if (items.size() > 0)
        {
            index = (px - x) * items.size() / width;
        }
        // Only panels close when an item is touched.
        run(index, state == 2 || state == 4);
        return true;
    }

    private int columns()
    {
        // Up to 6 items sit in one row; more use 3 columns; 0 items still gives 1, so the
        // divisions in paint and pointerReleased never divide by zero.
        return items.size() > 6 ? 3 : Math.max(1, items.size());
    }

    public final void paint(Graphics2 g)
    {
        if (!isShown())
        {
            return;
        }
        getTop();
        // layout runs again even after setY, so x follows the current canvas width.
        layout();
        int font = BrowserCanvas.layoutMode;
        int lh = StringUtils.fontHeight(font);
        g.saveClip();
        g.clipRect(x, y, width, height);
        g.setFont(font);
        g.setColor(StringUtils.blendColor(Constants.colors[418], 0x64000000));
        g.fillRect(x, y, width, height);
        g.setColor(0x6C8CB4);
        g.drawLine(x, y, x + width, y);
        int count = items.size();
        if (state == 2 || state == 4)
        {
            int cols = columns();
            int rows = (count + cols - 1) / cols;
            // Integer cell sizes can leave a few pixels unused at the right and bottom.
            int cw = width / cols;
            int ch = height / rows;
            for (int i = 0; i < count; ++i)
            {
                paintItem(g, (Object[]) items.elementAt(i), i, x + i % cols * cw, y + i / cols * ch, cw, ch, lh, 3);
            }
        }
        else if (state == 0)
        {
            int cw = width / 3;
            // Only the first three items are drawn, anchored left, centre and right.
            for (int i = 0; i < count && i < 3; ++i)
            {
                paintItem(g, (Object[]) items.elementAt(i), i, x + i * cw, y, cw, height, lh, i == 0 ? 20 : i == 1 ? 17 : 24);
            }
        }
        else
        {
            // The guard keeps an empty bar from dividing by zero.
            int cw = count > 0 ? width / count : width;
            for (int i = 0; i < count; ++i)
            {
                paintItem(g, (Object[]) items.elementAt(i), i, x + i * cw, y, cw, height, lh, 17);
            }
        }
        g.restoreClip();
    }

    /** 画一项：高亮、图标与标签；anchor 20 靠左、17 居中、24 靠右。 */
    private void paintItem(Graphics2 g, Object[] item, int index, int ix, int iy, int iw, int ih, int lh, int anchor)
    {
        boolean enabled = ((Boolean) item[4]).booleanValue();
        if (index == selected)
        {
            g.setColor(Constants.colors[422]);
            g.fillRect(ix + 1, iy + 1, iw - 2, ih - 2);
        }
        String label = (String) item[0];
        int icon = ((Integer) item[2]).intValue();
        // Icons are drawn only for items without a label and with an icon number of at least 0.
        Image image = icon >= 0 && label == null ? Strings.getImage(icon) : null;
        int font = BrowserCanvas.layoutMode;
        int contentWidth = (image != null ? image.getWidth() : 0) + (label != null ? StringUtils.stringWidth(font, label) : 0);
        // Example: anchor 24, cell width 80, content 30 gives cx = ix + 80 - 4 - 30 = ix + 46.
        int cx = anchor == 20 ? ix + 4 : anchor == 24 ? ix + iw - 4 - contentWidth : ix + (iw - contentWidth) / 2;
        if (image != null)
        {
            g.drawImage(image, cx, iy + (ih - image.getHeight()) / 2, 20);
            cx += image.getWidth();
        }
        if (label != null)
        {
            // A disabled label is drawn in grey; a disabled item with no label gets a diagonal
            // line across its cell.
            g.setColor(enabled ? 0xFFFFFF : 0x8898B0);
            g.drawString(label, cx, iy + (ih - lh) / 2);
        }
        else if (!enabled)
        {
            g.setColor(0x2E4A6E);
            g.drawLine(ix + 4, iy + ih - 4, ix + iw - 4, iy + 4);
        }
    }
}

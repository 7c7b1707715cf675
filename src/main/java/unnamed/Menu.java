/*
 * Popup menus made of item rows, which can nest. A root menu keeps focused pointing at the deepest
 * open submenu; keys and touches act on that focused menu, while actions and results pass to the
 * canvas with the root. Static show and place size a menu from its labels, icons and submenu
 * arrows in fontId, then place it at an anchor point or against a bottom edge inside the area
 * given to setSize; submenus open beside their parent's selected row. The static opened list
 * tracks shown menus so hideAll can close them, and closing a root menu in menu state hands
 * control back to the canvas.
 */
package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * 弹出菜单：选项菜单（type 0）、上下文菜单（type 1）、标签工具栏（type 4）等。
 * 每项为 Object[]{标签, Integer 动作号, 图标, 子菜单}；选中后把动作号交给画布 applyAction。
 * 打开时经画布 activateMenu 定尺寸，关闭时经 deactivate 恢复软键。
 */
public class Menu
{
    public static Object drawBuffer = null;     // 画布在打开菜单时放入的绘制参数
    private static int areaWidth = 240;         // 菜单可用区域（setSize）
    private static int areaHeight = 320;
    /**
     * Menus shown and not yet closed, in opening order; hideAll closes them newest first.
     */
    private static Vector opened = new Vector(2);

    public int type;
    public boolean visible = false;
    public boolean horizontal = false;
    public byte style = 0;
    public byte alignment = 0;
    public int width = 0;
    public int height = 0;
    public int fontId = 0;                      // 画布放入的字体号
    public int selected = 0;
    public Menu focused = this;                 // 当前拥有焦点的（最深一层打开的）菜单
    private boolean enabled = true;
    private Menu parent = null;
    private Menu child = null;
    Vector items = new Vector(4);
    private int x = 0;
    private int y = 0;
    /**
     * -1 means no anchor point; place then sets the menu on its bottom edge.
     */
    private int anchorX = -1;
    private int anchorY = -1;
    /**
     * -1 means the bottom of the area.
     */
    private int bottom = -1;
    /**
     * Index of the first item shown, the scroll offset.
     */
    private int first = 0;
    /**
     * Row height set by measure; 0 until the menu is first measured.
     */
    private int itemHeight = 0;

    public Menu(int type)
    {
        this.type = type;
    }

    public final void addItem(String label, int id)
    {
        items.addElement(new Object[] { label == null ? "" : label, new Integer(id), null, null });
    }

    public final void addIconItem(String label, int id, Image icon)
    {
        items.addElement(new Object[] { label == null ? "" : label, new Integer(id), icon, null });
    }

    public final Menu addSubMenu(String label, int id)
    {
        // A submenu takes its parent's type and font when created.
        Menu sub = new Menu(type);
        sub.parent = this;
        sub.fontId = fontId;
        items.addElement(new Object[] { label == null ? "" : label, new Integer(id), null, sub });
        return sub;
    }

    /** 打开菜单：交给画布 activateMenu（它再调用静态 show/layout）。 */
    public final void show()
    {
        WebClient.browserCanvas.activateMenu(this);
    }

    /** 在 (x, y) 处打开；已打开时只移动位置。标签工具栏（4）与按键行（-125）以 x 为左边，其他以 x 为中线。 */
    public final void showAt(int x, int y)
    {
        anchorX = x;
        anchorY = y;
        if (visible)
        {
            place(this);
        }
        else
        {
            show();
        }
    }

    /** 菜单底边（选项菜单贴在状态栏上方）。 */
    public final void setBottom(int y)
    {
        bottom = y;
        // Clearing the anchor makes place fall back to the bottom edge.
        anchorX = -1;
        anchorY = -1;
        if (visible)
        {
            place(this);
        }
    }

    public final void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public static void setSize(int w, int h)
    {
        areaWidth = w;
        areaHeight = h;
    }

    /** 显示一个菜单：复位选择、量尺寸并放置。 */
    public static void show(Menu m)
    {
        m.closeChild();
        m.visible = true;
        m.selected = 0;
        m.first = 0;
        m.focused = m;
        m.enabled = true;
        // A menu shown twice is listed once.
        if (!opened.contains(m))
        {
            opened.addElement(m);
        }
        place(m);
    }

    public static void layout(Menu m)
    {
        place(m);
    }

    public static int idOf(Object item)
    {
        return ((Integer) ((Object[]) item)[1]).intValue();
    }

    public static boolean canSelect(Object item)
    {
        return item instanceof Object[] && ((Object[]) item)[0] != null;
    }

    /** 关闭所有打开的菜单。 */
    public static void hideAll()
    {
        for (int i = opened.size() - 1; i >= 0; --i)
        {
            ((Menu) opened.elementAt(i)).close();
        }
    }

    /** 记一次菜单选择（使用统计）。 */
    public static void notifyResult(int type, int id)
    {
        Event.record(type, id);
    }

    public final boolean isOpen()
    {
        return focused != this;
    }

    /** 关掉最深一层打开的子菜单。 */
    public final void goBack()
    {
        Menu focus = focused;
        // At the root, or with a focused menu that has no parent, nothing changes.
        if (focus != this && focus.parent != null)
        {
            focus.parent.closeChild();
            focused = focus.parent;
        }
    }

    public final Object getSelection()
    {
        Menu m = focused;
        // Returns null for an out-of-range selection, for example in an empty menu.
        if (m.selected < 0 || m.selected >= m.items.size())
        {
            return null;
        }
        return m.items.elementAt(m.selected);
    }

    /** 选中项有子菜单则打开它，否则把它交给画布执行。 */
    public final void activateSelection()
    {
        Object[] item = (Object[]) getSelection();
        if (item == null)
        {
            return;
        }
        Menu focus = focused;
        if (item[3] != null)
        {
            Menu sub = (Menu) item[3];
            // The submenu is reset like a fresh show but not added to opened; closing the root
            // reaches it through closeChild.
            sub.fontId = fontId;
            sub.visible = true;
            sub.selected = 0;
            sub.first = 0;
            sub.enabled = true;
            sub.closeChild();
            focus.child = sub;
            // The parent stays visible but is disabled, so its selected row is drawn in the dimmed
            // colour.
            focus.setEnabled(false);
            focused = sub;
            sub.placeSub(focus);
            WebClient.browserCanvas.requestRepaint(128);
        }
        else
        {
            // A leaf item goes to the canvas together with the menu this was called on.
            WebClient.browserCanvas.applyAction(this, item);
        }
    }

    public final void close()
    {
        if (!visible)
        {
            return;
        }
        closeChild();
        visible = false;
        focused = this;
        enabled = true;
        opened.removeElement(this);
        // 只在菜单状态（popupMode 1）下交回画布；推入新页面前关掉菜单时不动它的状态
        if (parent == null && BrowserCanvas.isMenuShown())
        {
            WebClient.browserCanvas.deactivate();
        }
    }

    private void closeChild()
    {
        if (child != null)
        {
            // Recursion closes the whole chain below.
            child.closeChild();
            child.visible = false;
            child = null;
        }
    }

    /**
     * 按键：state 0 按下时动作，松开与重复只吞掉。左软键选定、右软键返回；
     * 横排菜单左右键在两端时交给 applyResult（标签工具栏即切换窗口）。
     */
    public final boolean handleKey(int key, int state)
    {
        if (!visible)
        {
            return false;
        }
        // Release and repeat events are consumed so nothing behind an open menu receives them.
        if (state != 0)
        {
            return true;
        }
        BrowserCanvas canvas = WebClient.browserCanvas;
        Menu m = focused;
        int count = m.items.size();
        // Soft keys act through applyResult on the menu this was called on, 1 to select and 0 to
        // go back, whichever submenu has the focus.
        if (KeyCodes.isLeftSoftKey(key))
        {
            canvas.applyResult(this, 1);
        }
        else if (KeyCodes.isRightSoftKey(key))
        {
            canvas.applyResult(this, 0);
        }
        else
        {
            switch (key)
            {
            case Canvas.UP:
            case Canvas.KEY_NUM2:
                if (!m.horizontal && count > 0)
                {
                    // Wraps around, so up from the first item selects the last.
                    m.select((m.selected + count - 1) % count);
                }
                break;
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                if (!m.horizontal && count > 0)
                {
                    m.select((m.selected + 1) % count);
                }
                break;
            case Canvas.LEFT:
            case Canvas.KEY_NUM4:
                if (m.horizontal && m.selected > 0)
                {
                    m.select(m.selected - 1);
                }
                else
                {
                    // Left in a vertical menu, or at the first item of a horizontal one, is
                    // treated as back.
                    canvas.applyResult(this, 0);
                }
                break;
            case Canvas.RIGHT:
            case Canvas.KEY_NUM6:
                if (m.horizontal && m.selected < count - 1)
                {
                    m.select(m.selected + 1);
                }
                else if (m.horizontal)
                {
                    canvas.applyResult(this, 1);
                }
                else if (canSelect(getSelection()) && ((Object[]) getSelection())[3] != null)
                {
                    // In a vertical menu, right only opens a submenu; on a plain item it does
                    // nothing.
                    activateSelection();
                }
                break;
            case Canvas.FIRE:
            case Canvas.KEY_NUM5:
                if (canSelect(getSelection()))
                {
                    activateSelection();
                }
                break;
            default:
                // 数字键 1-9 直接选中并执行对应项
                if (key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM9 && key - Canvas.KEY_NUM1 < count)
                {
                    // KEY_NUM1 selects item 0, so '3' selects and runs the third item at once;
                    // digits past the item count do nothing.
                    m.select(key - Canvas.KEY_NUM1);
                    activateSelection();
                }
                break;
            }
        }
        canvas.requestRepaint(128);
        return true;
    }

    /** 触点松开：落在某项上时选中并执行它，落在菜单外时关掉菜单；菜单打开时返回 true。 */
    public final boolean pointer(int px, int py)
    {
        if (!visible)
        {
            return false;
        }
        Menu m = focused;
        // The hit test walks from the focused menu up through its parents; a touch outside all of
        // them closes the menu.
        while (m != null && !(px >= m.x && px < m.x + m.width && py >= m.y && py < m.y + m.height))
        {
            // Stops after this menu, so the walk stays within the tree rooted here.
            m = m == this ? null : m.parent;
        }
        if (m == null)
        {
            close();
            return true;
        }
        // Closes submenus deeper than the one touched, so touching a parent gives the focus back
        // to it.
        while (focused != m)
        {
            goBack();
        }
        m.setEnabled(true);
        int index = -1;
        if (m.horizontal)
        {
            // Item widths are summed from the first shown item after the 2-pixel border, and the
            // first item whose right edge passes px is the hit; a touch past the last item selects
            // nothing.
            int ix = m.x + 2;
            for (int i = m.first; i < m.items.size() && index < 0; ++i)
            {
                ix += m.itemWidth(i);
                if (px < ix)
                {
                    index = i;
                }
            }
        }
        else if (m.itemHeight > 0)
        {
            // Rows have a fixed height below the 2-pixel border; with itemHeight 20, a touch 45
            // pixels below the top is row (45-2)/20 = 2 after first.
            index = m.first + (py - m.y - 2) / m.itemHeight;
        }
        if (index >= 0 && index < m.items.size())
        {
            m.select(index);
            activateSelection();
        }
        WebClient.browserCanvas.requestRepaint(128);
        return true;
    }

    private void select(int index)
    {
        selected = index;
        int rows = visibleRows();
        // Vertical scrolling keeps the selection between first and first + rows - 1.
        if (selected < first)
        {
            first = selected;
        }
        else if (selected >= first + rows)
        {
            first = selected - rows + 1;
        }
        // For a horizontal row, visibleRows is the item count, so first is settled here. Widths
        // are summed back from the selected item, starting at 4 for the borders.
        for (int w = 4, i = selected; horizontal && i >= first; --i)
        {
            w += itemWidth(i);
            if (w > width)      // a row too wide for the screen scrolls so that the selected item shows whole
            {
                first = i + 1;
            }
        }
    }

    private int itemWidth(int i)
    {
        Object[] item = (Object[]) items.elementAt(i);
        return StringUtils.stringWidth(fontId, (String) item[0]) + 12 + (item[2] != null ? ((Image) item[2]).getWidth() + 2 : 0);
    }

    private int visibleRows()
    {
        if (horizontal || itemHeight <= 0)
        {
            // Horizontal or unmeasured menus count every item as visible.
            return items.size();
        }
        // The rows that fit inside the borders, at least one; height 104 with itemHeight 20 gives
        // 5.
        return Math.max(1, (height - 4) / itemHeight);
    }

    /** 量尺寸。 */
    private void measure()
    {
        int font = fontId;
        itemHeight = StringUtils.fontHeight(font) + 6;
        int count = items.size();
        int w = 0;
        for (int i = 0; i < count; ++i)
        {
            Object[] item = (Object[]) items.elementAt(i);
            // 12 pixels of padding, and paint starts the text 6 pixels in.
            int iw = StringUtils.stringWidth(font, (String) item[0]) + 12;
            if (item[2] != null)
            {
                iw += ((Image) item[2]).getWidth() + 2;
            }
            if (item[3] != null)
            {
                // Room for the submenu arrow.
                iw += 10;
            }
            if (horizontal)
            {
                w += iw;
            }
            else if (iw > w)
            {
                w = iw;
            }
        }
        // Size is capped 4 pixels short of the area; a vertical menu taller than that scrolls.
        width = Math.min(w + 4, areaWidth - 4);
        height = horizontal ? itemHeight + 4 : Math.min(count * itemHeight + 4, areaHeight - 4);
    }

    private static void place(Menu m)
    {
        m.measure();
        int px;
        int py;
        if (m.anchorY >= 0)
        {
            py = m.anchorY;
            // The tab bar (4) and key row (-125) start at the anchor and move up flush with the
            // bottom when they overflow; other menus centre on x and flip to open above the
            // anchor.
            boolean leftEdge = m.type == 4 || m.type == -125;
            px = leftEdge ? m.anchorX : m.anchorX - m.width / 2;
            if (py + m.height > areaHeight)
            {
                py = leftEdge ? areaHeight - m.height : py - m.height - 4;
            }
        }
        else
        {
            int b = m.bottom >= 0 ? m.bottom : areaHeight;
            py = b - m.height;
            // With no anchor, alignment 1 centres, 2 aligns right, and any other value sits at the
            // left.
            px = m.alignment == 1 ? (areaWidth - m.width) / 2 : m.alignment == 2 ? areaWidth - m.width : 0;
        }
        // Clamped to stay within the area's width and not go above its top.
        m.x = Math.max(0, Math.min(px, areaWidth - m.width));
        m.y = Math.max(0, py);
    }

    private void placeSub(Menu from)
    {
        measure();
        // The top lines up with the parent's selected row, allowing for its scroll.
        int py = from.y + 2 + (from.selected - from.first) * from.itemHeight;
        // The submenu first tries to overlap the parent's right edge by 12 pixels, limited to the
        // area.
        x = Math.max(0, Math.min(from.x + from.width - 12, areaWidth - width));
        // With no room on the right it opens on the left of its parent where that covers less of the parent's labels.
        if (x < from.x + from.width - 12 && width - from.x < from.x + from.width - x)
        {
            x = Math.max(0, from.x - width);
        }
        y = Math.max(0, Math.min(py, areaHeight - height));
    }

    /** 画出菜单与打开的子菜单。 */
    public final void paint(Graphics2 g)
    {
        if (!visible)
        {
            return;
        }
        int font = fontId;
        g.saveClip();
        // +1 because the border lines at x + width and y + height fall one pixel outside the
        // filled box.
        g.clipRect(x, y, width + 1, height + 1);
        g.setFont(font);
        g.setColor(0xF2F2F2);
        g.fillRect(x, y, width, height);
        g.setColor(0x4A6E9A);
        g.drawLine(x, y, x + width, y);
        g.drawLine(x, y + height, x + width, y + height);
        g.drawLine(x, y, x, y + height);
        g.drawLine(x + width, y, x + width, y + height);
        int count = items.size();
        int ix = x + 2;
        int iy = y + 2;
        // Centres the text in the row; measure adds 6, so this is normally 3.
        int textOffset = (itemHeight - StringUtils.fontHeight(font)) / 2;
        for (int i = first; i < count; ++i)
        {
            Object[] item = (Object[]) items.elementAt(i);
            String label = (String) item[0];
            int iw = horizontal ? itemWidth(i) : width - 4;
            // Rows that would cross the bottom border are not drawn.
            if (!horizontal && iy + itemHeight > y + height)
            {
                break;
            }
            if (i == selected)
            {
                g.setColor(enabled ? 0x3A6EA5 : 0xA8B8CC);
                g.fillRect(ix, iy, iw, itemHeight);
            }
            int tx = ix + 6;
            if (item[2] != null)
            {
                Image icon = (Image) item[2];
                // Anchor 20 is TOP|LEFT; the icon is centred vertically in the row.
                g.drawImage(icon, tx, iy + (itemHeight - icon.getHeight()) / 2, 20);
                tx += icon.getWidth() + 2;
            }
            g.setColor(i == selected && enabled ? 0xFFFFFF : 0x202020);
            if (label != null)
            {
                g.drawString(label, tx, iy + textOffset);
            }
            if (item[3] != null)
            {
                // A small right-pointing arrow 8 pixels from the row end marks a submenu.
                int ax = ix + iw - 8;
                int ay = iy + itemHeight / 2;
                g.drawLine(ax, ay - 3, ax + 3, ay);
                g.drawLine(ax + 3, ay, ax, ay + 3);
            }
            if (horizontal)
            {
                ix += iw;
            }
            else
            {
                iy += itemHeight;
            }
        }
        g.restoreClip();
        // The child is painted after the clip is restored, so it can extend past the parent's box
        // and appears over it.
        if (child != null)
        {
            child.paint(g);
        }
    }
}

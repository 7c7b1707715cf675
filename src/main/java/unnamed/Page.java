/*
 * Holds one window or stacked screen: a history of elements with a current index, its rectangle on
 * the canvas, its load events and its soft keys. setSource, back, forward and moveTo all end in
 * show. show makes the chosen entry the root, lays it out for this page's size and requests a
 * repaint, and go also reloads an entry whose content was released. paint draws the root inside
 * the page's clip, while handleKey and pointer pass input to it. release, clearCache and
 * releaseHistory free element contents but spare the elements isShared reports as common to all
 * windows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * 浏览器窗口或叠放的界面：持有显示中的 Element 及其前进后退历史、位置与大小、加载事件、软键。
 * kind 0 为标签窗口，1 为叠在父页面上的对话框，2 为带软键和菜单的全屏界面。
 */
public class Page
{
    public BrowserCanvas canvas;
    public byte kind = 0;
    public Page parent = null;                  // 对话框下面的页面
    public Dialog leftKey = null;
    public Dialog rightKey = null;
    public Dialog middleKey = null;
    public SoftKeyPanel popup = null;           // 弹出的软键面板
    public Menu currentDialog = null;           // 页面上打开的对话菜单
    public Menu keyListener = null;             // 先于页面取按键的菜单
    public Page overlay = null;                 // 叠在本页上的浮层
    public FavoStore controller = null;         // 收藏页的控制器
    public Handler handler = null;              // 程序生成页面（下载管理、菜单层）的模型
    public Dialog zoomLabel = null;
    public Action action = null;                // 页面的按钮层（菜单 -121 的动作）
    public Element savedElement = null;         // 另存为 .uhtml 的元素
    public Object userData = null;              // 打开界面的调用方附带的数据
    public Object payload = null;
    public byte[] pendingData = null;           // 待保存的页面字节
    public Event loadEvent = null;              // 正在加载的请求
    public Event pendingEvent = null;           // 排队中的请求
    public int state = 0;                       // 0 空闲，1/2 加载中，3 等待
    public boolean dirty = false;               // 本帧内容有变化

    public Vector elements = new Vector(4);     // 历史
    /**
     * Position of root in elements, -1 while the history is empty; canGoBack and canGoForward
     * compare against it.
     */
    private int index = -1;
    private Element root = null;
    /**
     * The root's changeCount seen at the last paint; paint compares against it to decide dirty.
     */
    private int paintedChange = -1;
    private int dragY = 0;                      // 拖动时上一个触点的 y
    /**
     * Set once a move goes past 4 pixels; it keeps the rest of the gesture scrolling and stops the
     * release from acting as a tap.
     */
    private boolean dragged = false;

    public int x = 0;
    public int top = 0;
    public int width = 0;
    public int height = 0;
    public int headerHeight = 0;
    public int maxWidth = 32767;                // 页面宽度上限
    /**
     * Only the bit with value 4 is tested here; when set, paint draws a border round the page.
     */
    private int flags = 0;

    public static int dataOffset = 1;           // 链接记录中数据的起始偏移（其前是类别字节）

    public Page(BrowserCanvas canvas)
    {
        this.canvas = canvas;
        this.width = canvas.getWidth();
        this.height = canvas.getHeight();
        place();
    }

    /** A window opened or shown after the bars are laid out goes below them, where rebuildLayout puts the first. */
    private void place()
    {
        // canvasHeight stays 0 until the bars are laid out, and until then the full-canvas size is
        // kept. Example: canvasHeight 320 with content height 40 gives top 40 and height 280.
        if (canvas.canvasHeight > 0 && kind == 0)
        {
            this.top = canvas.getContentHeight();
            this.height = canvas.canvasHeight - this.top;
        }
    }

    public Page(BrowserCanvas canvas, byte kind, Dialog left, Dialog right)
    {
        this(canvas, kind, left, right, null);
    }

    public Page(BrowserCanvas canvas, byte kind, Dialog left, Dialog right, Dialog middle)
    {
        this(canvas);
        this.kind = kind;
        this.leftKey = left;
        this.rightKey = right;
        this.middleKey = middle;
    }

    public final Element getRootElement()
    {
        return root;
    }

    /**
     * 显示 element：已在历史中时跳到那一项，否则丢掉当前项之后的历史、接在当前项后面（当前项是
     * 等待占位页时替换它）。
     */
    public final void setSource(Element element)
    {
        if (element == null)
        {
            return;
        }
        // An element already in the history is only shown again, and the history is left as it is.
        int i = elements.indexOf(element);
        if (i == -1)
        {
            // Drops the forward entries first: with five entries and index 1, entries 4, 3 and 2
            // go, and the new element is appended at 2.
            while (elements.size() > index + 1)
            {
                elements.removeElementAt(elements.size() - 1);
            }
            // A waiting placeholder being shown is replaced rather than kept, so going back never
            // lands on it.
            if (root != null && root == BrowserCanvas.waitingPage)
            {
                elements.removeElementAt(index);
            }
            elements.addElement(element);
            i = elements.size() - 1;
        }
        show(i);
    }

    private void show(int i)
    {
        index = i;
        root = (Element) elements.elementAt(i);
        // Makes this page the element's owner before layout sizes it to this page.
        root.owner = this;
        layout();
        dirty = true;
        canvas.requestRepaint(2359418);
    }

    /** 历史中 URL 相同的一项；出错页和网关的回答（标志 4）不算，再打开时重新请求。 */
    public final Element findElement(String url)
    {
        for (int i = elements.size() - 1; i >= 0; i--)
        {
            Element e = (Element) elements.elementAt(i);
            // Searches newest to oldest, so the latest match wins; a null url never matches.
            if (url != null && url.equals(e.url) && !e.hasFlag(4))
            {
                return e;
            }
        }
        return null;
    }

    /** 新窗口：把 element 作为第一项历史，url 记在元素上。 */
    public final void addPage(Element element, String url)
    {
        if (element.url == null)
        {
            element.url = url;
        }
        setSource(element);
    }

    /** 把 element 插到 list 里当前项之后（list 就是本页的历史时即成为下一项）。 */
    public final void addElement(Vector list, Element element)
    {
        // For this page's own history, index 1 puts the element at 2, right after the current
        // entry; any other vector gets it appended.
        list.insertElementAt(element, list == elements ? index + 1 : list.size());
    }

    /** 把 element 插到历史的 pos 位置并显示（起始页插回它的标签位置）。 */
    /** Shows element (the start page) on its tab pos. */
    public final void insertAt(Element element, int pos)
    {
        element.selectTab(pos);
        setSource(element);
    }

    public final boolean canGoBack()
    {
        return index > 0;
    }

    public final boolean canGoForward()
    {
        return index >= 0 && index < elements.size() - 1;
    }

    public final Element getPreviousContent()
    {
        return canGoBack() ? (Element) elements.elementAt(index - 1) : null;
    }

    public final void back()
    {
        if (canGoBack())
        {
            go(index - 1);
        }
    }

    public final void forward()
    {
        if (canGoForward())
        {
            go(index + 1);
        }
    }

    /** 退到或进到历史的第 i 项；内容已被清掉或被清缓存标记（标志 4）的重新加载。 */
    private void go(int i)
    {
        show(i);
        canvas.refreshUi();

        // refreshUi runs before the reload check. The entry is fetched again only if it is empty
        // or flagged 4, and it can be loaded.
        if ((root.isEmpty() || root.hasFlag(4)) && root.isLoadable())
        {
            canvas.loadPageInBackground(root);
        }
    }

    public final int getPosition()
    {
        return index;
    }

    /** 起始页标签：把第 tab 个标签的元素换到历史的 pos 位置并显示。 */
    public final void moveTo(int pos, byte tab)
    {
        // Each tabs entry is an Object[] whose third slot holds the tab's element; a null slot
        // leaves the page as it was.
        Element e = (Element) ((Object[]) canvas.tabs.elementAt(tab))[2];
        if (e == null)
        {
            return;
        }
        // A pos inside the history replaces that entry in place and keeps the others. Any other
        // pos, such as -1, goes through setSource and truncates the forward history.
        if (pos >= 0 && pos < elements.size())
        {
            elements.setElementAt(e, pos);
            show(pos);
        }
        else
        {
            setSource(e);
        }
    }

    public final String getTitle()
    {
        if (root == null)
        {
            return null;
        }
        return root.getTitle();
    }

    public final void setState(int state)
    {
        this.state = state;
        canvas.requestRepaint(2359418);
    }

    public final boolean isLoading()
    {
        // Either the current or the queued request still running counts as loading.
        return loadEvent != null && loadEvent.isActive() || pendingEvent != null && pendingEvent.isActive();
    }

    public final boolean isLoaded()
    {
        return hasContent() && !isLoading();
    }

    /** 有内容：根元素存在且不是等待占位页。 */
    public final boolean hasContent()
    {
        return root != null && root != BrowserCanvas.waitingPage;
    }

    /** 加载中或对话框打开时锁定。 */
    public final boolean isLocked()
    {
        // A dialog that exists but is hidden does not lock the page.
        return isLoading() || currentDialog != null && currentDialog.visible;
    }

    public final boolean hasLink()
    {
        return root != null && root.hasLinks();
    }

    public final boolean isEditable()
    {
        return root != null && root.hasInput();
    }

    public final boolean isFullScreen()
    {
        return kind == 0 && BrowserCanvas.isFullscreen();  // a dialog keeps its soft keys
    }

    public final boolean hasController()
    {
        return controller != null;
    }

    /** 回起始页前：收起本页的弹出层，已载完的本页留在历史里，不再请求。 */
    public final void leave()
    {
        close();
    }

    /** 恢复：没有加载在进行时重新加载。 */
    public final void onActivate()
    {
        if (!isLoading())
        {
            canvas.loadPageInBackground(root);
        }
    }

    /** 从原生界面回到画布。 */
    public final void onClose()
    {
        layout();
        dirty = true;
    }

    /** 换成当前窗口后，收起上次留下的弹出层。 */
    public final void deactivate()
    {
        // The popup is dropped and a visible dialog closed, so the window shows clean when it
        // becomes current.
        popup = null;
        if (currentDialog != null && currentDialog.visible)
        {
            currentDialog.close();
        }
        place();                                // 启动时在栏排好之前恢复的窗口也放到栏下面
        layout();
        if (canvas.statusBar != null)
        {
            canvas.refreshUi();                 // 软键跟着换上来的页面
        }
    }

    /** 停止加载并收起弹出层。 */
    public final void close()
    {
        stop(loadEvent);
        stop(pendingEvent);
        // Both requests are stopped before the popups are cleared; the history itself stays
        // intact.
        popup = null;
        currentDialog = null;
    }

    private static void stop(Event event)
    {
        if (event != null && event.isActive())
        {
            event.stop(false);
        }
    }

    /** 等待占位页、起始页和它的标签页由各窗口共用，不能放掉。 */
    private static boolean isShared(Element e)
    {
        // Elements matching any of the three tests are skipped by release and clearCache, because
        // other windows may show them too.
        return e == BrowserCanvas.waitingPage || e.tabs != null || (e.flags & 4) != 0;
    }

    /** 关闭窗口：停止加载并放掉全部历史。 */
    public final void release()
    {
        close();
        for (int i = 0; i < elements.size(); i++)
        {
            Element e = (Element) elements.elementAt(i);
            if (!isShared(e))
            {
                e.release();
            }
        }
        // Afterwards index is -1 and root null, so paint draws nothing and hasContent is false.
        elements.removeAllElements();
        index = -1;
        root = null;
    }

    public final void clearHistory()
    {
        releaseHistory(0);
    }

    /** 清缓存：放掉当前项以外的历史元素的内容（退回到它们时重新加载）。 */
    public final void clearCache()
    {
        for (int i = 0; i < elements.size(); i++)
        {
            Element e = (Element) elements.elementAt(i);
            if (i != index && !isShared(e))
            {
                e.release();
            }
        }
    }

    /** 清输入：重新加载当前页，表单回到初值。 */
    public final void clearInput()
    {
        if (isEditable())
        {
            canvas.loadPageInBackground(root);
        }
    }

    /** 内存不足：丢掉当前项以外的历史，返回是否放掉了东西。 */
    public final boolean releaseHistory(int amount)
    {
        // With no root or a single entry there is nothing to free, and false is returned.
        if (root == null || elements.size() <= 1)
        {
            return false;
        }
        // clearCache first frees the other entries' content. Then root alone is kept, as entry 0.
        clearCache();
        elements.removeAllElements();
        elements.addElement(root);
        index = 0;
        return true;
    }

    public final void setFlags(int flags)
    {
        this.flags = flags;
    }

    public final void setTop(int top)
    {
        this.top = top;
    }

    public final void setWidth(int width)
    {
        this.width = width;
    }

    public final void setHeight(int height)
    {
        this.height = height;
        layout();
    }

    /** 按位置与大小排版：对话框水平居中，全屏界面留出标题栏。 */
    public final void layout()
    {
        // Dialogs (kind 1) are centred: a 200-wide dialog on a 240-wide canvas gets x 20. Other
        // kinds start at the left edge.
        x = kind == 1 ? (canvas.getWidth() - width) / 2 : 0;
        // Only full screens (kind 2) with a non-empty title get a header, one font line plus 4
        // pixels; the root's view height loses that much.
        headerHeight = kind == 2 && root != null && !StringUtils.isEmpty(root.getTitle())
                ? Font.getDefaultFont().getHeight() + 4 : 0;
        if (root != null)
        {
            root.setWidth(width);
            root.viewHeight = height - headerHeight;
        }
    }

    /** 按 width 宽、可视高 height 立即排版元素；模式 mode（3 为等待中的占位页）排法相同，字号随所选字体。 */
    public static void layoutElement(Element element, int width, int height, int mode)
    {
        element.setWidth(width);
        element.viewHeight = height;
        element.layout();
    }

    /** 显示叠放的界面：按本页刷新软键并重画。 */
    public final void show()
    {
        canvas.refreshUi();
        canvas.requestRepaint(2359418);
    }

    public final void paint(Graphics2 g, int redraw)
    {
        if (root == null)
        {
            return;
        }
        // dirty is recomputed on every paint, true only if the root changed since the previous
        // frame.
        dirty = root.changeCount != paintedChange;
        paintedChange = root.changeCount;
        g.saveClip();
        g.clipRect(x, top, width, height);
        if (headerHeight > 0)
        {
            g.setColor(Constants.colors[422]);
            g.fillRect(x, top, width, headerHeight);
            g.setColor(0xFFFFFF);
            g.setFont(Font.getDefaultFont());
            g.drawTextBox(root.getTitle(), x + 2, top, width - 4, headerHeight, 1, 2);
        }
        // A negative bgColor gets a white fill under the content area before the root draws.
        if (root.bgColor < 0)
        {
            g.setColor(0xFFFFFF);
            g.fillRect(x, top + headerHeight, width, height - headerHeight);
        }
        root.paint(g, x, top + headerHeight, width, height - headerHeight);
        if ((flags & 4) != 0)
        {
            g.setColor(0x404040);
            g.drawRect(x, top, width - 1, height - 1);
        }
        BrowserCanvas.drawTiled(g, x, top, width, height);	// the brightness shade
        g.restoreClip();
    }

    /**
     * 按键（0 按下，1 重复，2 松开）交给根元素；确定键没被用上时执行中间软键。软键由命令栏执行，
     * 这里不管。没用上的键在 result[0] 置位 4 交回画布。
     */
    public final void handleKey(int keyCode, int state, int[] result)
    {
        if (KeyCodes.isLeftSoftKey(keyCode) || KeyCodes.isRightSoftKey(keyCode))
        {
            return;
        }
        boolean used = root != null && root.handleKey(keyCode, state);
        // Fire triggers the middle soft key only on a press (state 0) that the root did not use.
        if (!used && keyCode == Canvas.FIRE && state == 0 && middleKey != null)
        {
            fire(middleKey);
            used = true;
        }
        if (used)
        {
            canvas.updateSoftKeys();            // 焦点可能移到了输入框上
            canvas.requestRepaint(2359418);
        }
        else if (result != null && keyCode != -2003)   // 没用上的菜单键不交回：画布接着开上下文菜单
        {
            // Other bits already in result[0] are kept; only bit 4 is added.
            result[0] |= 4;
        }
    }

    /** 触点：拖动时滚动页面；没拖动的抬起落在页面里就交给根元素（坐标相对页面内容区），返回是否落在页面里。 */
    public final boolean pointer(int px, int py, int state)
    {
        // Points outside the page, or on its header, return false without touching the drag state.
        if (root == null || px < x || px >= x + width || py < top + headerHeight || py >= top + height)
        {
            return false;
        }
        // A press records the start. A move scrolls only after going more than 4 pixels, then each
        // later move scrolls by its step. Example: press at 100, move to 103 does nothing, move to
        // 110 scrolls by -10 and sets dragY to 110.
        if (state == 0)
        {
            dragY = py;
            dragged = false;
        }
        else if (state == 1 && (dragged || Math.abs(py - dragY) > 4))
        {
            dragged = true;
            if (root.scrollBy(0, dragY - py))
            {
                canvas.requestRepaint(2359418);
            }
            dragY = py;
        }
        else if (state == 2 && !dragged && root.pointer(px - x, py - top - headerHeight))
        {
            canvas.requestRepaint(2359418);
        }
        return true;
    }

    /** 执行软键命令：动作号在 byte 范围内交给 handleAction，其余交给 commandAction。 */
    private void fire(Dialog d)
    {
        if (d == null)
        {
            return;
        }
        // Ids that survive the byte cast, such as 12 or -120, go to handleAction. -1 counts as no
        // action id, and an id such as 300 (cast to 44) goes to commandAction with the dialog used
        // as a Command.
        if (d.id != -1 && d.id == (byte) d.id)
        {
            canvas.handleAction((byte) d.id, (byte) -128, d.arg);
        }
        else
        {
            canvas.commandAction((Command) d, canvas);
        }
    }

    /** 重新加载 element 之前：停掉正在显示它的窗口的加载。 */
    public static void prepareReload(Element element)
    {
        // Compares each window's root by identity, so only windows showing this very element stop
        // loading.
        Vector pages = BrowserCanvas.getInstance().entries;
        for (int i = 0; i < pages.size(); i++)
        {
            Page p = (Page) pages.elementAt(i);
            if (p.root == element)
            {
                stop(p.loadEvent);
                stop(p.pendingEvent);
            }
        }
    }

    /** 设置页上的一个图标项：点它执行动作 action；newLine 非 0 时另起一行。 */
    public static void addIcon(Element page, String label, Image icons, byte action, byte newLine)
    {
        if (newLine != 0)
        {
            page.newLine();
        }
        page.addIcon(label, icons, action, action);
    }

    /** 设置页上的开关：选中时字段 key 的值为 "on"，否则为空。 */
    public static void addToggle(Element page, String label, String key, boolean on)
    {
        byte[] name = StringUtils.toBytes(key);
        // The checkbox is 18 by 18 and is followed by the label as plain text and a line break.
        page.addCheckbox(-1, name, null, StringUtils.toBytes(label), 18, 18, on, false, false, false);
        page.addText(label);
        page.newLine();
    }

    public static void addChoice(Element page, String label, String key, Image icons, String[] labels, int selected)
    {
        addChoice(page, label, key, icons, labels, selected, 0);
    }

    /**
     * 设置页上的选择：字段 key 的值为所选下标（"0"、"1" ...）；lines 非 0 时选择框另起一行。
     */
    public static void addChoice(Element page, String label, String key, Image icons, String[] labels, int selected,
            int lines)
    {
        if (icons != null)
        {
            page.addImage(icons, null, null);
        }
        page.addText(label);
        // One line break per unit of lines, so 2 leaves an empty line between label and box.
        for (int i = 0; i < lines; i++)
        {
            page.newLine();
        }
        // Values are the indices as text, so with labels Small and Large, picking Large submits
        // "1".
        String[] values = new String[labels.length];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = String.valueOf(i);
        }
        page.addChoice(-1, key, labels, values, selected);
        page.newLine();
    }

    /** 只有一个窗口时的标签：整条选中色，标题居中。 */
    public static void drawSingleTab(Graphics2 g, short width, short height, String label)
    {
        int[] colors = Constants.colors;
        // The bar is inset 2 pixels at the top and both sides, and the label is cut with "..."
        // when it does not fit.
        g.fillGradient(colors, 2, 2, width - 4, height - 2, 93, 8);
        g.setColor(colors[103]);
        g.drawRoundRect(2, 2, width - 5, height - 3, 0);
        g.setColor(colors[104]);
        g.setFont(StringUtils.getFont(BrowserCanvas.layoutMode));
        g.drawText(label, 2, 2, width - 4, height - 2, 2, 2, "...", false, 1);
    }

    /**
     * 多选列表（原生 List）：rows 每项为 {标签, 值, int[]{1 选中 / 0}}，标签最多 maxChars 个字；
     * 确定后按选中项清除数据（applyResetOptions），返回则回到画布。kind 为确定命令的优先级。
     */
    public static void showChoice(String title, Vector rows, int kind, int maxChars)
    {
        final BrowserCanvas canvas = BrowserCanvas.getInstance();
        final List list = new List(title, List.MULTIPLE);
        for (int i = 0; i < rows.size(); i++)
        {
            Object[] row = (Object[]) rows.elementAt(i);
            String text = (String) row[0];
            // Labels longer than maxChars are cut, so maxChars 10 keeps the first 10 characters of
            // a 14-character label.
            list.append(text.length() > maxChars ? text.substring(0, maxChars) : text, null);
            // The third slot of each row is an int array whose first value 1 starts the row
            // checked.
            list.setSelectedIndex(i, ((int[]) row[2])[0] == 1);
        }
        // OK (clearDataOkCommand) applies the checked options, Cancel (closeBoxCommand) goes back: the canvas handles both.
        list.addCommand(canvas.clearDataOkCommand);
        list.addCommand(canvas.closeBoxCommand);
        list.setCommandListener(canvas);
        canvas.display.setCurrent(list);
    }
}

/*
 * Shows the canvas's option menu as a page of links and turns a tap on one link back into that
 * menu action. attach writes the menu tree into an element. handle later decodes a tapped link,
 * closes this page if it is still the one shown, and runs the action.
 */
package unnamed;

import java.util.Vector;

/**
 * 菜单层页面：把画布的选项菜单写成一页链接（子菜单缩进列出），点中一项即关掉这页并执行它的动作。
 * (x, y) 为这页打开时的滚动位置。
 */
public class MenuHandler implements Handler
{
    /**
     * Each leaf link is this prefix plus the item's id, so "ext:mh:5" carries id 5. handle returns
     * false for any link without the prefix.
     */
    private static final String PREFIX = "ext:mh:";
    private BrowserCanvas canvas;
    private Page page;
    private int x;
    private int y;

    public MenuHandler(BrowserCanvas canvas, Page page, int x, int y)
    {
        this.canvas = canvas;
        this.page = page;
        this.x = x;
        this.y = y;
    }

    public void attach(Element element)
    {
        Menu menu = canvas.getMenu();
        if (menu != null)
        {
            addItems(element, menu.items, "");
        }
        element.finish();
        element.scrollTo(x, y);
    }

    private static void addItems(Element element, Vector items, String indent)
    {
        for (int i = 0; i < items.size(); ++i)
        {
            Object[] item = (Object[]) items.elementAt(i);
            // A Menu in the fourth slot makes the item a submenu. Its title is plain text, and its
            // items follow indented two more spaces per level.
            if (item[3] != null)
            {
                element.addText(indent + item[0]);
                element.newLine();
                addItems(element, ((Menu) item[3]).items, indent + "  ");
            }
            else
            {
                element.addText(indent);
                element.addLink(PREFIX + item[1], null);
                element.addText((String) item[0]);
                element.endBlock();
                element.newLine();
            }
        }
    }

    public boolean handle(Page target, byte[] record)
    {
        // A link record is one type byte followed by the URL's UTF-8 bytes, so fewer than two
        // bytes can hold no URL.
        if (record == null || record.length < 2 || record[0] != Element.LINK)
        {
            return false;
        }
        String url;
        try
        {
            url = new String(record, 1, record.length - 1, "UTF-8");
        }
        catch (Exception e)
        {
            return false;
        }
        if (!url.startsWith(PREFIX))
        {
            return false;
        }
        int id = Integer.parseInt(url.substring(PREFIX.length()));
        // The page is closed only while it is the active page, so a late tap does not close some
        // other page.
        if (canvas.getActivePage() == page)
        {
            canvas.closeCurrentPage();
        }
        canvas.handleAction((byte) id, (byte) -128, null);
        return true;
    }
}

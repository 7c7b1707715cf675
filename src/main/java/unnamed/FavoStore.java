package unnamed;

import java.util.Vector;

/**
 * 收藏夹：各条存于首页项目库 Settings（标题、地址、类别）。收藏页（"ext:lp:lp_favor" 标签）有上传、下载收藏的
 * 链接，并把各条列为图标项（记录类别 '6'，其下标经 element.items 指向 Settings 的项），选中打开网页；改名、标记、
 * 删除等在项目的上下文菜单（动作 83-87）。show() 在空白页上填"加入收藏"的标题与地址表单，软键经动作 -94 交回 handle。
 */
public class FavoStore implements Handler {

    /** Set once the store has been read. */
    public static boolean initialized;

    /** Every favourites page built, refreshed on each change. */
    private static Vector views = new Vector();

    private final BrowserCanvas canvas;

    private final Page page;

    private Element element;

    public FavoStore(BrowserCanvas canvas, Object page, int mode) {
        this.canvas = canvas;
        this.page = (Page) page;
    }

    public FavoStore(BrowserCanvas canvas, Page page) {
        this(canvas, page, 0);
    }

    /** Reads the store. */
    public void init() {
        Settings.get().reset();
        initialized = true;
    }

    /** Rebuilds every favourites page. */
    public static void reloadAll() {
        for (int i = 0; i < views.size(); i++) {
            ((FavoStore) views.elementAt(i)).refresh();
        }
    }

    /** The favourites for the upload request: "title\turl" lines, at most 1000 characters a part. */
    public static String[] getFavorites() {
        Vector items = Settings.get().items;
        Vector parts = new Vector();
        StringBuffer part = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            String[] item = (String[]) items.elementAt(i);
            String line = item[0] + "\t" + item[1] + "\n";
            if (part.length() > 0 && part.length() + line.length() > 1000) {
                parts.addElement(part.toString());
                part.setLength(0);
            }
            part.append(line);
        }
        parts.addElement(part.toString());
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Shows the start-page tab of el; the favourites page shows the current list. */
    public static void select(Element el) {
        if (el.attachment instanceof FavoStore) {
            ((FavoStore) el.attachment).refresh();
        }
        BrowserCanvas.getInstance().getStartPage().selectTab(el);
    }

    // ---- the favourites page ----

    public void attach(Element el) {
        element = el;
        el.attachment = this;
        if (!views.contains(this)) {
            views.addElement(this);
        }
        refresh();
    }

    public void refresh() {
        if (element == null) {
            return;
        }
        Vector items = Settings.get().items;
        Element el = element;
        int focus = el.focusIndex;
        el.resetContent();
        el.items.removeAllElements();
        el.setUrl("ext:lp:lp_favor");
        el.setTitle(Strings.get(1));
        // Sync with the gateway: upload the list, fetch the stored one.
        el.addLink("ext:upload_favo", null);
        el.addText(Strings.get(821));
        el.endBlock();
        el.addText(" ");
        el.addLink("u:bsd", null);
        el.addText(Strings.get(822));
        el.endBlock();
        el.newLine();
        if (items.isEmpty()) {
            el.addText(Strings.get(80));
            el.newLine();
        }
        for (int i = 0; i < items.size(); i++) {
            String[] item = (String[]) items.elementAt(i);
            el.addIcon(("1".equals(item[2]) ? "* " : "") + item[0], null, 0, i);
            el.newLine();
        }
        el.finish();
        // the focus stays on the item that was changed
        el.focusIndex = el.pageIndex = focus;
        if (canvas != null) {
            canvas.requestRepaint(2359418);
        }
    }

    /** An item of the page opens its address in target (the shown window, or a new one). */
    public boolean handle(Page target, byte[] record) {
        if (record == null || record[0] != Element.ICON || element == null) {
            return false;
        }
        int id = ((Integer) element.items.elementAt(Entry.readValue(record, Page.dataOffset, 0))).intValue();
        canvas.displayUrl(((String[]) Settings.get().items.elementAt(id))[1], 0, 0, target);
        return true;
    }

    // ---- the add form ----

    /** Fills the page with the title and address of the favourite to add, OK and Back on the soft keys. */
    public void show(int mode, String title, String url) {
        Element el = page.getRootElement();
        el.setTitle(Strings.get(812));
        el.addText(Strings.get(818));
        el.newLine();
        el.addInput(0, "t", null, title == null ? "" : title, null, 0, 1, 256, 0, 0, 0, false);
        el.newLine();
        el.addText(Strings.get(819));
        el.newLine();
        el.addInput(0, "u", null, url == null ? "" : url, null, 0, 1, 1024, 0, 0, 0, false);
        el.finish();
        page.leftKey = new Dialog(Strings.get(325), (short) -94, "ok");
        page.rightKey = new Dialog(Strings.get(324), (short) -94);
        canvas.refreshUi();
        canvas.requestRepaint(2359418);
    }

    /** A soft key of the add form (action -94): param "ok" adds the favourite, anything else cancels. */
    public void handle(byte key, Object param) {
        if (param != null) {
            String[][] f = page.getRootElement().getFields();
            String title = f[1][0].trim();
            String url = f[1][1].trim();
            if (url.length() == 0) {
                return;
            }
            Settings.get().items.addElement(new String[]{title.length() == 0 ? url : title, url, "0"});
            Settings.get().setDirty(true);
            Settings.get().save();
        }
        canvas.closePage(page);
        if (param != null) {
            canvas.showMessage(Strings.get(820), null);
        }
    }
}

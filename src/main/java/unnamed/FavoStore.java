package unnamed;

import cn.uc.application.app.WebClient;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * 收藏夹：地址存于 Constants.favorites（随历史列表保存），标题存于记录库 "favo"，下标一一对应。
 * 收藏页（"ext:lp:lp_favor" 标签）有上传、下载收藏的链接，并列出各条：标题链接打开网页，"ext:fav:N"
 * 打开改名、上移、下移、删除、清空的选单；show() 是"加入收藏"的标题与地址表单。
 */
public class FavoStore implements Handler, CommandListener {

    private static final String STORE = "favo";

    /** Set once the titles have been read from the record store. */
    public static boolean initialized;

    private static Vector titles;

    /** Every favourites page built, refreshed on each change. */
    private static Vector views = new Vector();

    private final BrowserCanvas canvas;

    private final Object page;

    private Element element;

    private int selected;

    private final Command ok = new Command(Strings.get(325), Command.OK, 1);

    private final Command cancel = new Command(Strings.get(324), Command.CANCEL, 2);

    public FavoStore(BrowserCanvas canvas, Object page, int mode) {
        this.canvas = canvas;
        this.page = page;
    }

    public FavoStore(BrowserCanvas canvas, Page page) {
        this(canvas, page, 0);
    }

    /** Reads the titles; a title missing for an address is the address itself. */
    public void init() {
        load();
    }

    private static void load() {
        titles = new Vector();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                for (int n = in.readInt(); n > 0; n--) {
                    titles.addElement(in.readUTF());
                }
            }
        } catch (Exception e) {
        } finally {
            close(rs);
        }
        initialized = true;
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    private static void ensureLoaded() {
        if (titles == null) {
            load();
        }
        Vector urls = Constants.favorites;
        if (titles.size() > urls.size()) {
            titles.setSize(urls.size());
        }
        while (titles.size() < urls.size()) {
            titles.addElement(urls.elementAt(titles.size()));
        }
    }

    private static void store() {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            out.writeInt(titles.size());
            for (int i = 0; i < titles.size(); i++) {
                out.writeUTF((String) titles.elementAt(i));
            }
            byte[] data = buf.toByteArray();
            rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            close(rs);
        }
        Constants.flushHistory();
    }

    /** Reads the titles again and rebuilds every favourites page. */
    public static void reloadAll() {
        titles = null;
        for (int i = 0; i < views.size(); i++) {
            ((FavoStore) views.elementAt(i)).refresh();
        }
    }

    /** The favourites for the upload request: "title\turl" lines, at most 1000 characters a part. */
    public static String[] getFavorites() {
        ensureLoaded();
        Vector parts = new Vector();
        StringBuffer part = new StringBuffer();
        for (int i = 0; i < titles.size(); i++) {
            String line = titles.elementAt(i) + "\t" + Constants.favorites.elementAt(i) + "\n";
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
        WebClient.browserCanvas.getStartPage().selectTab(el);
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
        ensureLoaded();
        Element el = element;
        el.resetContent();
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
        if (titles.isEmpty()) {
            el.addText(Strings.get(80));
            el.newLine();
        }
        for (int i = 0; i < titles.size(); i++) {
            el.addLink((String) Constants.favorites.elementAt(i), null);
            el.addText((String) titles.elementAt(i));
            el.endBlock();
            el.addText(" ");
            el.addLink("ext:fav:" + i, null);
            el.addText("[...]");
            el.endBlock();
            el.newLine();
        }
        el.finish();
        if (canvas != null) {
            canvas.requestRepaint(2359418);
        }
    }

    /** "ext:fav:N" opens the choices for favourite N. */
    public boolean handle(Page target, byte[] keys) {
        if (keys == null || keys[0] != 14) {
            return false;
        }
        String url = Entry.decode(keys, Element.defaultEncoding, 0);
        if (url == null || !url.startsWith("ext:fav:")) {
            return false;
        }
        selected = Integer.parseInt(url.substring(8));
        ensureLoaded();
        if (selected < titles.size()) {
            List list = new List((String) titles.elementAt(selected), Choice.IMPLICIT);
            for (int i = 0; i < 5; i++) {
                list.append(Strings.get(813 + i), null);
            }
            showScreen(list);
        }
        return true;
    }

    /** The add form, filled with the page's title and address. */
    public void show(int mode, String title, String url) {
        ensureLoaded();
        selected = -1;
        Form form = new Form(Strings.get(812));
        form.append(new TextField(Strings.get(818), title == null ? "" : title, 256, TextField.ANY));
        form.append(new TextField(Strings.get(819), url == null ? "" : url, 1024, TextField.URL));
        showScreen(form);
    }

    private void showScreen(Displayable d) {
        if (!(d instanceof List)) {
            d.addCommand(ok);
        }
        d.addCommand(cancel);
        d.setCommandListener(this);
        canvas.display.setCurrent(d);
    }

    /**
     * Choice key (0 rename, 1 move up, 2 move down, 3 delete, 4 delete all) on the favourite
     * param (an Integer index), else on the one last chosen.
     */
    public void handle(byte key, Object param) {
        ensureLoaded();
        if (param instanceof Integer) {
            selected = ((Integer) param).intValue();
        }
        Vector urls = Constants.favorites;
        if (key != 4 && (selected < 0 || selected >= urls.size())) {
            return;
        }
        int to = key == 1 ? selected - 1 : selected + 1;
        if (key == 0) {
            showScreen(new TextBox(Strings.get(813), (String) titles.elementAt(selected), 256, TextField.ANY));
            return;
        } else if (key <= 2) {
            if (to >= 0 && to < urls.size()) {
                Object u = urls.elementAt(to);
                Object t = titles.elementAt(to);
                urls.setElementAt(urls.elementAt(selected), to);
                titles.setElementAt(titles.elementAt(selected), to);
                urls.setElementAt(u, selected);
                titles.setElementAt(t, selected);
            }
        } else if (key == 3) {
            urls.removeElementAt(selected);
            titles.removeElementAt(selected);
        } else {
            urls.removeAllElements();
            titles.removeAllElements();
        }
        store();
        reloadAll();
    }

    public void commandAction(Command c, Displayable d) {
        boolean added = false;
        if (c != cancel) {
            if (d instanceof List) {
                int choice = ((List) d).getSelectedIndex();
                handle((byte) choice, null);
                if (choice == 0) {
                    return;
                }
            } else {
                if (d instanceof Form) {
                    String title = ((TextField) ((Form) d).get(0)).getString();
                    String url = ((TextField) ((Form) d).get(1)).getString();
                    if (url.length() == 0) {
                        canvas.showMessage(Strings.get(67), d);
                        return;
                    }
                    Constants.favorites.addElement(url);
                    titles.addElement(title.length() == 0 ? url : title);
                    added = true;
                } else {
                    titles.setElementAt(((TextBox) d).getString(), selected);
                }
                store();
                reloadAll();
            }
        }
        if (page != null && d instanceof Form) {
            // The blank page that "add favourite" opened goes away with the form.
            canvas.closeCurrentPage();
        }
        canvas.returnToMain();
        if (added) {
            canvas.showMessage(Strings.get(820), canvas);
        }
    }
}

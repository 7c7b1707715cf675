package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * 首页项目. The items of the start page: {title, address, type} with type 0 an item of the user,
 * 1 a marked item and 2 a fixed one. Kept in the record store "wc_navi"; saving also stores the
 * session.
 */
public final class Settings implements CommandListener {

    private static Settings instance;
    public Vector items = new Vector();
    private boolean dirty;
    private boolean loaded;
    private int renaming = -1;
    private TextBox box;
    private Displayable previous;

    public static Settings get() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    /** The index of the item focused on the element (or on the tab it shows), or -1. */
    public static int indexOf(Element element) {
        if (element != null && element.tabs != null) {
            element = (Element) ((Object[]) element.tabs.elementAt(element.position))[2];
        }
        byte[] record = element == null ? null : element.getFocusedRecord();
        if (record == null || record[0] != Element.ICON) {
            return -1;
        }
        int id = ((Integer) element.items.elementAt(Entry.readValue(record, Page.dataOffset, 0))).intValue();
        return id < get().items.size() ? id : -1;
    }

    /** Reads the stored items. */
    public final void reset() {
        items.removeAllElements();
        byte[] data = StringUtils.readRecord("wc_navi");
        loaded = true;
        if (data != null) {
            String[] lines = StringUtils.split(StringUtils.fromBytes(data), "\n");
            for (int i = 0; i < lines.length; i++) {
                String[] item = StringUtils.split(lines[i], "\t");
                if (item.length == 3) {
                    items.addElement(item);
                }
            }
        }
        dirty = false;
        publish();
    }

    /** Constants.favorites lists the addresses (the pick list of input boxes); the favourites pages show the items. */
    private void publish() {
        Constants.favorites.removeAllElements();
        for (int i = 0; i < items.size(); i++) {
            Constants.favorites.addElement(((String[]) items.elementAt(i))[1]);
        }
        FavoStore.reloadAll();
    }

    public final void save() {
        if (dirty) {
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < items.size(); i++) {
                String[] item = (String[]) items.elementAt(i);
                b.append(item[0]).append('\t').append(item[1]).append('\t').append(item[2]).append('\n');
            }
            StringUtils.writeRecord("wc_navi", StringUtils.toBytes(b.toString()));
            loaded = true;
            dirty = false;
            publish();
        }
        SessionStore.get().save();
    }

    public final void setDirty(boolean on) {
        dirty = on;
    }

    /** Whether the items were read from the store (on a fresh install, none): the start-page choices apply. */
    public final boolean isLoaded() {
        return loaded;
    }

    public final int getType(int index) {
        return index >= 0 && index < items.size() ? StringUtils.parseNumber(((String[]) items.elementAt(index))[2]) : -1;
    }

    /**
     * mode 1 marks the item and moves it up to the top, mode 0 unmarks it and moves it down below the
     * marked ones; a fixed item stays as it is.
     */
    public final void mark(int index, int mode) {
        String[] item = (String[]) items.elementAt(index);
        if (!"2".equals(item[2])) {
            item[2] = String.valueOf(mode);
            items.removeElementAt(index);
            int at = 0;
            while (mode == 0 && at < items.size() && !"0".equals(((String[]) items.elementAt(at))[2])) {
                at++;
            }
            items.insertElementAt(item, at);
        }
        dirty = true;
        save();
    }

    public final void moveDown(int index) {
        if (index < items.size() - 1) {
            Object item = items.elementAt(index);
            items.removeElementAt(index);
            items.insertElementAt(item, index + 1);
            dirty = true;
            save();
        }
    }

    public final void remove(int index) {
        items.removeElementAt(index);
        dirty = true;
        save();
    }

    /** Removes the unmarked items; the marked and fixed ones stay. */
    public final void clear() {
        for (int i = items.size() - 1; i >= 0; i--) {
            if ("0".equals(((String[]) items.elementAt(i))[2])) {
                items.removeElementAt(i);
            }
        }
        dirty = true;
        save();
    }

    /** Asks for the new title of the item in a text box. */
    public final void rename(int index) {
        renaming = index;
        box = new TextBox(Strings.get(813), ((String[]) items.elementAt(index))[0], 100, TextField.ANY);
        box.addCommand(new Command(Strings.get(325), Command.OK, 1));
        box.addCommand(new Command(Strings.get(324), Command.BACK, 2));
        box.setCommandListener(this);
        previous = WebClient.instance.display.getCurrent();
        WebClient.instance.display.setCurrent(box);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.OK && renaming >= 0 && renaming < items.size()
                && StringUtils.isNotBlank(box.getString())) {
            ((String[]) items.elementAt(renaming))[0] = box.getString().trim();
            dirty = true;
            save();
        }
        renaming = -1;
        box = null;
        WebClient.instance.display.setCurrent(previous);
    }
}

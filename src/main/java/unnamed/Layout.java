package unnamed;

import java.util.Vector;

/**
 * Items placed over a page in the adapted view (view mode 1): Object[]{item, int[]{x, y, w, h}};
 * and the text metrics of the edit position.
 */
public final class Layout
{
    private final Vector items = new Vector();

    public final int indexOf(Object item)
    {
        for (int i = 0; i < items.size(); i++) {
            if (((Object[]) items.elementAt(i))[0] == item) {
                return i;
            }
        }
        return -1;
    }

    public final void resize(int index, int w, int h)
    {
        if (index >= 0) {
            int[] r = (int[]) ((Object[]) items.elementAt(index))[1];
            r[2] = w;
            r[3] = h;
        }
    }

    /** Moves item index: mode 2 sets its y, any other mode shifts it by y. */
    public final void moveItem(int index, int mode, int y)
    {
        if (index >= 0) {
            int[] r = (int[]) ((Object[]) items.elementAt(index))[1];
            r[1] = mode == 2 ? y : r[1] + y;
        }
    }

    public final void insertItem(Element element, Entry entry, int y)
    {
        if (entry != null && indexOf(entry) < 0) {
            items.addElement(new Object[] { entry, new int[] { 0, y, element.width, element.height } });
        }
    }

    public static int getX(Element element, int index, int offset)
    {
        return element.positionOf(index, offset)[0];
    }

    public static int getY(Element element, int index, int offset)
    {
        return element.positionOf(index, offset)[1];
    }

    /** The font size index (as StringUtils.fontHeight takes it) of the element's text in style. */
    public static int fontOf(Element element, Object style)
    {
        return element.layoutMode;
    }

    /** A style from its bytes: pairs of (key, value) bytes, the value as text colour when key is 4. */
    public static TextStyle parseStyle(byte[] data)
    {
        TextStyle s = new TextStyle();
        for (int i = 0; data != null && i + 1 < data.length; i += 2) {
            s.set(data[i], data[i + 1] & 0xff, (byte) 9);
        }
        return s;
    }
}

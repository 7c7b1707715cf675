package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * A history entry (title, url, type) and a node of a page: text, link, image, field (see Element).
 */
public final class Entry
{
    public String title;
    public String url;
    public byte type;

    /** The link node this node belongs to, -1 for none. */
    public int link = -1;
    public int color = -1;
    public boolean bold;
    public int indent;
    public int form = -1;
    public String name;
    public String value;
    /** state[0]: checked (checkbox) or chosen index (select). */
    public int[] state = new int[1];
    public String[] labels;
    public String[] values;
    public int width;
    public int height;
    public int lines = 1;
    public int maxLen = 1024;
    public boolean password;
    public Image image;
    public int action;
    /** Items added to a row so far. */
    public int count;

    /** The payload of a record (after its kind byte at off) as text in the charset. */
    public static String decode(byte[] record, String charset, int off)
    {
        if (record == null || record.length <= off + 1) {
            return "";
        }
        return Charsets.decode(record, off + 1, record.length - off - 1, charset);
    }

    /** The big-endian int at off of a record. */
    public static int readValue(byte[] record, int off, int unused)
    {
        return ((record[off] & 0xff) << 24) | ((record[off + 1] & 0xff) << 16) | ((record[off + 2] & 0xff) << 8)
                | (record[off + 3] & 0xff);
    }

    /** The node the layout places first for the element: its focused node, else its first. */
    public static Entry findEntry(Layout layout, Element element)
    {
        Object[] e = element.getEntries(element.focusIndex, 0).size() > 0
                ? (Object[]) element.getEntries(element.focusIndex, 0).elementAt(0) : null;
        if (e != null) {
            return (Entry) e[0];
        }
        return element.blockData.size() > 0 ? (Entry) element.blockData.elementAt(0) : null;
    }

    /**
     * The image at the URL key: from cache, else fetched over HTTP and put into cache (a failed
     * fetch is remembered so it is not tried again). Null when it can't be had.
     */
    public static Image fetchImage(Object key, Hashtable cache, int mode)
    {
        if (key == null) {
            return null;
        }
        Object o = cache.get(key);
        if (o != null) {
            return o instanceof Image ? (Image) o : null;
        }
        HttpConnection c = null;
        InputStream in = null;
        Image img = null;
        try {
            c = (HttpConnection) Connector.open((String) key);
            in = c.openInputStream();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            byte[] data = out.toByteArray();
            img = Image.createImage(data, 0, data.length);
        } catch (Throwable t) {
            img = null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
        }
        if (cache.size() > 40) {
            cache.clear();
        }
        cache.put(key, img != null ? img : Boolean.FALSE);
        return img;
    }

    public static int imageWidth(Element element, Entry entry, int index)
    {
        return element.getPosition(entry, index)[2];
    }

    public static int imageHeight(Element element, Entry entry, int index)
    {
        return element.getPosition(entry, index)[3];
    }
}

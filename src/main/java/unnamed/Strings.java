package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * 文字和图标表. The labels come from the jar resource /strings.txt (one "id=text" line each,
 * UTF-8); the icons are the jar resources /img/ID.png, loaded on demand and cached.
 */
public final class Strings {

    private static String[] table = new String[0];
    private static Hashtable images = new Hashtable();

    /** Number of colour schemes the scheme menu cycles through. */
    private static final int SCHEMES = 3;

    /**
     * Reads the string table. Lines without '=' or with a non-numeric id are skipped; "\n" in a
     * text stands for a line break.
     */
    public static void load() {
        try {
            InputStream in = Strings.class.getResourceAsStream("/strings.txt");
            if (in == null) {
                return;
            }
            byte[] data = StringUtils.readStream(in);
            String text = new String(data, "UTF-8");
            String[] t = new String[1024];
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end);
                start = end + 1;
                int eq = line.indexOf('=');
                if (eq <= 0 || line.charAt(0) == '#') {
                    continue;
                }
                int id;
                try {
                    id = Integer.parseInt(line.substring(0, eq).trim());
                } catch (NumberFormatException e) {
                    continue;
                }
                if (id >= t.length) {
                    String[] n = new String[id + 256];
                    System.arraycopy(t, 0, n, 0, t.length);
                    t = n;
                }
                String value = line.substring(eq + 1);
                if (value.endsWith("\r")) {
                    value = value.substring(0, value.length() - 1);
                }
                // Spaces at either end stay: labels such as "Save to: " run into the text after them.
                t[id] = StringUtils.replace(value, "\\n", "\n");
            }
            table = t;
        } catch (Exception e) {
        }
    }

    /** The label of id, or "" when the table has none. */
    public static String get(int id) {
        return id >= 0 && id < table.length && table[id] != null ? table[id] : "";
    }

    /** The icon of id (resource /img/ID.png), or null when there is none. */
    public static Image getImage(int id) {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null && (image = StringUtils.loadImage("img/" + id)) != null) {
            images.put(key, image);
        }
        return image;
    }

    /** Drops the cached icons; they are loaded again when asked for. */
    public static void clearAll() {
        images.clear();
    }

    public static int getSchemeCount() {
        return SCHEMES;
    }

    /** The scheme at index, or -1 when index is out of range. */
    public static int indexOfScheme(int index) {
        return index >= 0 && index < SCHEMES ? index : -1;
    }

    public static void setColorScheme(int index) {
        if (indexOfScheme(index) >= 0) {
            Constants.colorScheme = (byte) index;
        }
    }
}

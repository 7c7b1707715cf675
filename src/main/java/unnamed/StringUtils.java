package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * 工具. Text, byte, colour, image, font and record-store helpers.
 */
public final class StringUtils {

    /** The font size index of the settings: 0 small, 1 medium, 2 large. */
    public static byte menuStyle = 1;
    public static int fontStyle = 1;
    private static Font[] fonts;
    /** Streams of the running save or load; released by the low-memory recovery. */
    public static Object reader;
    public static Object writer;
    /** The number and text of the SMS the send worker posts. */
    public static String smsNumber;
    public static String smsText;
    /** Text typed on the keypad and not yet handed on. */
    private static StringBuffer input = new StringBuffer();
    private static BrowserCanvas canvas;
    /** The address of a parsed link, without its "#fragment". */
    public String pageUrl;

    /** Parses a link: the address part before its fragment. */
    public StringUtils(String url) {
        this(url, true);
    }

    public StringUtils(String url, boolean keepCase) {
        int i = url.indexOf('#');
        pageUrl = i < 0 ? url : url.substring(0, i);
        if (!keepCase) {
            int end = pageUrl.indexOf("://") + 3;
            end = end < 3 ? 0 : end + hostOf(pageUrl).length();
            pageUrl = pageUrl.substring(0, end).toLowerCase() + pageUrl.substring(end);
        }
    }

    /** The page address the link points at: scheme, host, path and query. */
    public String getPageUrl() {
        return pageUrl;
    }

    /** Builds the fonts of the chosen size. */
    public static void initialize() {
        menuStyle = (byte) Math.max(0, Math.min(2, Constants.fontIndex - 1));
        fontStyle = menuStyle;
        int[] sizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
        Font[] f = new Font[3];
        for (int i = 0; i < 3; i++) {
            f[i] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, sizes[i]);
        }
        fonts = f;
    }

    public static void release() {
        fonts = null;
        Strings.clearAll();
    }

    public static void prepareScreen() {
        if (fonts == null) {
            initialize();
        }
    }

    /** The fonts follow the font setting again. */
    public static void reset() {
        initialize();
    }

    public static void flushInput() {
        input.setLength(0);
    }

    /** Writes out what the running writer holds. */
    public static void flush() {
        try {
            if (writer instanceof OutputStream) {
                ((OutputStream) writer).flush();
            }
        } catch (Exception e) {
        }
    }

    /** The canvas popups report to; refresh is set when the local pages are loaded again. */
    public static void attachCanvas(BrowserCanvas c, boolean refresh) {
        canvas = c;
    }

    /** Stores the first-run defaults and marks this version as run. */
    public static void applyFirstRun(boolean first) {
        if (first) {
            Constants.resetDefaults();
            Constants.save();
        }
        if (!exists(Config.version)) {
            writeRecord(Config.version, toBytes(Config.version));
        }
    }

    // Fonts

    public static Font getFont(byte size) {
        prepareScreen();
        return fonts[size < 0 || size > 2 ? fontStyle : size];
    }

    public static int fontId(Font font) {
        return font.getSize() == Font.SIZE_SMALL ? 0 : font.getSize() == Font.SIZE_LARGE ? 2 : 1;
    }

    public static int fontHeight(int size) {
        return getFont((byte) size).getHeight();
    }

    public static int charWidth(byte size) {
        return getFont(size).charWidth('0');
    }

    public static int stringWidth(int size, String s) {
        return getFont((byte) size).stringWidth(s);
    }

    /**
     * Breaks text into lines no wider than width; a '\n' always breaks. Null for empty text.
     */
    public static char[][] wrapText(String text, int width, Font font, int size) {
        if (isEmpty(text)) {
            return null;
        }
        if (font == null) {
            font = getFont((byte) size);
        }
        Vector lines = new Vector();
        char[] c = text.toCharArray();
        int start = 0;
        while (start < c.length) {
            int end = start;
            int w = 0;
            int space = -1;
            while (end < c.length && c[end] != '\n') {
                w += font.charWidth(c[end]);
                if (w > width && end > start) {
                    break;
                }
                if (c[end] == ' ') {
                    space = end;
                }
                end++;
            }
            if (end < c.length && c[end] != '\n' && space > start) {
                end = space + 1;
            }
            char[] line = new char[end - start];
            System.arraycopy(c, start, line, 0, line.length);
            lines.addElement(line);
            start = end < c.length && c[end] == '\n' ? end + 1 : end;
        }
        char[][] out = new char[lines.size()][];
        lines.copyInto(out);
        return out;
    }

    // Colours and images

    public static boolean hasFlag(int value, int mask) {
        return (value & mask) != 0;
    }

    public static int setBit(int value, int mask) {
        return value | mask;
    }

    public static int clearBit(int value, int mask) {
        return value & ~mask;
    }

    public static int toColor(int argb) {
        return argb & 0xFFFFFF;
    }

    /** Lays the colour overlay (its alpha in the top byte) over color; the result keeps that alpha as its opacity. */
    public static int blendColor(int color, int overlay) {
        int a = overlay >>> 24;
        int r = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int c = (color >> shift) & 0xFF;
            int o = (overlay >> shift) & 0xFF;
            r |= ((c * (255 - a) + o * a) / 255) << shift;
        }
        return r | overlay & 0xFF000000;
    }

    /** A copy of image with every pixel's opacity scaled by level / 255. */
    public static Image tintIcon(int level, Image image) {
        if (image == null) {
            return null;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = (((rgb[i] >>> 24) * level / 255) << 24) | (rgb[i] & 0xFFFFFF);
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    public static Image tintImage(Image image) {
        return tintIcon(160, image);
    }

    public static boolean intersects(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        return ax1 <= bx2 && bx1 <= ax2 && ay1 <= by2 && by1 <= ay2;
    }

    public static boolean isPng(byte[] d) {
        return d != null && d.length > 3 && d[0] == (byte) 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G';
    }

    public static boolean isJpeg(byte[] d) {
        return d != null && d.length > 1 && d[0] == (byte) 0xFF && d[1] == (byte) 0xD8;
    }

    public static boolean isGif(byte[] d) {
        return d != null && d.length > 2 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F';
    }

    /** The jar image /NAME.png, or null. */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    // Text

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean startsWith(String s, String prefix) {
        return s != null && s.toLowerCase().startsWith(prefix);
    }

    /** A web address (a scheme with "://" or a "www." host) or a local page ("ext:lp:"). */
    public static boolean isValid(String s) {
        return s != null && (s.indexOf("://") > 0 || s.startsWith("www.") || s.startsWith("ext:lp:"));
    }

    /** Text without white space or quotes. */
    public static boolean isSafe(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c <= ' ' || c == '"' || c == '\'' || c == '<' || c == '>') {
                return false;
            }
        }
        return true;
    }

    /** Addresses the browser handles itself. */
    public static boolean isInternalUrl(String s) {
        return s != null && (s.startsWith("ext:") || s.startsWith("t:") || s.startsWith("u:")
                || s.startsWith("http://command/"));
    }

    /** Schemes that leave the browser: phone, SMS, mail and media. */
    public static boolean isUrlScheme(String s) {
        String l = s.toLowerCase();
        return l.startsWith("tel:") || l.startsWith("sms") || l.startsWith("mailto:")
                || l.startsWith("wtai:") || l.startsWith("rtsp:");
    }

    public static boolean isRelative(String s) {
        return s.indexOf("://") < 0 && !isInternalUrl(s);
    }

    /** The shown form of a link: the web address inside an "ext:" wrapper. */
    public static String cleanLink(String s) {
        int i;
        return s.startsWith("ext:") && (i = s.indexOf("http")) > 0 ? s.substring(i) : s;
    }

    public static String hostOf(String url) {
        if (url == null) {
            return null;
        }
        int start = url.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        int end = start;
        while (end < url.length() && "/?#:".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        return url.substring(start, end);
    }

    /** href against base, as a browser resolves a relative link. */
    public static String resolve(String base, String href) {
        if (href == null || base == null || href.indexOf("://") > 0 || isInternalUrl(href)) {
            return href;
        }
        int scheme = base.indexOf("://");
        int root = base.indexOf('/', scheme < 0 ? 0 : scheme + 3);
        if (href.startsWith("//")) {
            return base.substring(0, scheme + 1) + href;
        }
        if (href.startsWith("/")) {
            return (root < 0 ? base : base.substring(0, root)) + href;
        }
        String dir = base;
        int q = dir.indexOf('?');
        dir = q < 0 ? dir : dir.substring(0, q);
        if (root < 0) {
            dir = dir + "/";
        } else {
            dir = dir.substring(0, dir.lastIndexOf('/') + 1);
        }
        if (href.startsWith("#") || href.startsWith("?")) {
            return (q < 0 ? base : base.substring(0, q)) + href;
        }
        while (href.startsWith("../") || href.startsWith("./")) {
            if (href.startsWith("./")) {
                href = href.substring(2);
            } else {
                href = href.substring(3);
                int cut = dir.lastIndexOf('/', dir.length() - 2);
                if (cut > scheme + 2) {
                    dir = dir.substring(0, cut + 1);
                }
            }
        }
        return dir + href;
    }

    /** A file name made from a title or address: characters a file system refuses become '_'. */
    public static String toFileName(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length() && b.length() < 32; i++) {
            char c = s.charAt(i);
            b.append("\\/:*?\"<>| ".indexOf(c) >= 0 ? '_' : c);
        }
        return b.toString();
    }

    public static String ensureSuffix(String s, String suffix) {
        return s.toLowerCase().endsWith(suffix) ? s : s + suffix;
    }

    public static String concat(String a, String b) {
        return new StringBuffer(a).append(b).toString();
    }

    public static String concat(String a, String b, String c) {
        return new StringBuffer(a).append(b).append(c).toString();
    }

    public static String concat(String a, String b, String c, String d) {
        return new StringBuffer(a).append(b).append(c).append(d).toString();
    }

    public static String concat(String a, String b, String c, String d, String e) {
        return new StringBuffer(a).append(b).append(c).append(d).append(e).toString();
    }

    public static String replace(String s, String from, String to) {
        StringBuffer b = new StringBuffer();
        int start = 0;
        int i;
        while ((i = s.indexOf(from, start)) >= 0) {
            b.append(s.substring(start, i)).append(to);
            start = i + from.length();
        }
        return b.append(s.substring(start)).toString();
    }

    /** The parts of s between the separators, trimmed when asked; never null. */
    public static String[] splitFields(String s, String sep, boolean trim) {
        Vector parts = new Vector();
        int start = 0;
        int i;
        while ((i = s.indexOf(sep, start)) >= 0) {
            parts.addElement(s.substring(start, i));
            start = i + sep.length();
        }
        parts.addElement(s.substring(start));
        String[] out = new String[parts.size()];
        for (int k = 0; k < out.length; k++) {
            out[k] = trim ? ((String) parts.elementAt(k)).trim() : (String) parts.elementAt(k);
        }
        return out;
    }

    public static String[] split(String s, String sep) {
        return splitFields(s, sep, false);
    }

    /** A full download record from an address and a title. */
    public static String[] splitPair(String url, String title) {
        return normalizeFields(url, title, null, null, null, null, null);
    }

    /**
     * The seven download fields (address, title, ..., file name at 3, ..., type at 5, ...): empty
     * fields become null and a missing file name is taken from the address.
     */
    public static String[] normalizeFields(String a, String b, String c, String d, String e, String f, String g) {
        String[] r = {a, b, c, d, e, f, g};
        for (int i = 0; i < r.length; i++) {
            if (isBlank(r[i])) {
                r[i] = null;
            }
        }
        if (r[3] == null && r[0] != null) {
            r[3] = UrlUtils.getFileName(r[0]);
        }
        return r;
    }

    public static String normalize(String s) {
        return s == null ? "" : s.trim();
    }

    public static int parseNumber(String s) {
        try {
            return Integer.parseInt(normalize(s));
        } catch (Exception e) {
            return -1;
        }
    }

    public static long parseLong(String s) {
        try {
            return Long.parseLong(normalize(s));
        } catch (Exception e) {
            return 0L;
        }
    }

    public static String formatBytes(long n) {
        return n < 1024 ? n + "B" : n < 1048576 ? (n >> 10) + "." + (n % 1024 * 10 >> 10) + "K"
                : (n >> 20) + "." + (n % 1048576 * 10 >> 20) + "M";
    }

    /** The next index from current in step, turning round at the ends when wrap is set. */
    public static int findIndex(Vector v, int current, int step, boolean wrap) {
        int n = v.size();
        if (n == 0) {
            return -1;
        }
        int i = current + step;
        return wrap ? (i % n + n) % n : Math.max(0, Math.min(n - 1, i));
    }

    /** rows[0] ids and rows[1] keys, both reordered by ascending key. */
    public static int[][] sortOrder(int[][] rows) {
        int n = rows[0].length;
        for (int i = 1; i < n; i++) {
            for (int j = i; j > 0 && rows[1][j - 1] > rows[1][j]; j--) {
                for (int r = 0; r < 2; r++) {
                    int t = rows[r][j];
                    rows[r][j] = rows[r][j - 1];
                    rows[r][j - 1] = t;
                }
            }
        }
        return rows;
    }

    // Bytes and encodings

    public static byte[] toBytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            return s.getBytes();
        }
    }

    public static String fromBytes(byte[] b) {
        try {
            return new String(b, "UTF-8");
        } catch (Exception e) {
            return new String(b);
        }
    }

    public static char[] toChars(byte[] b) {
        return fromBytes(b).toCharArray();
    }

    public static byte[] charsToBytes(char[] c) {
        byte[] b = new byte[c.length];
        for (int i = 0; i < c.length; i++) {
            b[i] = (byte) c[i];
        }
        return b;
    }

    /**
     * The encoded app property hides its text; this build ships no such property and has no
     * decoder for it, so the caller keeps its defaults.
     */
    public static byte[] decodeBytes(byte[] data) {
        throw new IllegalArgumentException("encoded property");
    }

    /** URL encoding of the UTF-8 bytes of s. */
    public static String encodeUrl(String s) {
        if (s == null) {
            return "";
        }
        byte[] b = toBytes(s);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf(c) >= 0) {
                out.append((char) c);
            } else if (c == ' ') {
                out.append('+');
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return out.toString();
    }

    /** Decodes %XX and '+' in s, reading the bytes in charset. */
    public static String decode(String s, String charset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+') {
                out.write(' ');
            } else {
                byte[] b = toBytes(String.valueOf(c));
                out.write(b, 0, b.length);
            }
        }
        try {
            return new String(out.toByteArray(), charset);
        } catch (Exception e) {
            return fromBytes(out.toByteArray());
        }
    }

    // Streams, files and record stores

    public static byte[] readStream(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** The bytes of the jar resource name, or null. */
    public static byte[] readFile(String name, MIDlet midlet) {
        try {
            InputStream in = midlet.getClass().getResourceAsStream(name);
            return in == null ? null : readStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** Closes streams and connections; null or other objects are skipped. */
    public static void release(Object a, Object b) {
        Object[] all = {a, b};
        for (int i = 0; i < 2; i++) {
            try {
                if (all[i] instanceof InputStream) {
                    ((InputStream) all[i]).close();
                } else if (all[i] instanceof OutputStream) {
                    ((OutputStream) all[i]).close();
                } else if (all[i] instanceof Connection) {
                    ((Connection) all[i]).close();
                }
            } catch (Exception e) {
            }
        }
    }

    /** Frees the bytes of a document read for one page; the stored local pages keep theirs. */
    public static void closeDocument(Document document) {
        if (document != null && (canvas == null || canvas.getSettings().entries.indexOf(document) < 0)) {
            document.data = null;
        }
    }

    public static boolean exists(String store) {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(store)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the record store holds a first byte other than 0. */
    public static boolean isEnabled(String store) {
        byte[] b = exists(store) ? readRecord(store) : null;
        return b != null && b.length > 0 && b[0] != 0;
    }

    /** Record 1 of the store, or null. */
    public static byte[] readRecord(String store) {
        if (!exists(store)) {
            return null;
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, false);
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(rs);
        }
    }

    /** Writes data as record 1 of the store. */
    public static void writeRecord(String store, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
    }

    public static void deleteStore(String store) {
        try {
            if (exists(store)) {
                RecordStore.deleteRecordStore(store);
            }
        } catch (Exception e) {
        }
    }

    private static void closeStore(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // Screens

    public static void sleep(long ms) {
        try {
            Thread.sleep(Math.max(0L, ms));
        } catch (InterruptedException e) {
        }
    }

    /** Shows message in an alert, then owner. */
    public static void show(Display display, String message, Displayable owner) {
        Alert alert = new Alert(null, message, null, AlertType.INFO);
        alert.setTimeout(2000);
        if (owner == null || owner instanceof Alert) {
            display.setCurrent(alert);
        } else {
            display.setCurrent(alert, owner);
        }
    }

    /**
     * Asks with message: command confirms, Cancel (Dialog 603) goes back to the screen the
     * caller pushed. The commands reach owner when it listens, else the browser canvas.
     */
    public static void showPopup(Display display, String message, Displayable owner, int type, int timeout, Command command) {
        Alert alert = new Alert(null, message, null, type == 0 ? AlertType.CONFIRMATION : AlertType.INFO);
        alert.setTimeout(timeout > 0 ? timeout : Alert.FOREVER);
        alert.addCommand(command);
        alert.addCommand(new Dialog(Strings.get(73), (short) 603, Command.CANCEL, 3));
        alert.setCommandListener(owner instanceof CommandListener ? (CommandListener) owner : canvas);
        display.setCurrent(alert);
    }

    /** Opens url in the browser: mode 2 in a new window, else in the current one. */
    public static void openUrl(Display display, String url, BrowserCanvas browser, int mode) {
        display.setCurrent(browser);
        browser.displayUrl(url, 0, 0, mode == 2 ? browser.openPage((byte) 1, null, (byte) 0) : browser.getActivePage());
    }
}

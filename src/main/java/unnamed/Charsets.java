package unnamed;

/**
 * Character sets of fetched pages: detection, decoding and the user's choice (menu of names,
 * apply, reset). Index 0 means automatic detection.
 */
public final class Charsets implements Handler
{
    public static final String[] names = { "auto", "UTF-8", "GBK", "GB2312", "Big5", "ISO-8859-1" };
    public static int selected = 0;
    /** Prefix of the links of the charset menu; apply takes it followed by a name. */
    public static String linkPrefix = "charset:";

    /** Shows the list of character sets as a page; choosing one runs action 110. */
    public static void showMenu()
    {
        Element e = Element.create();
        e.setTitle("Charset");
        e.setUrl("ext:charset");
        for (int i = 0; i < names.length; i++) {
            e.addLink(linkPrefix + names[i], null);
            e.addText((i == selected ? "* " : "  ") + names[i]);
            e.endBlock();
            e.newLine();
        }
        e.setHandler(new Charsets());
        e.finish();
        BrowserCanvas.getInstance().showPage(e);
    }

    public final void attach(Element element)
    {
        element.setHandler(this);
    }

    public final boolean handle(Page target, byte[] record)
    {
        String s = Entry.decode(record, Element.defaultEncoding, 0);
        if (s == null || !s.startsWith(linkPrefix)) {
            return false;
        }
        selected = indexOf(s.substring(linkPrefix.length()));
        BrowserCanvas.getInstance().dispatchAction((byte) 110);
        return true;
    }

    /** Applies linkPrefix + name: selects that charset and reloads the active page with it. */
    public static void apply(String spec)
    {
        if (spec != null && spec.startsWith(linkPrefix)) {
            selected = indexOf(spec.substring(linkPrefix.length()));
        }
        BrowserCanvas canvas = BrowserCanvas.getInstance();
        Element el = canvas.getActivePage().getRootElement();
        if (el != null) {
            el.charsetIndex = selected;
            canvas.loadPageInBackground(el);
        }
    }

    /** Back to automatic detection, and reloads the active page. */
    public static void reset()
    {
        apply(linkPrefix + names[0]);
    }

    private static int indexOf(String name)
    {
        for (int i = 1; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The charset to decode data with: the chosen one, else the one the markup declares
     * (charset= or encoding=), else UTF-8.
     */
    public static String detect(byte[] data, int index)
    {
        if (index > 0 && index < names.length) {
            return names[index];
        }
        int n = Math.min(data.length, 1024);
        String head = new String(data, 0, n).toLowerCase();
        int i = head.indexOf("charset=");
        int skip = 8;
        if (i < 0) {
            i = head.indexOf("encoding=");
            skip = 9;
        }
        if (i >= 0) {
            i += skip;
            while (i < n && (head.charAt(i) == '"' || head.charAt(i) == '\'' || head.charAt(i) == ' ')) {
                i++;
            }
            int j = i;
            while (j < n && (Character.isDigit(head.charAt(j)) || Character.isLowerCase(head.charAt(j))
                    || head.charAt(j) == '-' || head.charAt(j) == '_')) {
                j++;
            }
            if (j > i) {
                return head.substring(i, j);
            }
        }
        return "UTF-8";
    }

    /** Decodes bytes with the charset, falling back to UTF-8 and then to the platform default. */
    public static String decode(byte[] data, int off, int len, String charset)
    {
        try {
            return new String(data, off, len, charset);
        } catch (Exception e) {
            try {
                return new String(data, off, len, "UTF-8");
            } catch (Exception e2) {
                return new String(data, off, len);
            }
        }
    }
}

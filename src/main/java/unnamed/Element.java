/*
 * Holds one page as a flat list of nodes built either by the builder calls (addText, addLink, the
 * field adders) or by parseMarkup from fetched bytes. Builder state such as the open link, current
 * form, color, bold and indent is copied into each node as it is added, until finish resets it and
 * lays the page out. layout turns nodes into boxes and an ordered list of focusable node indexes;
 * paint, find, pointer hits and scrolling all read those boxes. Changes set dirty, and paint and
 * handleKey lay out again before use. Activating a node builds its record, offers it to handler,
 * then follows links, edits fields or submits forms.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A page: the screens the browser builds and the pages it fetches. It holds a list of nodes
 * (Entry), lays them out to its width, paints them, keeps the focus over links and fields, the
 * scroll position and the form values.
 *
 * Saved-page layout (.uhtml files, written by write and read by read; the jar resource /help.pb
 * uses it too): the page as UTF-8 markup in the same HTML subset that parse reads:
 *   &lt;html&gt;&lt;head&gt;&lt;title&gt;TITLE&lt;/title&gt;&lt;base href="URL"&gt;&lt;/head&gt;&lt;body&gt; ... &lt;/body&gt;&lt;/html&gt;
 * with text, &lt;br/&gt;, &lt;p&gt;, &lt;b&gt;, &lt;font color="#rrggbb"&gt;, &lt;a href&gt;, &lt;a name&gt;,
 * &lt;img src alt width height&gt;, &lt;form action method enctype&gt;, &lt;input type=text|password|hidden|checkbox|submit
 * name value&gt;, &lt;textarea&gt;, &lt;select name&gt;&lt;option value selected&gt; and the entities &amp;amp; &amp;lt;
 * &amp;gt; &amp;quot; &amp;#N;. WML cards (card title, anchor/do with go href and postfield, $(var)) are read too.
 *
 * Records (getFocusedRecord, getCommandBytes, Handler.handle): a kind byte then the payload in UTF-8: 14
 * link (its URL), 17 image (its URL), 9 text input, 7 select, 10 checkbox, 60 submit button (the
 * field name), 54 icon (a 4-byte index into items).
 */
public final class Element implements CommandListener, Handler
{
    /**
     * Node types; the same codes are the first byte of the records built by record.
     */
    public static final byte TEXT = 1, BREAK = 2, ANCHOR = 3, SELECT = 7, INPUT = 9, CHECK = 10,
            HIDDEN = 11, LINK = 14, IMAGE = 17, ICON = 54, BUTTON = 60;

    /**
     * Used to decode records back into URLs in handle.
     */
    public static String defaultEncoding = "UTF-8";
    /** Images by absolute URL, filled by TaskScheduler kind 0 through Entry.fetchImage. */
    public static Hashtable cache = new Hashtable();

    /** The request key of the page (its URL as requested); getTitle gives the shown title. */
    public String title;
    public String url;
    public String baseUrl;
    public String encoding;
    public String heading;
    public String statusText;
    public String pendingUrl;
    public String value;
    public int charsetIndex;
    public int kind;
    public int state;
    public int level;
    public int size;
    public int flags;
    public int eventState;
    public int changeCount;
    public int position;
    public int maxRows;
    /**
     * -1 means paint fills no background.
     */
    public int bgColor = -1;
    public int zoom = 256;
    public int titleFont;
    public byte layoutMode;
    public byte pageStyle;
    /**
     * Starts true so the first paint or key lays the page out.
     */
    public boolean dirty = true;
    public boolean isDialog;
    /** Milliseconds the page took to load (parse sets its reading time; a loader may add its fetch time). */
    public long loadTime;

    public Vector tabs;
    public Object attachment;
    /** Handles the records of activated items; the element itself (opening links) unless set. */
    public Handler handler = this;
    public FavoStore controller;
    public RequestBuilder builder;
    public Thread loader;
    /** The request arguments of the page; [9] is int[]{kind, mode, method, enctype}. */
    public Object[] params = new Object[10];
    public String[] historyEntry;
    public Page pendingPage;
    public Page owner;
    public Document document;
    public Object tab;
    public Entry entry;
    /**
     * Counts the nodes added since the last finish; bind uses the count to address nodes of the
     * row.
     */
    public Entry currentRow = new Entry();
    public Object lockedBy;
    public Layout layout = new Layout();
    public Layout renderLayout;
    public SoftKeyPanel softKeyOwner;
    public Dialog leftKey;
    public Dialog rightKey;
    public Element overlay;
    public Element selection = this;
    public Object target;
    public Menu menu;
    public Element menuHolder = this;
    public Element keyHandler;

    /** The nodes: Entry objects in document order. blockData is the same vector. */
    public Vector blockData = new Vector();
    /** Form controls: Object[]{name, value, int[] state}. */
    public Vector fields = new Vector();
    /** Item ids of the icons (record kind 54). */
    public Vector items = new Vector();
    /** Image URLs (UTF-8 bytes) in page order. */
    public Vector imageData = new Vector();
    /** Forms: Object[]{action, Integer method, Integer enctype}. */
    private Vector forms = new Vector();
    /** Laid out boxes: int[]{x, y, w, h, node, start, end}. */
    private Vector boxes = new Vector();
    /** Node indexes that take the focus, in order. */
    private Vector focusable = new Vector();
    /**
     * The fetched bytes, kept for getSource and getByteCount.
     */
    private byte[] source;

    /**
     * An index into blockData, not into focusable; -1 when nothing is focused. pageIndex is kept
     * equal to it.
     */
    public int focusIndex = -1;
    public int pageIndex = -1;
    public int subIndex;
    public int editOffset;
    public int scrollX;
    public int scrollY;
    /**
     * The default until paint passes the real width.
     */
    public int width = 176;
    public int height;
    public int viewHeight = 180;
    /**
     * Pointer-mode cursor in page coordinates.
     */
    public short cursorX;
    public int cursorY;
    public int focusStateX;
    public int focusStateY;

    /**
     * Node index of the link being built; each node added while it is set records it in link,
     * making the node part of that link's content.
     */
    private int openLink = -1;
    /**
     * Index into forms given to fields added now; -1 means no form.
     */
    private int form = -1;
    /**
     * -1 means the default color.
     */
    private int color = -1;
    private int indent;
    private boolean bold;
    private TextStyle style;
    private TextBox editor;

    private Element()
    {
        // Created so that setKind can store the kind in its first slot.
        params[9] = new int[4];
    }

    public static Element create()
    {
        return new Element();
    }

    /** An element of the given kind and flags (bits set with setFlag). */
    public static Element create(int kind, int flags)
    {
        Element e = new Element();
        e.setKind(kind);
        e.flags = flags;
        return e;
    }

    /** Reads fetched markup into a new element; title is the request key (the URL). */
    public static Element parse(String title, byte[] data)
    {
        // loadTime covers charset detection, decoding, parsing and layout.
        long start = System.currentTimeMillis();
        Element e = new Element();
        e.title = title;
        // All three start as the request key; a base tag in the markup later replaces baseUrl.
        e.url = title;
        e.baseUrl = title;
        e.load(data);
        e.loadTime = System.currentTimeMillis() - start;
        return e;
    }

    private void load(byte[] data)
    {
        source = data;
        if (data != null) {
            // A positive charsetIndex is passed as the hint to Charsets.detect, otherwise the
            // global Charsets.selected.
            encoding = Charsets.detect(data, charsetIndex > 0 ? charsetIndex : Charsets.selected);
            parseMarkup(Charsets.decode(data, 0, data.length, encoding));
        }
        // finish runs for null data too, leaving an empty laid-out page.
        finish();
    }

    // ---- settings ----

    public final void setKind(int kind)
    {
        this.kind = kind;
        // params is public and may have been replaced, so the slot is checked before writing.
        if (params != null && params[9] instanceof int[]) {
            ((int[]) params[9])[0] = kind;
        }
    }

    public final void setLevel(int level)
    {
        this.level = level;
    }

    public final void setState(int state)
    {
        this.state = state;
    }

    public final void setSize(int size)
    {
        this.size = size;
    }

    public final void setUrl(String url)
    {
        this.url = url;
        // title and baseUrl are filled only when unset, so a base taken from the markup is kept.
        if (title == null) {
            title = url;
        }
        if (baseUrl == null) {
            baseUrl = url;
        }
    }

    public final void setTitle(String text)
    {
        // Sets the shown heading, which getTitle and getDisplayName prefer over title and url.
        heading = text;
    }

    public final void setHandler(Handler h)
    {
        handler = h;
        attachment = h;
    }

    /** This element opens the links of element. */
    public final void attach(Element element)
    {
        // Records activated in element are then passed to this element's handle, which opens
        // links.
        element.setHandler(this);
    }

    /** Opens a link record (kind 14) in the target page; other records are left to the caller. */
    public final boolean handle(Page target, byte[] record)
    {
        if (record == null || record[0] != LINK) {
            return false;
        }
        String link = Entry.decode(record, defaultEncoding, 0);
        // A fragment link scrolls within the page only when this element is the target page's root
        // and the anchor exists; otherwise the resolved URL is opened.
        if (link.startsWith("#") && target.getRootElement() == this && jumpTo(link.substring(1))) {
            return true;
        }
        BrowserCanvas.getInstance().displayUrl(resolve(baseUrl, link), 0, 0, target);
        return true;
    }

    public final void setAction(String action)
    {
        // Makes a GET form with enctype -1 the current form for the fields added next.
        form = addForm(StringUtils.toBytes(action), 0, -1, null, null);
    }

    public final void setFlag(int bit)
    {
        // Bit numbers count from 0: setFlag(30) sets 0x40000000, the bit hide sets and isVisible
        // tests.
        flags |= 1 << bit;
    }

    public final void clearFlag(int bit)
    {
        flags &= ~(1 << bit);
    }

    public final boolean hasFlag(int bit)
    {
        return (flags & (1 << bit)) != 0;
    }

    public final void setFlags(int value)
    {
        flags = value;
    }

    public final void setWidth(int w)
    {
        // Only a real change marks the page dirty, so painting at the same width does not lay it
        // out again.
        if (w != width) {
            width = w;
            dirty = true;
        }
    }

    // ---- building ----

    private Entry add(int type, String text, String link)
    {
        // Copies the builder state into the node, so later changes of color, bold, indent, link or
        // form affect only nodes added afterwards.
        Entry e = new Entry();
        e.type = (byte) type;
        e.title = text;
        e.url = link;
        e.link = openLink;
        e.color = color;
        e.bold = bold;
        e.indent = indent;
        e.form = form;
        blockData.addElement(e);
        currentRow.count++;
        dirty = true;
        return e;
    }

    public final void setStyle(TextStyle s)
    {
        // Passing the same style again changes colors and indent but does not add its spacing line
        // a second time.
        boolean again = s == style;
        style = s;
        if (s != null) {
            color = s.get(4, color);
            // The style holds thousandths of a pixel; the fallback indent * 1000 leaves the indent
            // unchanged when neither value is set. A value of 12000 gives 12 pixels.
            indent = s.get(38, s.get(22, indent * 1000)) / 1000;
            if (s.get(43, 0) > 0 && !again) {
                newLine(s.get(43, 0) / 1000);
            }
        }
    }

    /** Applies the style set last again (the builders call it after setStyle). */
    public final void applyStyle()
    {
        setStyle(style);
    }

    public final void addText(String text)
    {
        if (text != null && text.length() > 0) {
            // Null or empty text adds no node.
            add(TEXT, text, null);
        }
    }

    public final void newLine()
    {
        add(BREAK, null, null);
    }

    /** Ends the line and leaves space pixels below it. */
    public final void newLine(int space)
    {
        // layout adds this height in pixels below the line.
        add(BREAK, null, null).height = space;
    }

    /** Starts a block: the next item begins a new line. */
    public final void openBlock()
    {
        // A height of -1 marks a soft break: layout skips it when the line is still empty, so
        // consecutive blocks do not stack blank lines.
        add(BREAK, null, null).height = -1;
    }

    /** Ends a block: closes an open link, and the next item begins a new line. */
    public final void closeBlock()
    {
        // Besides the break, the color, style and indent return to their defaults.
        openLink = -1;
        openBlock();
        color = -1;
        style = null;
        indent = 0;
    }

    /** Closes the open link; without one it ends the block. */
    public final void endBlock()
    {
        // With a link open, this only closes the link; a second call then ends the block, as the
        // manager page does after its link text.
        if (openLink >= 0) {
            openLink = -1;
        } else {
            closeBlock();
        }
    }

    /** Opens a link to url; the text and images added until endBlock are its content. */
    public final void addLink(String url, Object unused)
    {
        Entry e = add(LINK, null, url);
        // The link node itself belongs to no link, even inside another open link.
        e.link = -1;
        openLink = blockData.size() - 1;
    }

    public final void addImage(Image img, String src, String alt)
    {
        Entry e = add(IMAGE, alt, src);
        e.image = img;
        if (src != null) {
            // imageData collects sources in page order for those that read it; nodes without a
            // source add nothing.
            imageData.addElement(StringUtils.toBytes(src));
        }
    }

    /** A start-page icon: image and label; its record carries the index of itemId in items. */
    public final void addIcon(String label, Image img, int action, int itemId)
    {
        Entry e = add(ICON, label, null);
        e.image = img;
        e.action = action;
        // maxLen holds the icon's index in items; record encodes it as four big-endian bytes, so
        // the third icon gives {54, 0, 0, 0, 2}.
        e.maxLen = items.size();
        items.addElement(new Integer(itemId));
    }

    public final void addAnchor(String name)
    {
        add(ANCHOR, null, name);
    }

    public final int addForm(byte[] action, int method, int enctype, Object a, Object b)
    {
        forms.addElement(new Object[] { StringUtils.fromBytes(action), new Integer(method), new Integer(enctype) });
        // The new form becomes current for the fields added next and its index is returned.
        form = forms.size() - 1;
        return form;
    }

    private Entry field(int type, int formId, String name, String value, String label)
    {
        Entry e = add(type, label, null);
        e.form = formId;
        // Name and value are never null, so fieldsOf and write can use them directly.
        e.name = name == null ? "" : name;
        e.value = value == null ? "" : value;
        // The row in fields holds the node's own state array, so checkbox and select changes show
        // there too.
        fields.addElement(new Object[] { e.name, e.value, e.state });
        return e;
    }

    private static String str(byte[] b)
    {
        return b == null ? null : StringUtils.fromBytes(b);
    }

    /** A text input: form, name, name again, value, value again, unused, unused, width, height, lines, mode. */
    public final int addInput(int formId, byte[] name, byte[] name2, byte[] value, byte[] value2, Object o,
            int i, int w, int h, int lines, int mode)
    {
        Entry e = field(INPUT, formId, str(name), str(value), null);
        e.width = w;
        // Rows follow from the height: h 40 with a 16-pixel font gives 40 / 20 = 2 lines, never
        // fewer than 1.
        e.lines = Math.max(1, h / (Font.getDefaultFont().getHeight() + 4));
        return fields.size() - 1;
    }

    /** A text input: form, name, name again, value, unused, width, height, maximum length, lines, mode, unused. */
    public final int addInput(int formId, byte[] name, byte[] name2, byte[] value, Object o, int w, int h,
            int maxLen, int lines, int mode, int x)
    {
        Entry e = field(INPUT, formId, str(name), str(value), null);
        e.width = w;
        e.maxLen = maxLen;
        e.lines = Math.max(1, h / (Font.getDefaultFont().getHeight() + 4));
        return fields.size() - 1;
    }

    /** A text input: form, name, unused, value, width, height, maximum length, lines, mode, flags. */
    public final int addInput(int formId, byte[] name, Object o, byte[] value, int w, int h, int maxLen,
            int lines, int mode, boolean a, boolean b, boolean c, boolean d)
    {
        Entry e = field(INPUT, formId, str(name), str(value), null);
        e.width = w;
        e.maxLen = maxLen;
        e.lines = Math.max(1, lines);
        return fields.size() - 1;
    }

    /** A text input: form, name, unused, value, unused, layout mode, lines, maximum length, ... */
    public final int addInput(int formId, String name, Object o, String value, Object o2, int mode, int lines,
            int maxLen, int i, int j, int k, boolean password)
    {
        Entry e = field(INPUT, formId, name, value, null);
        e.maxLen = maxLen;
        // Kept between 1 and 4 lines.
        e.lines = Math.max(1, Math.min(lines, 4));
        e.password = password;
        return fields.size() - 1;
    }

    public final void addHidden(byte[] name, Object o, byte[] value, int formId)
    {
        field(HIDDEN, formId, str(name), str(value), null);
    }

    /** A checkbox named name, on, whose value is value when on. */
    public final void addCheckedBox(int formId, String name, String value, String label)
    {
        Entry e = field(CHECK, formId, name, value, null);
        e.state[0] = 1;
    }

    public final void addCheckbox(int formId, byte[] name, byte[] value, byte[] label, int w, int h,
            boolean checked, boolean a, boolean b, boolean c)
    {
        Entry e = field(CHECK, formId, str(name), str(value), null);
        e.state[0] = checked ? 1 : 0;
    }

    /** A select of labels with their values; selected is the chosen index. */
    public final void addChoice(int formId, String name, String[] labels, String[] values, int selected)
    {
        // The value starts as the first option's; fieldsOf reads the chosen option from values
        // instead.
        Entry e = field(SELECT, formId, name, values.length > 0 ? values[0] : "", null);
        e.labels = labels;
        e.values = values;
        // Clamped into the option range: selected 5 with 3 labels gives 2; with no labels the
        // result is 0.
        e.state[0] = Math.max(0, Math.min(selected, labels.length - 1));
    }

    public final void addButton(int formId, String name, String label, int mode)
    {
        // A button's value and shown label are both the label.
        field(BUTTON, formId, name, label, label);
    }

    /** Binds item index of row to form formId. */
    public final void bind(Entry row, int index, int formId)
    {
        // Walks back from the last node while n counts down from row.count - 1, so with a count of
        // 3, index 1 is the second node from the end; the row's nodes must be the last added.
        for (int i = blockData.size() - 1, n = row.count - 1; i >= 0; i--, n--) {
            if (n == index) {
                ((Entry) blockData.elementAt(i)).form = formId;
                return;
            }
        }
    }

    /** Ends building: closes what is open and lays the page out. */
    public final void finish()
    {
        // Closes any open link and form and starts a new row before laying out.
        openLink = -1;
        form = -1;
        currentRow = new Entry();
        layout();
    }

    public final void close()
    {
        finish();
    }

    public final void prepare()
    {
        // Clears the focus and scrolls to the top.
        focusIndex = pageIndex = -1;
        scrollTo(0, 0);
    }

    public final void resetContent()
    {
        // Title, URLs and scroll position are kept; only the content goes.
        blockData.removeAllElements();
        fields.removeAllElements();
        items.removeAllElements();
        imageData.removeAllElements();
        forms.removeAllElements();
        boxes.removeAllElements();
        focusable.removeAllElements();
        focusIndex = pageIndex = -1;
        openLink = -1;
        form = -1;
        dirty = true;
    }

    public final void release()
    {
        resetContent();
        // Also drops the fetched bytes.
        source = null;
    }

    // ---- saved page layout ----

    public final void write(DataOutputStream out) throws IOException
    {
        // Writes the page back as the markup subset parse reads, so a saved page reloads through
        // the same path.
        StringBuffer b = new StringBuffer("<html><head><title>");
        esc(b, getTitle());
        b.append("</title><base href=\"");
        esc(b, url == null ? "" : url);
        b.append("\"></head><body>\n");
        // link holds the index of the open a element and formId the open form; both close when a
        // node leaves them.
        int link = -1;
        int formId = -1;
        for (int i = 0; i < blockData.size(); i++) {
            Entry e = (Entry) blockData.elementAt(i);
            if (link >= 0 && e.link != link) {
                b.append("</a>");
                link = -1;
            }
            // Only controls switch forms; text, breaks and links between fields leave the current
            // form open.
            if (e.form != formId && e.type != TEXT && e.type != BREAK && e.type != LINK) {
                if (formId >= 0) {
                    b.append("</form>");
                }
                formId = e.form;
                if (formId >= 0 && formId < forms.size()) {
                    Object[] f = (Object[]) forms.elementAt(formId);
                    b.append("<form action=\"");
                    esc(b, (String) f[0]);
                    // Method 1 is written as post; the enctype is not written.
                    b.append(((Integer) f[1]).intValue() == 1 ? "\" method=\"post\">" : "\">");
                }
            }
            // OR with 0x1000000 then dropping the first digit pads to six hex digits: color 0xff
            // gives "10000ff", written as "0000ff".
            String open = e.color >= 0 ? "<font color=\"#" + Integer.toHexString(0x1000000 | e.color).substring(1) + "\">" : "";
            switch (e.type) {
                case TEXT:
                    b.append(open).append(e.bold ? "<b>" : "");
                    esc(b, e.title);
                    b.append(e.bold ? "</b>" : "").append(open.length() > 0 ? "</font>" : "");
                    break;
                case BREAK:
                    // Soft breaks become p and hard ones br; the extra spacing of newLine(space)
                    // is not kept.
                    b.append(e.height < 0 ? "<p/>\n" : "<br/>\n");
                    break;
                case ANCHOR:
                    b.append("<a name=\"");
                    esc(b, e.url);
                    b.append("\"></a>");
                    break;
                case LINK:
                    b.append("<a href=\"");
                    esc(b, e.url);
                    b.append("\">");
                    link = i;
                    break;
                case IMAGE:
                    b.append("<img src=\"");
                    esc(b, e.url);
                    b.append("\" alt=\"");
                    esc(b, e.title);
                    b.append("\"/>");
                    break;
                // An icon keeps only its label text.
                case ICON:
                    esc(b, e.title);
                    break;
                case SELECT:
                    b.append("<select name=\"");
                    esc(b, e.name);
                    b.append("\">");
                    for (int j = 0; j < e.labels.length; j++) {
                        b.append(j == e.state[0] ? "<option selected value=\"" : "<option value=\"");
                        esc(b, e.values[j]);
                        b.append("\">");
                        esc(b, e.labels[j]);
                    }
                    b.append("</select>");
                    break;
                default:
                    // The remaining kinds are text, password, hidden, checkbox and submit inputs.
                    b.append("<input type=\"").append(e.type == INPUT ? (e.password ? "password" : "text")
                            : e.type == HIDDEN ? "hidden" : e.type == CHECK ? "checkbox" : "submit");
                    b.append(e.type == CHECK && e.state[0] != 0 ? "\" checked name=\"" : "\" name=\"");
                    esc(b, e.name);
                    b.append("\" value=\"");
                    esc(b, e.value);
                    b.append("\"/>");
            }
        }
        // Closes a link or form still open at the end.
        b.append(link >= 0 ? "</a>" : "").append(formId >= 0 ? "</form>" : "").append("\n</body></html>\n");
        // Written as UTF-8; reading detects the charset from the bytes.
        out.write(b.toString().getBytes("UTF-8"));
    }

    private static void esc(StringBuffer b, String s)
    {
        // Null writes nothing; the four markup characters become entities so parse reads the text
        // back unchanged.
        for (int i = 0; s != null && i < s.length(); i++) {
            char c = s.charAt(i);
            b.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '"' ? "&quot;" : String.valueOf(c));
        }
    }

    /** Reads a saved page (see the layout above) into this element. */
    public final void read(DataInputStream in) throws IOException
    {
        // The whole stream is collected before parsing, and the old content is cleared first.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        resetContent();
        load(out.toByteArray());
        // When the markup set no URL, the page falls back to baseUrl as it stands.
        if (url == null) {
            url = title = baseUrl;
        }
    }

    // ---- state queries ----

    public final String getTitle()
    {
        return heading != null ? heading : title;
    }

    public final String getDisplayName()
    {
        return heading != null ? heading : url;
    }

    public final String getUrl()
    {
        // Never returns null.
        return url == null ? "" : url;
    }

    public final String getRealUrl()
    {
        return baseUrl;
    }

    public final byte[] getSource()
    {
        return source;
    }

    public final int getByteCount()
    {
        return source == null ? 0 : source.length;
    }

    public final long getLoadTime()
    {
        return loadTime;
    }

    public final int getCharsetId()
    {
        return charsetIndex;
    }

    public final boolean isEmpty()
    {
        return blockData.size() == 0;
    }

    public final boolean hasLinks()
    {
        return focusable.size() > 0;
    }

    public final boolean isVisible()
    {
        return !hasFlag(30);
    }

    public final void hide()
    {
        setFlag(30);
    }

    public final boolean isLoadable()
    {
        // Addresses with the ext: and t: schemes are built inside the browser and are not fetched.
        return url != null && !url.startsWith("ext:") && !url.startsWith("t:");
    }

    public final boolean isPost()
    {
        // Looks at the current builder form, so after finish (form -1) this is false.
        return form >= 0 && ((Integer) ((Object[]) forms.elementAt(form))[1]).intValue() == 1;
    }

    public final boolean isDirectLink()
    {
        return url != null && url.indexOf("command=") < 0;
    }

    public final boolean isHome()
    {
        return "ext:startpage".equals(url);
    }

    public final boolean isLocked()
    {
        return lockedBy != null;
    }

    public final boolean isBusy(int what)
    {
        // what is not used; the answer is whether the loader thread is still alive.
        return loader != null && loader.isAlive();
    }

    public final boolean isReady()
    {
        // Ready means laid out since the last change.
        return !dirty;
    }

    public final boolean isFastMode()
    {
        return hasFlag(8);
    }

    public final boolean isScrollable()
    {
        return height > viewHeight;
    }

    public final boolean isAnchored()
    {
        return scrollY > 0;
    }

    public final boolean isInteractive()
    {
        return focusable.size() > 0;
    }

    public final boolean hasController()
    {
        return controller != null;
    }

    public final boolean hasKeyHandler()
    {
        return keyHandler != null;
    }

    public final boolean hasMenu()
    {
        return menu != null;
    }

    public final boolean hasHistory()
    {
        return historyEntry != null;
    }

    public final boolean hasInput()
    {
        return fields.size() > 0;
    }

    public final boolean isInputFocused()
    {
        Entry e = focused();
        return e != null && (e.type == INPUT || e.type == SELECT);
    }

    public final void setTarget(Object o)
    {
        target = o;
    }

    /** Hides the overlay and the selection over the page. */
    public final void clearOverlay()
    {
        overlay = null;
        target = null;
    }

    /** Keeps the focused item in view after a layout change. */
    public final void refreshAnchor()
    {
        if (focusIndex >= 0) {
            reveal(focusIndex);
        }
    }

    public final void relayout()
    {
        dirty = true;
        layout();
    }

    // ---- records ----

    private Entry node(int i)
    {
        // Bounds-checked: any index outside the list, including -1, gives null.
        return i >= 0 && i < blockData.size() ? (Entry) blockData.elementAt(i) : null;
    }

    private Entry focused()
    {
        return node(focusIndex);
    }

    /** The record of node i (see the class comment), null when there is none. */
    private byte[] record(int i)
    {
        Entry e = node(i);
        if (e == null) {
            return null;
        }
        if (e.type == ICON) {
            int v = e.maxLen;
            // Icons carry their items index big-endian instead of a text payload.
            return new byte[] { ICON, (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
        }
        // Links and images carry their URL, fields their name; nodes with neither get an empty
        // payload.
        String t = e.type == LINK || e.type == IMAGE ? e.url : e.name;
        byte[] p = StringUtils.toBytes(t == null ? "" : t);
        // The kind byte then the UTF-8 payload: a link to "a.htm" gives {14, 'a', '.', 'h', 't',
        // 'm'}.
        byte[] r = new byte[p.length + 1];
        r[0] = e.type;
        System.arraycopy(p, 0, r, 1, p.length);
        return r;
    }

    public final byte[] getFocusedRecord()
    {
        return record(focusIndex);
    }

    public final byte[] getCommandBytes(int index, int sub)
    {
        return record(index);
    }

    public static boolean isCommandKey(byte kind)
    {
        return kind == LINK || kind == BUTTON || kind == ICON;
    }

    public static boolean isImageKind(byte kind)
    {
        return kind == IMAGE;
    }

    /** The record of node index of blocks (a node vector), or {0} when there is none. */
    public static byte[] readBlock(Vector blocks, int index)
    {
        if (index < 0 || index >= blocks.size()) {
            // Out of range gives a single zero byte, a kind that matches no type.
            return new byte[1];
        }
        Entry e = (Entry) blocks.elementAt(index);
        if (e.type == LINK) {
            // A link whose content includes an image reports IMAGE, so it gets the image menu;
            // only the nodes right after the link that belong to it are scanned.
            for (int i = index + 1; i < blocks.size() && ((Entry) blocks.elementAt(i)).link == index; i++) {
                if (((Entry) blocks.elementAt(i)).type == IMAGE) {
                    return new byte[] { IMAGE };
                }
            }
        }
        return new byte[] { e.type };
    }

    /** The records of node index with their boxes: Object[]{byte[] record, int[] box}. */
    public final Vector getRecords(Vector blocks, int index)
    {
        // Each box of the node, or of its link content, is paired with the node's record; a node
        // with no box gets one placeholder with an empty box.
        Vector v = getEntries(index, 0);
        byte[] r = record(index);
        for (int i = 0; i < v.size(); i++) {
            ((Object[]) v.elementAt(i))[0] = r;
        }
        if (v.size() == 0) {
            v.addElement(new Object[] { r == null ? new byte[1] : r, new int[4] });
        }
        return v;
    }

    /** The boxes of node index (or of its link content): Object[]{Entry, int[]{x, y, w, h}}. */
    public final Vector getEntries(int index, int sub)
    {
        Vector v = new Vector();
        for (int i = 0; i < boxes.size(); i++) {
            int[] b = (int[]) boxes.elementAt(i);
            Entry e = node(b[4]);
            // Link nodes have zero-width boxes, so the boxes of their content nodes are included
            // to give the link its area.
            if (b[4] == index || e.link == index) {
                v.addElement(new Object[] { e, new int[] { b[0], b[1], b[2], b[3] } });
            }
        }
        return v;
    }

    public final boolean hasLinkAt(int index, int sub)
    {
        Entry e = node(index);
        // Any node other than text and breaks counts.
        return e != null && e.type != TEXT && e.type != BREAK;
    }

    /** Whether the link at index shows an image (it then gets the image menu). */
    public final boolean isImageLink(int index, int sub)
    {
        return readBlock(blockData, index)[0] == IMAGE;
    }

    public final String getLinkUrl()
    {
        Entry e = focused();
        return e != null && e.type == LINK ? resolve(baseUrl, e.url) : null;
    }

    public final String getImageUrl()
    {
        Entry e = focused();
        // Returns the focused image itself or the first image inside the focused link, resolved
        // against baseUrl.
        for (int i = focusIndex; e != null && i < blockData.size(); i++) {
            Entry n = node(i);
            if (n.type == IMAGE && (i == focusIndex || n.link == focusIndex)) {
                return resolve(baseUrl, n.url);
            }
        }
        return null;
    }

    public final String resolveUrl(byte[] link)
    {
        return resolve(baseUrl, StringUtils.fromBytes(link));
    }

    /** The page's plain text, one line per line of the page. */
    public final String getText()
    {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < blockData.size(); i++) {
            Entry e = node(i);
            if (e.type == TEXT) {
                b.append(e.title);
            } else if (e.type == BREAK && b.length() > 0 && b.charAt(b.length() - 1) != '\n') {
                b.append('\n');
            } else if (e.type == INPUT) {
                // Text inputs contribute their values; other fields contribute nothing.
                b.append(e.value);
            }
        }
        return b.toString();
    }

    /** The text of the focused item: a link's text and address, or a field's value. */
    public final String getDisplayText()
    {
        Entry e = focused();
        if (e == null) {
            return null;
        }
        // For a link: its text, a space, then its resolved address.
        return e.type == LINK ? linkText(focusIndex) + " " + getLinkUrl() : e.type == INPUT ? e.value : linkText(focusIndex);
    }

    /** Moves the view to the next place of word after the focus or view top, wrapping once; false when absent. */
    public final boolean find(String word)
    {
        // Laid out first so the positions read below are current.
        if (dirty) {
            layout();
        }
        // Both sides are lowercased, so the match ignores case.
        String w = word.toLowerCase();
        int from = focusIndex;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = from + 1; i < blockData.size(); i++) {
                Entry e = node(i);
                if (e.type == TEXT && e.title.toLowerCase().indexOf(w) >= 0
                        && (pass == 1 || focusIndex >= 0 || getPosition(e, i)[1] >= scrollY)) {
                    int[] p = getPosition(e, i);
                    focusIndex = pageIndex = -1;
                    // A hit inside a link focuses the link; otherwise the text node itself becomes
                    // focusIndex, which paint highlights even though it is not focusable.
                    int k = e.link >= 0 ? e.link : i;
                    if (focusable.indexOf(new Integer(k)) >= 0) {
                        focus(k);
                    } else {
                        focusIndex = pageIndex = i;
                    }
                    // The found line shows 2 pixels below the top of the view.
                    scrollTo(scrollX, p[1] - 2);
                    return true;
                }
            }
            from = -1;
        }
        return false;
    }

    private String linkText(int index)
    {
        StringBuffer b = new StringBuffer();
        for (int i = index; i < blockData.size(); i++) {
            Entry e = node(i);
            // Collects the node itself and the nodes after it that belong to it, stopping at the
            // first one that does not.
            if (i != index && e.link != index) {
                break;
            }
            if (e.title != null && e.type != INPUT) {
                b.append(e.title);
            }
        }
        return b.toString();
    }

    /** The focused text input takes chars as its value. */
    public final void setText(char[] chars)
    {
        Entry e = focused();
        // Hidden fields take a value too; the edit offset moves to the end.
        if (e != null && (e.type == INPUT || e.type == HIDDEN)) {
            e.value = new String(chars);
            editOffset = e.value.length();
            dirty = true;
            changeCount++;
        }
    }

    /** Inserts chars into the focused input at the edit offset. */
    public final void insertText(char[] chars)
    {
        Entry e = focused();
        if (e != null && e.type == INPUT) {
            // The offset is clamped to the value: value "abc", offset 5 gives 3, and inserting "d"
            // gives "abcd" with offset 4.
            int at = Math.min(editOffset, e.value.length());
            setText((e.value.substring(0, at) + new String(chars) + e.value.substring(at)).toCharArray());
            // setText moved the offset to the end, so it is put back just after the inserted text.
            editOffset = at + chars.length;
        }
    }

    /** Form values: {names, values} of every field of the page. */
    public final String[][] getFields()
    {
        // Form -2 takes the fields of every form.
        return fieldsOf(-2, null);
    }

    private String[][] fieldsOf(int formId, Entry button)
    {
        Vector n = new Vector();
        Vector v = new Vector();
        for (int i = 0; i < blockData.size(); i++) {
            Entry e = node(i);
            // Unnamed nodes and nodes of other forms are left out.
            if (e.name == null || (formId != -2 && e.form != formId) || e.name.length() == 0) {
                continue;
            }
            String val = e.value;
            if (e.type == CHECK) {
                // A checked box sends its value, or "on" when it has none; an unchecked one is
                // still sent, as an empty value.
                val = e.state[0] != 0 ? (val.length() > 0 ? val : "on") : "";
            } else if (e.type == SELECT) {
                // A select sends the value of its chosen option.
                val = e.values[e.state[0]];
            } else if (e.type == BUTTON && e != button) {
                continue;
            }
            n.addElement(e.name);
            v.addElement(substitute(val));
        }
        String[][] r = new String[2][n.size()];
        n.copyInto(r[0]);
        v.copyInto(r[1]);
        return r;
    }

    /** Replaces the WML variables $(name) in s by the values of the inputs of that name. */
    private String substitute(String s)
    {
        int i;
        // Each replacement restarts the search from the start of the string.
        while (s != null && (i = s.indexOf("$(")) >= 0) {
            int j = s.indexOf(')', i);
            // An unclosed $( ends the substitution and is left as it is.
            if (j < 0) {
                break;
            }
            String name = s.substring(i + 2, j);
            String val = "";
            for (int k = 0; k < blockData.size(); k++) {
                Entry e = node(k);
                // The last input with that name wins; an unknown name becomes an empty string.
                if (e.type == INPUT && name.equals(e.name)) {
                    val = e.value;
                }
            }
            s = s.substring(0, i) + val + s.substring(j + 1);
        }
        return s;
    }

    // ---- anchors ----

    /** The page named by key, for reuse: {url, ..., int[]{kind}} as a request needs it. */
    public final Object[] getPage(String key, int mode)
    {
        Object[] data = new Object[10];
        // Only the resolved URL and the kind are filled; the other slots stay null.
        data[0] = resolve(baseUrl, key);
        data[9] = new int[] { kind };
        return data;
    }

    /**
     * Finds the next anchor after match[0] (at node index at[0]) and returns its record, moving
     * match and at to it; null when there is none. The mask selects names (134217728) or anchor
     * positions (any other value, which returns the anchor found last again).
     */
    public final byte[] findEntry(Entry from, long mask, Object o, Entry[] match, int[] at, int n)
    {
        if (mask != 134217728L) {
            // Any other mask returns the record of the anchor found last, or null before the
            // first.
            return at[0] >= 0 ? record(at[0]) : null;
        }
        // The search starts after at[0], so at[0] of -1 begins at the first node.
        for (int i = at[0] + 1; i < blockData.size(); i++) {
            Entry e = node(i);
            if (e.type == ANCHOR) {
                match[0] = e;
                at[0] = i;
                byte[] p = StringUtils.toBytes(e.url);
                byte[] r = new byte[p.length + 1];
                r[0] = ANCHOR;
                System.arraycopy(p, 0, r, 1, p.length);
                return r;
            }
        }
        return null;
    }

    /** Scrolls to the anchor named name; false when there is none. */
    public final boolean jumpTo(String name)
    {
        for (int i = 0; i < blockData.size(); i++) {
            Entry e = node(i);
            if (e.type == ANCHOR && name.equals(e.url)) {
                int[] p = getPosition(e, i);
                // Anchors have zero-width boxes placed where they occur, which gives the line to
                // show.
                scrollTo(0, p[1] - 2);
                return true;
            }
        }
        return false;
    }

    // ---- images ----

    public static Object imageKey(Entry e, int index)
    {
        // paintImage stores the resolved address in value, so the key is the absolute URL once
        // painting has begun, the raw source before.
        return e.value != null ? e.value : e.url;
    }

    public final boolean isVisible(Entry e, int index)
    {
        // false when the page was rebuilt and index no longer holds this node.
        if (node(index) != e) {
            return false;
        }
        int[] p = getPosition(e, index);
        // true when the node's box overlaps the view vertically.
        return p[1] + p[3] >= scrollY && p[1] <= scrollY + viewHeight;
    }

    /** A fetched image arrived (it is in cache); the page is laid out again. */
    public final void setImage(Image img)
    {
        if (img != null) {
            // The image is not kept here; the page is marked dirty so the next layout reads its
            // size from cache.
            dirty = true;
            changeCount++;
        }
    }

    /** The box {x, y, w, h} of node index in page coordinates. */
    public final int[] getPosition(Entry e, int index)
    {
        for (int i = 0; i < boxes.size(); i++) {
            int[] b = (int[]) boxes.elementAt(i);
            // The first box of the node, or of a node in its link; {0, 0, 0, 0} when it has none.
            if (b[4] == index || node(b[4]).link == index) {
                return new int[] { b[0], b[1], b[2], b[3] };
            }
        }
        return new int[4];
    }

    /** The point {x, y} of the edit offset in focused node index. */
    public final int[] positionOf(int index, int offset)
    {
        int[] p = getPosition(node(index), index);
        Entry e = node(index);
        if (e != null && e.type == INPUT && e.value != null) {
            // Caret x is the 2-pixel inner margin plus the width of the text before the offset.
            p[0] += 2 + font(e).substringWidth(e.value, 0, Math.min(offset, e.value.length()));
        }
        return p;
    }

    /** Items whose boxes contain the point (x, y): Object[]{Entry, int[] box}. */
    public final Vector itemsAt(int x, int y)
    {
        Vector v = new Vector();
        for (int i = 0; i < focusable.size(); i++) {
            int k = ((Integer) focusable.elementAt(i)).intValue();
            int[] p = getPosition(node(k), k);
            // x is not used: an item counts when its bottom reaches y; with a negative y only the
            // first focusable item is returned.
            if (p[1] + p[3] >= y && (v.size() == 0 || y >= 0)) {
                v.addElement(new Object[] { node(k), p });
            }
        }
        return v;
    }

    // ---- layout ----

    public static int originX()
    {
        return 2;
    }

    public static int originY()
    {
        return 2;
    }

    private Font font(Entry e)
    {
        Font f = StringUtils.getFont(layoutMode);
        // The font follows layoutMode; bold nodes get the bold style of the same face and size.
        return e != null && e.bold ? Font.getFont(f.getFace(), Font.STYLE_BOLD, f.getSize()) : f;
    }

    /** Lays the nodes out to the width; boxes, focus order and height follow. */
    public final void layout()
    {
        layoutMode = BrowserCanvas.layoutMode;	// the text follows the font choice
        boxes.removeAllElements();
        focusable.removeAllElements();
        Font f = font(null);
        // Line height is the font height plus 2 pixels of spacing.
        int lh = f.getHeight() + 2;
        // Usable width without the two side margins, at least 40: width 176 gives 172.
        int max = Math.max(40, width - 2 * originX());
        int x = 0;
        int y = 0;
        // line grows to the tallest item on the current line; lineStart is the first box of that
        // line.
        int line = lh;
        int lineStart = 0;
        for (int i = 0; i < blockData.size(); i++) {
            Entry e = node(i);
            f = font(e);
            if (e.type == BREAK) {
                // A soft break at the start of a line adds nothing.
                if (e.height < 0 && x <= e.indent) {
                    continue;
                }
                y += (x > 0 || e.height != 0 ? (x > 0 ? line : 0) : lh) + Math.max(e.height, 0);
                x = 0;
                line = lh;
                lineStart = boxes.size();
                continue;
            }
            // focusable follows node order, which is the order up and down move through.
            if (isFocusable(e)) {
                focusable.addElement(new Integer(i));
            }
            // Items never start left of their indent.
            if (x < e.indent) {
                x = e.indent;
            }
            int w = 0;
            int h = lh;
            if (e.type == TEXT) {
                String s = e.title;
                int start = 0;
                while (start < s.length()) {
                    int end = start;
                    int cw = 0;
                    // Fits characters greedily until the next one would pass max.
                    while (end < s.length() && x + cw + f.charWidth(s.charAt(end)) <= max) {
                        cw += f.charWidth(s.charAt(end++));
                    }
                    if (end < s.length()) {
                        // Breaks after the last space that fits; with none, a word not at line
                        // start moves whole to the next line, and at line start at least one
                        // character is taken so the loop always advances.
                        int sp = s.lastIndexOf(' ', end);
                        if (sp > start) {
                            end = sp + 1;
                        } else if (x > e.indent) {
                            end = start;
                        }
                        if (end == start && x <= e.indent) {
                            end = start + 1;
                        }
                    }
                    if (end > start) {
                        cw = f.substringWidth(s, start, end - start);
                        // The box keeps the character range start..end that paint draws.
                        boxes.addElement(new int[] { x, y, cw, f.getHeight(), i, start, end });
                        x += cw;
                    }
                    // Text left over wraps to a new line at the node's indent.
                    if (end < s.length()) {
                        y += line;
                        x = e.indent;
                        line = lh;
                        lineStart = boxes.size();
                    }
                    start = end;
                }
                continue;
            }
            if (e.type == LINK || e.type == ANCHOR || e.type == HIDDEN) {
                // Zero-width boxes still give links, anchors and hidden fields a position for
                // jumps, reveal and getPosition.
                boxes.addElement(new int[] { x, y, 0, lh, i, 0, 0 });
                continue;
            }
            if (e.type == IMAGE || e.type == ICON) {
                // Size comes from the node's own image, then a cached fetch by resolved URL when
                // images are shown, then the declared width and height, else the alt text width
                // plus 4 or a 12-pixel placeholder.
                Object img = e.image != null ? e.image : e.url == null || !Constants.isImagesShown() ? null : cache.get(resolve(baseUrl, e.url));
                if (img instanceof Image) {
                    w = ((Image) img).getWidth();
                    h = ((Image) img).getHeight();
                } else if (e.width > 0 && e.height > 0) {
                    w = e.width;
                    h = e.height;
                } else {
                    w = e.title != null && e.title.length() > 0 ? f.stringWidth(e.title) + 4 : 12;
                    h = Math.max(12, f.getHeight());
                }
                if (e.type == ICON) {
                    // An icon takes the full row from its indent and 4 extra pixels of height.
                    w = max - e.indent;
                    h = Math.max(h, lh) + 4;
                }
                w = Math.min(w, max);
            } else if (e.type == INPUT) {
                w = Math.min(e.width > 0 ? e.width : max, max - e.indent);
                // Height from rows: 3 lines at a line height of 18 gives 58.
                h = e.lines * lh + 4;
            } else if (e.type == SELECT) {
                // The width fits the chosen label plus 16 pixels for the arrow.
                w = Math.min(f.stringWidth(e.labels.length > 0 ? e.labels[e.state[0]] : "") + 16, max);
                h = lh + 2;
            } else if (e.type == CHECK) {
                w = 14;
                h = 14;
            } else if (e.type == BUTTON) {
                w = Math.min(f.stringWidth(e.title == null ? "" : e.title) + 10, max);
                h = lh + 4;
            }
            // An item that does not fit wraps, unless it already starts the line.
            if (x + w > max && x > e.indent) {
                y += line;
                x = e.indent;
                line = lh;
                lineStart = boxes.size();
            }
            boxes.addElement(new int[] { x, y, w, h, i, 0, 0 });
            // Items on a line are 2 pixels apart.
            x += w + 2;
            if (h > line) {
                // The tallest item sets the line height, so the next line starts below it.
                line = h;
                for (int k = lineStart; k < boxes.size(); k++) {
                    ((int[]) boxes.elementAt(k))[3] = Math.max(((int[]) boxes.elementAt(k))[3], 0);
                }
            }
        }
        // Adds the last line when it has content and the top and bottom margins.
        height = y + (x > 0 ? line : 0) + 2 * originY();
        dirty = false;
        // A focus on a node that is no longer focusable is dropped.
        if (focusIndex >= 0 && focusable.indexOf(new Integer(focusIndex)) < 0) {
            focusIndex = pageIndex = -1;
        }
        // The height may have shrunk, so the scroll position is clamped again.
        scrollTo(scrollX, scrollY);
        changeCount++;
    }

    private static boolean isFocusable(Entry e)
    {
        // Images inside a link do not take the focus themselves; the link node does.
        return e.type == LINK || e.type == INPUT || e.type == SELECT || e.type == CHECK || e.type == BUTTON
                || e.type == ICON || (e.type == IMAGE && e.link < 0);
    }

    // ---- tabs (the start page holds Object[]{key, Image, Element} tabs; position is the shown one) ----

    private Element tab()
    {
        if (tabs == null || tabs.size() == 0) {
            return null;
        }
        // position is clamped, so a stale index still shows an existing tab.
        position = Math.max(0, Math.min(position, tabs.size() - 1));
        return (Element) ((Object[]) tabs.elementAt(position))[2];
    }

    private int tabHeight()
    {
        Object img = ((Object[]) tabs.elementAt(0))[1];
        // The strip height follows the first tab's image or the font, whichever is taller, plus 4.
        return Math.max(img instanceof Image ? ((Image) img).getHeight() : 0, font(null).getHeight()) + 4;
    }

    /** Shows tab index of the start page. */
    public final void selectTab(int index)
    {
        position = index;
        changeCount++;
    }

    /** Shows the tab that holds element; false when none does. */
    public final boolean selectTab(Element element)
    {
        for (int i = 0; tabs != null && i < tabs.size(); i++) {
            if (((Object[]) tabs.elementAt(i))[2] == element) {
                selectTab(i);
                return true;
            }
        }
        return false;
    }

    // ---- scrolling and focus ----

    /** Scrolls to (x, y), kept inside the page. */
    public final void scrollTo(int x, int y)
    {
        scrollX = Math.max(0, x);
        // Clamped so the view stays inside the page: height 500 with a view of 180 allows 0 to
        // 320; a page shorter than the view stays at 0.
        scrollY = Math.max(0, Math.min(y, height - viewHeight));
        changeCount++;
    }

    /** Scrolls by dx, dy pixels (a step of 1 is one line); false when nothing moved. */
    public final boolean scrollBy(int dx, int dy)
    {
        int old = scrollY;
        if (dy == 1 || dy == -1) {
            // A step of 1 or -1 means one line; other values are pixels.
            dy *= font(null).getHeight() + 2;
        }
        scrollTo(scrollX + dx, scrollY + dy);
        return scrollY != old;
    }

    private void focus(int index)
    {
        focusIndex = pageIndex = index;
        subIndex = 0;
        Entry e = focused();
        // The caret starts at the end of the value.
        editOffset = e != null && e.value != null ? e.value.length() : 0;
        reveal(index);
    }

    private void reveal(int index)
    {
        int[] p = getPosition(node(index), index);
        // An item above the view goes 2 pixels below the top; one below is shown bottom-aligned,
        // but its top is never pushed above the view.
        if (p[1] < scrollY) {
            scrollTo(scrollX, p[1] - 2);
        } else if (p[1] + p[3] > scrollY + viewHeight) {
            scrollTo(scrollX, Math.min(p[1] - 2, p[1] + p[3] - viewHeight + 2));
        }
        changeCount++;
    }

    /**
     * Moves the focus to the next (dir 1) or previous (-1) item that is in view, else scrolls by
     * most of a screen; false at the end of the page.
     */
    private boolean move(int dir)
    {
        // at is the position in focusable of the focused node, -1 when none.
        int at = focusable.indexOf(new Integer(focusIndex));
        // Without a focus, down starts at the first item not above the view and up at the last not
        // below it.
        int next = at < 0 ? (dir > 0 ? 0 : focusable.size() - 1) : at + dir;
        if (at < 0 && dir > 0) {
            while (next < focusable.size() && top(next) < scrollY) {
                next++;
            }
        } else if (at < 0) {
            while (next >= 0 && top(next) > scrollY + viewHeight) {
                next--;
            }
        }
        if (next >= 0 && next < focusable.size()) {
            int y = top(next);
            // The next item is taken only when it lies within half a screen beyond the view;
            // farther away the page scrolls instead, so long stretches of text are paged through.
            if (y >= scrollY - viewHeight / 2 && y < scrollY + viewHeight + viewHeight / 2) {
                focus(((Integer) focusable.elementAt(next)).intValue());
                return true;
            }
        }
        // Scrolls two thirds of the view plus 2 pixels: a view of 180 moves 122.
        if (scrollBy(0, dir * Math.max(viewHeight * 2 / 3, 1) + (dir == 1 || dir == -1 ? dir * 2 : 0))) {
            // A focus scrolled out of view is dropped.
            if (at >= 0 && (top(at) < scrollY || top(at) > scrollY + viewHeight)) {
                focusIndex = pageIndex = -1;
            }
            return true;
        }
        return false;
    }

    private int top(int focusableIndex)
    {
        int k = ((Integer) focusable.elementAt(focusableIndex)).intValue();
        return getPosition(node(k), k)[1];
    }

    /**
     * A key (1 up, 6 down, 2 left, 5 right, 8 fire, or the digits 2, 8, 4, 6, 5) in state 0
     * (press) or 1 (repeat): up/down move the focus, left/right page or change a select, fire
     * activates; false when the key was not used.
     */
    public final boolean handleKey(int key, int state)
    {
        // State 2 is not handled here.
        if (state == 2) {
            return false;
        }
        // With tabs, left and right switch tabs unless the tab's focused item is a select; other
        // keys go to the tab's element.
        Element t = tab();
        if (t != null) {
            Entry f = t.focused();
            if ((key == Canvas.LEFT || key == Canvas.RIGHT) && (f == null || f.type != SELECT)) {
                // Adding size - 1 steps back one tab with wrap: left from tab 0 goes to the last.
                selectTab((position + (key == Canvas.LEFT ? tabs.size() - 1 : 1)) % tabs.size());
                return true;
            }
            return t.handleKey(key, state);
        }
        if (dirty) {
            layout();
        }
        Entry e = focused();
        // The digit keys are mapped onto the same directions as the game actions.
        int action = key == '2' ? Canvas.UP : key == '8' ? Canvas.DOWN : key == '4' ? Canvas.LEFT
                : key == '6' ? Canvas.RIGHT : key == '5' ? Canvas.FIRE : key;
        // Pointer mode stays off while a select has the focus, so left and right still change its
        // option.
        if (Constants.pointerMode == 1 && (e == null || e.type != SELECT)) {
            // Pointer mode (action 73): the direction keys move the cursor, the view follows it,
            // and FIRE taps the place under it.
            int step = font(null).getHeight();
            if (cursorY < scrollY || cursorY >= scrollY + viewHeight) {
                // A cursor outside the view is first brought to its middle.
                cursorY = scrollY + viewHeight / 2;
            }
            switch (action) {
                case Canvas.UP:
                case Canvas.DOWN:
                    // The cursor stays inside the page, and the view scrolls once it comes within
                    // a step of an edge.
                    cursorY = Math.max(0, Math.min(Math.max(height, viewHeight) - 1, cursorY + (action == Canvas.UP ? -step : step)));
                    if (cursorY < scrollY + step || cursorY > scrollY + viewHeight - step) {
                        scrollBy(0, action == Canvas.UP ? -step : step);
                    }
                    return true;
                case Canvas.LEFT:
                case Canvas.RIGHT:
                    cursorX = (short) Math.max(0, Math.min(width - 1, cursorX + (action == Canvas.LEFT ? -step : step)));
                    return true;
                case Canvas.FIRE:
                    // Converts the cursor from page coordinates to the area coordinates that
                    // pointer expects and reverses.
                    return pointer(cursorX - scrollX + originX(), cursorY - scrollY + originY());
            }
        }
        switch (action) {
            case Canvas.UP:
                return move(-1);
            case Canvas.DOWN:
                return move(1);
            case Canvas.LEFT:
            case Canvas.RIGHT:
                if (e != null && e.type == SELECT) {
                    int n = e.labels.length;
                    // Adding n - 1 steps back one option with wrap: 3 options, state 0, left gives
                    // 2.
                    e.state[0] = (e.state[0] + (action == Canvas.LEFT ? n - 1 : 1)) % n;
                    dirty = true;
                    return true;
                }
                // Without a select, left and right page up and down by the view height less 10.
                return scrollBy(0, (action == Canvas.LEFT ? -1 : 1) * (viewHeight - 10));
            case Canvas.FIRE:
                return e != null && activate(focusIndex);
        }
        return false;
    }

    /** A tap at (x, y) of the page area focuses and activates the item there. */
    public final boolean pointer(int x, int y)
    {
        Element t = tab();
        if (t != null) {
            if (y < tabHeight()) {
                // Tabs share the width evenly: width 176, 3 tabs, x 120 gives tab 2.
                selectTab(x * tabs.size() / Math.max(1, width));
                return true;
            }
            // Below the strip, the tap goes to the tab's element with y measured from the strip's
            // bottom.
            return t.pointer(x, y - tabHeight());
        }
        // Converts area coordinates to page coordinates.
        x += scrollX - originX();
        y += scrollY - originY();
        for (int i = 0; i < boxes.size(); i++) {
            int[] b = (int[]) boxes.elementAt(i);
            // Boxes are at least 4 pixels wide to hit; a hit in link content focuses and activates
            // the link.
            if (x >= b[0] && x < b[0] + Math.max(b[2], 4) && y >= b[1] && y < b[1] + b[3]) {
                Entry e = node(b[4]);
                int k = e.link >= 0 ? e.link : b[4];
                if (focusable.indexOf(new Integer(k)) >= 0) {
                    focus(k);
                    return activate(k);
                }
            }
        }
        return false;
    }

    /** Runs item index: follows a link, edits a field, toggles a box, submits a form. */
    private boolean activate(int index)
    {
        Entry e = node(index);
        BrowserCanvas canvas = BrowserCanvas.getInstance();
        byte[] r = record(index);
        // A handler other than the element gets the record first; when it takes it, nothing more
        // happens.
        if (handler != this && handler != null && handler.handle(canvas.getActivePage(), r)) {
            return true;
        }
        switch (e.type) {
            case LINK:
                if (e.url == null) {
                    return false;
                }
                // Action 1 marks a WML anchor whose go was turned into a form; activating it
                // submits that form.
                if (e.action == 1) {
                    submit(e);
                    return true;
                }
                if (e.url.startsWith("#") && jumpTo(e.url.substring(1))) {
                    return true;
                }
                // the link's element goes with the request: ext:cf: and ext:dwsave read it
                canvas.loadUrl(RequestBuilder.buildArgs(resolve(baseUrl, e.url), 0, 0),
                        RequestBuilder.createTarget(canvas.getActivePage(), this, 0, RequestBuilder.createElement(0)));
                return true;
            case IMAGE:
                canvas.displayUrl(resolve(baseUrl, e.url));
                return true;
            case ICON:
                canvas.dispatchAction((byte) e.action);
                return true;
            case CHECK:
                // Toggling changes the shared state array, so fieldsOf and the fields row see it.
                e.state[0] = e.state[0] != 0 ? 0 : 1;
                changeCount++;
                return true;
            case SELECT:
                // Activating a select steps it to its next option.
                return handleKey(Canvas.RIGHT, 0);
            case INPUT:
                edit(e);
                return true;
            case BUTTON:
                submit(e);
                return true;
        }
        return false;
    }

    /** Changes the select of record r to its next option (the select popup). */
    public final void show(byte[] r)
    {
        Entry e = focused();
        if (e != null && e.type == SELECT) {
            activate(focusIndex);
        }
    }

    private void edit(Entry e)
    {
        // The capacity is at least the value length plus 1, since a TextBox refuses text longer
        // than its maximum and a maximum of 0.
        editor = new TextBox(heading, e.value, Math.max(e.maxLen, e.value.length() + 1),
                e.password ? TextField.ANY | TextField.PASSWORD : TextField.ANY);
        editor.addCommand(new Command(Strings.get(325), Command.OK, 1));
        editor.addCommand(new Command(Strings.get(324), Command.BACK, 2));
        BrowserCanvas canvas = BrowserCanvas.getInstance();
        // The browser's Clear, Paste and Copy commands of a text box (a password copies nothing).
        editor.addCommand(canvas.clearTextCommand);
        editor.addCommand(canvas.pasteCommand);
        editor.addCommand(canvas.copyCommand);
        editor.setCommandListener(this);
        canvas.display.setCurrent(editor);
    }

    public final void commandAction(Command c, Displayable d)
    {
        BrowserCanvas canvas = BrowserCanvas.getInstance();
        if (c == canvas.clearTextCommand || c == canvas.pasteCommand || c == canvas.copyCommand) {
            // Clear, Paste and Copy are passed on to the canvas; the editor stays open.
            canvas.commandAction(c, d);
            return;
        }
        if (c.getCommandType() == Command.OK) {

            // OK stores the text and lays out; both OK and Back close the editor and return to the
            // main screen.
            setText(editor.getString().toCharArray());
            layout();
        }
        editor = null;
        BrowserCanvas.getInstance().returnToMain();
    }

    /** Sends the form of button b: GET as a query, POST through a request with the fields. */
    private void submit(Entry b)
    {
        // A button outside any form does nothing.
        if (b.form < 0 || b.form >= forms.size()) {
            return;
        }
        Object[] f = (Object[]) forms.elementAt(b.form);
        String action = resolve(baseUrl, (String) f[0]);
        String[][] v = fieldsOf(b.form, b);
        BrowserCanvas canvas = BrowserCanvas.getInstance();
        // A GET form is sent as a query string; POST forms and ext: actions go through loadUrl
        // with the fields.
        if (((Integer) f[1]).intValue() != 1 && !action.startsWith("ext:")) {
            StringBuffer q
 = new StringBuffer(action.indexOf('#') >= 0 ? action.substring(0, action.indexOf('#')) : action);
            for (int i = 0; i < v[0].length; i++) {
                // The first field starts the query with '?' unless the action has one: "s.php"
                // with q = "a b" gives "s.php?q=a+b".
                q.append(i == 0 && q.toString().indexOf('?') < 0 ? '?' : '&');
                q.append(encode(v[0][i])).append('=').append(encode(v[1][i]));
            }
            canvas.displayUrl(q.toString());
            return;
        }
        // enctype 1 (multipart) is passed as 1, anything else as 0.
        int enc = ((Integer) f[2]).intValue();
        canvas.loadUrl(RequestBuilder.buildArgs(action, 0, 2, encoding, url, 1,
 enc == 1 ? 1 : 0, v[0], v[1],
                null, null, null), RequestBuilder.buildContext(canvas.getActivePage(), 0, 0));
    }

    /** URL-encodes s as UTF-8. */
    public static String encode(String s)
    {
        StringBuffer b = new StringBuffer();
        byte[] u = StringUtils.toBytes(s);
        for (int i = 0; u != null && i < u.length; i++) {
            int c = u[i] & 0xff;
            // Letters, digits and -_.* stay; a space becomes '+'; other bytes become %XX.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.*".indexOf(c) >= 0) {
                b.append((char) c);
            } else if (c == ' ') {
                b.append('+');
            } else {
                // OR with 0x100 pads to two hex digits: byte 0x0a gives "10a", then "0A".
                b.append('%').append(Integer.toHexString(0x100 | c).substring(1).toUpperCase());
            }
        }
        return b.toString();
    }

    /** Resolves rel against base; a URL with its own scheme (tel:, ext:, ...) stays as it is. */
    public static String resolve(String base, String rel)
    {
        int colon = rel == null ? -1 : rel.indexOf(':');
        // A colon before any slash marks a scheme: "tel:123" is kept, "a/b:c" is resolved.
        if (colon > 0 && (rel.indexOf('/') < 0 || colon < rel.indexOf('/'))) {
            return rel;
        }
        // A null or empty rel gives the base itself.
        return rel == null || rel.length() == 0 ? base : StringUtils.resolve(base, rel);
    }

    // ---- markup ----

    private static String attr(String tag, String name)
    {
        String low = tag.toLowerCase();
        int i = 0;
        // Matches from index 1 on, since the tag starts with its own name; a match must follow
        // whitespace and be followed, after spaces, by '='.
        while ((i = low.indexOf(name, i)) > 0) {
            char before = low.charAt(i - 1);
            int j = i + name.length();
            while (j < low.length() && low.charAt(j) == ' ') {
                j++;
            }
            if ((before == ' ' || before == '\t' || before == '\n' || before == '\r') && j < low.length() && low.charAt(j) == '=') {
                j++;
                while (j < low.length() && low.charAt(j) == ' ') {
                    j++;
                }
                // An '=' at the end of the tag gives an empty value.
                if (j >= tag.length()) {
                    return "";
                }
                char q = tag.charAt(j);
                int end;
                if (q == '"' || q == '\'') {
                    // A quoted value ends at the matching quote, or at the end of the tag.
                    end = tag.indexOf(q, j + 1);
                    return entities(tag.substring(j + 1, end < 0 ? tag.length() : end));
                }
                end = j;
                // An unquoted value ends at whitespace, '/' or '>'.
                while (end < tag.length() && " \t\r\n/>".indexOf(tag.charAt(end)) < 0) {
                    end++;
                }
                return entities(tag.substring(j, end));
            }
            int after = i + name.length();
            // A bare attribute such as checked gives "", telling it apart from an absent one,
            // which gives null.
            if ((before == ' ' || before == '\t' || before == '\n') && (after >= low.length() || " />\t\r\n".indexOf(low.charAt(after)) >= 0)) {
                return "";
            }
            i = j;
        }
        return null;
    }

    /** Replaces the character entities of s. */
    private static String entities(String s)
    {
        int i = s.indexOf('&');
        if (i < 0) {
            return s;
        }
        StringBuffer b = new StringBuffer(s.substring(0, i));
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            // Only an '&' with ';' within the next 9 characters is treated as an entity.
            if (semi > i && semi - i < 10) {
                String n = s.substring(i + 1, semi);
                int ch = -1;
                try {
                    // Decimal and hex numbers and a few names are known: "&#65;" gives 'A'; an
                    // unknown name or bad number is copied as it is.
                    ch = n.startsWith("#x") || n.startsWith("#X") ? Integer.parseInt(n.substring(2), 16)
                            : n.startsWith("#") ? Integer.parseInt(n.substring(1))
                            : "amp".equals(n) ? '&' : "lt".equals(n) ? '<' : "gt".equals(n) ? '>'
                            : "quot".equals(n) ? '"' : "apos".equals(n) ? '\'' : "nbsp".equals(n) ? ' '
                            : "copy".equals(n) ? 169 : "middot".equals(n) ? 183 : -1;
                } catch (Exception e) {
                }
                if (ch >= 0) {
                    b.append((char) ch);
                    i = semi + 1;
                    continue;
                }
            }
            b.append(c);
            i++;
        }
        return b.toString();
    }

    /** Reads the HTML/WML subset of the class comment into this element. */
    private void parseMarkup(String s)
    {
        int n = s.length();
        int i = 0;
        boolean pre = false;
        boolean space = true;
        // Enclosing font colors, restored one at a time by closing font tags.
        Vector colors = new Vector();
        String selectName = null;
        Vector optLabels = null;
        Vector optValues = null;
        int optSelected = 0;
        String doLabel = null;
        int goForm = -1;
        while (i < n) {
            char c = s.charAt(i);
            if (c != '<') {
                int j = s.indexOf('<', i);
                if (j < 0) {
                    j = n;
                }
                String text = entities(s.substring(i, j));
                i = j;
                // Inside a select, text is option label; an option without a value attribute also
                // takes its first text as value.
                if (optLabels != null) {
                    if (optLabels.size() > optValues.size()) {
                        optValues.addElement(text.trim());
                    }
                    // Label text may arrive in pieces between tags, so each piece is appended to
                    // the last label.
                    optLabels.setElementAt(((String) optLabels.lastElement() + text).trim(), optLabels.size() - 1);
                    continue;
                }
                if (!pre) {
                    StringBuffer b = new StringBuffer();
                    for (int k = 0; k < text.length(); k++) {
                        char ch = text.charAt(k);
                        // Whitespace runs collapse to one space; space carries over between text
                        // runs, and blocks and breaks reset it, so leading spaces are dropped.
                        if (ch <= ' ') {
                            if (!space) {
                                b.append(' ');
                            }
                            space = true;
                        } else {
                            b.append(ch);
                            space = false;
                        }
                    }
                    text = b.toString();
                } else if (text.indexOf('\n') >= 0) {
                    int k;
                    // In pre text each newline becomes a break node.
                    while ((k = text.indexOf('\n')) >= 0) {
                        addText(text.substring(0, k));
                        newLine();
                        text = text.substring(k + 1);
                    }
                }
                addText(text);
                continue;
            }
            // Comments are skipped whole; an unclosed one ends the parse.
            if (s.startsWith("<!--", i)) {
                int j = s.indexOf("-->", i);
                i = j < 0 ? n : j + 3;
                continue;
            }
            int j = i + 1;
            char q = 0;
            while (j < n && (q != 0 || s.charAt(j) != '>')) {
                char ch = s.charAt(j);
                // A quote counts only right after '=', and a '>' inside a quoted value does not
                // end the tag: <a href="x>y"> stays one tag.
                q = q == 0 && (ch == '"' || ch == '\'') && s.charAt(j - 1) == '=' ? ch : q == ch ? 0 : q;
                j++;
            }
            String tag = s.substring(i + 1, Math.min(j, n));
            i = j + 1;
            boolean end = tag.startsWith("/");
            int k = end ? 1 : 0;
            // The tag name ends at whitespace, '/' or '>'.
            while (k < tag.length() && " \t\r\n/>".indexOf(tag.charAt(k)) < 0) {
                k++;
            }
            String name = tag.substring(end ? 1 : 0, k).toLowerCase();
            // Script and style content is skipped; title text becomes the heading when none is
            // set.
            if (name.equals("script") || name.equals("style") || (name.equals("title") && !end)) {
                int close = s.toLowerCase().indexOf("</" + name, i);
                if (name.equals("title") && heading == null) {
                    heading = entities(s.substring(i, close < 0 ? n : close)).trim();
                }
                i = close < 0 ? n : s.indexOf('>', close) + 1;
                // i is 0 when no '>' follows the closing tag, and parsing then ends.
                if (i == 0) {
                    i = n;
                }
                continue;
            }
            if (name.equals("br")) {
                newLine();
                space = true;
            } else if (name.equals("p") || name.equals("div") || name.equals("tr") || name.equals("table")
                    || name.equals("ul") || name.equals("ol") || name.equals("dt") || name.equals("dd")
                    || name.equals("center") || name.equals("blockquote") || name.equals("hr") || name.equals("h1")
                    || name.equals("h2") || name.equals("h3") || name.equals("h4") || name.equals("h5")
                    || name.equals("h6") || name.equals("pre") || name.equals("card") || name.equals("li")) {
                openBlock();
                space = true;
                // h1 to h6 set bold; the 'r' test keeps hr out.
                if (name.startsWith("h") && name.length() == 2 && name.charAt(1) != 'r') {
                    bold = !end;
                } else if (name.equals("pre")) {
                    pre = !end;
                } else if (name.equals("li") && !end) {
                    // A list item starts with a bullet.
                    addText("\u2022 ");
                } else if (name.equals("card") && !end && heading == null) {
                    heading = attr(tag, "title");
                }
            } else if (name.equals("b") || name.equals("strong")) {
                bold = !end;
            } else if (name.equals("font")) {
                String col = end ? null : attr(tag, "color");
                if (end) {
                    // A closing font restores the color that was current at the matching opening.
                    color = colors.size() > 0 ? ((Integer) colors.lastElement()).intValue() : -1;
                    if (colors.size() > 0) {
                        colors.removeElementAt(colors.size() - 1);
                    }
                } else {
                    colors.addElement(new Integer(color));
                    if (col != null && col.startsWith("#")) {
                        try {
                            // Only #rrggbb is read; an invalid color keeps the previous one.
                            color = Integer.parseInt(col.substring(1), 16);
                        } catch (Exception e) {
                        }
                    }
                }
            } else if (name.equals("a") || name.equals("anchor")) {
                if (end) {
                    openLink = -1;
                } else {
                    // name, else id, makes an anchor; href opens a link, and a WML anchor opens
                    // one without href so go can fill it in.
                    String id = attr(tag, "name");
                    if (id == null) {
                        id = attr(tag, "id");
                    }
                    if (id != null) {
                        addAnchor(id);
                    }
                    String href = attr(tag, "href");
                    if (href != null || name.equals("anchor")) {
                        addLink(href, null);
                    }
                }
            } else if (name.equals("img")) {
                Entry e = add(IMAGE, attr(tag, "alt"), attr(tag, "src"));
                try {
                    // Both numbers are needed: a missing or bad one throws, and both become 0.
                    e.width = Integer.parseInt(attr(tag, "width"));
                    e.height = Integer.parseInt(attr(tag, "height"));
                } catch (Exception ex) {
                    e.width = e.height = 0;
                }
                if (e.url != null) {
                    imageData.addElement(StringUtils.toBytes(e.url));
                }
            } else if (name.equals("base") && attr(tag, "href") != null) {
                // The base href is then used to resolve links; url is set from it only when empty.
                baseUrl = attr(tag, "href");
                if (url == null) {
                    url = title = baseUrl;
                }
            } else if (name.equals("form")) {
                if (end) {
                    form = -1;
                } else {
                    String m = attr(tag, "method");
                    String et = attr(tag, "enctype");
                    // method post gives 1; any multipart enctype gives 1.
                    addForm(StringUtils.toBytes(attr(tag, "action") == null ? "" : attr(tag, "action")),
                            m != null && m.toLowerCase().equals("post") ? 1 : 0,
                            et != null && et.toLowerCase().indexOf("multipart") >= 0 ? 1 : 0, null, null);
                }
            } else if (name.equals("input") && !end) {
                String type = attr(tag, "type");
                type = type == null ? "text" : type.toLowerCase();
                String fn = attr(tag, "name");
                String fv = attr(tag, "value");
                if (type.equals("hidden")) {
                    field(HIDDEN, form, fn, fv, null);
                } else if (type.equals("checkbox") || type.equals("radio")) {
                    // Radio buttons are kept as checkboxes; the default value is "on".
                    field(CHECK, form, fn, fv == null ? "on" : fv, null).state[0] = attr(tag, "checked") != null ? 1 : 0;
                } else if (type.equals("submit") || type.equals("image") || type.equals("button")) {
                    // Submit, image and button inputs become buttons labelled "Submit" when they
                    // have no value.
                    field(BUTTON, form, fn, fv == null ? "Submit" : fv, fv == null ? "Submit" : fv);
                } else if (!type.equals("reset") && !type.equals("file")) {
                    Entry e = field(INPUT, form, fn, fv, null);
                    e.password = type.equals("password");
                    try {
                        e.maxLen = Integer.parseInt(attr(tag, "maxlength"));
                    } catch (Exception ex) {
                    }
                }
            } else if (name.equals("textarea") && !end) {
                int close = s.toLowerCase().indexOf("</textarea", i);
                // Textarea content is taken raw up to its closing tag, entities decoded and
                // whitespace kept, shown as 3 lines.
                Entry e = field(INPUT, form, attr(tag, "name"), entities(s.substring(i, close < 0 ? n : close)), null);
                e.lines = 3;
                i = close < 0 ? n : s.indexOf('>', close) + 1;
            } else if (name.equals("select")) {
                if (!end) {
                    selectName = attr(tag, "name");
                    optLabels = new Vector();
                    optValues = new Vector();
                    optSelected = 0;
                } else if (optLabels != null) {
                    String[] l = new String[optLabels.size()];
                    String[] v = new String[l.length];
                    optLabels.copyInto(l);
                    for (int m = 0; m < l.length; m++) {
                        // Options without a value take their label as value.
                        v[m] = m < optValues.size() ? (String) optValues.elementAt(m) : l[m];
                    }
                    if (l.length > 0) {
                        // A select without options adds nothing.
                        addChoice(form, selectName, l, v, optSelected);
                    }
                    optLabels = null;
                }
            } else if (name.equals("option") && !end && optLabels != null) {
                if (optLabels.size() > optValues.size()) {
                    // The previous option, still without a value, takes its label before the next
                    // option starts.
                    optValues.addElement(optLabels.lastElement());
                }
                optLabels.addElement("");
                String v = attr(tag, "value");
                if (v != null) {
                    optValues.addElement(v);
                }
                if (attr(tag, "selected") != null) {
                    optSelected = optLabels.size() - 1;
                }
            } else if (name.equals("do")) {
                // The do label is kept for the go inside it.
                doLabel = end ? null : attr(tag, "label");
            } else if (name.equals("go") && !end) {
                String href = attr(tag, "href");
                String m = attr(tag, "method");
                // go makes a form of its href; inside an anchor it turns the anchor into a submit
                // link, inside a labelled do it adds a button.
                goForm = addForm(StringUtils.toBytes(href == null ? "" : href), m != null && m.equals("post") ? 1 : 0, 0, null, null);
                if (openLink >= 0) {
                    Entry l = (Entry) blockData.elementAt(openLink);
                    l.url = href;
                    l.form = goForm;
                    l.action = 1;
                } else if (doLabel != null) {
                    field(BUTTON, goForm, "", doLabel, doLabel);
                }
                if (tag.endsWith("/")) {
                    form = -1;
                }
            } else if (name.equals("go")) {
                form = -1;
            } else if (name.equals("postfield") && goForm >= 0) {
                // A postfield becomes a hidden field of the go's form.
                field(HIDDEN, goForm, attr(tag, "name"), attr(tag, "value"), null);
            }
        }
        // Leaves no form open after parsing.
        form = -1;
    }

    // ---- paint ----

    /** Paints the visible part (from scrollX, scrollY) into the screen rectangle (x, y, w, h). */
    public final void paint(Graphics2 g, int x, int y, int w, int h)
    {
        // Adopts the area's width (dirty when changed) and height, clamping the scroll to the new
        // height.
        setWidth(w);
        if (h != viewHeight) {
            viewHeight = h;
            scrollTo(scrollX, scrollY);
        }
        Element t = tab();
        if (t != null) {
            int th = tabHeight();
            int n = tabs.size();
            for (int i = 0; i < n; i++) {
                Object[] tab = (Object[]) tabs.elementAt(i);
                // Tabs share the strip evenly; the selected one gets the light blue fill.
                int tx = x + i * w / n;
                g.setColor(i == position ? 0xc8dcff : 0xe8e8e8);
                g.fillRect(tx, y, w / n, th);
                g.setColor(0x808080);
                g.drawRect(tx, y, w / n - 1, th - 1);
                int lx = tx + 2;
                if (tab[1] instanceof Image) {
                    g.drawImage((Image) tab[1], lx, y + 2, Graphics.TOP | Graphics.LEFT);
                    lx += ((Image) tab[1]).getWidth() + 2;
                }
                String label = ((Element) tab[2]).heading;
                if (label != null) {
                    g.saveClip();
                    g.clipRect(tx, y, w / n - 1, th);
                    g.setFont(font(null));
                    g.setColor(0);
                    g.drawString(label, lx, y + 2);
                    g.restoreClip();
                }
            }
            // The selected tab's element paints below the strip.
            t.paint(g, x, y + th, w, h - th);
            return;
        }
        // Lays out again when dirty or when the font choice changed since the last layout.
        if (dirty || layoutMode != BrowserCanvas.layoutMode) {
            layout();
        }
        if (bgColor >= 0) {
            g.setColor(bgColor);
            g.fillRect(x, y, width, viewHeight);
        }
        g.saveClip();
        g.clipRect(x, y, w, h);
        int ox = x + originX() - scrollX;
        int oy = y + originY() - scrollY;
        for (int i = 0; i < boxes.size(); i++) {
            int[] b = (int[]) boxes.elementAt(i);
            // Boxes wholly outside the view are skipped.
            if (b[1] + b[3] < scrollY || b[1] > scrollY + viewHeight) {
                continue;
            }
            Entry e = node(b[4]);
            boolean inLink = e.link >= 0;
            // A box is highlighted when its node or its link is focused; zero-width boxes get no
            // highlight.
            boolean on = b[4] == focusIndex || (inLink && e.link == focusIndex);
            int bx = ox + b[0];
            int by = oy + b[1];
            if (on && b[2] > 0) {
                g.setColor(0xc8dcff);
                g.fillRect(bx - 1, by - 1, b[2] + 2, b[3] + 2);
            }
            g.setFont(font(e));
            // A node's own color wins; link content is blue, other text black.
            g.setColor(e.color >= 0 ? e.color : inLink ? 0x0000cc : 0);
            switch (e.type) {
                case TEXT:
                    // Each box draws only its character range; text in a link is underlined.
                    g.drawString(e.title.substring(b[5], b[6]), bx, by);
                    if (inLink) {
                        g.drawLine(bx, by + b[3] - 1, bx + b[2], by + b[3] - 1);
                    }
                    break;
                case IMAGE:
                case ICON:
                    paintImage(g, e, b, bx, by);
                    break;
                case INPUT:
                    g.setColor(0xffffff);
                    g.fillRect(bx, by, b[2], b[3]);
                    g.setColor(on ? 0x0000ff : 0x808080);
                    g.drawRect(bx, by, b[2] - 1, b[3] - 1);
                    g.setColor(0);
                    // Passwords show one star per character, at most 8.
                    String s = e.password ? "********".substring(0, Math.min(8, e.value.length())) : e.value;
                    g.drawString(s, bx + 2, by + 2);
                    break;
                case SELECT:
                    g.drawRect(bx, by, b[2] - 1, b[3] - 1);
                    g.drawString(e.labels.length > 0 ? e.labels[e.state[0]] : "", bx + 2, by + 1);
                    // A small bar at the right edge stands for the select's arrow.
                    g.fillRect(bx + b[2] - 10, by + b[3] / 2 - 1, 6, 3);
                    break;
                case CHECK:
                    g.drawRect(bx, by + 1, 11, 11);
                    if (e.state[0] != 0) {
                        g.fillRect(bx + 3, by + 4, 6, 6);
                    }
                    break;
                case BUTTON:
                    g.setColor(0xe0e0e0);
                    g.fillRect(bx, by, b[2], b[3]);
                    g.setColor(0x404040);
                    g.drawRect(bx, by, b[2] - 1, b[3] - 1);
                    g.drawString(e.title == null ? "" : e.title, bx + 5, by + 2);
                    break;
            }
        }
        if (Constants.pointerMode == 1) {
            // The pointer-mode cursor: a small arrow with its tip at the cursor.
            int cx = ox + cursorX;
            int cy = oy + cursorY;
            g.setColor(0);
            // Each row i is i/2 pixels wide, a 9-row arrow.
            for (int i = 0; i < 9; i++) {
                g.drawLine(cx, cy + i, cx + i / 2, cy + i);
            }
        }
        g.restoreClip();
    }

    /** Draws an image node, or its frame and alt text while the image is loading. */
    private void paintImage(Graphics2 g, Entry e, int[] b, int bx, int by)
    {
        Object img = e.image;
        String src = e.url == null ? null : resolve(baseUrl, e.url);
        if (img == null && src != null && Constants.isImagesShown()) {
            // The resolved address goes into value for imageKey, and a kind-0 task is posted
            // unless one exists for this node; setImage then marks the page dirty.
            e.value = src;
            img = cache.get(src);
            int index = blockData.indexOf(e);
            if (img == null && !TaskScheduler.getInstance().hasTask(e, index)) {
                TaskScheduler.getInstance().post(TaskScheduler.createTask((byte) 0,
                        new Object[] { this, e, new Integer(index) }), 0L);
            }
        }
        if (img instanceof Image) {
            g.drawImage((Image) img, bx, by, Graphics.TOP | Graphics.LEFT);
            // An icon's label starts 4 pixels right of its image.
            bx += ((Image) img).getWidth() + 4;
        } else if (e.type == IMAGE) {
            g.drawRect(bx, by, b[2] - 1, b[3] - 1);
            bx += 2;
        }
        // Icons always show their label; images show alt text only while no image is drawn.
        if (e.title != null && (e.type == ICON || !(img instanceof Image))) {
            g.drawString(e.title, bx, by + 1);
        }
    }
}

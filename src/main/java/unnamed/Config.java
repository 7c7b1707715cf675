package unnamed;

import cn.uc.application.app.WebClient;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 本地页面和会话. The instance keeps the stored local pages (Documents for the "ext:lp:" pages),
 * the saved session, the search template and the floating-button state of one browser canvas.
 * The static part holds the gateway address (a setting: the app property "gateway", by default
 * this machine) and the counters the browser keeps.
 */
public final class Config {

    public static String version = "9.0.0.261";
    /** [0] host:port of the gateway, [1] the host for "t:wsr" requests. */
    public static String[] serverHosts = {"127.0.0.1:8089", "127.0.0.1:8089"};
    /** 1 when the gateway settings are loaded. */
    public static int state;
    /** [0] the last check of the system settings. */
    public static long[] timestamps = new long[2];
    public static int callCount;
    public static int smsCount;
    private static boolean loaded;

    private BrowserCanvas browser;
    /** The stored local pages (Documents). */
    public Vector entries = new Vector();
    /** The addresses of the saved session. */
    public Vector pages = new Vector();
    /** The saved pages the page-list menu offers: {title, address, icon}. */
    public Vector savedPages = new Vector();
    public Hashtable values = new Hashtable();
    public Page homePage;
    public static String feedbackUrl;
    private String lastUrl;
    private boolean active;
    private boolean enabled = true;
    private Element attached;

    public Config(BrowserCanvas browser) {
        this.browser = browser;
        reset();
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /** Reads the gateway address setting. */
    public static void reload() {
        String host = WebClient.instance != null ? WebClient.instance.getAppProperty("gateway") : null;
        if (StringUtils.isNotBlank(host)) {
            serverHosts[0] = serverHosts[1] = host.trim();
        }
        feedbackUrl = "http://" + serverHosts[0] + "/gateway?command=feedback";
        state = 1;
        loaded = true;
    }

    public static Document createDocument() {
        return new Document(null, null);
    }

    public static Document parse(InputStream in) {
        return Document.read(in);
    }

    /** A load time in milliseconds as seconds, e.g. "1.25s". */
    public static String formatTime(long ms) {
        return ms / 1000 + "." + (ms % 1000 / 100) + (ms % 100 / 10) + "s";
    }

    /** Whether a page at url may change settings: the gateway's and the browser's own pages. */
    public static boolean isAllowed(String url) {
        String own = "http://" + serverHosts[0];
        return url != null && (StringUtils.isInternalUrl(url)
                || url.startsWith(own) && "/?#".indexOf((url + "/").charAt(own.length())) >= 0);
    }

    public static boolean isExtended() {
        return !AppConfig.isLowMemory();
    }

    public static boolean isLarge() {
        return AppConfig.isLargeScreen();
    }

    public static boolean hasTabs() {
        return Constants.tabsEnabled;
    }

    public static boolean isInfoBarEnabled() {
        return !AppConfig.isStatusBarHidden();
    }

    public static boolean requiresNetwork() {
        return Constants.wifiOnly;
    }

    /** Reads the saved session. */
    public final void reset() {
        pages = SessionStore.get().load();
        lastUrl = null;
    }

    /**
     * Opens the start page in the current window and, when restore
     * is set, the saved session in background windows; finish ends the splash.
     */
    public final void loadPage(boolean restore, boolean finish) {
        if (browser.getActivePage() == null) {
            browser.newPage();
        } else {
            browser.displayUrl("ext:startpage");
        }
        for (int i = 0; restore && i < pages.size() && i < 7; i++) {
            browser.displayUrl((String) pages.elementAt(i), 0, 0, browser.openPage((byte) 0, null, (byte) 1));
        }
        if (finish) {
            browser.setStage(99);
        }
    }

    /** The start page and the saved session, read again first when reload is set. */
    public final void setup(boolean reload) {
        if (reload) {
            reset();
        }
        loadPage(true, false);
    }

    /** The index in savedPages of the page shown, or -1. */
    public final int getCurrentIndex() {
        Page page = browser.getActivePage();
        Element root = page != null ? page.getRootElement() : null;
        for (int i = 0; root != null && i < savedPages.size(); i++) {
            if (((Object[]) savedPages.elementAt(i))[1].equals(root.url)) {
                return i;
            }
        }
        return -1;
    }

    /** {element, address} of the record's target, resolved against the element's address. */
    public final Object[] resolve(boolean post, Element element, byte[] record, Object data) {
        String url = Entry.decode(record, Element.defaultEncoding, 0);
        return new Object[]{element, StringUtils.resolve(element.baseUrl != null ? element.baseUrl : element.url, url)};
    }

    /** Fills page from a stored document. */
    public final void load(Element page, Document document) {
        if (document != null) {
            document.load(page);
        }
    }

    /** Writes the visited pages, newest first, into the history page. */
    public final void store(Element page) {
        Vector v = Constants.recentEntries;
        for (int i = v.size() - 1; i >= 0; i--) {
            Entry e = (Entry) v.elementAt(i);
            page.addLink(e.url, null);
            page.addText(StringUtils.isEmpty(e.title) ? e.url : e.title);
            page.endBlock();
            page.newLine();
        }
        page.finish();
    }

    /** Gives the download menu the style of the current scheme (option 3 marks Java files). */
    public final void applyStyle(Element element, int option) {
        element.setStyle(new TextStyle().set(4, Constants.colors[option == 3 ? 142 : 150], (byte) 17));
    }

    public final void setLastUrl(String url) {
        lastUrl = url;
    }

    public final String getLastUrl() {
        return lastUrl;
    }

    /** The search template: the setting, else the gateway's search; "%s" stands for the words. */
    public final String getSearchTemplate() {
        return StringUtils.isNotBlank(Constants.searchUrl) ? Constants.searchUrl
                : "http://" + serverHosts[0] + "/search?q=%s";
    }

    /** Shares the page: the SMS page with its name and address (the address once when the name is it). */
    public final void share(String url, String name) {
        browser.openSmsPage(null, name == null || name.equals(url) ? url : StringUtils.concat(name, " ", url), null);

    }

    /** The floating button shows the page list of the window. */
    public final void activate() {
        active = !active;
        browser.requestRepaint(2359418);
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean on) {
        active = on;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean on) {
        enabled = on;
    }

    /** Whether the pointer drags the element the floating button is attached to. */
    public final boolean isDragging() {
        return active && attached != null;
    }

    /** Adds the page to the saved pages the page-list menu offers. */
    public final void attach(Element element) {
        attached = element;
        if (element != null && element.url != null) {
            savedPages.addElement(new Object[]{StringUtils.isEmpty(element.getTitle()) ? element.url : element.getTitle(),
                    element.url, Strings.getImage(9)});
        }
    }
}

package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Vector;

/**
 * 会话. The addresses of the open windows, kept in the record store Constants.resumeStoreName
 * (one per line) from one run to the next.
 */
public final class SessionStore {

    private static SessionStore instance;

    public static SessionStore get() {
        if (instance == null) {
            instance = new SessionStore();
        }
        return instance;
    }

    /** Stores the addresses of the open windows. */
    public final void save() {
        BrowserCanvas browser = WebClient.browserCanvas;
        StringBuffer b = new StringBuffer();
        for (int i = 0; browser != null && i < browser.entries.size(); i++) {
            Element root = ((Page) browser.entries.elementAt(i)).getRootElement();
            if (root != null && root.url != null && !StringUtils.isInternalUrl(root.url)) {
                b.append(root.url).append('\n');
            }
        }
        if (b.length() == 0) {
            clear();
        } else {
            StringUtils.writeRecord(Constants.resumeStoreName, StringUtils.toBytes(b.toString()));
        }
    }

    /** The stored addresses; empty when there is no session. */
    public final Vector load() {
        Vector urls = new Vector();
        byte[] data = StringUtils.readRecord(Constants.resumeStoreName);
        if (data != null) {
            String[] lines = StringUtils.split(StringUtils.fromBytes(data), "\n");
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].length() > 0) {
                    urls.addElement(lines[i]);
                }
            }
        }
        return urls;
    }

    public final void clear() {
        StringUtils.deleteStore(Constants.resumeStoreName);
    }
}

/*
 * Keeps one shared, lazily created instance that reports the address for the address box and
 * statistics, preferring the active page's root element over the last address set.
 */
package unnamed;

/**
 * 浏览状态：在看的页面的地址，供地址框与统计取用；还没有页面时是最近请求的地址。
 */
public final class BrowserState {

    private static BrowserState instance;

    private String url;

    public static BrowserState getInstance() {
        if (instance == null) {
            instance = new BrowserState();
        }
        return instance;
    }

    public String getUrl() {
        Page page = BrowserCanvas.getInstance() == null ? null : BrowserCanvas.getInstance().getActivePage();
        // The stored url is used when there is no canvas, no active page, or a page without
        // content yet.
        return page == null || !page.hasContent() ? url : page.getRootElement().url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

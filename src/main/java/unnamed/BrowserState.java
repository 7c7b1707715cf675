package unnamed;

/**
 * 浏览状态：记下最近打开的地址，供统计取用。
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
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

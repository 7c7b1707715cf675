package unnamed;

/**
 * 无痕浏览：进入后记下状态；离开时清掉这段时间留下的 Cookie 与会话。
 */
public final class Navigator {

    private static Navigator instance;

    private boolean active;

    public static Navigator getInstance() {
        if (instance == null) {
            instance = new Navigator();
        }
        return instance;
    }

    public void enterFullscreen() {
        active = true;
    }

    public void exitFullscreen() {
        if (active) {
            reset();
            CookieStore.clear();
            SessionStore.get().clear();
        }
    }

    /** Ends the private session; deleting the cookies (u:cc) then hands the gateway those the browser holds. */
    public void reset() {
        active = false;
    }
}

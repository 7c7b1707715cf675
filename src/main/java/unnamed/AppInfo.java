package unnamed;

import cn.uc.application.app.WebClient;

/**
 * 版本信息. Whether this is a demo build (app property "MIDlet-Demo") and its share text.
 */
public final class AppInfo {

    private static AppInfo instance;
    private String demo;

    public static AppInfo get() {
        if (instance == null) {
            instance = new AppInfo();
            instance.demo = WebClient.instance.getAppProperty("MIDlet-Demo");
        }
        return instance;
    }

    public final boolean isDemo() {
        return StringUtils.isNotBlank(demo);
    }

    public final String getMessage() {
        return demo;
    }
}

package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;

/**
 * 设备和版本能力. Flags read from the device (pointer, colours, alpha levels, memory, screen
 * size), the flags setupDisplay sets, and build options: "key=value" pairs with defaults that
 * apply(String) may change. The premium flag stays off in this build.
 */
public final class AppConfig {

    private static AppConfig instance;

    /** Bits: 1 pointer device, 2 no alpha blending, 4 and 8 reduced effects. */
    private static int flags;
    private static boolean colour = true;
    private static Hashtable values = new Hashtable();

    /** Traffic counters and the last user activity. */
    public static long sentBytes;
    public static long receivedBytes;
    public static long lastActivity;
    /** Size limit (bytes) set by an "ext:fl:" link, 0 for none. */
    public static long sizeLimit;

    /** Reads the device properties once at start. */
    public static void init() {
        instance = new AppConfig();
        try {
            Display display = Display.getDisplay(WebClient.instance);
            colour = display.isColor() && display.numColors() > 256;
        } catch (Throwable t) {
        }
        byte[] counters = StringUtils.readRecord("appcfg");
        if (counters != null) {
            String[] v = StringUtils.split(StringUtils.fromBytes(counters), ",");
            sentBytes = StringUtils.parseLong(v[0]);
            receivedBytes = v.length > 1 ? StringUtils.parseLong(v[1]) : 0L;
        }
    }

    public static AppConfig get() {
        if (instance == null) {
            init();
        }
        return instance;
    }

    public final void set(int bits) {
        flags |= bits;
    }

    /** The value of key in data, a text of "key=value" lines, or null. */
    public final String getValue(String key, byte[] data) {
        if (data == null) {
            return null;
        }
        String[] lines = StringUtils.split(new String(data), "\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith(key + "=")) {
                return line.substring(key.length() + 1);
            }
        }
        return null;
    }

    /** Applies "key=value" pairs separated by ';' or new lines over the build options. */
    public final void apply(String text) {
        String[] pairs = StringUtils.split(StringUtils.replace(text, "\n", ";"), ";");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                values.put(pairs[i].substring(0, eq).trim(), pairs[i].substring(eq + 1).trim());
            }
        }
    }

    private static boolean option(String key, boolean def) {
        String v = (String) values.get(key);
        return v == null ? def : "1".equals(v) || "true".equals(v);
    }

    /** The size of a text box: the asked size, at most the device limit of 10000 characters. */
    public final int maxLength(int size) {
        return Math.max(1, Math.min(size, 10000));
    }

    public final void setLimit(long bytes) {
        sizeLimit = bytes;
    }

    /** True while free memory is below amount, so the low-memory recovery goes on. */
    public final boolean isMemoryBelow(int amount) {
        return Runtime.getRuntime().freeMemory() < amount;
    }

    public final void log(int code) {
        Event.record(2, code);
    }

    public static long getSentBytes() {
        return sentBytes;
    }

    public static long getReceivedBytes() {
        return receivedBytes;
    }

    public static void markActivity() {
        lastActivity = System.currentTimeMillis();
    }

    /** Hands freed memory back after the caches were dropped. */
    public static void collectGarbage() {
        System.gc();
    }

    /** Stores the traffic counters. */
    public static void save() {
        StringUtils.writeRecord("appcfg", StringUtils.toBytes(sentBytes + "," + receivedBytes));
    }

    public static boolean isSmartPhone() {
        return (flags & 1) != 0;
    }

    public static boolean isTintSupported() {
        return (flags & 2) == 0;
    }

    public static boolean isNightModeSupported() {
        return (flags & 4) == 0;
    }

    public static boolean isLowMemory() {
        return Runtime.getRuntime().totalMemory() < 1024 * 1024;
    }

    public static boolean needsReload() {
        return isLowMemory();
    }

    public static boolean isEditable() {
        return option("edit", false);
    }

    public static boolean isColorful() {
        return colour;
    }

    public static boolean isFullScreenSupported() {
        String p = System.getProperty("microedition.profiles");
        return p == null || p.indexOf("MIDP-1") < 0 || p.indexOf("MIDP-2") >= 0;
    }

    public static boolean isPremiumBuild() {
        return false;
    }

    public static boolean isDebugBuild() {
        return option("debug", false);
    }

    public static boolean isAdvanced() {
        return isDebugBuild();
    }

    private static int screenWidth() {
        return WebClient.browserCanvas != null ? WebClient.browserCanvas.getWidth() : 240;
    }

    public static boolean isLargeScreen() {
        return screenWidth() >= 320;
    }

    public static boolean isSmallScreen() {
        return screenWidth() < 176;
    }

    /** Touch devices have no soft keys of their own: they get native commands. */
    public static boolean usesCommands() {
        return isSmartPhone();
    }

    /** Whether the MIDlet exits when the platform asks for it before a request runs. */
    public static boolean isPlatformExitAllowed() {
        return option("pexit", true);
    }

    public static boolean isDownloadEnabled() {
        return option("dl", true);
    }

    public static boolean isJarRenamingEnabled() {
        return option("jar", false);
    }

    public static boolean isKeyMapped() {
        return option("keymap", false);
    }

    public static boolean isLargeTextEnabled() {
        return option("bigtext", true);
    }

    public static boolean isOnline() {
        return option("online", true);
    }

    public static boolean isOverlayEnabled() {
        return option("overlay", true);
    }

    public static boolean isStatsEnabled() {
        return option("stats", true);
    }

    public static boolean isStatsForced() {
        return option("statsf", false);
    }

    public static boolean isStatusBarHidden() {
        return option("nobar", false);
    }

    public static boolean isSyncEnabled() {
        return option("sync", true);
    }

    public static boolean isThemeSyncEnabled() {
        return option("tsync", false);
    }

    public static boolean isWapMode() {
        return option("wap", false);
    }

    public static boolean isWifiOnly() {
        return Constants.wifiOnly;
    }

    public static boolean useAltText() {
        return option("alt", false);
    }
}

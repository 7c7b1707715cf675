package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 设置. Every setting the settings pages and applySettings read and write, with their defaults,
 * kept in the record store "wc_set"; the history, input, link, favourite and cache lists are kept
 * in "wc_hist".
 */
public final class Constants {

    public static final String storeName = "wc_set";
    public static final String listStoreName = "wc_hist";
    /** The session store: it exists while a saved session waits to be resumed. */
    public static String resumeStoreName = "wc_session";
    /** The jar resource the start checks before anything is shown. */
    public static String startupResource = "/data";
    public static String localeCode = "zh-cn";

    // Display
    public static byte theme, themeAlt = 1, themeIndex, defaultTheme, colorScheme, fontIndex = 1,
            fontSize, zoomLevel, textStyle, imageSize, imageMode, displayModeIndex, pointerMode,
            viewMode, screenMode, orientation = 2, splitView, animations = 1, showImages = 1;
    public static boolean nightMode, fullScreen, compactLayout, scrollArrows = true;
    public static final byte fullScreenMode = 1;
    public static byte touchMode, hasSoftKeys = 1, showSideButtons = 1, scrollButtonMode = 1;
    /** The colour table of the current scheme (see rebuildColors). */
    public static int[] colors = new int[430];

    // Network and features
    public static byte pageSizeLimit = 1, cacheSize = 1, navMode = 1, connectionType, rememberLogin = 1,
            smsMode = 1, sortOrder, privacyMode = 2, extBt, volumeKey, volumeKeyAlt = 1, privateBrowsing;
    public static boolean jsEnabled = true, cookiesEnabled = true, hideImages, wifiOnly, uzFlag,
            tabsEnabled = true, ccMode, scanBeforeDownload = true, enabled = true, clearOnExit;
    /** Option bits; bit 0 and bit 1 are the switches of settings "21" and "22" (also set by ext:settings); a full reset sets bits 0, 3 and 5, and resetDefaults keeps them. */
    private static int options = 1;
    public static String startUrl = "", searchUrl = "";
    public static int defaultMessageType = 0;

    // Checks
    public static long lastAutoCheck, autoCheckInterval = 7L * 24 * 3600 * 1000,
            longAutoCheckInterval = 30L * 24 * 3600 * 1000;
    public static boolean useShortInterval;
    public static int promptCount;

    // State of this run
    public static boolean forceRefresh, versionStored, settingsChanged, cacheDirty, isLocked;
    public static int pendingAction, historyState;
    /** The checked options of the clear-data list, and their initial state. */
    public static boolean[] flags = new boolean[9];
    public static boolean[] selectedFlags = new boolean[9];

    // Lists
    public static Vector recentEntries = new Vector();
    public static Vector historyEntries = new Vector();
    public static Vector clipboard = new Vector();
    public static Vector favorites = new Vector();
    public static Vector links = new Vector();
    public static Vector cacheEntries = new Vector();
    private static Hashtable cache = new Hashtable();
    private static Storage storage;

    static {
        resetDefaults();
    }

    /** Loads the stored settings; false when there are none (first run). */
    public static boolean hasSettings() {
        byte[] data = StringUtils.readRecord(storeName);
        if (data == null) {
            return false;
        }
        try {
            read(new DataInputStream(new ByteArrayInputStream(data)));
        } catch (Exception e) {
            resetDefaults();
            return false;
        }
        loadLists();
        return true;
    }

    private static void read(DataInputStream in) throws Exception {
        byte[] b = new byte[in.readUnsignedByte()];
        in.readFully(b);
        theme = b[0]; themeAlt = b[1]; themeIndex = b[2]; colorScheme = b[3]; fontIndex = b[4];
        fontSize = b[5]; zoomLevel = b[6]; textStyle = b[7]; imageSize = b[8]; imageMode = b[9];
        displayModeIndex = b[10]; pointerMode = b[11]; viewMode = b[12]; screenMode = b[13];
        orientation = b[14]; splitView = b[15]; animations = b[16]; showImages = b[17]; touchMode = b[18];
        pageSizeLimit = b[19]; cacheSize = b[20]; navMode = b[21]; connectionType = b[22];
        rememberLogin = b[23]; smsMode = b[24]; sortOrder = b[25]; privacyMode = b[26]; extBt = b[27];
        volumeKey = b[28]; privateBrowsing = b[29]; options = b[30];
        Keypad.setMode(b[31]);
        int bits = in.readInt();
        nightMode = (bits & 1) != 0; fullScreen = (bits & 2) != 0; compactLayout = (bits & 4) != 0;
        scrollArrows = (bits & 8) != 0; jsEnabled = (bits & 16) != 0; cookiesEnabled = (bits & 32) != 0;
        hideImages = (bits & 64) != 0; wifiOnly = (bits & 128) != 0; uzFlag = (bits & 256) != 0;
        tabsEnabled = (bits & 512) != 0; scanBeforeDownload = (bits & 1024) != 0;
        clearOnExit = (bits & 2048) != 0; useShortInterval = (bits & 4096) != 0;
        for (int i = 0; i < flags.length; i++) {
            flags[i] = (bits & (8192 << i)) != 0;
        }
        startUrl = in.readUTF();
        searchUrl = in.readUTF();
        lastAutoCheck = in.readLong();
        promptCount = in.readInt();
        rebuildColors();
        StringUtils.reset();
    }

    /** Stores the settings. */
    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            byte[] b = {theme, themeAlt, themeIndex, colorScheme, fontIndex, fontSize, zoomLevel, textStyle,
                    imageSize, imageMode, displayModeIndex, pointerMode, viewMode, screenMode, orientation,
                    splitView, animations, showImages, touchMode, pageSizeLimit, cacheSize, navMode,
                    connectionType, rememberLogin, smsMode, sortOrder, privacyMode, extBt, volumeKey,
                    privateBrowsing, (byte) options, Keypad.getMode()};
            out.writeByte(b.length);
            out.write(b);
            boolean[] bits = {nightMode, fullScreen, compactLayout, scrollArrows, jsEnabled, cookiesEnabled,
                    hideImages, wifiOnly, uzFlag, tabsEnabled, scanBeforeDownload, clearOnExit, useShortInterval};
            int v = 0;
            for (int i = 0; i < bits.length; i++) {
                v |= bits[i] ? 1 << i : 0;
            }
            for (int i = 0; i < flags.length; i++) {
                v |= flags[i] ? 8192 << i : 0;
            }
            out.writeInt(v);
            out.writeUTF(startUrl);
            out.writeUTF(searchUrl);
            out.writeLong(lastAutoCheck);
            out.writeInt(promptCount);
            StringUtils.writeRecord(storeName, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /** The default value of every setting. */
    public static void resetDefaults() {
        theme = themeIndex = defaultTheme = colorScheme = fontSize = zoomLevel = textStyle = 0;
        imageSize = displayModeIndex = pointerMode = viewMode = screenMode = splitView = 0;
        themeAlt = fontIndex = animations = showImages = pageSizeLimit = cacheSize = navMode = 1;
        rememberLogin = smsMode = volumeKeyAlt = 1;
        orientation = privacyMode = imageMode = 2;
        connectionType = sortOrder = extBt = volumeKey = privateBrowsing = touchMode = 0;
        nightMode = fullScreen = compactLayout = hideImages = wifiOnly = uzFlag = clearOnExit = false;
        scrollArrows = jsEnabled = cookiesEnabled = tabsEnabled = scanBeforeDownload = true;
        Keypad.setMode(0);
        startUrl = "";
        searchUrl = "";
        for (int i = 0; i < flags.length; i++) {
            flags[i] = i < 3;
        }
        rebuildColors();
    }

    /** Clears the counters and check times of a full reset. */
    public static void resetCounters() {
        promptCount = 0;
        lastAutoCheck = 0L;
        useShortInterval = false;
        AppConfig.sentBytes = AppConfig.receivedBytes = 0L;
    }

    /** The state of this run that a clear or a re-layout drops. */
    public static void reset() {
        pendingAction = 0;
        historyState = 0;
        settingsChanged = false;
    }

    /** Unlocks the input after the keypad was cancelled. */
    public static void resetInput() {
        isLocked = false;
        historyState = 0;
    }

    /**
     * Fills the colour table of the current scheme, theme, skin and night mode: entries below 100
     * are text and line colours, 100 to 299 backgrounds, 300 and above bar and button colours. The
     * theme (Classic, Blue, Green, Dark, Rose) names the bar colour, Classic keeping the scheme's;
     * the skin in use (themeIndex, Themes 1-3) shades it: 0 as it is, 1 darker, 2 lighter.
     */
    public static void rebuildColors() {
        int[][] schemes = {{0x000000, 0xFFFFFF, 0x3B6FB6}, {0x202020, 0xF4F0E6, 0x6A8E3A},
                {0x101010, 0xEAF2FF, 0x9A3B3B}};
        int[] s = schemes[colorScheme >= 0 && colorScheme < schemes.length ? colorScheme : 0];
        int[] themes = {s[2], 0x1E5AD2, 0x2E8B3A, 0x505050, 0xC8507E};
        int named = themes[theme > 0 && theme < themes.length ? theme : 0];
        int bar = StringUtils.blendColor(named, new int[]{0, 0x70000000, 0x70FFFFFF}[themeIndex > 0 && themeIndex < 3 ? themeIndex : 0]) & 0xFFFFFF;
        int fg = nightMode ? 0xC0C0C0 : s[0];
        int bg = nightMode ? 0x202020 : s[1];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = i < 100 ? fg : i < 300 ? bg : bar;
        }
        colors[142] = colors[150] = named;
        colors[195] = fg;
        colors[324] = colors[428] = bg;
        // The window tabs (BrowserCanvas.paintTab) fill from style to style+7, frame at style+10, text at
        // style+11: 79 the shown window of the focused strip, 93 the shown one, 107 the others, 119 closed ones.
        int[][] tabs = {{79, bar, 0xFFFFFF}, {93, bg, fg}, {107, 0xD0D0D0, 0}, {119, 0xA0A0A0, 0x505050}};
        for (int t = 0; t < tabs.length; t++) {
            for (int i = 0; i < 8; i++) {
                colors[tabs[t][0] + i] = tabs[t][1];
            }
            colors[tabs[t][0] + 10] = 0x808080;
            colors[tabs[t][0] + 11] = tabs[t][2];
        }
    }

    /** Rebuilds the colours for a scheme change; value is the default theme, the user's theme stays. */
    public static void setTheme(byte value) {
        defaultTheme = value;
        rebuildColors();
    }

    public static void setImageSize(byte value) {
        imageSize = value;
    }

    public static void setOption(int bit) {
        options |= 1 << bit;
    }

    public static void clearOption(int bit) {
        options &= ~(1 << bit);
    }

    public static boolean hasOption(int bit) {
        return (options & 1 << bit) != 0;
    }

    /** Whether pages load and draw their images: Load images and Show images on, Image quality above No images. */
    public static boolean isImagesShown() {
        return !hideImages && showImages == 1 && imageMode > 0;
    }

    /** Whether the private-mode label is shown. */
    public static boolean isPrivateBrowsing() {
        return privateBrowsing == 1;
    }

    public static boolean isAnimationOn() {
        return animations == 1;
    }

    public static int getThemeIndex() {
        return themeIndex;
    }

    public static Hashtable getCache() {
        return cache;
    }

    public static Storage getStorage() {
        if (storage == null) {
            storage = new Storage(storeName);
        }
        return storage;
    }

    public static void clearHistory() {
        recentEntries.removeAllElements();
        historyEntries.removeAllElements();
        flushHistory();
    }

    public static void clearBookmarks() {
        Settings.get().items.removeAllElements();
        Settings.get().setDirty(true);
        Settings.get().save();
        flushHistory();
    }

    /** The list of favourites for the pick list of an input box. */
    public static ItemList createFavoritesList() {
        ItemList list = new ItemList(Strings.get(1));
        for (int i = 0; i < favorites.size(); i++) {
            list.append((String) favorites.elementAt(i), null);
        }
        return list;
    }

    /** The lines of the start-address page. */
    public static String[] startUrlPage() {
        return new String[]{Strings.get(504), StringUtils.isEmpty(startUrl) ? Strings.get(248) : startUrl};
    }

    /** The lines of the visited-pages page, newest first. */
    public static String[] entriesPage() {
        String[] lines = new String[recentEntries.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = ((Entry) recentEntries.elementAt(lines.length - 1 - i)).title;
        }
        return lines;
    }

    /** Stores the visited pages, input history, clipboard and favourites. */
    public static void flushHistory() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(recentEntries.size());
            for (int i = 0; i < recentEntries.size(); i++) {
                Entry e = (Entry) recentEntries.elementAt(i);
                out.writeUTF(e.title == null ? "" : e.title);
                out.writeUTF(e.url == null ? "" : e.url);
                out.writeByte(e.type);
            }
            Vector[] lists = {historyEntries, clipboard, favorites, links};
            for (int l = 0; l < lists.length; l++) {
                out.writeInt(lists[l].size());
                for (int i = 0; i < lists[l].size(); i++) {
                    out.writeUTF((String) lists[l].elementAt(i));
                }
            }
            StringUtils.writeRecord(listStoreName, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    private static void loadLists() {
        byte[] data = StringUtils.readRecord(listStoreName);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            recentEntries.removeAllElements();
            for (int n = in.readInt(); n > 0; n--) {
                Entry e = new Entry();
                e.title = in.readUTF();
                e.url = in.readUTF();
                e.type = in.readByte();
                recentEntries.addElement(e);
            }
            Vector[] lists = {historyEntries, clipboard, favorites, links};
            for (int l = 0; l < lists.length; l++) {
                lists[l].removeAllElements();
                for (int n = in.readInt(); n > 0; n--) {
                    lists[l].addElement(in.readUTF());
                }
            }
        } catch (Exception e) {
        }
    }

    /** Stores the cached page addresses. */
    public static void flushCache() {
        StringBuffer urls = new StringBuffer();
        for (int i = 0; i < cacheEntries.size(); i++) {
            if (cacheEntries.elementAt(i) instanceof String) {
                urls.append((String) cacheEntries.elementAt(i)).append('\n');
            }
        }
        StringUtils.writeRecord("wc_cacheurls", StringUtils.toBytes(urls.toString()));
        cacheDirty = false;
    }
}

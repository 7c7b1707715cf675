package unnamed;

/**
 * 运行模式. The compact mode (reading mode or a small screen) leaves out hints and overlays;
 * animations follow the setting.
 */
public final class ApplicationMode {

    public static boolean isCompact() {
        return Constants.viewMode == 1 || AppConfig.isSmallScreen();
    }

    public static boolean isAnimated() {
        return Constants.animations == 1 && !AppConfig.isLowMemory();
    }
}

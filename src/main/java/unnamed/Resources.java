package unnamed;

/**
 * 皮肤资源. Loads the icons of the start page and the settings pages before the browser
 * canvas is built, so the first screens draw without waiting for the jar.
 */
public final class Resources {

    private static final int[] ICONS = {9, 10, 36, 54, 77};

    public static void load() {
        for (int i = 0; i < ICONS.length; i++) {
            Strings.getImage(ICONS[i]);
        }
    }
}

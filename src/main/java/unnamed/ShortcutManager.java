/*
 * A lazily created singleton whose only job is to drop the stored key changes, so the default keys
 * apply again.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * 快捷键：用户改过的快捷键存于记录库 "shortcut"；reset() 删去它，恢复默认按键。
 */
public final class ShortcutManager {

    private static final String STORE = "shortcut";

    private static ShortcutManager instance;

    public static ShortcutManager getInstance() {
        if (instance == null) {
            instance = new ShortcutManager();
        }
        return instance;
    }

    public void reset() {
        try {
            // A missing or still-open store makes the delete throw; the exception is swallowed, so
            // reset never fails.
            RecordStore.deleteRecordStore(STORE);
        } catch (Exception e) {
        }
    }
}

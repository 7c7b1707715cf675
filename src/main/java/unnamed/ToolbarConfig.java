/*
 * Tells whether the command bar stays fully shown, answering true only when Constants.hasSoftKeys
 * is zero.
 */
package unnamed;

/**
 * 工具栏设置：没有软键的设备上命令栏总是完整显示。
 */
public final class ToolbarConfig
{
    public static boolean isAlwaysShown()
    {
        // Any nonzero hasSoftKeys value, not just one, makes this false.
        return Constants.hasSoftKeys == 0;
    }
}

/*
 * A native implicit List that keeps the first command added to it, so a caller can use that
 * command for a row selection; later commands are added to the list but not kept.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

/**
 * 原生列表（收藏、历史、剪贴板）：选中一行时画布以第一个加入的命令代替空的选择命令。
 */
public class ItemList extends List
{
    public int displayType = List.IMPLICIT;
    public Command command = null;

    public ItemList(String title)
    {
        super(title, List.IMPLICIT);
    }

    public void addCommand(Command c)
    {
        super.addCommand(c);
        if (command == null)
        {
            command = c;
        }
    }
}

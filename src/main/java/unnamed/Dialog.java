/*
 * A Command that also carries a numeric action id and an optional argument; a null label becomes
 * empty, and the short constructor uses SCREEN type at priority 1.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * 带动作编号的命令：软键或原生界面上的命令，选中后以 id（及可选参数 arg）交给 handleAction。
 */
public class Dialog extends Command
{
    public short id;
    public Object arg;

    public Dialog(String label, short id)
    {
        this(label, id, Command.SCREEN, 1);
    }

    public Dialog(String label, short id, int type, int priority)
    {
        super(label == null ? "" : label, type, priority);
        this.id = id;
    }

    public Dialog(String label, short id, Object arg)
    {
        this(label, id);
        this.arg = arg;
    }
}

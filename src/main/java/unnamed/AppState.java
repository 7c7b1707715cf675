package unnamed;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.Canvas;

/**
 * 自由复制：选取当前页的一段文字。开启后方向键移动选区末端（左右一字，上下一行），
 * 确认键先定起点、再复制并结束；左软键复制（动作 94），右软键退出（动作 89）。
 */
public final class AppState {

    /** Characters a direction key up or down moves over. */
    private static final int LINE = 20;

    private static AppState instance;

    /** Characters of the selection that the clipboard limit does not count. */
    public int limit;

    public Dialog leftKey;

    public Dialog rightKey;

    private boolean active;

    private boolean anchored;

    private String text = "";

    private int start;

    private int end;

    public static AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    public boolean isActive() {
        return active;
    }

    /** Starts the selection on the active page's text, or ends it. */
    public void toggle() {
        active = !active;
        if (active) {
            // The page's text: its text and link nodes, a break as a line end.
            Element el = WebClient.browserCanvas.getActivePage().getRootElement();
            StringBuffer b = new StringBuffer();
            for (int i = 0; el != null && i < el.blockData.size(); i++) {
                Entry e = (Entry) el.blockData.elementAt(i);
                if (e.type == Element.BREAK) {
                    b.append('\n');
                } else if (e.title != null && e.type != Element.INPUT) {
                    b.append(e.title);
                }
            }
            text = b.toString();
            start = end = 0;
            anchored = false;
            leftKey = new Dialog(Strings.get(294), (short) 94);
            rightKey = new Dialog(Strings.get(324), (short) 89);
        }
    }

    /** The selected text. */
    public String getText() {
        int a = Math.min(start, end);
        int b = Math.min(Math.max(start, end) + 1, text.length());
        return a < b ? text.substring(a, b) : "";
    }

    /** Takes the keys while the selection is on; state 0 is a press, 1 a repeat, 2 a release. */
    public boolean dispatch(Page page, int state, int key) {
        if (!active) {
            return false;
        }
        if (state == 2) {
            return true;
        }
        int step = 0;
        switch (key) {
            case Canvas.UP:
                step = -LINE;
                break;
            case Canvas.DOWN:
                step = LINE;
                break;
            case Canvas.LEFT:
                step = -1;
                break;
            case Canvas.RIGHT:
                step = 1;
                break;
            case Canvas.FIRE:
                if (!anchored) {
                    anchored = true;
                    start = end;
                } else {
                    WebClient.browserCanvas.performClipboardAction(4);
                    toggle();
                }
                return true;
            case -8:
                toggle();
                return true;
            default:
                return true;
        }
        end = Math.max(0, Math.min(text.length() - 1, end + step));
        if (!anchored) {
            start = end;
        }
        return true;
    }
}

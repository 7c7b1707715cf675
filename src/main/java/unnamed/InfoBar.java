/*
 * An input bar tied to one element. apply either confirms the given text at once or opens the
 * inline editor, whose text and keys come back through setText, handleKey, finish and dispose.
 * finish trims the text, tears the bar down, and opens the input only on confirm with non-empty
 * text. render draws a white strip just above the status bar, or at the screen bottom without one,
 * and only while active.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.Canvas;

/**
 * 页面上的输入条：在行内编辑器（模式 1）里输入地址或关键词，确定后打开它。
 * 画在命令栏上方；finish(1) 确定，finish(-1) 取消。
 */
public class InfoBar
{
    private Element element;
    private String text = "";
    private boolean active = false;

    public InfoBar(Element element)
    {
        this.element = element;
    }

    /** enabled 为假时不显示；text 不为空时填入并确定。 */
    public final void apply(boolean enabled, String text)
    {
        active = enabled;
        if (!enabled)
        {
            dispose();
            return;
        }
        if (text != null)
        {
            setText(text);
            // Given text is confirmed with no editing step.
            finish((byte) 1);
            return;
        }
        // 打开行内编辑器（模式 1）：输入经画布 handleEvent 交回 setText / finish / dispose
        NetworkChecker.getInstance().request((byte) 1, this.text, 4, 1024, false);
    }

    public final void setText(String text)
    {
        this.text = text == null ? "" : text;
        WebClient.browserCanvas.requestRepaint(2359418);
    }

    public final void finish(byte result)
    {
        // Read before dispose, which clears text.
        String input = text.trim();
        dispose();
        if (result == 1 && input.length() > 0)
        {
            WebClient.browserCanvas.displayUrl(input);
        }
    }

    public final void dispose()
    {
        active = false;
        text = "";
        BrowserCanvas canvas = WebClient.browserCanvas;
        // Only unhooks itself when it is still the canvas's current bar.
        if (canvas.infoBar == this)
        {
            canvas.infoBar = null;
        }
        if (element != null)
        {
            element.changeCount++;
        }
        canvas.requestRepaint(2359418);
    }

    /** 行内编辑器转来的键：确定键确定，右软键取消。 */
    public final void handleKey(int key)
    {
        if (key == Canvas.FIRE || KeyCodes.isLeftSoftKey(key))
        {
            finish((byte) 1);
        }
        else if (KeyCodes.isRightSoftKey(key))
        {
            finish((byte) -1);
        }
    }

    public final void render(Graphics2 g)
    {
        if (!active)
        {
            return;
        }
        BrowserCanvas canvas = WebClient.browserCanvas;
        int font = BrowserCanvas.layoutMode;
        // Bar height is the layout font height plus 8, leaving about 4 pixels above and below the
        // text.
        int h = StringUtils.fontHeight(font) + 8;
        int w = canvas.getWidth();
        int y = (canvas.statusBar != null ? canvas.statusBar.getTop() : canvas.getHeight()) - h;
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.fillRect(0, y, w, h);
        g.setColor(0x4A6E9A);
        g.drawLine(0, y, w, y);
        // A 2-pixel accent bar at the left, inset 3 pixels top and bottom.
        g.fillRect(2, y + 3, 2, h - 6);
        g.setColor(0x202020);
        g.drawString(text, 6, y + 4);
    }
}

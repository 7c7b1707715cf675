/*
 * Builds "index/total title" for the active window, with the index counted from 1, and shows it
 * through the canvas overlay; the title is left out when the page or its title is missing or
 * empty.
 */
package unnamed;

import cn.uc.application.app.WebClient;

/**
 * 切换窗口时的提示：在提示框里显示“序号/总数 标题”。
 */
public final class HintManager
{
    public static void showHint()
    {
        BrowserCanvas canvas = WebClient.browserCanvas;
        Page page = canvas.getActivePage();
        String title = page == null ? null : page.getTitle();
        StringBuffer text = new StringBuffer().append(canvas.currentIndex + 1).append('/').append(canvas.entries.size());
        if (title != null && title.length() > 0)
        {
            text.append(' ').append(title);
        }
        canvas.showOverlay(text.toString());
    }
}

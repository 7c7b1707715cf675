/*
 * A timer task that calls back into the canvas when it fires. Its kind decides whether it hides
 * the overlay or asks for a repaint.
 */
package unnamed;

import java.util.TimerTask;

/**
 * 画布的定时任务：kind 1 为提示框（toast）到时自动收起。
 */
public class CanvasTask extends TimerTask
{
    private int kind;
    private BrowserCanvas canvas;

    public CanvasTask(int kind, BrowserCanvas canvas)
    {
        this.kind = kind;
        this.canvas = canvas;
    }

    public void run()
    {
        switch (kind)
        {
        case 1:
            canvas.hideOverlay();
            break;
        default:
            // Every other kind only asks for a repaint, with the same argument that
            // Config.activate passes.
            canvas.requestRepaint(2359418);
            break;
        }
    }
}

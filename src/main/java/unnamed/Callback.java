package unnamed;

/**
 * 画布回调：页面、工具栏与列表把事件交回浏览器画布（BrowserCanvas 实现）。
 */
public interface Callback {
    /** 触屏按钮事件：0 按下，2 松开（Action/Button 调用）。 */
    boolean handleItemAction(Action action, int event);

    /** 触屏层的取消事件：0 取消按下（停止自动重复）。 */
    void handleSoftKeyAction(int event);
}

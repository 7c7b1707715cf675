package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * S2 pause and resume, S3 exit behind its prompt.
 */
public class LifeCycleTest {
    @Test
    public void pauseAndResumeComeBackToTheCanvas() throws Exception {
        Emulator.start();
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Emulator.settle();
        assertSame(WebClient.browserCanvas, Emulator.current());
    }

    @Test
    public void backWithNoHistoryAsksThenExits() throws Exception {
        Emulator.start();
        BrowserCanvas canvas = WebClient.browserCanvas;
        Emulator.key(Emulator.SOFT_RIGHT);
        System.out.println("after back: stack=" + canvas.pageHistory.size() + " bar=" + canvas.statusBar);
        assertEquals("ext:msg", ((Page) canvas.pageHistory.peek()).getRootElement().getUrl());
        Emulator.key(Emulator.SOFT_LEFT);
        System.out.println("after ok: current=" + Emulator.current());
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !(Emulator.current() instanceof BrowserCanvas);
            }
        }, 5000);
    }
}

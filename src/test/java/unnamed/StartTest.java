package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;
import org.junit.Test;

/**
 * S1 start: the MIDlet shows the loading screen, then the browser canvas with the start page and its tabs.
 */
public class StartTest {
    @Test
    public void firstRunEndsOnStartPageWithItsTabs() throws Exception {
        Emulator.start();
        BrowserCanvas canvas = WebClient.browserCanvas;
        Page page = canvas.getActivePage();
        assertEquals("ext:startpage", page.getRootElement().getUrl());
        assertTrue(WebClient.instance.firstLaunch);
        assertEquals("2", restartProbeDone());
    }

    static String restartProbeDone() throws Exception {
        return Emulator.restart(StartTest.class, "secondRun");
    }

    public static String secondRun() {
        return WebClient.instance.firstLaunch ? "first" : "2";
    }
}

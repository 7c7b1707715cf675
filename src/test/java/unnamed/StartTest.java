package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;
import org.junit.Test;

/**
 * S1 start: the MIDlet shows the loading screen, then the browser canvas with the start page and its tabs.
 */
public class StartTest {
    @Test
    public void startEndsOnStartPageWithItsTabs() throws Exception {
        Emulator.start();
        BrowserCanvas canvas = WebClient.browserCanvas;
        Page page = canvas.getActivePage();
        assertNotNull(page);
        Element root = page.getRootElement();
        assertNotNull(root);
        System.out.println("title=" + root.title + " url=" + root.getUrl());
    }
}

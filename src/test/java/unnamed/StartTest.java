package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;
import org.junit.Test;

/**
 * S1 start: the loading screen, then the browser canvas with the start page, its three tabs and the
 * Menu soft key; a second run starts on the saved settings.
 */
public class StartTest {
    @Test
    public void firstAndSecondRunEndOnTheStartPage() throws Exception {
        Emulator.start();
        assertTrue(WebClient.instance.firstLaunch);
        assertEquals(0, Emulator.loadingKind);
        assertEquals("ext:startpage|ext:lp:lp_navi ext:lp:lp_favor ext:lp:lp_dw_manager |Menu", shown());
        assertEquals("false:ext:startpage|ext:lp:lp_navi ext:lp:lp_favor ext:lp:lp_dw_manager |Menu",
            Emulator.restart(StartTest.class, "secondRun"));
    }

    public static String secondRun() {
        return WebClient.instance.firstLaunch + ":" + shown();
    }

    /** The start page's address, its tabs in order and the left soft key's label. */
    static String shown() {
        BrowserCanvas canvas = WebClient.browserCanvas;
        Element root = canvas.getActivePage().getRootElement();
        StringBuffer tabs = new StringBuffer();
        for (int i = 0; i < root.tabs.size(); i++) {
            tabs.append(((Object[]) root.tabs.elementAt(i))[0]).append(' ');
        }
        return root.getUrl() + "|" + tabs + "|" + canvas.getCommandSlot(1).getLabel();
    }
}

package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.impl.ui.CommandManager;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FavouritesTest {
    static String base;
    static final Vector seen = new Vector();
    static BrowserCanvas canvas;

    @BeforeClass
    public static void setUp() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                String p = x.getRequestURI().getPath().substring(1);
                seen.addElement(p);
                byte[] out = ("<html><head><title>Page " + p + "</title></head></html>").getBytes("UTF-8");
                x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                x.sendResponseHeaders(200, out.length);
                OutputStream o = x.getResponseBody();
                o.write(out);
                o.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Emulator.start();
        canvas = WebClient.browserCanvas;
    }

    /** Setup only (P1 is another job): opens url in the current window. */
    static void open(String url) throws Exception {
        String p = url.substring(url.lastIndexOf('/') + 1);
        Element e = Element.parse("Page " + p, ("<html><head><title>Page " + p + "</title></head><body>"
            + "<a href=\"ext:add_favorite\">add</a></body></html>").getBytes("UTF-8"));
        e.setUrl(url);
        canvas.getActivePage().setSource(e);
    }

    /** The context menu of the focused item (root menu, action 102), then its item id. */
    static void itemMenu(int id) throws Exception {
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.pick(102);
        Emulator.pick(id);
    }

    static void waitCanvas() throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() == canvas;
            }
        }, 10000);
    }

    /** Opens a page, follows its "ext:add_favorite" link and takes the form's OK soft key. */
    static void addFavourite(String name) throws Exception {
        open(base + name);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        assertTrue(canvas.getActivePage().controller instanceof FavoStore);
        Emulator.key(Emulator.SOFT_LEFT);
        waitCanvas();
    }

    static String[] item(int i) {
        return (String[]) Settings.get().items.elementAt(i);
    }

    /** Probe of the restart: the favourites the new run reads. */
    public static Object favourites() {
        return Constants.favorites + " " + Settings.get().items.size();
    }

    /** B1: "ext:add_favorite" fills the form with the page; OK adds it to the favourites tab (menu item 4), kept after a restart. */
    @Test
    public void b1AddFavourite() throws Exception {
        open(base + "one");
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertNull(canvas.getActivePage().controller);
        assertEquals(0, Settings.get().items.size());
        addFavourite("one");
        assertEquals("Page one", item(0)[0]);
        assertEquals("[" + base + "one]", Constants.favorites.toString());
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.pick(4);
        Element start = canvas.getActivePage().getRootElement();
        assertEquals("ext:startpage", start.getUrl());
        Element tab = (Element) ((Object[]) start.tabs.elementAt(start.position))[2];
        assertEquals("ext:lp:lp_favor", tab.getUrl());
        assertEquals(1, tab.items.size());
        assertEquals("[" + base + "one] 1", Emulator.restart(FavouritesTest.class, "favourites"));
    }

    /** Moves the focus of the favourites tab start to item i. */
    static void focus(Element start, int i) throws Exception {
        for (int k = 0; k < 8 && Settings.indexOf(start) != i; k++) {
            Emulator.key(Settings.indexOf(start) > i ? Emulator.UP : Emulator.DOWN);
        }
        assertEquals(i, Settings.indexOf(start));
    }

    /**
     * B2: on the favourites tab the focused item is marked (it goes up to the top), unmarked (down below the
     * marked ones), renamed, moved and deleted (actions 83-87), opens in a background window (82) and opens;
     * the order holds after a restart.
     */
    @Test
    public void b2ItemActions() throws Exception {
        addFavourite("two");
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.pick(4);
        int n = Settings.get().items.size();
        Element start = canvas.getActivePage().getRootElement();
        focus(start, n - 1);
        itemMenu(84);
        assertEquals("Page two", item(0)[0]);
        assertEquals("1", item(0)[2]);
        focus(start, 1);
        itemMenu(84);
        assertEquals("Page one 1 Page two 1", item(0)[0] + " " + item(0)[2] + " " + item(1)[0] + " " + item(1)[2]);
        focus(start, 0);
        itemMenu(83);
        assertEquals("Page two 1 Page one 0", item(0)[0] + " " + item(0)[2] + " " + item(1)[0] + " " + item(1)[2]);
        assertEquals(Constants.favorites + " " + n, Emulator.restart(FavouritesTest.class, "favourites"));
        int windows = canvas.entries.size();
        Page shown = canvas.getActivePage();
        focus(start, 1);
        seen.removeAllElements();
        itemMenu(82);
        waitSeen("one");
        assertEquals(windows + 1, canvas.entries.size());
        assertSame(shown, canvas.getActivePage());
        focus(start, n - 1);
        itemMenu(87);
        TextBox box = (TextBox) waitScreen(TextBox.class);
        box.setString("Renamed");
        Emulator.command(command(box, -1));
        waitCanvas();
        assertEquals("Renamed", item(n - 1)[0]);
        Emulator.key(Emulator.UP);
        int up = Settings.indexOf(start);
        String moved = item(up)[0];
        // 85 (move down) is in the menu of fixed (type 2) items only
        item(up)[2] = "2";
        itemMenu(85);
        assertEquals(moved, item(up + 1)[0]);
        assertEquals("Renamed", item(up)[0]);
        item(up + 1)[2] = "0";
        itemMenu(86);
        assertEquals(moved, item(n - 2)[0]);
        assertEquals(n - 1, Settings.get().items.size());
        assertEquals(n - 1, Constants.favorites.size());
        Emulator.key(Emulator.FIRE);
        waitUrl(base + "two");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !canvas.getActivePage().isLoading();
            }
        }, 10000);
    }

    /**
     * The right soft key of a web page's focused input field (Dialog -84) adds the page to favourites; on that
     * form, whose field has the focus, the right soft key stays its Back.
     */
    @Test
    public void b3InputFieldKeyAddsThePage() throws Exception {
        Element form = Element.parse("Form", "<form action=\"f\"><input type=\"text\" name=\"q\"/></form>".getBytes("UTF-8"));
        form.setUrl(base + "form");
        canvas.getActivePage().setSource(form);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertTrue(canvas.getActivePage().controller instanceof FavoStore);
        assertEquals(base + "form", canvas.getActivePage().getRootElement().getFields()[1][1]);
        int n = Settings.get().items.size();
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertNull(canvas.getActivePage().controller);
        assertEquals(n, Settings.get().items.size());
    }

    static void waitUrl(final String url) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                Page p = canvas.getActivePage();
                return p != null && p.getRootElement() != null && url.equals(p.getRootElement().getUrl());
            }
        }, 10000);
    }

    static void waitSeen(final String path) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return seen.contains(path);
            }
        }, 10000);
    }

    static Displayable waitScreen(final Class c) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return c.isInstance(Emulator.current());
            }
        }, 5000);
        return Emulator.current();
    }

    /** The command of d: the Dialog with action id, or for id -1 the one of type OK. */
    static Command command(Displayable d, int id) throws Exception {
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector v = (Vector) m.invoke(d);
        for (int i = 0; i < v.size(); i++) {
            Command c = (Command) v.elementAt(i);
            if (c instanceof Dialog ? ((Dialog) c).id == id : id == -1 && c.getCommandType() == Command.OK) {
                return c;
            }
        }
        throw new AssertionError("no command " + id);
    }

    /** Takes c from the emulator's command menu, the Menu soft key of a screen with more commands than soft keys. */
    static void menuCommand(Command c) throws Exception {
        CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() instanceof List && "Menu".equals(Emulator.current().getTitle());
            }
        }, 5000);
        List menu = (List) Emulator.current();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(c.getLabel())) {
                menu.setSelectedIndex(i, true);
            }
        }
        Emulator.display().commandAction(List.SELECT_COMMAND, menu);
        Emulator.settle();
    }

    /** Open > Type address: the address editor, its text deleted and text typed. */
    static void typeAddress(String text) throws Exception {
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.pick(2);
        while (NetworkChecker.getInstance().readInput().length() > 0) {
            Emulator.key(-8);
        }
        for (int i = 0; i < text.length(); i++) {
            Emulator.key(text.charAt(i));
        }
    }

    /** The editor's middle soft key, tapped on the command bar, opens the phone's input box. */
    static TextBox inputBox() throws Exception {
        int x = canvas.getWidth() / 2, y = canvas.statusBar.getTop() + canvas.statusBar.getHeight() / 2;
        Emulator.display().pointerPressed(x, y);
        Emulator.display().pointerReleased(x, y);
        return (TextBox) waitScreen(TextBox.class);
    }

    /**
     * B4 and H2: addresses opened from the address editor are kept as input history, newest first, and typed
     * again show as suggestions. In the editor's phone input box the command menu's pick (pickAddressCommand) lists the
     * favourites (Dialog 700): Cancel goes back to the box, OK puts the address in it, and the box's OK opens
     * and keeps it; in the search box (mode 3, which no item opens) it lists the input history (Dialog 900).
     */
    @Test
    public void b4PickFavouriteAndH2InputHistory() throws Exception {
        Settings.get().items.addElement(new String[]{"fav", base + "fav", "0"});
        Settings.get().setDirty(true);
        Settings.get().save();
        typeAddress(base + "typed");
        Emulator.key(Emulator.SOFT_LEFT);
        waitSeen("typed");
        assertEquals(base + "typed", Constants.historyEntries.elementAt(0));
        typeAddress("typ");
        Emulator.key(Emulator.DOWN);
        assertEquals(base + "typed", Stats.getInstance().selected);
        TextBox box = inputBox();
        menuCommand(canvas.pickAddressCommand);
        List list = (List) waitScreen(List.class);
        Emulator.command(command(list, 603));
        assertSame(box, Emulator.current());
        menuCommand(canvas.pickAddressCommand);
        list = (List) waitScreen(List.class);
        list.setSelectedIndex(Constants.favorites.indexOf(base + "fav"), true);
        Emulator.command(command(list, 700));
        assertSame(box, Emulator.current());
        assertEquals(base + "fav", box.getString());
        Emulator.command(canvas.inputOkCommand);
        waitSeen("fav");
        assertEquals("[" + base + "fav, " + base + "typed]", Constants.historyEntries.toString());
        typeAddress("");
        box = inputBox();
        NetworkChecker.getInstance().mode = 3;
        menuCommand(canvas.pickAddressCommand);
        list = (List) waitScreen(List.class);
        Emulator.command(command(list, 900));
        assertSame(box, Emulator.current());
        assertEquals(base + "fav", box.getString());
        Emulator.command(canvas.closeBoxCommand);
        waitCanvas();
        Emulator.key(Emulator.SOFT_RIGHT);
        assertFalse(NetworkChecker.isActive());
    }

    /** W3: a start-page link (Navigation tab, History) opens in a new window from its context menu (28). */
    @Test
    public void b5StartPageLinkInNewWindow() throws Exception {
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.pick(4);
        Emulator.key(Emulator.LEFT);
        Element start = canvas.getActivePage().getRootElement();
        assertEquals(0, start.position);
        int windows = canvas.entries.size();
        Emulator.key(Emulator.DOWN);
        itemMenu(28);
        waitUrl("ext:lp:lp_history");
        assertEquals(windows + 1, canvas.entries.size());
        // Back of a new window with no history closes it
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(windows, canvas.entries.size());
    }

    /** H1: the history page (root menu) lists the visited pages, newest first, and opens one. */
    @Test
    public void h1HistoryPage() throws Exception {
        Element visited = Element.create();
        visited.setUrl(base + "h1");
        visited.setTitle("Page h1");
        BrowserCanvas.recordHistory(visited, null);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.pick(8);
        waitUrl("ext:lp:lp_history");
        Element page = canvas.getActivePage().getRootElement();
        for (int i = 0; i < 8 && !(base + "h1").equals(Entry.decode(page.getFocusedRecord(), Element.defaultEncoding, 0)); i++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
        waitSeen("h1");
    }

    /** H3 and H5: the clear-data list (link "ext:clear_data") clears each chosen store and says s96; 48 and 47 clear the cache. */
    @Test
    public void h3ClearPrivateDataAndCache() throws Exception {
        Settings.get().items.addElement(new String[]{"kept", base + "k", "1"});
        Settings.get().items.addElement(new String[]{"gone", base + "g", "0"});
        Constants.historyEntries.addElement("typed");
        Constants.cacheEntries.addElement("c");
        canvas.getActivePage().setSource(Element.parse("Clear", "<a href=\"ext:clear_data\">clear</a>".getBytes("UTF-8")));
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        List list = (List) waitScreen(List.class);
        assertEquals(9, list.size());
        for (int i = 0; i < 9; i++) {
            list.setSelectedIndex(i, i == 1 || i == 2 || i == 7);
        }
        Emulator.command(canvas.clearDataOkCommand);
        Alert done = (Alert) waitScreen(Alert.class);
        assertEquals(Strings.get(96), done.getString());
        assertEquals(0, Constants.historyEntries.size());
        assertEquals(0, Constants.cacheEntries.size());
        assertEquals("[" + base + "k]", Constants.favorites.toString());
        // the bookmarks option clears the marked ones too
        Constants.selectedFlags = new boolean[9];
        Constants.selectedFlags[6] = true;
        canvas.applyResetOptions(Constants.selectedFlags);
        assertEquals(0, Settings.get().items.size());
        waitCanvas();
        Constants.cacheEntries.addElement("c");
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.pick(48);
        assertEquals(0, Constants.cacheEntries.size());
        Constants.cacheEntries.addElement("c");
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.pick(47);
        assertEquals(0, Constants.cacheEntries.size());
        assertEquals(Strings.get(96), ((Alert) waitScreen(Alert.class)).getString());
        waitCanvas();
    }

    /** Probe of the restart after the exit prompt. */
    public static Object history() {
        String urls = "";
        for (int i = 0; i < Constants.recentEntries.size(); i++) {
            urls += " " + ((Entry) Constants.recentEntries.elementAt(i)).url;
        }
        return Constants.clearOnExit + " " + (urls.indexOf("h4") >= 0 || urls.indexOf("h1") >= 0);
    }

    /** Restart probe, H4 in private mode: the prompt's private-browsing box, checked, is kept. */
    public static Object privateExit() throws Exception {
        try {
            return exitPrivate();
        } catch (Throwable t) {
            return t;
        }
    }

    static Object exitPrivate() throws Exception {
        canvas = WebClient.browserCanvas;
        String before = Constants.clearOnExit + " " + Constants.privateBrowsing;
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.pick(42);
        assertTrue(BrowserCanvas.isFullscreen());
        waitCanvas();
        // full screen has no soft-key menu: the root menu's Exit item (-127) as that menu runs it
        canvas.dispatchAction((byte) -127);
        check("ext:sbh_private_browsing");
        // and the prompt's OK soft key (Dialog -127), hidden in full screen
        canvas.dispatchAction((byte) -127);
        return before + " " + Constants.privateBrowsing;
    }

    /** Exit from the root menu; on the prompt, checks the box named box and takes OK. */
    static void exitWith(String box) throws Exception {
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.pick(-127);
        check(box);
        Emulator.key(Emulator.SOFT_LEFT);
    }

    static void check(String box) throws Exception {
        waitUrl("ext:msg");
        Element prompt = canvas.getActivePage().getRootElement();
        for (int i = 0; i < 4 && !box.equals(Entry.decode(prompt.getFocusedRecord(), Element.defaultEncoding, 0)); i++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
    }

    /**
     * H4 (last: it ends the MIDlet): Exit shows the prompt; its checked clear-browsed box clears the history
     * and is kept; in private mode (action 42) the prompt's private-browsing box is kept.
     */
    @Test
    public void h4ExitPrompt() throws Exception {
        Element visited = Element.create();
        visited.setUrl(base + "h4");
        visited.setTitle("Page h4");
        BrowserCanvas.recordHistory(visited, null);
        assertTrue(Constants.recentEntries.size() > 0);
        exitWith("ext:sbh_clear_browsed");
        assertEquals(0, Constants.recentEntries.size());
        assertTrue(Constants.clearOnExit);
        assertEquals("true false", Emulator.restart(FavouritesTest.class, "history"));
        assertEquals("true 0 1", Emulator.restart(FavouritesTest.class, "privateExit"));
    }
}

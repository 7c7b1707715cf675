package unnamed;

import static org.junit.Assert.*;
import static unnamed.PhoneTest.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * K1-K3: copying the page title, a link's text and ext:cp: text, the clipboard list, the copy,
 * clear and paste commands of a text box, and text selection on a page. Uses PhoneTest's
 * emulator, page server and key helpers.
 */
public class ClipboardTest {
    @BeforeClass
    public static void setUp() throws Exception {
        PhoneTest.setUp();
    }

    @Before
    public void emptyClipboard() {
        Constants.clipboard.removeAllElements();
        alerts.removeAllElements();
    }

    @Test
    public void copyTitleLinkTextAndCpLinks() throws Exception {
        open(base + "p?u=ext%3Acp%3AHello");
        // Tools > Copy > copy the page title.
        menu(3, 0, 1);
        assertEquals(Strings.get(122), message());
        assertEquals("Tp", Constants.clipboard.elementAt(0));
        Emulator.key(Emulator.DOWN);
        // Tools > Copy > copy the focused link's text and address.
        menu(3, 0, 2);
        assertEquals(Strings.get(122), message());
        assertEquals("go ext:cp:Hello", Constants.clipboard.elementAt(0));
        Emulator.key(Emulator.FIRE);
        assertEquals(Strings.get(122), message());
        assertEquals("Hello", Constants.clipboard.elementAt(0));
        // Tools > Page properties: its address row's copy link copies the URL.
        menu(3, 6);
        String url = base + "p?u=ext%3Acp%3AHello";
        for (int i = 0; i < 8 && !focusedOn("ext:cp:" + url); i++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
        assertEquals(Strings.get(122), message());
        assertEquals(url, Constants.clipboard.elementAt(0));
    }

    static String repeat(char c, int n) {
        return new String(new char[n]).replace('\0', c);
    }

    @Test
    public void copyLimitsAndEmptyCopyGiveTheirMessages() throws Exception {
        follow("ext:cp:");
        assertEquals(Strings.get(67), message());
        follow("ext:cp:" + repeat('a', 2049));
        assertEquals(Strings.get(123), message());
        follow("ext:cp:" + repeat('b', 2000));
        assertEquals(Strings.get(122), message());
        follow("ext:cp:" + repeat('c', 2000));
        assertEquals(Strings.get(122), message());
        // 4000 stored: 2000 more would pass the 5000 total.
        follow("ext:cp:" + repeat('d', 2000));
        assertEquals(Strings.get(389), message());
        assertEquals(2, Constants.clipboard.size());
    }

    @Test
    public void clipboardListEditsDeletesAndCloses() throws Exception {
        open(base + "list");
        // Tools > Clipboard with nothing stored.
        menu(3, 4);
        assertEquals(Strings.get(68), message());
        Constants.clipboard.addElement("one");
        Constants.clipboard.addElement("two");
        Constants.clipboard.addElement("three");
        menu(3, 4);
        List list = (List) Emulator.current();
        assertEquals(3, list.size());
        list.setSelectedIndex(1, true);
        Emulator.command(command(list, 604));
        TextBox box = (TextBox) Emulator.current();
        assertEquals("two", box.getString());
        box.setString("TWO");
        Emulator.command(command(box, 605));
        assertSame(list, Emulator.current());
        assertEquals("TWO", list.getString(1));
        assertEquals("TWO", Constants.clipboard.elementAt(1));
        // A blank edit deletes the entry; Delete removes the selected one.
        Emulator.command(command(list, 604));
        ((TextBox) Emulator.current()).setString(" ");
        Emulator.command(command((TextBox) Emulator.current(), 605));
        list.setSelectedIndex(0, true);
        Emulator.command(command(list, 601));
        assertEquals(1, list.size());
        assertEquals("three", Constants.clipboard.elementAt(0));
        // Close, then Delete all behind its prompt.
        Emulator.command(canvas.closeBoxCommand);
        assertSame(canvas, Emulator.current());
        menu(3, 4);
        Emulator.command(command(Emulator.current(), 602));
        Alert prompt = (Alert) Emulator.current();
        assertEquals(Strings.get(136), prompt.getString());
        Emulator.command((Command) commands(prompt).elementAt(0));
        assertTrue(Constants.clipboard.isEmpty());
        assertSame(canvas, Emulator.current());
    }

    @Test
    public void textBoxCopiesClearsAndPastes() throws Exception {
        open(base + "box");
        // Help > the download address box, with Copy, Clear and Paste.
        menu(6, 3);
        TextBox box = (TextBox) Emulator.current();
        box.setString("http://127.0.0.1/f.bin");
        Emulator.command(canvas.copyCommand);
        assertEquals(Strings.get(122), message());
        assertEquals("http://127.0.0.1/f.bin", Constants.clipboard.elementAt(0));
        Emulator.command(canvas.clearTextCommand);
        assertEquals("", box.getString());
        Constants.clipboard.addElement("/g.bin");
        Emulator.command(canvas.pasteCommand);
        List list = (List) Emulator.current();
        list.setSelectedIndex(1, true);
        Emulator.command(command(list, 600));
        assertSame(box, Emulator.current());
        assertEquals("/g.bin", box.getString());
        Emulator.command(canvas.pasteCommand);
        Emulator.command(command(Emulator.current(), 600));
        assertEquals("/g.binhttp://127.0.0.1/f.bin", box.getString());
        Emulator.command(canvas.closeBoxCommand);
        // A form field's box: Paste, taken from the emulator's command menu, puts the entry at the caret; OK
        // writes it to the field.
        open(base + "form");
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        box = (TextBox) Emulator.current();
        FavouritesTest.menuCommand(canvas.pasteCommand);
        Emulator.command(command(Emulator.current(), 600));
        assertEquals("abhttp://127.0.0.1/f.bin", box.getString());
        Emulator.command((Command) commands(box).elementAt(0));
        assertEquals("q=abhttp://127.0.0.1/f.bin\npw=secret\n", fields());
        // The password field's box copies nothing.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.command(canvas.copyCommand);
        assertEquals(Strings.get(67), message());
        assertEquals(2, Constants.clipboard.size());
        Emulator.command((Command) commands(Emulator.current()).elementAt(1));
        assertSame(canvas, Emulator.current());
    }

    @Test
    public void textSelectionCopiesTheSelectedText() throws Exception {
        open(base + "sel");
        // Tools > Copy > Copy text: selection on; fire sets its start, right moves its end.
        menu(3, 0, 0);
        assertEquals(Strings.get(144), message());
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.FIRE);
        for (int i = 0; i < 3; i++) {
            Emulator.key(Emulator.RIGHT);
        }
        // The left soft key copies; the right one ends the selection.
        Emulator.key(Emulator.SOFT_LEFT);
        assertEquals(Strings.get(122), message());
        assertEquals("text", Constants.clipboard.elementAt(0));
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(Strings.get(143), message());
        assertFalse(AppState.getInstance().isActive());
    }
}

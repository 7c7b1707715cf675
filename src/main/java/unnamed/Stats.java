package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * 地址栏. The address and search box that goes with the canvas editor (NetworkChecker modes 2
 * and 3): it lists the input history entries that contain the typed text, lets the up/down keys
 * pick one, opens an address (kind 0) or searches (kind 1), and keeps the input history
 * (Constants.historyEntries).
 */
public final class Stats
{
	private static Stats instance = null;

	public int count = 0;							// 建议条数
	public String pendingText = "";					// 输入的文字
	public String selected = null;					// 选中的建议
	private Vector matches = new Vector();
	private int index = -1;

	public static Stats getInstance()
	{
		if (instance == null)
		{
			instance = new Stats();
		}
		return instance;
	}

	/** Address box text changed: the history entries containing it become the suggestions. */
	public final void updateText(String s)
	{
		setText(s);
		String low = pendingText.toLowerCase();
		for (int i = 0; low.length() > 0 && i < Constants.historyEntries.size() && matches.size() < 5; i++)
		{
			String e = (String) Constants.historyEntries.elementAt(i);
			if (e.toLowerCase().indexOf(low) >= 0)
			{
				matches.addElement(e);
			}
		}
		count = matches.size();
		BrowserCanvas.getInstance().requestRepaint(2359418);
	}

	/** Search box text changed. */
	public final void setText(String s)
	{
		pendingText = s == null ? "" : s;
		clear();
	}

	/** Up (1) and down (6) move the selection over the suggestions. */
	public final void handleKey(int key)
	{
		if (count == 0)
		{
			return;
		}
		index = key == Canvas.UP ? (index <= 0 ? count - 1 : index - 1) : (index + 1) % count;
		selected = (String) matches.elementAt(index);
		BrowserCanvas.getInstance().requestRepaint(2359418);
	}

	/** Opens text: how 0 as an address, 1 as a search. */
	public final void submit(String text, int how)
	{
		save(true, (byte) how, text == null ? pendingText : text);
	}

	/** Keeps text in the input history, newest first, without duplicates, at most 10. */
	public final void save(String text, int kind)
	{
		if (text == null || text.trim().length() == 0)
		{
			return;
		}
		BrowserCanvas.addRecent(text, Constants.historyEntries);
	}

	/** Keeps text and, when go is set, opens it as an address (kind 0) or a search (1). */
	public final void save(boolean go, byte kind, String text)
	{
		save(text, kind);
		if (!go || text == null || text.trim().length() == 0)
		{
			return;
		}
		text = text.trim();
		if (kind == 1)
		{
			BrowserCanvas.getInstance().redirectToUrl(text);
		}
		else
		{
			BrowserCanvas.getInstance().displayUrl(text);		// the fetch completes an address with no scheme
		}
	}

	/** Drops the suggestions. */
	public final void clear()
	{
		matches.removeAllElements();
		count = 0;
		index = -1;
		selected = null;
	}

	public final void close()
	{
		clear();
		pendingText = "";
		BrowserCanvas.getInstance().requestRepaint(2359418);
	}

	/** The suggestion list, above the editor box. */
	public final void draw(Graphics2 g, boolean dirty)
	{
		if (count == 0 || !NetworkChecker.isActive())
		{
			return;
		}
		BrowserCanvas c = BrowserCanvas.getInstance();
		Font f = Font.getDefaultFont();
		int h = f.getHeight() + 4;
		int top = (c.statusBar == null ? c.getHeight() : c.statusBar.getTop()) - NetworkChecker.getInstance().getExtent() - h * count;
		g.setFont(f);
		for (int i = 0; i < count; i++)
		{
			g.setColor(i == index ? 0x3366cc : 0xf0f0f0);
			g.fillRect(0, top + i * h, c.getWidth(), h);
			g.setColor(i == index ? 0xffffff : 0);
			g.drawString((String) matches.elementAt(i), 3, top + i * h + 2);
		}
	}

	/** The dim laid once, under a modal dialog, over the screen above y (the top of the status bar). */
	public static void drawDim(Graphics2 g, int x, int width, int y, boolean pressed)
	{
		int[] rgb = new int[width * y];
		for (int i = 0; i < rgb.length; i++)
		{
			rgb[i] = 0x50000000;
		}
		g.g.drawImage(Image.createRGBImage(rgb, width, y, true), x, 0, 20);
	}
}

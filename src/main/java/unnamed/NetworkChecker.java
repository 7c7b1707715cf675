package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * 画布内输入框. A one-line text editor drawn on the canvas while active. Its mode names the
 * target: 0 form field, 1 info bar, 2 address box, 3 search box. It reports to
 * BrowserCanvas.handleEvent: 0 text changed, 1 OK, 2 cancel, 3 up/down key, 4 shown/hidden,
 * 7 alternate submit (the middle key). Also reports page hosts for the site check and names the
 * network carrier.
 */
public final class NetworkChecker
{
	public static boolean enabled = false;			// 站点检查
	public static boolean openOnSave = false;		// 地址框保存后打开
	private static NetworkChecker instance = null;

	public boolean active = false;
	public byte mode = 0;
	public String extra = null;						// 搜索后缀
	public String carrierName = null;
	public Dialog leftKey = new Dialog(Strings.get(328), (short) -1);
	public Dialog middleKey = null;
	public Dialog rightKey = new Dialog(Strings.get(73), (short) -1);
	private StringBuffer text = new StringBuffer();
	private int caret = 0;
	private int maxLength = 1024;
	private int inputMode = 0;						// 输入法菜单的选择
	private boolean shown = false;
	private int x = -1;
	private int y = -1;

	public static NetworkChecker getInstance()
	{
		if (instance == null)
		{
			instance = new NetworkChecker();
		}
		return instance;
	}

	/** True while the editor is open: keys and soft keys go to it. */
	public static boolean isActive()
	{
		return instance != null && instance.active;
	}

	/** Opens the editor for target mode with the given text. */
	public final void request(byte mode, String initial, int inputMode, int maxLength, boolean top)
	{
		this.mode = mode;
		openOnSave = mode == 2;
		this.inputMode = inputMode;
		this.maxLength = maxLength;
		this.extra = null;
		text.setLength(0);
		if (initial != null)
		{
			text.append(initial);
		}
		caret = text.length();
		x = -1;
		y = top ? 0 : -1;
		// The address and search boxes offer the phone's own input box on the middle soft key.
		middleKey = mode == 2 || mode == 3 ? new Dialog(Strings.get(97), (short) -1) : null;
		active = true;
		BrowserCanvas.getInstance().updateSoftKeys();
		BrowserCanvas.getInstance().requestRepaint(2359418);
	}

	public final void setMode(int inputMode)
	{
		this.inputMode = inputMode;
		BrowserCanvas.getInstance().requestRepaint(2359418);
	}

	public final String readInput()
	{
		return text.toString();
	}

	public final void clearInput()
	{
		text.setLength(0);
		caret = 0;
		close();
	}

	/** Puts text at the caret (a paste); reportChange() then reports the change. */
	public final void insertText(String s)
	{
		if (s != null && text.length() + s.length() <= maxLength)
		{
			text.insert(caret, s);
			caret += s.length();
		}
	}

	public final void reportChange()
	{
		notify(0, text.toString());
	}

	/** The text of the native input box: it replaces the editor's text and is submitted. */
	public final void send(String s)
	{
		text.setLength(0);
		text.append(s == null ? "" : s);
		caret = text.length();
		notify(0, text.toString());
		notify(1, text.toString());
		close();
	}

	/**
	 * The native input box with the editor's text: its commands are the canvas's (OK submits through
	 * send, the pick list, clear, copy, back).
	 */
	public final void openBox(BrowserCanvas canvas)
	{
		TextBox box = new TextBox(null, text.toString(), maxLength, mode == 2 ? TextField.URL : TextField.ANY);
		box.addCommand(canvas.inputOkCommand);
		box.addCommand(canvas.pickAddressCommand);
		box.addCommand(canvas.clearTextCommand);
		box.addCommand(canvas.copyCommand);
		box.addCommand(canvas.closeBoxCommand);
		box.setCommandListener(canvas);
		canvas.display.setCurrent(box);
	}

	public final void cancel()
	{
		close();
	}

	private void close()
	{
		if (shown)
		{
			shown = false;
			notify(4, Boolean.FALSE);
		}
		active = false;
		middleKey = null;
		BrowserCanvas.getInstance().updateSoftKeys();
		BrowserCanvas.getInstance().requestRepaint(2359418);
	}

	private void notify(int code, Object data)
	{
		BrowserCanvas.getInstance().handleEvent(code, data);
	}

	/** Height of the editor box. */
	public final int getExtent()
	{
		return Font.getDefaultFont().getHeight() + 6;
	}

	/** Places the editor at a screen point (the caret of the edited field). */
	public final void showAt(short sx, short sy, int cx, int cy)
	{
		x = sx;
		y = sy;
	}

	/** Every key event: the first key of a form-field session scrolls the field into view. */
	public final void onKey(int keyCode, int state)
	{
		if (active && !shown && state == 0 && mode == 0)
		{
			shown = true;
			notify(4, Boolean.TRUE);
		}
	}

	/** Keys while active: characters, delete (-8), caret, OK, cancel, list keys. */
	public final void handleKey(int keyCode, int state)
	{
		if (!active || state == 2)
		{
			return;
		}
		if (KeyCodes.isLeftSoftKey(keyCode) || keyCode == Canvas.FIRE && mode != 2)
		{
			String s = text.toString();
			notify(1, s);
			if (mode != 0)
			{
				close();
			}
		}
		else if (KeyCodes.isRightSoftKey(keyCode))
		{
			notify(2, null);
			close();
		}
		else if (keyCode == Canvas.UP || keyCode == Canvas.DOWN)
		{
			notify(3, new Integer(keyCode));
		}
		else if (keyCode == Canvas.LEFT && caret > 0)
		{
			caret--;
		}
		else if (keyCode == Canvas.RIGHT && caret < text.length())
		{
			caret++;
		}
		else if (keyCode == -8 || keyCode == 127)
		{
			if (caret > 0)
			{
				text.deleteCharAt(--caret);
				notify(0, text.toString());
			}
		}
		else if (keyCode == -10 || keyCode == 10 || keyCode == Canvas.FIRE)		// Enter; in the address box the fire key
		{
			notify(7, text.toString());
			if (mode != 0)
			{
				close();
			}
		}
		else if (keyCode >= 32 && text.length() < maxLength && !(inputMode == 2 && (keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9)))
		{
			char c = (char) keyCode;
			// the input menu's modes (-126): 9 upper case, 11 capital initials, 10 lower case, 2 digits only
			if (inputMode == 9 || inputMode == 11 && (caret == 0 || text.charAt(caret - 1) == ' '))
			{
				c = Character.toUpperCase(c);
			}
			else if (inputMode == 10)
			{
				c = Character.toLowerCase(c);
			}
			text.insert(caret++, c);
			notify(0, text.toString());
		}
		BrowserCanvas.getInstance().requestRepaint(2359418);
	}

	public final void paint(Graphics2 g)
	{
		if (!active)
		{
			return;
		}
		BrowserCanvas c = BrowserCanvas.getInstance();
		Font f = Font.getDefaultFont();
		int h = getExtent();
		int w = c.getWidth();
		// At the bottom the editor sits over the soft-key bar's top edge, so its keys stay in view.
		int bottom = c.statusBar == null ? c.getHeight() : c.statusBar.getTop();
		int top = y >= 0 ? Math.min(y, bottom - h) : bottom - h;
		int left = x >= 0 ? Math.min(x, w / 2) : 0;
		g.saveClip();
		g.setClip(left, top, w - left, h);
		g.setFont(f);
		g.setColor(0xffffff);
		g.fillRect(left, top, w - left, h);
		g.setColor(0x3366cc);
		g.drawRect(left, top, w - left - 1, h - 1);
		String s = text.toString();
		int cx = f.stringWidth(s.substring(0, caret));
		int shift = cx > w - left - 8 ? cx - (w - left - 8) : 0;
		g.setColor(0);
		g.drawString(s, left + 3 - shift, top + 3);
		g.drawLine(left + 3 + cx - shift, top + 2, left + 3 + cx - shift, top + h - 3);
		g.restoreClip();
	}

	/** The network's carrier, as far as the platform names it. */
	public final String getCarrier()
	{
		String s = System.getProperty("microedition.platform");
		return s == null ? "" : s;
	}

	/** Counts the host of a visited page for the site check. */
	public final void check(String host)
	{
		if (enabled && host != null)
		{
			Event.postEvent(host, 2);
		}
	}
}

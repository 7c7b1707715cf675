package unnamed;

import cn.uc.application.app.WebClient;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class BrowserCanvas extends BaseCanvas implements CommandListener, Listener {
	public static String browserMode = "WWW";

	private static String lastTitle = null;

	private Menu drawBuffer = null;

	public WebClient webClient = null;

	private boolean dirty = false;

	// UI components.
	public Dialog backCommandItem, seventhItem, bottomBar3, cancelCommand2;
	public Dialog clearKey, cancelKey, editCommand;
	public Renderer statusBar;

	public int selectedIndex = -1;
	public static byte displayMode = 0;
	public static byte layoutMode = -1;
	private static byte pendingMode = 0;
	public int scrollX = 0;

	private Element currentPage = null;
	public Keypad cursor = null;

	public static boolean fullscreenMode = true;

	private boolean layoutDirty = false;

	// Applies user settings from the settings page. Returns true if the image mode changed.
	private final boolean applySettings(final Element settingsPage) {
		if (settingsPage == null) {
			return false;
		}

		boolean needsRefresh = false;
		// Keys in the first row, values in the second.
		final String[][] formData = settingsPage.data.toArrays();
		byte oldValue;
		String[] pairs;
		boolean reloadPage = false;

		// Both rows must be the same length, since formData[1][i] is read for every index of
		// formData[0].
		for (int i = 0; i < formData[0].length; i++) {
			pairs = formData[0];
			if ("1".equals(pairs[i])) {
				// The assignment sits inside the test, so the stored mode and the event code (5 +
				// new mode) are set only on a real change.
				if ((oldValue = Byte.parseByte(formData[1][i])) != Constants.imageMode) {
					Constants.settingsChanged = true;
					needsRefresh = true;
					Constants.imageMode = oldValue;
					Event.fire(2, oldValue + 5);
				}
			} else if ("3".equals(pairs[i])) {
				// Only nonzero themes are remembered in themeAlt, so toggleTheme can switch from 0
				// back to the last nonzero theme.
				if (Byte.parseByte(formData[1][i]) != 0) {
					if (Constants.themeAlt != Byte.parseByte(formData[1][i])) {
						Constants.themeAlt = Byte.parseByte(formData[1][i]);
					}
				}
				oldValue = Constants.theme;
				Constants.theme = Byte.parseByte(formData[1][i]);
				if (oldValue != Constants.theme) {
					Event.fire(2, Constants.theme + 29);
				}
			} else if ("12".equals(pairs[i])) {
				Constants.zoomLevel = Byte.parseByte(formData[1][i]);
			} else if ("13".equals(pairs[i])) {
				Constants.fontSize = Byte.parseByte(formData[1][i]);
			} else if ("2".equals(pairs[i])) {
				final byte tmp = Byte.parseByte(formData[1][i]);
				if (Constants.pageSizeLimit != tmp) {
					Event.fire(2, tmp + 22);
				}
				// The event fires before the assignment, so the comparison above still sees the
				// previous limit.
				Constants.pageSizeLimit = tmp;
			} else if ("21".equals(pairs[i])) {
				if ("".equals(formData[1][i])) {
					Constants.setJs(0);
				} else {
					Constants.setCookies(0);
				}
			} else if ("22".equals(pairs[i])) {
				final boolean oldVal = Constants.isImagesEnabled();
				if ("".equals(formData[1][i])) {
					Constants.setJs(1);
				} else {
					Constants.setCookies(1);
				}
				if (oldVal != Constants.isImagesEnabled()) {
					Event.fire(2, Constants.isImagesEnabled() ? 65 : 66);
				}
			} else if ("23".equals(pairs[i])) {
				final byte tim = Constants.showImages;
				Constants.showImages = (byte) (formData[1][i].equals("") ? 0 : 1);
				if (tim != Constants.showImages) {
					if (Constants.showImages == 1) {
						Event.fire(2, 73);
					} else {
						Event.fire(2, 74);
					}
				}
			} else if ("39".endsWith(pairs[i])) {
				final byte tim = Constants.splitView;
				Constants.splitView = (byte) (formData[1][i].equals("") ? 0 : 1);
				if (tim != Constants.splitView) {
					if (Constants.splitView % 2 == 1) {
						Event.fire(2, 71);
					} else {
						Event.fire(2, 72);
					}
				}		
			} else if ("24".equals(pairs[i])) {
				final boolean oldVal = Constants.cookiesEnabled;
				Constants.cookiesEnabled = !formData[1][i].equals("");
				if (oldVal != Constants.cookiesEnabled) {
					if (Constants.cookiesEnabled) {
						Event.fire(2, 67);
					} else {
						Event.fire(2, 68);
					}
				}
			} else if ("6".equals(pairs[i])) {
				final boolean oldVal = Constants.jsEnabled;
				Constants.jsEnabled = !formData[1][i].equals("");
				if (oldVal != Constants.jsEnabled) {
					if (Constants.jsEnabled) {
						Event.fire(2, 1);
					} else {
						Event.fire(2, 2);
					}
				}
			} else if ("7".equals(pairs[i])) {
				final byte oldVal = Constants.animations;
				Constants.animations = (byte) (formData[1][i].equals("") ? 0 : 1);
				if (oldVal != Constants.animations) {
					if (Constants.animations == 1) {
						Event.fire(2, 34);
					} else {
						Event.fire(2, 35);
					}
				}
			} else if ("ext:bh_bt".equals(pairs[i])) {
				Constants.extBt = Byte.parseByte(formData[1][i]);
			} else if ("14".equals(pairs[i])) {
				final byte oldNavMode = Constants.navMode;
				// The choice is zero-based but navMode is stored one-based. Choice 0 gives navMode
				// 1 and event 63, and choice 1 gives 2 and event 64. buildNetworkPage subtracts 1
				// again to preselect it.
				Constants.navMode = (byte) (Byte.parseByte(formData[1][i]) + 1);
				if (oldNavMode != Constants.navMode) {
					if (1 == Constants.navMode) {
						Event.fire(2, 63);
					} else if (2 == Constants.navMode) {
						Event.fire(2, 64);
					}
				}
			} else if ("12".equals(pairs[i])) {
				Constants.zoomLevel = Byte.parseByte(formData[1][i]);
			} else if ("20".equals(pairs[i])) {
				final byte oldVal = Constants.rememberLogin;
				Constants.rememberLogin = (byte) (formData[1][i].equals("") ? 0 : 1);
				if (oldVal != Constants.rememberLogin) {
					if (Constants.rememberLogin == 1) {
						Event.fire(2, 42);
					} else {
						Event.fire(2, 43);
					}
				}
			} else if ("25".equals(pairs[i])) {
				final boolean oldVal = Constants.hideImages;
				// This stores the inverse of the checkbox. The network page shows this toggle as
				// !hideImages, so an unchecked box means images are hidden.
				Constants.hideImages = formData[1][i].equals("");
				if (oldVal != Constants.hideImages) {
					if (Constants.hideImages) {
						Event.fire(2, 40);
					} else {
						Event.fire(2, 41);
					}
				}
			} else if ("ext:bh_uz".equals(pairs[i])) {
				Constants.uzFlag = !formData[1][i].equals("");
			} else if ("15".equals(pairs[i])) {
				final byte oldval = Constants.sortOrder;
				Constants.sortOrder = formData[1][i].equals("")?(byte)0:(byte)1;
				if(oldval != Constants.sortOrder) {
					if(Constants.sortOrder == 1) {
						Event.fire(2, 52);
					} else {
						Event.fire(2, 53);
					}
				}
			} else if ("16".equals(pairs[i])) {
				// When the submitted text equals the default label, it is stored as an empty
				// string rather than as the label itself.
				Constants.homeUrl = Strings.get(248).equals(formData[1][i])?"":formData[1][i];
			} else if ("17".equals(pairs[i])) {
				Constants.searchUrl = Strings.get(252).equals(formData[1][i])?"":formData[1][i];
			} else if ("18".equals(pairs[i])) {

				final byte oldVal = Constants.cacheSize;
				Constants.cacheSize = Byte.parseByte(formData[1][i]);

				if(oldVal != Constants.cacheSize) {
					// cacheDirty is raised only on a real change, so an unchanged size leaves the
					// cache alone.
					Constants.cacheDirty = true;
					Event.fire(2, Constants.cacheSize + 44);
				}

			} else if ("26".equals(pairs[i])) {
				final boolean oldVal = Constants.wifiOnly;
				Constants.wifiOnly = !formData[1][i].equals("");
				if (oldVal != Constants.wifiOnly) {
					if (Constants.wifiOnly) {
						Event.fire(2, 69);
					} else {
						Event.fire(2, 70);
					}
				}
			} else if ("29".equals(pairs[i])) {
				Constants.connectionType = Byte.parseByte(formData[1][i]);
			} else if ("30".equals(pairs[i])) {
				Constants.scrollArrows = !formData[1][i].equals("");
			} else if ("10".equals(pairs[i])) {
				// Same one-based storage as navMode: choice 0 gives fontIndex 1 and event 36. A
				// change also marks Settings dirty and requests a start-page reload after
				// everything is saved.
				final byte f = (byte) (Byte.parseByte(formData[1][i]) + 1);
				if (f != Constants.fontIndex) {
					Constants.fontIndex = f;
					Settings.getInstance().setDirty(true);
					Event.fire(2, 35 + Constants.fontIndex);
					reloadPage = true;
				}
			} else if ("33".equals(pairs[i])) {
				final byte f = Constants.smsMode;
				Constants.smsMode = formData[1][i].equals("")?(byte)0:(byte)1;
				if(f != Constants.smsMode) {
					if(Constants.smsMode == 1) {
						Event.fire(2, 3);
					} else {
						Event.fire(2, 4);
					}
				}				
			} else if ("28".equals(pairs[i])) {
				final byte f = Constants.colorScheme;
				if ((Constants.colorScheme = Byte.parseByte(formData[1][i])) != f) {
					Event.fire(2, Constants.colorScheme + 58);
				}
			} else if ("34".equals(pairs[i])) {
				final byte f = Byte.parseByte(formData[1][i]);
				// Changing the keypad mode resets the keypad so it does not keep state from the
				// old mode.
				if (Keypad.getMode() != f) {
					Keypad.setMode(f);
					Keypad.reset();
					Event.fire(2, f + 38);
				}
			} else if ("37".equals(pairs[i])) {
				// Checked gives 0 and unchecked gives 2. buildFeaturePage shows this toggle as
				// privacyMode < 2.
				Constants.privacyMode = (byte) (formData[1][i].equals("") ? 2 : 0);
			} else if ("36".equals(pairs[i])) {
				final byte f = Byte.parseByte(formData[1][i]);
				if (f != Constants.textStyle) {
					Event.fire(2, f + 8);
				}
				Constants.textStyle = f;
			} else if ("11".equals(pairs[i])) {
				final byte f = Byte.parseByte(formData[1][i]);
				if (f != Constants.imageSize) {
					Event.fire(2, f + 13);
				}
				Constants.setImageSize(f);
			} else if ("38".equals(pairs[i])) {
				final byte f = Constants.orientation;
				// Checked gives 1 and unchecked gives 2. The value is never 0 after a submit.
				Constants.orientation = (byte) (formData[1][i].equals("") ? 2 : 1);
				if (f != Constants.orientation) {
					if (Constants.orientation == 1) {
						Event.fire(2, 54);
					} else {
						Event.fire(2, 55);
					}
				}
			} else if ("40".equals(pairs[i])) {
				// When checked, the stored value is volumeKeyAlt rather than a fixed 1.
				// buildAdvancedPage shows the box checked only when volumeKey == 1.
				final byte f = formData[1][i].equals("")?(byte)0:Constants.volumeKeyAlt;
				if(f != Constants.volumeKey) {
					Event.fire(2, 86);
				}
				Constants.volumeKey = f;
			} else if ("43".equals(pairs[i])) {
				Constants.tabsEnabled = !formData[1][i].equals("");
			}
		}

		// Settings are saved before the layout is rebuilt. The start page is reloaded last, so it
		// renders with the new font and layout.
		Constants.save();

		clearIconCache();

		finishApply();

		if (reloadPage) {
			goToStartPage();
		}

		StringUtils.flush();
		Analytics.get().send();

		return needsRefresh;
	}

	public final void exit() {
		// dirty is set first so a later pause() skips a second shutdownApp. The finally block
		// destroys the client even when shutdown throws.
		dirty = true;
		try {
			shutdownApp(true);
		} catch (Exception e) {
		} finally {
			webClient.notifyDestroyed();
		}
	}

	private void toggleTheme() {
		// Flips between theme 0 and the remembered themeAlt. The message table has five entries,
		// so themeAlt must stay within 0..4.
		Constants.theme = Constants.theme == 0 ? Constants.themeAlt : (byte) 0;
		Constants.save();
		showMessage(Strings.get((new int[]{150, 151, 152, 153, 154})[Constants.theme == 0 ? (byte) 0 : Constants.themeAlt]), (Displayable) null);
	}

	private void finishApply() {
		StringUtils.reset();

		updateDisplayMode();

		rebuildLayout(true);
		// Set after rebuildLayout, so the flag still reads true once the rebuild has finished.
		layoutDirty = true;
	}

	public final void pause() {
		if (!dirty) {
			shutdownApp(false);
		}
	}

	/**
	 * Flushes history, cache, settings and the cache store. quit is passed on to decide how an
	 * active download is paused.
	 */
	private static void shutdownApp(final boolean quit) {
		Constants.forceRefresh = true;
		Constants.flushHistory();
		Constants.flushCache();
		Settings.getInstance().save();

		if (isFullscreen()) {
			SessionStore.get().clear();
		}

		if (DownloadManager.activeDownload != null && DownloadManager.isActive()) {
			setDownloadPaused(quit);
		}

		CacheStore.flush();
	}

	public static void setDownloadPaused(boolean quit) {
		if (DownloadManager.activeDownload != null) {
			DownloadManager.setPaused(DownloadManager.downloadTarget, quit);
		}
	}

	// Fills the page with the history and help links.
	public static void buildLinkPage(final Element page) {
		// Any exception is swallowed, so the page may be left partly built.
		try {
			page.open("ext:lp:lp_navi");
			page.setKind(14);
			page.maxRows = 2;
			page.beginList();

			page.addLink("ext:lp:lp_history", null);
			page.addText(Strings.get(309));
			page.endRow();
			page.endBlock();

			page.addLink("ext:lp:lp_help", null);
			page.addText(Strings.get(2));
			page.endRow();

			page.close();
		} catch (Exception e) {
		}
	}

	/**
	 * One Attributes object is reused. Key 4 holds id for the title and data, then it is replaced
	 * by labels[142] for the link text. A null title becomes a single space.
	 */
	private static void buildCopyRow(final Element cp, String title, String data, final int id) {
		if (title == null) {
			title = " ";
		}
		Attributes at = new Attributes();
		at.put(4, id, (byte) 17);
		cp.addAttributes(at);
		cp.addText(title);
		cp.addAttributes(at);
		cp.addText(data);
		cp.addText(" ");
		cp.addLink("ext:cp:" + data, null);
		at.put(4, Constants.labels[142], (byte) 17);
		cp.addAttributes(at);
		cp.addText(Strings.get(294));
		cp.endRow();
		cp.endBlock();
	}

	private static void buildTextRow(final Element cp, String title, String data, final int id) {
		if (title == null) {
			title = " ";
		}
		// Null title and data become a single space, so addText never receives null.
		if (data == null) {
			data = " ";
		}

		Attributes at = new Attributes();
		at.put(4, id, (byte) 17);
		cp.addAttributes(at);
		cp.addText(title);
		cp.addAttributes(at);
		cp.addText(data);
		cp.endBlock();
	}

	private final void openSmsPage(final String phone, final String text, final String url) {
		// Any failure while building is swallowed, and the SMS page is then not shown.
		try {
			final Page p = getActivePage();

			final Element page = Element.create();
			page.open("ext:sms");
			page.beginList();
			page.pageStyle = layoutMode;

			page.beginForm();
			page.setTitle(Strings.get(64));
			final int formId = page.addForm(StringUtils.encode("ext:sms"), 0, 0, null, null);
			page.addText(Strings.get(60));
			page.endBlock();
			page.addInput(formId, "ext:num", null, phone, null, layoutMode, 1, 25, -1,
					1, 4, false);
			page.addText(Strings.get(61));
			page.endBlock();
			page.addInput(formId, "txt", null, text, null, layoutMode, 4, 1024,
					-1, 2, 1, false);
			// The hidden url field is added only when url has text.
			if (StringUtils.hasText(url)) {
				page.addHidden(StringUtils.encode("url"), null, StringUtils.encode(url), formId);
			}
			page.addButton(formId, "send", Strings.get(62), layoutMode);
			page.endBlock();
			page.addText(Strings.get(65));
			page.endBlock();
			page.addText(Strings.get(127));
			page.endForm();

			page.close();
			p.fill(page);

			setLeftRightCommands(backCommandItem, bottomBar3);
			setState(2359418);
		} catch (Exception e) {
		}
	}

	private void updateCursor() {
		if (cursor == null) {
			cursor = new Keypad(this);
		}
		// In display mode 2 no status bar is drawn, so the keypad gets the full canvas height.
		final int height = displayMode == 2 ? 0 : statusBar.getBarHeight();
		cursor.setSize(getWidth(), getHeight() - height);
		updateSoftKeys();
	}

	private void buildMainPage() {
		Element page = Element.create();
		beginPage(page, Strings.get(217));
		Attributes at = new Attributes();
		at.put(22, 5000, (byte) 9);
		at.put(24, 5000, (byte) 9);

		Image iconb = Strings.getImage(36);

		page.addAttributes(at);
		Page.addIcon(page, Strings.get(285), iconb, (byte) 116, (byte) 0);
		page.addAttributes(at);
		Page.addIcon(page, Strings.get(286), iconb, (byte) 117, (byte) 0);
		page.addAttributes(at);
		Page.addIcon(page, Strings.get(560), iconb, (byte) 118, (byte) 0);
		page.addAttributes(at);
		Page.addIcon(page, Strings.get(561), iconb, (byte) 119, (byte) 0);
		page.addAttributes(at);

		Page.addIcon(page, Strings.get(552), Strings.getImage(36), (byte) -103, (byte) 0);
		page.addAttributes(at);

		Page.addIcon(page, Strings.get(2), iconb, (byte) -108, (byte) 0);

		page.addAttributes(at);
		Page.addIcon(page, Strings.get(559), iconb, (byte) 54, (byte) 1);
		page.addAttributes(at);
		Page.addIcon(page, Strings.get(283), iconb, (byte) 46, (byte) 1);

		endPage(page);

		final Dialog back = new Dialog(Strings.get(422), (short) 24);
		createPageWithAction(page, null, back, null, null);
	}

	/**
	 * Opens the list that endPage closes. Every builder must call the two as a pair around its
	 * rows.
	 */
	private static void beginPage(Element page, final String title) {
		page.pageStyle = layoutMode;
		page.addBreak(2);
		page.addBreak();
		page.setKind(25);
		page.setTitle(title);

		Attributes at = new Attributes();
		at.put(22, 5000, (byte) 9);
		at.put(23, 10000, (byte) 9);
		at.put(24, 5000, (byte) 9);
		at.put(25, 10000, (byte) 9);

		page.beginList();
		page.addAttributes(at);

		page.endFooter();
	}

	private static void endPage(Element page) {
		page.endGroup();
		page.close();
	}

	private void buildDisplayPage() {
		Element page = Element.create();

		beginPage(page, Strings.get(285));

		Page.addToggle(page, Strings.get(216), "6", Constants.jsEnabled);
		// The SMS toggle ("33") is shown only when the build is not extended.
		if (!Config.isExtended()) {
			Page.addToggle(page, Strings.get(312), "33", Constants.smsMode == 1);
		}
		Page.addToggle(page, Strings.get(227), "7", Constants.animations == 1);

		Image icons = Strings.getImage(36);

		String[] imageModes = {Strings.get(199),
				Strings.get(200),
				Strings.get(201)};
		Page.addChoice(page, Strings.get(198), "1", icons, imageModes, Constants.imageMode);

		String[] textStyles = {Strings.get(400),
				Strings.get(401),
				Strings.get(402),
				Strings.get(403),
				Strings.get(404)};
		Page.addChoice(page, Strings.get(399), "36", icons, textStyles, Constants.textStyle);


		if (!Constants.isSmallScreen()) {
			String[] images = {Strings.get(380),
					Strings.get(381),
					Strings.get(382),
					Strings.get(383),
					Strings.get(384),
					Strings.get(385),
					Strings.get(386),
					Strings.get(387),
					Strings.get(388)};
			Page.addChoice(page, Strings.get(379), "11", icons, images, Constants.imageSize, 1);
		}

		String[] sizes = {Strings.get(220),
				"8K",
				"15K",
				"25K",
				"50K",
				"100K",
				"200K"};
		Page.addChoice(page, Strings.get(211), "2", icons, sizes, Constants.pageSizeLimit);


		String[] sets = {Strings.get(203),
			Strings.get(204),
			Strings.get(205),
			Strings.get(206),
			Strings.get(207)};
		Page.addChoice(page, Strings.get(202), "3", icons, sets, Constants.theme);

		// The font choice ("10") is offered only while connected. The one-based fontIndex is
		// shifted down to match the zero-based choice.
		if (Settings.getInstance().isConnected()) {
			String[] fmode = {Strings.get(244), Strings.get(245)};
			Page.addChoice(page, Strings.get(243), "10", icons, fmode, Constants.fontIndex - 1);
		}

		endPage(page);

		final Dialog menuSelect = new Dialog(Strings.get(325), (short) 100);
		final Dialog back = new Dialog(Strings.get(324), (short) 24);
		createPageWithAction(page, menuSelect, back, null, null);
	}

	private void buildNetworkPage() {
		Element page = Element.create();

		beginPage(page, Strings.get(286));

		Attributes at = new Attributes();
		at.put(22, 5000, (byte) 9);
		at.put(24, 5000, (byte) 9);

		Page.addToggle(page, Strings.get(479), "25", !Constants.hideImages);
		Page.addToggle(page, Strings.get(221), "20", Constants.rememberLogin == 1);

		Image icons = Strings.getImage(36);
		if (Config.isLarge()) {
			String[] cachesizes = {"10K",
					"50K",
					"100K",
					"300K",
					"600K",
					"1M",
					"2M",
					"5M"};
			// Values 0..7 index the size list directly. A stored value of 8 or more preselects
			// index 1 ("50K") instead.
			final byte cacheSize = Constants.cacheSize % cachesizes.length == Constants.cacheSize ? Constants.cacheSize : (byte) 1;
			Page.addChoice(page, Strings.get(212), "18", icons, cachesizes, cacheSize);
		}
		String[] navModes = {Strings.get(538),
				Strings.get(539)};
		Page.addChoice(page, Strings.get(219), "14", icons, navModes, Constants.navMode - 1);
		
		page.addAttributes(at);
		Page.addIcon(page, Strings.get(222), icons, (byte) -109, (byte) 0);

		endPage(page);

		final Dialog menuSelect = new Dialog(Strings.get(325), (short) 100);
		final Dialog back = new Dialog(Strings.get(324), (short) 24);
		createPageWithAction(page, menuSelect, back, null, null);
	}

	private void buildFeaturePage() {

		Element page = Element.create();

		beginPage(page, Strings.get(560));

		final Image icons = Strings.getImage(36);
		final String[] cycleLabels = {Strings.get(428), Strings.get(427)};
		// The keys given to addToggle and addChoice must match the keys that applySettings parses,
		// or the value is silently ignored.
		Page.addChoice(page, Strings.get(426), "34", icons, cycleLabels, Keypad.getMode(), 2);

		if (Config.isExtended()) {
			Page.addToggle(page, Strings.get(562), "37", Constants.privacyMode < 2);
		}

		Page.addToggle(page, Strings.get(213), "21", Constants.isCookiesEnabled());
		Page.addToggle(page, Strings.get(214), "22", Constants.isImagesEnabled());
		Page.addToggle(page, Strings.get(215), "24", Constants.cookiesEnabled);

		if (Config.hasTabs()) {
			Page.addToggle(page, Strings.get(226), "26", Constants.wifiOnly);
		}

		Page.addToggle(page, Strings.get(223), "23", Constants.showImages == 1);
		if (Config.isExtended()) {
			Page.addToggle(page, Strings.get(405), "39", Constants.splitView % 2 == 1);
		}
		
		endPage(page);

		final Dialog menuSelect = new Dialog(Strings.get(325), (short) 100);
		final Dialog back = new Dialog(Strings.get(324), (short) 24);
		createPageWithAction(page, menuSelect, back, null, null);
	}

	private void buildAdvancedPage() {
		Element page = Element.create();

		beginPage(page, Strings.get(561));

		Page.addToggle(page, Strings.get(521), "38", Constants.orientation == 1);
		Page.addToggle(page, Strings.get(240), "30", Constants.scrollArrows);
		Page.addToggle(page, Strings.get(532), "40", Constants.volumeKey == 1);
		page.endBlock();

		Image icons = Strings.getImage(36);

		final String[] colorScheme = {Strings.get(231),
				Strings.get(232),
				Strings.get(233)};
		Page.addChoice(page, Strings.get(230), "28", icons, colorScheme, Constants.colorScheme);

		String[] connTypes = {Strings.get(237),
				Strings.get(238),
				Strings.get(239)};

		Page.addChoice(page, Strings.get(236), "29", icons, connTypes, Constants.connectionType);

		Attributes at = new Attributes();
		at.put(22, 5000, (byte) 9);
		at.put(24, 5000, (byte) 9);

		page.addAttributes(at);
		Page.addIcon(page, Strings.get(284), Strings.getImage(36), (byte) 34, (byte) 0);

		page.endGroup();
		
		endPage(page);

		final Dialog menuSelect = new Dialog(Strings.get(325), (short) 100);
		final Dialog back = new Dialog(Strings.get(324), (short) 24);
		createPageWithAction(page, menuSelect, back, null, null);
	}

	private void buildHelpPage() {
		Element page = Element.create();
		beginPage(page, Strings.get(2));

		Attributes at = new Attributes();
		at.put(22, 5000, (byte) 9);
		at.put(24, 5000, (byte) 9);

		final Image iconb = Strings.getImage(36);

		page.addAttributes(at);
		Page.addIcon(page, Strings.get(322), iconb, (byte) 95, (byte) 1);

		page.addAttributes(at);
		Page.addIcon(page, Strings.get(542), iconb, (byte) 7, (byte) 0);

		endPage(page);

		final Dialog back = new Dialog(Strings.get(324), (short) 24);
		createPageWithAction(page, null, back, null, null);
	}

}

/*
 * Acts as the MIDlet entry point, holds the static English label tables the rest of the UI indexes
 * into, and drives first startup, resume and shutdown. On the first startApp call it gets the
 * Display and builds the Browser. It then runs the Utils initialisation steps and checks for a
 * startup entry. If that check passes, it creates and shows MainScreen and starts the browser,
 * with finishStartup always run from a finally block. Later startApp calls choose which screen to
 * restore from the paused flag set by pauseApp, the returnToMain field and MainScreen's
 * screenMode. The static instance and browser fields let other classes reach this MIDlet and its
 * Browser.
 */
import javax.microedition.lcdui.Display;

import teldetec.microedition.lcdui.MIDhack;

/**
 * Main App Class, contain all language labels
 */
public class WebClient extends MIDhack {

	/**
	 * current app instance
	 */
	public static WebClient instance = null;

	/**
	 * This WebClient MIDlet's Browser instance
	 */
	public static Browser browser = null;

	/**
	 * Display object
	 */
	public Display display = null;

	/**
	 * Start up UI object
	 */
	public MainScreen mainScreen = null;

	/**
	 * Flag computed at startup and shared with the main screen
	 */
	public boolean networkReady = false;

	/**
	 * This WebClient MIDlet is paused ?
	 */
	private boolean paused = false;

	/**
	 * It is first time this WebClient MIDlet launched ?
	 */
	private boolean firstLaunch = true;

	/**
	 * Chooses which screen is restored when the MIDlet resumes
	 */
	public boolean returnToMain = false;

	/**
	 * UI labels
	 */

	// Menu labels
	public static final String[] menuLabels = { "Open", "Navigation", "Tools", "Mobile", "Set", "Exit", "Home",
			"Website", "Quick Search", "Bookmarks", "Search", "Site", "Help", "Refresh", "Damage", "Forward",
			"Save Target", "System Settings", "Display Settings", "Network Settings", "Browser settings", "Forward",
			"Back", "Window", "Right switch", "Left Switch", "New Window", "Close current", "Back Open",
			"Storage space", "Do not move or delete with \"*\" uct skin file", "Bookmark", "Refresh", "Send SMS",
			"Personal Settings", "Copy", "Select text", "Select Link", "current screen", "Document Management",
			"File", "Download Manager", "Save Target", "Shortcuts", "Restore Default", "Clear History", "Find page",
			"Image browser", "Full page", "Save to network drive", "Call", "Change Skin", "Unknown",
			"Switch horizontal screen", "Check network", "Background", "Close other", "Save Image", "Close window",
			"History", "Shortcut menu", "Font size", "Large font", "font", "Small fonts", "About", "Refresh timer",
			"Share", "Operating mode", "Common mode", "Mouse mode", "Help", "Share microblogging", "Share By Sms",
			"Report Site", "Lifting of fixed", "Fixed", "Add", "Edit", "Delete", "Free Copy", "Feedback" };

	// Button labels
	public static final String[] buttonLabels = { "Menu", "Cancel", "Save", "Forward", "Back", "OK", "", "Back",
			"Switch", "Select", "Search", "Miniature", "Photograph", "Retake", "Start", "Use", "Close", "Next" };

	// Input labels
	public static final String[] inputLabels = { "OK", "Cancel", "Empty", "Paste", "Input history" };

	// Loading labels
	public static final String[] loadingLabels = { "Connect to network", "Receive data", "Download Image",
			"Open page", "Wait Refresh", "", "", "", "", "", "", "", "", "", "Opening ..." };

	// Site warning labels
	public static final String[] warningLabels = { "site", "Chargeback chaos phenomenon may exist!",
			"May be the fake website!", "There may be potential risks!", "" };

	// Error page labels
	public static final String[] errorPageLabels = { "Page load error", "Error Code:", "Response Code:",
			"* Please check the network configuration is correct",
			"* This site is temporarily unavailable or too busy", "Please try the following steps:", "Back",
			"Retry", "Check network", "Google Search" };

	// 设置
	public static final String[] settingsLabels = { "Font size", "Small", "In", "Large", "Image quality",
			"No Image", "Miniature", "Low color", "Standard", "Full Color", "Network Type", "Monternet",
			"Direct Internet", "Cached Page", "Page size", "Download section", "Web Browser", "HTTP",
			"WAP pre-reading", "WWW pre-reading", "Open", "", "Smooth scrolling", "Full Screen", "System Settings",
			"Successfully saved", "Secondary connection", "Save login information", "Auto Login", "Browser type",
			"Browser identification (UA)", "Compressed transfer WAP", "Browser", "Page optimization",
			"Folding patterns", "Do not use sub-", "Do not use", "UA type",
			"Shadow connection (non-touch screen Sony Ericsson series proposals to open this)",
			"Backlight settings", "Horizontal screen settings", "Left horizontal screen", "Right horizontal screen",
			"Set scroll bar", "Not set", "Set up a proxy server", "Default proxy", "News Tips", "Does not receive",
			"Receive", "Smart match at input", "Zoom mode", "Voice prompts", "", "Security Settings",
			"Website security tips", "Safety Tips before downloading",
			"Set off security scan before downloading!", "Most frequently accessed records", "My Navigator",
			"Line", "Two lines", "WWW prefetching is turned on!", "Closed pre-WWW time!", "Proxy : Port",
			"For example: 10.0.0.186:8080",
			"Connect to the network's proxy server settings, proxy address error will cause the browser to not networked, the initial user settings is not recommended",
			"Use a proxy to access the following domain name",
			"Between different domain names with \",\" separated",
			"For example: browser.example, bbs.browser.example",
			"This domain name set using a proxy, if item is empty, default proxy server settings is invalid" };

	// 消息提示
	public static final String[] messageLabels = { "Submitted", "Reset", "Please enter URL", "Search",
			"Magnification", "Please select", "Normal network",
			"Network connection error, please contact your service provider for network settings.",
			"Recommended that you quit browser and re-initialize the UC,", "Bookmarks", "History", "More",
			"Empty key", "Tip: less storage space available, please clean disk data!", "Theme Management", "Use",
			"More Skin Download>>", "Theme is installed over the limit",
			"\"OK\" will call the built-in browser to download; Note nokia s40 third edition mobile phones need to exit the program and click the link to download.",
			"Unnamed", "Please enter a keyword", "Traffic Statistics",
			"This topic is not compatible, please download the other themes", "Phone number", "Message content",
			"Send", "Tell a Friend", "Use", "SMS", "Tips", "OK to exit UC browser? En Translated By Jan Novak",
			"Pixel", "Tips", "Copy failed", "Clipboard is empty!", "Clipboard", "OK", "Modify", "Delete",
			"Delete all", "Back", "Up", "Page Properties", "Page URL", "Link URL", "Image URL", "Available memory",
			"Total Memory", "Operation successful!", "Sure to do this?", "Operation failed!", "Browse ...",
			"No input records!", "Page URL:", "Focus Image URL:", "Focus Link URL:", "Page Title:",
			"Number of Images:", "Number of objects:", "Total Memory:", "Available memory:", "Upload", "Download",
			"Page cache", "Input history", "Access history", "Access flow", "COOKIES", "Clear success!", "Edit",
			"Error", "Search engine", "number of limited Window ",
			"\"OK\" will call the built-in browser to download, ready to install; press OK to continue, nokia s40 phone needs to exit the program after the download. \"Cancel\" to download using HTTP, you can not immediately install",
			"Hi, I'm playing UC browser, Internet reading news, reading novels, download music videos, fast and provincial traffic, it is recommended you use what http://wap.browser.example",
			"Show original", "Adapt to screen", "File Name", "Installation", "Open", "Save", "Cancel",
			": Call built-in browser to download and install",
			": Call built-in browser to download and open file",
			": UC browser to download and save the file to your phone", "Tips", "Installation failed",
			"Theme Download", "Preview: You can directly view the contents of The file",
			": Not recommended options for advanced users only", "(Recommended)", "(Not recommended)",
			"Please enter refresh interval (seconds)", "Refresh interval of not less than 30 Or greater than 999",
			"UC to determine default browser settings restore and delete all user data?",
			"Default 1 Key to navigate Large Image", "Copy Success", "Copy failed , copy contents over",
			"Paste failed , paste contents Are too many", "", "", "Please enter content", "Do not support",
			"This feature is carried out using ordinary SMS sent, no additional cost.", "Upload photo",
			"Initialize webcam ...", "Picture Size:", "Upload photos", "Initialization failed!",
			"Processing image ...",
			"Start camera fails, we recommend that you restart the browser and try again", "*Tips*",
			"1. Sony Ericsson camera phone for the first time will need to restart your browser",
			"2. system asks whether to allow the call to the camera, select a", "", "Data update, please wait",
			"Scan operation failed!", "Sure to delete all entries in clip?", "File Upload", "Upload photo", "Yes",
			"No", "Continue", "paused", "Address:", "Content:", "Please select text screen paddling",
			"Move cursor to select a starting point", "1 key shortcut to manage my navigation menu",
			"Press Shortcut menu Can Manage My navigation ", "Exceeds maximum allowed upload file size",
			"current limit type of file upload site, please re-select", "Sample user UCWEB-STAFF [:)] google",
			"No Image mode switch", "Switch to thumbnail mode", "Switch to low-color mode",
			"Switch to standard mode", "Switch to full-color mode" };

	// 收藏
	public static final String[] bookmarkLabels = { "Bookmarks", "Menu", "Back", "Open", "Added", "Add bookmark",
			"Add Directory", "Management", "Edit", "Move", "Down", "Go to directory", "Synchronization Manager",
			"Delete", "Delete all", "Export", "Import", "Add bookmark", "Directory", "Title", "Path", "Save",
			"Edit Bookmark", "Change directory", "OK", "Sure to delete bookmarks?", "Directory", "/",
			"Sure to delete all bookmarks?", "Input is not complete, please fill out complete and continue!",
			"Bookmark sync", "Back Open",
			"Bookmark same name already exists , you want to overwrite original?", "Go to Top",
			"Go to bottom of page", "Bookmark and Share", "Set navigation", "directory already exists" };

	// 快捷键设置
	public static final String[] shortcutSaveLabels = { "Restore Default", "Empty key",
			"Can not modify shortcut keys!", "Save successful!" };

	// 更新
	public static final String[] updateLabels = { "Check for updates", "Details",
			"Server busy, please wait update!",
			"Download update packages (with built-in browser direct download):", "",
			"Download Boot Installation Address", "Client Upgrade" };

	// OMA下载
	public static final String[] omaLabels = { "OMA Download",
			"Determine protocol to download files through oma?", "Type", "Name", "Size", "Vendor", "ObjectURI",
			"InstallNotifyURI", "NextURI", "InstallParam", "OMA describes error, OjbectURI does not exist" };

	// 文件管理器
	public static final String[] fileManagerLabels = { "File System", "Back", "Menu", "Open", "Delete", "Copy",
			"Paste", "Rename", "Operation", "Properties", "Location", "Size", "Modified", "Readable",
			"Can be written", "Hide", "Name", "Copy successful, select folder to paste.", "Please copy file!", "OK",
			"Exit", "Select file", "File operation failed!", "Download", "File Name", "Please enter file name",
			"Save Path", "Please select directory", "Save", "* Please check the file name is too long",
			"* Check whether the file name contains special characters",
			"File already exists, and if you want to save, please modify file name!", "Failed to Create File",
			"Proposed to amend document management rights.", "Please try another directory",
			"* Due to phone limitations, UC rename this file to download;",
			"Multimedia data into the memory card or download directory, the file \"_\" was changed to \".\" Can be installed properly.",
			"Task successfully added", "File successfully downloaded , ",
			"file does not support HTTP , Suspension will be re-downloaded , Whether to continue?",
			"Downloading files, you sure you want to quit? En By Jan Novak", "Image", "Music", "Ringtones",
			"Photos", "Video", "Revoke election", "Save page", "Saved pages", "* Tips *",
			"* Some mobile phones can not be too long file name restrictions",
			"* Some phones restrict file name can not be Chinese",
			"* Some phones restrict file name can not contain special characters",
			"* Make sure to save path of non-root directory",
			"Successfully saved in the \"menu / open / saved page\" in the open",
			"Sorry, this version is not compatible with stored page of earlier versions" };

	// 下载管理器
	public static final String[] downloadLabels = { "Window Switch", "Exit Management", "Download Manager",
			"Download paused", "Continue to download", "Re-download", "Remove task", "Wait", "paused", "Complete",
			"Error", "Delete files", "Task has been downloaded", "Downloading task", "", "Details", "Save Path",
			"File Size", "Have downloaded", "Speed", "Document Management", "Support for HTTP", "Delete all",
			"Failed to Create File", "Upload", "Disk Space", "Remaining", "New Downloads", "Downloading",
			"Downloaded", "All started", "Full suspension", "UC browser", "Web Browser",
			"Theme file is downloaded, It installed?", "Install Theme",
			"Theme file is downloaded, go to download manager to install", "Has been downloaded, open?",
			"Open file", "Download Complete Tip", "Installation Tips", "Close tips", "Open Tips", "Comments" };

	// 更换皮肤
	public static final String[] skinLabels = { "Change Skin", "Default Skin", "Night" };

	// 游览器启动时的数据
	public static final String[] startupLabels = { "Initialization:", "UC browser", "Configuration data",
			"Dynamic Data", "Check for updates", "Update data", "Browser into UC", "Cancel", "Testing Network",
			"Welcome to UC browser En By Jan", "Startup:", "Complete test network",
			"To beautify the page display, Uc is testing cell phone fonts, please wait", " ", "Time", "",
			"Network failure", "Recommended to contact local operator data service packages launched",
			"Mobile Card:", "Unicom card:", "Telecom Card:", "tel:10086", "tel:10010", "tel:10000",
			"Click Dial-up", "Click here to enter home page" };

	// 窗口
	public static final String[] windowLabels = { "OK", "Open a new window", "Symbol / paste (*)", "Empty",
			"Back", "Delete" };

	// 提示语句
	public static final String[] tipLabels = { "Press '0 'key shortcut into Home", "Press '9 'key to fast forward",
			"Press '7 'key rapidly receding", "Press '*' key once to refresh", "Press '1 'key new window",
			"Press '3 'key to switch windows", "Press' # +2' key to open Bookmarks",
			"Press '1 'key to New Window", "Press '1 'key to bookmark" };

	// 快捷键说明
	public static final String[] shortcutKeyLabels = { "Home", "Shortcut menu", "Move", "Multi-window switch",
			"Page up / left ", "Confirmation / View messages", "Page Down / right", "Back", "Move down", "Forward",
			"Refresh", "Enter URL", "Window - New background", "Bookmarks", "Window - last", "Bookmark",
			"Quick Search", "Window - Close current", "Document Management", "Free Copy", "Header / footer",
			"No Image Switch", "Toggle full screen", "System Settings", "Pop-up menu", "Page Properties",
			"Clear History", "Download Manager", "Theme Switcher", "Switch horizontal screen", "Save Image",
			"Links open read-", "(Press 5)" };

	// 添加书签的对话框
	public static final String[] bookmarkDialogLabels = { "Title:", "URL:", "Choose from bookmarks",
			"Select from history", "You have repeatedly added, operation failed", "Title or URL can not be empty",
			"Operation failed" };

	// 下一章
	public static final char[][] nextChapterKeywords = {
			{ '下', '后', '>', }, { '一', '页', '章', '条', '节', '>' } };

	// 下一页
	public static final String[] nextPageLabels = { "Next", "[Next]", "Next", "[Next]", "Next |", ">> Next Page",
			">> Next Page |", "Next", "[Next]", "[->>]", ">>", "[>>]", ">", "[>]", "Next Chapter",
			"[Next Chapter]", "next chapter", "[Next chapter]", "following section", "[Next section]" };

	/**
	 * Create a new WebClient instance and assign it to <code>instance</code>
	 */
	public WebClient() {
		// The static reference is set during construction, before the platform calls startApp, so
		// other classes can reach the MIDlet from the very start; a second construction would
		// overwrite it.
		instance = this;
	}

	/**
	 * MIDlet lifecycle startApp implementation
	 */
	public void startApp() {
		// firstLaunch is cleared before the try block. If any initialisation step throws, a later
		// startApp call takes the resume branch below rather than running initialisation a second
		// time.
		if (firstLaunch) {
			firstLaunch = false;
			try {
				// The Display is obtained before anything else because the catch block and the
				// whole resume branch call setCurrent on it.
				display = Display.getDisplay(this);
				// The Browser is stored in the static field before the Utils steps run, so it
				// already exists when queryBrowser receives it two lines later.
				browser = new Browser(this);
				// The four Utils initialisation calls run in this fixed order and all finish
				// before the startup check. Whatever they set up is therefore in place before the
				// MIDlet decides whether to continue.
				Utils.initKeys();
				Utils.initData();
				Utils.initStorage();
				// initDownloads is called with false here; this is the only call site in this
				// class.
				Utils.initDownloads(false);
				// The result of queryBrowser is not kept in a field. It is handed straight to
				// applyBrowserFlag and used nowhere else in this method.
				boolean browserFlag = Utils.queryBrowser(browser);
				Utils.applyBrowserFlag(browserFlag);

				// the MIDlet is asked to exit and startup stops here
				if (browser.indexOf(Settings.startupEntry, 5) < 0) {
					// notifyDestroyed only tells the platform the MIDlet has finished. Under MIDP
					// the platform does not call destroyApp afterwards, so browser.shutdown is not
					// reached from this path: startup returns before it builds the UI or starts the
					// browser.
					notifyDestroyed();
					// Returning from inside the try still passes through the finally block, so
					// browser.finishStartup runs on this exit path too. MainScreen is not created,
					// and prepare/start are never called.
					return;
				}
				// MainScreen is only built once the startup-entry check has passed. On the
				// early-exit path mainScreen stays null, which is why the resume branch tests it
				// for null before showing it.
				mainScreen = new MainScreen(this);
				// One value read from Browser.startupState is copied to three places:
				// mainScreen.startupFlag, this.networkReady, and later browser.setStartupFlag. The
				// screen and the browser therefore start with the same view of network readiness.
				boolean startupFlag = Utils.isEnabled(Browser.startupState);
				mainScreen.startupFlag = startupFlag;
				// networkReady is a public field, so the stored value stays readable after startup
				// for any code holding this MIDlet.
				this.networkReady = startupFlag;
				// show the start UI
				display.setCurrent(mainScreen);
				// update(1) is called only after mainScreen has been made current, so the
				// requested update applies to the screen that is already on display.
				mainScreen.update(1);
				// The call order matters: prepare runs first, then setStartupFlag gives the
				// browser the network flag, and start comes last. The flag is therefore set before
				// the browser begins running.
				browser.prepare();
				browser.setStartupFlag(networkReady);
				// If start returns normally, control goes straight to the finally block and
				// finishStartup. The main screen stays current until other code changes it.
				browser.start();
			} catch (Throwable startupError) {
				// Any Throwable from the steps above, including errors as well as exceptions, ends
				// startup by showing the Browser instead of the main screen. The error object
				// itself is not logged or kept.
				display.setCurrent(browser);
			} finally {
				// finishStartup runs whether startup completed, stopped or threw, as long as the
				// Browser was constructed. The null check covers a failure in Display.getDisplay or
				// in the Browser constructor itself.
				if (browser != null) {
					// finishStartup is the last startup action on every path that gets past
					// Browser construction. It runs after the normal start, after the early-exit
					// return, and after the catch block has switched the display.
					browser.finishStartup();
				}
			}
		} else {
			// paused is true only if pauseApp has run since the last resume. This branch separates
			// resuming after a pause from a repeated startApp call with no pause in between.
			if (paused) {
				// With returnToMain set, MainScreen is restored only when it exists and its
				// screenMode is 1. Otherwise the displayable that was current before the pause is
				// kept, unless it is a MainScreen or there is none.
				if (returnToMain) {
					// For example, if mainScreen exists with screenMode 1, it is shown. If
					// screenMode is any other value, the decision moves on to whatever is
					// currently displayed.
					if (mainScreen != null && mainScreen.screenMode == 1) {
						display.setCurrent(mainScreen);
					} else {
						// getCurrent is called twice here, once for the null test and once for the
						// instanceof test. Both must agree that a non-MainScreen displayable is
						// current for it to be kept.
						if (display.getCurrent() != null
								&& !(display.getCurrent() instanceof MainScreen)) {
							// Setting the already-current displayable again asks the platform to
							// bring it back to the foreground on resume. For example, a settings
							// form open at pause time is shown again rather than the browser.
							display.setCurrent(display.getCurrent());
						} else {
							// This fallback is reached when nothing is current, or when a
							// MainScreen is current but its screenMode is not 1. In both cases the
							// Browser is shown.
							display.setCurrent(browser);
						}
					}
				} else if (mainScreen != null)
					display.setCurrent(mainScreen);
				// Clearing paused here means the next startApp without an intervening pauseApp
				// takes the plain branch below and shows the Browser.
				paused = false;
			} else {
				// A startApp call that arrives without a preceding pause always shows the Browser,
				// regardless of returnToMain or the main screen's mode.
				display.setCurrent(browser);
			}
		}
	}

	/**
	 * MIDlet lifecycle pauseApp implementation
	 */
	public void pauseApp() {
		// pauseApp only records the state. Which screen to show is decided later, in the resume
		// branch of the next startApp call, which also clears this flag.
		paused = true;
	}

	/**
	 * MIDlet lifecycle destroyApp implementation
	 */
	public void destroyApp(boolean unconditional) {
		// Shutdown work is delegated entirely to the Browser, and the unconditional argument is
		// not consulted. As the earlier startup comment notes, this method is not reached by the
		// notifyDestroyed call in startApp.
		browser.shutdown();
	}

}

package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// Command callback for dialogs, lists and text boxes, and the main action dispatcher.
public class BrowserCanvas extends BasePage implements CommandListener, Callback {

    private Element activeElement = null;
    private static boolean busy2 = false;
    public static int noSelection = -99999;
    public int selectedIndex = -1;
    public Vector pendingItems = new Vector<>(3);
    public byte mode = 0;

    private int pendingCount = 0;

    public WebClient webClient = null;

    public Display display = null;

    public Page rootPage = null;

    public Vector entries = new Vector<>(4);
    public static byte layoutMode = -1;
    public static byte displayMode = 0;
    public static byte cursorMode = 0;
    public static int backgroundColor = 0xFFFFFF;
    private Menu drawBuffer = null;
    public Menu cachedPage = null;

    /**
     * Holds screens pushed before a sub-screen is shown and popped to return to them. Popping an
     * empty stack throws EmptyStackException, which commandAction catches and answers with
     * returnToMain.
     */
    public Stack backStack = new Stack<>();
    private static long lastTime = 0L;

    private static byte pendingMode = 0;
    public static Image[] icons = new Image[25];

    public int scrollX = 0;
    public int scrollY = 0;

    private static long lastClickTime;

    public Dialog commandHome;
    public Dialog eighthItem;
    public Dialog bottomBar3;

    private Command commandL;
    public Dialog exitCommand;
    public Dialog commandBookmark;
    public Dialog menuKey;
    public Dialog cancelKey;
    private Command commandM;
    public Command backCommand;
    private Command commandN;
    private Command backCommand4;
    private Command commandP;
    public Command commandB;
    public Command commandC;
    public Command commandD;
    public Command commandE;
    public Command cancelCommand;
    public Command clearTextCommand;
    public Command commandH;
    private Command cancelCommand3;
    public Command commandI;
    private Command backCommand5;
    private Command cancelCommand4;

    public Command commandJ;
    public Command backCommand3;
    public Dialog clearKey;
    public boolean hasSelection = false;
    private static Timer timer = null;

    public GestureHandler gestureHandler = null;
    public static String version = "3.1";
    public static String locale = "zh-cn";
    public static String buildType = "release";
    private static String brand = "XW";
    public static String browserMode = "WWW";
    private static String platform;
    public InfoBar infoBar;

    public Cursor cursor = null;

    /**
     * Handles commands from dialogs, lists and text boxes. Dialog commands are dispatched by their
     * id and the method returns afterwards. All other commands are matched by identity against the
     * command fields, grouped by the kind of displayable.
     */
    public final void commandAction(Command command, Displayable displayable) {
        try {
            // A SCREEN command with an empty label, on a CommandDisplay whose displayType is not
            // 2, stands in for that display's own command. The real command is swapped in here so
            // it is the one dispatched below.
            if (((command.getLabel()).length() == 0) && ((command).getCommandType() == Command.SCREEN) &&
                    ((displayable instanceof CommandDisplay) && (((CommandDisplay) displayable).displayType != 2))) {
                command = ((CommandDisplay) displayable).command;
            }
            if (command instanceof Dialog) {
                Dialog cmd = (Dialog) command;
                Displayable current = displayable;
                switch ((cmd).id) {
                    case 600:
                        int x;
                        String text;
                        if ((x = ((List) current).getSelectedIndex()) == -1) {
                            // With no list selection, this returns to the screen pushed before the
                            // list was shown.
                            display.setCurrent((Displayable) backStack.pop());
                        } else {
                            text = (String) Constants.items.elementAt(x);
                            // The screen that opened the list is popped before the size check.
                            // When the text is refused, it is pushed back so the stack still holds
                            // it for the next attempt.
                            Displayable previous = (Displayable) backStack.pop();
                            if (hasSelection) {
                                if (NetworkChecker.isOnline()) {
                                    NetworkChecker.getInstance().setUrl(text);
                                    NetworkChecker.getInstance().connect();
                                } else {
                                    appendText(text);
                                }
                                display.setCurrent(previous);
                                hasSelection = false;
                            } else {
                                Object item1 = null;
                                try {
                                    if (previous instanceof TextBox) {
                                        TextBox tb = (TextBox) previous;
                                        // Free space is getMaxSize() minus size(). With a limit of
                                        // 100, 90 characters already entered and a 15-character
                                        // entry, the insert is refused. The break leaves the
                                        // switch, and the method returns right after it.
                                        if (text.length() > (tb.getMaxSize() - tb.size())) {
                                            showMessage(Strings.get(124), (Displayable) null);
                                            backStack.push(tb);
                                            break;
                                        }
                                        try {
                                            // Inserts at the caret. If the platform rejects that,
                                            // the text is appended to the end instead.
                                            tb.insert(text, tb.getCaretPosition());
                                        } catch (Exception e) {
                                            tb.setString(tb.getString() + text);
                                        }
                                    } else {
                                        if (previous instanceof Form) {
                                            Form form = (Form) previous;
                                            // Only the first TextField in the form receives the
                                            // text; any later fields are skipped.
                                            for (int y = 0; y < form.size(); y++) {
                                                if ((item1 = form.get(y)) instanceof TextField) {
                                                    TextField tf = (TextField) item1;
                                                    if (text.length() > (tf.getMaxSize() - tf.size())) {
                                                        showMessage(Strings.get(124), (Displayable) null);
                                                        backStack.push(form);
                                                        // Returns directly rather than breaking. Both end
                                                        // the method, since the switch is followed by a
                                                        // return.
                                                        return;
                                                    }
                                                    try {
                                                        tf.insert(text, tf.getCaretPosition());
                                                    } catch (Exception e) {
                                                        tf.setString(tf.getString() + text);
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any failure while inserting shows the help page, and the
                                    // popped screen is not put back on the stack.
                                    showHelpPage();
                                    break;
                                }
                                // Also reached when the previous screen is neither a TextBox nor a
                                // Form; that screen is then shown unchanged.
                                display.setCurrent(previous);
                            }
                        }
                        break;
                    case 601:
                        if ((x = ((List) current).getSelectedIndex()) != -1) {
                            // Removes the item from the shared vector and the List at the same
                            // index, so later positions keep matching.
                            Constants.items.removeElementAt(x);
                            ((List) current).delete(x);
                        }
                        break;
                    case 602:
                        if (!Constants.items.isEmpty()) {
                            // Pushed so that a later pop, in case 603 or the cancelCommand4
                            // handler, returns to this list.
                            backStack.push((List) current);
                            StringUtils.showPopup(display, Strings.get(136), current, 0, 0, cancelCommand4);
                        }
                        break;
                    case 603:
                        display.setCurrent((Displayable) backStack.pop());
                        break;
                    case 604:
                        if ((x = ((List) current).getSelectedIndex()) == -1) {
                            showMessage(Strings.get(68), (Displayable) null);
                        } else {
                            backStack.push(current);
                            text = (String) Constants.items.elementAt(x);
                            // Leaves 512 characters of room beyond the current text, so 20
                            // characters asks for 532. Config.sizeFor then adjusts that request.
                            int len = text.length() + 512;
                            len = Config.getInstance().sizeFor(len);
                            // The title "[x]" carries the item index through to case 605.
                            TextBox inputBox = new TextBox("[" + x + "]", text, len, 0);
                            inputBox.addCommand(new Dialog(Strings.get(70), (short) 605));
                            inputBox.addCommand(new Dialog(Strings.get(73), (short) 606, 3, 3));
                            inputBox.setCommandListener(this);
                            display.setCurrent(inputBox);
                        }
                        break;
                    case 605:
                        TextBox box = (TextBox) current;
                        String label = box.getTitle();
                        String text2 = box.getString();
                        // Recovers the index from the title set in case 604: "[3]" gives "3".
                        x = Integer.parseInt(label.substring(1, label.length() - 1));
                        // Pops the List that case 604 pushed before opening the edit box.
                        List parent = (List) backStack.pop();
                        // Blank text deletes the entry instead of storing it.
                        if (StringUtils.isBlank(text2)) {
                            Constants.items.removeElementAt(x);
                            parent.delete(x);
                        } else {
                            Constants.items.setElementAt(text2, x);
                            // The vector keeps the full text; only the List label is cut to 100
                            // characters.
                            if (text2.length() > 100) {
                                text2 = text2.substring(0, 100);
                            }
                            parent.set(x, text2, null);
                        }
                        display.setCurrent(parent);
                        break;
                    case 606:
                        display.setCurrent((List) backStack.pop());
                        break;
                    case 607:
                        saveClipboardText(((TextBox) current).getString(), this);
                        break;
                    case 608:
                        returnToMain();
                        break;
                    case 700:
                        if ((x = ((List) current).getSelectedIndex()) != -1) {
                            // With no selection nothing happens, and the TextBox stays on the
                            // stack.
                            text = (String) Constants.optionValues.elementAt(x);
                            TextBox box4 = (TextBox) backStack.pop();
                            box4.setString(text);
                            display.setCurrent(box4);
                        }
                        break;
                    case 800:
                        TextBox callBox = (TextBox) current;
                        String phoneNumber = null;
                        // A null or empty number shows the help page and places no call.
                        if ((phoneNumber = callBox.getString()) == null || phoneNumber.length() == 0) {
                            showHelpPage();
                        } else {
                            // The main screen is shown before the tel: request is handed to the
                            // platform.
                            returnToMain();
                            tryPlatformRequest("tel:" + phoneNumber);
                        }
                        break;
                    case 900:
                        if ((x = ((List) current).getSelectedIndex()) != -1) {
                            // With no selection nothing happens, and the TextBox stays on the
                            // stack.
                            text = (String) Constants.optionLabels.elementAt(x);
                            TextBox box2 = (TextBox) backStack.pop();
                            box2.setString(text);
                            display.setCurrent(box2);
                        }
                }
                return;
            }
        } catch (Exception e4) {
            // Any failure in the Dialog branch goes back to the main screen. Control then
            // continues into the second block below with the same command.
            returnToMain();
        }
        try {
            // Commands below are matched by object identity against the fields, not by label or
            // type.
            if (displayable instanceof TextBox) {
                TextBox richInput = (TextBox) displayable;
                String input = richInput.getString();
                if (command == commandL) {
                    // Null or blank input downloads nothing, but the main screen is restored
                    // either way.
                    if (input != null && input.trim().length() > 0) {
                        downloadUrl(input);
                        closeCurrentPage();
                    }
                    returnToMain();
                    return;
                } else if (command == commandM) {
                    getActivePage().getElement().setText(input.toCharArray());
                    returnToMain();
                } else if (command == backCommand) {
                    // The outcome depends on the NetworkChecker state. Online, the input is sent,
                    // with payload cleared first in state 3. Offline, states 2 and 3 save it,
                    // state 0 appends it, and state 1 applies it to the info bar when there is
                    // one. Any other state drops the input.
                    if (NetworkChecker.isOnline()) {
                        if (NetworkChecker.getInstance().state == 3) {
                            NetworkChecker.getInstance().payload = "";
                        }
                        NetworkChecker.getInstance().send(input);
                    } else if (NetworkChecker.getInstance().state == 2) {
                        if (NetworkChecker.flag) {
                            Stats.getInstance().save(true, (byte) 0, input);
                        } else {
                            Stats.getInstance().save(input, 0);
                        }
                    } else if (NetworkChecker.getInstance().state == 3) {
                        Stats.getInstance().save(true, (byte) 1, input);
                    } else if (NetworkChecker.getInstance().state == 0) {
                        appendText(input);
                    } else if (NetworkChecker.getInstance().state == 1 && infoBar != null) {
                        infoBar.apply(true, input);
                    }
                    returnToMain();
                } else if (command == commandC) {
                    // Blank input keeps the text box open and shows a message instead of saving.
                    if (StringUtils.isBlank(input)) {
                        showMessage(Strings.get(525), (Displayable) null);
                        return;
                    }
                    if (NetworkChecker.getInstance().state == 2) {
                        if (NetworkChecker.isOnline()) {
                            Stats.getInstance().clear();
                        }
                        Stats.getInstance().save(input, 0);
                    }
                    returnToMain();
                } else if (command == commandD) {
                    // Blank input keeps the text box open and shows a message instead of opening a
                    // page.
                    if (StringUtils.isBlank(input)) {
                        showMessage(Strings.get(527), (Displayable) null);
                        return;
                    }
                    if (NetworkChecker.isOnline() &&
                            NetworkChecker.getInstance().state == 3) {
                        Stats.getInstance().clear();
                    }
                    openPage(input);
                    returnToMain();
                } else if (command == commandI || command == backCommand5) {
                    returnToMain();
                } else if (command == clearTextCommand) {
                    richInput.setString("");
                } else if (command == commandH || command == cancelCommand3) {
                    // The current screen is pushed so the link list can return to it.
                    backStack.push(display.getCurrent());
                    showAllLinks();
                } else if (command == commandB) {
                    backStack.push(display.getCurrent());
                    if (NetworkChecker.getInstance().state == 2) {
                        openFavorites();
                    } else if (NetworkChecker.getInstance().state == 3) {
                        showHistoryList();
                    }
                } else if (command == cancelCommand) {
                    // Password-constrained boxes put an empty string on the clipboard, so the
                    // hidden text is never copied.
                    saveClipboardText((richInput.getConstraints() & TextField.PASSWORD) != 0 ? "" : richInput.getString(), null);
                } else if (command == commandE) {
                    NetworkChecker.getInstance().cancel();
                    returnToMain();
                    getActivePage().getElement().builder.execute();
                }
                ((BasePage) this).requestRepaint(2359418);
            } else if (displayable instanceof List) {
                if (command == commandI || command == backCommand5) {
                    if (backStack != null) {
                        // Leaving from a list discards the whole navigation stack, not just its
                        // top.
                        backStack.removeAllElements();
                    }
                    returnToMain();
                } else if (command == commandP) {
                    ((List) displayable).getSelectedFlags(Constants.selectedFlags);
                    applyResetOptions(Constants.selectedFlags);
                } else if (command == commandN) {
                    applyZoom(((List) displayable).getSelectedIndex());
                } else if (command == backCommand4) {
                    performClipboardAction(((List) displayable).getSelectedIndex());
                }
                ((BasePage) this).requestRepaint(2359418);
            } else if (command == commandI || command == backCommand5) {
                returnToMain();
            } else if (command == cancelCommand4) {
                // Clears every stored item, shows this canvas, and drops the list that case 602
                // pushed.
                Constants.items.removeAllElements();
                display.setCurrent(this);
                backStack.pop();
            } else if (command == backCommand3 || command == commandJ) {
                // Returns to whichever screen was pushed last.
                display.setCurrent((Displayable) backStack.pop());
            }
        } catch (Exception e8) {
            returnToMain();
        }
    }

    /**
     * Shows this canvas again, closes the active page and bumps its element's revision, then
     * repaints.
     */
    public final void returnToMain() {
        // Resets the static sentinel, which starts at -99999, to -1.
        noSelection = -1;
        display.setCurrent(this);
        refreshUi();
        Page page;
        if ((page = getActivePage()) != null) {
            page.onClose();
            Element element;
            if ((element = page.getElement()) != null) {
                element.revision = element.revision + 1;
            }
        }
        ((BasePage) this).requestRepaint(2359418);
    }

    // -128 stands for "no argument".
    public final void dispatchAction(byte action) {
        handleAction(action, (byte) -128, (Object) null);
    }

    /**
     * Runs one browser action. arg is -128 when there is no argument, and value carries any object
     * the action needs. Most cases return directly; the ones that break also close the current
     * page at the end.
     */
    public final void handleAction(byte action, byte arg, Object value) {
        switch (action) {
            case -127: {
                if (showResetPrompt()) {
                    return;
                }
                resetSettings();
                refreshScreen();
                refreshView();
                return;
            }
            case -126: {
                NetworkChecker.getInstance().setMode(arg);
                return;
            }
            case -124: {
                getActivePage().moveTo(getActivePage().getPosition(), arg);
                return;
            }
            case -122: {
                byte state = getSharedByte();
                DownloadTask.current.applyState(state);
                return;
            }
            case -121: {
                Page target = getActivePage();
                // A page of type 1 hands the action to its parent, and the argument is replaced by
                // the shared byte.
                if (target.type == 1) {
                    target = target.parent;
                    arg = getSharedByte();
                }
                target.action.run(arg);
                return;
            }
            case -120: {
                // The shared value must be an Object[] holding a Byte action followed by its
                // argument; anything else throws here.
                Object[] pair = (Object[]) getSharedValue();
                runDeferredAction(((Byte) pair[0]).byteValue(), pair[1]);
                return;
            }
            case -116: {
                if (cursor != null) {
                    cursor.update(arg);
                    return;
                }
                return;
            }
            case -109: {
                showTrafficStats();
                return;
            }
            case -108: {
                showFileManager();
                return;
            }
            case -104: {
                showStartPage();
                return;
            }
            case -103: {
                showPageSource();
                return;
            }
            case -102: {
                return;
            }
            case -101: {
                return;
            }
            case -100: {
                if (!getActivePage().isLoading()) {
                    findInPage();
                    return;
                }
                return;
            }
            case -99: {
                DownloadTask.current.stop();
                refreshScreen();
                return;
            }
            case -98: {
                String[] ftpInfo;
                // A null value sends nothing, but the page is still closed after the switch.
                if ((ftpInfo = (String[]) value) != null) {
                    sendDownloadRequest(getActivePage(), ftpInfo, (byte) 1);
                }
                break;
            }
            case -94: {
                handleExtraAction(arg, value);
                return;
            }
            case -93: {
                getActivePage().dispatch(-2020, 0, (Element) null);
                return;
            }
            case -91: {
                getController().dismiss();
                return;
            }
            case -77: {
                showFeedback();
                return;
            }
            case -56: {
                webClient.loadingScreen = new LoadingScreen(webClient, 3);
                display.setCurrent(webClient.loadingScreen);
                return;
            }
            case -55: {
                gestureHandler.setEnabled(true);
                return;
            }
            case -54: {
                closeCurrentPage();
                invalidate();
                return;
            }
            case -53:
            case -52: {
                Page page = getActivePage();
                RequestBuilder builder = page.getElement().builder;
                // -52 follows the builder's right action and -53 its left. The target is read as a
                // String.
                String target = (String) (action == -52 ? builder.rightAction : builder.leftAction).target;
                // "ext:close_window" keeps the page open; the target is still passed to loadUrl.
                if (!"ext:close_window".equals(target)) {
                    closePage(page);
                }
                loadUrl(target);
                invalidate();
                return;
            }
            case -35: {
                ShortcutManager.getInstance().reset();
                return;
            }
            case -25: {
                closeCurrentPage();
                loadUrl("ext:CC02:ext:wo:" + Constants.startUrl);
                return;
            }
            case -24: {
                break;
            }
            case -23: {
                closeCurrentPage();
                loadUrl((String) value);
                return;
            }
            case -22:
            case -21: {
                Object[] pair;
                // value must be Object[]{Element, DownloadTask}. Each field entry is an Object[]
                // whose third slot is an int[].
                Element element = (Element) (pair = (Object[]) value)[0];
                DownloadTask task = (DownloadTask) pair[1];
                Vector fields = element.fields;
                boolean enabled = false;
                // Each pass overwrites enabled, so only the last field decides. With no fields it
                // stays false.
                for (int i = 0; i < fields.size(); i++) {
                    enabled = ((int[]) ((Object[]) fields.elementAt(i))[2])[0] != 0;
                }
                if (action == -22) {
                    task.setPaused(enabled);
                } else {
                    task.setDone(enabled);
                }
                break;
            }
            case -20: {
                GestureHandler.setActive(true);
                break;
            }
            case 1: {
                openHomePage();
                return;
            }
            case 2: {
                if (!getActivePage().isLoading()) {
                    openBookmarks();
                    return;
                }
                return;
            }
            case 4: {
                showAbout();
                return;
            }
            case 5: {
                if (!getActivePage().isLoading()) {
                    savePage();
                    return;
                }
                return;
            }
            case 6: {
                openDownloads();
                return;
            }
            case 7: {
                // A loading page is closed before the URL input is shown.
                if (getActivePage().isLoading()) {
                    closeCurrentPage();
                }
                showUrlInput();
                return;
            }
            case 8: {
                showSearch();
                return;
            }
            case 9: {
                GestureHandler.attach(getActivePage().getElement());
                return;
            }
            case 10: {
                buildSettingsPage();
                return;
            }
            case 11: {
                // Going back with no history offers to exit instead.
                if (getActivePage().hasPrevious()) {
                    getActivePage().back();
                    return;
                }
                confirmExit();
                return;
            }
            case 12: {
                getActivePage().forward();
                return;
            }
            case 13: {
                stopLoading();
                return;
            }
            case 14: {
                reloadCurrentPage();
                return;
            }
            case 15: {
                openSelection(value);
                return;
            }
            case 16: {
                if (showConfirmPrompt()) {
                    // While the prompt is shown, value is stored for later. Otherwise the
                    // previously stored shared value is applied now.
                    setSharedValue(value);
                    return;
                }
                applySharedValue(getSharedValue());
                refreshScreen();
                return;
            }
            case 17: {
                Tracker.record(2, 61);
                loadUrl(Strings.get(555));
                return;
            }
            case 21: {
                // Switching tabs needs at least two entries.
                if (entries.size() > 1) {
                    nextTab();
                    return;
                }
                return;
            }
            case 22: {
                // Switching tabs needs at least two entries.
                if (entries.size() > 1) {
                    previousTab();
                    return;
                }
                return;
            }
            case 23: {
                if (!getActivePage().isLoading()) {
                    openNewTab();
                    return;
                }
                return;
            }
            case 24: {
                showTabList();
                return;
            }
            case 25: {
                if (!getActivePage().isLoading()) {
                    duplicateTab();
                    return;
                }
                return;
            }
            case 28: {
                openPageList();
                return;
            }
            case 29: {
                showPageInfo();
                return;
            }
            case 31: {
                String text = null;
                if (value instanceof String) {
                    text = (String) value;
                }
                navigateTo(text);
                return;
            }
            case 33: {
                if (!getActivePage().isLoading()) {
                    showPageAttributes();
                    return;
                }
                return;
            }
            case 34: {
                showFeatureOptions();
                return;
            }
            case 35: {
                infoBar = new InfoBar(getActivePage().getElement());
                boolean enabled = Config.isInfoBarEnabled();
                // When the network is required, the info bar is enabled only if the config allows
                // it and the network is available.
                if (Config.requiresNetwork()) {
                    enabled = enabled && NetworkChecker.isAvailable();
                }
                infoBar.apply(enabled, null);
                return;
            }
            case 36: {
                showZoomMenu();
                return;
            }
            case 38: {
                changeFontSize(1);
                return;
            }
            case 39: {
                showFontMenu();
                return;
            }
            case 41: {
                downloadObject(value);
                return;
            }
            case 42: {
                showBookmarkManager();
                return;
            }
            case 43: {
                applyOptions((Object[]) value);
                return;
            }
            case 44: {
                showSkinMenu();
                return;
            }
            case 45: {
                if (!getActivePage().isLoading()) {
                    sharePage();
                    return;
                }
                return;
            }
            case 46: {
                if (showRestorePrompt()) {
                    return;
                }
                resetState(false);
                refreshScreen();
                return;
            }
            case 47: {
                showCacheMenu();
                return;
            }
            case 48: {
                clearCache();
                return;
            }
            case 50: {
                sendDownloadRequest(getActivePage(), (String[]) value, (byte) 0);
                return;
            }
            case 51: {
                String text = (String) ((Object[]) value)[1];
                getInputState().text = text;
                handleResult(getCachedMenu());
                return;
            }
            case 52: {
                if (showExitPrompt()) {
                    return;
                }
                refreshScreen();
                resetState(true);
                return;
            }
            case 53: {
                showShortcuts();
                return;
            }
            case 54: {
                Tracker.record(0, 6);
                checkTimedPage(0);
                return;
            }
            case 55: {
                // In MIDP, setCurrent(null) asks for the application to be moved to the
                // background.
                display.setCurrent(null);
                return;
            }
            case 56: {
                applyTheme(2);
                return;
            }
            case 57: {
                applyTheme(1);
                return;
            }
            case 58: {
                applyTheme(0);
                return;
            }
            case 61: {
                toggleNightMode();
                return;
            }
            case 62: {
                confirmExit();
                return;
            }
            case 63: {
                openHelp();
                return;
            }
            case 64: {
                showWebScreen();
                return;
            }
            case 66: {
                if (StringUtils.hasText(Constants.startUrl)) {
                    loadUrl(Constants.startUrl);
                    return;
                }
                return;
            }
            case 67: {
                rotateScreen(0);
                return;
            }
            case 68: {
                rotateScreen(1);
                return;
            }
            case 71: {
                moveFocus(0, 1);
                return;
            }
            case 72:
            case 73: {
                applyDisplayMode(action);
                return;
            }
            case 74: {
                if (showDownloadPrompt()) {
                    return;
                }
                DownloadTask.current.enqueue((DownloadItem) value);
                refreshScreen();
                return;
            }
            case 75: {
                setDisplayMode(0);
                return;
            }
            case 76: {
                setDisplayMode(1);
                return;
            }
            case 77: {
                setDisplayMode(2);
                return;
            }
            case 78: {
                setDisplayMode(3);
                return;
            }
            case 79: {
                setDisplayMode(4);
                return;
            }
            case 81: {
                addBookmark();
                return;
            }
            case 82: {
                openLink((byte) 1);
                return;
            }
            case 83: {
                copyPageUrl();
                return;
            }
            case 84: {
                copyLinkUrl();
                return;
            }
            case 85: {
                copyPageTitle();
                return;
            }
            case 86: {
                copySelection();
                return;
            }
            case 87: {
                pasteText();
                return;
            }
            case 88: {
                setFullScreen(true);
                return;
            }
            case 89: {
                clearClipboard();
                return;
            }
            case 90: {
                performClipboardAction(0);
                return;
            }
            case 91: {
                performClipboardAction(1);
                return;
            }
            case 94: {
                performClipboardAction(4);
                return;
            }
            case 95: {
                closeCurrentPage();
                if (StringUtils.hasText(GestureHandler.helpUrl)) {
                    loadUrl(GestureHandler.helpUrl);
                    return;
                }
                return;
            }
            case 96: {
                UpdateChecker.getInstance().check();
                return;
            }
            case 97: {
                return;
            }
            case 98: {
                applyEncoding(arg);
                return;
            }
            case 99: {
                reportStatus();
                return;
            }
            case 100: {
                openTarget(value);
                return;
            }
            case 101: {
                GestureHandler.reset();
                return;
            }
            case 102: {
                relayoutPage();
                updateLayout();
                return;
            }
            case 103: {
                openHistoryPage();
                return;
            }
            case 105: {
                buildMenu();
                return;
            }
            case 106: {
                buildMainMenu();
                return;
            }
            case 107: {
                Element element = getActivePage().getElement();
                if (getActivePage().isLoading()) {
                    // A page that is still loading hands drawBuffer to handleResult before it is
                    // closed.
                    handleResult(drawBuffer);
                }
                closeCurrentPage();
                // The flag is checked on the element from before closing. The reload uses the
                // element of the page that is active after closing, with the currently selected
                // charset.
                if (!element.hasFlag(3)) {
                    Element reloaded;
                    (reloaded = getActivePage().getElement()).charsetIndex = Charsets.selected;
                    reloaded.builder.reload(reloaded.url, reloaded.charsetIndex, 2);
                    return;
                }
                return;
            }
            case 108: {
                showSearchEngines();
                return;
            }
            case 109: {
                Charsets.showMenu();
                return;
            }
            case 110: {
                closeCurrentPage();
                // The charset URL is the base URL followed by the selected charset's name.
                Charsets.apply(Charsets.baseUrl + Charsets.names[Charsets.selected]);
                return;
            }
            case 111: {
                applyZoom(1);
                return;
            }
            case 112: {
                applyZoom(2);
                return;
            }
            case 113: {
                applyZoom(3);
                return;
            }
            case 114: {
                applyZoom(4);
                return;
            }
            case 115: {
                applyZoom(0);
                return;
            }
            case 116: {
                openTools();
                return;
            }
            case 117: {
                saveLink();
                return;
            }
            case 118: {
                resetPage();
                return;
            }
            case 119: {
                ensurePageView();
                return;
            }
            case 120: {
                drawLoadingHint(getActivePage());
                return;
            }
            case 121: {
                handleResult(value);
                break;
            }
            case 122: {
                getActivePage().getElement().layout();
                invalidate();
                return;
            }
            case 123: {
                if (getActivePage().isEditable()) {
                    editForm();
                    return;
                }
                return;
            }
            case 124: {
                if (getActivePage().isEditable()) {
                    submitForm();
                    return;
                }
                return;
            }
            case 125: {
                Charsets.reset();
                return;
            }
            case 127: {
                showNetworkSettings();
                return;
            }
            default: {
                return;
            }
        }
        // Reached only from the cases that end with break instead of return: -98, -24, -22, -21,
        // -20 and 121. Every other case returns before this point, so only those six close the
        // current page afterwards.
        closeCurrentPage();
    }
}

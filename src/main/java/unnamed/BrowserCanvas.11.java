package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class BrowserCanvas extends BaseCanvas implements CommandListener, ItemListener
{
  private Element currentPage = null;
  private static Object cachedResult = null;
  private static boolean flagSet = false;
  public static int noSelection = -99999;
  public int selectedIndex = -1;
  private int pendingCount = 0;
  public WebClient webClient = null;
  public Display display = null;
  public Page currentView = null;
  public byte currentIndex = -1;
  public Vector entries = new Vector<>(4);
  public static byte layoutMode = -1;
  public static byte menuMode = 0;
  public static byte editMode = 0;
  public static int backgroundColor = 16777215;
  public Menu cachedPage = null;
  public static String statusText = "";
  private static byte pendingMode = 0;
  public Hashtable pageMap = null;
  public int scrollOffset = 0;
  public static boolean statusFlag = false;
  public Dialog backCommandItem;
  public Dialog rightSoftKey;
  public Dialog fourthItem;
  public Dialog eighthItem;
  public Dialog backCommand2;
  public Dialog bottomBar3;
  public Dialog backKey;
  public Dialog commandMenu;
  public Dialog menuKey;
  public Dialog cancelKey;
  private Command backCommand4;
  private Command optionsCommand;
  public Command okCommand;
  public Command exitCommand;
  private Command cancelCommand3;
  public Dialog clearKey;
  private boolean layoutDirty;
  private static Timer refreshTimer = null;
  public GestureHandler gestureHandler = null;
  public static String homeUrl = "";
  public static String appVersion = null;
  private static String appPropertyName = "obua";
  private static String cachedText;
  private static String lastTitle;
  public Settings infoBar;
  public Renderer browserView;
  private Button leftButton;
  private Button bottomBar;
  private Button backItem;
  private Button extraButton;
  private Button bookmarkItem;
  public Action canvasLayer;
  private Button menuBar;
  private Button downButton;
  public byte layoutState = 2;
  private byte mainStyle = 2;
  private boolean buttonsVisible = false;
  private static short maxSize;
  private short screenWidth;
  public short topOffset;
  private int contentLeft = 0;
  private int contentWidth = 0;
  public Renderer bottomBar2;
  public static boolean inputLocked;
  private byte layoutStyle = 2;
  public Renderer statusBar;
  private short lastWidth;
  public Keypad cursor = null;
  private Menu pendingMenu = null;
  public Menu activeMenu = null;
  private static Class cachedClass;

  public final void refreshCommands() {
    Page localPage;
    if ((localPage = getActivePage()) == null)
    {
      return;
    }

    boolean bool1 = editMode == 0;

    int i = 0;

    // In menu modes other than 1 and 2 the command bar mode is left as it is.
    if (menuMode == 1) {
      boolean bool2 = bool1 && (localPage.hasContent()) && (!AppState.current().isBusy());
      i = (bool2) && (!isStateTwo()) ? 2 : 0;

      // This forces the full bar even when the page buttons are disabled.
      if (ToolbarConfig.isAlwaysShown())
      {
        i = 2;
      }

      Action.setEnabled(backItem, bool2);

      Action.setEnabled(leftButton, (bool2) && (localPage.hasLink()));
      Action.setEnabled(bottomBar, bool2);

      updateCommandBarMode(i);
    }
    else if (menuMode == 2) {
      i = (bool1) && (!isStateTwo()) ? 2 : 0;

      updateCommandBarMode(i);
    }

    if (ApplicationMode.isCompact()) {
      boolean bool2 = (editMode == 0) && (localPage.hasContent()) && (!AppState.current().isBusy()) && (canShowOverlay());

      Action.setEnabled(bookmarkItem, bool2);
    }

    if (Constants.scrollButtonMode == 1) {
      boolean bool2 = (editMode == 0) && (localPage.hasContent()) && (!isStateThree()) && (!AppState.current().isBusy());

      Action.setEnabled(menuBar, bool2);
      Action.setEnabled(downButton, bool2);
    }

    if (gestureHandler.isActive()) {
      boolean bool2 = (!isStateThree()) && (browserView.mode != 0) && (editMode == 0) && (!localPage.isLocked());

      Action.setEnabled(extraButton, bool2);
    }

    swapItemOrder(localPage.isClosed() ? (byte)0 : (byte)1);
  }

  public final void adjustScrollOffset() {
    Page localPage;
    if ((localPage = getActivePage()) == null) {
      return;
    }

    Element localElement = localPage.getElement();
    if (localElement == null) {
      return;
    }

    if (!localPage.isClosed()) {
      if ((menuMode == 1) && (!localElement.hasFlag(23))) {
        // Shift by width/7+2, e.g. 240/7+2 = 36 pixels. Flag 23 records that the shift was
        // applied, so it is undone exactly once when menuMode leaves 1. Both branches must use the
        // same formula, or the element drifts.
        int i = getWidth() / 7 + 2;
        localElement.scrollTo(0, localElement.scrollY + i);
        localElement.setFlag(23);
      }
      else if ((menuMode != 1) && (localElement.hasFlag(23))) {
        int i = getWidth() / 7 + 2;
        localElement.scrollTo(0, localElement.scrollY - i);
        localElement.clearFlag(23);
      }
    }
  }

  public final void selectStopItem() {
    canvasLayer.select(extraButton);
  }

  /**
   * refreshCommands passes 0 for a closed page and 1 otherwise. If the button to replace is not in
   * the layer, nothing changes.
   */
  private void swapItemOrder(byte paramByte)
  {
    if (menuMode != 1)
    {
      return;
    }

    // Replace the first button in the layer with the second one
    Button localButton1;
    Button localButton2;
    switch (paramByte)
    {
    case 0:
      localButton1 = leftButton;
      localButton2 = backItem;
      break;
    case 1:
      localButton1 = backItem;
      localButton2 = leftButton;
      break;
    default:
      return;
    }

    int i;
    if ((i = canvasLayer.items.indexOf(localButton1)) >= 0)
      canvasLayer.items.setElementAt(localButton2, i);
  }

  public final boolean handleItemAction(Action paramAction, int paramInt)
  {
    switch (paramInt)
    {
    case 0:
      {
        if ((paramAction != menuBar) && (paramAction != downButton)) {
          break;
        }
        // Holding the up or down button schedules a type-2 task carrying the action after 1200 ms.
        // The release path through handleNavigation, or soft-key action 0, clears it.
        Object[] arrayOfObject = TaskScheduler.createTask((byte)2, new Object[] { paramAction });
        TaskScheduler.getInstance().schedule(arrayOfObject, 1200L);
        break;
      }
    case 2:
      {
        if (paramAction == leftButton) {
          runAction((byte)12);
          break;
        }
        if (paramAction == bottomBar) {
          // The pressed state is reset before the key is handled.
          bottomBar.pressed = false;
          handleKey(0);
          break;
        }

        if (paramAction == backItem) {
          swapItemOrder((byte)1);
          getActivePage().onActivate();
          break;
        }

        if (paramAction == extraButton) {
          gestureHandler.activate();
          break;
        }

        if (paramAction == bookmarkItem) {
          int i;
          int j;
          if (Constants.viewMode == 0) {
            i = 3;
            j = 96;
          } else {
            i = 3;
            j = 105;
          }
          // The event is recorded with the view mode from before the toggle, because
          // toggleEditMode flips Constants.viewMode.
          Event.record(i, j);
          toggleEditMode();
          break;
        }

        if (handleNavigation(paramAction)) {
          TaskScheduler.getInstance().clearPendingTasks();
          break;
        }

        byte b;
        if (((paramAction instanceof Button)) && ((b = ((Button)paramAction).actionCode) != -1)) {
          handleAction(b, (byte)-1, ((Button)paramAction).actionArg);
        }
        break;
      }
    default:
      break;
    }

    // Always reports the action as consumed, whichever branch ran.
    return true;
  }

  public final void handleSoftKeyAction(int paramInt)
  {
    switch (paramInt)
    {
    case 0:
      TaskScheduler.getInstance().clearPendingTasks();
      break;
    default:
      break;
    }
  }

  public final boolean handleNavigation(Action paramAction)
  {
    if (paramAction == menuBar) {
      if (getActivePage().getElement().scrollBy(0, -1)) {
        postEvent(2359418);
      }
      // Reports the action as handled even when the element could not scroll. Only an actual move
      // posts the redraw event.
      return true;
    }
    if (paramAction == downButton) {
      if (getActivePage().getElement().scrollBy(0, 1)) {
        postEvent(2359418);
      }
      return true;
    }

    return false;
  }

  /**
   * A request for state 3 is compared before it is resolved, so restoring posts event 114 unless
   * layoutState itself is 3.
   */
  private void setPageMode(int paramInt) {
    if (layoutState != paramInt) {
      postEvent(114);
    }

    // Mode 3 restores the previously saved layout state
    if (paramInt == 3) {
      layoutState = mainStyle;
    } else {
      // Only one level of history is kept. A second change overwrites the saved state, so mode 3
      // returns to the immediately previous state only.
      mainStyle = layoutState;
      layoutState = (byte)paramInt;
    }

    // States other than 0 and 1 keep the old topOffset. getContentHeight ignores it in those
    // states anyway.
    switch (layoutState)
    {
    case 0:
      topOffset = maxSize;
      break;
    case 1:
      topOffset = 0;
      break;
    default:
      break;
    }

    layoutDirty = true;
  }

  public final int scrollUp()
  {
    Page localPage;
    Element localElement;
    // Requires an active page with an element. Hiding the bar (mode 0 to 1) yields a negative
    // offset of the bar height. The page moves only if its scrollPos stays at or above the limit:
    // maxSize, or 0 in menuMode 4. Example: bar 20, limit 0, scrollPos 20 gives scrollPos 0 and
    // contentHeight +20.
    if ((!(localElement = (localPage = getActivePage()).getElement()).hasFlag(14)) && (localElement.layout != null)) {
      int i = 0;

      if (bottomBar2.mode == 0) {
        setScrollMode(1);

        i = 0 - bottomBar2.getHeight();
      }

      short j = maxSize;
      if (menuMode == 4) {
        j = 0;
      }
      if (localPage.scrollPos + i >= j) {
        localPage.setScrollPos(localPage.scrollPos + i);
        localPage.setContentHeight(localPage.contentHeight - i);
      }

      layoutDirty = true;
      // Returns the bar offset even when the page position was left unchanged.
      return i;
    }
    return 0;
  }

  public final int scrollDown()
  {
    Page localPage;
    if ((!(localPage = getActivePage()).isClosed()) && (localPage.getElement().layout != null)) {
      int i = 0;

      if (bottomBar2.mode == 1)
      {
        setScrollMode(0);
        i = 0 + bottomBar2.getHeight();
      }

      short j = maxSize;
      if (menuMode == 4) {
        j = 0;
      }
      // The page is moved back only when it sits exactly at the limit. Any other position keeps
      // its scrollPos while the bar is shown again.
      if (localPage.scrollPos == j) {
        localPage.setScrollPos(localPage.scrollPos + i);
        localPage.setContentHeight(localPage.contentHeight - i);
      }

      layoutDirty = true;
      return i;
    }
    return 0;
  }

  private void handleKeyInput(int paramInt1, int paramInt2, int[] paramArrayOfInt) {
    // Acts only with at least two entries, outside state one, with a non-zero view mode and while
    // online. Otherwise nothing is refreshed.
    if ((entries.size() >= 2) && (!isStateOne()) && (browserView.mode != 0) && (!NetworkChecker.isOffline()))
    {
      if (buttonsVisible) {
        switch (paramInt1) {
        case -2003:
        case 8:
        case 49:
        case 53:
          // Key 8 acts only when the second argument is 2. Other keys in this group always act.
          if ((paramInt1 == 8) && (paramInt2 != 2)) {
            break;
          }
          layoutToolbar(true);
          // paramArrayOfInt[0] is a flag word changed in place for the caller. Bit 4 is cleared by
          // each branch that acts on the key.
          paramArrayOfInt[0] = StringUtils.clearBit(paramArrayOfInt[0], 4);
          postEvent(2359418);
          break;
        case -8:
          break;
        case 1:
        case 50:
          paramArrayOfInt[0] = StringUtils.clearBit(paramArrayOfInt[0], 4);
          if (pendingEvents != 0) {
            postEvent(2);
          }
          break;
        case 2:
        case 52:
          showPreviousPage();
          paramArrayOfInt[0] = StringUtils.clearBit(paramArrayOfInt[0], 4);
          postEvent(2359418);
          break;
        case 5:
        case 51:
        case 54:
          showNextPage();
          paramArrayOfInt[0] = StringUtils.clearBit(paramArrayOfInt[0], 4);
          // 0x24007A equals 2359418, the value the sibling branches pass to postEvent; here it is
          // merged straight into pendingEvents instead.
          pendingEvents |= 0x24007A;
          break;
        case 6:
        case 56:
          paramArrayOfInt[0] = StringUtils.clearBit(paramArrayOfInt[0], 2);
          buttonsVisible = false;
          postEvent(2);
          break;
        // Any key not listed hides the tab buttons.
        default:
          buttonsVisible = false;
          break;
        }
      }
      else if ((paramInt1 == 1) || (paramInt1 == 50)) {
        if (StringUtils.hasBit(paramArrayOfInt[0], 2)) {
          paramArrayOfInt[0] = StringUtils.clearBit(paramArrayOfInt[0], 4);
          paramArrayOfInt[0] = StringUtils.setBit(paramArrayOfInt[0], 2);
          buttonsVisible = true;
          postEvent(2);
        }
        else if (layoutState != 2) {
          paramArrayOfInt[0] = StringUtils.clearBit(paramArrayOfInt[0], 1);
        }
      }

      refreshView();
      return;
    }
  }

  private void paintTabs(Graphics2 paramGraphics2)
  {
    if ((layoutState == 0) || (layoutState == 1)) {
      int size = entries.size();
      short height = topOffset;
      short width = screenWidth;
      int total;
      int parts;
      if (size == 2) {
        total = width - 4;
        parts = 2;
      } else {
        total = 3 * (width - 4);
        parts = size * 3 + 3;
      }
      // Tabs share width-4 pixels, with a 2-pixel margin each side, and the selected tab takes the
      // rounding remainder. With width 240 and 3 tabs: total 708, parts 12, tabWidth 59,
      // activeWidth 236-118 = 118, so the active tab is twice as wide. With 2 tabs, parts is 2 and
      // both get 118. With 1 tab the active width is the full 236.
      int tabWidth = total / parts;
      int activeWidth = width - 4 - tabWidth * (size - 1);
      contentWidth = activeWidth;
      paramGraphics2.begin();
      paramGraphics2.saveClip();
      paramGraphics2.clipRect(0, 0, width, height);
      paramGraphics2.translate(0, 0);
      paramGraphics2.setColor(11);
      paramGraphics2.fillRect(0, 0, width, height);
      int x = 2;
      // The label is only computed in state 0; in state 1 it stays null for every tab.
      String label = null;
      for (int index = 0; index < size; index++) {
        boolean selected = index == this.currentIndex;
        int tabSize = selected ? activeWidth : tabWidth;
        Page page = (Page)entries.elementAt(index);
        if (layoutState == 0) {
          String title = page.getTitle();
          // Narrow tabs show their number instead of the title
          label = tabSize <= StringUtils.charWidth(layoutMode) + StringUtils.stringWidth(layoutMode, "...") + 4 ? String.valueOf(index + 1) : StringUtils.isEmpty(title) ? Strings.getString(155) : title;
        }
        boolean closed = ((Page)entries.elementAt(index)).isClosed();
        if (size > 1) {
          if (selected) {
            contentLeft = x;
            if (!buttonsVisible) {
              paintTab(paramGraphics2, x, label, activeWidth, height, 93);
            } else {
              paintTab(paramGraphics2, x, label, activeWidth, height, 79);
            }
          } else if (closed) {
            paintTab(paramGraphics2, x, label, tabWidth, height, 119);
          } else {
            paintTab(paramGraphics2, x, label, tabWidth, height, 107);
          }
        } else {
          Page.drawSingleTab(paramGraphics2, width, height, label);
        }
        x += tabSize;
      }
      paramGraphics2.setColor(Constants.palette[0]);
      paramGraphics2.drawLine(0, height, width, height);
      paramGraphics2.translate(0, 0);
      paramGraphics2.restoreClip();
      paramGraphics2.end();
      BrowserCanvas canvas = WebClient.browserCanvas;
      drawTiled(paramGraphics2, 0, 0, width, height);
    }
  }

  private static void paintTab(Graphics2 paramGraphics2, int paramInt1, String paramString, int paramInt2, int paramInt3, int paramInt4)
  {
    paramGraphics2.begin();
    paramGraphics2.saveClip();
    paramGraphics2.clipRect(paramInt1, 2, paramInt2, paramInt3);
    // Frame and text colours are taken at style+10 and style+11 in the palette, with the gradient
    // starting at style.
    paramGraphics2.setColor(Constants.palette[paramInt4 + 10]);
    paramGraphics2.drawRoundRect(paramInt1, 2, paramInt2 - 1, paramInt3 - 1, 0);
    paramGraphics2.drawGradient(Constants.palette, paramInt1 + 1, 3, paramInt2 - 3, paramInt3 - 3, paramInt4, 8);
    paramGraphics2.setColor(Constants.palette[paramInt4 + 11]);
    paramGraphics2.setFont(StringUtils.getFont(layoutMode));
    paramGraphics2.drawText(paramString, paramInt1, 2, paramInt2, paramInt3, 2, 2, "...", false, 1);
    paramGraphics2.restoreClip();
    paramGraphics2.begin();
  }

  private void handleRawKey(int paramInt1, int paramInt2, int[] paramArrayOfInt) {
    if (bottomBar2.mode == 0) {
      if ((paramInt1 == -2003) && (bottomBar2.direction == 0)) {
        inputLocked = true;
        handleInput(50, bottomBar2.getOffset() + bottomBar2.getHeight(), true);
        postEvent(128);
        paramArrayOfInt[0] = StringUtils.clearBit(paramArrayOfInt[0], 4);
        return;
      }

      if (bottomBar2.handleKey(paramInt1, paramInt2, paramArrayOfInt)) {
        postEvent(4);
      }
      if ((paramInt1 == 6) && (editMode == 0) && (!getActivePage().isClosed()) && (StringUtils.hasBit(paramArrayOfInt[0], 2))) {
        scrollUp(); return;
      }
    }
    else if (StringUtils.hasBit(paramArrayOfInt[0], 4)) {
      if (paramInt1 == 1) {
        scrollDown();
        return;
      }
    }
    else if (bottomBar2.mode != 2) {
      paramArrayOfInt[0] = StringUtils.clearBit(paramArrayOfInt[0], 1);
    }
  }

  public final void setScrollMode(int paramInt) {
    // Mode 3 restores the previously saved scroll mode
    if (paramInt == 3) {
      paramInt = layoutStyle;
    } else {
      layoutStyle = (byte)bottomBar2.mode;
    }

    // The event and relayout happen only when moveTo reports a change.
    if (bottomBar2.moveTo(paramInt)) {
      postEvent(112);
      layoutDirty = true;
    }
  }

  public final int getContentHeight()
  {
    int i = 0;

    if ((layoutState == 0) || (layoutState == 1)) {
      // Example: state 0 with the bar in mode 0 gives maxSize plus the bar height.
      i = 0 + topOffset;
    }

    if (bottomBar2.mode == 0) {
      i += bottomBar2.getHeight();
    }

    return i;
  }

  private void updateCommandBar() {
    // The bar goes to position 0 in menuMode 0 or 4, and in menuMode 1 while offline. Otherwise it
    // goes to 2.
    if ((menuMode != 0) && (menuMode != 4) && ((menuMode != 1) || (!NetworkChecker.isOffline()))) {
      statusBar.moveTo(2);
    } else {
      statusBar.moveTo(0);
    }

    // Bar height is line height plus 6, e.g. 16 gives 22, plus 11 more in compact mode, giving 33.
    int i = StringUtils.lineHeight(layoutMode) + 6;

    if (ApplicationMode.isCompact()) {
      i += 11;
    }

    statusBar.setHeight(i);
    statusBar.setWidth(WebClient.browserCanvas.getWidth());
  }

  private void createCommandBar()
  {
    // createCommandBar and createKeyBar both replace statusBar, so the last one called decides the
    // bar.
    statusBar = new Renderer(this, 0, 3);
    statusBar.addCommand(backCommandItem);
    statusBar.addSlot(1, null, -1);
    statusBar.addCommand(rightSoftKey);
  }

  private void createKeyBar()
  {
    statusBar = new Renderer(this, 3, 5);
    statusBar.mapKey(78, 12);
    statusBar.mapKey(79, 11);
    statusBar.mapKey(87, 104);
    statusBar.mapKey(81, -86);
    statusBar.mapKey(88, 1);
  }

  private void updateCommandBarMode(int paramInt)
  {
    // Mode 3 restores the previously saved command bar mode
    if (paramInt == 3) {
      paramInt = lastWidth;
    } else {
      // Saves the bar's current mode so that a later call with 3 can return to it.
      lastWidth = (short)statusBar.mode;
    }

    if (statusBar.moveTo(paramInt)) {
      postEvent(8);
      layoutDirty = true;
    }
  }

  /**
   * Slot numbers 1 to 3 map to indexes 0 to 2. Any other value falls back to index 0, the same as
   * slot 1.
   */
  private static int mapCommandIndex(int paramInt)
  {
    switch (paramInt)
    {
    case 1:
      return 0;
    case 2:
      return 1;
    case 3:
      return 2;
    default:
      return 0;
    }
  }

  private void setCommandSlot(Dialog paramDialog, int paramInt)
  {
    // Slots are only touched while the bar is in state 0. A null middle slot is cleared, and other
    // slots are written only when they differ from the current content.
    if (statusBar.state == 0) {
      if ((paramInt == 2) && (paramDialog == null)) {
        statusBar.clearSlot(mapCommandIndex(paramInt));
        return;
      }

      if (getCommandSlot(paramInt) != paramDialog)
        statusBar.setSlot(mapCommandIndex(paramInt), paramDialog);
    }
  }

  public final Dialog getCommandSlot(int paramInt)
  {
    Object localObject;
    if ((statusBar.state == 0) && ((localObject = statusBar.getSlot(mapCommandIndex(paramInt))) instanceof Dialog))
    {
      return (Dialog)localObject;
    }

    return null;
  }

  public final void setLeftRightCommands(Dialog paramDialog1, Dialog paramDialog2)
  {
    setCommandSlot(paramDialog1, 1);
    // The middle slot is always cleared when only two commands are set.
    setCommandSlot((Dialog)null, 2);
    setCommandSlot(paramDialog2, 3);
    statusBar.commit();
    postEvent(8);
  }

  public final void setThreeCommands(Dialog paramDialog1, Dialog paramDialog2, Dialog paramDialog3)
  {
    setCommandSlot(paramDialog1, 1);
    setCommandSlot(paramDialog2, 2);
    setCommandSlot(paramDialog3, 3);
    statusBar.commit();
    postEvent(8);
  }

  private void paintOverlay(Graphics2 paramGraphics2) {
    statusBar.paint(paramGraphics2);

    if ((!ApplicationMode.isCompact()) && (canShowOverlay())) {
      paramGraphics2.saveClip();
      paramGraphics2.clipRect(0, 0, getWidth(), getHeight());
      paramGraphics2.setFontId(layoutMode);

      Image localImage = Strings.getImage(Constants.viewMode == 0 ? 73 : 74);

      // In view mode 1 the text is empty, so only the icon is drawn.
      String str = Constants.viewMode == 0 ? Strings.getString(701) : "";

      int font;
      int i = StringUtils.stringWidth(font = StringUtils.fontId(paramGraphics2.getFont()), str) + localImage.getWidth();
      int j = Math.max(localImage.getHeight(), StringUtils.lineHeight(font));

      // The icon and text are centred together at the bottom. Example: screen 240, text 40 and
      // icon 16 wide gives x = (240-56)/2 = 92.
      int k = (getWidth() - i) / 2;
      int m = getHeight() - j;

      // A background with 2 pixels of padding each side is drawn only in menuMode 2.
      if (menuMode == 2) {
        paramGraphics2.setColor(Constants.palette[11]);
        paramGraphics2.fillRect(k - 2, m, i + 4, j);
      }

      paramGraphics2.drawImage(localImage, k, m, 20);

      if (!StringUtils.isEmpty(str)) {
        paramGraphics2.setColor(Constants.palette[15]);
        paramGraphics2.drawString(str, k + localImage.getWidth(), m + (j - StringUtils.lineHeight(font)) / 2);
      }

      if ((Constants.isFeatureOn()) && (ApplicationMode.isAnimated()))
      {
        paramGraphics2.drawTiles(getOverlayIcon(), k, m, i, j, 20);
      } else {
        drawTiled(paramGraphics2, k, m, i, j);
      }

      paramGraphics2.restoreClip();
    }
  }

  private void navigateTo(String paramString)
  {
    Page localPage;
    Element localElement = (localPage = getActivePage()).getElement();
    if ((!localPage.isLocked()) && (localElement != null)) {
      String str = localElement.getUrl();
      // An empty name falls back to the element title. A locked page or a missing element does
      // nothing.
      if (StringUtils.isEmpty(paramString)) {
        paramString = localElement.title;
      }

      getGestureHandler().open(str, paramString);
      return;
    }
  }

  private void layoutPage(Element paramElement, int paramInt, boolean paramBoolean)
  {
    // Elements that already have lockedBy are left untouched.
    if (paramElement.lockedBy != null) {
      return;
    }

    // Example: title line height 14 gives i = 21 and a minimum height j of 37.
    int i = StringUtils.lineHeight(paramElement.titleFont) + 7;
    int j = 16 + i;
    boolean bool = false;
    // Without flag 32 the flags are reset, and a scrollable element also gets its scroll reset
    // after layout.
    if (!StringUtils.hasBit(paramElement.flags, 32))
    {
      paramElement.setFlags(0);
      bool = true;
    }

    // When the element sits near enough to the bottom, j is stretched so the layout reaches the
    // screen's bottom edge.
    if ((paramElement.isScrollable()) && (paramElement.scrollY / 4 <= getHeight() - j))
    {
      paramElement.hideSomething();

      if (paramElement.scrollY + j < getHeight()) {
        j = getHeight() - paramElement.scrollY;
      }

    }

    // renderLayout is set only for the duration of the layout call.
    paramElement.renderLayout = paramElement.layout;
    Page.layoutElement(paramElement, getWidth(), j, paramInt);
    paramElement.renderLayout = null;

    if (paramElement.isScrollable()) {
      paramElement.setDirty(true);

      if (bool)
        paramElement.resetScroll(0);
    }
    else if (paramElement.isAnchored()) {
      if (paramBoolean) {
        paramElement.refreshAnchor();
      }
      if (paramElement.scrollY + j < getHeight()) {
        j = getHeight() - paramElement.scrollY;
        paramElement.layout.resize(paramElement.layout.indexOf(paramElement.lockedBy), getWidth(), j);
      }

      paramElement.layout.moveItem(paramElement.layout.indexOf(paramElement.lockedBy), 2, paramElement.scrollY);
      paramElement.scrollY += j;
      paramElement.layout.insertItem(paramElement, Entry.findEntry(paramElement.layout, paramElement), paramElement.scrollY);
    }

    paramElement.setScroll(0, 0);
  }

  private void toggleEditMode() {
    // The mode change is saved through Constants.save in both branches. Leaving mode 1 reloads the
    // page instead of laying it out again.
    if (Constants.viewMode == 0) {
      Constants.viewMode = 1;
      if (bookmarkItem != null) {
        bookmarkItem.icon = Strings.getImage(94);
      }

      Page local = getActivePage();
      Element localElement = local.getElement();
      if (localElement.lockedBy == null) {
        layoutPage(localElement, 0, localElement.owner.getHeaderState());
      }
      showMessage(Strings.getString(702), (Displayable)null);
      updatePage(local, localElement, false);
      Constants.save();
      dispatch(2359418);
    }
    else {
      Constants.viewMode = 0;
      if (bookmarkItem != null) {
        bookmarkItem.icon = Strings.getImage(103);
      }
      WebClient.browserCanvas.reloadCurrentPage();
      showMessage(Strings.getString(703), (Displayable)null);
      Constants.save();
    }

    dispatch(2359418);
  }

  public final void showHelpHint(Page paramPage) {
    Object localObject = null;
    Element localElement;
    // The hint is shown at most while promptCount is below 5, which persists through saveHints. It
    // appears only once per run, because pendingMode is static and stays 1.
    if ((Constants.viewMode == 0) && (!ApplicationMode.isCompact()) && (paramPage != null) && (paramPage == WebClient.browserCanvas.getActivePage()) && ((localElement = paramPage.getElement()) != null) && (localElement.isHome()) && (pendingMode == 0) && (Constants.promptCount < 5)) {
      showMessage(Strings.getString(705), (Displayable)null);
      Constants.promptCount += 1;
      pendingMode = 1;
      Constants.saveHints();
    }
  }

  public final boolean canShowOverlay()
  {
    Page local = getActivePage();
    if (local == null) return false;

    Element local2 = local.getElement();
    if (local2 == null) {
      return false;
    }

    if ((!isStateOne()) && (!NetworkChecker.isOffline()) && (local2.isInteractive()))
    {
      return true;
    }

    return false;
  }

  public final boolean hasActiveMenu()
  {
    return (cursor != null) && (Keypad.active);
  }

  public final void setMenu(Menu paramMenu)
  {
    // setMenu and getMenu must use the same condition so both reach the same store. That store is
    // the element's holder when it has a menu, is online and no keypad is active, and pendingMenu
    // otherwise.
    Element localElement = getActivePage().getElement();
    if ((localElement != null) && (localElement.hasMenu()) && (!NetworkChecker.isOffline()) && (!hasActiveMenu())) {
      localElement.menuHolder.menu = paramMenu;
      return;
    }
    this.pendingMenu = paramMenu;
  }

  public final Menu getMenu() {
    Element local = getActivePage().getElement();
    if (local == null) {
      return null;
    }

    boolean bool1 = local.hasMenu();
    boolean bool2 = NetworkChecker.isOffline();
    boolean bool3 = hasActiveMenu();

    if ((local != null) && (bool1) && (!bool2) && (!bool3)) {
      return local.menuHolder.menu;
    }
    return this.pendingMenu;
  }

  public final boolean hasPendingMenu() {
    Menu localMenu;
    return (((localMenu = getMenu()) != null) && (localMenu.visible)) || ((activeMenu != null) && (activeMenu.visible));
  }

  public final void showMenu(Menu paramMenu)
  {
    if (paramMenu != null) {
      // Places the menu just above the status bar. A null menu is ignored.
      paramMenu.setY(WebClient.browserCanvas.getHeight() - statusBar.getHeight());
      refreshView();
    }
  }

  public final void showMenuAt(Menu paramMenu, int paramInt1, int paramInt2) {
    // Requires a non-null menu.
    activeMenu = paramMenu;
    activeMenu.setSize(paramInt1, paramInt2);
  }

  private static Menu buildRootMenu2()
  {
    Menu local = new Menu(-126);

    // While input is locked the root menu offers a single item.
    if (inputLocked) {
      local.addItem(Strings.getString(563), 4);
    } else {
      local.addItem(Strings.getString(516), 11);
      local.addItem(Strings.getString(294), 9);
      local.addItem(Strings.getString(340), 10);
      local.addItem(Strings.getString(563), 4);
      local.addItem(Strings.getString(69), 2);
    }

    return local;
  }

  private void relayoutPage()
  {
    handleInput(-1, -1, true);
  }
}

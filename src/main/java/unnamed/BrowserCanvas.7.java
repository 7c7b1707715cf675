package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The main browser canvas.
 */
public class BrowserCanvas extends BasePage implements CommandListener, Callback {

    private Element currentPage = null;

    public static int noSelection = -99999;

    public int selectedIndex = -1;

    public Vector pendingItems = new Vector(3);

    public byte mode = 0;

    public Display display = null;

    public Page currentView = null;

    private byte menuMode = -1;

    public byte currentIndex = -1;

    public Vector entries = new Vector(4);

    public static byte layoutMode = -1;

    public static byte displayMode = 0;

    public static int[] counters = null;

    public static int[] paletteCopy = null;

    public static byte cursorMode = 0;

    public Menu cachedPage = null;

    private Menu pendingAction = null;

    private static long lastTime = 0L;

    private static byte alignment = 0;

    public static Image[] icons = new Image[25];

    public int scrollX = 0;

    public short frameTime = 0;

    public static long lastPaintTime = 0L;

    public static boolean autoLoad = true;

    public static boolean fullscreenMode = true;

    private static long lastClickTime;

    public Dialog backCommandItem;
    public Dialog bottomBar3;
    public Dialog backKey;
    private Command commandL;
    public Dialog menuKey;
    public Dialog cancelKey;
    public Dialog okKey;
    public Dialog exitKey;
    public Command backCommand;
    public Command cancelCommand;
    public Command clearTextCommand;
    public Command commandH;
    public Command commandI;
    private Command exitCommand;
    public Dialog clearKey;

    public int eventCount = 0;

    public boolean busy = false;

    private static Timer refreshTimer = null;

    public Stack pageHistory = new Stack();

    public static String platform = "java";

    public static String clientVersionCode = "69";

    public static String versionString = "9.0.0.261";

    public static short clientId = 2052;

    private static String cachedUrl;

    public Renderer browserView;

    private Button bottomBar;

    public short canvasWidth;

    public final void showError() {
        showTitledDialog(Strings.get(607),
                new String[]{Strings.get(604), Strings.get(605)});

        requestRepaint(2359418);
    }

    private boolean saveFiles(Object info, Element element) {

        // setState(1) creates the main view if needed before anything is queued, and it does not
        // push that view.
        setState(1);

        if (DownloadManager.instance != null) {

            if (info instanceof String[]) {

                if (element != null) {
                    String[][] request = element.form.getRequest();
                    String   path = RequestBuilder.build(request[0], request[1], "dwfn");

                    info = applySavePath(path, info);
                }

                // A single download is always reported as queued. Its save path is replaced only
                // when a form element is present.
                DownloadManager.enqueue((String[]) info, DownloadManager.defaultPath, (byte) 0);

                return true;
            } else if (info instanceof String[][]) {

                if (element != null) {

                    String[][] request = element.form.getRequest();

                    boolean flag_finish = false;
                    Exception exception = null;

                    // Each file is enqueued only if its "file" + i field in the submitted form is
                    // non-empty. These names match the selects added by writeDownloadPage. A
                    // failure on one file does not stop the rest.
                    for (int i = 0; i < ((String[][]) info).length; i++) {
                        try {
                            String per = RequestBuilder.build(request[0], request[1], StringUtils.concat("file", "" + i));
                            if (!per.equals("")) {
                                DownloadManager.enqueue(((String[][]) info)[i], DownloadManager.defaultPath, (byte) 0);
                                flag_finish = true;
                            }
                        } catch (Exception e) {
                            // Only the first exception is kept. It decides the message once all
                            // files have been tried.
                            if (exception == null)
                                exception = e;
                        }
                    }
                    if (exception != null) {
                        // The exception is recognised by its exact string form, so any change to
                        // the message text thrown for an existing file makes this fall back to the
                        // generic error.
                        if (exception.toString().trim().equals("java.lang.Exception: exist")) {
                            showMessage(Strings.get(390), (Displayable) null);
                        } else {
                            showError();
                        }
                    } else if (!flag_finish) {
                        showMessage(Strings.get(391), (Displayable) null);
                    }
                    // Returns true when at least one file was queued, even if another file failed.
                    return flag_finish;
                }
            }
        }
        return false;
    }

    private static Object applySavePath(String path, Object info) {
        if (path != null && path.length() > 0) {
            String[] arr = (String[]) info;
            if (arr.length < 3) {
                return info;
            }
            try {
                if (arr[3] != path) {
                    arr[3] = path;
                }
            } catch (Exception e) {
            }
        }
        return info;
    }

    public final void resetState() {
        closeCurrentPage();
        requestRepaint(2359418);
        if (getActivePage() != null) {
            getActivePage().data = null;
            getActivePage().payload = null;
        }
        AppConfig.save();
    }

    private final void saveContent() {
        String[][] request = getActivePage().getCurrentElement().form.getRequest();
        String   name = RequestBuilder.build(request[0], request[1], "dwfn");

        DownloadManager manager = new DownloadManager(this);

        byte[] bytes = getActivePage().content.bytes;
        int len = bytes.length;
        // The bytes are written by a fresh manager, and then their length is recorded through the
        // shared instance under the same path and name.
        manager.saveBytes(DownloadManager.defaultPath, name, bytes);
        DownloadManager.instance.saveBytes(DownloadManager.defaultPath, name, len, (byte) 0);
    }

    private final void showUrlInput() {

        // The maximum length of the URL box comes from setting 512.
        int maxLength = AppConfig.get().getInt(512);
        TextBox inputBox = new TextBox(Strings.get(647), "", maxLength, TextField.URL);
        inputBox.addCommand(commandL);
        inputBox.addCommand(commandI);
        inputBox.addCommand(clearTextCommand);
        inputBox.addCommand(commandH);
        inputBox.addCommand(cancelCommand);
        inputBox.setCommandListener(this);
        BrowserCanvas.this.display.setCurrent(inputBox);
    }

    private final boolean downloadUrl(String url) {

        Element ele = Element.obtain();

        // This goes through the same seven-field normalisation as dispatchDownload. Mode 1 builds
        // the menu without the back link.
        String[] fields = new String[]{url, null, null, null, null, null, null};
        writeDownloadMenu(ele, StringUtils.normalizeFields(fields[0], fields[1], fields[2], fields[3], fields[4],
                fields[5], fields[6]), (byte) 1);

        showElement((byte) 2, ele, (byte) 0);

        return true;
    }

    public final void handleDownload(Page screen, String[] download) {
        dispatchDownload(screen, download, (byte) 0);
    }

    private void dispatchDownload(Page screen, String[] download, byte which) {

        try {

            Page downLoadpage = screen == null ? getActivePage() : screen;

            String[] jad = new String[7];

            // This copies into a seven-slot array so normalizeFields always gets seven arguments.
            // A download array longer than seven throws here, and the catch below ends the call
            // silently with no repaint.
            System.arraycopy(download, 0, jad, 0, download.length);
            jad = StringUtils.normalizeFields(jad[0], jad[1], jad[2], jad[3], jad[4], jad[5], jad[6]);

            // The server-offered choice page is used only for calls with which == 0, and only when
            // state is 1, a second server host is set, the feature is enabled and there have been
            // fewer than two retries. Calls with which == 1 always build the local menu or queue a
            // .uct file instead.
            if (which == 0 && (isJavaAppFile(download[0]) || isJadMime(download[5])) && Config.state == 1 && StringUtils.notEmpty(Config.serverHosts[1]) && Constants.enabled && Event.retryCount < 2) {

                // Let the server offer the ways to fetch the file
                if (jad != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(stream);
                    int label;
                    if (!isJavaAppFile(jad[0]) && !isJadMime(jad[5])) {
                        label = 107;
                    } else {
                        label = 106;
                    }
                    out.writeUTF(Strings.get(label));
                    out.writeUTF(StringUtils.joinWith("ext:dwbywap:", "||", jad[0]));
                    if (AppConfig.isDownloadEnabled()) {
                        out.writeUTF(Strings.get(108));
                        out.writeUTF(joinFields("ext:add_dl/", jad));
                    }
                    out.writeUTF(Strings.get(109));
                    out.writeUTF("ext:back");
                    // client_data is the UTF-encoded list of label and link pairs shown on the
                    // choice page, turned into chars and then URL-encoded. The pairs are written
                    // in the same order as writeDownloadMenu shows its links.
                    char[] chars = StringUtils.toChars(stream.toByteArray());
                    String clientData = StringUtils.encodeUrl(new String(chars));
                    String fileName = UrlUtils.getFileName(StringUtils.encodeUrl(jad[3]));
                    // The extension is everything after the first dot, so "a.b.jar" gives "b.jar",
                    // and a name with no dot gives "".
                    String extension = StringUtils.notEmpty(fileName) && fileName.indexOf('.') != -1
                            ? fileName.substring(fileName.indexOf('.') + 1) : "";
                    if (extension == null) {
                        extension = "";
                    }
                    String[] keys = {"ucparam_fr", "ucparam_pf", "ucparam_ve", "client_data", "caller", "request_id",
                            "request_type", "language", "resource_type", "resource_name", "resource_url", "extra_info"};
                    String[] values = {platform, clientVersionCode, versionString, clientData, "uc-java", "0", "0",
                            String.valueOf(clientId), extension, jad[3], jad[0], "size:" + jad[6]};
                    startRequest(RequestBuilder.build(StringUtils.joinWith("t:wsr", "|", Config.serverHosts[1]), 1, 0,
                            "UTF-8", null, 1, 0, keys, values, null, null, null),
                            RequestBuilder.build(screen, 3, RequestBuilder.newElement(3)));
                }

            } else {

                if (jad[3] != null && jad[3].endsWith(".uct")) {

                    String msg;
                    if (Constants.getFeatureLevel() >= 5) {
                        msg = StringUtils.joinWith(Strings.get(114), ",", Strings.get(50));
                    } else {
                        // busy is set when a .uct file is queued and is not cleared in this class.
                        // While it stays set, later .uct requests only show message 51.
                        if (busy) {
                            msg = Strings.get(51);
                        } else {
                            busy = true;
                            DownloadManager.enqueue(jad, null, (byte) 3);
                            msg = Strings.get(54);
                            DownloadManager.instance.refresh();
                        }
                    }
                    WebClient.browser.showMessage(msg, (Displayable) null);
                } else {

                    Element ele = Element.obtain();

                    writeDownloadMenu(ele, jad, (byte) 0);

                    downLoadpage.load(ele);

                }
            }
            requestRepaint(2359418);
        } catch (Exception e) {
        }
    }

    /**
     * Fills the element with the download choice page.
     */
    private void writeDownloadMenu(Element elem, String[] download, byte mode) {

        try {

            String downType = download[3];

            elem.beginTable();
            elem.beginRow();
            elem.setTitle(Strings.get(90));

            elem.addText(" ");
            TextStyle titleStyle = new TextStyle();
            // The style value is what drives which links are highlighted. It starts at 5 for a
            // plain file or 3 for a Java app.
            titleStyle.configure(10, 38, (byte) 16);
            elem.setStyle(titleStyle);
            elem.addText(StringUtils.concat(Strings.get(105), ": "));
            elem.addText(downType);
            elem.newLine();

            String string_btn;
            short styleOption;
            if (!isJavaAppFile(download[0]) && !isJadMime(download[5])) {
                string_btn = Strings.get(107);
                styleOption = 5;
            } else {
                string_btn = Strings.get(106);
                styleOption = 3;
            }

            elem.addText("  ");
            // Both branches link to the same target. Only the label differs, and the label gets an
            // extra suffix only for a Java app in WAP mode.
            if (!isJavaAppFile(download[0]) && !isJadMime(download[5]) || !AppConfig.isWapMode()) {
                elem.addLink(StringUtils.joinWith("ext:dwbywap:", "||", download[0]), null);
                elem.addText(string_btn);
            } else {
                elem.addLink(StringUtils.joinWith("ext:dwbywap:", "||", download[0]), null);
                elem.addText(StringUtils.concat(string_btn, Strings.get(117)));
            }
            elem.endBlock();
            elem.newLine();

            if (AppConfig.isDownloadEnabled()) {

                String string_netdisk = Strings.get(108);

                elem.addText("  ");

                if (AppConfig.isWapMode() && (isJavaAppFile(download[0]) || isJadMime(download[5]))) {
                    // A Java app in WAP mode with downloads enabled ends up with 3 | 0x20 = 35. A
                    // plain file with downloads enabled gets 5 | 8 = 13.
                    styleOption |= 0x20;
                    elem.addLink(joinFields("ext:add_dl/", download), null);
                    elem.addText(StringUtils.concat(string_netdisk, Strings.get(118)));
                    elem.endBlock();
                } else {
                    elem.addLink(joinFields("ext:add_dl/", download), null);
                    elem.addText(string_netdisk);
                    elem.endBlock();
                    styleOption |= 8;
                }
                elem.newLine();
            }

            // The back link is only offered in mode 0
            if (mode == 0) {
                String string_dontsave = Strings.get(109);
                elem.addText("  ");
                elem.addLink("ext:back", null);
                elem.addText(string_dontsave);
                elem.endBlock();
            }
            ((Config) getSettings()).applyStyle(elem, styleOption);

            elem.finish();
            elem.close();
        } catch (Exception e) {
        }
    }

    /**
     * Builds command followed by every field passed through encodeUrl, with "||" between fields.
     * For example {a, b} gives "ext:add_dl/a||b" when encodeUrl leaves them unchanged. A null
     * array gives null, and an empty array gives just the command.
     */
    public static String joinFields(String command, String[] fields) {

        if (fields == null) return null;

        StringBuffer url = new StringBuffer(2 * fields.length + 1);
        url.append(command);

        for (int i = 0; i < fields.length; i++) {
            url.append(StringUtils.encodeUrl(fields[i])).append((i == fields.length - 1) ? "" : "||");
        }

        return url.toString();
    }

    private static String[] parseAddDownload(String url) {

        // This strips the prefix that joinFields adds and splits on the same "||" separator. The
        // tokens are not URL-decoded here.
        url = url.substring("ext:add_dl/".length());

        String[] token = StringUtils.splitBy(url, "||");

        return token;
    }

    private void handleUcDownload(Page screen, String url) {

        if (StringUtils.isEmpty(url)) return;

        String dat = null;
        try {
            dat = url.substring("ext:uc_dw:".length());
        } catch (Exception e) {
        }
        if (StringUtils.isEmpty(dat)) return;
        String[] fields;
        if ((fields = parseDownloadEntry(dat)) == null) return;

        dispatchDownload(screen, fields, (byte) 1);
    }

    private static String[] parseDownloadEntry(String data) {

        String[] info = new String[6];
        String[] arr;

        // An entry whose first field is empty is rejected with null, and callers skip or abandon
        // it.
        if (StringUtils.isEmpty((arr = StringUtils.splitFields(data, "|", true))[0])) return null;

        final int length = arr.length;
        final int count = 4;

        // Copy at most the first four fields
        for (int i = 0; (count >= length && i < length) || (count < length && i < count); i++) {
            info[i] = arr[i];
        }

        // Swap fields 1 and 3
        String tmp;
        tmp = info[3];
        info[3] = info[1];
        info[1] = tmp;

        return info;
    }


    private void handleBatchDownload(Page screen, String url) {

        if (StringUtils.isEmpty(url)) return;

        String dat = null;
        try {
            dat = url.substring("ext:uc_dw_batch:".length());
        } catch (Exception e) {
        }
        if (StringUtils.isEmpty(dat)) return;
        String[] fields;

        // Batch entries are separated by "^", and each entry is parsed like a single uc_dw entry.
        if ((fields = StringUtils.splitFields(dat, "^", true)) == null) return;

        Vector info = new Vector();

        for (int i = 0; i < fields.length; i++) {

            String[] item = parseDownloadEntry(fields[i]);

            if (item == null) continue;

            info.addElement(item);
        }

        String[][] info4 = new String[info.size()][];
        boolean needSaveDlInfo = false;

        for (int i = 0; i < info.size(); i++) {
            info4[i] = (String[]) info.elementAt(i);

            // When slots 2 and 3 are both empty, the first two fields are re-split into a full
            // record.
            if (info4[i][2] == null && info4[i][3] == null) {
                info4[i] = StringUtils.splitPair(info4[i][0], info4[i][1]);
            }

            // The length is checked because a re-split record may be shorter than four entries.
            if (info4[i].length > 3) {

                if (StringUtils.notEmpty(info4[i][3])) {

                    String tmp0 = mangleExtension(info4[i][3]);

                    // A changed name sets needSaveDlInfo, which adds the extra notice (strings 609
                    // and 610) to the save form.
                    if (!tmp0.equals(info4[i][3])) {
                        info4[i][3] = tmp0;
                        needSaveDlInfo = true;
                    }
                }

            }
        }

        writeDownloadPage(screen, Strings.get(598), "ext:dwsave", needSaveDlInfo, info4);
    }

    /**
     * Builds the save form for a batch download.
     */
    private void writeDownloadPage(Page screen, String pageTitle, String action, boolean needSaveDlInfo, Object data) {

        try {

            Element elem = Element.obtain();

            elem.dirty = true;

            elem.setKind(7);

            elem.setTitle(pageTitle);

            elem.setAction(action);

            if (data instanceof String[][]) {

                // The file list is kept on the screen so the later "ext:dwsave" submission can be
                // matched to it by index.
                screen.data = data;

                elem.beginTable();
                elem.beginRow();

                int defaultWidth_height;
                defaultWidth_height = StringUtils.lineWidth(layoutMode) + 4;

                int form = elem.addField(StringUtils.toBytes(action), 1, 0, null, null);

                elem.addText(Strings.get(601));
                byte[] path = StringUtils.toBytes("dwurl");
                String savePath = DownloadManager.defaultPath;
                byte[] val_path = StringUtils.toBytes((savePath == "/") ? Strings.get(602) : savePath);
                // The path input is named "dwurl" and is prefilled with the default download path,
                // or with string 602 when that path is the same object as "/".
                elem.addInput(form, path, path, val_path, val_path, null, -1, canvasWidth, defaultWidth_height, 2, 0);
                elem.newLine();


                elem.addText(StringUtils.concat(Strings.get(41), ":"));
                elem.newLine();

                for (int i = 0; i < ((String[][]) data).length; i++) {
                    String filename = StringUtils.concat("file", "" + i);
                    // The select for file i is named "file" + i. saveFiles reads the submitted
                    // values back under exactly these names.
                    elem.addSelect(form, filename, filename, filename);

                    elem.addText(((String[][]) data)[i][3]);
                    elem.newLine();
                }
                elem.addButton(form, "down", pageTitle, layoutMode);

                TextStyle tStyle = new TextStyle();
                tStyle.configure(4, 0xff0000, (byte) 17);
                elem.setStyle(tStyle);

                elem.newLine();
                elem.newLine();
                elem.newLine();
                elem.addText(StringUtils.concat("  ", Strings.get(623)));
                elem.newLine();

                if (needSaveDlInfo) {
                    elem.setStyle(tStyle);
                    elem.addText(StringUtils.concat(Strings.get(609), Strings.get(610)));
                    elem.newLine();
                }
                elem.setStyle(tStyle);
                elem.addText(Strings.get(627));
                elem.newLine();

                elem.finish();

                elem.close();
            }

            showPage(elem, new Dialog(pageTitle, (short) 103), new Dialog(Strings.get(324), (short) 24));
        } catch (Exception e) {
        }
    }

    public final void sendDownloadRequest(Page page, String[] request, byte mode) {

        switch (mode) {

            case 0: {
                try {
                    // A request with empty slots 2 and 3 is re-split from its first two fields. If
                    // the array is too short the exception is ignored and the request is kept as
                    // given.
                    if (request[2] == null && request[3] == null) {
                        request = StringUtils.splitPair(request[0], request[1]);
                    }
                } catch (Exception e) {
                }

                page.data = request;

                String headUrl = Strings.get(598);
                boolean needSaveDlInfo = false;
                String tail = null;
                if (page.data != null && page.data instanceof String[]) {

                    String[] download = (String[]) page.data;

                    // The file name shown in the save dialog is slot 3, passed through
                    // mangleExtension. String 600 is used when the name is missing or empty.
                    if (download.length > 3 && download[3] != null && download[3].length() > 0) {
                        tail = download[3];

                        String tmp0 = mangleExtension(tail);

                        if (!tmp0.equals(tail)) {
                            needSaveDlInfo = true;
                        }
                        tail = tmp0;
                    } else {
                        tail = Strings.get(600);
                    }
                } else {
                    tail = Strings.get(600);
                }

                showSaveDialog(StringUtils.toBytes(headUrl), StringUtils.toBytes(tail), DownloadManager.defaultPath, "ext:dwsave", new Dialog(Strings.get(325), (short) 103), new Dialog(Strings.get(324), (short) 24), needSaveDlInfo, page.data);
            }
            break;
            // Mode 1 hands the first field to openExternal and shows no save dialog.
            case 1:
                openExternal(request[0]);
                break;
            default:
                break;
        }
    }

    private final void saveLink() {

        Page op = getActivePage();
        Element opElem;
        byte[] etype;

        if (op == null) return;

        if ((opElem = op.getCurrentElement()) == null) {
            return;
        }

        int index = opElem.focusIndex;

        // Nothing is saved without a focused entry and a non-blank page URL.
        if (index == -1 || opElem.pageUrl == null
                || StringUtils.isBlank(opElem.pageUrl)) {
            return;
        }

        etype = Element.readBlock(opElem.blockData, index);

        // Only images and entries of kind 14 can be saved
        if (!Element.isImageKind(etype[0]) && etype[0] != 14) return;

        Vector keySet = new Vector(), valSet = new Vector();

        keySet.addElement("command");
        valSet.addElement("saveto");

        keySet.addElement("page_url");
        valSet.addElement(opElem.pageUrl);

        String final_url = opElem.getImageUrl();

        byte[] record = (byte[]) ((Object[]) opElem.getRecords(opElem.blockData, opElem.focusIndex).elementAt(0))[0];

        if (Element.isImageKind(record[0])) {
            // For images a link URL is preferred, but it falls back to the image URL when the link
            // is missing or four characters or shorter.
            if ((final_url = opElem.getLinkUrl()) == null || final_url.length() <= 4) {
                final_url = opElem.getImageUrl();
            }

            if (final_url != null) {
                keySet.addElement("img_url");
                valSet.addElement(final_url);
            }

        } else {

            if (final_url != null) {

                // A blank link URL abandons the request without sending anything.
                if (StringUtils.isBlank(final_url)) {
                    keySet.removeAllElements();
                    valSet.removeAllElements();
                    return;
                }

                keySet.addElement("link_url");
                valSet.addElement(final_url);
            }
        }

        // Direct links also carry the cookies for the target and for the page. The store is loaded
        // again before each lookup.
        if (opElem.isDirectLink()) {

            keySet.addElement("wap_direct");
            valSet.addElement("");

            String page_cookie;

            CookieStore.load();

            String cookie_url = CookieStore.get(final_url);

            if (Element.isImageKind(record[0])) {
                keySet.addElement("img_cookie");
            } else {
                keySet.addElement("link_cookie");
            }
            valSet.addElement(cookie_url);
            CookieStore.load();
            page_cookie = CookieStore.get(opElem.pageUrl);

            keySet.addElement("page_cookie");
            valSet.addElement(page_cookie);
        }

        String[] key = new String[keySet.size()];
        String[] val = new String[valSet.size()];

        keySet.copyInto(key);
        valSet.copyInto(val);

        startRequest(RequestBuilder.build(key, val),
                RequestBuilder.build(op, 0, RequestBuilder.newElement(0)));
    }

    private final void openNetdisk(String lnk, Page screen) {

        int offset = 0;
        offset = lnk.indexOf("ext:dl_by_netdisk:") + "ext:dl_by_netdisk:".length();
        // The token list needs at least four entries. Token 0 is sent as the link URL and token 3
        // as the page URL.
        String[] token = StringUtils.splitBy(lnk.substring(offset), "|");

        CookieStore.load();
        String cookie = CookieStore.get(token[0]);

        String[] keySet = new String[]{"wap_direct", "command", "link_url", "page_url", "link_cookie"};
        String[] valSet = new String[]{"", "uclx", token[0], token[3], cookie};

        startRequest(
            RequestBuilder.build(keySet, valSet),
            RequestBuilder.build(screen, 0, RequestBuilder.newElement(0))
        );
    }

    /**
     * Downloads the target of the focused element.
     */
    private final void downloadCurrent() {

        Page op = getActivePage();
        Element opElem;
        byte[] etype;

        if (op == null) return;

        if ((opElem = op.getCurrentElement()) == null) {
            return;
        }

        etype = Element.readBlock(opElem.blockData, opElem.focusIndex);

        if (!Element.isImageKind(etype[0]) && etype[0] != 14) return;

        etype = (byte[]) ((Object[]) opElem.getRecords(opElem.blockData, opElem.focusIndex).elementAt(0))[0];

        String final_url;

        if (Element.isImageKind(etype[0])) {
            if ((final_url = opElem.getLinkUrl()) == null || final_url.length() <= 4) {
                final_url = opElem.getImageUrl();
            }
        } else {
            final_url = opElem.getImageUrl();
        }

        if (StringUtils.isBlank(final_url)) return;

        // Direct links are dispatched locally with which == 1, which bypasses the server-offered
        // choice page. Other links are sent to the server as a "download" command with the
        // referring page.
        if (opElem.isDirectLink()) {

            // Slot 1 carries the page URL, so after normalizeFields it is handled the same way as
            // a uc_dw entry.
            dispatchDownload(op, new String[]{final_url, opElem.pageUrl, null, null, null, null}, (byte) 1);
        } else {

            String pageUrl = opElem.pageUrl;

            if (final_url != null) {
                String[] keySet = new String[3];

                keySet[0] = "command";
                keySet[1] = "url";

                keySet[2] = "ref";

                Object[] request = RequestBuilder.build(keySet,
                        new String[]{"download", final_url, pageUrl == null ? "" : pageUrl});

                Element elem = RequestBuilder.newElement(0);

                startRequest(request, RequestBuilder.build(getActivePage(), 0, elem));
            }
        }

        refresh(2359418);
    }

    private final void redraw() {
        setState(0);
    }

    private void setState(int state) {

        // Create the main view on first use
        if (currentView == null) {
            currentView = new Page(this);

            Element dummy = Element.obtain();
            DownloadManager dummyHandler = new DownloadManager(this, (byte) 0);
            ((Handler) dummyHandler).apply(dummy);
            dummy.setHandler(dummyHandler);

            currentView.load(dummy);
            currentView.handler = dummyHandler;
        }

        if (state == 0) {
            pushPage(currentView, (Menu) null, (Object) null);
            refreshUi();
        } else if (state == 2) {
            showMessage(Strings.get(611), this);
            return;
        }

        // Once menuMode is 0, this method never changes it again.
        if (menuMode != 0) menuMode = (byte) state;

        requestRepaint(2359418);
    }

    private final void openMenu() {
        pushMenu(0, 0);
    }

    private void pushMenu(int newX, int newY) {

        Element dummy = Element.obtain();
        showPage(dummy, (Dialog) null, (Dialog) null);
        // The handler is attached to whatever page is on top of pageHistory once showPage has run.
        // It is applied to the element before the element takes it as its handler.
        Handler menuHandler = new MenuHandler(this, (Page) pageHistory.peek(), newX, newY);
        ((Page) pageHistory.peek()).handler = menuHandler;
        menuHandler.apply(dummy);
        dummy.setHandler(menuHandler);
    }
}

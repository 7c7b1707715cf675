package unnamed;

import cn.uc.application.app.WebClient;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Vector;
import javax.microedition.io.Connector;

/**
 * 下载管理：下载队列（记录库 "dl_list"）、逐个取回文件（DownloadTask）、把字节或页面写成文件，
 * 以及 "ext:lp:lp_dw_manager" 标签页上的下载管理页（任务的暂停、继续、重下、删除）。
 */
public class DownloadManager implements Handler, Runnable {

    private static final String STORE = "dl_list";

    /** The manager of the download page; set by the view constructor. */
    public static DownloadManager instance;

    /** Folder that downloads go to; "/" is the first file system root. */
    public static String defaultPath = "/";

    /** Folder that saved pages (.uhtml) go to. */
    public static String pageSavePath = "/";

    /** The task being downloaded now, or null. */
    public static Object activeDownload;

    /** All tasks, the list setPaused works on. */
    public static Object allTasks;

    private static Vector tasks;

    /** The download pages built, rebuilt on each change. */
    private static Vector views = new Vector();

    private final BrowserCanvas canvas;

    private Element element;

    public DownloadManager(BrowserCanvas canvas) {
        this.canvas = canvas;
        load();
    }

    public DownloadManager(BrowserCanvas canvas, byte mode) {
        this(canvas);
        instance = this;
    }

    // ---- the queue ----

    private static void load() {
        if (tasks != null) {
            return;
        }
        tasks = new Vector();
        allTasks = tasks;
        byte[] data = StringUtils.readRecord(STORE);
        try {
            if (data != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int n = in.readInt(); n > 0; n--) {
                    tasks.addElement(DownloadTask.read(in));
                }
            }
        } catch (Exception e) {
        }
    }

    private static void store() {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            out.writeInt(tasks.size());
            for (int i = 0; i < tasks.size(); i++) {
                ((DownloadTask) tasks.elementAt(i)).write(out);
            }
            StringUtils.writeRecord(STORE, buf.toByteArray());
        } catch (Exception e) {
        }
    }

    static synchronized void add(DownloadTask task) {
        load();
        if (!tasks.contains(task)) {
            tasks.addElement(task);
        }
    }

    static synchronized void remove(DownloadTask task) {
        tasks.removeElement(task);
        if (DownloadTask.current == task) {
            DownloadTask.current = null;
        }
    }

    /** Saves the list, starts the next waiting task and shows the change. */
    static synchronized void changed() {
        store();
        if (activeDownload == null) {
            for (int i = 0; i < tasks.size(); i++) {
                DownloadTask t = (DownloadTask) tasks.elementAt(i);
                if (t.state == DownloadTask.WAITING) {
                    t.state = DownloadTask.RUNNING;
                    activeDownload = t;
                    new Thread(t).start();
                    break;
                }
            }
        }
        refreshView();
    }

    static synchronized void finished(DownloadTask task) {
        // A skin (type 3) that ends lets the next skin link queue its file.
        if (task.type == 3) {
            WebClient.browserCanvas.busy = false;
        }
        if (activeDownload == task) {
            activeDownload = null;
        }
        changed();
    }

    /** Rebuilds the download pages on the event thread, which also paints them. */
    static void refreshView() {
        for (int i = 0; i < views.size(); i++) {
            DownloadManager view = (DownloadManager) views.elementAt(i);
            view.canvas.display.callSerially(view);
        }
    }

    public void run() {
        build();
        canvas.requestRepaint(2359418);
    }

    public static boolean isActive() {
        return activeDownload != null;
    }

    /** Whether some task still waits or runs. */
    public static boolean hasPendingTasks() {
        load();
        for (int i = 0; i < tasks.size(); i++) {
            byte s = ((DownloadTask) tasks.elementAt(i)).state;
            if (s == DownloadTask.WAITING || s == DownloadTask.RUNNING) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pauses the tasks of target (the task list) when the program stops: the running one always,
     * the waiting ones too when the user quits. They go on after "start all".
     */
    public static void setPaused(Object target, boolean quit) {
        Vector list = (Vector) target;
        for (int i = 0; i < list.size(); i++) {
            DownloadTask t = (DownloadTask) list.elementAt(i);
            if (t.state == DownloadTask.RUNNING || (quit && t.state == DownloadTask.WAITING)) {
                t.state = DownloadTask.PAUSED;
            }
        }
        store();
    }

    public static String getTitle(DownloadTask task) {
        return task == null ? null : task.name;
    }

    /**
     * Queues info ({url, referrer, -, name, -, mime, size}) to be saved in path. Throws
     * Exception("exist") when the file is there already or queued.
     */
    public static void enqueue(String[] info, String path, byte type) throws Exception {
        load();
        String url = info[0];
        String name = info.length > 3 && info[3] != null && info[3].length() > 0 ? info[3] : fileName(url);
        String dir = path == null ? defaultPath : path;
        DownloadTask task = new DownloadTask(url, name, dir, type);
        for (int i = 0; i < tasks.size(); i++) {
            if (task.getPath().equals(((DownloadTask) tasks.elementAt(i)).getPath())) {
                throw new Exception("exist");
            }
        }
        Resource file = Resource.open(task.getPath(), Connector.READ);
        boolean exists = file.exists();
        file.close();
        if (exists) {
            throw new Exception("exist");
        }
        add(task);
        changed();
    }

    private static String fileName(String url) {
        String name = url;
        int q = name.indexOf('?');
        if (q >= 0) {
            name = name.substring(0, q);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        return name.length() > 0 ? name : Strings.get(600);
    }

    /** Queues the download of an "ext:dwo_new:url||referrer||...||name" link, fields URL-encoded as joinFields writes them. */
    public void addTask(String link) {
        String[] info = StringUtils.split(link.substring(link.indexOf(':', 4) + 1), "||");
        for (int i = 0; i < info.length; i++) {
            info[i] = StringUtils.decode(info[i], "UTF-8");
        }
        if (info[0].length() == 0) {
            return;
        }
        try {
            enqueue(info, defaultPath, (byte) 0);
        } catch (Exception e) {
            if ("exist".equals(e.getMessage())) {
                canvas.showMessage(Strings.get(606), null);
            } else {
                canvas.showError();
            }
        }
    }

    /** Starts every task that is not finished. */
    public void startDownloads() {
        load();
        for (int i = 0; i < tasks.size(); i++) {
            ((DownloadTask) tasks.elementAt(i)).resume();
        }
        changed();
    }

    /** Whether no download runs now, so a new transfer can be handed over. */
    public boolean isReady() {
        return activeDownload == null;
    }

    // ---- writing files ----

    /** Writes element as a saved page (.uhtml) to path/name. */
    public void save(String path, String name, Element el) {
        Resource file = null;
        DataOutputStream out = null;
        try {
            file = Resource.open(Resource.toUrl(path, name), Connector.READ_WRITE);
            // A name that exists is refused as a download's is, and the form stays for another name.
            if (file.exists()) {
                throw new Exception("exist");
            }
            out = new DataOutputStream(file.openOutputStream(0L));
            el.write(out);
            out.flush();
            addSavedFile(path, name, (int) file.size(), (byte) 0);
            canvas.resetState();
            canvas.showMessage(Strings.get(611), null);
        } catch (Exception e) {
            if ("exist".equals(e.getMessage())) {
                canvas.showMessage(Strings.get(606), null);
            } else {
                canvas.showError();
            }
        } finally {
            try { if (out != null) out.close(); } catch (Exception e) {}
            if (file != null) file.close();
        }
    }

    /** Writes bytes to path/name. */
    public void saveBytes(String path, String name, byte[] bytes) {
        Resource file = null;
        OutputStream out = null;
        try {
            file = Resource.open(Resource.toUrl(path, name), Connector.READ_WRITE);
            out = file.openOutputStream(0L);
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            canvas.showError();
        } finally {
            try { if (out != null) out.close(); } catch (Exception e) {}
            if (file != null) file.close();
        }
    }

    /** Lists a file of len bytes saved to path/name as a finished task. */
    public void addSavedFile(String path, String name, int len, byte type) {
        DownloadTask task = new DownloadTask("", name, path, type);
        task.total = task.received = len;
        task.state = DownloadTask.DONE;
        add(task);
        changed();
    }

    // ---- the download manager page ----

    public void attach(Element el) {
        element = el;
        if (!views.contains(this)) {
            views.addElement(this);
        }
        build();
    }

    /** Builds the download pages again from the task list. */
    public void refresh() {
        refreshView();
    }

    private void build() {
        Element el = element;
        int focus = el.focusIndex;      // kept, so that the updates of a running download leave the user's place
        el.resetContent();
        el.setUrl("ext:lp:lp_dw_manager");
        el.setTitle(Strings.get(297));
        load();
        if (tasks.isEmpty()) {
            el.addText(Strings.get(800));
            el.newLine();
        }
        for (int i = 0; i < tasks.size(); i++) {
            DownloadTask t = (DownloadTask) tasks.elementAt(i);
            el.addLink("ext:dm:" + i, null);
            el.addText(t.name);
            el.endBlock();
            int p = t.progress();
            el.addText(" " + Strings.get(801 + t.state) + (p >= 0 && t.state != DownloadTask.DONE ? " " + p + "%" : ""));
            el.newLine();
        }
        el.addLink("ext:dm:all", null);
        el.addText(Strings.get(806));
        el.endBlock();
        el.newLine();
        el.finish();
        if (focus < el.blockData.size()) {
            el.focusIndex = el.pageIndex = focus;
        }
    }

    /** A link on the page: "ext:dm:N" chooses task N and opens its menu; "ext:dm:all" starts all. */
    public boolean handle(Page target, byte[] record) {
        if (record == null || record[0] != Element.LINK) {
            return false;
        }
        String url = Entry.decode(record, Element.defaultEncoding, 0);
        if (url == null || !url.startsWith("ext:dm:")) {
            return false;
        }
        String arg = url.substring(7);
        if ("all".equals(arg)) {
            startDownloads();
            return true;
        }
        int index = Integer.parseInt(arg);
        if (index < tasks.size()) {
            DownloadTask.current = (DownloadTask) tasks.elementAt(index);
            Menu menu = new Menu(-122);
            menu.addItem(Strings.get(807), 0);
            menu.addItem(Strings.get(808), 1);
            menu.addItem(Strings.get(809), 2);
            menu.addItem(Strings.get(810), 3);
            if (DownloadTask.current.name.endsWith(".uhtml")) {
                menu.addItem(Strings.get(107), 5);
            }
            if (DownloadTask.current.type == 3 && DownloadTask.current.state == DownloadTask.DONE) {
                menu.addItem(Strings.get(106), 6);
            }
            canvas.showMenu(menu, null);
        }
        return true;
    }

    /** A choice of the task menu (0 pause, 1 continue, 2 download again, 3 remove, 5 open a saved page, 6 use a skin). */
    public void handle(byte cmd) {
        DownloadTask task = DownloadTask.current;
        if (task == null) {
            return;
        }
        if (cmd == 0) {
            canvas.handleAction((byte) -99, (byte) -128, null);
        } else if (cmd == 5) {
            canvas.readPageStream(task.getPath(), Element.create(), new Page(canvas));
        } else if (cmd == 6) {
            // A downloaded skin is used as theme 3, 4, ... after the three built-in ones, in list order.
            int theme = 3;
            for (int i = 0; tasks.elementAt(i) != task; i++) {
                theme += ((DownloadTask) tasks.elementAt(i)).type == 3 ? 1 : 0;
            }
            canvas.handleAction((byte) 15, (byte) -128, String.valueOf(theme));
        } else if (cmd == 3) {
            // Removing asks whether the file goes too (action -21 reads the checkbox).
            Element el = Element.create();
            el.setTitle(Strings.get(810));
            el.addText(task.name);
            el.newLine();
            byte[] name = StringUtils.toBytes("dwdel");
            el.addCheckbox(-1, name, name, null, 18, 18, false, false, false, false);
            el.addText(Strings.get(811));
            el.finish();
            canvas.createPage(el, new Dialog(Strings.get(325), (short) -21, new Object[]{el, task}),
                    new Dialog(Strings.get(324), (short) 24));
        } else if (cmd == 2) {
            // Downloading again asks first (action 74, which enqueues the task).
            BrowserCanvas.setSharedValue(task);
            canvas.handleAction((byte) 74, (byte) -128, task);
        } else {
            task.applyState(cmd);
        }
    }
}

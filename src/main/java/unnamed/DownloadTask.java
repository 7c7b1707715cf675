/*
 * One queued file transfer: its source, target folder and name, size, progress and state, stored
 * in the queue record by write and read back by read. A task moves from WAITING to RUNNING when
 * DownloadManager.changed starts it on its own thread, and ends as DONE or ERROR, or as PAUSED
 * when the user stops it. pause, resume, setDone and enqueue change the state and then call
 * DownloadManager.changed, which saves the list and starts the next waiting task. run polls state
 * between buffers, so a pause set from another thread ends the copy at the next read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * 下载任务：一个文件的地址、保存位置、状态与进度；run() 经 HTTP 取回并写入文件（可断点续传）。
 */
public final class DownloadTask implements Runnable {

    /**
     * The codes are consecutive from 0 because the manager page shows a state as Strings.get(801 +
     * state).
     */
    public static final byte WAITING = 0;
    public static final byte RUNNING = 1;
    public static final byte PAUSED = 2;
    public static final byte DONE = 3;
    public static final byte ERROR = 4;

    /** The task chosen in the download manager view. */
    public static DownloadTask current;

    public String url;
    public String name;
    public String dir;
    public byte type;
    /**
     * -1 while the server has not given a length; progress then reports -1.
     */
    public long total = -1L;
    public long received;
    public byte state;

    private HttpConnection connection;

    public DownloadTask(String url, String name, String dir, byte type) {
        this.url = url;
        this.name = name;
        this.dir = dir;
        this.type = type;
    }

    /**
     * Fields are read in exactly the order write puts them; changing one side breaks every stored
     * queue.
     */
    static DownloadTask read(DataInputStream in) throws IOException {
        DownloadTask t = new DownloadTask(in.readUTF(), in.readUTF(), in.readUTF(), in.readByte());
        t.total = in.readLong();
        t.received = in.readLong();
        t.state = in.readByte();
        // A download cut off by the end of the program goes on when started again.
        if (t.state == RUNNING) {
            t.state = PAUSED;
        }
        return t;
    }

    void write(DataOutputStream out) throws IOException {
        out.writeUTF(url);
        out.writeUTF(name);
        out.writeUTF(dir);
        out.writeByte(type);
        out.writeLong(total);
        out.writeLong(received);
        out.writeByte(state);
    }

    /** Percent done, or -1 while the size is unknown. */
    public int progress() {
        if (state == DONE) {
            return 100;
        }
        // The multiply comes before the divide in long arithmetic, so the percent keeps its
        // precision: 512000 of 2048000 bytes gives 25.
        return total > 0L ? (int) (received * 100L / total) : -1;
    }

    public String getPath() {
        return Resource.toUrl(dir, name);
    }

    public void pause() {
        if (state == WAITING || state == RUNNING) {
            state = PAUSED;
            // Closing the connection makes a blocked read in run fail or end, so the transfer
            // thread leaves at once.
            closeConnection();
            DownloadManager.changed();
        }
    }

    /** Continues a paused or failed task. */
    public void resume() {
        if (state == PAUSED || state == ERROR) {
            // Only WAITING is set here; changed starts the task if no other download is active.
            state = WAITING;
            DownloadManager.changed();
        }
    }

    public void stop() {
        pause();
    }

    public void setPaused(boolean paused) {
        if (paused) {
            pause();
        } else {
            resume();
        }
    }

    /** Ends the task: it leaves the list, and its file is deleted when deleteFile is set. */
    public void setDone(boolean deleteFile) {
        // Pausing first stops a running transfer before the task leaves the list.
        pause();
        DownloadManager.remove(this);
        if (deleteFile) {
            deleteFile();
        }
        DownloadManager.changed();
    }

    /** 0 pause, 1 continue, 2 download again, 3 remove, 4 remove with the file. */
    public void applyState(byte s) {
        switch (s) {
            case 0:
                pause();
                break;
            case 1:
                resume();
                break;
            case 2:
                enqueue(this);
                break;
            default:
                setDone(s == 4);
                break;
        }
    }

    /** Queues task (this one when null) to be downloaded again from its start. */
    public void enqueue(DownloadTask task) {
        if (task == null) {
            task = this;
        }
        // Progress is reset so run sends no Range header and the file is written from byte 0.
        task.pause();
        task.received = 0L;
        task.total = -1L;
        task.state = WAITING;
        // add ignores a task already in the list, so retrying a listed task does not duplicate it.
        DownloadManager.add(task);
        DownloadManager.changed();
    }

    private void deleteFile() {
        Resource file = null;
        try {
            file = Resource.open(getPath(), Connector.READ_WRITE);
            file.delete();
        } catch (Exception e) {
        } finally {
            if (file != null) file.close();
        }
    }

    private void closeConnection() {
        HttpConnection c = connection;
        // The field is cleared before closing, so a second call, from pause and from run's
        // finally, finds null and does nothing.
        connection = null;
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    public void run() {
        InputStream in = null;
        OutputStream out = null;
        Resource file = null;
        try {
            String target = url;
            int code = 0;
            // Redirects are followed a few times.
            for (int i = 0; i < 5; i++) {
                connection = (HttpConnection) Connector.open(target);
                connection.setRequestMethod(HttpConnection.GET);
                // Continues a partial file: with 4096 bytes already received the header is
                // "bytes=4096-".
                if (received > 0L) {
                    connection.setRequestProperty("Range", "bytes=" + received + "-");
                }
                code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // Codes 300 to 307 carrying a Location are followed; the connection is closed
                // before the next hop.
                if (code < 300 || code > 307 || location == null) {
                    break;
                }
                closeConnection();
                target = location;
            }
            if (code != HttpConnection.HTTP_OK && code != HttpConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code);
            }
            // A 200 answer means the server sent the whole file, so writing starts over at offset
            // 0.
            if (code == HttpConnection.HTTP_OK) {
                received = 0L;
            }
            long length = connection.getLength();
            // For a 206 answer the length is what remains, so received 4096 plus length 6000 gives
            // total 10096.
            total = length < 0L ? -1L : received + length;
            file = Resource.open(getPath(), Connector.READ_WRITE);
            // Writes begin at the offset already received, continuing the partial file.
            out = file.openOutputStream(received);
            in = connection.openInputStream();
            byte[] buf = new byte[2048];
            long shown = received;
            int n;
            while (state == RUNNING && (n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                received += n;
                // The page is rebuilt about every 16 KiB rather than for each 2 KiB buffer.
                if (received - shown >= 16384L) {
                    shown = received;
                    DownloadManager.refreshView();
                }
            }
            // A task paused during the copy keeps PAUSED; only one still RUNNING becomes DONE.
            if (state == RUNNING) {
                state = DONE;
                total = received;
            }
        } catch (Exception e) {
            if (state == RUNNING) {
                state = ERROR;
            }
        } finally {
            try { if (in != null) in.close(); } catch (IOException e) {}
            try { if (out != null) out.close(); } catch (IOException e) {}
            if (file != null) file.close();
            closeConnection();
            // Runs on every exit, so the active slot is freed and the next waiting task can start.
            DownloadManager.finished(this);
        }
    }
}

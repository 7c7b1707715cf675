/*
 * Wraps a single FileConnection, opened from a path that toUrl turns into a file URL. The caller
 * opens a Resource, checks, reads, writes or deletes through it, and then calls close to release
 * the connection.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * 文件：JSR-75 FileConnection 的包装。路径可写成 "file:///root/dir/name"、"/root/dir/name"；
 * "/" 或空目录指第一个文件系统根。
 */
public final class Resource {

    private FileConnection conn;

    private Resource(FileConnection conn) {
        this.conn = conn;
    }

    /** Opens path with a Connector mode (1 read, 2 write, 3 read and write). */
    public static Resource open(String path, int mode) throws IOException {
        return new Resource((FileConnection) Connector.open(toUrl(path), mode));
    }

    /** Joins a folder and a file name into a file URL. */
    public static String toUrl(String dir, String name) {
        String base = toUrl(dir);
        return base.endsWith("/") ? base + name : base + "/" + name;
    }

    /**
     * A null, empty or "/" path becomes the first root that FileSystemRegistry lists, or "/" when
     * there are no roots.
     */
    private static String toUrl(String path) {
        if (path == null || path.length() == 0 || path.equals("/")) {
            String root = "";
            Enumeration roots = FileSystemRegistry.listRoots();
            if (roots.hasMoreElements()) {
                root = (String) roots.nextElement();
            }
            path = "/" + root;
        }
        if (path.startsWith("file:")) {
            return path;
        }
        return path.startsWith("/") ? "file://" + path : "file:///" + path;
    }

    public boolean exists() {
        return conn.exists();
    }

    public boolean isDirectory() {
        return conn.isDirectory();
    }

    public long size() {
        try {
            return conn.fileSize();
        } catch (IOException e) {
            // -1 means the size could not be read.
            return -1L;
        }
    }

    public InputStream openInputStream() throws IOException {
        return conn.openInputStream();
    }

    /** Creates the file when missing and opens it for writing from offset. */
    public OutputStream openOutputStream(long offset) throws IOException {
        // A missing file is created; an existing one is emptied only when writing starts at offset
        // 0, so a later offset keeps its earlier bytes.
        if (!conn.exists()) {
            conn.create();
        } else if (offset == 0L) {
            conn.truncate(0L);
        }
        return conn.openOutputStream(offset);
    }

    public void delete() throws IOException {
        if (conn.exists()) {
            conn.delete();
        }
    }

    public void close() {
        try {
            conn.close();
        } catch (IOException e) {
        }
    }
}

/*
 * Wraps an input stream with a 1024-byte buffer and refills the buffer only when it is exhausted.
 * A null stream behaves as one that is already at its end.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered input stream over another one; over a null stream it is simply empty.
 */
public final class ByteSource extends InputStream
{
    private final InputStream in;
    private final byte[] buf = new byte[1024];
    private int pos = 0;
    private int len = 0;

    public ByteSource(InputStream in)
    {
        this.in = in;
    }

    public final int read() throws IOException
    {
        if (pos >= len) {
            // When a read fails, len and pos are reset to 0, so the next read() tries the
            // underlying stream again.
            if (in == null || (len = in.read(buf, 0, buf.length)) <= 0) {
                len = 0;
                pos = 0;
                return -1;
            }
            pos = 0;
        }
        return buf[pos++] & 0xff;
    }

    public final int available() throws IOException
    {
        // Adds the bytes still in the buffer to what the underlying stream reports.
        return len - pos + (in == null ? 0 : in.available());
    }

    public final void close() throws IOException
    {
        if (in != null) {
            in.close();
        }
    }
}

/*
 * Serialises the String-to-String entries of the shared cache into one record. Each entry is
 * written as a key and value pair, with no count in front.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 缓存. Writes the text entries of the page cache (Constants.getCache()) to the record store
 * "wc_cache".
 */
public final class CacheStore {

    public static void flush() {
        try {
            Hashtable cache = Constants.getCache();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (Enumeration e = cache.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                Object value = cache.get(key);
                // Entries whose key or value is not a String are skipped silently.
                if (key instanceof String && value instanceof String) {
                    out.writeUTF((String) key);
                    out.writeUTF((String) value);
                }
            }
            // The whole record is replaced on every flush, so it holds only the entries present
            // now.
            StringUtils.writeRecord("wc_cache", bytes.toByteArray());
        } catch (Exception e) {
        }
    }
}

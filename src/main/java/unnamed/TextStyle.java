package unnamed;

/**
 * A set of style attributes as (key, value, type) triples. Key 4 (type 17) is the text colour,
 * keys 22-25 and 38-41 are margins in thousandths of a pixel (type 9), key 43 a spacer height.
 */
public final class TextStyle
{
    private int[] keys = new int[4];
    private int[] values = new int[4];
    private byte[] types = new byte[4];
    private int count = 0;

    /**
     * Sets key to value, replacing an earlier value of the same key; returns this for chaining.
     */
    public final TextStyle set(int key, int value, byte type)
    {
        int i = 0;
        while (i < count && keys[i] != key) {
            i++;
        }
        if (i == keys.length) {
            int[] k = new int[i * 2];
            int[] v = new int[i * 2];
            byte[] t = new byte[i * 2];
            System.arraycopy(keys, 0, k, 0, i);
            System.arraycopy(values, 0, v, 0, i);
            System.arraycopy(types, 0, t, 0, i);
            keys = k;
            values = v;
            types = t;
        }
        keys[i] = key;
        values[i] = value;
        types[i] = type;
        if (i == count) {
            count++;
        }
        return this;
    }

    /** The value of key, or def when it is not set. */
    public final int get(int key, int def)
    {
        for (int i = 0; i < count; i++) {
            if (keys[i] == key) {
                return values[i];
            }
        }
        return def;
    }
}

/*
 * Turns 0xRRGGBB pixels into PNG bytes without java.util.zip. toPng builds the unfiltered
 * scanlines and writes the signature and the IHDR, IDAT and IEND chunks, each framed and
 * checksummed by writeChunk. zlib wraps the data in a zlib header and an Adler-32 trailer, using
 * stored blocks at level 0 and otherwise one fixed-Huffman deflate block. Inside deflate, matches
 * come from hash chains over a 32K window, and the output is packed LSB-first through bits, code
 * and literal. Each zlib call uses a fresh instance, so the bit buffer never carries over between
 * images.
 */
package teldetec.microedition.lcdui;

import java.io.ByteArrayOutputStream;

/**
 * 截屏输出设置与 PNG 编码。CLDC 没有 java.util.zip，所以 zlib 流在这里自己写：级别 0 用存储块，
 * 其余级别用固定 Huffman 表的 deflate，级别越高找匹配时查的候选越多。
 */
public final class CaptureConfig
{
    public static String prefix = "file:///root1/";   // 保存路径及文件前缀
    public static int compressLevel = 1;               // 压缩级别 0-9

    /**
     * Deflate base lengths for symbols 257-285 and base distances for codes 0-29; the encoder
     * picks the largest base not above the value and sends the remainder as extra bits.
     */
    private static final short[] LBASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
            35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
    private static final short[] DBASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
            257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    /**
     * CRC-32 table, built when the first chunk is written and then reused.
     */
    private static int[] crcTable;

    private ByteArrayOutputStream out;
    private int bitBuf;
    private int bitCount;

    /**
     * 把 0xRRGGBB 像素编码成 PNG（8 位 RGB，每行滤波类型 0）。
     */
    public static byte[] toPng(int[] rgb, int width, int height)
    {
        // One filter byte plus three colour bytes per pixel in each row; e.g. 240×320 needs
        // 721×320 = 230720 bytes. The top byte of each pixel is dropped.
        byte[] raw = new byte[(width * 3 + 1) * height];
        int p = 0;
        for (int y = 0; y < height; y++)
        {
            raw[p++] = 0;
            for (int x = 0; x < width; x++)
            {
                int c = rgb[y * width + x];
                raw[p++] = (byte) (c >> 16);
                raw[p++] = (byte) (c >> 8);
                raw[p++] = (byte) c;
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG file signature.
        png.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10}, 0, 8);
        byte[] header = new byte[13];
        putInt(header, 0, width);
        putInt(header, 4, height);
        // Bit depth 8 and colour type 2 (truecolour); the compression, filter and interlace bytes
        // stay 0.
        header[8] = 8;
        header[9] = 2;
        writeChunk(png, "IHDR", header);
        writeChunk(png, "IDAT", zlib(raw, compressLevel));
        writeChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void putInt(byte[] b, int off, int v)
    {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    private static void writeChunk(ByteArrayOutputStream png, String type, byte[] data)
    {
        // The chunk is framed as length, four type bytes, data and CRC, which is 12 bytes around
        // the data.
        byte[] b = new byte[data.length + 12];
        putInt(b, 0, data.length);
        for (int i = 0; i < 4; i++)
        {
            b[4 + i] = (byte) type.charAt(i);
        }
        System.arraycopy(data, 0, b, 8, data.length);
        if (crcTable == null)
        {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++)
            {
                int c = n;
                for (int k = 0; k < 8; k++)
                {
                    // The reflected CRC-32 polynomial that PNG uses.
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        int crc = -1;
        // The CRC covers the type and the data but not the length field.
        for (int i = 4; i < b.length - 4; i++)
        {
            crc = crcTable[(crc ^ b[i]) & 0xFF] ^ (crc >>> 8);
        }
        putInt(b, b.length - 4, ~crc);
        png.write(b, 0, b.length);
    }

    /**
     * zlib 流：头 78 01，deflate 数据，Adler-32 校验。
     */
    static byte[] zlib(byte[] data, int level)
    {
        CaptureConfig z = new CaptureConfig();
        z.out = new ByteArrayOutputStream(data.length / 4 + 64);
        // 78 01 is a valid zlib header for deflate with a 32K window, since 0x7801 is a multiple
        // of 31.
        z.out.write(0x78);
        z.out.write(0x01);
        if (level <= 0)
        {
            int pos = 0;
            do
            {
                // A stored block holds at most 65535 bytes. With empty data the do-while still
                // writes one empty final block, so the stream stays valid.
                int len = Math.min(65535, data.length - pos);
                // The stream is byte-aligned here, so this byte carries BFINAL in bit 0 and block
                // type 00 with zero padding; LEN and NLEN follow little-endian.
                z.out.write(pos + len >= data.length ? 1 : 0);
                z.out.write(len);
                z.out.write(len >> 8);
                z.out.write(~len);
                z.out.write(~len >> 8);
                z.out.write(data, pos, len);
                pos += len;
            }
            while (pos < data.length);
        }
        else
        {
            z.deflate(data, level > 9 ? 9 : level);
        }
        // Adler-32 of the uncompressed data. Taking the modulus at each byte keeps both sums
        // small, and the result is written big-endian with b first.
        int a = 1, b = 0;
        for (int i = 0; i < data.length; i++)
        {
            a = (a + (data[i] & 0xFF)) % 65521;
            b = (b + a) % 65521;
        }
        z.out.write(b >> 8);
        z.out.write(b);
        z.out.write(a >> 8);
        z.out.write(a);
        return z.out.toByteArray();
    }

    private void bits(int value, int n)
    {
        // Packs bits LSB-first. The value must fit in n bits, and whole bytes are flushed, so at
        // most 7 bits stay in the buffer.
        bitBuf |= value << bitCount;
        bitCount += n;
        while (bitCount >= 8)
        {
            out.write(bitBuf);
            bitBuf >>>= 8;
            bitCount -= 8;
        }
    }

    /** Huffman 码从高位写起，所以先反转。 */
    private void code(int code, int len)
    {
        // e.g. code 0b110 of length 3 becomes 0b011.
        int r = 0;
        for (int i = 0; i < len; i++)
        {
            r = (r << 1) | ((code >> i) & 1);
        }
        bits(r, len);
    }

    private void literal(int v)
    {
        // Fixed Huffman table: 0-143 get 8-bit codes from 0x30, 144-255 get 9-bit codes from
        // 0x190, 256-279 get 7-bit codes from 0, and 280-287 get 8-bit codes from 0xC0.
        if (v < 144)
        {
            code(0x30 + v, 8);
        }
        else if (v < 256)
        {
            code(0x190 + v - 144, 9);
        }
        else if (v < 280)
        {
            code(v - 256, 7);
        }
        else
        {
            code(0xC0 + v - 280, 8);
        }
    }

    /** 单个固定 Huffman 块；哈希链上最多查 level * level 个候选（32K 窗口）。 */
    private void deflate(byte[] d, int level)
    {
        // BFINAL 1 and then BTYPE 01 (fixed Huffman), so the whole image goes in this one block.
        bits(1, 1);
        bits(1, 2);
        // head holds the latest position for each 12-bit hash of three bytes, or -1 for none; prev
        // links each position, taken modulo the window, to the earlier position with the same
        // hash.
        int[] head = new int[4096];
        int[] prev = new int[32768];
        for (int i = 0; i < head.length; i++)
        {
            head[i] = -1;
        }
        // Level 1 checks one candidate and level 9 checks 81.
        int maxChain = level * level;
        int i = 0;
        while (i < d.length)
        {
            int bestLen = 0, bestDist = 0;
            // Positions with fewer than three bytes left are neither hashed nor matched, so they
            // go out as literals.
            if (i + 2 < d.length)
            {
                int h = ((d[i] & 0xFF) << 4 ^ (d[i + 1] & 0xFF) << 2 ^ (d[i + 2] & 0xFF)) & 4095;
                int cand = head[h];
                for (int chain = 0; cand >= 0 && i - cand <= 32768 && chain < maxChain; chain++)
                {
                    int len = 0;
                    int max = Math.min(258, d.length - i);
                    // The candidate may overlap the current position, which deflate allows; max
                    // keeps the match inside the data and at most 258 long.
                    while (len < max && d[cand + len] == d[i + len])
                    {
                        len++;
                    }
                    if (len > bestLen)
                    {
                        bestLen = len;
                        bestDist = i - cand;
                    }
                    int next = prev[cand & 32767];
                    // A chain must go strictly backwards; a link that is not smaller comes from a
                    // reused slot of the wrapped prev array, so the walk stops there.
                    cand = next < cand ? next : -1;
                }
                prev[i & 32767] = head[h];
                head[h] = i;
            }
            if (bestLen >= 3)
            {
                // e.g. bestLen 20 stops at LBASE[12] = 19, giving symbol 269 with 2 extra bits
                // holding 1.
                int c = 28;
                while (LBASE[c] > bestLen)
                {
                    c--;
                }
                literal(257 + c);
                bits(bestLen - LBASE[c], c < 8 || c == 28 ? 0 : (c - 4) >> 2);
                // e.g. bestDist 100 stops at DBASE[13] = 97, giving 5-bit distance code 13 with 5
                // extra bits holding 3.
                c = 29;
                while (DBASE[c] > bestDist)
                {
                    c--;
                }
                code(c, 5);
                bits(bestDist - DBASE[c], c < 4 ? 0 : (c - 2) >> 1);
                // Every position inside the match also goes into the hash chains, so later matches
                // can start there.
                for (int k = 1; k < bestLen; k++)
                {
                    if (i + k + 2 < d.length)
                    {
                        int h = ((d[i + k] & 0xFF) << 4 ^ (d[i + k + 1] & 0xFF) << 2 ^ (d[i + k + 2] & 0xFF)) & 4095;
                        prev[(i + k) & 32767] = head[h];
                        head[h] = i + k;
                    }
                }
                i += bestLen;
            }
            else
            {
                literal(d[i++] & 0xFF);
            }
        }
        // End-of-block symbol; then the last partial byte is flushed with zero padding.
        literal(256);
        if (bitCount > 0)
        {
            out.write(bitBuf);
        }
    }
}

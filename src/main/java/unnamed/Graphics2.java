/*
 * Wraps an LCDUI Graphics so callers can push and pop clip rectangles, set translation absolutely,
 * and step back to screen coordinates in a layer. It also draws bordered rectangles, tiled images,
 * vertical gradients and boxed, wrapped text. translateX and translateY mirror the translation set
 * through this wrapper. The clip stack and the layer stack are separate Vectors, and beginLayer
 * and endLayer use both, so each beginLayer needs a matching endLayer after any saveClip and
 * restoreClip pairs opened inside it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 绘图包装：在 Graphics 之上加剪裁栈、平移记录、图层（临时回到屏幕坐标）、渐变与对齐文字。
 * 文字对齐值：1 左/上，2 居中，3 右/下。
 */
public final class Graphics2
{
    public Graphics g;
    public int translateX = 0;
    public int translateY = 0;
    /**
     * Stack of saved clip rectangles {x, y, w, h}, newest at the end; restoreClip pops the last
     * one.
     */
    private Vector clips = new Vector(4);       // int[4] 剪裁区
    /**
     * Stack of translations saved by beginLayer, each {translateX, translateY}.
     */
    private Vector layers = new Vector(2);      // int[2] 平移

    public Graphics2(Graphics g)
    {
        this.g = g;
        // translate adds to these fields, so they must start equal to the Graphics' real offset.
        translateX = g.getTranslateX();
        translateY = g.getTranslateY();
    }

    public final void saveClip()
    {
        clips.addElement(new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
    }

    public final void restoreClip()
    {
        int n = clips.size();
        // A restore with an empty stack leaves the clip as it is.
        if (n > 0)
        {
            int[] c = (int[]) clips.elementAt(n - 1);
            clips.removeElementAt(n - 1);
            g.setClip(c[0], c[1], c[2], c[3]);
        }
    }

    public final void setClip(int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
    }

    public final void clipRect(int x, int y, int w, int h)
    {
        g.clipRect(x, y, w, h);
    }

    /** 把平移设为绝对值 (x, y)。 */
    public final void setTranslation(int x, int y)
    {
        // Graphics only offers a relative translate, so the step is the target minus the current
        // offset; at (10, 5), setting (0, 0) translates by (-10, -5).
        g.translate(x - g.getTranslateX(), y - g.getTranslateY());
        translateX = x;
        translateY = y;
    }

    public final void translate(int dx, int dy)
    {
        setTranslation(translateX + dx, translateY + dy);
    }

    /** 开始一层：记下平移并回到屏幕坐标与整屏剪裁。 */
    public final void beginLayer()
    {
        // The clip is saved while the old translation is still in force, and only then is the
        // translation reset, so endLayer can restore both.
        layers.addElement(new int[] {translateX, translateY});
        saveClip();
        setTranslation(0, 0);
        // Opens the clip to a 4096-pixel square from the screen origin so the layer can draw
        // anywhere.
        g.setClip(0, 0, 4096, 4096);
    }

    public final void endLayer()
    {
        int n = layers.size();
        if (n > 0)
        {
            int[] t = (int[]) layers.elementAt(n - 1);
            layers.removeElementAt(n - 1);
            // Translation is restored before the clip because the saved clip was read in the old
            // translated coordinates; the other order would shift the clip by the old offset.
            setTranslation(t[0], t[1]);
            restoreClip();
        }
    }

    public final void setColor(int rgb)
    {
        g.setColor(rgb);
    }

    public final void setFont(Font font)
    {
        g.setFont(font);
    }

    /** 按字体编号设字体（编号见 StringUtils.getFont）。 */
    public final void setFont(int fontId)
    {
        g.setFont(StringUtils.getFont((byte) fontId));
    }

    public final Font getFont()
    {
        return g.getFont();
    }

    public final void fillRect(int x, int y, int w, int h)
    {
        g.fillRect(x, y, w, h);
    }

    /** 与 Graphics.drawRect 相同：覆盖 w + 1 列、h + 1 行。 */
    public final void drawRect(int x, int y, int w, int h)
    {
        g.drawRect(x, y, w, h);
    }

    /** 画边框宽 width 像素的矩形。 */
    public final void drawRect(int x, int y, int w, int h, int width)
    {
        // Each pass insets one pixel on every side, so width 3 draws outlines at insets 0, 1 and
        // 2; width 0 or less draws nothing.
        for (int i = 0; i < width; i++)
        {
            g.drawRect(x + i, y + i, w - 2 * i, h - 2 * i);
        }
    }

    public final void drawRoundRect(int x, int y, int w, int h, int arc)
    {
        g.drawRoundRect(x, y, w, h, arc, arc);
    }

    public final void drawLine(int x1, int y1, int x2, int y2)
    {
        g.drawLine(x1, y1, x2, y2);
    }

    public final void drawImage(Image image, int x, int y, int anchor)
    {
        if (image != null)
        {
            g.drawImage(image, x, y, anchor);
        }
    }

    /** 用图片平铺 (x, y, w, h)。 */
    public final void drawTiles(Image image, int x, int y, int w, int h, int anchor)
    {
        if (image == null)
        {
            return;
        }
        // Narrowing the clip to the box cuts tiles that cross its right or bottom edge.
        saveClip();
        g.clipRect(x, y, w, h);
        // With a TOP|LEFT anchor, a 30-pixel image over a 70-pixel width draws at x, x+30 and
        // x+60, and the last tile is clipped to 10 pixels.
        for (int tx = x; tx < x + w; tx += image.getWidth())
        {
            for (int ty = y; ty < y + h; ty += image.getHeight())
            {
                g.drawImage(image, tx, ty, anchor);
            }
        }
        restoreClip();
    }

    /**
     * 竖直渐变：从 palette[index] 起的 count 个颜色依次过渡，count 为 1 时是纯色。
     */
    public final void fillGradient(int[] palette, int x, int y, int w, int h, int index, int count)
    {
        // A single colour, or a box shorter than two rows, is filled flat with palette[index].
        if (count < 2 || h < 2)
        {
            g.setColor(palette[index]);
            g.fillRect(x, y, w, h);
            return;
        }
        int parts = count - 1;
        for (int i = 0; i < h; i++)
        {
            // pos is the row's place along the ramp in 1/256 of a step: the high bits pick the
            // segment and the low 8 bits the blend. With h 100, count 3 and row 75, pos =
            // 75*2*256/100 = 384, so segment 1 and f 128, halfway between palette[index+1] and
            // palette[index+2].
            int pos = i * parts * 256 / h;
            int from = palette[index + (pos >> 8)];
            // Because i < h, pos stays below parts*256; min keeps the upper colour within the
            // count colours.
            int to = palette[index + Math.min(parts, (pos >> 8) + 1)];
            int f = pos & 255;
            // Each channel is a fixed-point mix, (from*(256-f) + to*f) >> 8, so f 0 gives the from
            // colour exactly.
            int r = ((from >> 16 & 255) * (256 - f) + (to >> 16 & 255) * f) >> 8;
            int gr = ((from >> 8 & 255) * (256 - f) + (to >> 8 & 255) * f) >> 8;
            int b = ((from & 255) * (256 - f) + (to & 255) * f) >> 8;
            g.setColor(r, gr, b);
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    public final void drawChars(char[] data, int offset, int length, int x, int y)
    {
        g.drawChars(data, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawString(String s, int x, int y)
    {
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawString(String s, int x, int y, int anchor)
    {
        g.drawString(s, x, y, anchor);
    }

    public final void drawTextBox(String s, int x, int y, int w, int h, int hAlign, int vAlign)
    {
        drawText(s, x, y, w, h, hAlign, vAlign, null, false, 1);
    }

    public final void drawString(String s, int x, int y, int w, int h, int hAlign, int vAlign,
            boolean underline, int maxLines)
    {
        drawText(s, x, y, w, h, hAlign, vAlign, "...", underline, maxLines);
    }

    /**
     * 在框内对齐画文字：超宽时按字符折行，最多 maxLines 行，末行放不下时截断并接 ellipsis；
     * underline 为真时在每行下画线。文字剪裁在框内。
     */
    public final void drawText(String s, int x, int y, int w, int h, int hAlign, int vAlign,
            String ellipsis, boolean underline, int maxLines)
    {
        if (s == null)
        {
            return;
        }
        Font font = g.getFont();
        int lineH = font.getHeight();
        Vector lines = new Vector(2);
        int start = 0;
        while (start < s.length() && lines.size() < Math.max(1, maxLines))
        {
            // end starts one past start, so each line holds at least one character even when it is
            // wider than w, and the loop keeps advancing.
            int end = start + 1;
            // Grows the line while one more character still fits; wrapping is by character, not by
            // word.
            while (end < s.length() && font.substringWidth(s, start, end + 1 - start) <= w)
            {
                end++;
            }
            String line = s.substring(start, end);
            // Only the last allowed line gets the ellipsis, and only when text remains after it.
            if (end < s.length() && lines.size() == Math.max(1, maxLines) - 1 && ellipsis != null)
            {
                // Trims from the end until line plus ellipsis fits; if the ellipsis alone is too
                // wide, the line ends as the bare ellipsis.
                while (line.length() > 0 && font.stringWidth(line + ellipsis) > w)
                {
                    line = line.substring(0, line.length() - 1);
                }
                line += ellipsis;
            }
            lines.addElement(line);
            start = end;
        }
        // Placement uses the height of all lines together; a 40-pixel box with two 15-pixel lines,
        // centred, starts at y + 5.
        int top = vAlign == 2 ? y + (h - lineH * lines.size()) / 2 : vAlign == 3 ? y + h - lineH * lines.size() : y;
        saveClip();
        g.clipRect(x, y, w, h);
        for (int i = 0; i < lines.size(); i++)
        {
            String line = (String) lines.elementAt(i);
            int lw = font.stringWidth(line);
            int left = hAlign == 2 ? x + (w - lw) / 2 : hAlign == 3 ? x + w - lw : x;
            g.drawString(line, left, top, Graphics.TOP | Graphics.LEFT);
            if (underline)
            {
                // The underline sits on the last pixel row of the line height.
                g.drawLine(left, top + lineH - 1, left + lw, top + lineH - 1);
            }
            top += lineH;
        }
        restoreClip();
    }
}

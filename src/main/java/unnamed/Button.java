/*
 * Draws a floating button as a rounded or square box with a translucent fill, a border, a centred
 * image and a grey overlay when disabled. The colour's high byte is the alpha, and fillArgb
 * handles it. Painting is clipped to the given region, and the previous clip is restored
 * afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 浮动按钮：带颜色（高字节为透明度）、图标与监听者；actionCode 不为 -1 时画布以它执行动作。
 */
public class Button extends Action
{
    public int fillColor = 0;
    public int borderColor = 0;
    public Image image = null;
    public boolean rounded = false;
    public Callback listener = null;
    public boolean pressed = false;
    public byte actionCode = -1;
    public Object actionArg = null;
    /**
     * The insets are stored in the order left, top, right, bottom, and they only shape the area
     * the image is centred in.
     */
    private int[] padding = new int[4];

    public final void setPadding(int left, int top, int right, int bottom)
    {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public final void show()
    {
        visible = true;
    }

    public void paint(Graphics2 g, int[] region)
    {
        if (!visible)
        {
            return;
        }
        int x = bounds[0];
        int y = bounds[1];
        int w = bounds[2];
        int h = bounds[3];
        g.saveClip();
        g.clipRect(region[0], region[1], region[2], region[3]);
        int fill = fillColor;
        if (pressed)
        {
            // A pressed button with a fully transparent fill gets a translucent black one. Any
            // other fill is made opaque and each channel is cut to 0 or 0x80; for example,
            // 0x3B6FB6 becomes 0xFF000080.
            fill = (fill & 0xFF000000) == 0 ? 0x60000000 : (fill | 0xFF000000) & 0xFF808080;
        }
        // The corner inset is a quarter of the shorter side, so a 40 by 20 button gets r = 5.
        int r = rounded ? Math.min(w, h) / 4 : 0;
        // The fill is a centre column plus two side strips, forming a cross that leaves the r by r
        // corners empty to give the rounded look.
        fillArgb(g, fill, x + r, y, w - 2 * r, h);
        if (r > 0)
        {
            fillArgb(g, fill, x, y + r, r, h - 2 * r);
            fillArgb(g, fill, x + w - r, y + r, r, h - 2 * r);
        }
        g.setColor(borderColor & 0xFFFFFF);
        // The border is drawn as four lines that stop r short of each corner, matching the cut
        // corners of the fill.
        g.drawLine(x + r, y, x + w - 1 - r, y);
        g.drawLine(x + r, y + h - 1, x + w - 1 - r, y + h - 1);
        g.drawLine(x, y + r, x, y + h - 1 - r);
        g.drawLine(x + w - 1, y + r, x + w - 1, y + h - 1 - r);
        if (image != null)
        {
            int iw = w - padding[0] - padding[2];
            int ih = h - padding[1] - padding[3];
            // Anchor 3 is HCENTER|VCENTER, which puts the image's centre at the middle of the
            // padded area.
            g.drawImage(image, x + padding[0] + iw / 2, y + padding[1] + ih / 2, 3);
        }
        if (!enabled)
        {
            fillArgb(g, 0x80808080, x, y, w, h);
        }
        g.restoreClip();
    }

    /** 按高字节的透明度填充（0 或 0xFF 为不透明）。 */
    private static void fillArgb(Graphics2 g, int argb, int x, int y, int w, int h)
    {
        int alpha = argb >>> 24;
        // Alpha 0 counts as opaque here, and empty sizes fall through to a plain fillRect.
        if (alpha == 0 || alpha == 0xFF || w <= 0 || h <= 0)
        {
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(x, y, w, h);
            return;
        }
        // A w*h pixel array is built on every translucent fill.
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; ++i)
        {
            rgb[i] = argb;
        }
        g.g.drawImage(Image.createRGBImage(rgb, w, h, true), x, y, 20);   // an RGB image keeps the alpha, which drawRGB drops
    }
}

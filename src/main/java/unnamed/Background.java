/*
 * Holds the colour and the {x, y, w, h} bounds of a thin coloured strip.
 */
package unnamed;

/**
 * 一条有颜色的细条（画布顶部 3 像素的滚动提示条）。
 */
public class Background
{
    public int color = 0;
    public int[] bounds = new int[4];

    public final void setBounds(int x, int y, int w, int h)
    {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = w;
        bounds[3] = h;
    }
}

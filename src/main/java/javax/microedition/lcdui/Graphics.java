package javax.microedition.lcdui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * MIDP drawing on an AWT Graphics2D (_g2d). Translation is applied to _g2d, so code that draws on
 * _g2d directly (DirectGraphicsImpl) shares the origin, clip, colour and scale. When the Graphics
 * draws on a back buffer, _getScale() is the number of buffer pixels per canvas pixel and _g2d is
 * scaled by it, so callers always use canvas coordinates.
 */
public class Graphics
{
    public static final int HCENTER  = 1;
    public static final int VCENTER  = 2;
    public static final int LEFT     = 4;
    public static final int RIGHT    = 8;
    public static final int TOP      = 16;
    public static final int BOTTOM   = 32;
    public static final int BASELINE = 64;

    public static final int SOLID  = 0;
    public static final int DOTTED = 1;

    private static final Stroke SOLID_STROKE  = new BasicStroke(1f);
    private static final Stroke DOTTED_STROKE = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {1f, 1f}, 0f);

    /** The AWT graphics every MIDP call draws with. */
    public java.awt.Graphics2D _g2d;

    private final BufferedImage backBuffer;
    private final double scale;
    private int color;
    private Font font;
    private int strokeStyle = SOLID;
    private int translateX, translateY;

    /**
     * Draws on a Graphics2D that is not a back buffer (e.g. a Swing component's); the scale is
     * that of its transform.
     */
    public Graphics(java.awt.Graphics2D g2d)
    {
        _g2d = g2d;
        backBuffer = null;
        scale = g2d.getTransform().getScaleX();
        init();
    }

    /**
     * Draws on a back buffer that holds the canvas at the given scale (e.g. a 480x640 buffer for a
     * 240x320 canvas at scale 2). The clip starts as the whole canvas.
     */
    public Graphics(BufferedImage buffer, double scale)
    {
        _g2d = buffer.createGraphics();
        _g2d.scale(scale, scale);
        backBuffer = buffer;
        this.scale = scale;
        _g2d.setClip(0, 0, (int) Math.ceil(buffer.getWidth() / scale), (int) Math.ceil(buffer.getHeight() / scale));
        init();
    }

    private void init()
    {
        setColor(0);
        setFont(null);
        setStrokeStyle(SOLID);
    }

    /** The BufferedImage drawn on, or null. */
    public BufferedImage _getBackBuffer()
    {
        return backBuffer;
    }

    /** Buffer pixels per canvas pixel. */
    public double _getScale()
    {
        return scale;
    }

    // ---- state ----

    /**
     * Keeps the whole int, alpha byte included; a colour whose alpha byte is 0 draws opaque.
     */
    public void setColor(int argb)
    {
        color = argb;
        _g2d.setColor(new Color((argb & 0xFF000000) == 0 ? argb | 0xFF000000 : argb, true));
    }

    public void setColor(int red, int green, int blue)
    {
        if (((red | green | blue) & ~0xFF) != 0)
            throw new IllegalArgumentException("Graphics: colour component out of range");
        setColor((red << 16) | (green << 8) | blue);
    }

    public int getColor()
    {
        return color;
    }

    /** A null font selects the default font. */
    public void setFont(Font f)
    {
        font = f == null ? Font.getDefaultFont() : f;
        _g2d.setFont(font._getAWTFont());
    }

    public Font getFont()
    {
        return font;
    }

    public void setStrokeStyle(int style)
    {
        if (style != SOLID && style != DOTTED)
            throw new IllegalArgumentException("Graphics: bad stroke style");
        strokeStyle = style;
        _g2d.setStroke(style == DOTTED ? DOTTED_STROKE : SOLID_STROKE);
    }

    public int getStrokeStyle()
    {
        return strokeStyle;
    }

    public void translate(int x, int y)
    {
        _g2d.translate(x, y);
        translateX += x;
        translateY += y;
    }

    public int getTranslateX()
    {
        return translateX;
    }

    public int getTranslateY()
    {
        return translateY;
    }

    // ---- clip (in translated coordinates) ----

    public void setClip(int x, int y, int width, int height)
    {
        _g2d.setClip(x, y, width, height);
    }

    public void clipRect(int x, int y, int width, int height)
    {
        _g2d.clipRect(x, y, width, height);
    }

    private Rectangle clip()
    {
        Rectangle r = _g2d.getClipBounds();
        return r != null ? r : new Rectangle(-translateX, -translateY, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public int getClipX()      { return clip().x; }
    public int getClipY()      { return clip().y; }
    public int getClipWidth()  { return clip().width; }
    public int getClipHeight() { return clip().height; }

    // ---- outlines ----
    // An outline of width 1 covers the pixels right of and below its coordinates (e.g.
    // drawRect(0,0,2,2) covers 3x3 pixels). AWT does so when only translated; when scaled, the
    // outline is centred half a canvas pixel in and drawn unnormalised, so that at scale 2 it
    // covers 6x6 buffer pixels.

    private AffineTransform beginOutline()
    {
        AffineTransform saved = _g2d.getTransform();
        if ((saved.getType() & ~AffineTransform.TYPE_TRANSLATION) == 0)
            return null;
        _g2d.translate(0.5, 0.5);
        _g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        return saved;
    }

    private void endOutline(AffineTransform saved)
    {
        if (saved == null)
            return;
        _g2d.setTransform(saved);
        _g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT);
    }

    public void drawLine(int x1, int y1, int x2, int y2)
    {
        AffineTransform saved = beginOutline();
        _g2d.drawLine(x1, y1, x2, y2);
        endOutline(saved);
    }

    public void drawRect(int x, int y, int width, int height)
    {
        if (width < 0 || height < 0)
            return;
        AffineTransform saved = beginOutline();
        _g2d.drawRect(x, y, width, height);
        endOutline(saved);
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
        AffineTransform saved = beginOutline();
        _g2d.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
        endOutline(saved);
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        AffineTransform saved = beginOutline();
        _g2d.drawArc(x, y, width, height, startAngle, arcAngle);
        endOutline(saved);
    }

    // ---- fills ----

    public void fillRect(int x, int y, int width, int height)
    {
        _g2d.fillRect(x, y, width, height);
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
        _g2d.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        _g2d.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        _g2d.fillPolygon(new int[] {x1, x2, x3}, new int[] {y1, y2, y3}, 3);
    }

    // ---- text and images ----

    /**
     * Anchors: TOP, BASELINE or BOTTOM with LEFT, HCENTER or RIGHT; 0 means TOP|LEFT.
     */
    public void drawString(String str, int x, int y, int anchor)
    {
        if (anchor == 0)
            anchor = TOP | LEFT;
        if ((anchor & RIGHT) != 0)
            x -= font.stringWidth(str);
        else if ((anchor & HCENTER) != 0)
            x -= font.stringWidth(str) / 2;
        if ((anchor & TOP) != 0)
            y += font.getBaselinePosition();
        else if ((anchor & BOTTOM) != 0)
            y += font.getBaselinePosition() - font.getHeight();
        _g2d.drawString(str, x, y);
    }

    /**
     * Anchors: TOP, VCENTER or BOTTOM with LEFT, HCENTER or RIGHT; 0 means TOP|LEFT.
     */
    public void drawImage(Image img, int x, int y, int anchor)
    {
        drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, anchor);
    }

    /**
     * Draws a region of an image with one of the Sprite transforms: 0 NONE, 1 MIRROR_ROT180
     * (vertical flip), 2 MIRROR, 3 ROT180, 4 MIRROR_ROT270, 5 ROT90, 6 ROT270, 7 MIRROR_ROT90
     * (rotations clockwise, mirroring first). The anchor applies to the transformed region.
     */
    public void drawRegion(Image src, int xSrc, int ySrc, int width, int height, int transform, int xDest, int yDest, int anchor)
    {
        if (transform < 0 || transform > 7)
            throw new IllegalArgumentException("Graphics: bad transform " + transform);
        if (width <= 0 || height <= 0)
            return;
        boolean swap = transform >= 4;
        int w = swap ? height : width, h = swap ? width : height;
        if (anchor == 0)
            anchor = TOP | LEFT;
        if ((anchor & RIGHT) != 0)
            xDest -= w;
        else if ((anchor & HCENTER) != 0)
            xDest -= w / 2;
        if ((anchor & BOTTOM) != 0)
            yDest -= h;
        else if ((anchor & VCENTER) != 0)
            yDest -= h / 2;
        // maps a source point (u,v) of the region to the destination box: m00*u + m01*v + m02, ...
        double m00, m01, m02, m10, m11, m12;
        switch (transform) {
            case 1:  m00 = 1;  m01 = 0;  m02 = 0;      m10 = 0;  m11 = -1; m12 = height; break;
            case 2:  m00 = -1; m01 = 0;  m02 = width;  m10 = 0;  m11 = 1;  m12 = 0;      break;
            case 3:  m00 = -1; m01 = 0;  m02 = width;  m10 = 0;  m11 = -1; m12 = height; break;
            case 4:  m00 = 0;  m01 = 1;  m02 = 0;      m10 = 1;  m11 = 0;  m12 = 0;      break;
            case 5:  m00 = 0;  m01 = -1; m02 = height; m10 = 1;  m11 = 0;  m12 = 0;      break;
            case 6:  m00 = 0;  m01 = 1;  m02 = 0;      m10 = -1; m11 = 0;  m12 = width;  break;
            case 7:  m00 = 0;  m01 = -1; m02 = height; m10 = -1; m11 = 0;  m12 = width;  break;
            default: m00 = 1;  m01 = 0;  m02 = 0;      m10 = 0;  m11 = 1;  m12 = 0;
        }
        AffineTransform at = new AffineTransform(m00, m10, m01, m11, m02 + xDest, m12 + yDest);
        _g2d.drawImage(src.image.getSubimage(xSrc, ySrc, width, height), at, null);
    }

    /**
     * Draws ARGB pixels (row i starts at offset + i * scanlength); without processAlpha they are
     * opaque.
     */
    public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha)
    {
        if (width <= 0 || height <= 0)
            return;
        _g2d.drawImage(toBufferedImage(rgbData, offset, scanlength, width, height, processAlpha), x, y, null);
    }

    static BufferedImage toBufferedImage(int[] rgb, int offset, int scanlength, int width, int height, boolean processAlpha)
    {
        BufferedImage buf = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] row = new int[width];
        for (int j = 0; j < height; j++) {
            System.arraycopy(rgb, offset + j * scanlength, row, 0, width);
            if (!processAlpha)
                for (int i = 0; i < width; i++)
                    row[i] |= 0xFF000000;
            buf.setRGB(0, j, width, 1, row, 0, width);
        }
        return buf;
    }
}

/*
 * Builds MIDP fonts on AWT fonts: getFont checks face, style and size, takes the family from an
 * app property or falls back to a logical AWT family, and turns bold and italic into AWT style
 * bits, size into points, and underline into a text attribute. Measurements come from AWT
 * FontMetrics, read once per Font on a shared one-pixel off-screen Graphics2D, so they work with
 * no window. _deriveFont gives a scaled copy whose metrics follow the scaled AWT font.
 */
package javax.microedition.lcdui;

import java.awt.FontMetrics;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.util.Collections;

import javax.microedition.midlet.MIDlet;

/**
 * A MIDP font backed by an AWT font. The AWT family comes from the MIDlet's MPP-Font-Monospace or
 * MPP-Font-Proportional property (system fonts use the proportional family); the metrics are those
 * of the AWT font.
 */
public final class Font
{
    public static final int FACE_SYSTEM       = 0;
    public static final int FACE_MONOSPACE    = 32;
    public static final int FACE_PROPORTIONAL = 64;

    public static final int STYLE_PLAIN      = 0;
    public static final int STYLE_BOLD       = 1;
    public static final int STYLE_ITALIC     = 2;
    public static final int STYLE_UNDERLINED = 4;

    public static final int SIZE_SMALL  = 8;
    public static final int SIZE_MEDIUM = 0;
    public static final int SIZE_LARGE  = 16;

    /** Measures fonts without a screen. */
    private static final java.awt.Graphics2D measurer = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

    private final int face, style, size;
    private final java.awt.Font awtFont;
    private FontMetrics metrics;

    private Font(int face, int style, int size, java.awt.Font awtFont)
    {
        this.face = face;
        this.style = style;
        this.size = size;
        this.awtFont = awtFont;
    }

    public static Font getDefaultFont()
    {
        return getFont(FACE_SYSTEM, STYLE_PLAIN, SIZE_MEDIUM);
    }

    public static Font getFont(int face, int style, int size)
    {
        // Style may be any mix of the three style bits (0 to 7), so bold|underlined (5) passes and
        // 8 throws; face and size must each be exactly one constant.
        if ((face != FACE_SYSTEM && face != FACE_MONOSPACE && face != FACE_PROPORTIONAL)
                || (style & ~7) != 0
                || (size != SIZE_SMALL && size != SIZE_MEDIUM && size != SIZE_LARGE))
            throw new IllegalArgumentException("Font: bad face, style or size");
        // System and proportional faces both read the proportional property; only monospace reads
        // its own.
        String family = appProperty(face == FACE_MONOSPACE ? "MPP-Font-Monospace" : "MPP-Font-Proportional");
        if (family == null)
            family = face == FACE_MONOSPACE ? java.awt.Font.MONOSPACED : java.awt.Font.SANS_SERIF;
        int awtStyle = ((style & STYLE_BOLD) != 0 ? java.awt.Font.BOLD : 0)
                | ((style & STYLE_ITALIC) != 0 ? java.awt.Font.ITALIC : 0);
        // SMALL maps to 10 points, LARGE to 16, and MEDIUM (0) to 12.
        int points = size == SIZE_SMALL ? 10 : size == SIZE_LARGE ? 16 : 12;
        java.awt.Font awt = new java.awt.Font(family, awtStyle, points);
        // Underline has no AWT style bit, so it is added as a text attribute on a derived font.
        if ((style & STYLE_UNDERLINED) != 0)
            awt = awt.deriveFont(Collections.singletonMap(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON));
        return new Font(face, style, size, awt);
    }

    private static String appProperty(String key)
    {
        String value = MIDlet._delegate == null ? null : MIDlet._delegate.getAppProperty(key);
        // A missing delegate, a missing key and a blank value all give null, so the caller falls
        // back to the logical family; other values are trimmed.
        return value == null || value.trim().length() == 0 ? null : value.trim();
    }

    /**
     * Returns a copy of the font whose AWT font, and so its metrics, is scaled by the factor.
     */
    public static Font _deriveFont(Font font, float factor)
    {
        // A medium 12-point font at factor 2 becomes 24 points, while face, style and size stay
        // the MIDP constants.
        return new Font(font.face, font.style, font.size, font.awtFont.deriveFont(font.awtFont.getSize2D() * factor));
    }

    public java.awt.Font _getAWTFont()
    {
        return awtFont;
    }

    private FontMetrics metrics()
    {
        // The result is cached in the field; the lock serialises use of the shared measurer across
        // threads.
        if (metrics == null)
            synchronized (measurer) { metrics = measurer.getFontMetrics(awtFont); }
        return metrics;
    }

    public int getFace()   { return face; }
    public int getStyle()  { return style; }
    public int getSize()   { return size; }

    /** The line height: ascent, descent and leading. */
    public int getHeight()
    {
        return metrics().getHeight();
    }

    /** The distance from the top of the line to the baseline. */
    public int getBaselinePosition()
    {
        return metrics().getAscent();
    }

    public int stringWidth(String str)
    {
        return metrics().stringWidth(str);
    }

    public int charWidth(char ch)
    {
        return metrics().charWidth(ch);
    }

    public int substringWidth(String str, int offset, int len)
    {
        // Measures len characters from offset; a range past the end of str throws from substring.
        return metrics().stringWidth(str.substring(offset, offset + len));
    }
}

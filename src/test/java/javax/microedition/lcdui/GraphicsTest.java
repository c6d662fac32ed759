/*
 * Checks that Graphics draws onto the expected pixels of a BufferedImage, both at scale 1 and at
 * scale 2. At scale 2 each canvas pixel becomes a 2x2 block, and px checks that every block is
 * uniform. The helper white gives a white canvas with black as the current colour. text and region
 * render a test case and return it as an image or as a letter map that can be compared directly.
 * The tests cover shapes, clip and translate, the alpha byte of colours, string anchors and font
 * metrics, the eight drawRegion transforms, drawRGB, image creation from pixels and PNG bytes, and
 * loading resources and font families from a MIDlet JAR started through Controller.main.
 */
package javax.microedition.lcdui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;
import javax.tools.ToolProvider;

import com.renverel.adapter.Controller;
import com.renverel.adapter.TestPlayer;

import org.junit.jupiter.api.Test;

/** What a Canvas paints through Graphics lands on the right pixels. */
class GraphicsTest
{
    /**
     * Opaque white and opaque black, as getRGB returns them in ARGB.
     */
    static final int W = 0xFFFFFFFF, K = 0xFF000000;

    /**
     * The 100x100 fill is in canvas units, so it covers every buffer used here, even 20x20 at
     * scale 2.
     */
    static Graphics white(BufferedImage b, double scale)
    {
        Graphics g = new Graphics(b, scale);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 100, 100);
        g.setColor(0);
        return g;
    }

    /** Canvas pixel (x,y) as seen in a buffer of the given scale: all its buffer pixels. */
    static int px(BufferedImage b, int s, int x, int y)
    {
        // Reads the top-left buffer pixel of the s-by-s block and asserts that the rest of the
        // block matches, e.g. s=2 and canvas (4,4) check buffer pixels 8..9 x 8..9.
        int p = b.getRGB(x * s, y * s);
        for (int i = 0; i < s; i++)
            for (int j = 0; j < s; j++)
                assertEquals(p, b.getRGB(x * s + i, y * s + j), "pixel " + x + "," + y + " is not a whole block");
        return p;
    }

    @Test
    void shapesCoverTheirPixelsAtScaleOneAndTwo()
    {
        // The buffer is 20*s on a side, so the canvas is always 20x20 and the same canvas
        // coordinates apply at both scales.
        for (int s = 1; s <= 2; s++) {
            BufferedImage b = new BufferedImage(20 * s, 20 * s, BufferedImage.TYPE_INT_ARGB);
            Graphics g = white(b, s);
            g.drawRect(1, 1, 3, 3);            // covers 1..4
            g.fillRect(6, 1, 3, 2);            // covers 6..8 x 1..2
            g.drawLine(1, 8, 5, 8);            // covers 1..5
            g.fillTriangle(10, 10, 16, 10, 10, 16);
            g.drawArc(1, 10, 6, 6, 0, 360);
            g.fillRoundRect(12, 1, 6, 6, 2, 2);
            // drawRect with width 3 outlines columns 1..4 (x plus width, inclusive), and (2,2)
            // inside stays white because only the outline is drawn.
            assertEquals(K, px(b, s, 1, 1)); assertEquals(K, px(b, s, 4, 4)); assertEquals(W, px(b, s, 5, 4));
            assertEquals(W, px(b, s, 2, 2)); assertEquals(W, px(b, s, 0, 0));
            assertEquals(K, px(b, s, 6, 1)); assertEquals(K, px(b, s, 8, 2)); assertEquals(W, px(b, s, 9, 2)); assertEquals(W, px(b, s, 6, 3));
            assertEquals(K, px(b, s, 1, 8)); assertEquals(K, px(b, s, 5, 8)); assertEquals(W, px(b, s, 6, 8)); assertEquals(W, px(b, s, 3, 9));
            // The hypotenuse runs from (16,10) to (10,16), where x+y=26; (11,11) is inside and
            // (15,15) sums to 30, which is outside.
            assertEquals(K, px(b, s, 11, 11)); assertEquals(W, px(b, s, 15, 15));
            // The circle's box spans x 1..7 around centre (4,13): both edges are black and the
            // centre stays white.
            assertEquals(K, px(b, s, 1, 13)); assertEquals(K, px(b, s, 7, 13)); assertEquals(W, px(b, s, 4, 13));
            // Unlike drawRect, fillRoundRect of width 6 covers only columns 12..17, so both 11 and
            // 18 stay white.
            assertEquals(K, px(b, s, 12, 3)); assertEquals(W, px(b, s, 11, 3)); assertEquals(W, px(b, s, 18, 3));
        }
    }

    @Test
    void clipAndTranslateUseTranslatedCoordinates()
    {
        Image img = Image.createImage(30, 30);
        // A new mutable image starts out white.
        assertEquals(W, img.image.getRGB(5, 5));
        Graphics g = img.getGraphics();
        // setClip is in translated coordinates, so its 6x6 clip covers device 10..15 x 5..10.
        // clipRect then intersects it down to translated 2..5, which is device 12..15 x 7..10,
        // with a width of 4.
        g.translate(10, 5);
        g.setClip(0, 0, 6, 6);
        g.clipRect(2, 2, 10, 10);
        assertEquals(2, g.getClipX()); assertEquals(4, g.getClipWidth());
        assertEquals(10, g.getTranslateX()); assertEquals(5, g.getTranslateY());
        g.setColor(0);
        // The fill is far larger than the clip, so only the clip area turns black; 195-196 probe
        // its corners from inside and outside.
        g.fillRect(-10, -10, 100, 100);
        assertEquals(K, img.image.getRGB(12, 7)); assertEquals(K, img.image.getRGB(15, 10));
        assertEquals(W, img.image.getRGB(11, 7)); assertEquals(W, img.image.getRGB(16, 10));
    }

    @Test
    void colourKeepsAlphaByteAndZeroAlphaDrawsOpaque()
    {
        BufferedImage b = new BufferedImage(4, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics g = white(b, 1);
        // An alpha byte of 0 is drawn as opaque red, not left invisible.
        g.setColor(0x00FF0000);
        g.fillRect(0, 0, 1, 1);
        // An alpha of 0x80 is kept by getColor and blends with white: red stays 0xFF while blue
        // lands near half, within 0x70..0x90.
        g.setColor(0x80FF0000);
        assertEquals(0x80FF0000, g.getColor());
        g.fillRect(1, 0, 1, 1);
        // The three-argument setColor carries no alpha, so getColor returns 0xFF and the pixel is
        // opaque blue.
        g.setColor(0, 0, 255);
        g.fillRect(2, 0, 1, 1);
        assertEquals(0xFFFF0000, b.getRGB(0, 0));
        int blend = b.getRGB(1, 0);
        assertEquals(0xFF, (blend >> 16) & 0xFF); assertTrue((blend & 0xFF) > 0x70 && (blend & 0xFF) < 0x90, Integer.toHexString(blend));
        assertEquals(0xFF0000FF, b.getRGB(2, 0));
        assertEquals(0xFF, g.getColor());
    }

    /**
     * Draws "Hq" in large bold proportional on a white 80x60 canvas, anchored at (x,y).
     */
    static BufferedImage text(int x, int y, int anchor)
    {
        BufferedImage b = new BufferedImage(80, 60, BufferedImage.TYPE_INT_ARGB);
        Graphics g = white(b, 1);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.drawString("Hq", x, y, anchor);
        return b;
    }

    /**
     * Pixel-by-pixel equality; the size comes from a, so b must be at least as large.
     */
    static void assertSame(BufferedImage a, BufferedImage b)
    {
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                assertEquals(a.getRGB(x, y), b.getRGB(x, y), "at " + x + "," + y);
    }

    @Test
    void stringAnchorsPlaceTheTextBox()
    {
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        int w = f.stringWidth("Hq"), h = f.getHeight(), base = f.getBaselinePosition();
        assertTrue(w > 0 && base > 0 && base < h);
        // The width of 'H' plus the width of the one-char substring "q" at offset 2 of "xHq" must
        // add up to the width of the whole string.
        assertEquals(w, f.charWidth('H') + f.substringWidth("xHq", 2, 1));
        BufferedImage topLeft = text(10, 10, Graphics.TOP | Graphics.LEFT);
        boolean ink = false;
        // With the TOP|LEFT anchor, every non-white pixel must fall inside the box [10,10+w) x
        // [10,10+h).
        for (int x = 0; x < 80; x++)
            for (int y = 0; y < 60; y++)
                if (topLeft.getRGB(x, y) != W) {
                    ink = true;
                    assertTrue(x >= 10 && x < 10 + w && y >= 10 && y < 10 + h, "ink outside the box at " + x + "," + y);
                }
        assertTrue(ink);
        // Anchor 0 places the text the same as TOP|LEFT.
        assertSame(topLeft, text(10, 10, 0));
        // Anchoring the right edge at 10+w and the baseline at 10+base gives back the same
        // top-left corner, (10,10).
        assertSame(topLeft, text(10 + w, 10 + base, Graphics.BASELINE | Graphics.RIGHT));
        assertSame(topLeft, text(10 + w / 2, 10 + h, Graphics.BOTTOM | Graphics.HCENTER));
        // Deriving the font at factor 2 doubles its height, within 2 px.
        assertEquals(2 * h, Font._deriveFont(f, 2f).getHeight(), 2);
    }

    /** A 3x2 image a b c / d e f; each letter is a colour. */
    static final int[] SRC = {0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004, 0xFF000005, 0xFF000006};

    /**
     * Draws the 3x2 SRC either with drawImage (transform < 0) or with drawRegion of the whole
     * image, then reads canvas 1..4 x 1..4. Blue bytes 1..6 map to a..f, white maps to '.', and
     * '/' ends each row. E.g. transform 0 at (1,1) with anchor 0 gives "abc./def./..../..../".
     */
    static String region(int transform, int scale, int anchor, int x, int y)
    {
        BufferedImage b = new BufferedImage(5 * scale, 5 * scale, BufferedImage.TYPE_INT_ARGB);
        Graphics g = white(b, scale);
        Image src = Image.createRGBImage(SRC, 3, 2, true);
        if (transform < 0)
            g.drawImage(src, x, y, anchor);
        else
            g.drawRegion(src, 0, 0, 3, 2, transform, x, y, anchor);
        StringBuilder out = new StringBuilder();
        for (int j = 0; j < 4; j++) {
            for (int i = 0; i < 4; i++) {
                int p = px(b, scale, i + 1, j + 1);
                out.append(p == W ? "." : String.valueOf((char) ('a' + (p & 0xFF) - 1)));
            }
            out.append('/');
        }
        return out.toString();
    }

    @Test
    void drawRegionAppliesTheEightSpriteTransformsAndAnchors()
    {
        // Entry t is the picture after transform t. Entries 4..7 swap rows and columns, so there
        // the result is 2 wide and 3 tall.
        String[] expected = {
            "abc./def./..../..../", "def./abc./..../..../", "cba./fed./..../..../", "fed./cba./..../..../",
            "ad../be../cf../..../", "da../eb../fc../..../", "cf../be../ad../..../", "fc../eb../da../..../"};
        for (int t = 0; t < 8; t++)
            assertEquals(expected[t], region(t, 1, 0, 1, 1), "transform " + t);
        // The rotated region is 2 wide and 3 tall, so the BOTTOM|RIGHT anchor at (3,4) puts its
        // top-left at (1,1), the same place as the anchor-0 run.
        assertEquals(expected[5], region(5, 2, Graphics.BOTTOM | Graphics.RIGHT, 3, 4));
        // The centre anchor at (2,2) on a 3x2 image gives top-left (2-3/2, 2-2/2) = (1,1) under
        // integer halving.
        assertEquals(expected[0], region(-1, 1, Graphics.VCENTER | Graphics.HCENTER, 2, 2));
        Image img = Image.createRGBImage(SRC, 3, 2, false);
        Graphics g = Image.createImage(6, 6).getGraphics();
        // The 2x1 region starting at (1,1) is "ef". Transform 6 makes it 1 wide and 2 tall with f
        // on top, so the pixel to its right stays white.
        g.drawRegion(img, 1, 1, 2, 1, 6, 0, 0, 0);   // the region "ef" rotated 270 degrees
        assertEquals(0xFF000006, g._getBackBuffer().getRGB(0, 0));
        assertEquals(0xFF000005, g._getBackBuffer().getRGB(0, 1));
        assertEquals(W, g._getBackBuffer().getRGB(1, 0));
    }

    @Test
    void drawRgbHonoursOffsetScanlengthAndAlpha()
    {
        BufferedImage b = new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB);
        Graphics g = white(b, 1);
        // With offset 1 and scanlength 3, the rows are elements 1,2 and 4,5; both elements holding
        // 9 are skipped.
        int[] rgb = {9, 0x00FF0000, 0x000000FF, 9, 0x0000FF00, 0x80000000};
        // With processAlpha false every pixel is drawn opaque, so the alpha-0 colours show and
        // 0x80000000 becomes solid black.
        g.drawRGB(rgb, 1, 3, 0, 0, 2, 2, false);
        // With processAlpha true, the alpha-0 pixels leave white untouched and the half-alpha
        // black blends to a mid grey at (3,1).
        g.drawRGB(rgb, 1, 3, 2, 0, 2, 2, true);
        assertEquals(0xFFFF0000, b.getRGB(0, 0)); assertEquals(0xFF0000FF, b.getRGB(1, 0));
        assertEquals(0xFF00FF00, b.getRGB(0, 1)); assertEquals(K, b.getRGB(1, 1));
        assertEquals(W, b.getRGB(2, 0)); assertEquals(W, b.getRGB(3, 0));
        int half = b.getRGB(3, 1) & 0xFF;
        assertTrue(half > 0x70 && half < 0x90);
    }

    @Test
    void imagesAreMadeFromSizesPixelsAndData() throws Exception
    {
        Image rgb = Image.createRGBImage(SRC, 3, 2, false);
        assertFalse(rgb.isMutable());
        // An image built from an RGB array is immutable, so it gives no Graphics.
        assertThrows(IllegalStateException.class, rgb::getGraphics);
        int[] back = new int[6];
        rgb.getRGB(back, 0, 3, 0, 0, 3, 2);
        assertArrayEquals(SRC, back);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write((BufferedImage) rgb._getAWTImage(), "png", png);
        byte[] data = png.toByteArray();
        byte[] padded = new byte[data.length + 3];
        System.arraycopy(data, 0, padded, 3, data.length);
        // The PNG is shifted 3 bytes into the array, so decoding back to SRC proves that offset
        // and length are honoured.
        Image decoded = Image.createImage(padded, 3, data.length);
        decoded.getRGB(back, 0, 3, 0, 0, 3, 2);
        assertArrayEquals(SRC, back);
        // Bytes that form no image are rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Image.createImage(new byte[] {1, 2, 3}, 0, 3));
    }

    /**
     * Started as a user would (a JAR holding its MIDlet class, a PNG and MPP-Font-Monospace), the
     * MIDlet's images come from its JAR and its monospace font from the named family.
     */
    @Test
    void midletJarGivesResourcesAndFontFamilies() throws Exception
    {
        File dir = Files.createTempDirectory("gfx").toFile();
        Files.writeString(new File(dir, "GfxMIDlet.java").toPath(), "public class GfxMIDlet extends javax.microedition.midlet.MIDlet {"
                + " protected void startApp() {} protected void pauseApp() {} protected void destroyApp(boolean u) {} }");
        // The classpath is wherever MIDlet was loaded from, so the generated subclass compiles
        // against the same classes; the compiler returns 0 on success.
        String cp = new File(MIDlet.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", dir.getPath(), dir + "/GfxMIDlet.java"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write((BufferedImage) Image.createRGBImage(SRC, 3, 2, false)._getAWTImage(), "png", png);
        // The JAR holds the compiled class and the PNG. The remaining arguments are attribute
        // names followed by their values, and MIDlet-1 names GfxMIDlet as the class.
        File jar = TestPlayer.jar(new File(dir, "gfx.jar"), Map.of("GfxMIDlet.class", Files.readAllBytes(new File(dir, "GfxMIDlet.class").toPath()),
                "img/pic.png", png.toByteArray()), "MIDlet-1", "Gfx, , GfxMIDlet", "MIDlet-Name", "Gfx",
                "MPP-Font-Monospace", "Serif", "MPP-Suppress-Record-Stores", "true");
        Controller.main(new String[] {jar.getPath()});
        assertEquals("GfxMIDlet", MIDlet._delegate.getMIDletClass().getName());
        int[] back = new int[6];
        // The leading-slash path resolves inside the launched JAR and decodes back to SRC.
        Image.createImage("/img/pic.png").getRGB(back, 0, 3, 0, 0, 3, 2);
        assertArrayEquals(SRC, back);
        assertThrows(java.io.IOException.class, () -> Image.createImage("/img/missing.png"));
        // The monospace face takes the Serif family named in the JAR, while the default font stays
        // sans-serif.
        assertEquals("Serif", Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL)._getAWTFont().getFamily());
        assertEquals(java.awt.Font.SANS_SERIF, Font.getDefaultFont()._getAWTFont().getFamily());
    }
}

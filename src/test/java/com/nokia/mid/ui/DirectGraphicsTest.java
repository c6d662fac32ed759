/*
 * Checks the Nokia DirectGraphics layer that DirectUtils.getDirectGraphics puts over an lcdui
 * Graphics: image drawing with flip and rotate manipulations, pixel round trips in three pixel
 * formats, pixel reads from a buffer drawn at scale 2, and ARGB triangles and polygons. Each test
 * draws into a mutable image through DirectGraphics, then reads the result back through getPixels
 * or the Graphics back buffer. drawn() renders the 3x2 SRC image with one manipulation and turns
 * the top-left 3x3 pixels into a short text picture, so each expected layout reads row by row.
 */
package com.nokia.mid.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

/** What a MIDlet draws through DirectUtils.getDirectGraphics. */
class DirectGraphicsTest
{
    /**
     * Opaque white: the tests expect it wherever nothing was drawn in a fresh image, and wherever
     * a fully transparent pixel was drawn.
     */
    static final int W = 0xFFFFFFFF;

    /** A 3x2 image a b c / d e f; each letter is a colour. */
    static final int[] SRC = {0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004, 0xFF000005, 0xFF000006};

    /**
     * Draws SRC at 0,0 with the given manipulation into a 4x4 image, reads a 3x3 block with scan
     * length 3, and writes each row followed by '/'. For example, FLIP_HORIZONTAL gives
     * "cba/fed/.../": the third row is all '.' because SRC is only two pixels tall.
     */
    static String drawn(int manipulation)
    {
        Graphics g = Image.createImage(4, 4).getGraphics();
        DirectUtils.getDirectGraphics(g).drawImage(Image.createRGBImage(SRC, 3, 2, false), 0, 0, 0, manipulation);
        int[] px = new int[9];
        DirectUtils.getDirectGraphics(g).getPixels(px, 0, 3, 0, 0, 3, 3, DirectGraphics.TYPE_INT_8888_ARGB);
        StringBuilder out = new StringBuilder();
        // The low byte of each SRC colour is 1 to 6, so 'a' + low byte - 1 names the source pixel;
        // white becomes '.'.
        for (int i = 0; i < 9; i++)
            out.append(px[i] == W ? "." : String.valueOf((char) ('a' + (px[i] & 0xFF) - 1))).append(i % 3 == 2 ? "/" : "");
        return out.toString();
    }

    @Test
    void flipsAndCounterClockwiseRotations()
    {
        assertEquals("cba/fed/.../", drawn(DirectGraphics.FLIP_HORIZONTAL));
        assertEquals("def/abc/.../", drawn(DirectGraphics.FLIP_VERTICAL));
        assertEquals("fed/cba/.../", drawn(DirectGraphics.ROTATE_180));
        // The right column of the source becomes the top row, so the 2-wide, 3-tall result shows
        // the turn as counter-clockwise, and the third column stays white.
        assertEquals("cf./be./ad./", drawn(DirectGraphics.ROTATE_90));
        assertEquals("da./eb./fc./", drawn(DirectGraphics.ROTATE_270));
        // Turning a b c / d e f by 180 gives f e d / c b a, and mirroring that left to right gives
        // d e f / a b c, the same as a vertical flip.
        assertEquals(drawn(DirectGraphics.ROTATE_180 | DirectGraphics.FLIP_HORIZONTAL), drawn(DirectGraphics.FLIP_VERTICAL));
        // The result matches rotating first and then mirroring: c f / b e / a d mirrored becomes f
        // c / e b / d a.
        assertEquals("fc./eb./da./", drawn(DirectGraphics.ROTATE_90 | DirectGraphics.FLIP_HORIZONTAL));
    }

    @Test
    void pixelFormatsRoundTrip()
    {
        Image img = Image.createImage(4, 4);
        Graphics g = img.getGraphics();
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        assertEquals(DirectGraphics.TYPE_INT_8888_ARGB, dg.getNativePixelFormat());
        int[] argb = {0xFF123456, 0xFFABCDEF, 0x00FFFFFF, 0xFF000000};
        // The arguments are transparency on, offset 0, scan length 2, a 2x2 block at 0,0 and no
        // manipulation. The third pixel has alpha 0, so the white background stays and reads back
        // as W.
        dg.drawPixels(argb, true, 0, 2, 0, 0, 2, 2, 0, DirectGraphics.TYPE_INT_8888_ARGB);
        int[] back = new int[4];
        dg.getPixels(back, 0, 2, 0, 0, 2, 2, DirectGraphics.TYPE_INT_8888_ARGB);
        assertArrayEquals(new int[] {0xFF123456, 0xFFABCDEF, W, 0xFF000000}, back);

        short[] argb4 = {(short) 0xF84C, (short) 0xF0F0, (short) 0xF00F, (short) 0x0F00};
        // This draws at x 2, beside the first block. The last pixel, 0x0F00, has alpha 0, so it
        // reads back as opaque white, 0xFFFF, in 4444.
        dg.drawPixels(argb4, true, 0, 2, 2, 0, 2, 2, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        short[] back4 = new short[4];
        dg.getPixels(back4, 0, 2, 2, 0, 2, 2, DirectGraphics.TYPE_USHORT_4444_ARGB);
        assertArrayEquals(new short[] {(short) 0xF84C, (short) 0xF0F0, (short) 0xF00F, (short) 0xFFFF}, back4);

        short[] rgb4 = {0x0F00, 0x00F0, 0x000F, 0x0840};
        // There is no transparency here, and FLIP_HORIZONTAL swaps the two pixels of each row:
        // {0F00, 00F0} becomes {00F0, 0F00}.
        dg.drawPixels(rgb4, false, 0, 2, 0, 2, 2, 2, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_444_RGB);
        dg.getPixels(back4, 0, 2, 0, 2, 2, 2, DirectGraphics.TYPE_USHORT_444_RGB);
        assertArrayEquals(new short[] {0x00F0, 0x0F00, 0x0840, 0x000F}, back4);
    }

    @Test
    void getPixelsReadsCanvasCoordinatesOfAScaledBuffer()
    {
        BufferedImage buf = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        // An 8x8 buffer at scale 2 gives a 4x4 canvas. The blue 1x1 fill covers canvas pixel 1,1,
        // so reading row 1 at x 0 to 2 in canvas coordinates gives red, blue, red.
        Graphics g = new Graphics(buf, 2);
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 4, 4);
        g.setColor(0x0000FF);
        g.fillRect(1, 1, 1, 1);
        int[] px = new int[3];
        DirectUtils.getDirectGraphics(g).getPixels(px, 0, 3, 0, 1, 3, 1, DirectGraphics.TYPE_INT_8888_ARGB);
        assertArrayEquals(new int[] {0xFFFF0000, 0xFF0000FF, 0xFFFF0000}, px);
    }

    @Test
    void polygonsAndTrianglesUseTheirArgbColourOnly()
    {
        Image img = Image.createImage(12, 12);
        Graphics g = img.getGraphics();
        g.setColor(0x123456);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.fillTriangle(0, 0, 6, 0, 0, 6, 0xFF00FF00);
        // The x offset of 1 skips the 99, so the corners are (6,0), (11,0), (11,5) and (6,5). Red
        // at alpha 0x80 over white keeps red at 0xFF and leaves blue near half, which is the 0x70
        // to 0x90 range checked below.
        dg.fillPolygon(new int[] {99, 6, 11, 11, 6}, 1, new int[] {0, 0, 5, 5}, 0, 4, 0x80FF0000);
        dg.drawTriangle(0, 7, 4, 7, 0, 11, 0xFF0000FF);
        dg.drawPolygon(new int[] {6, 11, 11, 6}, 0, new int[] {7, 7, 11, 11}, 0, 4, 0xFF000000);
        assertEquals(0x123456, g.getColor());
        BufferedImage b = g._getBackBuffer();
        assertEquals(0xFF00FF00, b.getRGB(1, 1));
        int red = b.getRGB(8, 2);
        assertEquals(0xFF, (red >> 16) & 0xFF); assertTrue((red & 0xFF) > 0x70 && (red & 0xFF) < 0x90, Integer.toHexString(red));
        // The points 0,9 and 2,7 lie on the outline edges, while 1,8 lies inside the triangle and
        // stays white, because drawTriangle only strokes.
        assertEquals(0xFF0000FF, b.getRGB(0, 9)); assertEquals(0xFF0000FF, b.getRGB(2, 7)); assertEquals(W, b.getRGB(1, 8));
        assertEquals(0xFF000000, b.getRGB(6, 9)); assertEquals(0xFF000000, b.getRGB(11, 11)); assertEquals(W, b.getRGB(8, 9));
        dg.setARGBColor(0xC0FFFFFF);
        // The alpha given to setARGBColor stays in the Graphics colour, which getColor returns
        // whole as 0xC0FFFFFF.
        assertEquals(0xC0, dg.getAlphaComponent());
        assertEquals(0xC0FFFFFF, g.getColor());
    }
}

/*
 * Declares Nokia's extra drawing operations on a Graphics. The manipulation arguments take the
 * flip and rotation constants, the format arguments take the pixel-format constants, and colours
 * are passed as ARGB ints.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Nokia's extra drawing calls: images flipped and rotated (rotations counter-clockwise), pixel
 * arrays in the 444, 4444, 888 and 8888 formats, polygons and triangles in ARGB colours.
 */
public interface DirectGraphics
{
    /**
     * The flip values are single bits above every rotation value, so one flip and one rotation can
     * be ORed into a manipulation; for example, FLIP_HORIZONTAL | ROTATE_90 is 8192 + 90 = 8282.
     */
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL   = 0x4000;
    int ROTATE_90       = 90;
    int ROTATE_180      = 180;
    int ROTATE_270      = 270;

    /**
     * Each format's value repeats the digits of its name, so 4444 names 4-bit alpha, red, green
     * and blue packed in a short.
     */
    int TYPE_USHORT_444_RGB   = 444;
    int TYPE_USHORT_4444_ARGB = 4444;
    int TYPE_INT_888_RGB      = 888;
    int TYPE_INT_8888_ARGB    = 8888;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
    /**
     * The byte form takes its transparency as a separate mask array, while the int and short forms
     * take a flag.
     */
    void drawPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
    void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
    void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
    void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
    int getAlphaComponent();
    int getNativePixelFormat();
    void getPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength, int x, int y, int width, int height, int format);
    void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);
    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);
    void setARGBColor(int argbColor);
}

package com.renverel.adapter.skin;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
* The OverlayImages is a class that encapsulates a hover and click image
* created from a single hotspot shape defined in a skin's overlay file.
* These images can be used for mouse events processing with the appropriate
* mapping from the mouse event display Graphics2D and the hotspot region.
*/
public class OverlayImages {
    // Definition of some constants.
    public static final int TRANSPARENT_COLOR = 0xFFFFFF;
    /**
     * The values are ARGB. The hover color is white at alpha 0x77 and the click color is black at
     * alpha 0x44. TRANSPARENT_COLOR has alpha 0, so unmarked pixels draw nothing.
     */
    public static final int HOVER_COLOR       = 0x77FFFFFF;
    public static final int CLICK_COLOR       = 0x44000000;
    
    private int x;
    private int y;
    private int width;
    private int height;
    private BufferedImage hoverImage;
    private BufferedImage clickImage;
    private boolean hyperlink;
    
    public OverlayImages() {
        hoverImage = null;
        clickImage = null;
        hyperlink = false;
    }
    
    /**
     * With an empty list the bounds never update. The subtraction wraps, giving a 2x2 fully
     * transparent image at x = y = Integer.MAX_VALUE.
     */
    public OverlayImages(Color aColor, List aPointList) {
        // First find the bounds for the area defined by this shape.
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        Iterator iterator = aPointList.iterator();
        while (iterator.hasNext()) {
            Point point = (Point)iterator.next();
            minX = Math.min(minX, point.x);
            maxX = Math.max(maxX, point.x);
            minY = Math.min(minY, point.y);
            maxY = Math.max(maxY, point.y);
        }
        x = minX;
        y = minY;
        // Bounds are inclusive, so points with x from 10 to 14 give a width of 5.
        width = (maxX - minX) + 1;
        height = (maxY - minY) + 1;
        
        // Now that we've got the bounds, create initial pixel arrays
        // for the hover and click images.
        int[] hoverPixels = new int[width * height];
        Arrays.fill(hoverPixels, TRANSPARENT_COLOR);
	int[] clickPixels = new int[width * height];
        Arrays.fill(clickPixels, TRANSPARENT_COLOR);

        // Walk the point array and mark each point of the shape
        // in both image pixel arrays.
        iterator = aPointList.iterator();
        while (iterator.hasNext()) {
            Point point = (Point)iterator.next();
            // Row-major offset: with x=10, y=10 and width=5, the point (12,11) maps to 1*5 + 2 =
            // 7.
            int offset = ((point.y - y) * width) + (point.x - x);
            hoverPixels[offset] = HOVER_COLOR;
            clickPixels[offset] = CLICK_COLOR;
        }
        
        // Now create the images from the pixel arrays.
        hoverImage = GraphicsEnvironment.getLocalGraphicsEnvironment().
                               getDefaultScreenDevice().getDefaultConfiguration().
                               createCompatibleImage(width, height, Transparency.TRANSLUCENT);
        hoverImage.setRGB(0, 0, width, height, hoverPixels, 0, width);
        clickImage = GraphicsEnvironment.getLocalGraphicsEnvironment().
                               getDefaultScreenDevice().getDefaultConfiguration().
                               createCompatibleImage(width, height, Transparency.TRANSLUCENT);
        clickImage.setRGB(0, 0, width, height, clickPixels, 0, width);
        // Images start as non-hyperlinks. Only setHyperlink changes this.
        hyperlink = false;
    }
    
    /**
     * Only the two color constants select an image. Any other value returns null.
     */
    public Image getImage(int aColor) {
        if (aColor == HOVER_COLOR) {
            return hoverImage;
        }
        else if (aColor == CLICK_COLOR) {
            return clickImage;
        }
        return null;
    }
    
    public int getX() {
        return x;
    }
    
    public int getY() {
        return y;
    }
    
    public int getWidth() {
        return width;
    }
    
    public int getHeight() {
        return height;
    }
    
    public Image getHoverImage() {
        return hoverImage;
    }
    
    public Image getClickImage() {
        return clickImage;
    }
    
    public boolean isHyperlink() {
        return hyperlink;
    }
    
    public void setHyperlink(boolean aBoolean) {
        hyperlink = aBoolean;
    }
}

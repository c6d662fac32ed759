/*
 * Carries out Nokia direct-graphics calls on a wrapped lcdui Graphics. Image manipulations become
 * drawRegion transform codes. Int pixel arrays are drawn with drawRGB, or through a temporary
 * image when manipulated, and 4444/444 short pixels are widened to 8888 and drawn the same way.
 * Polygons and triangles are drawn on g._g2d, with g's color swapped for the call and restored
 * after. Pixel reads come from g's back buffer, resized by g._getScale, and are narrowed again for
 * short formats; byte-based formats throw.
 */
package com.nokia.mid.ui;

import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class DirectGraphicsImpl implements DirectGraphics{

	Graphics g;
	DirectGraphicsImpl(Graphics inGraphics){
		g=inGraphics;
	}
	
	public void drawImage(Image img , int x , int y , int anchor , int manipulation){
		int transformation;
		// The cases are bitwise ORs of manipulation flags, so flag sets with the same effect share
		// a case: ROTATE_180 | FLIP_VERTICAL equals a horizontal flip. The codes are MIDP Sprite
		// transforms (0 none, 2 mirror, 1 mirror plus 180, 3 rotate 180). ROTATE_90 maps to 6
		// (TRANS_ROT270) and ROTATE_270 to 5 (TRANS_ROT90). Combinations not listed are drawn
		// untransformed.
		switch (manipulation) {

				case DirectGraphics.FLIP_HORIZONTAL:
				case DirectGraphics.ROTATE_180 | DirectGraphics.FLIP_VERTICAL:
		            transformation = 2;
		            break;

		        case DirectGraphics.FLIP_VERTICAL:
		        case DirectGraphics.ROTATE_180 | DirectGraphics.FLIP_HORIZONTAL:
		        	transformation = 1;
		        	break;
		        	
		        case DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL:
				case DirectGraphics.ROTATE_180:
					transformation = 3;
					break;
					
				case DirectGraphics.ROTATE_90:
					transformation = 6;
					break;
					
				case DirectGraphics.ROTATE_270:
					transformation = 5;
		            break;
		        	
				case DirectGraphics.ROTATE_90 | DirectGraphics.FLIP_HORIZONTAL: 
				case DirectGraphics.ROTATE_270 | DirectGraphics.FLIP_VERTICAL: 
					transformation = 7;
					break;
					
				case DirectGraphics.ROTATE_90 | DirectGraphics.FLIP_VERTICAL: 
				case DirectGraphics.ROTATE_270 | DirectGraphics.FLIP_HORIZONTAL: 
					transformation = 4;
					break;
					
				default:
					transformation = 0;
					if(manipulation != 0)
						System.out.println("--->UNKNONW CASE = "+manipulation);
			}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transformation, x, y, anchor);
	}
	
	public void drawPixels(byte[] pixels, byte[] transparencyMask, 
			int offset, int scanlength, int x, int y, int width, int height, 
			int manipulation, int format){
		throw new IllegalArgumentException("drawPixels: Byte-based pixel format is not currently supported");
	}
	
	public void drawPixels(int[] pixels, boolean transparency , int offset , int scanlength , int x , int y , int width , int height , int manipulation , int format ){
		if(manipulation == 0)
			g.drawRGB(pixels, offset, scanlength, x, y, width, height, transparency);
		else {
			// With a manipulation, the width x height region is copied row by row, using offset
			// and scanlength, into a packed array. That array is then drawn as an image at anchor
			// 0, which MIDP treats as TOP|LEFT.
			int k =0;
			int []data = new int[width*height];			
			for (int j = 0; j < height; j++) {
				for (int i = 0; i < width ; i++) {
					data[k++] = pixels[offset + (scanlength * j) + i];
				}
			}
			Image image = Image.createRGBImage(data, width, height, transparency);
			drawImage(image, x, y, 0, manipulation);
		}
	}
	
	public void drawPixels(short[] pixels, boolean transparency , int offset , int scanlength , int x , int y , int width , int height , int manipulation , int format ){
		if((format == TYPE_USHORT_4444_ARGB) || (format == TYPE_USHORT_444_RGB)) {
			// The whole array is converted, not just the region, so offset and scanlength still
			// point at the same pixels in result.
			int len = pixels.length;
			int []result = new int[len];
			
			for(int i = 0; i < len; i++) {
				int pixel = pixels[i];
				
				// the 444 format has no alpha nibble and is drawn opaque
				int base     = format == TYPE_USHORT_4444_ARGB ? 0x00000000 : 0xFF000000;
				// The masks remove the short's sign extension. Example: 0xF84C in 4444 gives alpha
				// 0xF0, red 0x80, green 0x40 and blue 0xC0, that is 0xF08040C0. Each nibble scales
				// by 0x10, so a channel's maximum is 0xF0, not 0xFF.
				int alpha    = ((pixel & 0xf000) >> 12) * 0x10;
				int red      = ((pixel & 0x0f00) >>  8) * 0x10;
				int green    = ((pixel & 0x00f0) >>  4) * 0x10;
				int blue     = ((pixel & 0x000f) >>  0) * 0x10;
				
				result[i] = base | (alpha << 24) | (red << 16) | (green << 8) | blue;
			}
			
			drawPixels(result, transparency, offset, scanlength, x, y, width, height, manipulation, TYPE_INT_8888_ARGB);
			
		} else {
			throw new IllegalArgumentException("getPixels: specified short-based pixel format is not currently supported: " + format);
		}
	}
	
	public void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor){
		// apply the offset by copying the points into a new array
		if (xOffset > 0) {
	        int tmp[] = new int[nPoints];
	        for (int i=0; i < nPoints; i++) {
	            tmp[i] = xPoints[i+xOffset];
	        }
	        xPoints = tmp;
	    }
		// apply the offset by copying the points into a new array
		if (yOffset > 0) {
			int tmp[] = new int[nPoints];
			for (int i=0; i < nPoints; i++) {
				tmp[i] = yPoints[i+yOffset];
			}
			yPoints = tmp;
		}
		
		// The color is saved and restored so the call leaves g's current color unchanged.
		int originalColor = g.getColor();
		g.setColor(argbColor);
		g._g2d.drawPolygon(xPoints, yPoints, nPoints);
		g.setColor(originalColor);
	}
	
	/**
	 * Scratch arrays shared by drawTriangle and fillTriangle and overwritten on every call.
	 */
	private int triangle_x[] = new int[3];
	private int triangle_y[] = new int[3];

	public void drawTriangle(int x1,int y1,int x2,int y2,int x3,int y3,int argbColor){
		triangle_x[0] = x1;
        triangle_x[1] = x2;
        triangle_x[2] = x3;
        triangle_y[0] = y1;
        triangle_y[1] = y2;
        triangle_y[2] = y3;

		int originalColor = g.getColor();
        g.setColor(argbColor);
        g._g2d.drawPolygon(triangle_x, triangle_y, 3);
		g.setColor(originalColor);
	}
	
	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor){
		// apply the offset by copying the points into a new array
		if (xOffset > 0) {
	        int tmp[] = new int[nPoints];
	        for (int i=0; i < nPoints; i++) {
	            tmp[i] = xPoints[i+xOffset];
	        }
	        xPoints = tmp;
	    }
		// apply the offset by copying the points into a new array
		if (yOffset > 0) {
			int tmp[] = new int[nPoints];
			for (int i=0; i < nPoints; i++) {
				tmp[i] = yPoints[i+yOffset];
			}
			yPoints = tmp;
		}
		
		int originalColor = g.getColor();
		g.setColor(argbColor);
		g._g2d.fillPolygon(xPoints, yPoints, nPoints);
		g.setColor(originalColor);
	}
	
	public void fillTriangle(int x1,int y1,int x2,int y2,int x3,int y3,int argbColor){
		triangle_x[0] = x1;
        triangle_x[1] = x2;
        triangle_x[2] = x3;
        triangle_y[0] = y1;
        triangle_y[1] = y2;
        triangle_y[2] = y3;
		
		int originalColor = g.getColor();
        g.setColor(argbColor);
        g._g2d.fillPolygon(triangle_x, triangle_y, 3);
		g.setColor(originalColor);
	}
	
	public int getAlphaComponent(){
		// The unsigned shift gives 0..255 with no sign: 0x80FF0000 yields 128.
		return (g.getColor() >>> 24);
	}
	
	public int getNativePixelFormat(){
		return TYPE_INT_8888_ARGB;
	}
	
	public void getPixels(byte[] pixels, byte[] transparencyMask, 
			int offset, int scanlength, int x, int y, int width, int height, 
			int format){
		throw new IllegalArgumentException("getPixels: Byte-based pixel format is not currently supported");
	}
	
	public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format){
		if(format == TYPE_INT_8888_ARGB) {
			java.awt.Image image = g._getBackBuffer();
			
			if(image == null) {
				System.err.println("DirectGraphicsImpl.getPixels: error: back buffer was null");
				image = MIDlet._delegate.getImageBuffer();
			}
			
            // A VolatileImage is snapshotted because getRGB needs a BufferedImage; any other image
            // type must already be one, or the cast throws.
            if(image instanceof VolatileImage) 
                image = ((VolatileImage) image).getSnapshot();
			
			double scale = g._getScale();
			BufferedImage buf = (BufferedImage) image;
			
			// The buffer is drawn at g's scale, so it is shrunk to logical size first. With scale
			// 2.0, a 480x640 buffer becomes 240x320, and x, y, width and height are read in
			// logical pixels.
			if(scale != 1.0) {
				int scaledWidth  = (int) (buf.getWidth()  / scale);
				int scaledHeight = (int) (buf.getHeight() / scale);
				
				buf = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
				if(!buf.getGraphics().drawImage(image, 0, 0, buf.getWidth(), buf.getHeight(), null)) {
					System.err.println("DirectGraphicsImpl: error: image did not complete scaling");
				}
			}
			
			// getRGB fills pixels in default ARGB form, starting at offset and advancing
			// scanlength per row.
			buf.getRGB(x, y, width, height, pixels, offset, scanlength);
		} else {
			throw new IllegalArgumentException("getPixels: specified int-based pixel format is not currently supported: " + format);
		}
	}
	
	public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format){
		if((format == TYPE_USHORT_4444_ARGB) || (format == TYPE_USHORT_444_RGB)) {
			// Reads into a temporary int array the size of pixels, with the same offset and
			// scanlength, then narrows every element.
			int len = pixels.length;
			int []result = new int[len];
			
			//This call should give us a 8888 ARGB pixels array:
			getPixels(result, offset, scanlength, x, y, width, height, TYPE_INT_8888_ARGB);
			
			for(int i = 0; i < len; i++) {
				int pixel = result[i];
				
				//convert from 8888 to 4444
				// this assumes that a value of 0x10 in the 8888 gives 0x1 in 4444 etc.
				short converted = (short) (((((pixel >> 24) & 0xFF) / 0x10) << 12) | ((((pixel >> 16) & 0xFF) / 0x10) << 8) | ((((pixel >> 8) & 0xFF) / 0x10)) << 4 | (((pixel) & 0xFF) / 0x10));
				// Example: 0xF08040C0 gives 0xF84C, since dividing each byte by 0x10 keeps its
				// high nibble. For 444 the alpha nibble is cleared.
				if(format == TYPE_USHORT_444_RGB) converted &= 0xFFF;
				pixels[i] = converted;
			}
        } else {
			throw new IllegalArgumentException("getPixels: specified short-based pixel format is not currently supported: " + format);
		}
	}
	
	public void setARGBColor(int color){
		g.setColor(color);
	}
	
}

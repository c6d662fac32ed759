/*
 * Paints one image, either repeated across the whole panel or centered, and reports the image size
 * as both its preferred and minimum size. The image comes from a URL read through ImageIO, from an
 * AWT image, or from setImage, and each is wrapped in an ImageIcon. main opens a frame that shows
 * one centered image as a demonstration.
 */
package com.renverel.adapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Panel that paints an image, either tiled or centered
 */
public class ImagePanel extends JPanel
{
	/**
	 * Set only after a successful read, so it holds the last path that loaded.
	 */
	String    url;
	ImageIcon icon;
	boolean   tiled;
	
	public ImagePanel()
	{
		this.url  = null;
		this.icon = null;
		setOpaque(false);
		// Only this constructor clears opacity; the other constructors keep the JPanel default.
		tiled = true;
	}
	
	public ImagePanel( String inURL )
	{
		this.tiled = true;
		setImagePath( inURL );
	}
	
	public ImagePanel( Image inImage )
	{
		this.tiled = true;
		icon = new ImageIcon( inImage );
	}
	
	public String getImagePath()
	{
		return url;
	}
	
	public boolean isTiled()
	{
		return tiled;
	}
	
	public void setTiled( boolean aBoolean )
	{
		tiled = aBoolean;
	}
	
	public void setImagePath( String inURL )
	{
		// On any failure the error message is printed and the previous icon and path stay
		// unchanged.
		try
		{
			Image image = ImageIO.read( new URL(inURL) );
			icon = new ImageIcon( image );
			url = inURL;
			repaint();
		}
		catch ( Throwable t )
		{
			System.err.println( "Error: ImagePanel.setImagePath(): " + t.getMessage() );
		}
	} // end setImagePath
	
	public void refetch()
	{
		// Rereads the stored path; if no path has been set, the read fails and only the error line
		// is printed.
		setImagePath( url );
	} // end refetch
	
	public void setImage( Image inImage )
	{
		icon = new ImageIcon( inImage );
		repaint();
	}
	
	public void paintComponent( Graphics g )
	{
		if ( icon == null || icon.getImage() == null )
		{
			super.paintComponent( g );
			return;
		}
		
		Image image = icon.getImage();
		int imageWidth = icon.getIconWidth();
		int imageHeight = icon.getIconHeight();
		
		// An icon whose size is unknown or zero draws nothing, and the background is not painted
		// either.
		if ( imageWidth <= 0 || imageHeight <= 0 )
			return;
		
		super.paintComponent( g );
		// Transparent image pixels are filled with the background colour only when the panel is
		// opaque.
		Color bgColor = isOpaque() ? getBackground() : null;
		
		int width = getWidth();
		int height = getHeight();
		
		if ( tiled )
		{
			// Tiles start at the top-left corner. For example, a 100 pixel wide panel with a 40
			// pixel image gets columns at x 0, 40 and 80, with the last one clipped.
			for ( int x = 0; x < width; x += imageWidth )
				for ( int y = 0; y < height; y += imageHeight )
					drawOurImage( g, image, x, y, imageWidth, imageHeight, bgColor );
		}
		else
		{
			int x = 0;
			int y = 0;
			// An image larger than the panel on an axis stays at 0 on that axis and is clipped.
			// For example, a 40 pixel image in 100 pixels starts at 30.
			if ( imageWidth < width )
				x = (width - imageWidth) / 2;
			if ( imageHeight < height )
				y = (height - imageHeight) / 2;
			drawOurImage( g, image, x, y, imageWidth, imageHeight, bgColor );
		}
	}
	
	// allow subclasses to override
	protected void drawOurImage( Graphics g, Image image, int x, int y, int imageWidth, int imageHeight, Color bgColor )
	{
		g.drawImage( image, x, y, imageWidth, imageHeight, bgColor, this );
	}
	
	public Dimension getPreferredSize()
	{
		// Preferred size follows the minimum size, which is the icon's dimensions once an icon
		// exists.
		return getMinimumSize();
	}
	
	public Dimension getMinimumSize()
	{
		if ( icon == null )
			return super.getMinimumSize();
		return new Dimension( icon.getIconWidth(), icon.getIconHeight() );
	}
		
	public static void main( String[] args )
	{
		try
		{
			JFrame frame = new JFrame();
			frame.setTitle( "Sample Launcher" );
			Image image = ImageIO.read( new URL( "file:///c:/sample/skin/images/icon-small.png" ) );
			frame.setIconImage( image );

			frame.getContentPane().setLayout( new BorderLayout() );
			
			ImagePanel imagePanel = new ImagePanel( "file:///c:/sample/skin/images/catalog3.png" );

			imagePanel.setTiled( false );
			frame.getContentPane().add( imagePanel, BorderLayout.CENTER );
			frame.pack();
			frame.setVisible( true );
			
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}
}

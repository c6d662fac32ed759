/*
 * Shows an image item's picture as the icon of a borderless, unfocusable button, rebuilt by
 * didChange from the item's current image and the controller's UI scale.
 */
package com.renverel.adapter;

import java.awt.FlowLayout;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.swing.ImageIcon;
import javax.swing.JButton;

public class ImageItemAdapter extends ItemAdapter
{
	ImageItem target;
	JButton component;
	
	public ImageItemAdapter( Controller inController, ImageItem inItem )
	{
		super( inController );
		this.target = inItem;
		this.component = new JButton();
		this.component.setBorderPainted( false );
		this.component.setContentAreaFilled( false );
		this.component.setFocusable( false );
		// didChange runs here only after target and component are set, because it reads both.
		didChange();
		
		this.setLayout( new FlowLayout() );
		this.add( this.component );
	}
	
	public void didChange()
	{
		// Scales only above 1.0. For example, a 40x20 image at scale 1.5 becomes 60x30, using
		// smooth scaling when antialiasing is on and hint 0 otherwise.
		double scale = controller.getUIItemScale();

		Image image = target.getImage();
		if ( image != null )
		{
			java.awt.Image awtImage = image._getAWTImage();
			if ( scale > 1.0 )
				awtImage = awtImage.getScaledInstance((int)(awtImage.getWidth(null) * scale), 
				                                   (int)(awtImage.getHeight(null) * scale), 
				                                controller.isAntialiasing() ? java.awt.Image.SCALE_SMOOTH : 0 );
			component.setVisible( true );
			component.setIcon( new ImageIcon(awtImage) );
		}
		else
		{
			// With no image the button is hidden and its icon is dropped.
			component.setVisible( false );
			component.setIcon( null );
		}
	}
}

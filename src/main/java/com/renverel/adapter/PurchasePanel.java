/*
 * Shows a full-window overlay during a purchase. The constructor captures a background image: a
 * snapshot of the controller's image buffer while a displayable is current, or otherwise the
 * demo-over panel's image. paintComponent draws that image centered at 75% opacity, then a rounded
 * info box inset by INFO_PANEL_BORDER. The layout is null, so setBounds places mainPanel, which
 * holds the cart's panel, just inside the box outline.
 */
package com.renverel.adapter;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.image.VolatileImage;

import javax.swing.JPanel;

public class PurchasePanel extends JPanel
{
    private static final int    INFO_PANEL_BORDER   = 20;
    private static final int    INFO_PANEL_ARC      = 16;

    private JPanel              mainPanel;
    private Image               image;
    
    /**
     * -1 means not yet read; the size is read from the image on the first paint and cached.
     */
    private int                 imageWidth          = -1;
    private int                 imageHeight         = -1;

	/**
	 * The ticker's height is left out of the area used to center the image vertically.
	 */
	private int					adjustmentForTicker;
    
    public PurchasePanel( Controller controller ) {
        super();
        if ( controller.getCurrent() != null )
        {
	        // The buffer is used only when the current displayable's adapter draws offscreen;
	        // otherwise no image is taken.
	        if ( controller.getCurrent()._getAdapter().getOffscreenGraphics() != null ) {
                image = controller.getImageBuffer();
                
                // Always get a snapshot of a volatile image because it may become invalid.
                if ( image instanceof VolatileImage ) {
                    this.image = ((VolatileImage)image).getSnapshot();
                }
	        }
        }
        else
        {
            if (controller.isDemoOverDisplayed())
            {
                JPanel contentPanel = controller.getContentPanel();

                DemoOverPanel.HolderPanel demoPanel = null;
                // Scans every child, so if more than one HolderPanel is present the last one found
                // supplies the image.
                for (int i = 0; i < contentPanel.getComponentCount(); i++)
                {
                    if (contentPanel.getComponent(i) instanceof DemoOverPanel.HolderPanel)
                    {
                        demoPanel = (DemoOverPanel.HolderPanel) contentPanel.getComponent(i);
                    }
                }

                if (demoPanel != null)
                {
                    image = demoPanel.getDemoOverPanel().getImage();
                }
            }
        }
        
        this.adjustmentForTicker = 0;
		// Measured once here; later ticker visibility changes do not affect this overlay.
		if ( controller.tickerPanel.isVisible() ) {
			this.adjustmentForTicker = controller.tickerPanel.getSize().height;
		}
        
        this.mainPanel = new JPanel( new BorderLayout() );
        mainPanel.setOpaque( false );
        
        if ( image != null ) {
        	// The matte background is applied only when there is an image to draw over it.
        	this.setBackground( controller.getPlayerPanel().mattePanel.getBackground() );
        }

        // With no layout manager, mainPanel's position and size come only from the setBounds
        // override.
        setLayout( null );
        add( mainPanel );
    }
    
    /**
     * Replaces any earlier content; null leaves mainPanel empty.
     */
    public void setInfoPanel( JPanel infoPanel ) {
        mainPanel.removeAll();
        if ( infoPanel != null ) {
            mainPanel.add( infoPanel, BorderLayout.CENTER );
        }
    }
    
    /**
     * Example: a 400x300 panel gives an info box at 20,20 of 360x260, and mainPanel at 24,24 of
     * 352x252 after the 4-pixel outline inset.
     */
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds( x, y, width, height );
        
        x      = INFO_PANEL_BORDER;
        y      = INFO_PANEL_BORDER;
        width  = getWidth()  - (2*INFO_PANEL_BORDER);
        height = getHeight() - (2*INFO_PANEL_BORDER);
        
        int outlineInset = 4;
        x += outlineInset;
        y += outlineInset;
        width  -= 2*outlineInset;
        height -= 2*outlineInset;
        mainPanel.setBounds(x, y, width, height);
    }
    
    protected void paintComponent( Graphics g ) {
        super.paintComponent( g );
        
        if ( image != null ) {
            Graphics2D g2d = (Graphics2D)g;

            Composite savedComposite = g2d.getComposite();
            // Drawn at 75% opacity over the plain background; the saved composite is restored
            // afterwards so later painting is opaque again.
            g2d.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0.75f ) );
            
            if ( imageWidth < 0 ) {
                imageWidth = image.getWidth( null );
                imageHeight= image.getHeight( null );
            }
            
            int x = 0;
            int y = 0;
            int width = getWidth();
            int height = getHeight();
            height -= this.adjustmentForTicker;
            
            // Example: width 400 and image width 240 give x = 80. An image wider than the panel
            // keeps x = 0, so it is anchored at the left and clipped.
            if ( imageWidth < width ) {
                x = (width - imageWidth)/2;
            }
            if ( imageHeight < height ) {
                y = (height - imageHeight)/2;
            }
            
            g2d.drawImage( image, x, y, null );
            
            g2d.setComposite( savedComposite );
        }
        
        paintInfoPanel( g );
    }

    /**
     * Fills the box with the system control color, lightens it with 50% translucent white, then
     * outlines it in gray with antialiasing. The hint and color are restored afterwards. Child
     * components, including mainPanel, paint on top after paintComponent returns.
     */
    private void paintInfoPanel( Graphics g ) {
        int x      = INFO_PANEL_BORDER;
        int y      = INFO_PANEL_BORDER;
        int width  = getWidth()  - (2*INFO_PANEL_BORDER);
        int height = getHeight() - (2*INFO_PANEL_BORDER);
        
        Color   savedColor = g.getColor();
        
        Graphics2D g2d = (Graphics2D)g;
        Object     savedAntiAliasHint = g2d.getRenderingHint( RenderingHints.KEY_ANTIALIASING );
        g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON  );

        g.setColor( SystemColor.control );
        g.fillRoundRect( x, y, width, height, INFO_PANEL_ARC, INFO_PANEL_ARC );
        g.setColor( new Color(255, 255, 255, 128) );
        g.fillRoundRect( x, y, width, height, INFO_PANEL_ARC, INFO_PANEL_ARC );
        g.setColor( Color.gray );
        g.drawRoundRect( x, y, width, height, INFO_PANEL_ARC, INFO_PANEL_ARC );
        
        g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, savedAntiAliasHint );
        g.setColor( savedColor );
    }
}

package com.renverel.adapter.skin;

import com.renverel.adapter.BetterHTMLEditorKit;
import com.renverel.adapter.BrowserLauncher;
import com.renverel.adapter.Controller;
import com.renverel.adapter.ImagePanel;
import com.renverel.adapter.NetworkUtility;
import com.renverel.adapter.SidebarPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.microedition.lcdui.Displayable;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * A skinnable panel that is the image being shown, and on which the
 * MIDlet screen is dispayed, along with the MIDlet button functionality
 * defined in the skin too.
 *
 */
public class SkinnablePanel
    extends ImagePanel
    implements MouseListener, MouseMotionListener, HyperlinkListener, ActionListener
{
	private static HTMLEditorKit htmlEditorKit = null;
    private String resourceName;

    private SkinController skinController;
    private CommandHandler commandHandler;
    private OverlayImages overlayImages;
    private int overlayType;

    //Component used for laying out the contents of the panel
    private JPanel screen; //center panel that holds the content activity

    private JPanel dynamicPanel = null;
    private JPanel altScreenPanel = null;

    private JLabel demoInfoLabel = null;
    private JLabel midletNameLabel = null;
    private JLabel midletVendorLabel = null;
    private JLabel midletVersionLabel = null;

    private JTextPane midletInfoURLTextComponent = null;
    private JTextPane midletDescriptionTextComponent = null;
    
    //The prefered size used by the most recent call to setScreen(). Used
    //to know if the prefered size has changed and we need to rebuild the UI
    private int prefWidthUsed = -1;
    private int prefHeightUsed = -1;
    
    //The control where the mouse was depressed. May not equals control where mouse was released
    private Color pressedControl;
    
    //Maps for holding URL based crap
    protected Map imageTimersToPanels = new HashMap();
    protected Map imageIndexesToTimers = new HashMap();
    protected Map htmlPageTimersToPanels = new HashMap();
    protected Map htmlPageIndexesToTimers = new HashMap();
    
    protected Cursor defaultCursor;
    protected boolean useMouseoverHighlight;

    // ------------------------------------------------------------------------
    // -------------------------- constructors ---------------------------------
    // ------------------------------------------------------------------------

    public SkinnablePanel(Controller aController, String skinResource)
    {
    	this.resourceName = skinResource;
        //Get the images
    	Image displayImage = SkinResources.getDisplaySkinImage(skinResource);
        // The display image is what is shown. The overlay image goes to SkinController, which
        // works out the placements of the skin's components.
        Image controlImage = SkinResources.getOverlaySkinImage(skinResource);
        this.setImage(displayImage);

        //Null layout manager so all of the components are in their map location
        this.setLayout(null);
        
        //Create the object who tracks all of the components in the skin, in particular their boundaries
        skinController = new SkinController(this, controlImage, aController);
        
        //Create the object who handles the workings of Midlet commands
        commandHandler = new CommandHandler(skinController);
        // The command handler is wired in before the dynamic images and pages are configured.
        skinController.setCommandHandler(commandHandler);
        
        configureDynamicImages();
        configureHTMLPages();

        this.addMouseListener(this);
        this.addMouseMotionListener(this);
        // Saved before any overlay changes the cursor, so setOverlayImage can restore it.
        defaultCursor = this.getCursor();
        useMouseoverHighlight = true;
    }


    public SkinController getSkinController()
    {
    	return skinController;
    }
    
    /**
     * A skinnable UI builder must support the ability for outside objects to retrieve
     * the size of the UI's space. This is the size of the mimmized current UI state.
     * A skin UI has only one state in size.
     */
    public Dimension getSkinSize()
    {
        // The skin has one fixed size, taken here as the minimum size.
        return this.getMinimumSize();
    }

    private void configureHTMLPages()
    {
        Map htmlPagePlacementMap = skinController.getHTMLPagePlacementMap();
        Iterator iterator = htmlPagePlacementMap.keySet().iterator();
        while( iterator.hasNext() )
        {
            Color color = (Color) iterator.next();
        	// The blue component of the placement colour is the page index used in the property
        	// names, e.g. blue 3 reads "htmlPageSource3".
        	int index = color.getBlue();
        	
            URL sourceURL = (URL) skinController.getSkinProperties().get(SkinController.HTML_PAGE_SOURCE + index);
            if( sourceURL == null )
            	continue;
            
            //Create the html panel
            HTMLPanel htmlPanel = new HTMLPanel(sourceURL, skinController.getController());
            htmlPanel.setOpaque(false);
            
            //Add the html panel to the skin
            Rectangle bounds = (Rectangle) htmlPagePlacementMap.get(color);
            this.add(htmlPanel);
            htmlPanel.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
            
            //Create a timer to refesh the page
            Integer refreshRate = (Integer) skinController.getSkinProperties().get(SkinController.HTML_PAGE_REFRESH_RATE + index);
            // A timer is made even when the rate is 0 or less, so updateHTMLPages can start it
            // later. The rate property must exist for every index that has a source.
            Timer timer = new Timer(refreshRate.intValue(), this);
            timer.setRepeats(true);
            
            //Keep track of the html panels and their refresh timers
            htmlPageTimersToPanels.put(timer, htmlPanel);
            // The two maps chain index to timer to panel. actionPerformed finds the panel from the
            // timer that fired, and the update methods find the timer from the index.
            htmlPageIndexesToTimers.put(new Integer(index), timer);
            if( refreshRate.intValue() > 0 )
            	timer.start();
        }
    }

    private void configureDynamicImages()
    {
        Map imagePlacementMap = skinController.getImagePlacementMap();
        Iterator iterator = imagePlacementMap.keySet().iterator();
        while( iterator.hasNext() )
        {
            Color color = (Color) iterator.next();
        	// The blue component of the placement colour is the image index used in the property
        	// names.
        	int index = color.getBlue();
        	
            String sourceURL = skinController.getSkinProperties().getProperty(SkinController.DYNAMIC_IMAGE_SOURCE + index);
            if( sourceURL == null )
            	continue;
            
            //Create the image panel
            ImagePanel imagePanel = new ImagePanel(sourceURL);
            imagePanel.setTiled(false);
            imagePanel.setOpaque(false);
            
            //Add the image panel to the skin
            Rectangle bounds = (Rectangle) imagePlacementMap.get(color);
            this.add(imagePanel);
            imagePanel.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
            
            //Create a timer to refesh the image
            Integer refreshRate = (Integer) skinController.getSkinProperties().get(SkinController.DYNAMIC_IMAGE_REFRESH_RATE + index);
            // Created even for a rate of 0 or less, so a MIDlet's properties can start refreshing
            // later.
            Timer timer = new Timer(refreshRate.intValue(), this);
            timer.setRepeats(true);
            
            //Keep track of the image panels and their refresh timers
            imageTimersToPanels.put(timer, imagePanel);
            imageIndexesToTimers.put(new Integer(index), timer);
            if( refreshRate.intValue() > 0 )
            	timer.start();
        }
    }

    public void updateHTMLPages()
    {
        //Update the pages refresh rate and src
        Iterator iterator = htmlPageIndexesToTimers.keySet().iterator();
        while( iterator.hasNext() )
        {
        	Integer index = (Integer) iterator.next();
        	Timer timer = (Timer) htmlPageIndexesToTimers.get(index);
        	HTMLPanel htmlPanel = (HTMLPanel) htmlPageTimersToPanels.get(timer);
        	
        	//Get the midlet's skin properties first, and failing that, the default ones
        	Integer refreshRate = (Integer)skinController.getMidletSkinProperties().get(SkinController.HTML_PAGE_REFRESH_RATE + index);
        	if( refreshRate == null )
        		refreshRate = (Integer)skinController.getSkinProperties().get(SkinController.HTML_PAGE_REFRESH_RATE + index);
        	
        	//If we have a different delay then kill the timer and restart it with the new value
        	if( timer.getDelay() != refreshRate.intValue() )
        	{
        		timer.stop();
        		timer.setDelay(refreshRate.intValue());
        		if( refreshRate.intValue() > 0 )
                	timer.start();
        	}

        	//Get the midlet's skin properties first, and failing that, the default ones
        	URL url = (URL) skinController.getMidletSkinProperties().get(SkinController.HTML_PAGE_SOURCE + index);
        	if( url == null )
        		url = (URL) skinController.getSkinProperties().get(SkinController.HTML_PAGE_SOURCE + index);

        	//If the source URL has changed then switch the html panel to the new URL
        	if( !htmlPanel.getURL().equals(url) )
        		htmlPanel.setURL(url);    
        }
    }
    
    
    public void updateDynamicImages()
    {
        //Update the images refresh rate and src
        Iterator iterator = imageIndexesToTimers.keySet().iterator();
        while( iterator.hasNext() )
        {
        	Integer index = (Integer) iterator.next();
        	Timer timer = (Timer) imageIndexesToTimers.get(index);
        	ImagePanel imagePanel = (ImagePanel) imageTimersToPanels.get(timer);
        	
        	//Get the midlet's skin properties first, and failing that, the default ones
        	Integer refreshRate = (Integer)skinController.getMidletSkinProperties().get(SkinController.DYNAMIC_IMAGE_REFRESH_RATE + index);
        	if( refreshRate == null )
        		refreshRate = (Integer)skinController.getSkinProperties().get(SkinController.DYNAMIC_IMAGE_REFRESH_RATE + index);
        	
        	//If we have a different delay then kill the timer and restart it with the new value
        	if( timer.getDelay() != refreshRate.intValue() )
        	{
        		timer.stop();
        		timer.setDelay(refreshRate.intValue());
        		if( refreshRate.intValue() > 0 )
                	timer.start();
        	}

        	//Get the midlet's skin properties first, and failing that, the default ones
        	String imagePath = skinController.getMidletSkinProperties().getProperty(SkinController.DYNAMIC_IMAGE_SOURCE + index);
        	if( imagePath == null )
        		imagePath = (String) skinController.getSkinProperties().get(SkinController.DYNAMIC_IMAGE_SOURCE + index);

        	//Don't set the image path unless it has really changed
        	if( imagePath == imagePanel.getImagePath() ||
        			(imagePath != null && imagePath.equalsIgnoreCase(imagePanel.getImagePath())) )
        		continue;
        	
        	//Opps, a change is needed
    		imagePanel.setImagePath(imagePath);
        }
    }

    public void actionPerformed(ActionEvent event)
    {
    	//It's the refresh timer that went off, so refresh the image
    	Object timer = event.getSource();
    	
    	//Is it an image or html page, and refresh it
    	ImagePanel panel = (ImagePanel) imageTimersToPanels.get(timer);
    	if( panel != null )
    	{
    		panel.refetch();
    	}
    	else
    	{
        	HTMLPanel htmlPanel = (HTMLPanel) htmlPageTimersToPanels.get(timer);
        	if( htmlPanel != null )
        		htmlPanel.refetch();
    	}
    }
    
    public void enableButtonSparkle(boolean enable)
    {
        skinController.enableSparkle(enable);
    }

    public void disableButtonSparkleLater(int msecs)
    {
        skinController.disableSparkleLater(msecs);
    }
    
    /**
     * Returns the resource name of the skin.
     */
    public String getResourceName()
    {
    	return resourceName;
    }
    
    
    public JPanel getDynamicPanel()
    {
        return dynamicPanel;
    }

    public void setDisplayable(Displayable aDisplayable)
    {
        commandHandler.setDisplayable(aDisplayable);
        updateUI();
    }

    /**
     * Cause the softbuttons in SkinnablePanel to be updated when
     * their commands change.
     */
    public void updateCommands()
    {
        commandHandler.updateCommands();
        updateUI();
    }

    /**
     * Adds the given control to listen for device key events on behalf of the
     * device that this skinnable panel represents.
     */
    public void listenForKeyEvents(Component aComponent)
    {
        skinController.listenForKeyEvents(aComponent);
    }
    
    /**
     * Apply the font used for the midlet.
     */
    private void setFontForLabel(JComponent aComponent)
    {
		Font font = (Font)skinController.getMidletSkinProperties().get(SkinController.SKIN_FONT);
		if( font == null )
			font = (Font)skinController.getSkinProperties().get(SkinController.SKIN_FONT);
		if( font != null )
		{
			aComponent.setFont(font);
			Color color = (Color)skinController.getMidletSkinProperties().get(SkinController.SKIN_FONT_COLOR);
			if( color == null )
				color = (Color)skinController.getSkinProperties().get(SkinController.SKIN_FONT_COLOR);
			if( color != null )
				aComponent.setForeground(color);
		}
    }
    
    public JLabel getDemoInfoLabel()
    {
        // Unlike createLabel, the label is created even without a placement. It is then returned
        // without being added to the panel.
        if( demoInfoLabel == null )
        {
        	demoInfoLabel = new JLabel();
        	demoInfoLabel.setOpaque(false);
        	demoInfoLabel.setHorizontalAlignment(JLabel.CENTER);
        	setFontForLabel( demoInfoLabel );
    		Rectangle bounds = skinController.getComponentPlacement(SkinController.DEMO_INFO);
    		if( bounds != null )
    		{
    			this.add(demoInfoLabel);
    			demoInfoLabel.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
    		}
        }
        return demoInfoLabel;
    }
    
    public JLabel getMidletNameLabel()
    {
        // createLabel returns null without a placement, so this getter may return null and then
        // looks the placement up again on every call.
        if( midletNameLabel == null )
            midletNameLabel = createLabel(SkinController.MIDLET_NAME );
        return midletNameLabel;
    }
    
    public JLabel getMidletVendorLabel()
    {
        if( midletVendorLabel == null )
            midletVendorLabel = createLabel(SkinController.MIDLET_VENDOR );
        return midletVendorLabel;
    }
    
    public JLabel getMidletVersionLabel()
    {
        if( midletVersionLabel == null )
            midletVersionLabel = createLabel(SkinController.MIDLET_VERSION );
        return midletVersionLabel;
    }

    /*
     * Return a text panel displayed the MIDlet info URL. This builds the HTML
     * hyperlink that displays too.
     */
    public JTextComponent getMidletInfoURLTextComponent()
    {
        // Returns null while the skin has no placement for the info URL.
        if( midletInfoURLTextComponent == null )
        {
            Rectangle bounds = skinController.getComponentPlacement(SkinController.MIDLET_INFO_URL);
            if( bounds != null )
            {
            	HTMLEditorKit htmlKit = getHTMLEditorKit(skinController);
                midletInfoURLTextComponent = new JTextPane()
                {
                	public void setText(String text)
                	{
                		//Wrap the URL text in an HTML hyperlink
                		if( text == null )
                		{
                			super.setText("");
                			return;
                		}
                		text = text.trim();
                		if( text.equals("") )
                		{
                			super.setText("");
                			return;
                		}
                		// The link target gets a protocol prepended where needed, while the
                		// visible text is stripped of it.
                		super.setText("<a href=\"" + SidebarPanel.ensureProtocol(text) + "\">" + SidebarPanel.stripHTTP(text) + "</a>");
                	}
                };
                midletInfoURLTextComponent.addHyperlinkListener(this);
                midletInfoURLTextComponent.setEditorKit(htmlKit);
            	// No setFontForLabel here, so the text takes its font from the kit's style sheet
            	// rules.
            	fieldToLabel( midletInfoURLTextComponent );
                midletInfoURLTextComponent.setContentType("text/html");
                this.add(midletInfoURLTextComponent);
                midletInfoURLTextComponent.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
            }
        }
        return midletInfoURLTextComponent;
    } //end getMidletInfoURLTextComponent()

    /*
     * Return a text panel displaying the MIDlet description as HTML.
     */
    public JTextComponent getMidletDescriptionTextComponent()
    {
        if( midletDescriptionTextComponent == null )
        {
            Rectangle bounds = skinController.getComponentPlacement(SkinController.MIDLET_DESCRIPTION);
            if( bounds != null )
            {
            	HTMLEditorKit htmlKit = getHTMLEditorKit(skinController);
            	midletDescriptionTextComponent = new JTextPane();
            	// This runs before setFontForLabel, so a skin font overrides the label font
            	// installed here.
            	fieldToLabel( midletDescriptionTextComponent );
            	midletDescriptionTextComponent.setEditorKit( htmlKit );
                midletDescriptionTextComponent.setContentType("text/html");
                midletDescriptionTextComponent.addHyperlinkListener( this );
                // A 3 px left inset keeps the text off the edge of the transparent scroll area.
                midletDescriptionTextComponent.setBorder( new EmptyBorder(0, 3, 0, 0) );
            	setFontForLabel( midletDescriptionTextComponent );
            	//Put the text pane in a transparent, borderless scroll pane
            	JScrollPane descriptionScrollPane = new JScrollPane(midletDescriptionTextComponent);
            	descriptionScrollPane.setBorder(null);
            	descriptionScrollPane.setOpaque(false);
            	// The viewport is made transparent too; otherwise it would paint over the skin
            	// image.
            	descriptionScrollPane.getViewport().setOpaque(false);
                // The scroll pane, not the text pane, is what gets added and placed.
                this.add(descriptionScrollPane);
                descriptionScrollPane.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
            }
        }
        return midletDescriptionTextComponent;
    } //end getMidletDescriptionTextComponent()

    /*
     * Configure an HTMLEditorKit to show the HTML that the description is in,
     * and return it.
     */
    private static HTMLEditorKit getHTMLEditorKit(SkinController skinController)
    {
    	//The editor kit is built once and shared
    	if( htmlEditorKit == null )
    	{
    		Font font = (Font)skinController.getMidletSkinProperties().get(SkinController.SKIN_FONT);
    		if( font == null )
    			font = (Font)skinController.getSkinProperties().get(SkinController.SKIN_FONT);
    		// As in setFontForLabel, a font colour is used only when a font is also configured.
    		Color color = null;
    		if( font != null )
    		{
    			color = (Color)skinController.getMidletSkinProperties().get(SkinController.SKIN_FONT_COLOR);
    			if( color == null )
    				color = (Color)skinController.getSkinProperties().get(SkinController.SKIN_FONT_COLOR);
    		}
    		
    		if( font == null )
    			font = new JLabel().getFont();	//Use the default label font in place of whatever is null or bad
    		// set the font and color
    		htmlEditorKit = new BetterHTMLEditorKit();
    		StyleSheet css = htmlEditorKit.getStyleSheet();
    		css.getStyle( "default" );
    		// Example: a bold 12 pt Arial font adds "body { font-size : 12pt; }", "body {
    		// font-family : arial; }" and a bold rule. A red colour adds "rgb(255,0,0)".
    		css.addRule("body { font-size : " + font.getSize() + "pt; }");
    		css.addRule( "body { font-family : " + font.getFamily().toLowerCase() + "; }" );
    		if( font.isBold() )
    			css.addRule("body { font-weight : bold; }");
    		if( font.isItalic() )
    			css.addRule("body { font-style : italic; }");
    		if( color != null )
    			css.addRule("body { color:  rgb(" +
    								color.getRed() + "," +
    								color.getGreen() + "," +
    								color.getBlue() + "); }");
    	}
        return htmlEditorKit;
    }

	/*
	 * Make this text components look as much as possible like a table cell label
	 */
	private static void fieldToLabel( JTextComponent aTextField )
	{
	    aTextField.setFocusable( false );
	    aTextField.setEditable( false );
	    aTextField.setOpaque( false );
	    aTextField.setBorder( null );
	
	    // Colours and font come from the look and feel's label defaults.
	    LookAndFeel.installColorsAndFont( aTextField, "Label.background",
	                                            "Label.foreground",
	                                            "Label.font" );
	}

    private JLabel createLabel(Color control)
    {
		Rectangle bounds = skinController.getComponentPlacement(control);
		if( bounds != null )
		{
			JLabel label = new JLabel();
			label.setOpaque(false);
	    	label.setHorizontalAlignment(JLabel.CENTER);
	    	setFontForLabel(label);
	    	add(label);
	        label.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
	        return label;
		}
		return null;
    }

    /**
     * Invoked when a hypertext link is updated.
     * Implements the interface method of the HyperlinkListener
     * interface.
     */
    public void hyperlinkUpdate(HyperlinkEvent e)
    {
        // Only clicks open a browser; entering or leaving a link is ignored.
        if( e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
        {
            NetworkUtility.ping(NetworkUtility.EXTERNAL_LINK_TYPE, NetworkUtility.SKIN_SUBTYPE, e.getURL().toString());
            launchBrowser(e.getURL().toString());
        }
    }

    /*
     * Open a native web browser for the default browser.
     */
    protected final void launchBrowser(String aURLString)
    {
        // Any Throwable is caught, so a failed launch shows a dialog instead of escaping to the
        // caller.
        try {
            BrowserLauncher.openURL(aURLString);
        } catch (Throwable t) {
            t.printStackTrace();
            JOptionPane.showMessageDialog( this.getTopLevelAncestor(),
                                                 "Could not open web browser",
                                                 "Error",
                                                 JOptionPane.ERROR_MESSAGE );
        }
    }

    /**
     * Add this panel onto the screen area of this skin. It is sized to the
     * preferred size of the controller, keeping its aspect ratio, and clipped
     * based on the size of the skin's screen area if necessary.
     */
    public void setScreen(JPanel aScreen, boolean update)
    {
    	//Set the display panel to be a component of this panel
    	screen = aScreen;
    	Rectangle bounds = skinController.getComponentPlacement(SkinController.SCREEN);
    	
    	//Set it's size to match the device size
    	int x = bounds.x;
    	int y = bounds.y;
    	int width = bounds.width;
    	int height = bounds.height;
    	
		int prefWidth = skinController.getController().getPreferredWidth();
		int prefHeight = skinController.getController().getPreferredHeight();
		// The screen is refitted only when the preferred size is smaller than the placement in
		// either dimension. It then fills the placement along one axis and is centred along the
		// other, keeping the preferred aspect ratio. Example: placement 240x320 (0.75) and
		// preferred 176x208 (about 0.846) give width 240, height round(240/0.846) = 284, and y
		// offset (320-284)/2 = 18. Otherwise the screen takes the whole placement.
		if( prefWidth < bounds.width || prefHeight < bounds.height )
		{
			//Oops, we have been sized smaller than what we really are, so we need to be shrunk back down to size while
			//maintaining the aspect ratio. We do this by either forcing the width or height of the size, and then centering
			//when we apply the non-changed dimension.
			float prefAspectRatio = (float)prefWidth/prefHeight;
			float boundsAspectRatio = (float)bounds.width/bounds.height;
			// Equal ratios skip the refit, so the screen keeps the full placement bounds even when
			// the preferred size is smaller.
			if( prefAspectRatio != boundsAspectRatio )
			{
				if( prefAspectRatio > boundsAspectRatio )
				{
					//We're wider than we are high, so width will be full size and height will be calculated
					width = bounds.width;
					height = Math.round(width/prefAspectRatio);
					x = bounds.x;
					y = bounds.y + (bounds.height - height)/2;
				}
				else
				{
					//We're higher than we are wide, so height will be full size and width will be calculated
					height = bounds.height;
					width = Math.round(height*prefAspectRatio);
					x = bounds.x + (bounds.width - width)/2;
					y = bounds.y;
				}
			}
		}
    	
		if( !update )
		{
	        // Sync the CommandHandler up to the MIDlet screen, so that it can calculate where to put the
	        // softkey menu (pop up area) when the menu button is pressed.
			int border = 10;
	        // The soft-key menu strip is 10 px high and sits 5 px above the bottom of the screen
	        // placement, inset 10 px on each side. Example: placement (20,50,240,320) gives
	        // Rectangle(30,355,220,10). It uses the raw placement, not the refitted size.
	        commandHandler.setDrawingArea( this, new Rectangle(bounds.x+border, bounds.y+bounds.height-10-5, bounds.width-border*2, 10) );
		}

        // An update call only resizes; adding again is left to the first call and to the restore
        // in setPanelOnScreen.
        if( !update )
    		add(aScreen);
    	
        aScreen.setBounds(x, y, width, height);
        
        //Save the prefered size
        prefWidthUsed = prefWidth;
        prefHeightUsed = prefHeight;
    }

    // Get rid old dynamic panel, if any
    // Add new dynamic panel
    // Set the size of the panel
    public void setDynamicPanel(JPanel aDynamicPanel)
    {
    	// The old panel is always removed. A null argument just clears it, and a new panel is
    	// shown only if the skin places a dynamic page.
    	if( dynamicPanel != null )
    		remove(dynamicPanel);
    	
        dynamicPanel = aDynamicPanel;
        if( dynamicPanel == null )
            return;
        
    	Rectangle bounds = skinController.getComponentPlacement(SkinController.DYNAMIC_PAGE);
		if( bounds != null )
        {
    		this.add(dynamicPanel);
    		dynamicPanel.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }


    /**
     * Shows the given panel in place of the screen, or restores the screen
     * when the given panel is null.
     * @param additionalWidth Extra width, in addition to the default component width, which will be added to the skin's component width.
     * @param additionalHeight Extra height, in addition to the default component height, which will be added to the skin's component height.
     * @param xOffset X offset from skin's component x start coordinate.
     * @param yOffset Y offset from skin's component y start coordinate.
     */
    public void setPanelOnScreen( JPanel aPanel, final int additionalWidth, final int additionalHeight, int xOffset, int yOffset )
    {
            if( aPanel == null && altScreenPanel != null )
            {
                remove( altScreenPanel );
                // Paints the vacated area at once, so the alternate panel doesn't linger until the
                // next repaint.
                paintImmediately( altScreenPanel.getBounds() );
                // Passing false re-adds the screen and resets the soft-key drawing area.
                setScreen( screen, false );
                // Give focus to the screen properly
                SwingUtilities.invokeLater( new Runnable() {
                    public void run()
                    {
                        screen.requestFocusInWindow();
                        screen.transferFocus();
                        paintImmediately( screen.getBounds() );
                    }
                });
                return;
            }
            // Nothing to restore when no panel is shown in the screen's place.
            if( aPanel == null )
                return;

            Rectangle bounds = skinController.getComponentPlacement(SkinController.SCREEN);
            if( bounds != null )
            {
                // A panel already shown in the screen's place gives way to the new one.
                if( altScreenPanel != null )
                    remove( altScreenPanel );
                remove( screen );
                add( aPanel );
                // The placement grows by the extra size and shifts by half of it so the panel
                // stays centred, then the offsets apply. Example: placement (20,50,240,320) with
                // 40x20 extra and no offset gives (0,40,280,340).
                aPanel.setBounds( bounds.x - additionalWidth / 2 + xOffset , bounds.y - additionalHeight / 2 + yOffset, bounds.width + additionalWidth, bounds.height + additionalHeight );
                altScreenPanel = aPanel;
                // Lays the panel out and paints it, as nothing else would until the window changes.
                revalidate();
                repaint();
            }
    }
    
    
    /**
     * Detect if the preferred size has changed, and lay out the screen again if so
     */
    public void updateSkin()
    {
		int prefWidth = skinController.getController().getPreferredWidth();
		int prefHeight = skinController.getController().getPreferredHeight();
		// This assumes setScreen has already run once, because screen is null until then.
		if( prefWidth != prefWidthUsed || prefHeight != prefHeightUsed )
			setScreen(screen, true);
    }




    public void setOverlayImage(OverlayImages inOverlayImages, int inActionColor)
    {
        // A repeat of the same overlay and action colour returns early, so mouse moves over one
        // control don't repaint each time.
        if (inOverlayImages == overlayImages && inActionColor == overlayType) { return; }
        
        overlayImages = inOverlayImages;
        overlayType = inActionColor;

		//Highlight by default; for hyperlinks a skin property may turn it off
		useMouseoverHighlight = true;

    	if( overlayImages != null && overlayImages.isHyperlink() )
    	{
    		this.setCursor( Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) );
    		
    		String prop = skinController.getMidletSkinProperties().getProperty(SkinController.MPP_SKIN_HYPERLINK_MOUSEOVER_HIGHLIGHT);
    		if( prop == null )
    			prop = skinController.getSkinProperties().getProperty(SkinController.MPP_SKIN_HYPERLINK_MOUSEOVER_HIGHLIGHT);
    		if( prop != null )
    			useMouseoverHighlight = prop.trim().toLowerCase().equals("true");
    	}
    	else
    	{
    		// Restores the cursor captured in the constructor after a hyperlink's hand cursor.
    		this.setCursor(defaultCursor);
    	}
        this.repaint();
    }

    
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        // Drawn in paintComponent, the overlay lies above the skin image but below child
        // components.
        if (useMouseoverHighlight && overlayImages != null && overlayImages.getImage(overlayType) != null)
        {
            g.drawImage(overlayImages.getImage(overlayType), overlayImages.getX(), overlayImages.getY(), this);
        }
    }


    /**
     * Paints the left and right command components on top of the skin.
     */
    public void paint(Graphics g)
    {
        // The soft-button components are painted after the children so they stay on top. The
        // graphics are translated to each one's origin because it paints in its own coordinates,
        // and translated back after.
        super.paint(g);
        Component leftCommandComponent = commandHandler.getLeftCommandComponent();
        int x = leftCommandComponent.getBounds().x;
        int y = leftCommandComponent.getBounds().y;
        g.translate(x, y);
        leftCommandComponent.paint(g);
        g.translate(-x, -y);

        Component rightCommandComponent = commandHandler.getRightCommandComponent();
        x = rightCommandComponent.getBounds().x;
        y = rightCommandComponent.getBounds().y;
        g.translate(x, y);
        rightCommandComponent.paint(g);
        g.translate(-x, -y);
    }
    
    
    // ------------------------------------------------------------------------
    // -------------------------- MouseListener events -------------------------
    // ------------------------------------------------------------------------
	/**
	 * In kiosk mode, a triple click with ctrl and alt held in the top left corner exits the program.
	 */
	public void mouseClicked(MouseEvent event)
	{
		// The exit needs kiosk mode, a point within 30 px of the top-left corner, a triple click
		// and both Ctrl and Alt.
		if (Controller.isKiosk() && event.getX() <= 30 && event.getY() <= 30
				&& event.getClickCount() == 3 && event.isControlDown() && event.isAltDown())
		{
			System.exit(0);
		}
	}

	public void mouseEntered(MouseEvent event)
	{
	}

	public void mouseExited(MouseEvent event)
	{
	}

	public void mousePressed(MouseEvent event)
	{
		// The control pressed is remembered so moves and drags can tell the controller which
		// control is held, even when the mouse leaves it.
		pressedControl = skinController.press(event.getX(), event.getY());
	}

	public void mouseReleased(MouseEvent event)
	{
		// Cleared before release, so later moves report no pressed control.
		pressedControl = null;
		skinController.release(event.getX(), event.getY());
	}

    // ------------------------------------------------------------------------
    // -------------------------- MouseMotionListener events -------------------
    // ------------------------------------------------------------------------
	public void mouseMoved(MouseEvent event)
	{
		skinController.move(event.getX(), event.getY(), pressedControl);
	}

	public void mouseDragged(MouseEvent event)
	{
	    skinController.move(event.getX(), event.getY(), pressedControl);
	}

}

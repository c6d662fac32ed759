package com.renverel.adapter;

import com.sixlegs.image.png.PngImage;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/** 
 * KeypadPanel paints the on-screen MIDP keypad and handles the
 * key events from the keypad.
 */
public class KeypadPanel extends JPanel 
   implements KeyGeneratorListener, ChangeListener, ActionListener {
    
   private JButton[] numberButtons = null;
   private JButton starButton;
   private JButton poundButton;

   private JButton gameAButton;
   private JButton gameBButton;
   private JButton gameCButton;
   private JButton gameDButton;

   private JButton upButton;
   private JButton downButton;
   private JButton leftButton;
   private JButton rightButton;
   private JButton enterButton;

   // Virtual key codes to buttons
   private Map virtualKeyButtonMap;
   private Map buttonModelVirtualKeyMap;

   // CanvasActions and FormActions to buttons
   private Map canvasActionButtonMap;
   private Map buttonModelCanvasActionMap;

   /** Buttons for the numpad (for toggling with the navpad
    * in "small" mode.
    */
   private Set numpadButtons;

   /** Buttons for the navpad (for toggling with the numpad
    * in "small" mode.
    */
   private Set navpadButtons;

   // The numpad and navpad are displayed in this panel, which will
   // toggle between showing one at time if the layout is the small
   // layout (the "small" property).
   private JPanel keypadPanel;
   private CardLayout keypadPanelCardLayout;
   private JPanel navPanel;
   private JPanel numpadWrapperPanel;

   protected JButton instructionsButton;

   // Only one button can be pressed at a time
   private ButtonModel buttonCurrentlyPressed = null;
   private Integer virtualKeyCurrentlyPressed = null;
      
   private Timer timer;
   
   // The MIDP container application whose keys this keypad emulates
   protected Controller controller;
   
   /** The key generator used to send the key events */
   private Component currentKeyGenerator;
   
   // Whether the keypad is currently laid out in the minimalist
   // layout.
   private boolean smallMode = false;

   // The height change when switching from the "small mode"
   // card layout (navpad only or numpad only, one at a time)
   // to the "large mode" card layout (navpad above numpad).
   private int smallModeHeightAdjuster = 0;
      
   private boolean enabled = true;

   /** The dialog actually displays the application instructions */
   protected JDialog instructionsDialog = null;

   /** Constructor that does everything but make anything "current" */
   public KeypadPanel( Controller aController ) {

      controller = aController;
      setOpaque( false );

      virtualKeyButtonMap = new HashMap();
      buttonModelVirtualKeyMap = new HashMap();

      canvasActionButtonMap = new HashMap();
      buttonModelCanvasActionMap = new HashMap();
      
      numpadButtons = new HashSet();
      navpadButtons = new HashSet();
      
      // Initialize the number buttons and register them as numpad buttons
      numberButtons = new JButton[ 10 ];
      for ( int i = 0; i < 10; i++ ) {
	 numberButtons[ i ] = 
	    new JButton(new ImageIcon(getClass().getResource("buttons/" + 
							    String.valueOf( i ) + ".png")));
	 numpadButtons.add( numberButtons[ i ] );
      }
	  
      virtualKeyButtonMap.put( new Integer( KeyEvent.VK_NUMPAD0 ), numberButtons[ 0 ]);
      virtualKeyButtonMap.put( new Integer( KeyEvent.VK_NUMPAD1 ), numberButtons[ 1 ] );
      virtualKeyButtonMap.put( new Integer( KeyEvent.VK_NUMPAD2 ), numberButtons[ 2 ] );
      virtualKeyButtonMap.put( new Integer( KeyEvent.VK_NUMPAD3 ), numberButtons[ 3 ] );
      virtualKeyButtonMap.put( new Integer( KeyEvent.VK_NUMPAD4 ), numberButtons[ 4 ] );
      virtualKeyButtonMap.put( new Integer( KeyEvent.VK_NUMPAD5 ), numberButtons[ 5 ] );
      virtualKeyButtonMap.put( new Integer( KeyEvent.VK_NUMPAD6 ), numberButtons[ 6 ] );
      virtualKeyButtonMap.put( new Integer( KeyEvent.VK_NUMPAD7 ), numberButtons[ 7 ] );
      virtualKeyButtonMap.put( new Integer( KeyEvent.VK_NUMPAD8 ), numberButtons[ 8 ] );
      virtualKeyButtonMap.put( new Integer( KeyEvent.VK_NUMPAD9 ), numberButtons[ 9 ] );

      // VK_0..VK_9 have the values of the characters '0'..'9', the same as the MIDP Canvas
      // KEY_NUM0..KEY_NUM9 codes, so digit canvas actions find their buttons directly.
      canvasActionButtonMap.put( new Integer( KeyEvent.VK_0 ), numberButtons[ 0 ]);
      canvasActionButtonMap.put( new Integer( KeyEvent.VK_1 ), numberButtons[ 1 ] );
      canvasActionButtonMap.put( new Integer( KeyEvent.VK_2 ), numberButtons[ 2 ] );
      canvasActionButtonMap.put( new Integer( KeyEvent.VK_3 ), numberButtons[ 3 ] );
      canvasActionButtonMap.put( new Integer( KeyEvent.VK_4 ), numberButtons[ 4 ] );
      canvasActionButtonMap.put( new Integer( KeyEvent.VK_5 ), numberButtons[ 5 ] );
      canvasActionButtonMap.put( new Integer( KeyEvent.VK_6 ), numberButtons[ 6 ] );
      canvasActionButtonMap.put( new Integer( KeyEvent.VK_7 ), numberButtons[ 7 ] );
      canvasActionButtonMap.put( new Integer( KeyEvent.VK_8 ), numberButtons[ 8 ] );
      canvasActionButtonMap.put( new Integer( KeyEvent.VK_9 ), numberButtons[ 9 ] );

      starButton = new JButton(new ImageIcon(getClass().getResource("buttons/star.png")));
      virtualKeyButtonMap.put( new Integer( KeyEvent.VK_MULTIPLY ), starButton );
      canvasActionButtonMap.put( new Integer( Canvas.KEY_STAR ), starButton );  // same as the wtk
      numpadButtons.add( starButton );

      poundButton = new JButton(new ImageIcon(getClass().getResource("buttons/pound.png")));
      // The keyboard minus key drives the pound button.
      virtualKeyButtonMap.put( new Integer( KeyEvent.VK_MINUS ), poundButton );
      canvasActionButtonMap.put( new Integer( Canvas.KEY_POUND ), poundButton ); // same as the wtk
      numpadButtons.add( poundButton );

      JPanel numpadPanel = new JPanel( new GridLayout(4,3) );
      numpadPanel.setOpaque( false );
      numpadPanel.add( numberButtons[ 1 ] );
      numpadPanel.add( numberButtons[ 2 ] );
      numpadPanel.add( numberButtons[ 3 ] );
      numpadPanel.add( numberButtons[ 4 ] );
      numpadPanel.add( numberButtons[ 5 ] );
      numpadPanel.add( numberButtons[ 6 ] );
      numpadPanel.add( numberButtons[ 7 ] );
      numpadPanel.add( numberButtons[ 8 ] );
      numpadPanel.add( numberButtons[ 9 ] );
      numpadPanel.add( starButton );
      numpadPanel.add( numberButtons[ 0 ] );
      numpadPanel.add( poundButton );
      numpadWrapperPanel = new JPanel( new GridBagLayout() );
      numpadWrapperPanel.setOpaque( false );
      numpadWrapperPanel.add( numpadPanel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0,
								   GridBagConstraints.CENTER, 
								   GridBagConstraints.NONE, 
								   new Insets( 0, 0, 0, 0 ),0, 0 ) );
		
      // Instantiate the navigation buttons
      rightButton = new JButton(new ImageIcon(getClass().getResource("buttons/right.png")));
      virtualKeyButtonMap.put( new Integer( KeyEvent.VK_RIGHT ), rightButton );
      canvasActionButtonMap.put( new Integer( Canvas.RIGHT ), rightButton );
      navpadButtons.add( rightButton );
		
      upButton = new JButton(new ImageIcon(getClass().getResource("buttons/up.png")));
      virtualKeyButtonMap.put( new Integer( KeyEvent.VK_UP ), upButton );
      canvasActionButtonMap.put( new Integer( Canvas.UP ), upButton );
      navpadButtons.add( upButton );
		
      downButton = new JButton(new ImageIcon(getClass().getResource("buttons/down.png")));
      virtualKeyButtonMap.put( new Integer( KeyEvent.VK_DOWN ), downButton );
      canvasActionButtonMap.put( new Integer( Canvas.DOWN ), downButton );
      navpadButtons.add( downButton );
		
      leftButton = new JButton(new ImageIcon(getClass().getResource("buttons/left.png")));
      virtualKeyButtonMap.put( new Integer( KeyEvent.VK_LEFT ), leftButton );
      canvasActionButtonMap.put( new Integer( Canvas.LEFT ), leftButton );
      navpadButtons.add( leftButton );
		
      enterButton = new JButton(new ImageIcon(getClass().getResource("buttons/enter.png")));
      virtualKeyButtonMap.put( new Integer( KeyEvent.VK_ENTER ), enterButton );
      canvasActionButtonMap.put( new Integer( Canvas.FIRE ), enterButton );
      navpadButtons.add( enterButton );
		
      // Initialize the game buttons
      gameAButton = new JButton(new ImageIcon(getClass().getResource("buttons/a.png")));
      gameAButton.setOpaque( false );
      canvasActionButtonMap.put( new Integer( Canvas.GAME_A ), gameAButton );
      navpadButtons.add( gameAButton );
		
      gameBButton = new JButton(new ImageIcon(getClass().getResource("buttons/b.png")));
      gameBButton.setOpaque( false );
      canvasActionButtonMap.put( new Integer( Canvas.GAME_B ), gameBButton );
      navpadButtons.add( gameBButton );
		
      gameCButton = new JButton(new ImageIcon(getClass().getResource("buttons/c.png")));
      gameCButton.setOpaque( false );
      canvasActionButtonMap.put( new Integer( Canvas.GAME_C ), gameCButton );
      navpadButtons.add( gameCButton );
		
      gameDButton = new JButton(new ImageIcon(getClass().getResource("buttons/d.png")));
      gameDButton.setOpaque( false );
      canvasActionButtonMap.put( new Integer( Canvas.GAME_D ), gameDButton );
      navpadButtons.add( gameDButton );
	
      navPanel = new JPanel( new GridBagLayout() );
      navPanel.setOpaque( false );
      // The game buttons take the corners of the 3x3 grid, anchored outward, around the arrow keys
      // with enter in the middle.
      navPanel.add( gameAButton, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
      navPanel.add( upButton, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
      navPanel.add( gameBButton, new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
      navPanel.add( leftButton, new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
      navPanel.add( enterButton, new GridBagConstraints( 1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
      navPanel.add( rightButton, new GridBagConstraints( 2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
      navPanel.add( gameCButton, new GridBagConstraints( 0, 2, 1, 1, 0, 0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
      navPanel.add( downButton, new GridBagConstraints( 1, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
      navPanel.add( gameDButton, new GridBagConstraints( 2, 2, 1, 1, 0, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

      // The keypad panel itself has the navpad (keys above
      // the numpad) and the numpad (a panel of all the buttons).
      keypadPanel = new JPanel();
      keypadPanel.setOpaque( false );
      // Start in the large layout; callers switch with
      // setSmallMode( true ) later, if necessary.
      layoutKeypadPanel();

		ResourceBundle resbundle = ResourceBundle.getBundle( "PowerPlayer", Locale.getDefault() );
		  
		instructionsButton = new JButton( resbundle.getString( "instructionsItem" ) );
		instructionsButton.setFocusable( false );
		instructionsButton.setOpaque( false );
		instructionsButton.addActionListener( this );
		Insets margin = instructionsButton.getMargin();
		// Widens the button by 10 pixels on each side of its look-and-feel margin.
		instructionsButton.setMargin( new Insets( margin.top, margin.left + 10, margin.bottom, margin.right + 10 ) );
		
		JPanel instructionsPanel = new JPanel( new FlowLayout( FlowLayout.CENTER, 0, 0 ) );
		instructionsPanel.setOpaque( false );
		instructionsPanel.add( instructionsButton );
		
		JPanel contentPanel = 
			new JPanel( new BorderLayout( 0, 15 ) );
		contentPanel.setOpaque( false );
		contentPanel.add( keypadPanel, BorderLayout.CENTER );
		contentPanel.add( instructionsPanel, BorderLayout.SOUTH );

		ImagePanel javaBadgePanel = new SidebarPanel.ClickableImagePanel(Toolkit.getDefaultToolkit().createImage(new PngImage(getClass().getResourceAsStream("images/badges/java-powered-badge.png"))), resbundle.getString( "javaWebSite"), controller);

		javaBadgePanel.setOpaque( false );
		javaBadgePanel.setToolTipText( resbundle.getString( "javaWebSite" ) );

		JPanel javaLogoPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT, 0, 0 ) );
		javaLogoPanel.setOpaque( false );
		javaLogoPanel.add( javaBadgePanel );

		JPanel affiliateLogoPanel = createAffiliateLogoPanel();

		JPanel mainPanel = new JPanel( new GridBagLayout() );
		mainPanel.setOpaque( false );
		// A null panel means no affiliate row; row 0 then stays empty and the content still sits
		// in row 1.
		if ( affiliateLogoPanel != null ) {
			mainPanel.add( affiliateLogoPanel,
				new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTHEAST,
				GridBagConstraints.NONE,
				new Insets( 0, 0, 0, 0 ),
				0, 0 ) );
		}
		mainPanel.add( contentPanel,
			new GridBagConstraints( 0, 1, 1, 1, 0.0, 1.0,
			GridBagConstraints.CENTER,
			GridBagConstraints.NONE,
			new Insets( 0, 0, 0, 0 ),
			0, 0 ) );
		// The negative top inset pulls the badge 20 pixels up into the content row. Weight 1.0 in
		// x with an east anchor keeps the badge at the right edge.
		mainPanel.add( javaLogoPanel,
			new GridBagConstraints( 0, 2, 1, 1, 1.0, 0.0,
			GridBagConstraints.SOUTHEAST,
			GridBagConstraints.NONE,
			new Insets( -20, 0, 0, 0 ),
			0, 0 ) );

      // The outer border leaves no left margin. The inner 4 pixels are where paintComponent
      // extends the balloon beyond the insets.
      setBorder( new CompoundBorder( new EmptyBorder( 16, 0, 16, 16 ), new EmptyBorder( 4, 4, 4, 4 ) ) );
      setLayout( new BorderLayout() );
      add( mainPanel, BorderLayout.CENTER );

      if ( controller != null )
		configure();
		
      // This runs after configure, so the 42x35 button sizes are already in the computed height;
      // only the width is pinned to 188. The adjuster that follows is the smaller of the navpad
      // and numpad heights. For example, navpad 105 and numpad 140 give 105, which small mode
      // subtracts and large mode adds back.
      setPreferredSize( new Dimension( 188, (int)getPreferredSize().getHeight() ) );
     
		// Calculate the height difference between rendering
		// the navpad only or the numpad only (small mode)
	   // and rendering them both one above the other.
	   smallModeHeightAdjuster = Math.min( (int)navPanel.getPreferredSize().getHeight(),
														(int)numpadWrapperPanel.getPreferredSize().getHeight() );
		
	}
	
	/**
	 * Returns null unless mpp.origin is set, the application was web started, and a logo file is
	 * found and read. A missing or unreadable properties file only leaves the URL null, and the
	 * badge is still shown.
	 */
	private JPanel createAffiliateLogoPanel() {
		JPanel panel = null;
		
		String affiliate = System.getProperty( "mpp.origin" );
		if ( affiliate != null && Controller.isWebStarted() ) {
			// When launched by an affiliate site, the JAR will contain
			// a logo image file in the images/[affiliate-code] directory
			// and an affiliate.properties file that contains the affiliate's
			// URL (the value of the MPP-Affiliate-URL property).
			String affiliateURL = null;
			InputStream stream = this.getClass()
				.getResourceAsStream("images/" + affiliate + "/affiliate.properties");
			if (stream != null) {
				try {
					PropertyResourceBundle prBundle = new PropertyResourceBundle(stream);
					affiliateURL = prBundle.getString("MPP-Affiliate-URL");
				} catch ( IOException exception ) {
					System.err.println( "WARNING: No properties file found for affiliate: "
											+ affiliate );
				} catch ( MissingResourceException exception ) {
					System.err.println( "INFO: The affiliate properties file "
											+ "does not contain the property: MPP-Affiliate-URL" );
				} finally {
					try { stream.close(); } catch ( IOException exception ) { }
				}
			}
			try {
				// The logo image file can have a ".png", ".jpg", ".jpeg",
				// or ".gif" suffix.
				boolean asPNG = false;
				stream = this.getClass()
					.getResourceAsStream( "images/" + affiliate + "/logo.png" );
				if ( stream != null )
					asPNG  = true;
				else {
					if (stream == null) 
						stream = this.getClass()
							.getResourceAsStream( "images/" + affiliate + "/logo.jpg");
					if (stream == null) 
						stream = this.getClass()
							.getResourceAsStream( "images/" + affiliate + "/logo.jpeg");
					if (stream == null) 
						stream = this.getClass()
							.getResourceAsStream( "images/" + affiliate + "/logo.gif");
				}
				
				if ( stream != null ) {
					Image image;
					// Only the .png logo goes through PngImage; the other suffixes are read with
					// ImageIO.
					if ( asPNG )
						image = Toolkit.getDefaultToolkit().createImage(new PngImage(stream));
					else
						image = ImageIO.read(stream);
					// Both read the whole logo at once.
					stream.close();
					
					ImagePanel affiliateBadgePanel = 
						new SidebarPanel.ClickableImagePanel( image, affiliateURL, controller );
						
					affiliateBadgePanel.setOpaque( false );
					affiliateBadgePanel.setToolTipText( affiliateURL );
					
					panel = new JPanel( new FlowLayout() );
					panel.setOpaque( false );
					panel.add( affiliateBadgePanel );
				}
				else {
					System.err.println( "WARNING: No logo image file found for affiliate: "
											+ affiliate );
				}
			} catch ( IOException exception ) {
				System.err.println( "ERROR: The logo image file failed to load for affiliate: "
										  + affiliate );
			}
		}
		
		return panel;
	}
	
	public void enableKeypad( boolean trueOrFalse ) {
		enabled = trueOrFalse;
	}
	
	/** layoutKeypadPanel renders either the small version of the
	 * keypad (navpad or numpad, one at a time) or the large version
	 * (navpad above numpad), depending on smallMode.
	 */
	 
	private void layoutKeypadPanel() {
		if ( smallMode ) {
			keypadPanel.removeAll();
			// Have the keypad panel show just one panel at a time
			keypadPanelCardLayout = new CardLayout();
			keypadPanel.setLayout( keypadPanelCardLayout );
			// The adjuster is still 0 when the constructor does the first layout, so that pass
			// leaves the preferred size alone; only later switches change it.
			if ( smallModeHeightAdjuster > 0 ) {
				// Shrink the keypad panel by the difference between
				// rendering the card layout with one card visible at
				// a time as opposed to multiple cards visible at a
				// single time.
				setPreferredSize( new Dimension( (int)getPreferredSize().getWidth(),
															(int)getPreferredSize().getHeight() - smallModeHeightAdjuster ) );
			}
			
			// These card names are the ones keyPressed and canvasActionInvoked pass to show.
			keypadPanel.add( navPanel, "navpad" );
			keypadPanel.add( numpadWrapperPanel, "numpad" );
		}
		else {
			keypadPanel.removeAll();

			// Clean up the card layout that that keypad panel uses
			// if the panel is rendered one panel at a time.
			if ( keypadPanelCardLayout != null ) {
				// removeAll has already removed the panels; this also drops their card names from
				// the layout before it is discarded.
				keypadPanelCardLayout.removeLayoutComponent( navPanel );
				keypadPanelCardLayout.removeLayoutComponent( numpadWrapperPanel );
				keypadPanelCardLayout = null;
			}
			
			// The card layout hides the cards it isn't showing,
			// so make both panels visible again
			navPanel.setVisible( true );
			numpadWrapperPanel.setVisible( true );
			
			// Switch back to the normal, non-small layout
			keypadPanel.setLayout( new BorderLayout( 0, 15 ) );
			// Resize the keypad panel by the difference between
			// rendering the card layout with multiple cards visible at
			// a time as opposed to one card visible a time.
			if ( smallModeHeightAdjuster > 0 ) {
				// Adds back exactly what the small-mode branch subtracted, so a small/large round
				// trip restores the original height.
				setPreferredSize( new Dimension( (int)getPreferredSize().getWidth(),
															(int)getPreferredSize().getHeight() + smallModeHeightAdjuster ) );
			}
			
			keypadPanel.add( navPanel, BorderLayout.NORTH );
			keypadPanel.add( numpadWrapperPanel, BorderLayout.CENTER );
		}
   }
   
   /** The keypad has rounded corners, so it can't have a
    * rectangular background. It's also a "transparent" bean
    * so it can't fill the entire background either. So paint
    * a "balloon" in the panel's background. I.e., paint a rect
    * with rounded corners (arcs) in the sidebar color, outlined in gray.
    */
   
   public void paintComponent( Graphics g ) {
      super.paintComponent( g );
		
      int arcSize = 16;
		
      Insets insets = getInsets();
		
      g.setColor( Controller.SIDEBAR_COLOR );
      // The balloon starts 4 pixels outside the insets, over the inner 4-pixel EmptyBorder. With
      // insets left 4, top 20, right 20 and bottom 20, it fills x 0, y 16, width getWidth() - 16
      // and height getHeight() - 32, leaving the outer border transparent.
      g.fillRoundRect( insets.left - 4, insets.top - 4, 
							 getWidth() - insets.left - insets.right + 8,
							 getHeight() - insets.top - insets.bottom + 8, arcSize, arcSize );
							
      Graphics2D g2d = (Graphics2D)g;
      Object originalHint = g2d.getRenderingHint( RenderingHints.KEY_ANTIALIASING );
      g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, 
									 RenderingHints.VALUE_ANTIALIAS_ON );
      g.setColor( Color.gray );
      // drawRoundRect covers width + 1 pixels, so +7 puts the right edge of the outline on the
      // fill's last column; the height keeps +8.
      g.drawRoundRect( insets.left - 4, insets.top - 4, 
							 getWidth() - insets.left - insets.right + 7,
							 getHeight() - insets.top - insets.bottom + 8, arcSize, arcSize ); 
							 
		// Restoring the hint keeps antialiasing from carrying into the border and the children
		// painted with the same Graphics.
		g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, originalHint );
   }
   
   /** configure sets the keypad up to respond to user
    * interaction.
    */
   private void configure() {
   
      // Register a ChangeListener on all buttons, map each
      // button's model into a virtual key.
      Dimension buttonSize = new Dimension( 42, 35 );
      Insets margin = new Insets( 0, 10, 0, 10 );

      Iterator iterator = virtualKeyButtonMap.keySet().iterator();
      while ( iterator.hasNext() ) {
	 Integer virtualKey = (Integer)iterator.next();
	 JButton button = (JButton)virtualKeyButtonMap.get( virtualKey );
	 buttonModelVirtualKeyMap.put( button.getModel(), virtualKey );
	 button.getModel().addChangeListener( this );	    
	 button.setPreferredSize( buttonSize );
	 button.setFocusable( false );
	 button.setOpaque( false );
      }
		
      // And do the same for the CanvasAction enum set
		
      buttonSize = new Dimension( 32, 28 );
      margin = new Insets( 0, 8, 0, 8 );
		
      iterator = canvasActionButtonMap.keySet().iterator();
      while ( iterator.hasNext() ) {
	 Integer canvasAction = (Integer)iterator.next();
	 // For the navigation and game buttons the stored code becomes an AWT key code, not the Canvas
	 // action. buttonModelCanvasActionMap thus holds VK_0..VK_9, Canvas.KEY_STAR, Canvas.KEY_POUND
	 // and these AWT codes, and applyKeypadMapping turns whichever is stored into the code sent to
	 // the target.
	 JButton button = (JButton)canvasActionButtonMap.get( canvasAction );
	 
	 // Navigation and game buttons are mapped to the AWT key
	 // codes used for them on the keyboard.
	 if ( button == upButton ) canvasAction = new Integer( KeyEvent.VK_UP );
	 else if ( button == downButton ) canvasAction = new Integer( KeyEvent.VK_DOWN );
	 else if ( button == leftButton ) canvasAction = new Integer( KeyEvent.VK_LEFT );
	 else if ( button == rightButton ) canvasAction = new Integer( KeyEvent.VK_RIGHT );
	 else if ( button == enterButton ) canvasAction = new Integer( KeyEvent.VK_ENTER );
	 else if ( button == gameAButton ) canvasAction = new Integer( KeyEvent.VK_CONTROL );
	 else if ( button == gameBButton ) canvasAction = new Integer( KeyEvent.VK_ALT );
	 else if ( button == gameCButton ) canvasAction = new Integer( KeyEvent.VK_SHIFT );
	 else if ( button == gameDButton ) canvasAction = new Integer( KeyEvent.VK_TAB );
	 	   
	    // The game buttons are the only entries missing from virtualKeyButtonMap, so the first
	    // loop never reached them; they get their change listener and size here. The other buttons
	    // already listen, and adding the listener again would send every press twice.
	    if ( button == gameAButton ||
	         button == gameBButton ||
		      button == gameCButton ||
		      button == gameDButton ) {
	 
	       button.setMargin( margin );		
	       button.getModel().addChangeListener( this );
	       button.setPreferredSize( buttonSize );		
	       button.setFocusable( false );
	 	  }	
	 	    
	    buttonModelCanvasActionMap.put( button.getModel(), canvasAction );
	 }
		
	 // The repeat timer exists only once configure has run, which the constructor does only with a
	 // non-null controller.
	 timer = KeyController.createKeyRepeatTimer( this );
	}
	 
	 public boolean isSmallMode() {
	    return smallMode;
	 }
	   
	   public void setSmallMode( boolean aBoolean ) {
	   
	    // When web started, always display the large keypad.
		 if ( Controller.isWebStarted() ) return;
		 
		 // Relaying out only on an actual change keeps the height adjustment from being applied
		 // twice. Two calls of setSmallMode( true ) would otherwise shrink the panel by twice the
		 // adjuster.
		 if ( smallMode != aBoolean ) {
			smallMode = aBoolean;
			layoutKeypadPanel();
		 }
   }
	   
   
	   public void listenForKeyEvents( Component aComponent ) {
	      KeyController.listenForKeyEvents( this, aComponent );
	   }
	   
   public void cleanUp() {
      if ( currentKeyGenerator != null ) {
	 
	 // The listener is removed through the same interface it was added by: the canvas action
	 // listener for canvas and form adapters, the key listener for any other component.
	 if ( currentKeyGenerator instanceof CanvasAdapter ) 
	    ((CanvasAdapter)currentKeyGenerator).removeCanvasActionListener( this );
	 else if ( currentKeyGenerator instanceof FormAdapter )
	    ((FormAdapter)currentKeyGenerator).removeCanvasActionListener( this );
	 else
	    currentKeyGenerator.removeKeyListener( this );
      }
      
      Iterator iterator = virtualKeyButtonMap.keySet().iterator();
      while ( iterator.hasNext() ) {
	 Integer virtualKey = (Integer)iterator.next();
	 JButton button = (JButton)virtualKeyButtonMap.get( virtualKey );
	 button.getModel().removeChangeListener( this );      
      }
      // The game buttons are not in virtualKeyButtonMap; configure registered them on their own.
      gameAButton.getModel().removeChangeListener( this );
      gameBButton.getModel().removeChangeListener( this );
      gameCButton.getModel().removeChangeListener( this );
      gameDButton.getModel().removeChangeListener( this );
   }
   
   public JButton getInstructionsButton() {
		return instructionsButton;
  }
  
   public Component getCurrentKeyGenerator() {
      return currentKeyGenerator;
   }
   
   public void setCurrentKeyGenerator( Component aComponent ) {
      currentKeyGenerator = aComponent;
   }
   
   public void keyPressed( KeyEvent event ) {
      int keyCode = event.getKeyCode();
      keyCode = KeyController.processInversion( keyCode, controller );

      // Inversion runs before the lookup, so the highlighted button is the one for the key after
      // processInversion. Keys without a button give null, which matches neither set and
      // highlights nothing.
      JButton button = (JButton)virtualKeyButtonMap.get( new Integer( keyCode ) );

		// If in the minimalist keypad layout, swap the panels
		// upon KeyPressed or KeyReleased so that only one panel
		// is visible at a time
		if ( smallMode ) {
			// The card layout exists whenever smallMode is true, since layoutKeypadPanel creates
			// it on the switch.
			if ( numpadButtons.contains( button ) )
				keypadPanelCardLayout.show( keypadPanel, "numpad" );
			else if  ( navpadButtons.contains( button ) )
				keypadPanelCardLayout.show( keypadPanel, "navpad" );
		}	      

      if ( button != null ) {
	 // Highlighting the button from a physical key only sets selected and pressed, never armed.
	 // stateChanged therefore takes its release branch and, with no button held by the mouse,
	 // sends no second key event for the same keystroke.
	 button.getModel().setSelected( true );
	 button.getModel().setPressed( true );
      }
   }
   
   public void keyReleased( KeyEvent event ) {
      int keyCode = event.getKeyCode();
      keyCode = KeyController.processInversion( keyCode, controller );
      
      JButton button = (JButton)virtualKeyButtonMap.get( new Integer( keyCode ) );
      if ( button != null ) {
	 button.getModel().setPressed( false );
	 button.getModel().setSelected( false );
      }
   }
   
   public void keyTyped( KeyEvent event ) {
   
   }
   
   public void canvasActionInvoked( CanvasActionEvent event ) {

      JButton button = (JButton)canvasActionButtonMap.get( new Integer( event.getAction() ) );
		
		// If in the minimalist keypad layout, swap the panels
		// upon KeyPressed or KeyReleased so that only one panel
		// is visible at a time
		if ( smallMode ) {
			if ( numpadButtons.contains( button ) )
				keypadPanelCardLayout.show( keypadPanel, "numpad" );
			else if  ( navpadButtons.contains( button ) )
				keypadPanelCardLayout.show( keypadPanel, "navpad" );
		}

      if ( button != null ) {
	 // Type 1 is a key press
	 if ( event.getType() == 1 ) {
	    button.getModel().setSelected( true );
	    button.getModel().setPressed( true );
	 }
	 else {
	    button.getModel().setPressed( false );
	    button.getModel().setSelected( false );
	 }
      }
   }
   
   public boolean processAction( Canvas canvas, int awtKeyCode, boolean pressed ) {
      return false;
   }
   
   public void stateChanged( ChangeEvent event ) {
   
      // While disabled, buttons still animate but no key events are sent, and the held state is
      // left as it was.
      if ( !enabled ) return;
   
      ButtonModel model = (ButtonModel)event.getSource();
      
      if ( model.isArmed() ) {
         // A press counts only when no button is already held; buttonCurrentlyPressed and
         // virtualKeyCurrentlyPressed then record it for the repeat timer.
         if ( model.isPressed() && buttonCurrentlyPressed == null ) {
	    if ( currentKeyGenerator instanceof CanvasAdapter ||
                 currentKeyGenerator instanceof FormAdapter ) {
	       // In this branch the code comes from buttonModelCanvasActionMap, so the game buttons
	       // work here as well.
	       Integer canvasAction = (Integer)buttonModelCanvasActionMap.get( model );
	       buttonCurrentlyPressed = model;
	       virtualKeyCurrentlyPressed = canvasAction;
	       timer.start();
	       int code = KeyController.applyKeypadMapping( canvasAction, controller );
	       if ( currentKeyGenerator instanceof CanvasAdapter ) 
		  ((CanvasAdapter)currentKeyGenerator).target._keyPressed( code );
	       else
		  ((FormAdapter)currentKeyGenerator)._keyPressed( code );
	    }
	    else {
	       // Game buttons have no virtual key. With a plain key-listener target they still
	       // animate, but they return here without sending anything.
	       Integer virtualKey = (Integer)buttonModelVirtualKeyMap.get( model );
	       if ( virtualKey == null )
		  return;
	       buttonCurrentlyPressed = model;
	       virtualKeyCurrentlyPressed = virtualKey;
	       timer.start();
	       KeyController.fireKeyEvent( KeyEvent.KEY_PRESSED, virtualKey, controller );
	    }
	 }
      }
      else { 
	 
	 // Any change that leaves the model unarmed ends the key, including dragging the mouse off the
	 // button while still holding it. Only the held button's model ends it; a key lighting another
	 // button leaves it held.
	 if ( buttonCurrentlyPressed == model ) { 
	    if ( currentKeyGenerator instanceof CanvasAdapter ||
                 currentKeyGenerator instanceof FormAdapter ) {
	       Integer canvasAction = (Integer)buttonModelCanvasActionMap.get( model );
	       buttonCurrentlyPressed = null;
	       virtualKeyCurrentlyPressed = null;
	       if ( timer.isRunning() ) timer.stop();
	       int code = KeyController.applyKeypadMapping( canvasAction, controller );
	       if ( currentKeyGenerator instanceof CanvasAdapter ) 
		  ((CanvasAdapter)currentKeyGenerator).target._keyReleased( code );
	       else
		  ((FormAdapter)currentKeyGenerator)._keyReleased( code );
	    }
	    else {
	       Integer virtualKey = (Integer)buttonModelVirtualKeyMap.get( model );
	       if ( virtualKey == null )
		  return;
	       buttonCurrentlyPressed = null;
	       virtualKeyCurrentlyPressed = null;
	       if ( timer.isRunning() ) timer.stop();
	    
	       KeyController.fireKeyEvent( KeyEvent.KEY_RELEASED, virtualKey, controller );
            }  
	 }
      }         
   }
   
   public void actionPerformed( ActionEvent event ) {
   
		// The instructions button shares this listener with the repeat timer, so it is handled
		// first and never touches the timer.
		if ( event.getSource() == instructionsButton ) {
			displayInstructions();	
			return;
		}

		// Stops a tick that arrives after the button was already released.
		if ( buttonCurrentlyPressed == null ) {
			if ( timer.isRunning() ) timer.stop();
			return;
		}
		
		// Each timer tick repeats the held key only while its model is still armed and pressed;
		// once it is not, the timer stops. Canvas and form targets get _keyRepeated, others get
		// another KEY_PRESSED rather than a repeat event.
		if ( buttonCurrentlyPressed.isArmed() && buttonCurrentlyPressed.isPressed() ) {
			if ( enabled ) {
				if ( currentKeyGenerator instanceof CanvasAdapter ||
					  currentKeyGenerator instanceof FormAdapter ) {
					int code = KeyController.applyKeypadMapping( virtualKeyCurrentlyPressed, 
																			  controller );
					if ( currentKeyGenerator instanceof CanvasAdapter ) 
						((CanvasAdapter)currentKeyGenerator).target._keyRepeated( code );
					else
						((FormAdapter)currentKeyGenerator)._keyRepeated( code );
				}
				else
					KeyController.fireKeyEvent( KeyEvent.KEY_PRESSED, virtualKeyCurrentlyPressed, controller );
			}
		}
		else {
			if ( timer.isRunning() ) timer.stop();
		}
	}
   
   /** Drops the instructions dialog, so the next display of the
	 * instructions loads them again and recreates the dialog.
	 */
	 
	public void resetInstructions() {
		// Only forgets the dialog; a dialog that is showing stays open.
		instructionsDialog = null;
	}
	
	public void closeInstructions() {
		if ( instructionsDialog != null &&
		     instructionsDialog.isVisible() )
			instructionsDialog.setVisible(false);
	}
	
	private void displayInstructions() {
	
		// Deferred to the event dispatch thread, where instructionsDialog is read and written.
		SwingUtilities.invokeLater(
	
			new Runnable() {
			
				public void run() {
	
					// this is in the EDT
					if ( instructionsDialog == null ) {
					
						// Dialog has localized strings for title and buttons,
						// the instructions themselves are passed in.
						String instructions = controller.getAppProperty( "MPP-Instructions" );
						// Null, empty or whitespace-only instructions get a placeholder page.
						if (instructions == null || instructions.trim().equals(""))
							instructions = "<html><head><body>No instructions availabe for this application.</body></html>";
						
						instructionsDialog = new InstructionsDialog(KeypadPanel.this, instructions, (Frame)getTopLevelAncestor());
					}
			
					// The dialog is built once and reused, so a second click raises it instead of
					// making another.
					if ( instructionsDialog.isVisible() )
						instructionsDialog.toFront();
					else
						instructionsDialog.setVisible( true );
				}
			} 
		);
	}
	
	// Utility JDialog for showing the application instructions. Used by the keypad.
	private static class InstructionsDialog extends JDialog implements ActionListener {
		
		private JButton okButton;
		private final KeypadPanel keypad;
		
		// Assumes keypad.instructionsButton is non-null
		public InstructionsDialog( KeypadPanel keypad, String instructions, Frame parent ) {
			super( parent, keypad.instructionsButton.getText(), false );
			this.keypad = keypad;

			HTMLEditorKit htmlKit = new BetterHTMLEditorKit();
			Font font = new JLabel().getFont();// this is a convience for size/weight
			StyleSheet css = htmlKit.getStyleSheet();
			css.getStyle("default");
			// Size and family come from a JLabel's default font, so the HTML text matches the
			// labels.
			css.addRule("body { font-size : " + font.getSize() +"pt; }");
      	css.addRule("body { font-family : " + font.getFamily().toLowerCase() + "; }");
			
			JTextPane instructionsTextPane = new JTextPane();
			fieldToLabel( instructionsTextPane );
			instructionsTextPane.setEditorKit( htmlKit );
			instructionsTextPane.setContentType( "text/html" );
			instructionsTextPane.setText( instructions );                 
			
			JPanel buttonPanel = new JPanel( new FlowLayout() );
			okButton = new JButton("OK");
			okButton.addActionListener( this );
			buttonPanel.add( okButton );
			
			JPanel mainPanel = new JPanel( new BorderLayout( 0, 10 ) );
			mainPanel.setBorder( new EmptyBorder( 15, 15, 10, 15 ) );
			mainPanel.add( instructionsTextPane, BorderLayout.CENTER );
			mainPanel.add( buttonPanel, BorderLayout.SOUTH );
			
			getContentPane().setLayout( new BorderLayout() );
			getContentPane().add( mainPanel, BorderLayout.CENTER );
			pack();
			setLocationRelativeTo( parent );
		}
		
		public void actionPerformed( ActionEvent event ) {
			if ( event.getSource() == okButton ) {
				setVisible( false );
			}
		}
	}
	
	protected static void fieldToLabel( JTextComponent aTextField ) {
		aTextField.setFocusable( false );
		aTextField.setEditable( false );
		aTextField.setOpaque( false );
		aTextField.setBorder( null );
		
		// Give the text component the colors and font of a label
		LookAndFeel.installColorsAndFont( aTextField, "Label.background", "Label.foreground", "Label.font" );
	}	
}

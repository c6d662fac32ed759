/*
 * Builds the end-of-demo screen: a bold title above a scrollable, read-only HTML message, drawn
 * over a faded snapshot of the last rendered frame. The message comes from an application property
 * or a bundled default, and putAppProperties first replaces each appProp tag with the named
 * property value. When the controller reports a web start, the constructor also builds a catalog
 * button and a buy button with F1 and F12 key bindings, which callers fetch through the getters
 * and place themselves. Clicked links are reported through NetworkUtility and then opened in the
 * system browser, and HolderPanel wraps the panel in a BorderLayout container.
 */
package com.renverel.adapter;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Composite;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.VolatileImage;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.StyleContext;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class DemoOverPanel extends JPanel implements HyperlinkListener
{
	JTextPane textPane;
	JLabel   label;
	Image    image;
	Controller controller;
	
	JButton moreAppsButton = null;
	JButton buyButton = null;
	
	/**
	 * Markers around a property name inside the message text; see putAppProperties.
	 */
	private static final String OPEN_TAG  = "<appProp>";
	private static final String CLOSE_TAG = "</appProp>";
	
	public DemoOverPanel( Controller aController ) 
	{
		controller = aController;
		ResourceBundle resbundle = ResourceBundle.getBundle("PowerPlayer", Locale.getDefault());
		
		// A null or whitespace-only property falls back to the bundle's default text, and in both
		// cases the tags are expanded afterwards.
		String demoOverMsg = controller.getAppProperty( "MPP-Demo-Over-Message" );
		if ( demoOverMsg == null || demoOverMsg.trim().equals("") )
		{
			demoOverMsg = resbundle.getString( "defaultDemoOverMsg" );
		}
		demoOverMsg = putAppProperties( demoOverMsg, controller );

		String demoOverTitle = resbundle.getString("demoOverTitle");

		// The backdrop is captured only when a current displayable exists and its adapter has
		// offscreen graphics; otherwise image stays null and paintComponent skips it.
		if ( controller.getCurrent() != null && controller.getCurrent()._getAdapter().getOffscreenGraphics() != null )
		{
			image = controller.getImageBuffer();
			// A VolatileImage can lose its contents at any time, so a snapshot copy is kept
			// instead.
			if ( image instanceof VolatileImage )
			   image = ((VolatileImage) image).getSnapshot();
		}
		
		// when scaled to 1.0, we need smaller margins
		float demoOverFontSize = 8;
		int demoInfoFontSize = 0;
		int topBorder = 40;
		Border scrollBorder = new EmptyBorder( 10, 10, 10, 10 );
		// At a scale of 1.0 or below the sizes shrink: with a 12 pt base font the title becomes 18
		// pt bold instead of 20 pt, and the top gap is 5 pixels instead of 40.
		if ( controller.scale <= 1.0 )
		{
		    demoOverFontSize = 6;
		    demoInfoFontSize = 0;
		    topBorder = 5;
		    scrollBorder = new EmptyBorder( 0, 3, 2, 3 );
		}
		
		JLabel demoOverLabel = new JLabel();
		demoOverLabel.setOpaque( false );
		Font font = demoOverLabel.getFont();
		demoOverLabel.setFont(font.deriveFont(Font.BOLD, font.getSize() + demoOverFontSize));
		demoOverLabel.setText( demoOverTitle );
		JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		topPanel.setOpaque(false);
		topPanel.setBorder( new EmptyBorder( topBorder, 10, 0, 10 ) );
		topPanel.add(demoOverLabel);
		
		HTMLEditorKit htmlKit = new BetterHTMLEditorKit();
		StyleSheet css = htmlKit.getStyleSheet();
		css.getStyle(StyleContext.DEFAULT_STYLE);
		// The body text takes the label's base font size and family, so the message matches the
		// default UI font.
		css.addRule( "body { font-size : " + (font.getSize() + demoInfoFontSize) + "pt; }" );
		css.addRule( "body { font-family : " + font.getFamily().toLowerCase() + "; }" );
		
		JTextPane textPane = new JTextPane();
		// Registering this panel routes link clicks in the message to hyperlinkUpdate.
		textPane.addHyperlinkListener(this);
		textPane.setEditorKit(htmlKit);
		textPane.setEditable(false);
		textPane.setContentType("text/html");
		textPane.setText(demoOverMsg);
		textPane.setOpaque( false );
		
		JScrollPane scrollPane = new JScrollPane(textPane);
		scrollPane.setOpaque( false );
		// Both the scroll pane and its viewport must be non-opaque for the faded backdrop to show
		// through behind the text.
		scrollPane.getViewport().setOpaque(false);
		scrollPane.setBorder( scrollBorder );

		// The two buttons are created only in this branch; otherwise both getters return null.
		if ( Controller.isWebStarted() )
		{
			// More Apps button
			Action moreAppsAction = new MoreAppsAction( this );
			moreAppsAction.setEnabled(true);
			moreAppsAction.putValue(Action.NAME, "Back to Catalog");
			moreAppsButton = new JButton("_moreApps");
			moreAppsButton.setAction(moreAppsAction);
			
			//Specially configure the button for the Tab key traversal.
			moreAppsButton.setFocusable(false);
			if ( !Controller.isUsingSimpleButtonLayout() )
				moreAppsButton.setOpaque(false);
			// WHEN_IN_FOCUSED_WINDOW lets F1 fire the action anywhere in the window, even though
			// the button itself cannot take focus.
			moreAppsButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			        KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "moreApps");
			moreAppsButton.getActionMap().put("moreApps", moreAppsAction);
			
			// Buy button
			Action buyAction = new AbstractAction()
			{
				public void actionPerformed( ActionEvent event )
				{
					controller.getPurchaseHandler().purchase();
				}
			};
			buyAction.setEnabled(true);
			buyAction.putValue(Action.NAME, "Buy");
			buyButton = new JButton("_buyApp");
			buyButton.setAction(buyAction);
			
			//Specially configure the button for the Tab key traversal.
			buyButton.setFocusable(false);
			if ( !Controller.isUsingSimpleButtonLayout() )
				buyButton.setOpaque(false);
			// Same binding scheme as the catalog button, with F12 starting the purchase.
			buyButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			        KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0), "buyApps");
			buyButton.getActionMap().put("buyApps", buyAction);
		}
		
		setLayout(new BorderLayout());
		add(topPanel, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);
		// Left non-opaque so that super.paintComponent fills no background over the backdrop.
		setOpaque( false );
	}
	
	public Image getImage()
	{
		return image;
	}
	
	public JButton getMoreAppsButton()
	{
		return moreAppsButton;
	}

	public JButton getBuyButton()
	{
		return buyButton;
	}

	/**
	 * Draws the snapshot unscaled from the top-left corner at 25 percent opacity before the normal
	 * painting runs, so the child components end up on top of the faded image.
	 */
	protected void paintComponent(Graphics g) 
	{
		if ( image != null )
		{
			Graphics2D g2d = (Graphics2D) g;
			Composite originalComposite = g2d.getComposite();
			g2d.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, .25f ) );
			g2d.drawImage(image, 0, 0, null);
			// The composite is restored so that later painting with the same Graphics is not
			// faded.
			g2d.setComposite( originalComposite );
		}
		super.paintComponent(g);
	}

	/**
	 * Called when a link is clicked upon
	 * 
	 * @param e
	 */
	public void hyperlinkUpdate(HyperlinkEvent e) 
	{
		// Only clicks are handled; hover enter and exit events are ignored.
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) 
		{
			try 
			{
				// The ping runs first, so if it throws, the browser is not opened and the error
				// dialog appears instead.
				NetworkUtility.ping( NetworkUtility.EXTERNAL_LINK_TYPE, NetworkUtility.DEMO_OVER_SUBTYPE, e.getURL().toString() );
				BrowserLauncher.openURL( e.getURL().toString() );
			} 
			catch( Throwable t ) 
			{
				t.printStackTrace();
				controller.error( "Could not open web browser", "Error" );
			}
		} // end if
	} // end hyperlinkUpdate
	
	/**
	 * Expands each tag pair into the named property value. For example, "Play
	 * <appProp>Title</appProp> now" with Title set to "Chess" becomes "Play Chess now". A missing
	 * property becomes an empty string and prints a note to standard error. The search restarts
	 * from the beginning after each replacement, so the loop ends once no opening tag remains.
	 */
	private String putAppProperties( String message, Controller controller )
	{
		// do this first so that we don't do this any more if we don't have to
		if ( message.indexOf( OPEN_TAG ) < 0 )
		    return message;
		
		StringBuffer buffer = new StringBuffer( message );
		
		int i = buffer.indexOf( OPEN_TAG );
		while ( i >= 0 )
		{
			int close = buffer.indexOf( CLOSE_TAG );
			String propName = buffer.substring( i + OPEN_TAG.length(), close );
			String propValue = controller.getAppProperty( propName );
			if ( propValue == null )
			{
				propValue = "";
				System.err.println( "Error creating the Demo Over message," +
					                " the value for this application property does not exist: " + propName );
			}
			
			buffer.replace( i, close + CLOSE_TAG.length(), propValue );
			i = buffer.indexOf(OPEN_TAG);
		}
		
		return buffer.toString();
	}
	
	public static class HolderPanel extends JPanel
	{
		public HolderPanel( DemoOverPanel aPane )
		{
			setLayout( new BorderLayout() );
			add( aPane, BorderLayout.CENTER );
		}
		
		/**
		 * Returns the first direct child that is a DemoOverPanel, or null if there is none.
		 */
		public DemoOverPanel getDemoOverPanel()
		{
			for (int i=0; i<getComponentCount(); i++)
			{
				if (getComponent(i) instanceof DemoOverPanel)
					return (DemoOverPanel) getComponent(i);
			}
			return null;
		}
	}
}

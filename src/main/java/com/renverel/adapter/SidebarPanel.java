package com.renverel.adapter;

import com.sixlegs.image.png.PngImage;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleContext;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class SidebarPanel extends JPanel implements HyperlinkListener, ActionListener {
	public static final String GET_MORE_APPS_URL = "http://_get_more_apps_";
	public static final String DEMO_TIME_REMAINING_LABEL = " Time Left:";
	public static final String DEMO_TOTAL_TIME_REMAINING_LABEL = " Total Time Left:";
	public static final String DEMO_REPLAYS_REMAINING_LABEL = " Replays Left:";
	public static final String DEMO_UNITS_REMAINING_LABEL = " Units Left:";
	public static final String DEMO_TOTAL_UNITS_REMAINING_LABEL = " Total Units Left:";

	// These are all the HTML tags that are used for formatting MIDlet information for display.
	private static final String MORE_INFO_START_TAG   = "<b>";
	private static final String MORE_INFO_DEFAULT_MSG = "More Information:";
	private static final String MORE_INFO_PRE_TAG     = "</b><br>&nbsp;<a href=\"";
	private static final String MORE_INFO_MID_TAG     = "\">";
	private static final String MORE_INFO_POST_TAG    = "</a>";

	// When this system property is "true", clicks on the more apps link are ignored.
	private static final String IGNORE_CLICK = "mpp.ignoreClick";

	protected Controller controller;

	// Indicates whether the button should be a Cancel or Catalog button.
	private boolean loading;

	// The top level panel that we will instantiate our selves with.
	JPanel mainPanel;

	// Midlet info panel controls
	JPanel midletInfoPanel;
	JLabel midletIconLabel;
	JTextComponent midletNameTextField;
	JTextField vendorTextField;
	private JTextField versionTextField;
	JTextPane descriptionTextComponent;

	// Other application information.
	JTextPane moreInfo;

	// These are the icons at the bottom of the page.
	ImagePanel mppBadgePanel;

	// The bottom panel layout and the link panels shown in it.
	private BorderLayout bottomPanelBorderLayout;
	private JTextPane moreAppsTextPane;
	private JPanel catalogPanel;

	// The catalog button panel.
	JButton catalogButton;

	// The Buy button panel. 
	private GlowPanel linkPanel;
	JButton buyButton;

	// Demo specific display information.
	JLabel demoTimeLabel;
	JPanel demoTimeRemainingPanel;
	JLabel demoTimeRemainingLabel;
	JLabel demoReplaysLabel;
	JPanel demoReplaysRemainingPanel;
	JLabel demoReplaysRemainingLabel;
	JLabel demoUnitsLabel;
	JPanel demoUnitsRemainingPanel;
	JLabel demoUnitsRemainingLabel;

	// The URL in the MIDlet-Info-URL property.
	private URL moreInfoURL = null;

	// The URL in the MIDlet-Info-Image property.
	private String midletInfoImageURL = null;
	private ImagePanel midletInfoImagePanel = null;

	/**
	 * Builds the whole sidebar once. The demo panels and the buy button start hidden, and the
	 * preferred width is fixed at 188 px while the height comes from the assembled contents.
	 */
	public SidebarPanel(Controller aController) {

		// Start up with no background.
		setOpaque(false);

		// Save the controller for the graphical front end.
		controller = aController;

		// Start building the screen display.  Get the resource bundle for this locale.
		ResourceBundle resbundle = ResourceBundle.getBundle("PowerPlayer", Locale.getDefault());

		// Set up the MIDlet icon panel.
		midletIconLabel = new JLabel();
		Font font = midletIconLabel.getFont();

		// Set up the MIDlet information panel.  Start at the top and work our way down.
		midletNameTextField = new JTextField();
		// This font is set before fieldToLabel. installColorsAndFont only replaces a font that is
		// unset or a UI default, so this derived bold font is kept.
		midletNameTextField.setFont(font.deriveFont(Font.BOLD, font.getSize() + 3));
		fieldToLabel(midletNameTextField);
		// Borders are set after fieldToLabel because that call clears the border to null.
		midletNameTextField.setBorder(new EmptyBorder(0, 2, 0, 0));
		vendorTextField = new JTextField();
		vendorTextField.setFont(font);
		fieldToLabel(vendorTextField);
		versionTextField = new JTextField();
		versionTextField.setFont(font);
		fieldToLabel(versionTextField);

		// Set up the description panel, all left aligned.
		HTMLEditorKit htmlKit = new BetterHTMLEditorKit();
		// This one kit is shared by the description, more-info and more-apps panes, so these body
		// rules style all three. For example, a 12 pt label font gives "font-size : 12pt".
		StyleSheet css = htmlKit.getStyleSheet();
		css.getStyle(StyleContext.DEFAULT_STYLE);
		css.addRule("body { font-size : " + font.getSize() + "pt; }");
		css.addRule("body { font-family : " + font.getFamily().toLowerCase() + "; }");
		descriptionTextComponent = new JTextPane();
		fieldToLabel(descriptionTextComponent);
		descriptionTextComponent.setEditorKit(htmlKit);
		descriptionTextComponent.setContentType("text/html");
		descriptionTextComponent.addHyperlinkListener(this);
		descriptionTextComponent.setBorder(new EmptyBorder(0, 3, 0, 0));
		JScrollPane descriptionScrollPane = new JScrollPane(descriptionTextComponent);
		descriptionScrollPane.setBorder(null);
		descriptionScrollPane.setOpaque(false);
		descriptionScrollPane.getViewport().setOpaque(false);
		descriptionScrollPane.getVerticalScrollBar().setFocusable(false);

		// Assemble the MIDlet information panel.
		midletInfoPanel = new JPanel(new GridBagLayout());
		midletInfoPanel.setOpaque(false);
		midletInfoPanel.add(midletNameTextField, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		midletInfoPanel.add(vendorTextField, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
		        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		midletInfoPanel.add(versionTextField, new GridBagConstraints(0, 2, 1, 1, 0.6, 0.0, GridBagConstraints.WEST,
		        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		midletInfoPanel.add(midletIconLabel, new GridBagConstraints(1, 0, 1, 3, 0.0, 0.0, GridBagConstraints.NORTHEAST,
		        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// Set up the more information panel.
		moreInfo = new JTextPane();
		moreInfo.addHyperlinkListener(this);
		moreInfo.setEditorKit(htmlKit);
		fieldToLabel(moreInfo);
		moreInfo.setContentType("text/html");
		moreInfo.setBorder(new EmptyBorder(0, 3, 0, 0));

		// Set up the info link panels.
		moreAppsTextPane = new JTextPane();
		moreAppsTextPane.addHyperlinkListener(this);
		moreAppsTextPane.setEditorKit(htmlKit);
		fieldToLabel(moreAppsTextPane);
		moreAppsTextPane.setContentType("text/html");
		moreAppsTextPane.setBorder(new EmptyBorder(5, 3, 0, 0));

		// Demo remaining time message.
		demoTimeRemainingLabel = new JLabel(" ");
		demoTimeRemainingPanel = new JPanel(new BorderLayout(5, 0));
		demoTimeRemainingPanel.setOpaque(false);
		demoTimeLabel = new JLabel(DEMO_TIME_REMAINING_LABEL);
		demoTimeLabel.setFont(demoTimeLabel.getFont().deriveFont(Font.BOLD));
		demoTimeRemainingPanel.add(demoTimeLabel, BorderLayout.WEST);
		demoTimeRemainingPanel.add(demoTimeRemainingLabel, BorderLayout.CENTER);

		// Demo replays remaining message.
		demoReplaysRemainingLabel = new JLabel(" ");
		demoReplaysRemainingPanel = new JPanel(new BorderLayout(5, 0));
		demoReplaysRemainingPanel.setOpaque(false);
		demoReplaysLabel = new JLabel(DEMO_REPLAYS_REMAINING_LABEL);
		demoReplaysLabel.setFont(demoReplaysLabel.getFont().deriveFont(Font.BOLD));
		demoReplaysRemainingPanel.add(demoReplaysLabel, BorderLayout.WEST);
		demoReplaysRemainingPanel.add(demoReplaysRemainingLabel, BorderLayout.CENTER);

		// Demo units remaining message.
		demoUnitsRemainingLabel = new JLabel(" ");
		demoUnitsRemainingPanel = new JPanel(new BorderLayout(5, 0));
		demoUnitsRemainingPanel.setOpaque(false);
		demoUnitsLabel = new JLabel(DEMO_UNITS_REMAINING_LABEL);
		demoUnitsLabel.setFont(demoUnitsLabel.getFont().deriveFont(Font.BOLD));
		demoUnitsRemainingPanel.add(demoUnitsLabel, BorderLayout.WEST);
		demoUnitsRemainingPanel.add(demoUnitsRemainingLabel, BorderLayout.CENTER);

		// Assemble demo information message panel.
		JPanel demoInfoPanel = new JPanel(new GridBagLayout());
		demoInfoPanel.setOpaque(false);
		demoInfoPanel.add(demoTimeRemainingPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		demoInfoPanel.add(demoReplaysRemainingPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		demoInfoPanel.add(demoUnitsRemainingPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// Set up the buy button.
		buyButton = new JButton(resbundle.getString("buyItem"));
		buyButton.setOpaque(false);
		buyButton.setFocusable(false);
		buyButton.addActionListener(this);

		// It looks much better if we can avoid truncating the buy button labels, so
		// we trim the margins a bit on left and right.
		Insets margin = buyButton.getMargin();
		// The look-and-feel's top and bottom margins are kept; only the sides shrink to 5 px.
		buyButton.setMargin(new Insets(margin.top, 5, margin.bottom, 5));

		// Assemble the buy panel.  Horizontally fill the button for a consistent look to all panels.
		JPanel buyPanel = new JPanel(new GridBagLayout());
		buyPanel.setOpaque(false);
		buyPanel.add(buyButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL, new Insets(5, 15, 0, 15), 0, 0));

		// Set up the catalog button.
		catalogButton = new JButton(resbundle.getString("gotoCatalogLabel"));
		catalogButton.setOpaque(false);
		catalogButton.setFocusable(false);
		catalogButton.addActionListener(this);

		// It looks much better if we can avoid truncating the catalog button label, so
		// we trim the margins a bit on left and right.
		margin = catalogButton.getMargin();
		catalogButton.setMargin(new Insets(margin.top, 5, margin.bottom, 5));
		catalogPanel = new JPanel(new GridBagLayout());
		catalogPanel.setOpaque(false);
		catalogPanel.add(catalogButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
		        GridBagConstraints.HORIZONTAL, new Insets(0, 15, 0, 15), 0, 0));

		// Assembly the links and buy button panel.
		linkPanel = new GlowPanel(this, new BorderLayout(0, 5), buyButton);
		linkPanel.setOpaque(false);
		linkPanel.setBackground(Color.pink);
		linkPanel.add(buyPanel, BorderLayout.CENTER);
		// Only one component can occupy SOUTH. setMoreAppsInfo swaps this pane and catalogPanel in
		// that slot.
		linkPanel.add(moreAppsTextPane, BorderLayout.SOUTH);

		// Put everything into the bottom panel.  
		bottomPanelBorderLayout = new BorderLayout(0, 5);
		JPanel bottomPanel = new JPanel(bottomPanelBorderLayout);
		bottomPanel.setOpaque(false);
		bottomPanel.add(demoInfoPanel, BorderLayout.NORTH);
		bottomPanel.add(moreInfo, BorderLayout.CENTER);
		bottomPanel.add(linkPanel, BorderLayout.SOUTH);

		// Put top level panel together.
		mainPanel = new JPanel(new BorderLayout(16, 10));
		mainPanel.setOpaque(false);
		mainPanel.add(midletInfoPanel, BorderLayout.NORTH);
		mainPanel.add(descriptionScrollPane, BorderLayout.CENTER);
		mainPanel.add(bottomPanel, BorderLayout.SOUTH);

		// Put badges on the bottom of the panel.
		JPanel logoPanel = new JPanel(new GridBagLayout());
		logoPanel.setOpaque(false);
		// Any failure loading the badge is caught, including a missing resource, so the sidebar
		// still builds. In that case logoPanel stays empty and mppBadgePanel stays null.
		try {

			// Assemble all the badges images.  
			JPanel leftPanel = new JPanel(new FlowLayout());
			leftPanel.setOpaque(false);
			mppBadgePanel = new ClickableImagePanel(Toolkit.getDefaultToolkit().createImage(
			        new PngImage(getClass().getResourceAsStream("images/badges/mpp-badge.png"))), "aboutApp",
			        controller);
			mppBadgePanel.setOpaque(false);
			mppBadgePanel.setToolTipText(resbundle.getString("appWebSite"));
			leftPanel.add(mppBadgePanel);

			// Add the logos to the bottom panel.  
			logoPanel.add(leftPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTHWEST,
			        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		} catch (Throwable ioe) {
			// This is ok.  Just don't show any icons.
			System.err.println("SidebarPanel: could not load badges: " + ioe);
		}

		// Finish up the side bar with a nice border, spacings and shadows.
		setBorder(new CompoundBorder(new EmptyBorder(16, 16, 16, 0), new EmptyBorder(4, 4, 4, 4)));
		setLayout(new BorderLayout(0, 5));
		add(mainPanel, BorderLayout.CENTER);
		add(logoPanel, BorderLayout.SOUTH);

		// Until we have demo time information to display get rid of these.
		demoTimeRemainingPanel.setVisible(false);
		demoReplaysRemainingPanel.setVisible(false);
		demoUnitsRemainingPanel.setVisible(false);

		// Until we have a buy button URL just get rid of it.
		buyButton.setVisible(false);

		// Make sure we're large enough to fit the menu items.  The width is small so
		// that we're a little less obtrusive.
		setPreferredSize(new Dimension(188, getPreferredSize().height));
	}

	/**
	 * Set the loading flag.  This flag determines whether the catalog button should
	 * cancel the application or return to the catalog.
	 */
	public void setLoading(boolean isLoading) {
		this.loading = isLoading;
	}

	/**
	 * Set the version field from the given properties, or from the package
	 * implementation version if there are none.
	 */
	public void configureFields(Properties props) {
		if (props != null) {
			versionTextField.setText(" " + props.getProperty("MIDlet-Version") + ' ');
		} else {
			versionTextField.setText(' ' + getClass().getPackage().getImplementationVersion() + ' ');
		}
	}

	/**
	 * Set a small branding image to be shown above the application description.
	 */
	public void setMidletInfoImageURL(String urlString) {

		// The identity test covers the case where both are null. A repeated call with the same URL
		// returns without touching the layout.
		if ((midletInfoImageURL == urlString)
		        || ((midletInfoImageURL != null) && (midletInfoImageURL.equals(urlString)))) {
			return;
		}

		midletInfoImageURL = urlString;

		if (midletInfoImageURL != null) {
			if (midletInfoImagePanel == null) {
				midletInfoImagePanel = new ImagePanel();
				midletInfoImagePanel.setTiled(false);
			}

			midletInfoImagePanel.setImagePath(midletInfoImageURL);
			// The image panel and midletInfoPanel share the NORTH slot, so the info panel is
			// removed before the image takes its place.
			if ((midletInfoImagePanel.getParent() != mainPanel)) {
				mainPanel.remove(midletInfoPanel);
				mainPanel.add(midletInfoImagePanel, BorderLayout.NORTH);
			}

		} else {

			// This branch is only reached after an image URL was set, since null after null
			// returns early above. So midletInfoImagePanel exists here.
			mainPanel.remove(midletInfoImagePanel);
			mainPanel.add(midletInfoPanel, BorderLayout.NORTH);

		}

		mainPanel.revalidate();
		mainPanel.repaint();
	}

	/**
	 * Set additional application link information, including description
	 * and link URL.  This information will be shown at the bottom of the sidebar.
	 */
	public void setMoreAppsInfo(String linkURL, String linkString, String label) {

		// linkString and label are only read for a real link. In that case both must be non-null,
		// because both are trimmed.
		if (linkURL == null) {

			// Remove both the more apps link and the catalog panel.
			if (moreAppsTextPane.getParent() == linkPanel) {
				linkPanel.remove(moreAppsTextPane);
			}
			if (catalogPanel.getParent() == linkPanel) {
				linkPanel.remove(catalogPanel);
			}

			// Nothing is showing.
			return;
		}

		// If we really just are trying to get more applications, then remove application link panel and show the catalog panel.
		if (linkURL.equals(GET_MORE_APPS_URL)) {

			// Clear link panel and put catalog link there.
			if (moreAppsTextPane.getParent() == linkPanel) {
				linkPanel.remove(moreAppsTextPane);
			}
			// BorderLayout keeps only the last component added to a region, but the older one
			// stays a child. That is why the other SOUTH occupant is removed before one is added.
			if (catalogPanel.getParent() != linkPanel) {
				linkPanel.add(catalogPanel, BorderLayout.SOUTH);
			}
			catalogButton.setFocusable(false);
			return;
		}

		// If we're showing the catalog panel, remove it.
		if (catalogPanel.getParent() == linkPanel) {
			linkPanel.remove(catalogPanel);
		}

		// If we're not showing the more apps panel, add it back in.
		if (moreAppsTextPane.getParent() != linkPanel) {
			linkPanel.add(moreAppsTextPane, BorderLayout.SOUTH);
		}

		// Assemble the label for this item (really a buy button label).
		linkString = linkString.trim();
		label = label.trim();
		// For example, label "Games" and link text "Shop" give: <b>Games</b><br>&nbsp;<a
		// href="...">Shop</a>.
		moreAppsTextPane.setText(MORE_INFO_START_TAG + label + MORE_INFO_PRE_TAG + linkURL + MORE_INFO_MID_TAG
		        + linkString + MORE_INFO_POST_TAG);
	}

	/**
	 * Set the URL that will provide additional information about the
	 * MIDlet. It is defined by the MIDlet-Info-URL property in a
	 * JAD file, and it is passed with an optional label string
	 * that identifies what the link is.  If aMoreInfoLabelString is
	 * null, then this method will use a default link label.
	 */
	public void setMoreInfoURL(String aURLString, String aMoreInfoLabelString) {
		// This is cleared first so that every early return below leaves it null. The buy button's
		// "More Info" path sends this value on.
		moreInfoURL = null;
		if (aURLString == null) {
			moreInfo.setText("");
			moreInfo.setVisible(false);
			// While the pane is hidden the gap drops to 0, so the demo and link panels sit closer
			// together. The gap goes back to 5 px when a link shows.
			bottomPanelBorderLayout.setVgap(0);
			return;
		}

		String urlString = aURLString.trim();
		if (urlString.equals("")) {
			moreInfo.setText("");
			moreInfo.setVisible(false);
			bottomPanelBorderLayout.setVgap(0);
			return;
		}

		// Verify that we have a valid url.  It must contain at least a protocol.
		try {
			moreInfoURL = new URL(urlString);
		} catch (MalformedURLException exception) {
			System.err.println("Error: The MIDlet-Info-URL property is not a valid URL: " + urlString);
			moreInfo.setText("");
			moreInfo.setVisible(false);
			bottomPanelBorderLayout.setVgap(0);
			return;
		}

		// If we came here, we probably have a valid URL string.  
		String moreInfoLabel = MORE_INFO_DEFAULT_MSG;
		if ((aMoreInfoLabelString != null) && !aMoreInfoLabelString.trim().equals("")) {
			moreInfoLabel = aMoreInfoLabelString;
		}
		moreInfo.setText(MORE_INFO_START_TAG + moreInfoLabel + MORE_INFO_PRE_TAG + ensureProtocol(urlString)
		        + MORE_INFO_MID_TAG + stripHTTP(urlString) + MORE_INFO_POST_TAG);
		bottomPanelBorderLayout.setVgap(5);
		moreInfo.setVisible(true);
	}

	public static String ensureProtocol(String aURLString) {

		int colonIndex = aURLString.indexOf(':');
		if (colonIndex > 0) {

			// We have a protocol.  
			return aURLString;

		} else if (colonIndex == 0) {

			// We have a missing protocol.  Append http to it.
			return "http" + aURLString;

		} else {

			// We have no protocol. Prepend "http://"
			return "http://" + aURLString;
		}
	}

	public static String stripHTTP(String aURLString) {

		// We need to strip whatever protocol this is from the URL string.  We do not
		// want to display the protocol or the resource in the URL.
		int colonIndex = aURLString.indexOf(':');
		if (colonIndex < 0) {

			// No protocol specified.  Just use what we have.
			return aURLString;
		}

		String protocol = aURLString.substring(0, colonIndex);
		if (!"http".equalsIgnoreCase(protocol)) {

			// Not an http protocol, so return the url string as it is.
			return aURLString;
		}

		// If we have an http url string, then we need to trim off everything
		// up to and including the end slashes for the domain.  This
		// input:
		//    http://www.vendor.example/productName
		// will now be
		//    www.vendor.example
		String resource = aURLString.substring(colonIndex + 1);
		while (resource.startsWith("/")) {
			resource = resource.substring(1, resource.length());
		}

		// Now trim off any resources following a host domain.
		int slashIndex = resource.indexOf('/');
		if (slashIndex != -1) {
			resource = resource.substring(0, slashIndex);
		}

		// Return whatever we ended up with.
		return resource;
	}

	/**
	 * Handler for catalog and buy buttons.
	 */
	public void actionPerformed(ActionEvent event) {
		// If this is the Buy button then handle it here.
		if (event.getSource() == buyButton) {
			// This compares the button's current text with the literal "More Info", not with a
			// resource string.
			if ("More Info".equals(buyButton.getText())) {

				// We do this so that it will also ping.
				hyperlinkUpdate(new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, moreInfoURL));
			} else {

				// We came to this point because the user clicked the buy button.
				controller.getPurchaseHandler().purchase();
			}

		} else if (event.getSource() == catalogButton) {
			// If this is the Catalog button then handle it here.
			if (loading) {
				// While loading, the catalog button cancels the launch. Otherwise it returns to
				// the catalog.
				controller.cancelApp();
			} else {
				controller.resetApp();
			}
		}
	}

	/**
	 * Only ACTIVATED events do anything; entered and exited events from hovering are ignored.
	 */
	public void hyperlinkUpdate(HyperlinkEvent e) {
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {

			// If this is the link on the "more apps" panel, but we don't want
			// clicks there, then we don't do anything.
			if ((e.getSource() == moreAppsTextPane) && "true".equalsIgnoreCase(System.getProperty(IGNORE_CLICK))) {
				// The property is read on every click, so setting it at runtime takes effect
				// without rebuilding the panel.
				return;
			}

			// We got a hyperlink event, so the user clicked on an active hyperlink.
			String urlString = e.getURL().toString();

			// If this is in the catalog, then launch catalog, otherwise, go to the web site.
			if (GET_MORE_APPS_URL.equals(urlString)) {

				// Ask the controller to go to the catalog.  
				controller.resetApp();

			} else {
				// If this is the link on the application info panel, use informational pings.
				if (e.getSource() == moreInfo) {
					// The ping records which pane the link came from before the browser opens.
					NetworkUtility.ping(NetworkUtility.EXTERNAL_LINK_TYPE, NetworkUtility.MORE_INFO_SUBTYPE, e.getURL().toString());
				} else {
					NetworkUtility.ping(NetworkUtility.EXTERNAL_LINK_TYPE, NetworkUtility.SIDEBAR_DESCRIPTION_SUBTYPE, e.getURL().toString());
				}

				// Launch the default browser with the provided URL.
				launchBrowser(e.getURL().toString(), this);
			}
		}
	}

	/**
	 * Launch the default browser with the provided URL.
	 */
	protected static final void launchBrowser(String aURLString, JComponent aComponent) {

		// Any failure ends in an error dialog parented to the component's window rather than
		// propagating.
		try {

			BrowserLauncher.openURL(aURLString);

		} catch (Throwable t) {

			t.printStackTrace();
			JOptionPane.showMessageDialog(aComponent.getTopLevelAncestor(), "Could not open web browser", "Error",
			        JOptionPane.ERROR_MESSAGE);

		}
	}

	/**
	 * Makes a text component look and act like a JLabel: no focus, no editing, no background, no
	 * border, and label colors and font.
	 */
	private static void fieldToLabel(JTextComponent aTextField) {

		// Some platforms don't show uneditable text fields in their default colors.
		// In order to be consistant, we get the label colors and put them here.
		aTextField.setFocusable(false);
		aTextField.setEditable(false);
		aTextField.setOpaque(false);
		aTextField.setBorder(null);
		LookAndFeel.installColorsAndFont(aTextField, "Label.background", "Label.foreground", "Label.font");
	}

	public void glowBuyButton() {
		// Glowing is skipped while the buy button is hidden.
		if (buyButton.isVisible()) {
			linkPanel.glow();
		}
	}

	/**
	 * Paint a rounded sidebar background with a gray outline.
	 */
	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		// Fill the rounded background, then draw its gray outline.
		int arcSize = 16;

		// The insets are 16+4 on the left, top and bottom and 0+4 on the right. Backing off 4 on
		// each side lets the fill cover the inner 4 px padding, and the fill's right edge lands
		// exactly on getWidth().
		Insets insets = getInsets();
		g.setColor(Controller.SIDEBAR_COLOR);
		g.fillRoundRect(insets.left - 4, insets.top - 4, getWidth() - insets.left - insets.right + 8, getHeight()
		        - insets.top - insets.bottom + 8, arcSize, arcSize);

		Graphics2D g2d = (Graphics2D) g;
		Object originalHint = g2d
		        .getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		        RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.gray);
		// drawRoundRect covers one pixel more than its width. Using +7 instead of +8 puts the
		// right stroke on column getWidth() - 1, the last visible one.
		g.drawRoundRect(insets.left - 4, insets.top - 4, getWidth() - insets.left - insets.right + 7, getHeight()
		        - insets.top - insets.bottom + 8, arcSize, arcSize);
		// The Graphics is shared with the painting that follows, so the antialiasing hint is
		// restored.
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, originalHint);
	}

	/**
	 * This class recognizes the click on an ImagePanel as 
	 * a click on a link to external information (most likely the web).
	 */
	public static class ClickableImagePanel extends ImagePanel implements MouseListener {

		private Controller controller;
		private String urlString;
		private boolean clicked;
		private boolean mouseOver;

		/**
		 * A string of "aboutApp" opens the controller's about screen. Any other value is treated
		 * as a URL for the browser.
		 */
		public ClickableImagePanel(Image inImage, String aURLString, Controller aController) {
			super(inImage);
			controller = aController;
			clicked = false;
			mouseOver = false;
			urlString = aURLString;
			addMouseListener(this);
		}

		public void mouseClicked(MouseEvent event) {
		}

		/**
		 * Repaints only while the mouse is pressed, because the pressed offset depends on both
		 * flags.
		 */
		public void mouseEntered(MouseEvent event) {

			// Just update state.  Don't analyze it.
			mouseOver = true;

			// Reset border state.
			if (clicked) {
				repaint();
			}
		}

		public void mouseExited(MouseEvent event) {

			// JUst update state.  Don't analyze it.
			mouseOver = false;

			// Reset border state.
			if (clicked) {
				repaint();
			}
		}

		public void mousePressed(MouseEvent event) {

			clicked = true;
			repaint();
		}

		public void mouseReleased(MouseEvent event) {

			clicked = false;
			repaint();

			// Acting on release only when the pointer is still over the image lets the user cancel
			// by dragging off first.
			if (mouseOver) {
				if ("aboutApp".equals(urlString)) {
					controller.aboutApp();
				} else {
					launchBrowser(urlString, this);
				}
			}
		}

		protected void drawOurImage(Graphics g, Image image, int x, int y, int imageWidth, int imageHeight,
		        Color bgColor) {

			if (clicked && mouseOver) {

				// Offset the image to represent the button down position, so
				// it will look different from mouse over.
				super.drawOurImage(g, image, x + 2, y + 2, imageWidth, imageHeight, bgColor);

			} else {

				super.drawOurImage(g, image, x, y, imageWidth, imageHeight, bgColor);
			}
		}
	}

	/**
	 * An instance of this class is a button that will flash
	 * an amber glow around itself.
	 */
	public static class GlowButton extends JButton implements ActionListener {
		/**
		 * Each 50 ms tick changes alpha by 0.05. One rise to 0.5 and back takes about 20 ticks,
		 * about 1 s, so two pulses end the glow after about 2 s.
		 */
		private static final int REPAINT_INTERVAL = 50;
		private static final float ALPHA_INTERVAL = 0.05f;
		private static final float MAX_ALPHA_VALUE = 0.50f;
		private static final int MAX_PULSE_COUNT = 2;

		private static final int IMAGE_MARGIN_SIZE = 4;
		private static final int IMAGE_FADE_STEPS = 5;

		private Image glowImage;
		private Timer timer;
		private float alphaValue;
		private boolean pulsingUp;
		private int pulseCount;

		private final SidebarPanel owner;

		public GlowButton(SidebarPanel owner) {
			this.owner = owner;
			glowImage = null;
			timer = null;
			alphaValue = 0.0f;
		}

		public GlowButton(SidebarPanel owner, String aLabel) {
			super(aLabel);
			this.owner = owner;
			glowImage = null;
			timer = null;
			alphaValue = 0.0f;
		}

		/**
		 * The glow image is built once, from the button size at the first call, and is reused
		 * after any resize. The button must already be laid out wider and taller than 8 px,
		 * because createCompatibleImage rejects a zero or negative size.
		 */
		public void glow() {
			if (glowImage == null) {
				glowImage = createGlowImage();
			}
			if (timer == null) {
				timer = new Timer(REPAINT_INTERVAL, this);
				timer.setRepeats(true);
				timer.setInitialDelay(10);
			}
			// Restarting resets the direction and pulse count but keeps the current alpha. A call
			// in mid-pulse carries on from the present brightness.
			pulsingUp = true;
			pulseCount = 0;
			timer.start();
		}

		public void actionPerformed(ActionEvent event) {
			if (pulsingUp) {
				alphaValue += ALPHA_INTERVAL;
				if (alphaValue >= MAX_ALPHA_VALUE) {
					pulsingUp = false;
				}
			} else {
				alphaValue -= ALPHA_INTERVAL;
				// Repeated float steps of 0.05 can land slightly below zero. paint only draws
				// while alpha is above zero.
				if (alphaValue <= 0.0f) {
					pulsingUp = true;
					pulseCount++;
					if (pulseCount >= MAX_PULSE_COUNT) {
						alphaValue = 0.0f;
						timer.stop();
					}
				}
			}
			repaint();
		}

		private Image createGlowImage() {

			// Create all the possible RGBA values.  The last element is the darkest.
			int w = getWidth() - (IMAGE_MARGIN_SIZE * 2);
			int h = getHeight() - (IMAGE_MARGIN_SIZE * 2);

			// Fully transparent pixel value.
			int noColor = 0xFFFFFF;

			// Our starting orange color.
			int a = 0xFF;
			int r = 0xF1;
			int g = 0x8E;
			int b = 0x00;

			// The factor that each successive step will use to fade toward a lighter color.
			float stepSize = 1.0f / IMAGE_FADE_STEPS;

			// Build the color array.
			int[] colors = new int[IMAGE_FADE_STEPS];
			for (int i = 0; i < IMAGE_FADE_STEPS; i++) {
				// stepSize is 0.2. i = 0 gives colors[4] = 0xFFF18E00, the starting orange. i = 4
				// moves green and blue 80% toward red: 0x8E + 79 = 0xDD and 0x00 + 192 = 0xC0,
				// giving colors[0] = 0xFFF1DDC0. So index 0, the outer edge, is the palest.
				colors[IMAGE_FADE_STEPS - 1 - i] = (a << 24) + (r << 16) + ((int) (g + ((r - g) * stepSize * i)) << 8)
				        + (int) (b + ((r - b) * stepSize * i));
			}

			// Build an image the size of the button less a margin all the way around.
			BufferedImage image = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
			        .getDefaultConfiguration().createCompatibleImage(w, h, Transparency.TRANSLUCENT);

			// Fill each pixel in the image with its orange color.   
			for (int y = 0; y < h; y++) {

				for (int x = 0; x < w; x++) {

					// Distance from the nearest vertical and horizontal edge.
					int xLoc = (x < IMAGE_FADE_STEPS) ? x : (w - x - 1);
					// For pixels away from the edges these values are distances to the far edge
					// and can exceed the fade steps. Such pixels take the darkest color.
					int yLoc = (y < IMAGE_FADE_STEPS) ? y : (h - y - 1);

					// Adjust so that the margins are introduced more smoothly
					// than just cutting off the edge with a sharp line.
					int index;
					// Diagonal pixels step one color outward, which rounds the corners. (0,0) gets
					// index -1 and stays transparent, since noColor has a zero alpha byte. (1,1)
					// gets colors[0], and so does (0,3).
					if (xLoc == yLoc) {
						index = xLoc - 1;
					} else {
						index = Math.min(xLoc, yLoc);
					}

					// See what the index finally turned out to be.
					if (index < 0) {

						// No color at all.  So this pixel is outside the image.
						image.setRGB(x, y, noColor);

					} else if (index < (IMAGE_FADE_STEPS)) {

						// Set the pixel color.
						image.setRGB(x, y, colors[index]);

					} else {

						// This pixel is beyond the fading part of the image.  The last fade color is used.
						image.setRGB(x, y, colors[(IMAGE_FADE_STEPS - 1)]);
					}
				}
			}

			return image;
		}

		public void paint(Graphics g) {

			super.paint(g);

			// The glow is drawn after super.paint so it sits over the button face. It is offset 4
			// px to centre the image, which is 8 px smaller than the button.
			if ((alphaValue > 0) && (glowImage != null)) {
				Graphics2D g2d = (Graphics2D) g;
				Composite originalComposite = g2d.getComposite();
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alphaValue));
				g2d.drawImage(glowImage, IMAGE_MARGIN_SIZE, IMAGE_MARGIN_SIZE, null);
				g2d.setComposite(originalComposite);
			}
		}
	}

	/**
	 * A panel that pulses an amber glow around one of its components.
	 */
	public static class GlowPanel extends JPanel implements ActionListener {
		/**
		 * Alpha rises 0.05 per 50 ms up to 0.75, which is 15 ticks each way. One pulse takes about
		 * 1.5 s and two take about 3 s.
		 */
		private static final int REPAINT_INTERVAL = 50;
		private static final float ALPHA_INTERVAL = 0.05f;
		private static final float MAX_ALPHA_VALUE = 0.75f;
		private static final int MAX_PULSE_COUNT = 2;

		private static final int IMAGE_VERT_MARGIN_SIZE = 4;
		private static final int IMAGE_HORZ_MARGIN_SIZE = 6;

		private static final int IMAGE_FADE_STEPS = 6;

		private Component component;
		private Image glowImage;
		private Timer timer;
		private float alphaValue;
		private boolean pulsingUp;
		private int pulseCount;

		private final SidebarPanel owner;

		public GlowPanel(SidebarPanel owner, LayoutManager aLayoutManager, Component aComponent) {
			super(aLayoutManager);
			this.owner = owner;
			glowImage = null;
			timer = null;
			alphaValue = 0.0f;
			component = aComponent;
		}

		/**
		 * The glow image is built once, from the component's size at the first call, and reused
		 * afterwards.
		 */
		public void glow() {
			if (glowImage == null) {
				glowImage = createGlowImage();
			}
			if (timer == null) {
				timer = new Timer(REPAINT_INTERVAL, this);
				timer.setRepeats(true);
				timer.setInitialDelay(10);
			}
			pulsingUp = true;
			pulseCount = 0;
			timer.start();
		}

		private Image createGlowImage() {

			// Create all the possible RGBA values.  The last element is the darkest.
			int w = component.getWidth() + (IMAGE_HORZ_MARGIN_SIZE * 2);
			// The image is 12 px wider and 8 px taller than the component. For example, a 100x24
			// button gives 112x32, and paint places it 6 px left of and 4 px above the button.
			int h = component.getHeight() + (IMAGE_VERT_MARGIN_SIZE * 2);

			// Fully transparent pixel value.
			int noColor = 0xFFFFFF;

			// Our starting orange color.
			int a = 0xFF;
			int r = 0xF1;
			int g = 0x8E;
			int b = 0x00;

			// Build the color array.
			int[] colors = new int[IMAGE_FADE_STEPS];
			float stepSize = 1.0f / IMAGE_FADE_STEPS;
			for (int i = 0; i < IMAGE_FADE_STEPS; i++) {
				// stepSize is 1/6. colors[5] is the starting orange. The palest, colors[0], has
				// green 0x8E + 82 = 0xE0 and blue 0xC8.
				colors[IMAGE_FADE_STEPS - 1 - i] = (a << 24) + (r << 16) + ((int) (g + ((r - g) * stepSize * i)) << 8)
				        + (int) (b + ((r - b) * stepSize * i));
			}

			// Build an image the same size as the component with a space for the margin all the way around the image.
			BufferedImage image = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
			        .getDefaultConfiguration().createCompatibleImage(w, h, Transparency.TRANSLUCENT);

			// Fill each pixel in the image with its orange color.  
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Pixels more than one pixel inside the margin stay transparent, so only a
					// ring is painted. It covers columns 0 to 7 and w-7 to w-1, and rows 0 to 5
					// and h-5 to h-1, overlapping the button's edge by 2 px.
					if ((x > IMAGE_HORZ_MARGIN_SIZE + 1) && (x < (w - IMAGE_HORZ_MARGIN_SIZE - 1))
					        && (y > IMAGE_VERT_MARGIN_SIZE + 1) && (y < (h - IMAGE_VERT_MARGIN_SIZE - 1))) {

						// Just make this noColor if it is on the button object.
						image.setRGB(x, y, noColor);

					} else {

						// Distance from the nearest vertical and horizontal edge.
						int xLoc = (x < (w / 2)) ? x : (w - x - 1);
						int yLoc = (y < (h / 2)) ? y : (h - y - 1);

						// Bias corners toward fading verticly just a little.
						int index;
						// These offsets trim the corners into a curve. (0,0) gives -2 and (1,0)
						// gives -2, both transparent. Along a side, away from the corners, min
						// picks the distance to the nearer edge.
						int xyDif = xLoc - yLoc;
						if (xyDif == 0) {
							index = xLoc - 2;
						} else if (xyDif == 1) {
							index = yLoc - 2;
						} else if ((xyDif == -1) || (xyDif == -2)) {
							index = xLoc - 2;
						} else if ((xyDif == 2) || (xyDif == 3)) {
							index = yLoc - 1;
						} else if ((xyDif == -3) || (xyDif == -4) || (xyDif == -5)) {
							index = xLoc - 1;
						} else {
							index = Math.min(xLoc, yLoc);
						}
						if (index < 0) {

							// This pixel is outside the image.  No color.
							image.setRGB(x, y, noColor);

						} else if (index < (IMAGE_FADE_STEPS)) {

							// Set this pixel to its fade color.
							image.setRGB(x, y, colors[index]);

						} else {

							// This pixel is beyond the fading part of the image.  The last fade color is used.
							image.setRGB(x, y, colors[(IMAGE_FADE_STEPS - 1)]);
						}
					}
				}
			}

			return image;
		}

		public void actionPerformed(ActionEvent event) {
			// Hiding the buy button mid-glow stops the timer and clears alpha.
			if (!component.isVisible()) {
				alphaValue = 0.0f;
				timer.stop();
			} else if (pulsingUp) {
				alphaValue += ALPHA_INTERVAL;
				if (alphaValue >= MAX_ALPHA_VALUE) {
					pulsingUp = false;
				}
			} else {
				alphaValue -= ALPHA_INTERVAL;
				if (alphaValue <= 0.0f) {
					pulsingUp = true;
					pulseCount++;
					if (pulseCount >= MAX_PULSE_COUNT) {
						alphaValue = 0.0f;
						timer.stop();
					}
				}
			}
			repaint();
		}

		public void paint(Graphics g) {

			super.paint(g);

			if ((alphaValue > 0) && (glowImage != null)) {

				// The component's location is relative to its own parent, buyPanel, so it is
				// converted into this panel's coordinates before the margins are subtracted.
				Point loc = SwingUtilities.convertPoint(component.getParent(), component.getLocation(), this);
				int x = (loc.x - IMAGE_HORZ_MARGIN_SIZE);
				int y = (loc.y - IMAGE_VERT_MARGIN_SIZE);

				Graphics2D g2d = (Graphics2D) g;
				Composite originalComposite = g2d.getComposite();
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alphaValue));

				g2d.drawImage(glowImage, x, y, null);
				g2d.setComposite(originalComposite);
			}
		}
	}
}

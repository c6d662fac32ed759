package com.renverel.adapter.skin;

import com.renverel.adapter.BrowserLauncher;
import com.renverel.adapter.CanvasActionEvent;
import com.renverel.adapter.CanvasAdapter;
import com.renverel.adapter.Controller;
import com.renverel.adapter.KeyController;
import com.renverel.adapter.KeyGeneratorListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

import javax.microedition.lcdui.Adapter;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Turns the skinned control image into input. Each marker color in the image is a button, web
 * link, hyperlink, dynamic image, HTML page or placement region. Mouse presses over them become
 * Canvas key calls or AWT key events, shown with overlay highlights, and real key presses light
 * the matching button. Also runs the keypad sparkle animation and the purchase panel.
 */
public class SkinController
    implements ActionListener, KeyGeneratorListener
{

    // Key = Color in screen image file, Value = Java virtual key constant
    private static final Map virtualKeyMap = new HashMap();

    /**
     * Reverse of virtualKeyMap, from virtual key code to control color. Used to highlight a button
     * when a real key is pressed.
     */
    private static final Map controlFromVirtualKeyMap = new HashMap();

    // Key = Color in screen image file, Value = Canvas action constant
    private static final Map canvasActionMap = new HashMap();

    /**
     * Reverse of canvasActionMap, keyed by game action for the arrows and by key code otherwise.
     */
    private static final Map controlFromCanvasActionMap = new HashMap();

    /**
     * Colors that act when clicked; each instance starts from a copy.
     */
    private static final Set defaultActionColors = new HashSet();

    private Set actionColors;

    /**
     * Colors whose pixels only give a bounding box for placing a component.
     */
    private static final Set componentPlacementColors = new HashSet();

    private static final List sparkleButtonList = new ArrayList(12);

    // Rim colors

    /** 20, 20, 20 */
    public static final Color SCREEN = new Color(20, 20, 20);

    /** 25, 25, 25 */
    public static final Color MIDLET_NAME = new Color(25, 25, 25);

    /** 30, 30, 30 */
    public static final Color MIDLET_VERSION = new Color(30, 30, 30);

    /** 35, 35, 35 */
    public static final Color MIDLET_VENDOR = new Color(35, 35, 35);

    /** 40, 40, 40 */
    public static final Color MIDLET_DESCRIPTION = new Color(40, 40, 40);

    /** 45, 45, 45 */
    public static final Color MIDLET_INFO_URL = new Color(45, 45, 45);

    // Button colors
    /** 60, 60, 60 */
    public static final Color SOFTKEY_1 = new Color(60, 60, 60);

    /** 65, 65, 65 */
    public static final Color SOFTKEY_2 = new Color(65, 65, 65);

    /** 70, 70, 70 */
    public static final Color NUMPAD_0 = new Color(70, 70, 70);

    /** 75, 75, 75 */
    public static final Color NUMPAD_1 = new Color(75, 75, 75);

    /** 80, 80, 80 */
    public static final Color NUMPAD_2 = new Color(80, 80, 80);

    /** 85, 85, 85 */
    public static final Color NUMPAD_3 = new Color(85, 85, 85);

    /** 90, 90, 90 */
    public static final Color NUMPAD_4 = new Color(90, 90, 90);

    /** 95, 95, 95 */
    public static final Color NUMPAD_5 = new Color(95, 95, 95);

    /** 100, 100, 100 */
    public static final Color NUMPAD_6 = new Color(100, 100, 100);

    /** 105, 105, 105 */
    public static final Color NUMPAD_7 = new Color(105, 105, 105);

    /** 110, 110, 110 */
    public static final Color NUMPAD_8 = new Color(110, 110, 110);

    /** 115, 115, 115 */
    public static final Color NUMPAD_9 = new Color(115, 115, 115);

    /** 120, 120, 120 */
    public static final Color NUMPAD_STAR = new Color(120, 120, 120);

    /** 125, 125, 125 */
    public static final Color NUMPAD_POUND = new Color(125, 125, 125);

    /** 130, 130, 130 */
    public static final Color ARROW_UP = new Color(130, 130, 130);

    /** 135, 135, 135 */
    public static final Color ARROW_DOWN = new Color(135, 135, 135);

    /** 140, 140, 140 */
    public static final Color ARROW_LEFT = new Color(140, 140, 140);

    /** 145, 145, 145 */
    public static final Color ARROW_RIGHT = new Color(145, 145, 145);

    /** 150, 150, 150 */
    public static final Color ARROW_ENTER = new Color(150, 150, 150);

    // Misc button colors
    /** 160, 160, 160 */
    public static final Color SOFTKEY_3 = new Color(160, 160, 160);

    /** 165, 165, 165 */
    public static final Color SEND = new Color(165, 165, 165);

    /** 170, 170, 170 */
    public static final Color END = new Color(170, 170, 170);

    /** 175, 175, 175 */
    public static final Color BUY_LINK = new Color(175, 175, 175);

    /** 180, 180, 180 */
    public static final Color DEMO_INFO = new Color(180, 180, 180);

    /** 185, 185, 185 */
    public static final Color CATALOG_LINK = new Color(185, 185, 185);

    /** 190, 190, 190 */
    public static final Color MPP_LINK = new Color(190, 190, 190);

    /** 195, 195, 195 */
    public static final Color JAVA_LINK = new Color(195, 195, 195);

    // Automatically reserved colors (red and blue used for overlay image placement)
    /** 200, 200, 200 */
    public static final Color DYNAMIC_PAGE = new Color(200, 200, 200);

    /** 205, 205, 0 */
    public static final Color DYNAMIC_IMAGE = new Color(205, 205, 0);

    /** 215, 215, 0 */
    public static final Color HTML_PAGE = new Color(215, 215, 0);

    /** 220, 220, 220 */
    public static final Color MISC_BUTTON_1 = new Color(220, 220, 220);

    /** 225, 225, 225 */
    public static final Color MISC_BUTTON_2 = new Color(225, 225, 225);

    /** 230, 230, 230 */
    public static final Color MISC_BUTTON_3 = new Color(230, 230, 230);

    /** 235, 235, 235 */
    public static final Color MISC_BUTTON_4 = new Color(235, 235, 235);

    // Automatically reserved colors for states
    // Hyperlink
    /** 240, 240, 0 */
    public static final Color HYPERLINK = new Color(240, 240, 0);

    public static final String MPP_SKIN_FONT = "MPP-Skin-Font";

    public static final String MPP_SKIN_HYPERLINK = "MPP-Skin-Hyperlink-";

    public static final String MPP_SKIN_HYPERLINK_MOUSEOVER_HIGHLIGHT = "MPP-Skin-Hyperlink-Mouseover-Hightlight";

    public static final String MPP_SKIN_DYNAMIC_IMAGE = "MPP-Skin-Dynamic-Image-";

    public static final String MPP_SKIN_HTML_PAGE = "MPP-Skin-HTML-Page-";

    static final String SKIN_FONT = "font";

    static final String SKIN_FONT_COLOR = "fontColor";

    /**
     * 100 * 60 * 1000 = 6,000,000 ms, i.e. 100 minutes.
     */
    static final Integer DYNAMIC_IMAGE_DEFAULT_REFRESH_RATE = new Integer(100 * 60 * 1000);

    static final String DYNAMIC_IMAGE_SOURCE = "dynamicImageSource";

    static final String DYNAMIC_IMAGE_DESTINATION = "dynamicImageDestination";

    static final String DYNAMIC_IMAGE_REFRESH_RATE = "dynamicImageRefreshRate";

    static final Integer HTML_PAGE_DEFAULT_REFRESH_RATE = new Integer(100 * 60 * 1000);

    static final String HTML_PAGE_SOURCE = "htmlPageSource";

    static final String HTML_PAGE_REFRESH_RATE = "htmlPageRefreshRate";

    /**
     * Fully transparent white.
     */
    public static final int TRANSPARENT_COLOR = 0x00FFFFFF;

    /**
     * Alpha / Transparency set to show image when mouse hovers.
     */
    public static final int HOVER_COLOR = 0x77FFFFFF;

    /**
     * Alpha / Transparency set to show image when mouse presses.
     */
    public static final int CLICK_COLOR = 0x44000000;

    public static final int COMMAND_HEIGHT = 10;

    // Key = action color on skinned control image, Value = virtual key constant value
    private Map customVirtualKeyMap;

    /**
     * Reverse of customVirtualKeyMap. Stays null unless a custom color with green above 0 is
     * found.
     */
    private Map customControlFromVirtualKeyMap;

    // Key = action color on skinned control image, Value = Canvas action constant value
    private Map customCanvasActionMap;

    /**
     * Custom key colors found in the image (blue 0), kept apart from actionColors.
     */
    private Set customActionColors;

    static {
        // Numpad virtual keys
        virtualKeyMap.put(NUMPAD_0, new Integer(KeyEvent.VK_NUMPAD0));
        virtualKeyMap.put(NUMPAD_1, new Integer(KeyEvent.VK_NUMPAD1));
        virtualKeyMap.put(NUMPAD_2, new Integer(KeyEvent.VK_NUMPAD2));
        virtualKeyMap.put(NUMPAD_3, new Integer(KeyEvent.VK_NUMPAD3));
        virtualKeyMap.put(NUMPAD_4, new Integer(KeyEvent.VK_NUMPAD4));
        virtualKeyMap.put(NUMPAD_5, new Integer(KeyEvent.VK_NUMPAD5));
        virtualKeyMap.put(NUMPAD_6, new Integer(KeyEvent.VK_NUMPAD6));
        virtualKeyMap.put(NUMPAD_7, new Integer(KeyEvent.VK_NUMPAD7));
        virtualKeyMap.put(NUMPAD_8, new Integer(KeyEvent.VK_NUMPAD8));
        virtualKeyMap.put(NUMPAD_9, new Integer(KeyEvent.VK_NUMPAD9));
        virtualKeyMap.put(NUMPAD_STAR, new Integer(KeyEvent.VK_MULTIPLY));
        // In the virtual key path the pound button is sent as the minus key.
        virtualKeyMap.put(NUMPAD_POUND, new Integer(KeyEvent.VK_MINUS));
        
        // Cursor arrow virtual keys
        virtualKeyMap.put(ARROW_UP, new Integer(KeyEvent.VK_UP));
        virtualKeyMap.put(ARROW_DOWN, new Integer(KeyEvent.VK_DOWN));
        virtualKeyMap.put(ARROW_LEFT, new Integer(KeyEvent.VK_LEFT));
        virtualKeyMap.put(ARROW_RIGHT, new Integer(KeyEvent.VK_RIGHT));
        virtualKeyMap.put(ARROW_ENTER, new Integer(KeyEvent.VK_ENTER));
    }

    static {
        // Menu soft keys
        canvasActionMap.put(SOFTKEY_1, new Integer(-6));
        canvasActionMap.put(SOFTKEY_2, new Integer(-7));
        canvasActionMap.put(SOFTKEY_3, new Integer(-5));
    
        // Phone menu buttons
        canvasActionMap.put(SEND, new Integer(-10));
        canvasActionMap.put(END, new Integer(-11));

        // Numpad canvas actions
        canvasActionMap.put(NUMPAD_0, new Integer(KeyEvent.VK_0));
        canvasActionMap.put(NUMPAD_1, new Integer(KeyEvent.VK_1));
        canvasActionMap.put(NUMPAD_2, new Integer(KeyEvent.VK_2));
        canvasActionMap.put(NUMPAD_3, new Integer(KeyEvent.VK_3));
        canvasActionMap.put(NUMPAD_4, new Integer(KeyEvent.VK_4));
        canvasActionMap.put(NUMPAD_5, new Integer(KeyEvent.VK_5));
        canvasActionMap.put(NUMPAD_6, new Integer(KeyEvent.VK_6));
        canvasActionMap.put(NUMPAD_7, new Integer(KeyEvent.VK_7));
        canvasActionMap.put(NUMPAD_8, new Integer(KeyEvent.VK_8));
        canvasActionMap.put(NUMPAD_9, new Integer(KeyEvent.VK_9));
        // VK_0 to VK_9 equal the codes of '0' to '9', the MIDP values of KEY_NUM0 to KEY_NUM9.
        canvasActionMap.put(NUMPAD_STAR, new Integer(Canvas.KEY_STAR));
        canvasActionMap.put(NUMPAD_POUND, new Integer(Canvas.KEY_POUND));
        
        // Cursor arrow canvas actions
        canvasActionMap.put(ARROW_UP, new Integer(KeyEvent.VK_UP));
        canvasActionMap.put(ARROW_DOWN, new Integer(KeyEvent.VK_DOWN));
        canvasActionMap.put(ARROW_LEFT, new Integer(KeyEvent.VK_LEFT));
        canvasActionMap.put(ARROW_RIGHT, new Integer(KeyEvent.VK_RIGHT));
        canvasActionMap.put(ARROW_ENTER, new Integer(KeyEvent.VK_ENTER));

        // Set up default colors recognized on the skinned control image
        defaultActionColors.addAll(canvasActionMap.keySet());
        defaultActionColors.add(MISC_BUTTON_1);
        defaultActionColors.add(MISC_BUTTON_2);
        defaultActionColors.add(MISC_BUTTON_3);
        defaultActionColors.add(MISC_BUTTON_4);
        defaultActionColors.add(CATALOG_LINK);
        defaultActionColors.add(MPP_LINK);
        defaultActionColors.add(JAVA_LINK);
        defaultActionColors.add(BUY_LINK);
        
        componentPlacementColors.add(SCREEN);
        componentPlacementColors.add(MIDLET_NAME);
        componentPlacementColors.add(MIDLET_VERSION);
        componentPlacementColors.add(MIDLET_VENDOR);
        componentPlacementColors.add(MIDLET_DESCRIPTION);
        componentPlacementColors.add(MIDLET_INFO_URL);
        componentPlacementColors.add(DEMO_INFO);
        componentPlacementColors.add(DYNAMIC_PAGE);
    }

    static {
        // Reverse map for later lookups
        Iterator iterator = canvasActionMap.keySet().iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            Object value = canvasActionMap.get(key);
            // Identity comparison works because the keys are the same constant instances put into
            // the map above.
            if (key == ARROW_UP)
                value = new Integer(Canvas.UP);
            else if (key == ARROW_DOWN)
                value = new Integer(Canvas.DOWN);
            else if (key == ARROW_LEFT)
                value = new Integer(Canvas.LEFT);
            else if (key == ARROW_RIGHT)
                value = new Integer(Canvas.RIGHT);
            else if (key == ARROW_ENTER)
                value = new Integer(Canvas.FIRE);
            // The arrows are stored under their Canvas game action instead of the AWT key code,
            // because canvasActionInvoked looks them up by event.getAction(). All other controls
            // are keyed by their key code. Values must stay distinct, since a repeated value keeps
            // only one control.
            controlFromCanvasActionMap.put(value, key);
        }
        
        iterator = virtualKeyMap.keySet().iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            Object value = virtualKeyMap.get(key);
            controlFromVirtualKeyMap.put(value, key);
        }
        
        // Define Sparkle buttons in keypad layout order
        sparkleButtonList.add(NUMPAD_1);
        sparkleButtonList.add(NUMPAD_2);
        sparkleButtonList.add(NUMPAD_3);
        sparkleButtonList.add(NUMPAD_4);
        sparkleButtonList.add(NUMPAD_5);
        sparkleButtonList.add(NUMPAD_6);
        sparkleButtonList.add(NUMPAD_7);
        sparkleButtonList.add(NUMPAD_8);
        sparkleButtonList.add(NUMPAD_9);
        sparkleButtonList.add(NUMPAD_STAR);
        sparkleButtonList.add(NUMPAD_0);
        sparkleButtonList.add(NUMPAD_POUND);
    }

    private Controller controller;

    private SkinnablePanel skinnablePanel;

    private CommandHandler commandHandler;

    private Component currentKeyGenerator;

    // Skinned control image
    private Image controlImage;

    private int[] controlImagePixels; // Data from skinned control image

    // Keys in all maps are colors on the skinned control image
    private Map overlayImagesMap;

    private Map componentPlacementMap;

    private Map imagePlacementMap;

    // Bounding boxes of the HTML pages on the skinned control image
    private Map htmlPagePlacementMap;

    /**
     * Button held with the mouse and the target of key repeats. Null when nothing is held.
     */
    private Color buttonCurrentlyPressed = null;

    /**
     * Held button the pointer was dragged off. It is pressed again if the pointer returns.
     */
    private Color previousButtonStillPressed = null;

    private Timer timer;

    private boolean usingCommands = false;

    private String mppLink;

    private String javaLink;

    private Properties skinProperties;

    private Properties midletSkinProperties;

    private Timer sparkleTimer;

    private int sparklePointer;

    private Timer disableSparkleLaterTimer;

    /**
     * AWT key code of the last custom key pressed, or -1 after a release.
     */
    private int lastKeyCode = -1;

    private boolean keypadEnabled = true;

    /**
     * Constructor
     *
     * @param aSkinnablePanel The skinnable panel into which the images are rendered
     * @param aControlImage   The <code>Image</code> of the soft control panel
     * @param aController     The controller for the MPP Adapter that is notified of key presses
     */
    public SkinController(SkinnablePanel aSkinnablePanel, Image aControlImage, Controller aController) {
        super();
    
        skinnablePanel = aSkinnablePanel;

        controlImage = aControlImage;

        controller = aController;
    
        // Each instance gets its own copy, because createOverlayImages adds hyperlink and dynamic
        // image colors and removes links in kiosk mode. Those changes must not reach the shared
        // static set.
        actionColors = new HashSet(defaultActionColors);
    
        overlayImagesMap = new HashMap();

        componentPlacementMap = new HashMap();

        imagePlacementMap = new HashMap();

        htmlPagePlacementMap = new HashMap();

        customActionColors = new HashSet();
    
        customVirtualKeyMap = new HashMap();
    
        customCanvasActionMap = new HashMap();

        // The image must already be loaded: getWidth and getHeight return -1 while it is still
        // loading.
        int w = controlImage.getWidth(null);

        int h = controlImage.getHeight(null);

        controlImagePixels = new int[w * h];

        try {
            PixelGrabber pixelGrabber = new PixelGrabber(controlImage, 0, 0, w, h, controlImagePixels, 0, w);
        
            pixelGrabber.grabPixels();
            // Now controlImagePixels array contains pixels for the control image
        } catch (InterruptedException ie) {
            System.err.println("Error: Attempted to the image data from the skinned control image, but was interrupted: " + ie.getMessage());
        }

        // Must run after the pixel grab and after actionColors is copied, since it reads the
        // pixels and edits that set.
        createOverlayImages(w, h);

        timer = KeyController.createKeyRepeatTimer(this);

        // Initialize OEM-specific hypertext links
        ResourceBundle resbundle = ResourceBundle.getBundle("PowerPlayer", Locale.getDefault());
        mppLink = resbundle.getString("appWebSite");
        javaLink = resbundle.getString("javaWebSite");

        midletSkinProperties = new Properties();

        skinProperties = new Properties();

        try {
            // Looked up on the classpath as /{resource name}/skin/skin.properties. A missing file
            // is only logged, and the skin then has no properties.
            InputStream stream = this.getClass().getResourceAsStream("/" + aSkinnablePanel.getResourceName() + "/skin/skin.properties");
            if (stream != null) {
                // The bundle reads the whole stream, which is closed at once, read error or not.
                PropertyResourceBundle prBundle;
                try {
                    prBundle = new PropertyResourceBundle(stream);
                } finally {
                    stream.close();
                }

                Enumeration enumeration = prBundle.getKeys();

                while (enumeration.hasMoreElements()) {
                    String key = (String) enumeration.nextElement();
                    String value = prBundle.getString(key);
                    // Keys and values are trimmed before prefix matching, so surrounding spaces in
                    // the file do not matter.
                    key = key.trim();
                    value = value.trim();
                    if (key.startsWith(MPP_SKIN_DYNAMIC_IMAGE)) {
                        skinProperties.putAll(parseDynamicImageProperty(key, value));
                    } else if (key.startsWith(MPP_SKIN_HTML_PAGE)) {
                        skinProperties.putAll(parseHTMLPageProperty(key, value));
                    } else if (key.equals(MPP_SKIN_FONT)) {
                        // A valid font entry is stored under "font" and "fontColor", not under
                        // MPP-Skin-Font.
                        skinProperties.putAll(getFont(key, value));
                    } else if (key.equals(MPP_SKIN_HYPERLINK_MOUSEOVER_HIGHLIGHT)) {
                        skinProperties.put(key, value);
                    } else {
                        // An empty value leaves the key unset, as Properties holds no null.
                        if (value.equals(""))
                            continue;
                        skinProperties.put(key, value);
                    }
                }
            } else {
                System.err.println("INFO: No skin properties file found for resource: " + aSkinnablePanel.getResourceName());
            }
        } catch (IOException ioe) {
            System.err.println("ERROR: Error reading skin properties file: " + aSkinnablePanel.getResourceName() + "/skin/skin.properties");
        }
    }

    /**
     * Enable or disable the keypad functionality.
     *
     * @param enable if true, then keypad is enabled, otherwise disabled.
     */
    public void enableKeypad(boolean enable) {
        keypadEnabled = enable;
    }

    /**
     * Returns a map of the dynamic image placement Java coordinates.
     *
     * @return A map where the values represent the dynamic image placement
     */
    public Map getImagePlacementMap()
    {
        return imagePlacementMap;
    }

    /**
     * Returns a map of the HTML page placement Java coordinates.
     *
     * @return A map where the values represent the HTML page placement
     */
    public Map getHTMLPagePlacementMap()
    {
        return htmlPagePlacementMap;
    }

    /**
     * Return the properties defined in the skin properties.
     *
     * @return The properties defined in the skin properties.
     */
     public Properties getSkinProperties()
    {
        return skinProperties;
    }

    /**
     * Return the properties defined in the MIDlet template.
     *
     * @return The properties defined in the MIDlet template.
     */
    public Properties getMidletSkinProperties()
    {
        return midletSkinProperties;
    }

    /**
     * Key form is MPP-Skin-Dynamic-Image-{n}, and value form is "source, destination, seconds"
     * with the last two optional. This produces dynamicImageSource{n}, dynamicImageDestination{n}
     * and dynamicImageRefreshRate{n}. For example, "a, b, 30" under index 3 gives 30000 under
     * dynamicImageRefreshRate3. A blank value yields an empty map, so the entry is ignored.
     */
    private Map parseDynamicImageProperty(String key, String value) {
        if (value == null)
            return Collections.EMPTY_MAP;
        value = value.trim();
        if (value.equals(""))
            return Collections.EMPTY_MAP;

        int index = 0;

        // Dynamic image keys have the form prefix-{integer} and values {url}[, {destination}[, refresh-rate]].
        // The refresh-rate is given in seconds; if it is missing, DYNAMIC_IMAGE_DEFAULT_REFRESH_RATE milliseconds is used.
        int i = key.lastIndexOf("-");

        // A key ending in a dash, or with no integer after its last dash, is ignored.
        if (i == key.length() - 1)
            return Collections.EMPTY_MAP;

        try {
            index = Integer.parseInt(key.substring(i + 1, key.length()));
        } catch (Exception e) {
            return Collections.EMPTY_MAP;
        }

        Map map = new HashMap(5);
        String source = "";
        String destination = "";
        Integer refreshRate = DYNAMIC_IMAGE_DEFAULT_REFRESH_RATE;

        i = value.indexOf(',');
        if (i >= 0) {
            source = value.substring(0, i).trim();
            value = value.substring(i + 1, value.length()).trim();
            i = value.indexOf(',');
            if (i >= 0) {
                destination = value.substring(0, i).trim();
                value = value.substring(i + 1, value.length()).trim();
                if (!value.equals("")) {
                    try {
                        refreshRate = new Integer(value);
                        // Seconds become milliseconds. A rate that is not a number is logged and
                        // the default is kept.
                        refreshRate = new Integer(refreshRate.intValue() * 1000);
                    } catch (NumberFormatException nfe) {
                        System.err.println("ERROR: The refresh rate in the dynamic image property, " + key + ", is not a number: " + value);
                    }
                }
            } else {
                // With a single comma, everything after it is the destination and the default rate
                // applies.
                destination = value;
            }
        } else {
            source = value;
        }

        // Clicks reach entry n only through a (205, g, n) pixel whose blue is not 0, so only
        // indexes 1 to 255 are clickable.
        map.put(DYNAMIC_IMAGE_SOURCE + index, source);
        map.put(DYNAMIC_IMAGE_DESTINATION + index, destination);
        map.put(DYNAMIC_IMAGE_REFRESH_RATE + index, refreshRate);

        return map;
    }

    /**
     * Key form is MPP-Skin-HTML-Page-{n}, and value form is "url, seconds" with the rate optional.
     * The source is stored as a URL object, not a String. A malformed URL drops the whole entry,
     * rate included.
     */
    private Map parseHTMLPageProperty(String key, String value) {
        if (value == null)
            return Collections.EMPTY_MAP;
        value = value.trim();
        if (value.equals(""))
            return Collections.EMPTY_MAP;

        int index = 0;

        // HTML page keys have the form prefix-{integer} and values {url}[, refresh-rate], where the
        // refresh-rate in seconds is optional.  The refresh-rate defaults to
        // HTML_PAGE_DEFAULT_REFRESH_RATE milliseconds.
        int i = key.lastIndexOf("-");

        if (i == key.length() - 1)
            return Collections.EMPTY_MAP;

        try {
            index = Integer.parseInt(key.substring(i + 1, key.length()));
        } catch (Exception e) {
            return Collections.EMPTY_MAP;
        }

        Map map = new HashMap(3);
        String source = "";
        Integer refreshRate = HTML_PAGE_DEFAULT_REFRESH_RATE;

        i = value.indexOf(',');
        if (i >= 0) {
            source = value.substring(0, i).trim();
            value = value.substring(i + 1, value.length()).trim();
            if (!value.equals("")) {
                try {
                    refreshRate = new Integer(value);
                    refreshRate = new Integer(refreshRate.intValue() * 1000);
                } catch (NumberFormatException nfe) {
                    System.err.println("ERROR: The refresh rate in the HTML Page property, " + key + ", is not a number: " + value);
                }
            }
        } else {
            source = value;
        }

        try {
            URL urlSource = new URL(source);
            map.put(HTML_PAGE_SOURCE + index, urlSource);
            map.put(HTML_PAGE_REFRESH_RATE + index, refreshRate);
        } catch (MalformedURLException murle) {
            System.err.println("ERROR: The source URL in the HTML Page property, " + key + ", is not a valid URL: " + source);
            return Collections.EMPTY_MAP;
        }

        return map;
    }

    /**
     * Value form is "name, size, style, color", for example "Dialog, 12, bold, red". Style and
     * color names are matched ignoring case. Fewer than four parts, a size that is not an integer,
     * or a color name not listed, is logged and gives an empty map.
     */
    private Map getFont(String aPropertyKey, String aPropertyValue) {
        if (aPropertyValue == null)
            return Collections.EMPTY_MAP;
        aPropertyValue = aPropertyValue.trim();
        if (aPropertyValue.equals(""))
            return Collections.EMPTY_MAP;

        try {
            // Fewer than four parts fail here and are logged below like any invalid font.
            String[] tokens = aPropertyValue.split(",");

            String nameProp  = tokens[0].trim();
            String sizeProp  = tokens[1].trim();
            String styleProp = tokens[2].trim();
            String colorProp = tokens[3].trim();

            int size = Integer.parseInt(sizeProp);
            int style = -1;
            if ("plain".equalsIgnoreCase(styleProp))
                style = Font.PLAIN;
            else if ("bold".equalsIgnoreCase(styleProp))
                style = Font.BOLD;
            else if ("italic".equalsIgnoreCase(styleProp))
                style = Font.ITALIC;
            Font font = new Font(nameProp, style, size);

            Color color = null;
            if ("black".equalsIgnoreCase(colorProp))
                color = Color.BLACK;
            else if ("blue".equalsIgnoreCase(colorProp))
                color = Color.BLUE;
            else if ("cyan".equalsIgnoreCase(colorProp))
                color = Color.CYAN;
            else if ("darkGray".equalsIgnoreCase(colorProp))
                color = Color.DARK_GRAY;
            else if ("gray".equalsIgnoreCase(colorProp))
                color = Color.GRAY;
            else if ("green".equalsIgnoreCase(colorProp))
                color = Color.GREEN;
            else if ("lightGray".equalsIgnoreCase(colorProp))
                color = Color.LIGHT_GRAY;
            else if ("magenta".equalsIgnoreCase(colorProp))
                color = Color.MAGENTA;
            else if ("orange".equalsIgnoreCase(colorProp))
                color = Color.ORANGE;
            else if ("pink".equalsIgnoreCase(colorProp))
                color = Color.PINK;
            else if ("red".equalsIgnoreCase(colorProp))
                color = Color.RED;
            else if ("white".equalsIgnoreCase(colorProp))
                color = Color.WHITE;
            else if ("yellow".equalsIgnoreCase(colorProp))
                color = Color.YELLOW;
            
            color.toString(); // To cause a NullPointerException if color is null

            Map map = new HashMap(3);
            map.put(SKIN_FONT, font);
            map.put(SKIN_FONT_COLOR, color);

            return map;
        } catch (Exception e) {
            System.err.println("ERROR: The font description for the property \"" + aPropertyKey + "\" is invalid: " + aPropertyValue);
            return Collections.EMPTY_MAP;
        }
    }

    /**
     * Set the properties defined in the MIDlet template for the skin.  Setting a property here
     * overrides the same property in the skin properties.
     *
     * @param midletProperties The new set of properties defined in the MIDlet template.
     */
    public void setMidletProperties(Properties midletProperties) {
        // Each call replaces the earlier MIDlet settings instead of merging with them.
        midletSkinProperties.clear();

        if (midletProperties == null || midletProperties.isEmpty())
            return;

        Iterator iterator = midletProperties.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            String value = midletProperties.getProperty(key).trim();
            // The mouseover highlight key also begins with the hyperlink prefix, so this branch
            // stores it, with the same result as the later branch. Keys matching no prefix are
            // dropped, unlike in the skin properties file.
            if (key.startsWith(MPP_SKIN_HYPERLINK)) {
                midletSkinProperties.put(key, value);
            } else if (key.startsWith(MPP_SKIN_DYNAMIC_IMAGE)) {
                midletSkinProperties.putAll(parseDynamicImageProperty(key, value));
            } else if (key.startsWith(MPP_SKIN_HTML_PAGE)) {
                midletSkinProperties.putAll(parseHTMLPageProperty(key, value));
            } else if (key.equals(MPP_SKIN_FONT)) {
                midletSkinProperties.putAll(getFont(key, value));
            } else if (key.equals(MPP_SKIN_HYPERLINK_MOUSEOVER_HIGHLIGHT)) {
                midletSkinProperties.put(key, value);
            }
        }

        // The panel reloads so that MIDlet images, pages and fonts take effect.
        skinnablePanel.updateDynamicImages();
        skinnablePanel.updateHTMLPages();
    }

    /**
     * Sets the command handler to be invoked when the user presses the left and right soft keys.
     *
     * @param aHandler the new command handler
     */
    public void setCommandHandler(CommandHandler aHandler) {
        commandHandler = aHandler;
    }

    /**
     * Gets access to the controller for this MIDlet adapter.
     *
     * @return The controller for this MIDlet adapter.
     */
    public Controller getController()
    {
        return controller;
    }

    /**
     * Enables sparkle feature.  Enable this feature if there is activity requiring the user's attention.
     *
     * @param enable If <code>true</code> then enable the sparkle feature.
     */
    public void enableSparkle(boolean enable) {
        // A running sparkle is left alone, so repeated enables do not restart the cycle.
        if (enable) {
            if (sparkleTimer != null && sparkleTimer.isRunning())
                return;
            sparklePointer = 0;
            // Ticks every 100 ms. One cycle of sparkle() is 18 ticks, about 1.8 s.
            sparkleTimer = new Timer(100, this);
            sparkleTimer.setInitialDelay(10);
            sparkleTimer.setRepeats(true);
            sparkleTimer.start();
        } else {
            if (sparkleTimer == null)
                return;
            if (sparkleTimer.isRunning()) {
                sparkleTimer.stop();
                skinnablePanel.setOverlayImage(null, 0);
            }
            sparkleTimer = null;
        }
    }

    /**
     * Disables sparkle feature at a later time.
     *
     * @param msecs The number of milliseconds after which sparkle is disabled.
     *
     * @see #enableSparkle
     */
    public void disableSparkleLater(int msecs) {
        // Under 10 ms the sparkle stops at once. The one-shot timer still starts and clears the
        // overlay again when it fires.
        if (msecs < 10) {
            enableSparkle(false);
        }
        disableSparkleLaterTimer = new Timer(msecs, this);
        disableSparkleLaterTimer.setRepeats(false);
        disableSparkleLaterTimer.start();
    }

    /**
     * Registers this listener for key events generated by a <code>Component</code>.
     *
     * @param aComponent A <code>Component</code> that generates key events.
     */
    public void listenForKeyEvents(Component aComponent) {
        KeyController.listenForKeyEvents(this, aComponent);
    }

    /**
     * Returns the placement (on screen) of a component via its color.
     *
     * @param color The color designated for a component.
     *
     * @return The placement of the image designated for it in the overlay image for the Java skin.
     */
    public Rectangle getComponentPlacement(Color color)
    {
        return (Rectangle) componentPlacementMap.get(color);
    }

    /**
     * Set whether the MIDlet is going to be using PowerPlayer commands.
     *
     * @param aBoolean If <code>true</code>, then the MIDlet is using PowerPlayer commands.  Otherwise, presuming the
     *                 registered commands are not PowerPlayer commands.
     */
    public void setUsingCommands(boolean aBoolean) {
        usingCommands = aBoolean;
    }

    /**
     * Called when user presses mouse button on AWT <code>Component</code>.
     *
     * @param x The x position of the mouse on the <code>Component</code> when pressed.
     * @param y The y position of the mouse on the <code>Component</code> when pressed.
     *
     * @return The action color over which the mouse was pressed.
     */
    public Color press(int x, int y) {
        // The returned color is what the caller hands back to move() as pressedControl while
        // dragging.
        Color color = processAction(x, y, CLICK_COLOR, null);
    
        if (color != null) {
            buttonPressed(color);
        }
        return color;
    }

    /**
     * Called when user releases mouse button on AWT <code>Component</code>.
     *
     * @param x The x position of the mouse on the <code>Component</code> when released.
     * @param y The y position of the mouse on the <code>Component</code> when released.
     */
    public void release(int x, int y) {
        // Releasing over no control sends no key release. move() has already released the button
        // when the pointer left it.
        Color color = processAction(x, y, HOVER_COLOR, null);
    
        if (color != null) {
            buttonReleased(color);
        } else {
            skinnablePanel.setOverlayImage(null, 0);
        }
    }

    /**
     * Called when user moves the mouse on AWT <code>Component</code>.
     *
     * @param x             The x position of the mouse on the <code>Component</code> when moved.
     * @param y             The y position of the mouse on the <code>Component</code> when moved.
     * @param pressedControl The original button pressed when the mouse moves off the skinned button.
     */
    public void move(int x, int y, Color pressedControl) {
        Color color = processAction(x, y, HOVER_COLOR, pressedControl);

        if (color == null) {
            skinnablePanel.setOverlayImage(null, 0);
        }
        // Leaving the held button releases it but remembers it, so dragging back over it presses
        // it again without a new click.
        if (buttonCurrentlyPressed != null) {
            if (color == null || !color.equals(buttonCurrentlyPressed)) {
                Color tempColor = buttonCurrentlyPressed;  // Can't use previousButtonStillPressed because it gets nulled out.
                buttonReleased(buttonCurrentlyPressed);
                previousButtonStillPressed = tempColor;
            }
        } else if (color != null && previousButtonStillPressed != null && color.equals(previousButtonStillPressed)) {
            buttonPressed(previousButtonStillPressed);//This is where you mouse has re-entered button
        }
    }

    /**
     * Common handling for mouse event processing.
     *
     * @param x             The x position of the mouse on the <code>Component</code>.
     * @param y             The y position of the mouse on the <code>Component</code>.
     * @param actionColor    The mouse event action.
     * @param pressedControl The original button pressed when the mouse moves off the skinned button.
     *
     * @return The color over which the mouse event occurred.
     */
    private Color processAction(int x, int y, int actionColor, Color pressedControl) {
        int[] pixels = new int[1];

        PixelGrabber pixelGrabber = new PixelGrabber(controlImage, x, y, 1, 1, pixels, 0, 1);
        try {
            pixelGrabber.grabPixels();
        } catch (InterruptedException ie) {
            System.err.println("Error: Attempted to determine mouse press location on skinned control image, but was interrupted: " + ie.getMessage());
            return null;
        }

        // Check for transparent pixel
        int alpha = (pixels[0] >> 24) & 0xff;
        if (alpha < 255) {
            return null;
        }

        int red    = (pixels[0] >> 16) & 0xff;
        int green  = (pixels[0] >> 8) & 0xff;
        int blue   = (pixels[0]) & 0xff;
        Color color  = new Color(red, green, blue);

        if (actionColors.contains(color) || customActionColors.contains(color)) {
            // While dragging, only the control first pressed reacts, and it keeps the pressed tint
            // instead of the hover tint.
            if (pressedControl != null && actionColor == HOVER_COLOR) {
                // If not the control that was originally pressed, then return
                if (!color.equals(pressedControl))
                    return null;

                actionColor = CLICK_COLOR;
            }

            // Indexed dynamic images and hyperlinks with no destination in either the MIDlet or
            // the skin properties are neither clickable nor highlighted.
            if (red == DYNAMIC_IMAGE.getRed() && blue != 0) {
                String msp = midletSkinProperties.getProperty(DYNAMIC_IMAGE_DESTINATION + blue);
                String sp = skinProperties.getProperty(DYNAMIC_IMAGE_DESTINATION + blue);
                if ((msp == null || msp.equals("")) && (sp == null || sp.equals("")))
                    return null;
            } else if (red == HYPERLINK.getRed() && blue != 0) {
                String msp = midletSkinProperties.getProperty(MPP_SKIN_HYPERLINK + blue);
                String sp = skinProperties.getProperty(MPP_SKIN_HYPERLINK + blue);
                if ((msp == null || msp.equals("")) && (sp == null || sp.equals("")))
                    return null;
            }

            // actionColor is both the tint and the mode. HOVER_COLOR has alpha 0x77 (119/255,
            // about 47% white) and CLICK_COLOR has alpha 0x44 (68/255, about 27% black). The two
            // must stay distinct, since the code above compares them.
            skinnablePanel.setOverlayImage((OverlayImages) overlayImagesMap.get(color), actionColor);
            return color;
        }
        return null;
    }

    private boolean isLeftSoftKey(Color color) {
        if (actionColors.contains(color) && SOFTKEY_1.equals(color))
            return true;
        // Among custom colors, key code -6 (red 249) or red 21 marks a left soft key.
        if (customActionColors.contains(color) && (((Integer) customCanvasActionMap.get(color)).intValue() == -6 || color.getRed() == 21))
            return true;
        return false;
    }

    private boolean isRightSoftKey(Color color) {
        if (actionColors.contains(color) && SOFTKEY_2.equals(color))
            return true;
        // Among custom colors, key code -7 (red 248) or red 22 marks a right soft key.
        if (customActionColors.contains(color) && (((Integer) customCanvasActionMap.get(color)).intValue() == -7 || color.getRed() == 22))
            return true;
        return false;
    }

    private void buttonPressed(Color color) {
        if (!keypadEnabled)
            return;

        // With PowerPlayer commands, a soft key fires its command on press and sends no key event.
        // Nothing is held and no repeat starts.
        if (usingCommands) {
            if (isLeftSoftKey(color)) {
                commandHandler.fireLeftCommand();
                return;
            } else if (isRightSoftKey(color)) {
                commandHandler.fireRightCommand();
                return;
            }
        }

        // The following buttons act on release, not on press:
        if (color.equals(JAVA_LINK) || color.equals(MPP_LINK) || color.equals(CATALOG_LINK) || color.equals(BUY_LINK))
            return;
        if (color.getRed() == HYPERLINK.getRed() && color.getBlue() != 0)
            return;
        if (color.getRed() == DYNAMIC_IMAGE.getRed() && color.getBlue() != 0)
            return;

        Adapter adapter = null;
        Displayable current = controller.getCurrent();
        if (current != null) {
            adapter = current._getAdapter();
        }

        if (adapter instanceof CanvasAdapter) {
            Integer key = (Integer) canvasActionMap.get(color);
            if (key == null)
                key = (Integer) customCanvasActionMap.get(color);
            // The misc buttons have no key code: they only highlight.
            if (key == null)
                return;
            // Recording the held button lets actionPerformed send repeats and buttonReleased send
            // the matching release.
            buttonCurrentlyPressed = color;
			timer.start();
            int code = KeyController.applyKeypadMapping(key, controller);
            ((CanvasAdapter) adapter)._getTarget()._keyPressed(code);
        } else {
            // Outside a Canvas only the built-in virtual key colors produce key events. Custom
            // colors do nothing here.
            Integer key = (Integer) virtualKeyMap.get(color);
            if (key == null)
                return;
            buttonCurrentlyPressed = color;
			timer.start();
            KeyController.fireKeyEvent(KeyEvent.KEY_PRESSED, key, controller);
        }
    }

    private void buttonReleased(Color color) {
        // Soft keys under commands were fully handled on press.
        if (usingCommands && (isLeftSoftKey(color) || isRightSoftKey(color)))
            return;

        // The following button releases open web pages on release instead of press
        if (color.equals(JAVA_LINK)) {
            launchBrowser(javaLink);
            return;
        } else if (color.equals(MPP_LINK)) {
            launchBrowser(mppLink);
            return;
        } else if (color.equals(CATALOG_LINK)) {
            controller.resetApp();
        } else if (color.equals(BUY_LINK)) {
            displayPurchasePanel();
        } else if ((color.getRed() == HYPERLINK.getRed() || color.getRed() == DYNAMIC_IMAGE.getRed()) && color.getBlue() != 0) {
            String property = null;
            if (color.getRed() == HYPERLINK.getRed())
                property = MPP_SKIN_HYPERLINK + color.getBlue();
            else if (color.getRed() == DYNAMIC_IMAGE.getRed())
                property = DYNAMIC_IMAGE_DESTINATION + color.getBlue();
            // MIDlet properties win over skin properties. An empty value means no link.
            String link = midletSkinProperties.getProperty(property);
            if (link == null)
                link = skinProperties.getProperty(property);
            if (link != null && !link.equals(""))
                launchBrowser(link);
        }

        // The link actions above work even with the keypad disabled. Only key events stop here.
        if (buttonCurrentlyPressed != null) {
            if (!keypadEnabled)
                return;

            Adapter adapter = null;
            Displayable current = controller.getCurrent();
            if (current != null) {
                adapter = current._getAdapter();
            }

            if (adapter instanceof CanvasAdapter) {
                Integer key = (Integer) canvasActionMap.get(color);
                if (key == null)
                    key = (Integer) customCanvasActionMap.get(color);
                buttonCurrentlyPressed = null;
                previousButtonStillPressed = null;
				// The repeat timer stops before the release is sent, so no repeat follows the
				// release.
				if (timer.isRunning()) {
                    timer.stop();
                }
                int code = KeyController.applyKeypadMapping(key, controller);
                ((CanvasAdapter) adapter)._getTarget()._keyReleased(code);
            } else {
                Integer key = (Integer) virtualKeyMap.get(color);
                if (key == null) {
                    return;
                }
                buttonCurrentlyPressed = null;
                previousButtonStillPressed = null;
				if (timer.isRunning()) {
                    timer.stop();
                }
                KeyController.fireKeyEvent(KeyEvent.KEY_RELEASED, key, controller);
            }
        }
    }

    /**
     * Stops the demo timer and pauses the MIDlet before the shop panel is shown, and
     * transactionComplete reverses these steps. Any failure is only printed.
     */
    private void displayPurchasePanel() {
        try {
            if (!controller.getPurchaseHandler().isPurchasable()) {
                return;
            }

            // Stop the demo timer
            if (controller.getDemoHandler() != null) {
                controller.getDemoHandler().enableDemoTimer(false);
            }

            controller.pauseApp();

            Object shoppingCart = controller.getPurchaseHandler().getShoppingCart();
            // The cart is reached by reflection. It must have a public no-argument purchase() that
            // returns a JPanel.
            Method method = shoppingCart.getClass().getMethod("purchase", null);
            JPanel shoppingPanel = (JPanel) method.invoke(shoppingCart, null);
            shoppingPanel.setOpaque(true);
            controller.getPurchaseHandler().setAlternateHandler(this);
            skinnablePanel.setPanelOnScreen(shoppingPanel, 30, 34, 0, 5);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes the MIDlet, restarts the demo timer and removes the shop panel, in the reverse order
     * of displayPurchasePanel.
     */
    public void transactionComplete() {
        controller.resumeApp();
        // Start the demo timer
        if (controller.getDemoHandler() != null) {
            controller.getDemoHandler().enableDemoTimer(true);
        }
        skinnablePanel.setPanelOnScreen(null, 0, 0, 0, 0);
    }

    /**
     * Scans the skinned control image and builds the overlay images, placement boxes and custom key
     * mappings from the colors found in it.
     *
     * @param w The width of the image.
     * @param h The height of the image.
     */
    private void createOverlayImages(int w, int h) {
        Map colorMap = new HashMap();

        // Process skinned control image in 2 passes.  First pass through the image data looks for matching image pixels 
        // and puts them in a Map, colorMap, of lists of pixels.  The pixels are Point objects and the Map values are keyed 
        // by the color found in the skinned control image.
        
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The pixel is read with its alpha, and Color.equals compares alpha too. The
                // reserved colors were all built opaque, so only fully opaque pixels can match
                // them.
                Color color = new Color(controlImagePixels[y * w + x], true);
                if (actionColors.contains(color) || componentPlacementColors.contains(color)) {
                    List points = (List) colorMap.get(color);
                    if (points == null) {
                        points = new LinkedList();
                        colorMap.put(color, points);
                    }
                    points.add(new Point(x, y));
                } else if (color.getBlue() == 0 && color.getAlpha() == 255 && !color.equals(Color.white) && !color.equals(Color.black)) {
                    List points = (List) colorMap.get(color);
                    if (points == null) {
                        points = new LinkedList();
                        colorMap.put(color, points);
                    }
                    points.add(new Point(x, y));
                } else if (color.getBlue() > 0 && color.getAlpha() == 255 && !color.equals(Color.white) && !color.equals(Color.black)) {
                    List points = (List) colorMap.get(color);
                    if (points == null) {
                        points = new LinkedList();
                        colorMap.put(color, points);
                    }
                    points.add(new Point(x, y));
                }
            }
        }

        // Now colorMap contains lists of pixels, i.e., Point nodes, that are keyed by the color found in the skinned control 
        // image.  Second pass through colorMap creates overlayImagesMap that turns those pixels into
        // OverlayImages objects, i.e., images around the skinned control image that signal pressing a button, 
        // etc.
        Iterator iterator = colorMap.keySet().iterator();

        while (iterator.hasNext()) {
            Color color = (Color) iterator.next();
            List points = (List) colorMap.get(color);
            OverlayImages overlayImages = null;
            if (actionColors.contains(color)) {
                if (MPP_LINK.equals(color) || JAVA_LINK.equals(color)) {
                    // In kiosk mode the two web links lose their action color, so they get no
                    // overlay and clicks on them are ignored.
                    if (Controller.isKiosk()) {
                        actionColors.remove(color); // Disable hyperlinks to open web pages
                    } else {
                        overlayImages = new OverlayImages(color, points);
                        overlayImagesMap.put(color, overlayImages);
                        overlayImages.setHyperlink(true);
                    }
                } else if (CATALOG_LINK.equals(color)) {
                    overlayImages = new OverlayImages(color, points);
                    overlayImagesMap.put(color, overlayImages);
                    overlayImages.setHyperlink(true);
                } else {
                     overlayImages = new OverlayImages(color, points);
                     overlayImagesMap.put(color, overlayImages);
                }
            } else if (color.getBlue() != 0) {
                if (color.getRed() == HYPERLINK.getRed()) {
                    // In kiosk mode hyperlink regions are neither highlighted nor clickable.
                    if (!Controller.isKiosk()) {
                        overlayImages = new OverlayImages(color, points);
                        overlayImagesMap.put(color, overlayImages);
                        actionColors.add(color);
                        overlayImages.setHyperlink(true);
                    }
                } else if (color.getRed() == DYNAMIC_IMAGE.getRed()) {
                    // The placement is recorded even in kiosk mode. Only the click-through to the
                    // image destination is left out.
                    imagePlacementMap.put(color, getBoundingBox(points));
                    if (!Controller.isKiosk()) {
                        actionColors.add(color);
                        overlayImages = new OverlayImages();
                        overlayImages.setHyperlink(true);
                        overlayImagesMap.put(color, overlayImages);
                    }
                } else if (color.getRed() == HTML_PAGE.getRed()) {
                    htmlPagePlacementMap.put(color, getBoundingBox(points));
                } else {
                     componentPlacementMap.put(color, getBoundingBox(points));
                }
            } else {
                overlayImagesMap.put(color, new OverlayImages(color, points));
                customActionColors.add(color);
                // Custom key colors carry their canvas key code in red. Values up to 200 are used
                // as they are, and larger ones wrap below zero by subtracting 255. So red 249
                // gives -6 and red 248 gives -7, the same codes canvasActionMap gives SOFTKEY_1
                // and SOFTKEY_2.
                int keyCode = color.getRed();
                if (keyCode > 200) {
                    keyCode = keyCode - 255;
                }
                customCanvasActionMap.put(color, new Integer(keyCode));
                // A green value above 0 also binds an AWT virtual key code to the same control, so
                // green 65 lets key code 65 drive it. Green 0 leaves the control with no keyboard
                // binding.
                if (color.getGreen() > 0) {
                    customVirtualKeyMap.put(color, new Integer(color.getGreen()));
                }
            }
        }

        // This stays null when no custom color has a green component, and processAction(Canvas,
        // ...) checks for that. If two custom colors share a green value, whichever is iterated
        // last is kept.
        if (!customVirtualKeyMap.isEmpty()) {
            // Reverse map for later lookups
            customControlFromVirtualKeyMap = new HashMap();
            iterator = customVirtualKeyMap.keySet().iterator();
            while (iterator.hasNext()) {
                Object key = iterator.next();
                Object value = customVirtualKeyMap.get(key);
                customControlFromVirtualKeyMap.put(value, key);
            }
        }
        
    }

    /**
     * Scans through a {@link java.util.List List} of {@link java.awt.Point Point}
     * objects to determine the bounds of <b>List</b> and returns that
     * rectangular boundary.
     *
     * @param points The {@link java.util.List List} points to scan
     *
     * @return The rectangular boundary of the points.
     */
    private Rectangle getBoundingBox(List points) {
        // Bounds are inclusive, so points with x from 10 to 19 give width 10. A list always holds
        // at least one point, because it is created for its first pixel.
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;

        Iterator iterator = points.iterator();

        while (iterator.hasNext()) {
            Point point = (Point) iterator.next();
            minX = Math.min(minX, point.x);
            maxX = Math.max(maxX, point.x);
            minY = Math.min(minY, point.y);
            maxY = Math.max(maxY, point.y);
        }

        int x = minX;
        int y = minY;
        int width = maxX - minX + 1;
        int height = maxY - minY + 1;

        return new Rectangle(x, y, width, height);
    }

    /**
     * Launches the default browser to display a URL.
     *
     * @param aURLString the URL to display in the user's browser
     */
    protected final void launchBrowser(final String aURLString) {
        try {            
            BrowserLauncher.openURL(aURLString);
        } catch (Throwable t) {
            t.printStackTrace();
            JOptionPane.showMessageDialog(skinnablePanel.getTopLevelAncestor(), "Could not open web browser", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void sparkle() {
        // Positions 0 to 11 light each keypad button in layout order. Position 12 clears the
        // overlay, and 13 to 17 leave it dark. That gives 1.2 s of lit buttons, then a 0.6 s
        // pause.
        if (sparklePointer < sparkleButtonList.size()) {
            Color color = (Color) sparkleButtonList.get(sparklePointer);
            skinnablePanel.setOverlayImage((OverlayImages) overlayImagesMap.get(color), HOVER_COLOR);
        } else if (sparklePointer == sparkleButtonList.size()) {
            skinnablePanel.setOverlayImage(null, 0);
        }
        sparklePointer++;
        if (sparklePointer >= sparkleButtonList.size() + 6)
            sparklePointer = 0;
    }

    /**
     * Three timers share this listener: the one-shot sparkle stop timer, the sparkle timer and the
     * key repeat timer. Any event not from the sparkle timer is then treated as a key repeat tick.
     */
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == disableSparkleLaterTimer) {
            if (sparkleTimer != null) {
                sparkleTimer.stop();
                sparkleTimer = null;
            }
            disableSparkleLaterTimer.stop();
            disableSparkleLaterTimer = null;
            skinnablePanel.setOverlayImage(null, 0);
        }

        if (event.getSource() == sparkleTimer) {
            sparkle();
            return;
        }
        // With nothing held, the repeat timer stops itself.
        if (buttonCurrentlyPressed == null) {
			if (timer.isRunning()) {
                timer.stop();
            }
            return;
        }
        if (!keypadEnabled)
            return;
        
        Displayable current = controller.getCurrent();
        if (current != null) {
            Adapter adapter = current._getAdapter();
        
            // A Canvas gets keyRepeated. Other displayables get another KEY_PRESSED, the way AWT
            // auto-repeat does.
            if (adapter instanceof CanvasAdapter) {
                Integer key = (Integer) canvasActionMap.get(buttonCurrentlyPressed);
                if (key == null) {
                    key = (Integer) customCanvasActionMap.get(buttonCurrentlyPressed);                
                }

                if (key != null) {
                    int code = KeyController.applyKeypadMapping(key, controller);
                    ((CanvasAdapter) adapter)._getTarget()._keyRepeated(code);
                }
            } else {
                Integer key = (Integer) virtualKeyMap.get(buttonCurrentlyPressed);
                if (key != null) {
                    KeyController.fireKeyEvent(KeyEvent.KEY_PRESSED, key, controller);
                }
            }
        }
    }

    public Component getCurrentKeyGenerator() {
        return currentKeyGenerator;
    }

    public void setCurrentKeyGenerator(Component aComponent) {
        currentKeyGenerator = aComponent;
    }

    public void canvasActionInvoked(CanvasActionEvent event) {
        Color control = (Color) controlFromCanvasActionMap.get(new Integer(event.getAction()));

        if (control != null) {
            // Type 1 shows the pressed tint, and any other type clears the overlay.
            if (event.getType() == 1) {
                OverlayImages overlayImages = (OverlayImages) overlayImagesMap.get(control);
                if (overlayImages != null) {
                    skinnablePanel.setOverlayImage(overlayImages, CLICK_COLOR);
                }
            } else {
                skinnablePanel.setOverlayImage(null, 0);
            }
        }
    }

    /**
     * Handles real keys bound to custom controls. Returns true only when the AWT key code belongs
     * to a custom control with a green value. Every such control also has a canvas code, so false
     * always means the caller must handle the key.
     */
    public boolean processAction(Canvas canvas, int awtKeyCode, boolean pressed) {
        Color control = null;
        // Handle custom virtual key
        if (customControlFromVirtualKeyMap != null) {
            control = (Color) customControlFromVirtualKeyMap.get(new Integer(awtKeyCode));
        }
        if (control == null) {
            return false;
        }
        
        if (pressed) {
            OverlayImages overlayImages = (OverlayImages) overlayImagesMap.get(control);
            if (overlayImages != null) {
                skinnablePanel.setOverlayImage(overlayImages, CLICK_COLOR);
            }
        } else {
            skinnablePanel.setOverlayImage(null, 0);
        }

        Object key = customCanvasActionMap.get(control);
        if (key != null) {
            if (pressed) {
                // The same key pressed again without a release, as with system auto-repeat, is
                // sent as keyRepeated. A release resets the tracking to -1.
                if (lastKeyCode == awtKeyCode) {
                    canvas._keyRepeated(((Integer) key).intValue());
                } else {
                    lastKeyCode = awtKeyCode;
                    canvas._keyPressed(((Integer) key).intValue());
                }
            } else {
                lastKeyCode = -1;
                canvas._keyReleased(((Integer) key).intValue());
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * These AWT key handlers only drive the highlight and send nothing on to the MIDlet.
     */
    public void keyPressed(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // Handle keypad inversion from PowerPlayer
        keyCode = KeyController.processInversion(keyCode, controller);

        Color control = (Color) controlFromVirtualKeyMap.get(new Integer(keyCode));

        if (control != null) {
            OverlayImages overlayImages = (OverlayImages) overlayImagesMap.get(control);
            if (overlayImages != null) {
                skinnablePanel.setOverlayImage(overlayImages, CLICK_COLOR);
            }
        }
    }

    public void keyTyped(KeyEvent event) {
    }

    public void keyReleased(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // Handle keypad inversion from PowerPlayer
        keyCode = KeyController.processInversion(keyCode, controller);

        Color control = (Color) controlFromVirtualKeyMap.get(new Integer(keyCode));

        if (control != null) {
            OverlayImages overlayImages = (OverlayImages) overlayImagesMap.get(control);
            if (overlayImages != null) {
                skinnablePanel.setOverlayImage(null, 0);
            }
        }
    }

}

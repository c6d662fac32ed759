/*
 * Declares the contract shared by the windows that host a MIDlet, plus the string constants they
 * share. The constants fall into a few groups: standard MIDlet manifest attribute names, "MPP-"
 * attribute names, phone face and keypad mapping values, and a demo protocol prefix with its
 * command words. The methods cover the MIDlet's lifecycle, showing and hiding the window,
 * switching between a player view and an HTML catalog view, reaching the Swing frame and its
 * panels, scaling, and the about and preferences dialogs. The interface holds no state; every
 * implementing class supplies its own behaviour and must implement all of the methods.
 */
package com.renverel.adapter;

import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
* WindowController is the interface that defines the methods common
* to the windows that host a MIDlet.
*/
public interface WindowController {
    // MIDlet JAR manifest attributes
    public static final String MIDLET_JAR_URL           = "MIDlet-Jar-URL";
    /**
     * Fields declared in an interface are implicitly public, static and final, so the modifiers
     * here change nothing. Implementing classes can read these constants without qualifying them.
     */
    public static final String MIDLET_JAR_SIZE          = "MIDlet-Jar-Size";
    public static final String MIDLET_NAME              = "MIDlet-Name";
    public static final String MIDLET_VENDOR            = "MIDlet-Vendor";
    public static final String MIDLET_VERSION           = "MIDlet-Version";
    public static final String MIDLET_INFO_URL          = "MIDlet-Info-URL";
    public static final String MIDLET_ICON              = "MIDlet-Icon";
    public static final String MIDLET_DESCRIPTION       = "MIDlet-Description";
    public static final String MIDLET_INSTALL_NOTIFY    = "MIDlet-Install-Notify";
    public static final String MICROEDITION_PROFILE     = "MicroEdition-Profile";
    
    // MPP-specific MIDlet JAR manifest attributes
    public static final String MPP_DESCRIPTION           = "MPP-Description";
    /**
     * The values follow the same hyphenated, capitalised form as the standard attribute names
     * above. A Properties lookup matches keys exactly, so changing case or spelling changes which
     * entry is found.
     */
    public static final String MPP_REQUIRED_VERSION      = "MPP-Required-Version";
    public static final String MPP_PHONE_FACE            = "MPP-Phone-Face";
    public static final String MPP_DEMO_DURATION         = "MPP-Demo-Duration";
    public static final String MPP_DEMO_NUMBER_OF_USES   = "MPP-Demo-Number-Of-Uses";
    public static final String MPP_DEMO_TOKENS           = "MPP-Demo-Tokens";
    public static final String MPP_DEMO_OVER_MESSAGE     = "MPP-Demo-Over-Message";
    public static final String MPP_FONT_MONOSPACE        = "MPP-Font-Monospace";
    public static final String MPP_FONT_PROPORTIONAL     = "MPP-Font-Proportional";
    public static final String MPP_WIDTH                 = "MPP-Width";
    public static final String MPP_HEIGHT                = "MPP-Height";
    public static final String MPP_RESIZE                = "MPP-Resize";
    public static final String MPP_SCALE                 = "MPP-Scale";
    public static final String MPP_ANTIALIAS             = "MPP-Antialias";
    /**
     * The constant name and its string differ in form: SOUNDMIXER maps to "Sound-Mixer". Lookups
     * use the string value, not the field name.
     */
    public static final String MPP_SOUNDMIXER            = "MPP-Sound-Mixer";
    public static final String MPP_INVERT_KEYPAD         = "MPP-Invert-Keypad";
    public static final String MPP_FPS_CAP               = "MPP-FPS-Cap";
    public static final String MPP_FPS_LAG               = "MPP-FPS-Lag";
    public static final String MPP_SHOW_SIDEBAR          = "MPP-Show-Sidebar";
    public static final String MPP_SHOW_KEYPAD           = "MPP-Show-Keypad";
    public static final String MPP_KEYPAD_MAPPING        = "MPP-Keypad-Mapping";
    public static final String MPP_KEYPAD_UP_ARROW_KEYCODE = "MPP-Keypad-Up-Arrow-Keycode";
    public static final String MPP_KEYPAD_DOWN_ARROW_KEYCODE = "MPP-Keypad-Down-Arrow-Keycode";
    public static final String MPP_KEYPAD_LEFT_ARROW_KEYCODE = "MPP-Keypad-Left-Arrow-Keycode";
    public static final String MPP_KEYPAD_RIGHT_ARROW_KEYCODE = "MPP-Keypad-Right-Arrow-Keycode";
    public static final String MPP_KEYPAD_FIRE_KEYCODE = "MPP-Keypad-Fire-Keycode";
    public static final String MPP_KEYPAD_LEFT_SOFTKEY_KEYCODE = "MPP-Keypad-Left-SoftKey-Keycode";
    public static final String MPP_KEYPAD_RIGHT_SOFTKEY_KEYCODE = "MPP-Keypad-Right-SoftKey-Keycode";
    public static final String MPP_KEYPAD_MIDDLE_SOFTKEY_KEYCODE = "MPP-Keypad-Middle-SoftKey-Keycode";
    public static final String MPP_SUPPRESS_RECORD_STORES = "MPP-Suppress-Record-Stores";
    public static final String MPP_ENABLE_MOUSE_EVENTS       = "MPP-Enable-Mouse-Events";
    public static final String MPP_INSTRUCTIONS              = "MPP-Instructions";
    public static final String MPP_INSTRUCTIONS_LABEL        = "MPP-Instructions-Label";
    /**
     * The string is "MPP-MIDlet-Info-Image-URL", with "MIDlet" inside it, so it cannot be built by
     * joining the other constant names.
     */
    public static final String MPP_MIDLET_INFO_IMAGE_URL		 = "MPP-MIDlet-Info-Image-URL";
    public static final String MPP_DEMO_DURATION_REMAINING   = "MPP-Demo-Duration-Remaining";
    public static final String MPP_DEMO_NUMBER_OF_USES_REMAINING = "MPP-Demo-Number-Of-Uses-Remaining";
    public static final String MPP_DEMO_TOKENS_REMAINING     = "MPP-Demo-Tokens-Remaining";
    /**
     * The field is named MORE_INFO_LABEL, but the key it holds is "MPP-Info-URL-Label". Any code
     * that builds key strings by hand must use that value.
     */
    public static final String MPP_MORE_INFO_LABEL           = "MPP-Info-URL-Label";
    public static final String MPP_SUPPRESS_SERVICE_REPAINTS = "MPP-Suppress-Service-Repaints";
    
    /**
     * Unlike the keys above, this constant and the one after it are plain lowercase values rather
     * than attribute names.
     */
    public static final String PHONE_FACE_DEFAULT = "artdeco";
    public static final String PHONE_FACE_OFF_SWITCH = "none";
    
    /**
     * Like the phone face constants, these five are lowercase values; some contain hyphens.
     */
    public static final String KEYPAD_MAPPING_NAVPAD_TO_NUMPAD         = "navpad-to-numpad";
    public static final String KEYPAD_MAPPING_NUMPAD_TO_NAVPAD         = "numpad-to-navpad";
    public static final String KEYPAD_MAPPING_NOKIA_EVENTS             = "nokia";
    public static final String KEYPAD_MAPPING_MOTOROLA_EVENTS          = "motorola";
    public static final String KEYPAD_MAPPING_SONY_ERICSSON_EVENTS     = "sony-ericsson";
    
    // Demo protocol prefix and its commands.
    public static final String MPP_DEMO_PROTOCOL                       = "mppdemo://";
    /**
     * These three are camel-case command words kept separate from the MPP_DEMO_PROTOCOL prefix.
     */
    public static final String DEMO_PROTOCOL_SET_TOKENS                = "setTokens";
    public static final String DEMO_PROTOCOL_USE_TOKEN                 = "useToken";
    public static final String DEMO_PROTOCOL_ADD_TOKEN                 = "addToken";
    
    /**
     * Methods in an interface are implicitly public and abstract. Adding one here forces every
     * implementing class to implement it.
     */
    public void init(Class midletClass, Properties midletProperties);
    public void clear();
    public void dispose();
    public String getName();
    public ImageIcon getImageIcon();
    public Class getMIDletClass();
    /**
     * start and quit return a boolean that callers can test, while stop returns nothing.
     */
    public boolean start();
    public void stop();
    public boolean quit();
    public void show();
    public void hide();    
    public void switchToPlayer();
    /**
     * Unlike switchToPlayer, this takes the page as an HTML string, two buttons and one
     * ActionListener, all supplied by the caller.
     */
    public void switchToCatalog(String anHTMLPageData, JButton aLeftButton, JButton aRightButton, ActionListener aNavHandler);
    public JFrame getWindow();
    public JPanel getContentPane();
    public JPanel getLeftButtonPane();
    public JPanel getRightButtonPane();
    /**
     * This pairs with getWindow, so the hosting JFrame can be replaced after construction.
     */
    public void setWindow(JFrame aWindow);
    /**
     * The scale is a double, so fractional factors can be passed through setScale.
     */
    public double getScale();
    public void setScale(double aScale);
    public void showAbout();
    public void showPrefs();
}

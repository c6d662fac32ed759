package com.renverel.adapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.IntConsumer;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Adapter;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import com.renverel.adapter.skin.SkinnablePanel;

/**
 * Controller is the player's start and centre: it reads the MIDlet's JAD/JAR, builds the window,
 * runs the MIDlet's lifecycle and creates the adapters that show its screens.
 */
public class Controller {

    /** No backdrop image ships with the player. */
    public static final boolean USING_BACKDROP = false;

    /** The background colour of the sidebar and keypad balloons. */
    public static final Color SIDEBAR_COLOR = new Color(250, 250, 250);

    /** Switches pixel doubling (scale 1 or 2); the window follows. */
    public JCheckBoxMenuItem pixelDoublingSelector = new JCheckBoxMenuItem("Pixel Doubling");

    /** Shows the current screen's ticker above the screen; hidden when it has none. */
    public TickerPanel tickerPanel = new TickerPanel();

    /** The display scale: 1 or 2. */
    public double scale = 1.0;

    /** True when MPP-Invert-Keypad is true: the top and bottom rows of the numpad swap. */
    public boolean invertingKeypad = false;

    static {
        // Swing makes its main AppContext only while javawebstart.version is unset (the property
        // marks a launcher that makes its own), so in web-start mode it is made here, first.
        String webStart = System.getProperty("javawebstart.version");
        if (webStart != null) {
            System.clearProperty("javawebstart.version");
            java.awt.EventQueue.isDispatchThread();
            System.setProperty("javawebstart.version", webStart);
        }
    }

    /** Ends the process. Tests replace it to run the start and quit path in-process. */
    static IntConsumer exit = System::exit;

    private Properties appProperties;
    private Preferences preferences;
    private URL descriptorURL;
    private Class midletClass;
    /** Loads from the MIDlet's JAR (after the player's own classes). */
    private URLClassLoader midletLoader;
    private MIDlet midlet;
    /** The screen the MIDlet asked for, and the one whose adapter is in the content panel. */
    private Displayable current, shown;
    private JFrame window;
    private JLabel titleLabel = new JLabel(" ");
    private JPanel contentPanel;
    private CommandPanel commandPanel;
    private PlayerPanel playerPanel;
    private JPanel powerPanel;
    private SidebarPanel sidebarPanel;
    private KeypadPanel keypadPanel;
    private DemoHandler demoHandler;
    private PurchaseHandler purchaseHandler;
    private Map keycodeOverrides = new HashMap();
    private int keypadMapping = 0;
    private int screenWidth = 176, screenHeight = 208;
    private boolean antialiasing = false;
    private boolean demoOverDisplayed = false;
    /** True while pauseApp has paused the MIDlet and resumeApp has not yet restarted it. */
    private boolean paused = false;

    /**
     * The MIDlet's preferences: values kept between runs through DatabaseAdapter.
     */
    public class Preferences {
        private final Map values;
        Preferences(Map values) { this.values = values; }
        public Object get(Object key) { return values.get(key); }
        public Object put(Object key, Object value) { return values.put(key, value); }
        /** Saves the preferences with DatabaseAdapter.writePreferences. */
        public boolean write() {
            return DatabaseAdapter.writePreferences(values, getMIDletName(), true);
        }
    }

    /**
     * Starts the player. args[0] is the path or URL of a MIDlet's .jad, .jar or .mpz.
     */
    public static void main(String[] args) {
        new Controller().start(args);
    }

    /**
     * Loads the MIDlet, reads its record stores and preferences, builds the window, starts the
     * demo and purchase handlers, then constructs the MIDlet and calls startApp. Bad input ends
     * with a message on stderr (and a dialog once the window exists) and exit status 1.
     */
    void start(String[] args) {
        try {
            if (args.length < 1) {
                throw new IllegalArgumentException("Usage: java -jar powerplayer.jar <MIDlet .jad, .jar or .mpz>");
            }
            load(args[0]);
        } catch (Exception exception) {
            fail(exception.getMessage() != null ? exception.getMessage() : exception.toString());
            return;
        }
        DatabaseAdapter.readRecordStores(getMIDletName(), this);
        preferences = new Preferences(DatabaseAdapter.readPreferences(getMIDletName()));
        onEventThread(new Runnable() {
            public void run() {
                buildWindow();
            }
        });
        startMIDlet();
    }

    /**
     * Starts the demo handler and the purchase handler, then the MIDlet. Also the restart path of
     * resetApp.
     */
    private void startMIDlet() {
        onEventThread(new Runnable() {
            public void run() {
                demoHandler = DemoHandler.startDemo(Controller.this);
                purchaseHandler = new PurchaseHandler(Controller.this);
                purchaseHandler.checkForPurchase();
            }
        });
        // An expired demo never starts the MIDlet: the demo handler has queued demoOver.
        if (demoHandler != null && demoHandler.isExpired()) {
            midlet = null;
            return;
        }
        paused = false;
        try {
            MIDlet._delegate = this;
            midlet = (MIDlet) midletClass.getDeclaredConstructor().newInstance();
            callMIDlet("startApp", false);
        } catch (Throwable throwable) {
            if (throwable instanceof InvocationTargetException) throwable = throwable.getCause();
            throwable.printStackTrace();
            fail("The MIDlet " + midletClass.getName() + " could not be started: " + throwable);
        }
    }

    /** Reports an error that ends the program with status 1. */
    private void fail(final String message) {
        System.err.println("Error: " + message);
        if (window != null) {
            onEventThread(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(window, message, "Error", JOptionPane.ERROR_MESSAGE);
                    window.dispose();
                }
            });
        }
        exit.accept(1);
    }

    /** Runs the task on the event thread and waits for it. */
    private static void onEventThread(Runnable task) {
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(task);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            throw new RuntimeException(cause);
        }
    }

    /**
     * Reads the JAD (its MIDlet-Jar-URL resolved against the JAD's location) or the JAR, merges
     * the JAR manifest's main attributes under the JAD's, and loads the MIDlet class named by
     * MIDlet-1 from the JAR. Settings read from the attributes are applied here.
     */
    private void load(String location) throws Exception {
        URL url;
        File file = new File(location);
        if (file.exists()) {
            url = file.getAbsoluteFile().toURI().toURL();
        } else {
            try {
                url = new URL(location);
            } catch (MalformedURLException exception) {
                throw new FileNotFoundException("File not found: " + location);
            }
        }
        descriptorURL = url;

        Properties jad = new Properties();
        URL jarURL = url;
        if (location.toLowerCase().endsWith(".jad")) {
            readJAD(url, jad);
            String jarLocation = jad.getProperty(WindowController.MIDLET_JAR_URL);
            if (jarLocation == null) {
                throw new IOException("The JAD " + location + " has no " + WindowController.MIDLET_JAR_URL);
            }
            jarURL = new URL(url, jarLocation);
        }

        appProperties = new Properties();
        try (JarInputStream jar = new JarInputStream(jarURL.openStream())) {
            Manifest manifest = jar.getManifest();
            if (manifest != null) {
                for (Map.Entry entry : manifest.getMainAttributes().entrySet()) {
                    appProperties.setProperty(((Attributes.Name) entry.getKey()).toString(), (String) entry.getValue());
                }
            }
        } catch (FileNotFoundException exception) {
            throw new FileNotFoundException("File not found: " + jarURL);
        }
        appProperties.putAll(jad);

        String midlet1 = getAppProperty("MIDlet-1");
        String[] fields = (midlet1 == null) ? new String[0] : midlet1.split(",");
        if (fields.length < 3 || fields[2].trim().length() == 0) {
            throw new IOException(location + " names no MIDlet class: the MIDlet-1 attribute (name, icon, class) is missing");
        }
        String className = fields[2].trim();
        midletLoader = new URLClassLoader(new URL[] { jarURL }, Controller.class.getClassLoader());
        try {
            midletClass = Class.forName(className, false, midletLoader);
        } catch (ClassNotFoundException | LinkageError exception) {
            throw new ClassNotFoundException("The MIDlet class " + className + " is not in " + jarURL);
        }
        if (!MIDlet.class.isAssignableFrom(midletClass)) {
            midletClass = null;
            throw new ClassCastException(className + " is not a MIDlet");
        }
        configure();
    }

    /** Reads the "Name: value" lines of a JAD. */
    private static void readJAD(URL url, Properties jad) throws IOException {
        try (InputStream in = url.openStream();
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon > 0) jad.setProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        } catch (FileNotFoundException exception) {
            throw new FileNotFoundException("File not found: " + url);
        }
    }

    /** Applies the MPP-* attributes: screen size, scale, antialiasing, keypad settings. */
    private void configure() {
        screenWidth = intProperty(WindowController.MPP_WIDTH, screenWidth);
        screenHeight = intProperty(WindowController.MPP_HEIGHT, screenHeight);
        scale = (intProperty(WindowController.MPP_SCALE, 1) >= 2) ? 2.0 : 1.0;
        antialiasing = "true".equalsIgnoreCase(getAppProperty(WindowController.MPP_ANTIALIAS));
        invertingKeypad = "true".equalsIgnoreCase(getAppProperty(WindowController.MPP_INVERT_KEYPAD));

        String mapping = getAppProperty(WindowController.MPP_KEYPAD_MAPPING);
        String[] names = { WindowController.KEYPAD_MAPPING_NAVPAD_TO_NUMPAD, WindowController.KEYPAD_MAPPING_NUMPAD_TO_NAVPAD,
            WindowController.KEYPAD_MAPPING_NOKIA_EVENTS, WindowController.KEYPAD_MAPPING_MOTOROLA_EVENTS,
            WindowController.KEYPAD_MAPPING_SONY_ERICSSON_EVENTS };
        keypadMapping = 0;
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(mapping)) keypadMapping = i + 1;
        }

        // Each override names the MIDlet key code for one key: the arrows and Enter by their AWT
        // codes, the soft keys by the codes the skins and FullCanvas use (-6 left, -7 right, -5 middle).
        Object[][] overrides = {
            { WindowController.MPP_KEYPAD_UP_ARROW_KEYCODE, Integer.valueOf(java.awt.event.KeyEvent.VK_UP) },
            { WindowController.MPP_KEYPAD_DOWN_ARROW_KEYCODE, Integer.valueOf(java.awt.event.KeyEvent.VK_DOWN) },
            { WindowController.MPP_KEYPAD_LEFT_ARROW_KEYCODE, Integer.valueOf(java.awt.event.KeyEvent.VK_LEFT) },
            { WindowController.MPP_KEYPAD_RIGHT_ARROW_KEYCODE, Integer.valueOf(java.awt.event.KeyEvent.VK_RIGHT) },
            { WindowController.MPP_KEYPAD_FIRE_KEYCODE, Integer.valueOf(java.awt.event.KeyEvent.VK_ENTER) },
            { WindowController.MPP_KEYPAD_LEFT_SOFTKEY_KEYCODE, Integer.valueOf(-6) },
            { WindowController.MPP_KEYPAD_RIGHT_SOFTKEY_KEYCODE, Integer.valueOf(-7) },
            { WindowController.MPP_KEYPAD_MIDDLE_SOFTKEY_KEYCODE, Integer.valueOf(-5) } };
        keycodeOverrides = new HashMap();
        for (int i = 0; i < overrides.length; i++) {
            String value = getAppProperty((String) overrides[i][0]);
            if (value == null) continue;
            try {
                keycodeOverrides.put(overrides[i][1], Integer.valueOf(value.trim()));
            } catch (NumberFormatException exception) {
                System.err.println("Invalid Property Setting: " + overrides[i][0] + ": " + value);
            }
        }
    }

    private int intProperty(String key, int defaultValue) {
        String value = getAppProperty(key);
        if (value == null) return defaultValue;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException exception) {
            System.err.println("Invalid Property Setting: " + key + ": " + value);
            return defaultValue;
        }
    }

    /** The name record stores and preferences are kept under. */
    private String getMIDletName() {
        String name = getAppProperty(WindowController.MIDLET_NAME);
        return (name != null) ? name : midletClass.getName();
    }

    /**
     * Calls one of the MIDlet's protected lifecycle methods (startApp, pauseApp or
     * destroyApp(unconditional)).
     */
    private void callMIDlet(String methodName, boolean unconditional) throws Exception {
        Method method = "destroyApp".equals(methodName)
            ? MIDlet.class.getDeclaredMethod(methodName, boolean.class)
            : MIDlet.class.getDeclaredMethod(methodName);
        method.setAccessible(true);
        try {
            if ("destroyApp".equals(methodName)) method.invoke(midlet, Boolean.valueOf(unconditional));
            else method.invoke(midlet);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            throw (Error) cause;
        }
    }

    // ---- the window ----

    /**
     * Builds the window: the sidebar, the phone (a PlayerPanel with its face, or a SkinnablePanel
     * when mpp.skin.[face] is set) holding the title, ticker, screen and command bar, the keypad,
     * and the menu with pixel doubling and About.
     */
    private void buildWindow() {
        window = new JFrame(getAppProperty(WindowController.MIDLET_NAME));
        window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        window.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                closeWindow();
            }
        });

        contentPanel = new JPanel(new BorderLayout()) {
            // The screen's size times the scale, plus the ticker when one shows.
            public Dimension getPreferredSize() {
                int height = getPreferredHeight();
                if (tickerPanel.isVisible()) height += tickerPanel.getPreferredSize().height;
                return new Dimension(getPreferredWidth(), height);
            }
        };
        contentPanel.setBackground(Color.white);
        contentPanel.add(tickerPanel, BorderLayout.NORTH);
        commandPanel = new CommandPanel();

        sidebarPanel = new SidebarPanel(this);
        fillSidebar();
        keypadPanel = new KeypadPanel(this);

        String face = getAppProperty(WindowController.MPP_PHONE_FACE);
        if (face == null || face.trim().length() == 0) face = WindowController.PHONE_FACE_DEFAULT;
        face = face.trim();
        powerPanel = createPowerPanel(face);

        pixelDoublingSelector.setSelected(scale >= 2);
        pixelDoublingSelector.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                setScale(pixelDoublingSelector.isSelected() ? 2.0 : 1.0);
            }
        });
        JMenuItem aboutItem = new JMenuItem("About");
        aboutItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                aboutApp();
            }
        });
        JMenu menu = new JMenu("Player");
        menu.add(pixelDoublingSelector);
        menu.add(aboutItem);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(menu);
        window.setJMenuBar(menuBar);

        window.getContentPane().setLayout(new BorderLayout());
        window.getContentPane().add(powerPanel, BorderLayout.CENTER);
        // A skin has its own keys and places for the MIDlet's details.
        if (!(powerPanel instanceof SkinnablePanel)) {
            window.getContentPane().add(sidebarPanel, BorderLayout.WEST);
            window.getContentPane().add(keypadPanel, BorderLayout.EAST);
        }
        sidebarPanel.setVisible(!"false".equalsIgnoreCase(getAppProperty(WindowController.MPP_SHOW_SIDEBAR)));
        keypadPanel.setVisible(!"false".equalsIgnoreCase(getAppProperty(WindowController.MPP_SHOW_KEYPAD)));

        window.pack();
        window.setLocationRelativeTo(null);
        window.setVisible(true);
    }

    /**
     * The phone around the screen: a SkinnablePanel when the system property mpp.skin.[face]
     * names a skin, otherwise a PlayerPanel with the face's images ("none" for no face).
     */
    private JPanel createPowerPanel(String face) {
        // Made under a skin too, where it stays out of the window: the purchase panel takes its colours.
        playerPanel = new PlayerPanel(this, titleLabel, contentPanel, commandPanel);
        String skin = System.getProperty("mpp.skin." + face);
        if (skin != null) {
            SkinnablePanel skinnablePanel = new SkinnablePanel(this, face);
            skinnablePanel.setScreen(contentPanel, false);
            fillSkin(skinnablePanel);
            return skinnablePanel;
        }
        playerPanel.applySkin(WindowController.PHONE_FACE_OFF_SWITCH.equals(face) ? null : face);
        return playerPanel;
    }

    /**
     * Gives the skin the MIDlet's MPP-Skin-* settings (they override the skin's own), then its
     * name, vendor, version, description and info URL in the places the skin has for them.
     */
    private void fillSkin(SkinnablePanel skin) {
        Properties skinProperties = new Properties();
        for (String key : appProperties.stringPropertyNames()) {
            if (key.startsWith("MPP-Skin-")) skinProperties.setProperty(key, appProperties.getProperty(key));
        }
        skin.getSkinController().setMidletProperties(skinProperties);
        String description = getAppProperty(WindowController.MPP_DESCRIPTION);
        if (description == null) description = getAppProperty(WindowController.MIDLET_DESCRIPTION);
        if (skin.getMidletNameLabel() != null) skin.getMidletNameLabel().setText(getAppProperty(WindowController.MIDLET_NAME));
        if (skin.getMidletVendorLabel() != null) skin.getMidletVendorLabel().setText(getAppProperty(WindowController.MIDLET_VENDOR));
        if (skin.getMidletVersionLabel() != null) skin.getMidletVersionLabel().setText(getAppProperty(WindowController.MIDLET_VERSION));
        if (skin.getMidletDescriptionTextComponent() != null) skin.getMidletDescriptionTextComponent().setText(description);
        if (skin.getMidletInfoURLTextComponent() != null) skin.getMidletInfoURLTextComponent().setText(getAppProperty(WindowController.MIDLET_INFO_URL));
    }

    /** Shows the MIDlet's icon, name, vendor, version, description, info link and info image. */
    private void fillSidebar() {
        String iconPath = getAppProperty(WindowController.MIDLET_ICON);
        String[] midlet1 = getAppProperty("MIDlet-1").split(",");
        if ((iconPath == null || iconPath.trim().length() == 0) && midlet1.length > 1) iconPath = midlet1[1];
        if (iconPath != null && iconPath.trim().length() > 0) {
            String resource = iconPath.trim();
            URL iconURL = midletLoader.getResource(resource.startsWith("/") ? resource.substring(1) : resource);
            if (iconURL != null) sidebarPanel.midletIconLabel.setIcon(new ImageIcon(iconURL));
        }
        sidebarPanel.midletNameTextField.setText(getAppProperty(WindowController.MIDLET_NAME));
        sidebarPanel.vendorTextField.setText(getAppProperty(WindowController.MIDLET_VENDOR));
        sidebarPanel.configureFields(appProperties);
        String description = getAppProperty(WindowController.MPP_DESCRIPTION);
        if (description == null) description = getAppProperty(WindowController.MIDLET_DESCRIPTION);
        sidebarPanel.descriptionTextComponent.setText(description == null ? "" : description);
        sidebarPanel.setMoreInfoURL(getAppProperty(WindowController.MIDLET_INFO_URL),
            getAppProperty(WindowController.MPP_MORE_INFO_LABEL));
        String infoImage = getAppProperty(WindowController.MPP_MIDLET_INFO_IMAGE_URL);
        if (infoImage != null) {
            try {
                sidebarPanel.setMidletInfoImageURL(new URL(descriptorURL, infoImage.trim()).toString());
            } catch (MalformedURLException exception) {
                System.err.println("Invalid Property Setting: " + WindowController.MPP_MIDLET_INFO_IMAGE_URL + ": " + infoImage);
            }
        }
    }

    /** Switches the scale between 1 and 2; the screen is redrawn and the window follows. */
    private void setScale(double newScale) {
        scale = newScale;
        pixelDoublingSelector.setSelected(scale >= 2);
        if (shown != null) shown._getAdapter().didChange();
        contentPanel.revalidate();
        if (powerPanel instanceof SkinnablePanel) ((SkinnablePanel) powerPanel).setScreen(contentPanel, true);
        window.pack();
        window.repaint();
    }

    /** Closing the window destroys the MIDlet (destroyApp(true)) and quits. */
    private void closeWindow() {
        destroyMIDlet();
        quit();
    }

    /**
     * Calls the running MIDlet's destroyApp(true), unless the demo is over (which destroyed it).
     * destroyApp(true) is unconditional: the player goes on whatever it throws.
     */
    private void destroyMIDlet() {
        if (midlet == null || demoOverDisplayed) return;
        try {
            callMIDlet("destroyApp", true);
        } catch (Throwable throwable) {
            System.err.println("destroyApp: " + throwable);
        }
    }

    /** Stops the demo timer and writes the record stores and the preferences. */
    private void save() {
        if (demoHandler != null) demoHandler.stopDemoTrackerTimer();
        DatabaseAdapter.writeRecordStores(getMIDletName(), this);
        if (preferences != null) preferences.write();
    }

    /** Saves, disposes the window and exits with status 0. */
    private void quit() {
        save();
        disposeWindow();
        exit.accept(0);
    }

    private void disposeWindow() {
        if (window != null) {
            onEventThread(new Runnable() {
                public void run() {
                    tickerPanel.setTicker(null);
                    window.dispose();
                }
            });
        }
    }

    /**
     * The ticker strip above the screen: scrolls the current screen's Ticker text from right to
     * left and reads the text on every step, so Ticker.setString shows at once.
     */
    public static class TickerPanel extends JPanel implements ActionListener {
        private Ticker ticker;
        private int offset;
        private final Timer timer = new Timer(40, this);

        public TickerPanel() {
            setBackground(Color.black);
            setForeground(Color.white);
            setVisible(false);
        }

        public Ticker getTicker() {
            return ticker;
        }

        /** Shows the ticker, or hides the strip for null. */
        public void setTicker(Ticker aTicker) {
            if (aTicker != ticker) offset = 0;
            ticker = aTicker;
            setVisible(aTicker != null);
            if (aTicker != null) timer.start();
            else timer.stop();
        }

        public Dimension getPreferredSize() {
            FontMetrics metrics = getFontMetrics(getFont());
            return new Dimension(0, metrics.getHeight() + 2);
        }

        public void actionPerformed(ActionEvent event) {
            offset += 2;
            repaint();
        }

        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (ticker == null) return;
            String text = ticker.getString();
            FontMetrics metrics = g.getFontMetrics(getFont());
            int span = getWidth() + metrics.stringWidth(text);
            g.setColor(getForeground());
            g.setFont(getFont());
            g.drawString(text, getWidth() - (offset % Math.max(span, 1)), 1 + metrics.getAscent());
        }
    }

    // ---- static settings ----

    public static boolean isWebStarted() {
        return System.getProperty("javawebstart.version") != null;
    }

    public static boolean isKiosk() {
        return Boolean.getBoolean("mpp.kiosk");
    }

    public static boolean isCatalogEnabled() {
        return Boolean.getBoolean("mpp.catalog");
    }

    public static boolean isUsingSimpleButtonLayout() {
        return Boolean.getBoolean("mpp.simpleButtonLayout");
    }

    private static Map powerPlayerProperties;

    /**
     * The player's own details: implementationVersion and uniqueIdentifier (a Long made once per
     * user and kept with DatabaseAdapter.writeObject).
     */
    public static synchronized Map getPowerPlayerProperties() {
        if (powerPlayerProperties == null) {
            Map properties = new HashMap();
            String version = Controller.class.getPackage().getImplementationVersion();
            properties.put("implementationVersion", version == null ? "1.0" : version);
            Object identifier = DatabaseAdapter.readObject("uniqueIdentifier");
            if (!(identifier instanceof Long)) {
                identifier = Long.valueOf(new java.security.SecureRandom().nextLong());
                DatabaseAdapter.writeObject(identifier, "uniqueIdentifier");
            }
            properties.put("uniqueIdentifier", identifier);
            powerPlayerProperties = properties;
        }
        return powerPlayerProperties;
    }

    // ---- screens ----

    public Displayable getCurrent() {
        return current;
    }

    /**
     * Shows the screen (Display.setCurrent): the old screen's adapter is hidden, the new one goes
     * into the content panel and gets the keypad's keys. For the screen already shown it only
     * refreshes the command bar, title and ticker. Calls from MIDlet threads are carried out on the
     * event thread; getCurrent() answers the new screen at once.
     */
    public void setCurrent(final Displayable displayable) {
        if (displayable == null) return;
        current = displayable;
        if (SwingUtilities.isEventDispatchThread()) {
            show(displayable);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    show(displayable);
                }
            });
        }
    }

    private void show(Displayable displayable) {
        if (contentPanel == null || demoOverDisplayed) return;
        if (displayable != shown) {
            Adapter adapter = displayable._getAdapter();
            if (shown != null) {
                shown._getAdapter().hideNotify();
                contentPanel.remove((Component) shown._getAdapter());
            }
            shown = displayable;
            contentPanel.add((Component) adapter, BorderLayout.CENTER);
            if (powerPanel instanceof SkinnablePanel) ((SkinnablePanel) powerPanel).listenForKeyEvents((Component) adapter);
            else keypadPanel.listenForKeyEvents((Component) adapter);
            refreshScreen(displayable);
            contentPanel.revalidate();
            contentPanel.repaint();
            adapter.showNotify();
            if (adapter instanceof ListAdapter) ((ListAdapter) adapter).getComponent().requestFocusInWindow();
        } else {
            refreshScreen(displayable);
        }
    }

    /** Brings the command bar, title and ticker in step with the screen. */
    private void refreshScreen(Displayable displayable) {
        if (powerPanel instanceof SkinnablePanel) {
            ((SkinnablePanel) powerPanel).setDisplayable(displayable);
        } else {
            commandPanel.setDisplayable(displayable);
        }
        String title = displayable.getTitle();
        titleLabel.setText(title == null || title.length() == 0 ? " " : title);
        boolean tickerShown = tickerPanel.isVisible();
        tickerPanel.setTicker(displayable.getTicker());
        if (tickerShown != tickerPanel.isVisible()) {
            contentPanel.revalidate();
            if (powerPanel instanceof SkinnablePanel) ((SkinnablePanel) powerPanel).setScreen(contentPanel, true);
            else window.pack();
        }
    }

    /**
     * Makes the adapter that shows a Displayable or an Item (called once per object, by
     * _getAdapter()).
     */
    public Adapter createAdapter(Object midpObject) {
        if (midpObject instanceof GameCanvas) {
            return new GameCanvasAdapter(this, (GameCanvas) midpObject,
                intProperty(WindowController.MPP_FPS_CAP, 0), intProperty(WindowController.MPP_FPS_LAG, 0));
        } else if (midpObject instanceof Canvas) {
            return new CanvasAdapter(this, (Canvas) midpObject,
                intProperty(WindowController.MPP_FPS_CAP, 0), intProperty(WindowController.MPP_FPS_LAG, 0));
        } else if (midpObject instanceof Form) {
            return new FormAdapter(this, (Form) midpObject);
        } else if (midpObject instanceof List) {
            return new ListAdapter(this, (List) midpObject);
        } else if (midpObject instanceof StringItem) {
            return new StringItemAdapter(this, (StringItem) midpObject);
        } else if (midpObject instanceof TextField) {
            return new TextItemAdapter(this, (TextField) midpObject);
        } else if (midpObject instanceof ImageItem) {
            return new ImageItemAdapter(this, (ImageItem) midpObject);
        } else if (midpObject instanceof Spacer) {
            return new SpacerAdapter(this, (Spacer) midpObject);
        } else if (midpObject instanceof CustomItem) {
            return new CustomItemAdapter(this, (CustomItem) midpObject);
        } else if (midpObject instanceof DateField) {
            return new DateItemAdapter(this, (DateField) midpObject);
        }
        throw new IllegalArgumentException("No adapter for " + midpObject.getClass().getName());
    }

    /** Holds the ticker and the current screen's adapter (or the demo-over panel). */
    public JPanel getContentPanel() {
        return contentPanel;
    }

    /** The current canvas's off-screen image, or null when the current screen has none. */
    public Image getImageBuffer() {
        Displayable displayable = current;
        if (displayable == null) return null;
        javax.microedition.lcdui.Graphics graphics = displayable._getAdapter().getOffscreenGraphics();
        return (graphics == null) ? null : graphics._getBackBuffer();
    }

    /** The screen's width (MPP-Width, default 176) times the scale. */
    public int getPreferredWidth() {
        return (int) (screenWidth * scale);
    }

    /** The screen's height (MPP-Height, default 208) times the scale. */
    public int getPreferredHeight() {
        return (int) (screenHeight * scale);
    }

    public double getScale() {
        return scale;
    }

    public double getUIItemScale() {
        return scale;
    }

    /** True when MPP-Antialias is true: scaled images and text are smoothed. */
    public boolean isAntialiasing() {
        return antialiasing;
    }

    public CommandPanel getCommandPanel() {
        return commandPanel;
    }

    public PlayerPanel getPlayerPanel() {
        return playerPanel;
    }

    public JPanel getPowerPanel() {
        return powerPanel;
    }

    public SidebarPanel getSidebarPanel() {
        return sidebarPanel;
    }

    public JFrame getWindow() {
        return window;
    }

    /**
     * Shows the panel in place of the screen; null brings the screen back.
     */
    public void displayAlternatePanel(JPanel panel) {
        if (powerPanel instanceof SkinnablePanel) {
            ((SkinnablePanel) powerPanel).setPanelOnScreen(panel, 0, 0, 0, 0);
        } else if (playerPanel != null) {
            playerPanel.displayAlternatePanel(panel);
            playerPanel.revalidate();
            playerPanel.repaint();
        }
    }

    /** Lets the keypad (or the skin's buttons) send keys to the screen, or stops it. */
    public void enableKeypadEvents(boolean enable) {
        if (powerPanel instanceof SkinnablePanel) ((SkinnablePanel) powerPanel).getSkinController().enableKeypad(enable);
        else if (keypadPanel != null) keypadPanel.enableKeypad(enable);
    }

    /** Shows or hides the sidebar; the window follows. */
    public void toggleSidebar() {
        sidebarPanel.setVisible(!sidebarPanel.isVisible());
        window.pack();
    }

    /** Shows or hides the keypad; the window follows. */
    public void toggleKeypad() {
        keypadPanel.setVisible(!keypadPanel.isVisible());
        window.pack();
    }

    /** Shows the player's name and version. */
    public void aboutApp() {
        Package aPackage = Controller.class.getPackage();
        String name = aPackage.getImplementationTitle() != null ? aPackage.getImplementationTitle() : "powerplayer";
        Object version = getPowerPlayerProperties().get("implementationVersion");
        JOptionPane.showMessageDialog(window, name + " " + (version != null ? version : "") + "\nA player for MIDP 2.0 MIDlets.",
            "About", JOptionPane.INFORMATION_MESSAGE);
    }

    /** Reports an error on stderr and in a dialog over the window. */
    public void error(final String message, final String title) {
        System.err.println(title + ": " + message);
        Runnable dialog = new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(window, message, title, JOptionPane.ERROR_MESSAGE);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) dialog.run();
        else SwingUtilities.invokeLater(dialog);
    }

    // ---- settings ----

    public String getAppProperty(String key) {
        return appProperties == null ? null : appProperties.getProperty(key);
    }

    public Properties getAppProperties() {
        return appProperties;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public int getKeypadMapping() {
        return keypadMapping;
    }

    public Map getKeycodeOverrides() {
        return keycodeOverrides;
    }

    public boolean isSuppressRecordStores() {
        return "true".equalsIgnoreCase(getAppProperty(WindowController.MPP_SUPPRESS_RECORD_STORES));
    }

    public boolean isMIDletLoaded() {
        return midletClass != null;
    }

    public Class getMIDletClass() {
        return midletClass;
    }

    // ---- lifecycle ----

    /** Pauses the running MIDlet (its pauseApp); nothing when it is paused, stopped or over. */
    public void pauseApp() {
        if (midlet == null || paused || demoOverDisplayed) return;
        paused = true;
        try {
            callMIDlet("pauseApp", false);
        } catch (Throwable throwable) {
            System.err.println("pauseApp: " + throwable);
        }
    }

    /** Resumes a paused MIDlet: MIDP calls startApp again. */
    public void resumeApp() {
        if (midlet == null || !paused || demoOverDisplayed) return;
        paused = false;
        try {
            callMIDlet("startApp", false);
        } catch (Throwable throwable) {
            System.err.println("startApp: " + throwable);
        }
    }

    /**
     * Restarts the MIDlet through the start path, demo checks included: the running MIDlet is
     * destroyed, its data saved and its screen cleared, then a new instance starts.
     */
    public void resetApp() {
        destroyMIDlet();
        save();
        onEventThread(new Runnable() {
            public void run() {
                clearScreen();
                demoOverDisplayed = false;
                contentPanel.removeAll();
                contentPanel.add(tickerPanel, BorderLayout.NORTH);
                displayAlternatePanel(null);
                sidebarPanel.demoTimeRemainingPanel.setVisible(false);
                sidebarPanel.demoReplaysRemainingPanel.setVisible(false);
                sidebarPanel.demoUnitsRemainingPanel.setVisible(false);
                contentPanel.revalidate();
                contentPanel.repaint();
            }
        });
        startMIDlet();
    }

    /**
     * The MIDlet has destroyed itself (notifyDestroyed) or its launch is cancelled: the player
     * saves and quits.
     */
    public void cancelApp() {
        quit();
    }

    /**
     * Opens the MIDlet at the URL (an HTML page's link to a .jad, .jar or .mpz) in the player: the
     * running MIDlet is destroyed, its data saved and its window closed, then the new one goes
     * through the start path.
     */
    public void openAppURL(final String url) {
        destroyMIDlet();
        midlet = null;
        save();
        disposeWindow();
        new Thread(new Runnable() {
            public void run() {
                new Controller().start(new String[] { url });
            }
        }).start();
    }

    /**
     * A demo limit is reached: the MIDlet is stopped (destroyApp(true)) and the demo-over screen,
     * over a snapshot of the last frame, takes the screen's place. Under Web Start its Back to
     * Catalog and Buy buttons show below it.
     */
    public void demoOver(boolean stopMIDlet) {
        if (demoOverDisplayed || contentPanel == null) return;
        if (demoHandler != null) demoHandler.stopDemoTrackerTimer();
        if (stopMIDlet) destroyMIDlet();
        DemoOverPanel demoOverPanel = new DemoOverPanel(this);
        DemoOverPanel.HolderPanel holderPanel = new DemoOverPanel.HolderPanel(demoOverPanel);
        JPanel buttonPanel = new JPanel(new java.awt.GridLayout(0, 1));
        buttonPanel.setOpaque(false);
        if (demoOverPanel.getMoreAppsButton() != null) buttonPanel.add(demoOverPanel.getMoreAppsButton());
        if (demoOverPanel.getBuyButton() != null && isCatalogEnabled()) buttonPanel.add(demoOverPanel.getBuyButton());
        if (buttonPanel.getComponentCount() > 0) holderPanel.add(buttonPanel, BorderLayout.SOUTH);

        demoOverDisplayed = true;
        clearScreen();
        contentPanel.add(holderPanel, BorderLayout.CENTER);
        contentPanel.revalidate();
        contentPanel.repaint();
    }

    /** Takes the MIDlet's screen away: its adapter, the command bar, title and ticker. */
    private void clearScreen() {
        if (shown != null) {
            shown._getAdapter().hideNotify();
            contentPanel.remove((Component) shown._getAdapter());
        }
        shown = null;
        current = null;
        tickerPanel.setTicker(null);
        titleLabel.setText(" ");
        if (powerPanel instanceof SkinnablePanel) ((SkinnablePanel) powerPanel).setDisplayable(null);
        else commandPanel.setDisplayable(null);
    }

    public boolean isDemoOverDisplayed() {
        return demoOverDisplayed;
    }

    // ---- demo and purchase ----

    public DemoHandler getDemoHandler() {
        return demoHandler;
    }

    public PurchaseHandler getPurchaseHandler() {
        return purchaseHandler;
    }

    /** The sidebar's demo countdown label, or the skin's demo label when skinned. */
    public JLabel getDemoTimeRemainingComponent() {
        if (powerPanel instanceof SkinnablePanel) return ((SkinnablePanel) powerPanel).getDemoInfoLabel();
        return sidebarPanel == null ? null : sidebarPanel.demoTimeRemainingLabel;
    }

    /**
     * A duration as "1h 2m 5s" (leading zero parts left out), or with verbose as
     * "1 hour 2 minutes 5 seconds".
     */
    public String getDurationDisplayString(int seconds, boolean verbose) {
        seconds = Math.max(0, seconds);
        int[] parts = { seconds / 3600, (seconds / 60) % 60, seconds % 60 };
        String[] units = verbose ? new String[] { " hour", " minute", " second" } : new String[] { "h", "m", "s" };
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] > 0 || buffer.length() > 0 || i == parts.length - 1) {
                if (buffer.length() > 0) buffer.append(' ');
                buffer.append(parts[i]).append(units[i]);
                if (verbose && parts[i] != 1) buffer.append('s');
            }
        }
        return buffer.toString();
    }

    /**
     * Shows the sidebar's Buy button, enabled or not.
     */
    public void enablePurchase(boolean enable) {
        if (sidebarPanel != null) {
            sidebarPanel.buyButton.setVisible(true);
            sidebarPanel.buyButton.setEnabled(enable);
        }
    }

    /**
     * Hides the sidebar's Buy button.
     */
    public void disablePurchase() {
        if (sidebarPanel != null) {
            sidebarPanel.buyButton.setVisible(false);
        }
    }

    /**
     * The catalog object when one runs; no catalog ships, so there is none.
     */
    public Object getCatalogController() {
        return null;
    }

    public Object getObjectFromDatabase(String objectID) {
        return DatabaseAdapter.readObject(objectID);
    }

    public boolean putObjectInDatabase(String objectID, Object object) {
        return DatabaseAdapter.writeObject(object, objectID);
    }

    public void removeObjectFromDatabase(String objectID) {
        DatabaseAdapter.removeObject(objectID);
    }
}

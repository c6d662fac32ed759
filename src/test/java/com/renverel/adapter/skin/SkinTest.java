/*
 * Tests of the "candybar" example skin around SkinMIDlet, run the way a user starts the player.
 * setUp turns the skin on through a system property. Each test writes a JAD and a manifest-only
 * JAR, calls Controller.main, then takes the controller from MIDlet._delegate and its panel as a
 * SkinnablePanel. The shared events list collects entries from the MIDlet, the canvases, the
 * command listeners and the exit hook, and start clears it. Pointer input is placed by colour:
 * at() finds the overlay area painted in a colour, mouse() sends events at its centre, and
 * brightness() paints the panel off screen to detect highlights.
 */
package com.renverel.adapter.skin;

import static org.junit.jupiter.api.Assertions.*;

import com.renverel.adapter.Controller;
import com.renverel.adapter.ListAdapter;
import com.renverel.adapter.TestPlayer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The example skin "candybar" around a MIDlet, as a user starts it (-Dmpp.skin.candybar=resource). */
public class SkinTest {
	/**
	 * A thread-safe list, because the player may call startApp, destroyApp, key callbacks and the
	 * exit hook on its own threads while the test thread reads the list.
	 */
	static final List<String> events = new CopyOnWriteArrayList<>();

	public static class SkinMIDlet extends MIDlet {
		/**
		 * The last instance built; show uses it to reach the Display.
		 */
		static volatile SkinMIDlet last;
		public SkinMIDlet() { last = this; }
		/**
		 * Logs the MIDlet-Name property, which lets the HTML test tell SkinTest from Other.
		 */
		protected void startApp() { events.add("startApp " + getAppProperty("MIDlet-Name")); }
		protected void pauseApp() {}
		protected void destroyApp(boolean unconditional) { events.add("destroyApp"); }
	}

	static class KeyCanvas extends Canvas {
		protected void paint(Graphics g) {}
		protected void keyPressed(int key) { events.add("pressed " + key); }
		/**
		 * Logged once per key code, so an 800 ms hold gives one entry however many repeats fire.
		 */
		protected void keyRepeated(int key) { if (!events.contains("repeated " + key)) events.add("repeated " + key); }
		protected void keyReleased(int key) { events.add("released " + key); }
	}

	/**
	 * The example overlay.png, whose colours mark the skin's areas for at() and recoloured().
	 */
	static BufferedImage overlay;
	Controller controller;
	SkinnablePanel panel;

	@BeforeAll
	static void setUp() throws Exception {
		// Set before any player starts, as the class comment says a user does, so that
		// MPP-Phone-Face: candybar finds the skin under /candybar on the class path.
		System.setProperty("mpp.skin.candybar", "resource");
		// Exit statuses go into events as "exit <status>" instead of ending the JVM.
		TestPlayer.onExit(status -> events.add("exit " + status));
		overlay = ImageIO.read(SkinTest.class.getResource("/candybar/skin/overlay.png"));
	}

	@AfterAll
	static void tearDown() {
		System.clearProperty("mpp.skin.candybar");
		// Set only by the blank-skin test.
		System.clearProperty("mpp.skin.blank");
	}

	@AfterEach
	void quit() throws Exception {
		// Set only by the kiosk test; cleared here so it cannot leak into other tests.
		System.clearProperty("mpp.kiosk");
		// Cancels whichever player is current. After the HTML test that is the new one, since
		// _delegate has moved to it.
		if (MIDlet._delegate != null && MIDlet._delegate.getWindow() != null) MIDlet._delegate.cancelApp();
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** A JAD (and its manifest-only JAR) for SkinMIDlet with the skin as its face. */
	static File jad(String name, String extra) throws Exception {
		// A fresh temporary directory per call, so the JAR sits beside the JAD and MIDlet-Jar-URL
		// can be just its file name. The JAR manifest carries only MIDlet-1, and extra lines are
		// appended after the JAD's fixed ones.
		File dir = Files.createTempDirectory("skin").toFile();
		TestPlayer.jar(new File(dir, name + ".jar"), Map.of(), "MIDlet-1", name + ", , " + SkinMIDlet.class.getName());
		File jad = new File(dir, name + ".jad");
		Files.writeString(jad.toPath(), "MIDlet-Name: " + name + "\nMIDlet-Vendor: Skin Vendor\nMIDlet-Version: 2.5\n"
			+ "MIDlet-Description: A skinned test\nMIDlet-Info-URL: https://example.org/info\nMIDlet-Jar-URL: " + name
			+ ".jar\nMPP-Phone-Face: candybar\nMPP-Suppress-Record-Stores: true\n" + extra);
		return jad;
	}

	void start(String extra) throws Exception {
		events.clear();
		// Starts the player through main, as from the command line; the new controller can only be
		// picked up afterwards from MIDlet._delegate.
		Controller.main(new String[] { jad("SkinTest", extra).getPath() });
		controller = MIDlet._delegate;
		panel = (SkinnablePanel) controller.getPowerPanel();
	}

	void show(Displayable displayable) throws Exception {
		Display.getDisplay(SkinMIDlet.last).setCurrent(displayable);
		SwingUtilities.invokeAndWait(() -> {});
	}

	@SuppressWarnings("unchecked")
	static Map<Object, Object> images() throws Exception {
		Field field = SkinResources.class.getDeclaredField("resources");
		field.setAccessible(true);
		return (Map<Object, Object>) field.get(null);
	}

	/** The example overlay with one colour's area in another colour. */
	static BufferedImage recoloured(Color from, Color to) {
		// An ARGB copy in which only the pixels exactly equal to from (alpha included, through
		// getRGB) become to.
		BufferedImage image = new BufferedImage(overlay.getWidth(), overlay.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < overlay.getHeight(); y++)
			for (int x = 0; x < overlay.getWidth(); x++)
				image.setRGB(x, y, overlay.getRGB(x, y) == from.getRGB() ? to.getRGB() : overlay.getRGB(x, y));
		return image;
	}

	/** The centre of the area the example overlay marks with this colour. */
	static Point at(Color color) {
		// Bounding box of every pixel of exactly this colour, returned as its centre. A colour the
		// overlay lacks leaves box null, and the call fails with NullPointerException.
		Rectangle box = null;
		for (int y = 0; y < overlay.getHeight(); y++)
			for (int x = 0; x < overlay.getWidth(); x++)
				if (overlay.getRGB(x, y) == color.getRGB()) {
					if (box == null) box = new Rectangle(x, y, 1, 1); else box.add(x, y);
				}
		return new Point((int) box.getCenterX(), (int) box.getCenterY());
	}

	void mouse(int id, Color color) throws Exception {
		Point p = at(color);
		// Overlay coordinates are used directly as panel coordinates. Moves carry no button mask;
		// presses and releases carry BUTTON1_DOWN_MASK.
		SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(),
			id == MouseEvent.MOUSE_MOVED ? 0 : InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1)));
	}

	void click(Color color) throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, color);
		mouse(MouseEvent.MOUSE_RELEASED, color);
	}

	/** The brightness of the skin where the colour's area is, as painted now. */
	int brightness(Color color) throws Exception {
		Point p = at(color);
		// Paints the panel into an off-screen image of its size and sums red, green and blue at
		// the area's centre, giving a value from 0 to 765 that is only compared between calls.
		BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> panel.paint(image.getGraphics()));
		Color c = new Color(image.getRGB(p.x, p.y));
		return c.getRed() + c.getGreen() + c.getBlue();
	}

	static void key(Component target, int id, int code) throws Exception {
		SwingUtilities.invokeAndWait(() -> target.dispatchEvent(
			new KeyEvent(target, id, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
	}

	/** The keyboard key on the target lights the skin's key of this colour while held. */
	void assertKeyLightsWhileHeld(Component target, int code, Color skinKey) throws Exception {
		// A held key must paint darker than before, and the same as before once released.
		int plain = brightness(skinKey);
		key(target, KeyEvent.KEY_PRESSED, code);
		assertTrue(brightness(skinKey) < plain);
		key(target, KeyEvent.KEY_RELEASED, code);
		assertEquals(plain, brightness(skinKey));
	}

	@Test
	void skinShowsScreenKeepingAspectAndTheMIDletDetails() throws Exception {
		start("MPP-Width: 160\nMPP-Height: 160\n");
		// Nothing but startApp was logged: no exit and no destroy during start.
		assertEquals(List.of("startApp SkinTest"), events);
		// The overlay's screen area is 176x240 at (32,54), room below for the soft-key labels: a square screen fills its width, centred.
		assertEquals(new Rectangle(32, 86, 176, 176), controller.getContentPanel().getBounds());
		assertSame(panel, controller.getContentPanel().getParent());
		assertEquals("SkinTest", panel.getMidletNameLabel().getText());
		assertEquals("Skin Vendor", panel.getMidletVendorLabel().getText());
		assertEquals("2.5", panel.getMidletVersionLabel().getText());
		assertTrue(panel.getMidletDescriptionTextComponent().getText().contains("A skinned test"));
		assertTrue(panel.getMidletInfoURLTextComponent().getText().contains("href=\"https://example.org/info\""));
		// The skin's font (skin.properties) is on its labels.
		assertEquals(11, panel.getMidletNameLabel().getFont().getSize());
		// The skin's demo label is the component the controller uses for the demo time remaining.
		assertSame(panel.getDemoInfoLabel(), controller.getDemoTimeRemainingComponent());
	}

	@Test
	void overlayButtonsSendKeysToCanvasWithHighlightsAndKeyboardLightsThem() throws Exception {
		start("");
		KeyCanvas canvas = new KeyCanvas();
		show(canvas);
		// Cleared after show, so the log holds only the key events that follow.
		events.clear();
		// Hover must raise the brightness above plain and a press must lower it below plain. The
		// 800 ms hold gives one repeat, and 53 is Canvas.KEY_NUM5.
		int plain = brightness(SkinController.NUMPAD_5);
		mouse(MouseEvent.MOUSE_MOVED, SkinController.NUMPAD_5);
		assertTrue(brightness(SkinController.NUMPAD_5) > plain, "hover highlight");
		mouse(MouseEvent.MOUSE_PRESSED, SkinController.NUMPAD_5);
		assertTrue(brightness(SkinController.NUMPAD_5) < plain, "click highlight");
		Thread.sleep(800);
		mouse(MouseEvent.MOUSE_RELEASED, SkinController.NUMPAD_5);
		assertEquals(List.of("pressed 53", "repeated 53", "released 53"), events);

		// A keyboard arrow on the canvas lights the skin's arrow while held.
		mouse(MouseEvent.MOUSE_MOVED, SkinController.SCREEN);
		assertKeyLightsWhileHeld((Component) canvas._getAdapter(), KeyEvent.VK_UP, SkinController.ARROW_UP);
	}

	@Test
	void overlayButtonsSendKeyEventsToListAndKeyboardLightsThem() throws Exception {
		start("");
		javax.microedition.lcdui.List list = new javax.microedition.lcdui.List("L", javax.microedition.lcdui.List.IMPLICIT,
			new String[] { "a", "b", "c" }, null);
		show(list);
		// Clicking the skin's down arrow moves the selection from 0 to 1; the extra invokeAndWait
		// lets the queued selection change run first.
		click(SkinController.ARROW_DOWN);
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(1, list.getSelectedIndex());

		// The keyboard key goes to the List adapter's Swing component, not to the panel.
		assertKeyLightsWhileHeld(((ListAdapter) list._getAdapter()).getComponent(), KeyEvent.VK_DOWN, SkinController.ARROW_DOWN);
	}

	@Test
	void softKeysShowAndFireTheScreensCommands() throws Exception {
		start("");
		KeyCanvas canvas = new KeyCanvas();
		Command back = new Command("Back", Command.BACK, 1), go = new Command("Go", Command.OK, 1);
		canvas.addCommand(back);
		canvas.setCommandListener((c, d) -> events.add(c.getLabel() + (d == canvas ? " on canvas" : "")));
		show(canvas);
		canvas.addCommand(go); // added while shown: the soft keys follow
		SwingUtilities.invokeAndWait(() -> {});
		// The private commandHandler field is read by reflection. BACK takes the left soft key
		// label and OK the right one.
		Field field = SkinnablePanel.class.getDeclaredField("commandHandler");
		field.setAccessible(true);
		CommandHandler handler = (CommandHandler) field.get(panel);
		assertEquals("Back", ((JLabel) handler.getLeftCommandComponent()).getText());
		assertEquals("Go", ((JLabel) handler.getRightCommandComponent()).getText());
		events.clear();
		// SOFTKEY_1 fires the left command and SOFTKEY_2 the right one, both on the canvas.
		click(SkinController.SOFTKEY_1);
		click(SkinController.SOFTKEY_2);
		assertEquals(List.of("Back on canvas", "Go on canvas"), events);
	}

	@Test
	void hyperlinkAreaOpensTheJadsLinkOverTheSkins() throws Exception {
		start("MPP-Skin-Hyperlink-1: https://example.org/override\n");
		// The colour of the example overlay's hyperlink area. press returns that colour for a
		// point inside it, and hovering shows the hand cursor.
		Color link = new Color(240, 240, 1);
		mouse(MouseEvent.MOUSE_MOVED, link);
		assertEquals(Cursor.HAND_CURSOR, panel.getCursor().getType());
		Point p = at(link);
		assertEquals(link, panel.getSkinController().press(p.x, p.y));
		// What a release hands to the browser: the JAD's link wins over skin.properties'.
		assertEquals("https://example.org/override", panel.getSkinController().getMidletSkinProperties().getProperty(SkinController.MPP_SKIN_HYPERLINK + 1));
		assertEquals("https://example.com/", panel.getSkinController().getSkinProperties().getProperty(SkinController.MPP_SKIN_HYPERLINK + 1));
	}

	@Test
	void customSoftKeyColourFiresTheCommand() throws Exception {
		// A skin's own left soft key: red 249 is key code -6, blue 0 makes it a custom colour.
		Object plain = images().put("/candybar/skin/overlay", recoloured(SkinController.SOFTKEY_1, new Color(249, 0, 0)));
		// The real overlay is put back in finally, so a failure here does not leave other tests
		// with a recoloured skin.
		try {
			start("");
			KeyCanvas canvas = new KeyCanvas();
			canvas.addCommand(new Command("Back", Command.BACK, 1));
			canvas.setCommandListener((c, d) -> events.add(c.getLabel()));
			show(canvas);
			events.clear();
			click(SkinController.SOFTKEY_1);
			assertEquals(List.of("Back"), events);
		} finally {
			images().put("/candybar/skin/overlay", plain);
		}
	}

	@Test
	void emptySkinValueAndShortFontAreSkipped() throws Exception {
		// A skin on the class path whose skin.properties has an empty link, and a JAD font of two parts.
		File dir = new File(new File(SkinTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "blank/skin");
		dir.mkdirs();
		for (String png : new String[] { "skin.png", "overlay.png" })
			Files.write(new File(dir, png).toPath(), SkinTest.class.getResourceAsStream("/candybar/skin/" + png).readAllBytes());
		Files.writeString(new File(dir, "skin.properties").toPath(), "MPP-Skin-Hyperlink-1 =\n");
		System.setProperty("mpp.skin.blank", "resource");
		// The test only checks that startApp ran, so the player still starts with this two-part
		// font.
		start("MPP-Phone-Face: blank\nMPP-Skin-Font: Serif, 14\n");
		assertEquals(List.of("startApp SkinTest"), events);
		// An empty value in skin.properties is read as no property at all.
		assertNull(panel.getSkinController().getSkinProperties().getProperty(SkinController.MPP_SKIN_HYPERLINK + 1));
	}

	@Test
	void buyLinkShowsTheStoreAtOnceAndCloseResumesTheMIDlet() throws Exception {
		// The example skin has no buy link: its "More info" area gets the buy link's colour.
		Color link = new Color(240, 240, 1);
		Map<Object, Object> images = images();
		// The link area now has the buy link's colour; the real overlay is restored in finally.
		Object plain = images.put("/candybar/skin/overlay", recoloured(link, SkinController.BUY_LINK));
		SwingUtilities.invokeAndWait(() -> {});
		// Both properties apply only to this test and are cleared in finally.
		System.setProperty("javawebstart.version", "1.0");
		System.setProperty("mpp.catalog", "true");
		try {
			start("");
			show(new KeyCanvas());
			click(link);
			SwingUtilities.invokeAndWait(() -> {});
			JButton close = TestPlayer.find(panel, JButton.class, b -> "Close".equals(b.getText()));
			assertTrue(close.isShowing() && close.getWidth() > 0, "the store's panel is laid out at once");
			SwingUtilities.invokeAndWait(close::doClick);
			SwingUtilities.invokeAndWait(() -> {});
			// startApp shows up twice: once at start and once when Close resumes the MIDlet.
			assertEquals(List.of("startApp SkinTest", "startApp SkinTest"), events);
			assertTrue(controller.getContentPanel().isShowing());
			assertFalse(close.isShowing());
		} finally {
			images.put("/candybar/skin/overlay", plain);
			System.clearProperty("javawebstart.version");
			System.clearProperty("mpp.catalog");
		}
	}

	@Test
	void kioskModeHyperlinksDoNothing() throws Exception {
		// In kiosk mode the link area shows no hand cursor and press returns null. Within 300 ms
		// of a click no dialog appears.
		System.setProperty("mpp.kiosk", "true");
		start("MPP-Skin-Hyperlink-1: https://example.org/override\n");
		Color link = new Color(240, 240, 1);
		mouse(MouseEvent.MOUSE_MOVED, link);
		assertEquals(Cursor.DEFAULT_CURSOR, panel.getCursor().getType());
		Point p = at(link);
		assertNull(panel.getSkinController().press(p.x, p.y));
		click(link);
		Thread.sleep(300);
		for (Window window : Window.getWindows()) assertFalse(window instanceof JDialog && window.isShowing(), "no browser attempt");
	}

	@Test
	void htmlPageLinkToJadOpensThatMIDletInThePlayer() throws Exception {
		start("");
		File other = jad("Other", "");
		File page = new File(other.getParentFile(), "page.html");
		Files.writeString(page.toPath(), "<html><body><p>More games</p><a href=\"Other.jad\">Other</a></body></html>");
		HTMLPanel html = new HTMLPanel(page.toURI().toURL(), controller);
		JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> { frame.add(html); frame.setSize(300, 200); frame.setVisible(true); });
		JTextComponent text = html.textPane;
		// Waits up to 5 seconds, in 50 ms steps, for the page to load.
		for (int i = 0; i < 100 && !text.getDocument().getText(0, text.getDocument().getLength()).contains("Other"); i++) Thread.sleep(50);
		assertTrue(text.getDocument().getText(0, text.getDocument().getLength()).contains("More games"));
		Window oldWindow = controller.getWindow();
		SwingUtilities.invokeAndWait(() -> {
			try {
				// "Other" occurs only as the link text. Offset +2 lands inside that word; its view
				// rectangle gives the point to click, halfway down the line.
				int offset = text.getDocument().getText(0, text.getDocument().getLength()).indexOf("Other") + 2;
				Rectangle r = text.modelToView2D(offset).getBounds();
				text.dispatchEvent(new MouseEvent(text, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					r.x, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
			} catch (Exception e) { throw new RuntimeException(e); }
		});
		// Waits up to 10 seconds. The old MIDlet must be destroyed before Other starts, _delegate
		// must be a new controller, and the old window must no longer be displayable.
		for (int i = 0; i < 200 && !events.contains("startApp Other"); i++) Thread.sleep(50);
		frame.dispose();
		assertEquals(List.of("startApp SkinTest", "destroyApp", "startApp Other"), events);
		assertNotSame(controller, MIDlet._delegate);
		assertEquals("Other", MIDlet._delegate.getAppProperty("MIDlet-Name"));
		assertFalse(oldWindow.isDisplayable());
	}
}

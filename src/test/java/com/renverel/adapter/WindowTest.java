/*
 * Tests of the player window around an MIDP screen. Each test starts the player through TestPlayer
 * on a JAR that holds TestPlayer's MIDlet and an icon, and shows a screen on that MIDlet's
 * display. It then works Swing components (command bar buttons, keypad buttons, sidebar edges,
 * faces) on the Swing thread and checks what the screen's listeners heard or what the window
 * shows. The controller field holds the player that was started last, and quit cancels it after
 * every test. Helpers read private fields by reflection, poll for dialogs by title and drive
 * keypad buttons through their models.
 */
package com.renverel.adapter;

import static com.renverel.adapter.TestPlayer.edt;
import static com.renverel.adapter.TestPlayer.find;
import static com.renverel.adapter.TestPlayer.show;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Ticker;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The window around the screen: keypad, command bar, title, ticker, sidebar and faces. */
public class WindowTest {
	/**
	 * Records each key callback as text with its game action. keyRepeated adds "repeated" only
	 * once, so a held key gives the same log however many repeats fire during the hold.
	 */
	static class TestCanvas extends Canvas {
		final List<String> keys = new ArrayList<>();
		protected void paint(Graphics g) {}
		protected void keyPressed(int code) { keys.add("pressed " + getGameAction(code)); }
		protected void keyRepeated(int code) { if (!keys.contains("repeated")) keys.add("repeated"); }
		protected void keyReleased(int code) { keys.add("released " + getGameAction(code)); }
	}

	/**
	 * Set by start and read by keypad() and quit; a second start in one test replaces it, so quit
	 * cancels the later player.
	 */
	Controller controller;

	/** Starts the player on TestPlayer's MIDlet, in a JAR with these attributes and an icon. */
	Controller start(String... attributes) throws Exception {
		// A blank 16x16 PNG made in memory, stored in the JAR as icon.png and named in MIDlet-1 as
		// /icon.png; the sidebar test checks its 16 pixel width.
		ByteArrayOutputStream icon = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", icon);
		List<String> all = new ArrayList<>(List.of("MIDlet-1", "Test, /icon.png, " + TestPlayer.TestMIDlet.class.getName(),
			"MPP-Suppress-Record-Stores", "true"));
		// Appended after the defaults, so in TestPlayer.jar's putValue loop a repeated name
		// overwrites the default value.
		all.addAll(List.of(attributes));
		File jar = TestPlayer.jar(null, Map.of("icon.png", icon.toByteArray()), all.toArray(new String[0]));
		// Exit statuses are dropped here; the player is cancelled in quit instead.
		controller = TestPlayer.start(jar.getPath(), code -> {});
		return controller;
	}

	/**
	 * Reads a field declared on the owner's own class (getDeclaredField does not search
	 * superclasses). The unchecked cast means a wrong type only fails, with ClassCastException,
	 * where the caller assigns the result.
	 */
	static <T> T field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	KeypadPanel keypad() {
		// The keypad is whatever sits in the EAST slot of the window content pane's BorderLayout.
		return (KeypadPanel) ((BorderLayout) controller.getWindow().getContentPane().getLayout()).getLayoutComponent(BorderLayout.EAST);
	}

	static JDialog dialog(String title) throws Exception {
		// Polls up to 50 times, 100 ms apart (about five seconds), for a visible JDialog with
		// exactly this title, because the dialog may be opened later through the event queue; each
		// scan of the windows runs on the Swing thread.
		for (int tries = 0; tries < 50; tries++) {
			JDialog found = edt(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isVisible() && title.equals(((JDialog) w).getTitle())) return (JDialog) w;
				return null;
			});
			if (found != null) return found;
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog " + title);
	}

	/** Presses and releases an on-screen keypad button. */
	static void click(JButton button) throws Exception {
		// Pressing arms and then presses; releasing clears pressed while still armed, the order in
		// which a Swing button model fires its action. Each half is a separate Swing task, so what
		// the press queued runs before the release.
		edt(() -> { button.getModel().setArmed(true); button.getModel().setPressed(true); return null; });
		edt(() -> { button.getModel().setPressed(false); button.getModel().setArmed(false); return null; });
	}

	@AfterEach
	void quit() throws Exception {
		// Stops the player started by this test, then waits for the Swing work that cancelling
		// queued.
		if (controller != null) controller.cancelApp();
		edt(() -> null);
	}

	@Test
	void commandBarTitleAndTickerFollowTheScreen() throws Exception {
		start();
		TestCanvas screen = new TestCanvas();
		Command exit = new Command("Exit", Command.EXIT, 1), ok = new Command("Ok", Command.OK, 1),
			help = new Command("Help", Command.HELP, 2);
		List<String> heard = new ArrayList<>();
		screen.addCommand(help);
		screen.addCommand(exit);
		screen.addCommand(ok);
		// Logs the label and whether the event came from this screen, so "Exittrue" means Exit
		// fired on this canvas.
		screen.setCommandListener((c, d) -> heard.add(c.getLabel() + (d == screen)));
		screen.setTitle("Title");
		screen.setTicker(new Ticker("News"));
		show(screen);

		CommandPanel bar = controller.getCommandPanel();
		// Button 0 is the left soft key and button 1 the right one. With three commands, Exit
		// takes the left and the right shows MENU_LABEL, which opens a popup holding the rest.
		JButton left = (JButton) bar.getComponent(0), right = (JButton) bar.getComponent(1);
		assertEquals("Exit", left.getText());
		assertEquals(CommandPanel.MENU_LABEL, right.getText());
		edt(() -> { left.doClick(); right.doClick(); return null; });
		// The popup opened by the right button's click is the first element of the menu selection
		// path; its first item is Ok, as the heard list shows.
		JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
		edt(() -> { ((JMenuItem) menu.getComponent(0)).doClick(); return null; });
		assertEquals(List.of("Exittrue", "Oktrue"), heard);
		assertEquals("Title", ((javax.swing.JLabel) controller.getPlayerPanel().titleComponent).getText());
		assertTrue(controller.tickerPanel.isShowing());
		assertEquals("News", controller.tickerPanel.getTicker().getString());

		// With Ok gone, only Exit and Help remain, so Help moves onto the right button. Dropping
		// the ticker hides its panel; the empty edt call waits for those updates.
		screen.removeCommand(ok);
		screen.setTicker(null);
		edt(() -> null);
		assertEquals("Help", right.getText());
		assertFalse(controller.tickerPanel.isVisible());
	}

	@Test
	void keypadSendsKeysToCanvasListAndFormAndLightsForKeyboardKeys() throws Exception {
		// This text comes back later in the instructions dialog.
		start("MPP-Instructions", "Press the keys.");
		TestCanvas canvas = new TestCanvas();
		show(canvas);
		// Private fields of the keypad panel, read through reflection.
		JButton up = field(keypad(), "upButton"), down = field(keypad(), "downButton");

		// Held for 800 ms, long enough for at least one repeat. The expected log is press, a
		// single repeated entry and release, all as game action UP.
		edt(() -> { up.getModel().setArmed(true); up.getModel().setPressed(true); return null; });
		Thread.sleep(800);
		edt(() -> { up.getModel().setPressed(false); up.getModel().setArmed(false); return null; });
		assertEquals(List.of("pressed " + Canvas.UP, "repeated", "released " + Canvas.UP), canvas.keys);

		Component adapter = (Component) canvas._getAdapter();
		// A real keyboard DOWN on the canvas's Swing component shows the keypad's down button
		// pressed while the key is held and released afterwards.
		edt(() -> { adapter.dispatchEvent(new KeyEvent(adapter, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED)); return null; });
		assertTrue(down.getModel().isPressed());
		edt(() -> { adapter.dispatchEvent(new KeyEvent(adapter, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED)); return null; });
		assertFalse(down.getModel().isPressed());

		javax.microedition.lcdui.List list = new javax.microedition.lcdui.List("L", javax.microedition.lcdui.List.IMPLICIT,
			new String[] { "a", "b" }, null);
		show(list);
		// On an implicit List, the keypad's down button moves the selection from index 0 to 1.
		click(down);
		assertEquals(1, list.getSelectedIndex());

		FormTest.Probe item = new FormTest.Probe("P");
		show(new javax.microedition.lcdui.Form("F", new javax.microedition.lcdui.Item[] { item }));
		Component itemAdapter = (Component) item._getAdapter();
		// Keypad keys reach the focused item, so focus is asked for first. waitFor polls for up to
		// 3 seconds because focus changes arrive asynchronously.
		edt(() -> { itemAdapter.requestFocus(); return null; });
		TestPlayer.waitFor(() -> java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == itemAdapter, 3000);
		click(up);
		// The probe item logs "key <code>;" for each key it gets.
		assertTrue(item.log.toString().contains("key " + Canvas.UP + ";"));

		edt(() -> { keypad().getInstructionsButton().doClick(); return null; });
		// The instructions dialog is titled with the same text as the button that opens it.
		JDialog instructions = dialog(keypad().getInstructionsButton().getText());
		JTextComponent text = (JTextComponent) edt(() -> find(instructions, JTextComponent.class));
		assertTrue(text.getText().contains("Press the keys."));
		edt(() -> { instructions.dispose(); return null; });
	}

	@Test
	void sidebarShowsTheMIDletAndEdgesMenuAndAboutWork() throws Exception {
		// A 20x10 PNG given to the player as a file URI through MPP-MIDlet-Info-Image-URL; it
		// turns up as an ImagePanel at the sidebar's NORTH.
		File infoImage = File.createTempFile("window", ".png");
		infoImage.deleteOnExit();
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", infoImage);
		// MPP-Show-Keypad false starts the player with the keypad hidden.
		start("MIDlet-Name", "Sidebar Test", "MIDlet-Vendor", "Vendor", "MIDlet-Version", "2.5",
			"MPP-Description", "Described here", "MIDlet-Info-URL", "https://example.com/info", "MPP-Info-URL-Label", "Home",
			"MPP-MIDlet-Info-Image-URL", infoImage.toURI().toString(), "MPP-Show-Keypad", "false");
		SidebarPanel sidebar = controller.getSidebarPanel();
		assertEquals("Sidebar Test", sidebar.midletNameTextField.getText());
		assertEquals("Vendor", sidebar.vendorTextField.getText());
		// The version is the third component of the info panel, compared after trimming.
		assertEquals("2.5", ((JTextField) sidebar.midletInfoPanel.getComponent(2)).getText().trim());
		assertTrue(sidebar.descriptionTextComponent.getText().contains("Described here"));
		assertTrue(sidebar.moreInfo.getText().contains("Home") && sidebar.moreInfo.getText().contains("https://example.com/info"));
		assertEquals(16, sidebar.midletIconLabel.getIcon().getIconWidth());
		assertTrue(((BorderLayout) sidebar.mainPanel.getLayout()).getLayoutComponent(BorderLayout.NORTH) instanceof ImagePanel);

		assertFalse(keypad().isVisible());
		PlayerPanel player = controller.getPlayerPanel();
		// Entering, pressing and releasing the mouse on the phone's east edge brings the hidden
		// keypad back.
		for (int id : new int[] { MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
			edt(() -> { player.eastPanel.dispatchEvent(new MouseEvent(player.eastPanel, id, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1)); return null; });
		assertTrue(keypad().isVisible());

		int width = controller.getWindow().getWidth();
		// Pixel doubling sets the scale to 2.0. The content becomes 352 pixels wide, twice 176, so
		// the window grows by one screen width of 176.
		edt(() -> { controller.pixelDoublingSelector.doClick(); return null; });
		assertEquals(2.0, controller.getScale());
		assertEquals(352, controller.getContentPanel().getPreferredSize().width);
		assertEquals(width + 176, controller.getWindow().getWidth());

		// Queued with invokeLater so this thread does not wait on aboutApp, and goes on to poll
		// for the About dialog.
		SwingUtilities.invokeLater(controller::aboutApp);
		JDialog about = dialog("About");
		String message = (String) ((JOptionPane) find(about, JOptionPane.class)).getMessage();
		// The About message must contain the implementationVersion from the player's properties.
		assertTrue(message.contains(String.valueOf(Controller.getPowerPlayerProperties().get("implementationVersion"))), message);
		edt(() -> { about.dispose(); return null; });
	}

	@Test
	void facesDrawAroundTheScreenUnlessNone() throws Exception {
		start();
		// The east face panel is a direct child of the player panel, and its first child is a
		// clickable image.
		assertSame(controller.getPlayerPanel(), controller.getPlayerPanel().eastPanel.getParent());
		assertTrue(controller.getPlayerPanel().eastPanel.getComponent(0) instanceof PlayerPanel.ClickableImagePanel);
		PlayerPanel player = controller.getPlayerPanel();
		// The component counts stay at 3 and 3 after applySkin, which shows the new face replaced
		// the shown one rather than being added beside it.
		edt(() -> player.applySkin("artdeco/")); // another face (the same images) takes the shown one's place
		assertEquals(List.of(3, 3), edt(() -> List.of(player.getComponentCount(), player.mainPanel.getComponentCount())));
		// The first player is cancelled before a second start that uses MPP-Phone-Face none, which
		// leaves no east or west face panels.
		controller.cancelApp();
		start("MPP-Phone-Face", "none");
		assertNull(controller.getPlayerPanel().eastPanel);
		assertNull(controller.getPlayerPanel().westPanel);
	}
}

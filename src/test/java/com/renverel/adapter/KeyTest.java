/*
 * Tests how the player turns AWT keyboard and mouse events into MIDP key codes, game actions and
 * pointer calls on a canvas. Each test starts a player through start, which records the Controller
 * so close can dispose its window afterwards. show makes a canvas current and returns its
 * CanvasAdapter, and key pushes one synthetic KeyEvent straight into that adapter on the Swing
 * event thread. Rec and Nokia log every callback as a short string, so the assertions compare
 * strings. codeFor chains these steps to read the first code a canvas hears for one key under
 * given JAR attributes.
 */
package com.renverel.adapter;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.*;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.nokia.mid.ui.FullCanvas;

/** Keys and pointer on a Canvas and a FullCanvas, through the Controller's CanvasAdapter. */
public class KeyTest {
	/** Records what the canvas hears. */
	public static class Rec extends Canvas {
		/**
		 * The event thread writes the log while the test thread reads it, so a concurrent list is
		 * used.
		 */
		final List<String> log = new CopyOnWriteArrayList<>();
		protected void paint(Graphics g) {}
		/**
		 * Prefixes: p press, r repeat, u release, and capital P, D, R for pointer press, drag and
		 * release with x,y; an unmapped VK_UP press logs "p38".
		 */
		protected void keyPressed(int k) { log.add("p" + k); }
		protected void keyRepeated(int k) { log.add("r" + k); }
		protected void keyReleased(int k) { log.add("u" + k); }
		protected void pointerPressed(int x, int y) { log.add("P" + x + "," + y); }
		protected void pointerDragged(int x, int y) { log.add("D" + x + "," + y); }
		protected void pointerReleased(int x, int y) { log.add("R" + x + "," + y); }
	}

	/**
	 * Holds every Controller started in the current test, including both of the mouse test's loop
	 * runs, so close can dispose all their windows.
	 */
	static final List<Controller> started = new ArrayList<>();

	/** Starts the player the way main does, on TestPlayer's MIDlet in a JAR with these extra attributes. */
	static Controller start(String... attributes) throws Exception {
		Controller controller = TestPlayer.start(code -> {}, TestPlayer.TestMIDlet.class, "Key", attributes);
		started.add(controller);
		return controller;
	}

	static CanvasAdapter show(Canvas canvas) throws Exception {
		TestPlayer.show(canvas);
		// The cast assumes a shown Canvas gets a CanvasAdapter.
		return (CanvasAdapter) canvas._getAdapter();
	}

	static void key(CanvasAdapter adapter, int id, int code) throws Exception {
		// invokeAndWait runs the handler on the event thread and returns only after it finishes,
		// so the log is complete when key returns.
		SwingUtilities.invokeAndWait(() -> adapter.processKeyEvent(
			new KeyEvent(adapter, id, 0, 0, code, KeyEvent.CHAR_UNDEFINED)));
	}

	/** The code the canvas gets for a keyboard key under these attributes. */
	static String codeFor(int awtKey, String... attributes) throws Exception {
		start(attributes);
		Rec canvas = new Rec();
		key(show(canvas), KeyEvent.KEY_PRESSED, awtKey);
		// Only the first callback counts; if the canvas heard nothing, get(0) throws instead of
		// returning.
		return canvas.log.get(0);
	}

	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> started.forEach(c -> c.getWindow().dispose()));
		started.clear();
	}

	@Test
	void keysBecomeMIDletCodesPerMappingOverrideAndInversion() throws Exception {
		String m = "MPP-Keypad-Mapping";
		// With no mapping attribute the AWT code passes through unchanged.
		assertEquals("p" + KeyEvent.VK_UP, codeFor(KeyEvent.VK_UP));
		// navpad-to-numpad turns the up arrow into keypad 2.
		assertEquals("p" + Canvas.KEY_NUM2, codeFor(KeyEvent.VK_UP, m, "navpad-to-numpad"));
		assertEquals("p" + KeyEvent.VK_UP, codeFor(KeyEvent.VK_NUMPAD2, m, "numpad-to-navpad"));
		// The nokia mapping gives negative codes, left being -3.
		assertEquals("p-3", codeFor(KeyEvent.VK_LEFT, m, "nokia"));
		assertEquals("p20", codeFor(KeyEvent.VK_ENTER, m, "motorola"));
		// MPP-Keypad-Fire-Keycode overrides the code Enter sends, here -5, even under
		// navpad-to-numpad.
		assertEquals("p-5", codeFor(KeyEvent.VK_ENTER, m, "navpad-to-numpad", "MPP-Keypad-Fire-Keycode", "-5"));
		// MPP-Invert-Keypad swaps the numpad's top and bottom rows, so PC numpad 1 arrives as
		// phone key 7.
		assertEquals("p" + Canvas.KEY_NUM7, codeFor(KeyEvent.VK_NUMPAD1, "MPP-Invert-Keypad", "true"));
		assertEquals("p" + Canvas.KEY_STAR, codeFor(KeyEvent.VK_MULTIPLY));
		assertEquals("p" + Canvas.KEY_POUND, codeFor(KeyEvent.VK_MINUS));
	}

	@Test
	void numpadToNavpadCornersAreGameAToD() throws Exception {
		start("MPP-Keypad-Mapping", "numpad-to-navpad");
		Rec canvas = new Rec();
		CanvasAdapter adapter = show(canvas);
		for (int k : new int[] { KeyEvent.VK_NUMPAD1, KeyEvent.VK_NUMPAD3, KeyEvent.VK_NUMPAD7, KeyEvent.VK_NUMPAD9 })
			key(adapter, KeyEvent.KEY_PRESSED, k);
		List<Integer> actions = new ArrayList<>();
		// substring(1) strips the "p" before the code is parsed and mapped to a game action.
		for (String code : canvas.log) actions.add(canvas.getGameAction(Integer.parseInt(code.substring(1))));
		assertEquals(List.of(Canvas.GAME_A, Canvas.GAME_B, Canvas.GAME_C, Canvas.GAME_D), actions);
	}

	@Test
	void pressRepeatReleaseGoFirstToKeyGeneratorsThenCanvasAndFireActions() throws Exception {
		start();
		Rec canvas = new Rec();
		CanvasAdapter adapter = show(canvas);
		List<String> actions = new CopyOnWriteArrayList<>();
		adapter.addCanvasActionListener(e -> actions.add(e.getAction() + "/" + e.getType()));
		// processAction returning true for VK_A takes that key, so the canvas and the action
		// listener never see A.
		adapter.addCanvasActionListener(new KeyGeneratorListener() { // takes the A key
			public boolean processAction(Canvas c, int awtKeyCode, boolean pressed) { return awtKeyCode == KeyEvent.VK_A; }
			public void canvasActionInvoked(CanvasActionEvent e) {}
			public java.awt.Component getCurrentKeyGenerator() { return null; }
			public void setCurrentKeyGenerator(java.awt.Component c) {}
			public void keyPressed(KeyEvent e) {}
			public void keyReleased(KeyEvent e) {}
			public void keyTyped(KeyEvent e) {}
		});
		// Each key is pressed twice and then released; the second press of a held key arrives as
		// keyRepeated.
		for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED }) {
			key(adapter, id, KeyEvent.VK_UP);
			key(adapter, id, KeyEvent.VK_A);
		}
		assertEquals(List.of("p38", "r38", "u38"), canvas.log);
		// Action type 1 is logged for both the press and the repeat, 2 for the release.
		assertEquals(List.of(Canvas.UP + "/1", Canvas.UP + "/1", Canvas.UP + "/2"), actions);
		assertTrue(adapter.isFocusable());
	}

	@Test
	void gameActionsAndKeyCodes() throws Exception {
		Canvas canvas = new Rec();
		// Both AWT codes and phone keypad codes map to game actions, as do -1 and -5 (nokia) and
		// 20 (motorola); VK_A has no action and gives 0.
		int[][] cases = { { KeyEvent.VK_UP, Canvas.UP }, { Canvas.KEY_NUM2, Canvas.UP }, { -1, Canvas.UP },
			{ KeyEvent.VK_DOWN, Canvas.DOWN }, { Canvas.KEY_NUM8, Canvas.DOWN }, { KeyEvent.VK_LEFT, Canvas.LEFT },
			{ Canvas.KEY_NUM4, Canvas.LEFT }, { KeyEvent.VK_RIGHT, Canvas.RIGHT }, { Canvas.KEY_NUM6, Canvas.RIGHT },
			{ KeyEvent.VK_ENTER, Canvas.FIRE }, { Canvas.KEY_NUM5, Canvas.FIRE }, { -5, Canvas.FIRE }, { 20, Canvas.FIRE },
			{ KeyEvent.VK_CONTROL, Canvas.GAME_A }, { KeyEvent.VK_TAB, Canvas.GAME_D }, { KeyEvent.VK_A, 0 } };
		for (int[] c : cases) assertEquals(c[1], canvas.getGameAction(c[0]), "code " + c[0]);
		// getKeyCode depends on the started player's mapping: under nokia, UP comes back as -1 and
		// maps back to UP.
		start("MPP-Keypad-Mapping", "nokia");
		assertEquals(-1, canvas.getKeyCode(Canvas.UP));
		assertEquals(Canvas.UP, canvas.getGameAction(canvas.getKeyCode(Canvas.UP)));
		assertThrows(IllegalArgumentException.class, () -> canvas.getKeyCode(99));
	}

	@Test
	void mouseBecomesPointerEventsInCanvasCoordinatesOnlyWhenEnabled() throws Exception {
		for (String enabled : new String[] { "true", "false" }) {
			// MPP-Scale 2 halves mouse coordinates with integer division: (50,71) becomes (25,35).
			start("MPP-Enable-Mouse-Events", enabled, "MPP-Scale", "2");
			Rec canvas = new Rec();
			CanvasAdapter adapter = show(canvas);
			int[][] events = { { MouseEvent.MOUSE_PRESSED, 40, 60 }, { MouseEvent.MOUSE_DRAGGED, 50, 71 },
				{ MouseEvent.MOUSE_RELEASED, 52, 80 } };
			// dispatchEvent runs the adapter's usual mouse handling instead of calling a handler
			// directly.
			for (int[] e : events) SwingUtilities.invokeAndWait(() -> adapter.dispatchEvent(
				new MouseEvent(adapter, e[0], 0, 0, e[1], e[2], 1, false, MouseEvent.BUTTON1)));
			// With mouse events off the canvas hears nothing at all.
			assertEquals(enabled.equals("true") ? List.of("P20,30", "D25,35", "R26,40") : List.of(), canvas.log);
			assertEquals(enabled.equals("true"), canvas.hasPointerEvents());
		}
	}

	public static class Nokia extends FullCanvas {
		final List<String> log = new CopyOnWriteArrayList<>();
		protected void paint(Graphics g) {}
		protected void keyPressed(int k) { log.add("p" + k); }
		protected void keyReleased(int k) { log.add("u" + k); }
	}

	@Test
	void fullCanvasGetsNokiaCodesAndRefusesCommands() throws Exception {
		start();
		Nokia canvas = new Nokia();
		CanvasAdapter adapter = show(canvas);
		key(adapter, KeyEvent.KEY_PRESSED, KeyEvent.VK_UP);
		key(adapter, KeyEvent.KEY_RELEASED, KeyEvent.VK_UP);
		key(adapter, KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER);
		key(adapter, KeyEvent.KEY_PRESSED, KeyEvent.VK_NUMPAD3);
		// A FullCanvas gets Nokia codes without any mapping attribute: up is -1, Enter -5, and
		// numpad 3 stays KEY_NUM3.
		assertEquals(List.of("p-1", "u-1", "p-5", "p" + Canvas.KEY_NUM3), canvas.log);
		assertEquals(Canvas.UP, canvas.getGameAction(FullCanvas.KEY_UP_ARROW));
		// A FullCanvas refuses commands and a command listener, and its command list stays empty.
		assertThrows(IllegalStateException.class, () -> canvas.addCommand(new Command("Back", Command.BACK, 1)));
		assertThrows(IllegalStateException.class, () -> canvas.setCommandListener((c, d) -> {}));
		assertTrue(canvas._getCommands().isEmpty());
	}
}

/*
 * Runs MIDP Canvas and GameCanvas in the player. KeyTest.start starts a player from name and value
 * attributes and returns its Controller, KeyTest.show puts a canvas on screen and returns its
 * CanvasAdapter, and screen() captures what that adapter paints. The tests check four things:
 * shapes land at canvas coordinates times the scale from MPP-Scale or from pixel doubling;
 * serviceRepaints paints before it returns unless MPP-Suppress-Service-Repaints is true;
 * GameCanvas flushes and key states work; MPP-FPS-Cap and MPP-FPS-Lag throttle frames.
 */
package com.renverel.adapter;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.*;
import javax.microedition.lcdui.game.GameCanvas;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Canvas and GameCanvas painting through the Controller's adapters. */
public class CanvasTest {
	/** Paints a few shapes at known places; counts its paints and paints in its current colour. */
	public static class Shapes extends Canvas {
		/**
		 * paints counts paint calls for the serviceRepaints test. background is volatile because
		 * the test thread sets it and paint reads it.
		 */
		final AtomicInteger paints = new AtomicInteger();
		volatile int background = 0xFFFFFF;
		protected void paint(Graphics g) {
			paints.incrementAndGet();
			g.setColor(background);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xFF0000);
			g.fillRect(10, 10, 20, 20);
			g.setColor(0x0000FF);
			g.drawLine(0, 40, 99, 40);
			// The 2x2 green block at 50,50 is drawn without alpha processing, so 0x00FF00 shows as
			// solid green. At 52,51 the canvas is white again.
			g.drawRGB(new int[] { 0x00FF00, 0x00FF00, 0x00FF00, 0x00FF00 }, 0, 2, 50, 50, 2, 2, false);
			Image image = Image.createImage(4, 2);
			Graphics ig = image.getGraphics();
			ig.setColor(0x00FFFF);
			ig.fillRect(0, 0, 2, 2);
			// TRANS_ROT90 turns the 4x2 image into a 2-wide, 4-tall region at 70,10. The cyan left
			// half of the image becomes the top two rows, so 71,11 is cyan and 71,13 is white.
			g.drawRegion(image, 0, 0, 4, 2, 5 /* TRANS_ROT90 */, 70, 10, Graphics.TOP | Graphics.LEFT);
		}
	}

	@AfterEach
	void close() throws Exception {
		new KeyTest().close();
	}

	/** The adapter as it shows on the screen. */
	static BufferedImage screen(CanvasAdapter adapter) throws Exception {
		BufferedImage image = new BufferedImage(adapter.getWidth(), adapter.getHeight(), BufferedImage.TYPE_INT_RGB);
		// The image takes the adapter's own size, which already includes the scale, and painting
		// runs on the Swing event thread.
		SwingUtilities.invokeAndWait(() -> adapter.paint(image.getGraphics()));
		return image;
	}

	static void assertShapesAt(CanvasAdapter adapter, int s) throws Exception {
		BufferedImage screen = screen(adapter);
		assertEquals(100 * s, adapter.getWidth());
		int[][] expected = { { 20, 20, 0xFF0000 }, { 5, 5, 0xFFFFFF }, { 31, 20, 0xFFFFFF }, { 60, 40, 0x0000FF },
			{ 50, 51, 0x00FF00 }, { 52, 51, 0xFFFFFF }, { 71, 11, 0x00FFFF }, { 71, 13, 0xFFFFFF } };
		for (int[] e : expected)
			assertEquals(e[2], screen.getRGB(e[0] * s + s / 2, e[1] * s + s / 2) & 0xFFFFFF, "at " + e[0] + "," + e[1] + " scale " + s);
	}

	@Test
	void canvasPaintsAtScaleOneTwoAndAfterPixelDoubling() throws Exception {
		// MPP-Scale 2 doubles the adapter from the start. The second player starts at scale 1 and
		// then switches to pixel doubling, and the canvas still reports a width of 100 while the
		// adapter grows to 200.
		KeyTest.start("MPP-Width", "100", "MPP-Height", "80", "MPP-Scale", "2");
		assertShapesAt(KeyTest.show(new Shapes()), 2);
		Controller controller = KeyTest.start("MPP-Width", "100", "MPP-Height", "80");
		Shapes canvas = new Shapes();
		CanvasAdapter adapter = KeyTest.show(canvas);
		assertShapesAt(adapter, 1);
		SwingUtilities.invokeAndWait(() -> controller.pixelDoublingSelector.doClick());
		assertEquals(100, canvas.getWidth());
		assertShapesAt(adapter, 2);
	}

	@Test
	void serviceRepaintsPaintsBeforeReturningUnlessSuppressed() throws Exception {
		for (String suppressed : new String[] { "false", "true" }) {
			KeyTest.start("MPP-Suppress-Service-Repaints", suppressed);
			Shapes canvas = new Shapes();
			CanvasAdapter adapter = KeyTest.show(canvas);
			int before = canvas.paints.get();
			// The event thread is kept busy for a while: 0.3 s, or until released (at most 2 s).
			CountDownLatch release = new CountDownLatch(1);
			// Without suppression, serviceRepaints must wait behind the 300 ms blocker and still
			// count one paint before it returns. With suppression, the 2 s blocker ensures no
			// paint can slip in before the count is checked, and countDown releases the blocker
			// early.
			long busy = suppressed.equals("true") ? 2000 : 300;
			SwingUtilities.invokeLater(() -> { try { release.await(busy, TimeUnit.MILLISECONDS); } catch (InterruptedException e) {} });
			canvas.background = 0x123456;
			canvas.repaint();
			canvas.serviceRepaints();
			assertEquals(suppressed.equals("false") ? before + 1 : before, canvas.paints.get(), "suppressed " + suppressed);
			release.countDown();
			// Two empty round trips through the event queue let the released blocker and the
			// repaint it held back finish before the screen is read.
			SwingUtilities.invokeAndWait(() -> {});
			SwingUtilities.invokeAndWait(() -> {});
			assertEquals(0x123456, screen(adapter).getRGB(2, 2) & 0xFFFFFF, "repaint() paints later anyway");
		}
	}

	public static class Game extends GameCanvas {
		public Game() { super(true); }
		/**
		 * Draws to the off-screen graphics; only flushGraphics puts the frame on screen.
		 */
		void frame(int rgb) { Graphics g = getGraphics(); g.setColor(rgb); g.fillRect(0, 0, getWidth(), getHeight()); flushGraphics(); }
		/**
		 * keyPressed runs on the event thread while the test reads the list, hence a copy-on-write
		 * list.
		 */
		final java.util.List<Integer> keys = new java.util.concurrent.CopyOnWriteArrayList<>();
		protected void keyPressed(int k) { keys.add(k); }
	}

	@Test
	void gameCanvasFlushShowsFrameAndKeyStatesReportHeldKeys() throws Exception {
		Controller controller = KeyTest.start("MPP-Width", "60", "MPP-Height", "60");
		Game game = new Game();
		CanvasAdapter adapter = KeyTest.show(game);
		Robot robot = new Robot();
		robot.waitForIdle();
		for (int rgb : new int[] { 0x0000FF, 0xFF0000 }) {
			game.frame(rgb);
			Point p = adapter.getLocationOnScreen();
			// Robot reads the real screen pixel at the centre of the 60x60 canvas after each
			// flush, so no separate paint request is involved.
			assertEquals(new Color(rgb), robot.getPixelColor(p.x + 30, p.y + 30));
		}
		assertSame(controller.getImageBuffer(), ((GameCanvasAdapter) adapter)._getBackingBuffer());

		KeyTest.key(adapter, KeyEvent.KEY_PRESSED, KeyEvent.VK_UP);
		// A held key shows on every call. A key pressed and released between two calls is reported
		// once, and the next call returns 0.
		assertEquals(GameCanvas.UP_PRESSED, game.getKeyStates());
		assertEquals(GameCanvas.UP_PRESSED, game.getKeyStates(), "still held");
		KeyTest.key(adapter, KeyEvent.KEY_RELEASED, KeyEvent.VK_UP);
		KeyTest.key(adapter, KeyEvent.KEY_PRESSED, KeyEvent.VK_LEFT);
		KeyTest.key(adapter, KeyEvent.KEY_RELEASED, KeyEvent.VK_LEFT);
		assertEquals(GameCanvas.LEFT_PRESSED, game.getKeyStates(), "pressed since the last call");
		assertEquals(0, game.getKeyStates());
		KeyTest.key(adapter, KeyEvent.KEY_PRESSED, KeyEvent.VK_NUMPAD0);
		// The Game was built with super(true), so UP and LEFT never reached keyPressed; only the
		// non-game NUM0 key did.
		assertEquals(java.util.List.of(Canvas.KEY_NUM0), game.keys, "game keys suppressed, others delivered");
	}

	@Test
	void frameCapAndLagLimitHowOftenTheScreenIsRedrawn() throws Exception {
		// Each setting is tried alone. A 5 fps cap or a 200 ms lag makes the two frames after the
		// first take about 400 ms in all, and the check at 380 ms leaves some slack.
		for (String[] setting : new String[][] { { "MPP-FPS-Cap", "5" }, { "MPP-FPS-Lag", "200" } }) {
			KeyTest.start(setting);
			Game game = new Game();
			KeyTest.show(game);
			game.frame(0);
			long start = System.currentTimeMillis();
			game.frame(0);
			game.frame(0);
			assertTrue(System.currentTimeMillis() - start >= 380, setting[0]);
		}
	}
}

package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.renverel.adapter.CanvasAdapter;

/**
 * A canvas with its own off-screen buffer (the adapter's) that the MIDlet draws on and shows with
 * flushGraphics, and a key state that can be polled.
 */
public abstract class GameCanvas extends Canvas {
	public static final int UP_PRESSED = 1 << Canvas.UP;
	public static final int DOWN_PRESSED = 1 << Canvas.DOWN;
	public static final int LEFT_PRESSED = 1 << Canvas.LEFT;
	public static final int RIGHT_PRESSED = 1 << Canvas.RIGHT;
	public static final int FIRE_PRESSED = 1 << Canvas.FIRE;
	public static final int GAME_A_PRESSED = 1 << Canvas.GAME_A;
	public static final int GAME_B_PRESSED = 1 << Canvas.GAME_B;
	public static final int GAME_C_PRESSED = 1 << Canvas.GAME_C;
	public static final int GAME_D_PRESSED = 1 << Canvas.GAME_D;

	private final boolean suppressKeyEvents;

	/** Keys held now, and keys pressed since the last getKeyStates call */
	private int heldKeys, latchedKeys;

	protected GameCanvas(boolean suppressKeyEvents) {
		this.suppressKeyEvents = suppressKeyEvents;
	}

	/** A new Graphics on the off-screen buffer */
	protected Graphics getGraphics() {
		return _canvasAdapter().getOffscreenGraphics();
	}

	/** Shows the whole off-screen buffer; returns once it is on the screen */
	public void flushGraphics() {
		flushGraphics(0, 0, getWidth(), getHeight());
	}

	public void flushGraphics(int x, int y, int width, int height) {
		if (width > 0 && height > 0) _canvasAdapter().flushGraphics(x, y, width, height);
	}

	/** The game keys held now or pressed since the previous call, as *_PRESSED bits */
	public int getKeyStates() {
		synchronized (this) {
			int states = heldKeys | latchedKeys;
			latchedKeys = 0;
			return states;
		}
	}

	/** Draws the off-screen buffer, unless g already draws on it */
	public void paint(Graphics g) {
		Graphics own = getGraphics();
		if (g._getBackBuffer() != own._getBackBuffer()) {
			g._g2d.drawImage(own._getBackBuffer(), 0, 0, getWidth(), getHeight(), null);
		}
		own._g2d.dispose();
	}

	public void _keyPressed(int keyCode) {
		if (keyState(keyCode, true)) super._keyPressed(keyCode);
	}

	public void _keyRepeated(int keyCode) {
		if (!suppressKeyEvents || getGameAction(keyCode) == 0) super._keyRepeated(keyCode);
	}

	public void _keyReleased(int keyCode) {
		if (keyState(keyCode, false)) super._keyReleased(keyCode);
	}

	/** Records a game key's state; true when the key event is still to be delivered */
	private boolean keyState(int keyCode, boolean pressed) {
		int action = getGameAction(keyCode);
		if (action == 0) return true;
		synchronized (this) {
			if (pressed) {
				heldKeys |= 1 << action;
				latchedKeys |= 1 << action;
			} else {
				heldKeys &= ~(1 << action);
			}
		}
		return !suppressKeyEvents;
	}

	private CanvasAdapter _canvasAdapter() {
		return (CanvasAdapter)_getAdapter();
	}
}

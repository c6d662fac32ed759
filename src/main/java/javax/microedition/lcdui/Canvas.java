package javax.microedition.lcdui;

import java.awt.event.KeyEvent;

import javax.microedition.midlet.MIDlet;

import com.renverel.adapter.CanvasAdapter;

/**
 * A screen the MIDlet paints itself. Key codes are the AWT codes that KeyController produces
 * (after the keypad mapping); the public hooks starting with an underscore are called by the
 * adapters, the keypad and the skin.
 */
public abstract class Canvas extends Displayable {
	public static final int UP = 1;
	public static final int DOWN = 6;
	public static final int LEFT = 2;
	public static final int RIGHT = 5;
	public static final int FIRE = 8;
	public static final int GAME_A = 9;
	public static final int GAME_B = 10;
	public static final int GAME_C = 11;
	public static final int GAME_D = 12;

	public static final int KEY_NUM0 = 48;
	public static final int KEY_NUM1 = 49;
	public static final int KEY_NUM2 = 50;
	public static final int KEY_NUM3 = 51;
	public static final int KEY_NUM4 = 52;
	public static final int KEY_NUM5 = 53;
	public static final int KEY_NUM6 = 54;
	public static final int KEY_NUM7 = 55;
	public static final int KEY_NUM8 = 56;
	public static final int KEY_NUM9 = 57;
	public static final int KEY_STAR = 42;
	public static final int KEY_POUND = 35;

	protected Canvas() {
	}

	protected abstract void paint(Graphics g);

	/** Asks for the whole canvas to be painted */
	public final void repaint() {
		repaint(0, 0, getWidth(), getHeight());
	}

	/** Asks for a region to be painted; the paint comes later on the event thread */
	public final void repaint(int x, int y, int width, int height) {
		if (width > 0 && height > 0) _canvasAdapter().repaintCanvas(x, y, width, height);
	}

	/** Paints any pending repaint before returning, unless MPP-Suppress-Service-Repaints is true */
	public final void serviceRepaints() {
		_canvasAdapter().serviceRepaints();
	}

	/**
	 * Game action of a key code: the arrows, Enter and 2/4/6/8/5 (and the codes the Nokia and
	 * Motorola/Sony-Ericsson mappings give them) and Control/Alt/Shift/Tab (1/3/7/9) for GAME_A..D.
	 * 0 for keys without one.
	 */
	public int getGameAction(int keyCode) {
		return gameAction(keyCode);
	}

	/** The game action of a key code, for Canvas and CustomItem */
	static int gameAction(int keyCode) {
		switch (keyCode) {
			case KeyEvent.VK_UP: case KEY_NUM2: case -1: case 1: return UP;
			case KeyEvent.VK_DOWN: case KEY_NUM8: case -2: case 6: return DOWN;
			case KeyEvent.VK_LEFT: case KEY_NUM4: case -3: case 2: return LEFT;
			case KeyEvent.VK_RIGHT: case KEY_NUM6: case -4: case 5: return RIGHT;
			case KeyEvent.VK_ENTER: case KEY_NUM5: case -5: case 20: return FIRE;
			case KeyEvent.VK_CONTROL: case KEY_NUM1: return GAME_A;
			case KeyEvent.VK_ALT: case KEY_NUM3: return GAME_B;
			case KeyEvent.VK_SHIFT: case KEY_NUM7: return GAME_C;
			case KeyEvent.VK_TAB: case KEY_NUM9: return GAME_D;
		}
		return 0;
	}

	/**
	 * Key code of a game action: the code this canvas receives for the keyboard key of that action
	 * under the current keypad mapping.
	 */
	public int getKeyCode(int gameAction) {
		int code;
		switch (gameAction) {
			case UP: code = KeyEvent.VK_UP; break;
			case DOWN: code = KeyEvent.VK_DOWN; break;
			case LEFT: code = KeyEvent.VK_LEFT; break;
			case RIGHT: code = KeyEvent.VK_RIGHT; break;
			case FIRE: code = KeyEvent.VK_ENTER; break;
			case GAME_A: code = KeyEvent.VK_CONTROL; break;
			case GAME_B: code = KeyEvent.VK_ALT; break;
			case GAME_C: code = KeyEvent.VK_SHIFT; break;
			case GAME_D: code = KeyEvent.VK_TAB; break;
			default: throw new IllegalArgumentException("Not a game action: " + gameAction);
		}
		return MIDlet._delegate == null ? code
			: com.renverel.adapter.KeyController.applyKeypadMapping(code, MIDlet._delegate);
	}

	protected void keyPressed(int keyCode) {
	}

	protected void keyRepeated(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
	}

	protected void pointerPressed(int x, int y) {
	}

	protected void pointerDragged(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}

	protected void showNotify() {
	}

	protected void hideNotify() {
	}

	/** The player's screen keeps its size either way: nothing changes */
	public void setFullScreenMode(boolean mode) {
	}

	/** Pointer events come from the mouse when MPP-Enable-Mouse-Events is true */
	public boolean hasPointerEvents() {
		return MIDlet._delegate != null && "true".equalsIgnoreCase(MIDlet._delegate.getAppProperty("MPP-Enable-Mouse-Events"));
	}

	public void _keyPressed(int keyCode) {
		keyPressed(keyCode);
	}

	public void _keyRepeated(int keyCode) {
		keyRepeated(keyCode);
	}

	public void _keyReleased(int keyCode) {
		keyReleased(keyCode);
	}

	public void _pointerPressed(int x, int y) {
		pointerPressed(x, y);
	}

	public void _pointerDragged(int x, int y) {
		pointerDragged(x, y);
	}

	public void _pointerReleased(int x, int y) {
		pointerReleased(x, y);
	}

	/** Called by the adapter to paint into its off-screen buffer */
	public void _paint(Graphics g) {
		paint(g);
	}

	public void _showNotify() {
		showNotify();
	}

	public void _hideNotify() {
		hideNotify();
	}

	private CanvasAdapter _canvasAdapter() {
		return (CanvasAdapter)_getAdapter();
	}
}

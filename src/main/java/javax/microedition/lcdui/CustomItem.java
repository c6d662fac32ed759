/*
 * An item the MIDlet paints and drives itself. Each public underscore hook forwards unchanged to
 * the protected method of the same role, so code outside the package can reach the methods a
 * subclass overrides. Repaints go to the item's adapter, cast to a Component, and invalidate asks
 * for a new layout through _changed.
 */
package javax.microedition.lcdui;

import java.awt.Component;

/**
 * An item the MIDlet paints and drives itself. CustomItemAdapter calls the public _xxx hooks,
 * which call the protected MIDP methods.
 */
public abstract class CustomItem extends Item {
	/**
	 * Interaction mode bits, one power of two each so they combine with OR; NONE is the empty set.
	 */
	protected static final int TRAVERSE_HORIZONTAL = 1;
	protected static final int TRAVERSE_VERTICAL = 2;
	protected static final int KEY_PRESS = 4;
	protected static final int KEY_RELEASE = 8;
	protected static final int KEY_REPEAT = 0x10;
	protected static final int POINTER_PRESS = 0x20;
	protected static final int POINTER_RELEASE = 0x40;
	protected static final int POINTER_DRAG = 0x80;
	protected static final int NONE = 0;

	protected CustomItem(String label) {
		super(label);
	}

	protected abstract int getMinContentWidth();

	protected abstract int getMinContentHeight();

	protected abstract int getPrefContentWidth(int height);

	protected abstract int getPrefContentHeight(int width);

	protected abstract void paint(Graphics g, int w, int h);

	protected void keyPressed(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
	}

	protected void keyRepeated(int keyCode) {
	}

	protected void pointerPressed(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}

	protected void pointerDragged(int x, int y) {
	}

	protected void showNotify() {
	}

	protected void hideNotify() {
	}

	protected void sizeChanged(int w, int h) {
	}

	/** By default the item takes no internal traversal */
	protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
		return false;
	}

	protected void traverseOut() {
	}

	protected final void repaint() {
		// The adapter must be an AWT Component, or this cast throws ClassCastException.
		Component c = (Component) _getAdapter();
		c.repaint();
	}

	protected final void repaint(int x, int y, int w, int h) {
		Component c = (Component) _getAdapter();
		c.repaint(x, y, w, h);
	}

	/** The item's size changed: lay the form out again */
	protected final void invalidate() {
		_changed();
	}

	/** Every interaction reaches the item */
	protected final int getInteractionModes() {
		// All eight bits ORed together give 0xFF, that is 255.
		return TRAVERSE_HORIZONTAL | TRAVERSE_VERTICAL | KEY_PRESS | KEY_RELEASE | KEY_REPEAT
				| POINTER_PRESS | POINTER_RELEASE | POINTER_DRAG;
	}

	/** The same mapping as Canvas.getGameAction: the adapter sends -1..-5 for the arrows and select */
	public int getGameAction(int keyCode) {
		// Shares the switch in Canvas, so a key code gives the same action in both; for example
		// KEY_NUM2 or -1 maps to UP, and unmapped codes give 0.
		return Canvas.gameAction(keyCode);
	}

	/**
	 * The minimum size is the content minimum alone, with no label or padding added.
	 */
	public int getMinimumWidth() {
		return getMinContentWidth();
	}

	public int getMinimumHeight() {
		return getMinContentHeight();
	}

	public void _paint(Graphics g, int w, int h) {
		paint(g, w, h);
	}

	public void _keyPressed(int keyCode) {
		keyPressed(keyCode);
	}

	public void _keyReleased(int keyCode) {
		keyReleased(keyCode);
	}

	public void _keyRepeated(int keyCode) {
		keyRepeated(keyCode);
	}

	public void _pointerPressed(int x, int y) {
		pointerPressed(x, y);
	}

	public void _pointerReleased(int x, int y) {
		pointerReleased(x, y);
	}

	public void _pointerDragged(int x, int y) {
		pointerDragged(x, y);
	}

	public void _showNotify() {
		showNotify();
	}

	public void _hideNotify() {
		hideNotify();
	}

	public void _sizeChanged(int w, int h) {
		sizeChanged(w, h);
	}

	/**
	 * Returns what the subclass's traverse returns, which is false without an override;
	 * visRect_inout is passed on as is.
	 */
	public boolean _traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
		return traverse(dir, viewportWidth, viewportHeight, visRect_inout);
	}

	public void _traverseOut() {
		traverseOut();
	}

	public int _getMinContentWidth() {
		return getMinContentWidth();
	}

	public int _getMinContentHeight() {
		return getMinContentHeight();
	}

	/**
	 * The preferred-size hooks pass the other dimension through, so a caller can ask for a width
	 * given a height, or a height given a width.
	 */
	public int _getPrefContentWidth(int height) {
		return getPrefContentWidth(height);
	}

	public int _getPrefContentHeight(int width) {
		return getPrefContentHeight(width);
	}
}

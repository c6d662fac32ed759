/*
 * An Item built with a null label that only holds a minimum width and height; the constructor and
 * setMinimumSize share one check that rejects negative sizes.
 */
package javax.microedition.lcdui;

/**
 * Blank space of a minimum size in a Form.
 */
public class Spacer extends Item {
	private int minWidth;
	private int minHeight;

	public Spacer(int minWidth, int minHeight) {
		super(null);
		setMinimumSize(minWidth, minHeight);
	}

	public void setMinimumSize(int minWidth, int minHeight) {
		if (minWidth < 0 || minHeight < 0)
			throw new IllegalArgumentException();
		// Zero is allowed; a negative value throws before either field changes.
		this.minWidth = minWidth;
		this.minHeight = minHeight;
		_changed();
	}

	public int getMinimumWidth() {
		return minWidth;
	}

	public int getMinimumHeight() {
		return minHeight;
	}
}

package javax.microedition.lcdui;

import javax.microedition.midlet.MIDlet;
import javax.swing.SwingUtilities;

/**
 * The base of everything a Form holds. Its Swing side is an ItemAdapter, made once on first use.
 */
public abstract class Item {
	public static final int LAYOUT_DEFAULT = 0;
	public static final int LAYOUT_LEFT = 1;
	public static final int LAYOUT_RIGHT = 2;
	public static final int LAYOUT_CENTER = 3;
	public static final int LAYOUT_TOP = 0x10;
	public static final int LAYOUT_BOTTOM = 0x20;
	public static final int LAYOUT_VCENTER = 0x30;
	public static final int LAYOUT_NEWLINE_BEFORE = 0x100;
	public static final int LAYOUT_NEWLINE_AFTER = 0x200;
	public static final int LAYOUT_SHRINK = 0x400;
	public static final int LAYOUT_EXPAND = 0x800;
	public static final int LAYOUT_VSHRINK = 0x1000;
	public static final int LAYOUT_VEXPAND = 0x2000;
	public static final int LAYOUT_2 = 0x4000;

	private String label;
	private Adapter adapter;
	/** The Form holding this item, or null */
	Form form;

	Item(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
		_changed();
	}

	/** The adapter's minimum width, or 0 before it exists */
	public int getMinimumWidth() {
		return adapter instanceof java.awt.Component ? ((java.awt.Component) adapter).getMinimumSize().width : 0;
	}

	/** The adapter's minimum height, or 0 before it exists */
	public int getMinimumHeight() {
		return adapter instanceof java.awt.Component ? ((java.awt.Component) adapter).getMinimumSize().height : 0;
	}

	/** Tells the form's ItemStateListener that the user changed this item */
	public void notifyStateChanged() {
		Form f = form;
		ItemStateListener listener = f == null ? null : f._getItemStateListener();
		if (listener != null)
			listener.itemStateChanged(this);
	}

	/** The Swing side of this item, made by the Controller on first use */
	public synchronized Adapter _getAdapter() {
		if (adapter == null)
			adapter = MIDlet._delegate.createAdapter(this);
		return adapter;
	}

	/**
	 * Shows a change the MIDlet made: through the form's adapter (which refreshes every item and the
	 * layout) when the item is in a Form, else through this item's adapter if it exists.
	 */
	void _changed() {
		if (form != null) {
			form._changed();
			return;
		}
		final Adapter a = adapter;
		if (a != null)
			_runOnSwing(new Runnable() {
				public void run() {
					a.didChange();
				}
			});
	}

	/** Runs at once on the Swing thread, else later on it */
	static void _runOnSwing(Runnable r) {
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}
}

/*
 * Keeps a Form's items in order in a Vector and links each item back through its form field, so
 * that an item sits in at most one Form. insert and set claim an item through own, while delete,
 * deleteAll and a replacing set clear the link. Each change ends with _changed, which has the
 * adapter refresh every row on the Swing thread.
 */
package javax.microedition.lcdui;

import java.util.Vector;

/**
 * A screen of items, shown by FormAdapter one item per row.
 */
public class Form extends Displayable {
	private final Vector items = new Vector();
	private ItemStateListener itemStateListener;

	public Form(String title) {
		setTitle(title);
	}

	public Form(String title, Item[] items) {
		this(title);
		if (items != null)
			for (int i = 0; i < items.length; i++)
				insert(size(), items[i]);
	}

	public int append(Item item) {
		insert(size(), item);
		// The new item is last, so its index is size() - 1.
		return size() - 1;
	}

	public int append(String str) {
		if (str == null)
			throw new NullPointerException();
		return append(new StringItem(null, str));
	}

	public int append(Image img) {
		if (img == null)
			throw new NullPointerException();
		return append(new ImageItem(null, img, Item.LAYOUT_DEFAULT, null));
	}

	public void insert(int itemNum, Item item) {
		own(item);
		// own runs first, so a null item or one held by another Form throws before the list
		// changes.
		items.insertElementAt(item, itemNum);
		_changed();
	}

	public void delete(int itemNum) {
		Item item = (Item) items.remove(itemNum);
		item.form = null;
		_changed();
	}

	public void deleteAll() {
		for (int i = 0; i < items.size(); i++)
			((Item) items.get(i)).form = null;
		items.clear();
		_changed();
	}

	public void set(int itemNum, Item item) {
		Item old = (Item) items.get(itemNum);
		// Setting the item already in that slot does nothing; without this check, own would throw,
		// since the item's form is already this Form.
		if (old == item)
			return;
		own(item);
		items.set(itemNum, item);
		// The old item is released only after the new one has taken its place.
		old.form = null;
		_changed();
	}

	public Item get(int itemNum) {
		return (Item) items.get(itemNum);
	}

	public int size() {
		return items.size();
	}

	public void setItemStateListener(ItemStateListener iListener) {
		itemStateListener = iListener;
	}

	ItemStateListener _getItemStateListener() {
		return itemStateListener;
	}

	/** An item belongs to one Form at a time */
	private void own(Item item) {
		if (item == null)
			throw new NullPointerException();
		if (item.form != null)
			throw new IllegalStateException("item already in a Form");
		item.form = this;
	}

	/** Shows a change at once: the adapter refreshes every item and the rows on the Swing thread */
	void _changed() {
		// On the event thread the refresh runs at once, before this call returns; from any other
		// thread it is queued.
		Item._runOnSwing(new Runnable() {
			public void run() {
				_getAdapter().didChange();
			}
		});
	}
}

package javax.microedition.lcdui;

import java.util.Vector;

/**
 * A screen of choices, shown by ListAdapter. Every change tells the adapter at once.
 */
public class List extends Displayable implements Choice {
	/** The command an IMPLICIT list fires when an element is chosen, unless set otherwise */
	public static final Command SELECT_COMMAND = new Command("", Command.SCREEN, 0);

	private final int type;
	private final Vector strings = new Vector();
	private final Vector images = new Vector();
	private final Vector fonts = new Vector();
	private final Vector selected = new Vector();
	private Command selectCommand = SELECT_COMMAND;

	public List(String title, int listType) {
		this(title, listType, new String[0], null);
	}

	public List(String title, int listType, String[] stringElements, Image[] imageElements) {
		if (listType != IMPLICIT && listType != EXCLUSIVE && listType != MULTIPLE)
			throw new IllegalArgumentException("list type " + listType);
		if (imageElements != null && imageElements.length != stringElements.length)
			throw new IllegalArgumentException("image count");
		type = listType;
		setTitle(title);
		for (int i = 0; i < stringElements.length; i++)
			append(stringElements[i], imageElements == null ? null : imageElements[i]);
	}

	public int size() {
		return strings.size();
	}

	public String getString(int elementNum) {
		return (String) strings.get(elementNum);
	}

	public Image getImage(int elementNum) {
		return (Image) images.get(elementNum);
	}

	public int append(String stringPart, Image imagePart) {
		insert(size(), stringPart, imagePart);
		return size() - 1;
	}

	public void insert(int elementNum, String stringPart, Image imagePart) {
		if (stringPart == null)
			throw new NullPointerException();
		if (elementNum < 0 || elementNum > size())
			throw new IndexOutOfBoundsException();
		strings.insertElementAt(stringPart, elementNum);
		images.insertElementAt(imagePart, elementNum);
		fonts.insertElementAt(Font.getDefaultFont(), elementNum);
		selected.insertElementAt(Boolean.FALSE, elementNum);
		keepOneSelected();
		_changed();
	}

	public void delete(int elementNum) {
		strings.remove(elementNum);
		images.remove(elementNum);
		fonts.remove(elementNum);
		selected.remove(elementNum);
		keepOneSelected();
		_changed();
	}

	public void deleteAll() {
		strings.clear();
		images.clear();
		fonts.clear();
		selected.clear();
		_changed();
	}

	public void set(int elementNum, String stringPart, Image imagePart) {
		if (stringPart == null)
			throw new NullPointerException();
		strings.set(elementNum, stringPart);
		images.set(elementNum, imagePart);
		_changed();
	}

	public boolean isSelected(int elementNum) {
		return ((Boolean) selected.get(elementNum)).booleanValue();
	}

	/** The selected element of an IMPLICIT or EXCLUSIVE list; -1 for MULTIPLE or when empty */
	public int getSelectedIndex() {
		if (type == MULTIPLE)
			return -1;
		return selected.indexOf(Boolean.TRUE);
	}

	public int getSelectedFlags(boolean[] selectedArray_return) {
		if (selectedArray_return.length < size())
			throw new IllegalArgumentException("array too short");
		int count = 0;
		for (int i = 0; i < selectedArray_return.length; i++) {
			selectedArray_return[i] = i < size() && isSelected(i);
			if (selectedArray_return[i])
				count++;
		}
		return count;
	}

	/** In an IMPLICIT or EXCLUSIVE list, selecting one element clears the others; deselecting is ignored */
	public void setSelectedIndex(int elementNum, boolean select) {
		if (elementNum < 0 || elementNum >= size())
			throw new IndexOutOfBoundsException();
		if (type == MULTIPLE) {
			selected.set(elementNum, Boolean.valueOf(select));
		} else {
			if (!select)
				return;
			for (int i = 0; i < size(); i++)
				selected.set(i, Boolean.valueOf(i == elementNum));
		}
		_changed();
	}

	public void setSelectedFlags(boolean[] selectedArray) {
		if (selectedArray.length < size())
			throw new IllegalArgumentException("array too short");
		boolean one = false;
		for (int i = 0; i < size(); i++) {
			boolean select = selectedArray[i] && (type == MULTIPLE || !one);
			one |= select;
			selected.set(i, Boolean.valueOf(select));
		}
		keepOneSelected();
		_changed();
	}

	public void setFont(int elementNum, Font font) {
		fonts.set(elementNum, font == null ? Font.getDefaultFont() : font);
		_changed();
	}

	public Font getFont(int elementNum) {
		return (Font) fonts.get(elementNum);
	}

	/**
	 * Sets the command an IMPLICIT list fires when an element is chosen (null: none); any other
	 * command is added to the list's commands. Other list types ignore it.
	 */
	public void setSelectCommand(Command command) {
		if (type != IMPLICIT)
			return;
		if (command != null && command != SELECT_COMMAND)
			addCommand(command);
		selectCommand = command;
	}

	/** The command an IMPLICIT list fires when an element is chosen, or null */
	public Command _getSelectCommand() {
		return type == IMPLICIT ? selectCommand : null;
	}

	public int _getChoiceType() {
		return type;
	}

	/** An IMPLICIT or EXCLUSIVE list with elements always has one selected */
	private void keepOneSelected() {
		if (type != MULTIPLE && size() > 0 && !selected.contains(Boolean.TRUE))
			selected.set(0, Boolean.TRUE);
	}

	private void _changed() {
		Item._runOnSwing(new Runnable() {
			public void run() {
				_getAdapter().didChange();
			}
		});
	}
}

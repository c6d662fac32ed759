package javax.microedition.lcdui;

/**
 * An editable text in a Form. The adapter asks _validate before each edit the user makes.
 */
public class TextField extends Item {
	public static final int ANY = 0;
	public static final int EMAILADDR = 1;
	public static final int NUMERIC = 2;
	public static final int PHONENUMBER = 3;
	public static final int URL = 4;
	public static final int DECIMAL = 5;
	public static final int CONSTRAINT_MASK = 0xFFFF;
	public static final int PASSWORD = 0x10000;
	public static final int UNEDITABLE = 0x20000;
	public static final int SENSITIVE = 0x40000;
	public static final int NON_PREDICTIVE = 0x80000;
	public static final int INITIAL_CAPS_WORD = 0x100000;
	public static final int INITIAL_CAPS_SENTENCE = 0x200000;

	private String text;
	private int maxSize;
	private int constraints;
	private int caretPosition;

	public TextField(String label, String text, int maxSize, int constraints) {
		super(label);
		if (maxSize <= 0)
			throw new IllegalArgumentException("maxSize " + maxSize);
		this.maxSize = maxSize;
		this.constraints = constraints;
		this.text = text == null ? "" : text;
		if (!_validate(this.text))
			throw new IllegalArgumentException("text does not fit the constraints: " + text);
	}

	public String getString() {
		return text;
	}

	public void setString(String text) {
		if (text == null)
			text = "";
		if (!_validate(text))
			throw new IllegalArgumentException("text does not fit the constraints: " + text);
		boolean changed = !text.equals(this.text);
		this.text = text;
		caretPosition = text.length();
		// the adapter writes back each edit; the same text again needs no refresh
		if (changed)
			_changed();
	}

	public int size() {
		return text.length();
	}

	public int getMaxSize() {
		return maxSize;
	}

	/** A text longer than the new size is cut to it */
	public int setMaxSize(int maxSize) {
		if (maxSize <= 0)
			throw new IllegalArgumentException("maxSize " + maxSize);
		this.maxSize = maxSize;
		if (text.length() > maxSize)
			text = text.substring(0, maxSize);
		_changed();
		return maxSize;
	}

	public int getConstraints() {
		return constraints;
	}

	/** A text that does not fit the new constraints is cleared */
	public void setConstraints(int constraints) {
		this.constraints = constraints;
		if (!_validate(text))
			text = "";
		_changed();
	}

	public int getCaretPosition() {
		return caretPosition;
	}

	/** Called by the adapter when the caret moves */
	public void _setCaretPosition(int position) {
		caretPosition = position;
	}

	/**
	 * Does this text obey the maximum size and the constraint (NUMERIC: an optional minus then
	 * digits; DECIMAL: the same with at most one point; PHONENUMBER: digits and + * # p w ( ) - and
	 * space; the others take any text)?
	 */
	public boolean _validate(String text) {
		if (text == null)
			return false;
		if (text.length() > maxSize)
			return false;
		switch (constraints & CONSTRAINT_MASK) {
		case NUMERIC:
			return text.matches("-?[0-9]*");
		case DECIMAL:
			return text.matches("-?[0-9]*\\.?[0-9]*");
		case PHONENUMBER:
			return text.matches("[0-9+*#pw() -]*");
		default:
			return true;
		}
	}
}

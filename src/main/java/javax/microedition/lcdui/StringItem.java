package javax.microedition.lcdui;

/**
 * A read-only label and text; the text may span several lines.
 */
public class StringItem extends Item {
	private String text;

	public StringItem(String label, String text) {
		super(label);
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		_changed();
	}
}

package javax.microedition.lcdui;

/**
 * Text that scrolls above the screen. The Controller's ticker panel shows it.
 */
public class Ticker {
	private String string;

	public Ticker(String str) {
		setString(str);
	}

	public void setString(String str) {
		if (str == null) throw new NullPointerException();
		string = str;
	}

	public String getString() {
		return string;
	}
}

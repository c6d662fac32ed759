package javax.microedition.lcdui;

/**
 * Hears the changes the user makes to the items of a Form.
 */
public interface ItemStateListener {
	public void itemStateChanged(Item item);
}

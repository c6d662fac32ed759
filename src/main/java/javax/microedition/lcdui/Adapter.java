package javax.microedition.lcdui;

/**
 * The Swing side of a Displayable or an Item, made by the Controller on first use.
 */
public interface Adapter {
	/** The MIDP object changed: bring the component up to date */
	public void didChange();

	public void showNotify();

	public void hideNotify();

	/** The graphics a canvas draws on, or null for screens that have none */
	public Graphics getOffscreenGraphics();
}

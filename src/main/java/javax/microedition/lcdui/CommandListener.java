/*
 * Receives a command together with the displayable it was invoked on.
 */
package javax.microedition.lcdui;

public interface CommandListener {
	public void commandAction(Command c, Displayable d);
}

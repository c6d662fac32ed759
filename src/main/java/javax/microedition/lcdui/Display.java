package javax.microedition.lcdui;

import javax.microedition.midlet.MIDlet;
import javax.swing.SwingUtilities;

/**
 * The MIDlet's display. It hands the current screen to the Controller.
 */
public class Display {
	private static Display display;

	private Display() {
	}

	/** There is one MIDlet per player, so one Display serves every call */
	public static synchronized Display getDisplay(MIDlet m) {
		if (m == null) throw new NullPointerException();
		if (display == null) display = new Display();
		return display;
	}

	public void setCurrent(Displayable nextDisplayable) {
		MIDlet._delegate.setCurrent(nextDisplayable);
	}

	public Displayable getCurrent() {
		return MIDlet._delegate.getCurrent();
	}

	/** Runs r on the event thread, after the events already queued */
	public void callSerially(Runnable r) {
		SwingUtilities.invokeLater(r);
	}
}

package javax.microedition.midlet;

import com.renverel.adapter.BrowserLauncher;
import com.renverel.adapter.Controller;
import com.renverel.adapter.WindowController;

/**
 * The base class of every MIDlet. The player's Controller drives the life cycle and is reached by
 * the MIDP classes through {@link #_delegate}.
 */
public abstract class MIDlet {
	/**
	 * The Controller running this MIDlet. Set before the MIDlet's constructor runs.
	 */
	public static Controller _delegate;

	protected MIDlet() {
	}

	protected abstract void startApp() throws MIDletStateChangeException;

	protected abstract void pauseApp();

	protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

	/**
	 * The MIDlet tells the player it has entered the destroyed state: the player quits.
	 */
	public final void notifyDestroyed() {
		_delegate.cancelApp();
	}

	/**
	 * The MIDlet tells the player it has paused itself.
	 */
	public final void notifyPaused() {
	}

	/**
	 * The MIDlet asks to be resumed.
	 */
	public final void resumeRequest() {
		_delegate.resumeApp();
	}

	public final String getAppProperty(String key) {
		return _delegate.getAppProperty(key);
	}

	/**
	 * An mppdemo:// URL changes the demo tokens; any other URL opens in the desktop's browser.
	 * Always returns false: the MIDlet never has to exit first.
	 */
	public final boolean platformRequest(String URL) throws javax.microedition.io.ConnectionNotFoundException {
		if (URL == null || URL.length() == 0) return false;
		if (URL.toLowerCase().startsWith(WindowController.MPP_DEMO_PROTOCOL)) {
			if (_delegate.getDemoHandler() != null) {
				_delegate.getDemoHandler().handleDemoProtocol(URL.substring(WindowController.MPP_DEMO_PROTOCOL.length()));
			}
			return false;
		}
		try {
			BrowserLauncher.openURL(URL);
		} catch (java.io.IOException e) {
			System.err.println("Could not open " + URL + ": " + e.getMessage());
		}
		return false;
	}
}

import java.util.ListResourceBundle;

/**
 * The "PowerPlayer" bundle for the test locale "xx": PurchaseTest points the web-start
 * report location (webstartURL) at its own server on this machine,
 * named by the system property test.webstartURL.
 */
public class PowerPlayer_xx extends ListResourceBundle {
	protected Object[][] getContents() {
		return new Object[][] { { "webstartURL", System.getProperty("test.webstartURL") } };
	}
}

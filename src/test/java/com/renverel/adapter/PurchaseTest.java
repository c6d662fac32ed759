/*
 * Tests web-start mode with the catalog on, where the sidebar Buy button and the demo-over
 * screen's Buy button open a PurchasePanel whose Close button resumes or returns without unlocking
 * anything; it also tests NetworkUtility.ping reports. Tests reuse DemoTest's start and the
 * DemoMIDlet counters of starts and pauses, which reset and cleanUp prepare and clear around each
 * test. waitFor polls a condition up to a time limit, find searches a component tree, and
 * findButton finds a JButton by its text.
 */
package com.renverel.adapter;

import static com.renverel.adapter.DemoTest.start;
import static com.renverel.adapter.TestPlayer.edt;
import static com.renverel.adapter.TestPlayer.find;
import static com.renverel.adapter.TestPlayer.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.renverel.adapter.DemoTest.DemoMIDlet;
import com.sun.net.httpserver.HttpServer;

/** Buying in web-start mode with the catalog on, and web-start usage reports. */
public class PurchaseTest {
	private final DemoTest demo = new DemoTest();

	@BeforeEach
	void reset() {
		demo.reset();
	}

	@AfterEach
	void cleanUp() throws Exception {
		// The web-start and catalog properties are cleared so later tests do not run in web-start
		// mode.
		System.clearProperty("javawebstart.version");
		System.clearProperty("mpp.catalog");
		demo.cleanUp();
	}

	@Test
	void buyPausesAndShowsTheStoreWhichNeverUnlocks() throws Exception {
		edt(() -> null); // Swing is up before the property is set, as Controller's first use ensures in main
		System.setProperty("javawebstart.version", "1.0");
		System.setProperty("mpp.catalog", "true");
		// Starts a 5-second demo.
		Controller c = start("MPP-Demo-Duration", "5");
		waitFor(() -> c.getSidebarPanel().buyButton.isVisible(), 3000);
		edt(() -> { c.getSidebarPanel().buyButton.doClick(); return null; });
		waitFor(() -> find(c.getPlayerPanel(), PurchasePanel.class) != null, 3000);
		// Opening the store paused the MIDlet exactly once.
		assertEquals(1, DemoMIDlet.pauses.get());

		// The store's panel lies over a dimmed (not pure) red snapshot of the canvas.
		PurchasePanel panel = edt(() -> find(c.getPlayerPanel(), PurchasePanel.class));
		boolean dimmedRed = edt(() -> {
			BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
			panel.paint(image.getGraphics());
			// Samples the middle column 10 pixels down: red exceeding green by over 100 while not
			// being pure 0xff0000 shows a dimmed red snapshot.
			int rgb = image.getRGB(panel.getWidth() / 2, 10);
			int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff;
			return r - g > 100 && (rgb & 0xffffff) != 0xff0000;
		});
		assertTrue(dimmedRed);

		// The demo timer waits while the store is open.
		Thread.sleep(5500);
		assertFalse(c.isDemoOverDisplayed());
		assertEquals("5s", edt(() -> c.getDemoTimeRemainingComponent().getText()));

		edt(() -> { findButton(panel, "Close").doClick(); return null; });
		waitFor(() -> find(c.getPlayerPanel(), PurchasePanel.class) == null && c.getContentPanel().isShowing(), 3000);
		// Two starts: the first launch plus the resume on closing.
		assertEquals(2, DemoMIDlet.starts.get(), "closing resumes the MIDlet");
		// Nothing was bought: the resumed timer still ends the demo.
		waitFor(c::isDemoOverDisplayed, 8000);

		// The demo-over screen's Buy button opens the store too; closing it leaves the demo over.
		edt(() -> { findButton(c.getContentPanel(), "Buy").doClick(); return null; });
		waitFor(() -> find(c.getPlayerPanel(), PurchasePanel.class) != null, 3000);
		PurchasePanel second = edt(() -> find(c.getPlayerPanel(), PurchasePanel.class));
		edt(() -> { findButton(second, "Close").doClick(); return null; });
		waitFor(() -> find(c.getPlayerPanel(), PurchasePanel.class) == null, 3000);
		assertTrue(c.isDemoOverDisplayed());
		// The second store, opened after the demo ended, neither pauses nor resumes the MIDlet.
		assertEquals(2, DemoMIDlet.starts.get());
		assertEquals(1, DemoMIDlet.pauses.get());
		c.cancelApp();
	}

	@Test
	void demoOverBuyInASkinShowsTheStoreAndCloseReturnsToTheDemoOverScreen() throws Exception {
		edt(() -> null);
		System.setProperty("javawebstart.version", "1.0");
		System.setProperty("mpp.catalog", "true");
		// Sets the candybar skin's source; cleanUp does not clear it, so the finally block does.
		System.setProperty("mpp.skin.candybar", "resource");
		try {
			Controller c = start("MPP-Phone-Face", "candybar", "MPP-Demo-Tokens", "1");
			// With one demo token, using it ends the demo.
			DemoMIDlet.last.platformRequest("mppdemo://useToken");
			waitFor(c::isDemoOverDisplayed, 3000);
			// Records pixel doubling first, since closing the store must leave it as it was and
			// the selector enabled.
			boolean doubled = edt(() -> c.pixelDoublingSelector.isSelected());
			edt(() -> { findButton(c.getContentPanel(), "Buy").doClick(); return null; });
			// With a skin, the store appears in the power panel rather than the player panel.
			waitFor(() -> find(c.getPowerPanel(), PurchasePanel.class) != null, 3000);
			PurchasePanel panel = edt(() -> find(c.getPowerPanel(), PurchasePanel.class));
			edt(() -> { findButton(panel, "Close").doClick(); return null; });
			waitFor(() -> find(c.getPowerPanel(), PurchasePanel.class) == null && findButton(c.getContentPanel(), "Buy").isShowing(), 3000);
			assertEquals(doubled, edt(() -> c.pixelDoublingSelector.isSelected()));
			assertTrue(c.pixelDoublingSelector.isEnabled());
			assertTrue(c.isDemoOverDisplayed());
			assertEquals(1, DemoMIDlet.starts.get());
			c.cancelApp();
		} finally {
			System.clearProperty("mpp.skin.candybar");
		}
	}

	static JButton findButton(java.awt.Component root, String text) {
		return find(root, JButton.class, b -> text.equals(b.getText()));
	}

	@Test
	void reportsGoToTheWebstartLocationOnlyWhenWebStarted() throws Exception {
		List<String> heard = new CopyOnWriteArrayList<>();
		// Binding to port 0 on loopback picks a free port; the handler records path and User-Agent
		// and replies 204 with no body.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			heard.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		Locale locale = Locale.getDefault();
		try {
			// The test's bundle for locale "xx" (PowerPlayer_xx) names this server as webstartURL.
			System.setProperty("test.webstartURL", "http://localhost:" + server.getAddress().getPort() + "/ping");
			Locale.setDefault(new Locale("xx"));
			// Without javawebstart.version the ping sends nothing; the 300 ms sleep gives an
			// asynchronous send time to show up.
			NetworkUtility.ping("externalLink", "moreInfo", "http://outside.example/info");
			Thread.sleep(300);
			assertTrue(heard.isEmpty(), "nothing is sent outside web-start mode");

			System.setProperty("javawebstart.version", "1.0");
			NetworkUtility.ping("externalLink", "moreInfo", "http://outside.example/info");
			// Polls up to 5 seconds for the asynchronous request.
			long end = System.currentTimeMillis() + 5000;
			while (heard.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50);
			// The expected User-Agent ends with /sampleplayer/, the implementation version, and
			// the unique identifier in hex.
			String ua = "/sampleplayer/" + Controller.getPowerPlayerProperties().get("implementationVersion") + "/"
				+ Long.toHexString((Long) Controller.getPowerPlayerProperties().get("uniqueIdentifier"));
			assertEquals(1, heard.size());
			// The path is the webstartURL path followed by the ping arguments, with the scheme
			// dropped from the outside URL.
			assertTrue(heard.get(0).startsWith("/ping/externalLink/moreInfo/outside.example/info Java/"), heard.get(0));
			assertTrue(heard.get(0).endsWith(ua), heard.get(0));
		} finally {
			// The default locale is restored so "xx" does not leak into other tests.
			Locale.setDefault(locale);
			server.stop(0);
		}
	}
}

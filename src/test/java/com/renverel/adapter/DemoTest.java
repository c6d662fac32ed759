package com.renverel.adapter;

import static com.renverel.adapter.TestPlayer.edt;
import static com.renverel.adapter.TestPlayer.find;
import static com.renverel.adapter.TestPlayer.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Demo limits (uses, duration, tokens) and the demo-over screen, through the real start path. */
public class DemoTest {
	/** A MIDlet showing a red canvas; counts its lifecycle calls. */
	public static class DemoMIDlet extends MIDlet {
		/**
		 * These are static because the player builds the MIDlet itself; reset zeroes them before
		 * each test.
		 */
		static final AtomicInteger starts = new AtomicInteger(), pauses = new AtomicInteger(), destroys = new AtomicInteger();
		static volatile DemoMIDlet last;
		final Canvas canvas = new Canvas() {
			protected void paint(Graphics g) {
				g.setColor(0xff0000);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		};
		public DemoMIDlet() { last = this; }
		protected void startApp() { starts.incrementAndGet(); Display.getDisplay(this).setCurrent(canvas); }
		protected void pauseApp() { pauses.incrementAndGet(); }
		protected void destroyApp(boolean unconditional) { destroys.incrementAndGet(); }
	}

	static String name;

	@BeforeEach
	void reset() {
		name = "Demo-" + System.nanoTime();
		DemoMIDlet.starts.set(0);
		DemoMIDlet.pauses.set(0);
		DemoMIDlet.destroys.set(0);
	}

	@AfterEach
	void cleanUp() throws Exception {
		// Removes the entry named by the decimal hashCode of name + "preferences" from the user
		// node for JREBundle.a's package. flush writes the removal out.
		Preferences node = Preferences.userNodeForPackage(JREBundle.a.class);
		node.remove(Integer.toString((name + "preferences").hashCode()));
		node.flush();
	}

	/** Starts the player the way main does, on DemoMIDlet in a JAR with the given attributes. */
	static Controller start(String... attributes) throws Exception {
		// Appends MIDlet-Version 1.0, the version that the -1.0 suffix of the system property in
		// aStartOptionDoesNotRestoreASpentDemo matches.
		String[] all = Arrays.copyOf(attributes, attributes.length + 2);
		all[attributes.length] = "MIDlet-Version";
		all[attributes.length + 1] = "1.0";
		// The exit callback ignores codes, so cancelApp never ends the JVM.
		Controller controller = TestPlayer.start(code -> {}, DemoMIDlet.class, name, all);
		// An empty task on the event thread waits until the UI work of the start has run.
		edt(() -> null);
		return controller;
	}

	/** Starts after earlier runs used the demo up: it shows the demo-over screen and says it expired. */
	static Controller startExpired(String... attributes) throws Exception {
		int starts = DemoMIDlet.starts.get();
		Controller c = start(attributes);
		waitFor(c::isDemoOverDisplayed, 3000);
		assertTrue(closeDialog().contains("has expired"));
		assertEquals(starts, DemoMIDlet.starts.get(), "an expired demo never starts the MIDlet");
		return c;
	}

	/** Closes the demo's message dialog and returns its message. */
	static String closeDialog() throws Exception {
		String[] message = new String[1];
		// Polls up to 3 s for a visible JDialog, takes the message of its JOptionPane and disposes
		// the dialog.
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isVisible()) {
					message[0] = String.valueOf(find(w, JOptionPane.class).getMessage());
					w.dispose();
					return true;
				}
			}
			return false;
		}, 3000);
		return message[0];
	}

	static String demoOverText(Controller c) throws Exception {
		return edt(() -> {
			JTextPane pane = find(find(c.getContentPanel(), DemoOverPanel.HolderPanel.class), JTextPane.class);
			return pane.getDocument().getText(0, pane.getDocument().getLength()).trim();
		});
	}

	@Test
	void numberOfUsesAllowsTwoStartsThenShowsDemoOver() throws Exception {
		for (String left : new String[] { "2", "1" }) {
			Controller c = start("MPP-Demo-Number-Of-Uses", "2");
			// The label counts the current run: it shows 2 on the first start and 1 on the second,
			// and the third start is expired and shows 0.
			assertEquals(left, edt(() -> c.getSidebarPanel().demoReplaysRemainingLabel.getText()));
			assertTrue(edt(() -> c.getSidebarPanel().demoReplaysRemainingPanel.isVisible()));
			assertFalse(c.isDemoOverDisplayed());
			c.cancelApp();
		}
		assertEquals(2, DemoMIDlet.starts.get());

		Controller c = startExpired("MPP-Demo-Number-Of-Uses", "2");
		assertEquals("0", edt(() -> c.getSidebarPanel().demoReplaysRemainingLabel.getText()));
		c.cancelApp();
	}

	@Test
	void aStartOptionDoesNotRestoreASpentDemo() throws Exception {
		start("MPP-Demo-Number-Of-Uses", "1").cancelApp();
		// Even with this property claiming 3 uses left, the spent demo stays expired, and
		// DemoMIDlet starts only once in all.
		System.setProperty("MPP-Demo-Number-Of-Uses-Remaining-1.0", "3");
		try {
			startExpired("MPP-Demo-Number-Of-Uses", "1").cancelApp();
		} finally {
			System.clearProperty("MPP-Demo-Number-Of-Uses-Remaining-1.0");
		}
		assertEquals(1, DemoMIDlet.starts.get());
	}

	@Test
	void durationCountsDownThenStopsWithTheConfiguredMessage() throws Exception {
		Controller c = start("MPP-Demo-Duration", "5",
			"MPP-Demo-Over-Message", "<html><body>Bye from <appProp>MIDlet-Name</appProp>!</body></html>");
		assertEquals("5s", edt(() -> c.getDemoTimeRemainingComponent().getText()));
		assertTrue(edt(() -> c.getSidebarPanel().demoTimeRemainingPanel.isVisible()));
		// A 5 s limit is given up to 8 s. When it ends, the MIDlet is destroyed exactly once and
		// nothing is current on the display.
		waitFor(c::isDemoOverDisplayed, 8000);
		assertEquals(1, DemoMIDlet.destroys.get());
		assertEquals("0s", edt(() -> c.getDemoTimeRemainingComponent().getText()));
		assertEquals("Bye from " + name + "!", demoOverText(c));
		assertNull(c.getCurrent());
		c.cancelApp();
	}

	@Test
	void trackedDurationCarriesOverToTheNextRun() throws Exception {
		Controller c1 = start("MPP-Demo-Duration", "10t");
		assertEquals(" Total Time Left:", edt(() -> c1.getSidebarPanel().demoTimeLabel.getText()));
		assertEquals("10s", edt(() -> c1.getDemoTimeRemainingComponent().getText()));
		// The first run stops with 5 s left, and the second run resumes at 5s rather than 10s.
		// When the second run has used that up, a third start is expired.
		waitFor(() -> "5s".equals(c1.getDemoTimeRemainingComponent().getText()), 8000);
		c1.cancelApp();

		Controller c2 = start("MPP-Demo-Duration", "10t");
		assertEquals("5s", edt(() -> c2.getDemoTimeRemainingComponent().getText()));
		waitFor(c2::isDemoOverDisplayed, 8000);
		c2.cancelApp();

		startExpired("MPP-Demo-Duration", "10t").cancelApp();
	}

	@Test
	void tokensAreSpentAddedSetAndCarriedOver() throws Exception {
		Controller c1 = start("MPP-Demo-Tokens", "3t");
		assertEquals(" Total Units Left:", edt(() -> c1.getSidebarPanel().demoUnitsLabel.getText()));
		assertEquals("3", edt(() -> c1.getSidebarPanel().demoUnitsRemainingLabel.getText()));
		assertTrue(edt(() -> c1.getSidebarPanel().demoUnitsRemainingPanel.isVisible()));
		// useToken spends one token: 3 becomes 2, and the next run starts from 2.
		DemoMIDlet.last.platformRequest("mppdemo://useToken");
		assertEquals("2", edt(() -> c1.getSidebarPanel().demoUnitsRemainingLabel.getText()));
		c1.cancelApp();

		Controller c2 = start("MPP-Demo-Tokens", "3t");
		DemoHandler demo = c2.getDemoHandler();
		assertEquals(2, demo.getDemoTokens());
		// setTokens=x is not a number and useToken=-1 is refused, so the count stays at 2.
		DemoMIDlet.last.platformRequest("mppdemo://setTokens=x&useToken=-1");
		assertEquals(2, demo.getDemoTokens(), "malformed values are ignored");
		DemoMIDlet.last.platformRequest("mppdemo://addToken=3");
		assertEquals(5, demo.getDemoTokens());
		// After setTokens=1, the next useToken reaches 0 and shows the default message "The demo
		// of <name> is over.".
		DemoMIDlet.last.platformRequest("mppdemo://setTokens=1");
		assertEquals("1", edt(() -> c2.getSidebarPanel().demoUnitsRemainingLabel.getText()));
		assertFalse(c2.isDemoOverDisplayed());
		DemoMIDlet.last.platformRequest("mppdemo://useToken");
		waitFor(c2::isDemoOverDisplayed, 3000);
		assertEquals("The demo of " + name + " is over.", demoOverText(c2));
		DemoMIDlet.last.platformRequest("mppdemo://addToken=5");
		assertEquals(0, demo.getDemoTokens(), "an exhausted demo stays over");
		c2.cancelApp();

		// Zero tokens carry over, so the next start is expired.
		startExpired("MPP-Demo-Tokens", "3t").cancelApp();
	}
}

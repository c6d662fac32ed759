/*
 * Starts the player through TestPlayer.start on temporary JAR and JAD files, with a callback that
 * records exit codes instead of ending the JVM. TestMIDlet logs its lifecycle into the static
 * calls list. The tests cover: a JAD whose relative MIDlet-Jar-URL is resolved, with JAD values
 * winning over the manifest; a window close that destroys the MIDlet unconditionally, saves
 * preferences and exits 0; notifyDestroyed exiting 0 without destroyApp; and bad input printing to
 * stderr and exiting 1 with no window. start() clears both lists, so each run's record starts
 * empty.
 */
package com.renverel.adapter;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.microedition.midlet.MIDlet;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The start on a JAD or a JAR, bad input, and the quit. */
public class ControllerTest {
	/**
	 * These are static because the player, not the test, builds TestMIDlet from the class named in
	 * MIDlet-1.
	 */
	static final List<String> calls = new ArrayList<>();
	static final List<Integer> exits = new ArrayList<>();

	public static class TestMIDlet extends MIDlet {
		static volatile TestMIDlet last;
		public TestMIDlet() {
			// The expected "constructed with delegate" means the Controller must already be
			// MIDlet._delegate before the MIDlet constructor runs.
			calls.add(MIDlet._delegate != null ? "constructed with delegate" : "constructed without delegate");
			last = this;
		}
		protected void startApp() { calls.add("startApp"); }
		protected void pauseApp() {}
		protected void destroyApp(boolean unconditional) { calls.add("destroyApp " + unconditional); }
	}

	/** A JAR holding only a manifest with these main attributes (name, value...). */
	static File jar(String... attributes) throws Exception {
		return TestPlayer.jar(null, Map.of(), attributes);
	}

	static Controller start(String path) {
		calls.clear();
		exits.clear();
		return TestPlayer.start(path, exits::add);
	}

	Controller controller;

	@AfterEach
	void quit() throws Exception {
		// Runs that fail at start leave getWindow null, and badInputEndsWithAMessageAndStatusOne
		// nulls controller, so cancelApp is skipped for them.
		if (controller != null && controller.getWindow() != null) controller.cancelApp();
		SwingUtilities.invokeAndWait(() -> {});
	}

	@Test
	void startsOnJadWithJarURLResolvedAndJadValuesWinning() throws Exception {
		// The MIDlet-1 value is the MIDlet name, an empty icon and the class. MIDlet-Vendor
		// appears only in the manifest, so its value must come through.
		File jar = jar("MIDlet-1", "Test, , " + TestMIDlet.class.getName(), "MIDlet-Name", "FromManifest",
			"MIDlet-Vendor", "Manifest Vendor", "MPP-Suppress-Record-Stores", "true");
		File jad = new File(jar.getParentFile(), jar.getName().replace(".jar", ".jad"));
		jad.deleteOnExit();
		// The JAD names the JAR by its bare file name, which must be resolved against the JAD's
		// folder. Its MIDlet-Name, FromJad, overrides the manifest's FromManifest.
		Files.writeString(jad.toPath(), "MIDlet-Name: FromJad\nMIDlet-Jar-URL: " + jar.getName() + "\n");

		controller = start(jad.getPath());

		assertEquals(List.of("constructed with delegate", "startApp"), calls);
		assertSame(controller, MIDlet._delegate);
		assertEquals("FromJad", controller.getAppProperty("MIDlet-Name"));
		assertEquals("Manifest Vendor", controller.getAppProperty("MIDlet-Vendor"));
		assertTrue(controller.getWindow().isVisible());
		assertTrue(exits.isEmpty());
	}

	@Test
	void startsOnJarAndClosingTheWindowDestroysSavesAndExitsZero() throws Exception {
		controller = start(jar("MIDlet-1", "Test, , " + TestMIDlet.class.getName(), "MIDlet-Name", "Controller",
			"MPP-Suppress-Record-Stores", "true").getPath());
		assertEquals(List.of("constructed with delegate", "startApp"), calls);
		controller.getPreferences().put("controller-key", "kept");

		// Sends WINDOW_CLOSING on the event thread, as a user's close would.
		SwingUtilities.invokeAndWait(() -> controller.getWindow().dispatchEvent(
			new WindowEvent(controller.getWindow(), WindowEvent.WINDOW_CLOSING)));

		assertEquals("destroyApp true", calls.get(calls.size() - 1));
		assertEquals(List.of(0), exits);
		assertFalse(controller.getWindow().isDisplayable());
		// The preference put above must be saved under the MIDlet-Name, Controller, by the time
		// the window has closed.
		assertEquals("kept", DatabaseAdapter.readPreferences("Controller").get("controller-key"));
	}

	@Test
	void notifyDestroyedQuitsWithZero() throws Exception {
		controller = start(jar("MIDlet-1", "Test, , " + TestMIDlet.class.getName(),
			"MPP-Suppress-Record-Stores", "true").getPath());
		// notifyDestroyed tells the player that the MIDlet has already cleaned up, so destroyApp
		// must not be called.
		TestMIDlet.last.notifyDestroyed();
		assertEquals(List.of(0), exits);
		assertFalse(calls.contains("destroyApp true"));
		assertFalse(controller.getWindow().isDisplayable());
	}

	@Test
	void badInputEndsWithAMessageAndStatusOne() throws Exception {
		File noMIDlet1 = File.createTempFile("controller", ".jad");
		noMIDlet1.deleteOnExit();
		File jar = jar("MIDlet-Name", "NoMIDlet");
		Files.writeString(noMIDlet1.toPath(), "MIDlet-Jar-URL: " + jar.getName() + "\n");
		String notAMIDlet = jar("MIDlet-1", "X, , java.lang.String").getPath();
		// Each case pairs a path with text that must show in stderr: a missing file, a JAD whose
		// JAR lacks MIDlet-1, and a MIDlet-1 naming java.lang.String.
		String[][] cases = { { "/no/such/file.jad", "not found" }, { noMIDlet1.getPath(), "MIDlet-1" },
			{ notAMIDlet, "not a MIDlet" } };
		PrintStream err = System.err;
		try {
			for (String[] c : cases) {
				ByteArrayOutputStream captured = new ByteArrayOutputStream();
				System.setErr(new PrintStream(captured, true));
				controller = start(c[0]);
				assertEquals(List.of(1), exits, c[0]);
				assertTrue(captured.toString().contains(c[1]), captured.toString());
				assertNull(controller.getWindow());
				assertTrue(calls.isEmpty());
			}
		} finally {
			System.setErr(err);
		}
		// Nulled so that quit() skips cancelApp after the failed starts.
		controller = null;
	}
}

package com.renverel.adapter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.swing.SwingUtilities;

/** What the tests share: starting the player the way main does on a MIDlet of theirs, and the Swing thread. */
public final class TestPlayer {
	/** A MIDlet that does nothing; the last one made is kept. */
	public static class TestMIDlet extends MIDlet {
		public static volatile TestMIDlet last;
		public TestMIDlet() { last = this; }
		protected void startApp() {}
		protected void pauseApp() {}
		protected void destroyApp(boolean unconditional) {}
	}

	/** Where the player's exit statuses go instead of System.exit. */
	public static void onExit(IntConsumer exit) {
		Controller.exit = exit;
	}

	/**
	 * Writes a JAR (to a new temporary file if file is null) holding these entries and a manifest
	 * with these main attributes, given as name, value, name, value...
	 */
	public static File jar(File file, Map<String, byte[]> entries, String... attributes) throws Exception {
		if (file == null) {
			file = File.createTempFile("midlet", ".jar");
			file.deleteOnExit();
		}
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		for (int i = 0; i < attributes.length; i += 2) main.putValue(attributes[i], attributes[i + 1]);
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest)) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				out.putNextEntry(new ZipEntry(entry.getKey()));
				out.write(entry.getValue());
			}
		}
		return file;
	}

	/** Starts the player the way main does on this JAD or JAR, its exit statuses going to exit. */
	public static Controller start(String path, IntConsumer exit) {
		onExit(exit);
		Controller controller = new Controller();
		controller.start(new String[] { path });
		return controller;
	}

	/**
	 * Starts the player the way main does on the MIDlet alone in a JAR, with this MIDlet-Name, its
	 * record stores suppressed, and these extra attributes (name, value...; they win).
	 */
	public static Controller start(IntConsumer exit, Class<? extends MIDlet> midlet, String name, String... attributes) throws Exception {
		List<String> all = new ArrayList<>(List.of("MIDlet-1", "Test, , " + midlet.getName(), "MIDlet-Name", name,
			"MPP-Suppress-Record-Stores", "true"));
		all.addAll(Arrays.asList(attributes));
		return start(jar(null, Map.of(), all.toArray(new String[0])).getPath(), exit);
	}

	/** Makes the screen current on TestMIDlet's display and waits for what that queued on the Swing thread, its layout too. */
	public static void show(Displayable screen) throws Exception {
		Display.getDisplay(TestMIDlet.last).setCurrent(screen);
		SwingUtilities.invokeAndWait(() -> {});
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** Runs on the Swing thread after what is queued there, and returns the result. */
	@SuppressWarnings("unchecked")
	public static <T> T edt(Callable<T> task) throws Exception {
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try { result[0] = task.call(); } catch (Exception e) { failure[0] = e; }
		});
		if (failure[0] != null) throw failure[0];
		return (T) result[0];
	}

	/** Waits until the condition holds on the Swing thread, failing after millis. */
	public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!edt(condition)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(30);
		}
	}

	/** The first component of the type under root (root too) that passes the test, or null. */
	public static <T extends Component> T find(Component root, Class<T> type, Predicate<T> test) {
		if (type.isInstance(root) && test.test(type.cast(root))) return type.cast(root);
		if (root instanceof Container) {
			for (Component child : ((Container) root).getComponents()) {
				T found = find(child, type, test);
				if (found != null) return found;
			}
		}
		return null;
	}

	public static <T extends Component> T find(Component root, Class<T> type) {
		return find(root, type, t -> true);
	}
}

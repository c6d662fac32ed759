/*
 * Tests that record stores written through RecordStore survive a player restart through
 * DatabaseAdapter's Preferences storage, that MPP-Suppress-Record-Stores keeps them from being
 * read or written, and the MIDP rules for opening, closing and deleting. Each test instance uses a
 * name made unique by nanoTime, so runs do not share saved data. start empties the in-memory
 * stores before starting a player, so anything found afterwards came from Preferences. cleanUp
 * removes the saved stores and the player's preferences entry.
 */
package com.renverel.adapter;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;
import java.util.prefs.Preferences;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Record stores survive quitting and starting the player again, through the Controller and
 * DatabaseAdapter (Java Preferences), unless MPP-Suppress-Record-Stores is true.
 * The player's preferences across runs are tried by DemoTest (the demo counters).
 */
public class RecordStoreTest {
	/**
	 * Names the store set and the preferences entry for this instance only.
	 */
	private final String name = "RecordStore-" + System.nanoTime();

	@BeforeEach
	void clear() {
		RecordStore._clearRecordStores();
	}

	@AfterEach
	void cleanUp() throws Exception {
		RecordStore._clearRecordStores();
		DatabaseAdapter.clearRecordStores(name);
		Preferences node = Preferences.userNodeForPackage(JREBundle.a.class);
		// The player's preferences entry is keyed by the decimal hashCode of the name plus
		// "preferences"; flush makes the removal stick.
		node.remove(Integer.toString((name + "preferences").hashCode()));
		node.flush();
	}

	/** Starts the player the way main does, on TestPlayer's MIDlet; memory starts empty as in a new process. */
	private Controller start(boolean suppress) throws Exception {
		RecordStore._clearRecordStores();
		return TestPlayer.start(code -> {}, TestPlayer.TestMIDlet.class, name, "MPP-Suppress-Record-Stores", Boolean.toString(suppress));
	}

	@Test
	void recordsVersionAndNextIdSurviveRestart() throws Exception {
		Controller player = start(false);
		RecordStore rs = RecordStore.openRecordStore("scores", true);
		// Three adds, one set and one delete each bump the version, hence created + 5 below.
		int created = rs.getVersion();
		int a = rs.addRecord(new byte[] {1, 2, 3}, 0, 3);
		// Stores 2 bytes of "xyz", starting at offset 1.
		int b = rs.addRecord("xyz".getBytes(), 1, 2);
		// A null record of length 0 is kept and read back as null after the restart.
		int c = rs.addRecord(null, 0, 0);
		rs.setRecord(a, new byte[] {9}, 0, 1);
		rs.deleteRecord(b);
		assertThrows(InvalidRecordIDException.class, () -> rs.getRecord(b));
		int version = rs.getVersion();
		assertEquals(created + 5, version);
		long modified = rs.getLastModified();
		rs.closeRecordStore();
		player.cancelApp();

		player = start(false);
		RecordStore back = RecordStore.openRecordStore("scores", false);
		assertArrayEquals(new byte[] {9}, back.getRecord(a));
		assertNull(back.getRecord(c));
		assertThrows(InvalidRecordIDException.class, () -> back.getRecord(b));
		// Records a and c remain.
		assertEquals(2, back.getNumRecords());
		assertEquals(version, back.getVersion());
		assertEquals(modified, back.getLastModified());
		// IDs 1 to 3 were used in this new store, so the next is 4 even though b was deleted.
		assertEquals(4, back.getNextRecordID());
		player.cancelApp();
	}

	@Test
	void storeLargerThanOneEntrySurvivesWhole() throws Exception {
		// One entry, then 4 chunks that must replace the older single entry.
		Random random = new Random(7);
		// Seed 7 makes the data repeatable; 10 bytes fit one entry, while 20000 bytes need the
		// chunked form.
		for (int size : new int[] {10, 20000}) {
			byte[] data = new byte[size];
			random.nextBytes(data);
			Controller player = start(false);
			RecordStore rs = RecordStore.openRecordStore("big", true);
			int id = rs.addRecord(data, 0, size);
			player.cancelApp();
			player = start(false);
			rs = RecordStore.openRecordStore("big", false);
			assertEquals(1, rs.getNumRecords());
			assertArrayEquals(data, rs.getRecord(id));
			rs.deleteRecord(id);
			player.cancelApp();
		}
	}

	@Test
	void suppressedRecordStoresAreNeitherReadNorWritten() throws Exception {
		Controller player = start(false);
		RecordStore.openRecordStore("kept", true);
		player.cancelApp();

		player = start(true);
		// With suppression, the store saved earlier is not read.
		assertNull(RecordStore.listRecordStores());
		RecordStore.openRecordStore("extra", true);
		player.cancelApp();

		player = start(false);
		// Only "kept" is found again; "extra" was never written.
		assertArrayEquals(new String[] {"kept"}, RecordStore.listRecordStores());
		player.cancelApp();
	}

	@Test
	void storeRulesFollowMidp() throws Exception {
		// With no stores, listRecordStores gives null rather than an empty array.
		assertNull(RecordStore.listRecordStores());
		assertThrows(RecordStoreNotFoundException.class, () -> RecordStore.openRecordStore("none", false));
		assertThrows(RecordStoreNotFoundException.class, () -> RecordStore.deleteRecordStore("none"));

		RecordStore rs = RecordStore.openRecordStore("s", true);
		// Opening an open store returns the same instance and counts as another open, so one close
		// leaves it open.
		assertSame(rs, RecordStore.openRecordStore("s", true));
		assertArrayEquals(new String[] {"s"}, RecordStore.listRecordStores());
		assertThrows(InvalidRecordIDException.class, () -> rs.getRecordSize(1));
		rs.closeRecordStore();
		// Still open once: it cannot be deleted yet.
		assertThrows(RecordStoreException.class, () -> RecordStore.deleteRecordStore("s"));
		rs.closeRecordStore();
		// After the second close the store is shut, so adding fails.
		assertThrows(RecordStoreNotOpenException.class, () -> rs.addRecord(new byte[1], 0, 1));
		RecordStore.deleteRecordStore("s");
		assertNull(RecordStore.listRecordStores());
		// A deleted store is created again empty.
		assertEquals(0, RecordStore.openRecordStore("s", true).getNumRecords());
	}
}

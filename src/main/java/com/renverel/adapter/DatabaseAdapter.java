package com.renverel.adapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.microedition.rms.RecordStore;

/**
 * Persists record stores, preferences and objects in the Java preferences.
 *
 */
public class DatabaseAdapter
{

	private static String PREFERENCES = "preferences";
	private static String RECORD_STORES = "record stores";
	private static String COUNTER_DELIMETER = ".";

	// Largest byte array stored under a single preferences key.
	private static int MAX_VALUE_LENGTH = ((1024 * 2) * 3) - 2;

	/**
	 * This clear any Record Stores persisted for the MIDlet with the attributes passed
	 *
	 * @param midletName The name of the MIDlet used to name the location to persist these record stores
	 *
	 */
	public static void clearRecordStores(String midletName) {
		// Removes the single entry and the chunks key.1, key.2 and so on, up to the first missing
		// index. Any failure is only reported on stderr.
		String prefsKey = getDatabaseKey(midletName, RECORD_STORES);
		try {
			// Record stores and preferences live in the node of the class loaded as JREBundle.a.
			// Objects from writeObject live in the node of Controller.
			Preferences database = Preferences.userNodeForPackage((jreBundleClass == null ? 
					(jreBundleClass = loadClass("JREBundle.a")) : jreBundleClass));

			database.remove(prefsKey);

			boolean stillClearing = true;
			int counter = 1;
			while (stillClearing) {
				String counterKey = prefsKey + COUNTER_DELIMETER + counter;
				if (database.getByteArray(counterKey, null) != null) {
					database.remove(counterKey);
					counter++;
				} else {
					stillClearing = false;
				}
			}
		} catch (Throwable exc) {
			System.err.println("Error: Could not clear the Record Stores for MIDlet: " + midletName);
		}
	}

	/**
	 * This reads any Record Stores persisted for the MIDlet with the attributes passed
	 *
	 * @param midletName The name of the MIDlet used to name the location to persist these record stores
	 * @param controller The Controller of the MIDlet to read these record stores to
	 * @return <code>true</code> if then the record stores was loaded from the Java preferences
	 *
	 */
	public static boolean readRecordStores(String midletName, Controller controller) {
		// Configuration option to suppress persisted DB access.
		if (controller.isSuppressRecordStores())
		{
			// When suppressed, the in-memory stores are left untouched and true is returned.
			return true;
		}

		// Clear any Record Store from memory for this instance of the MIDlet.
		RecordStore._clearRecordStores();

		String prefsKey = getDatabaseKey(midletName, RECORD_STORES);

		// Read any persisted Record Stores from the Java preferences.
		Hashtable persistedRecordStores = (Hashtable)readData(prefsKey, false);
		if (persistedRecordStores != null) {
			// A capacity of size / 0.75 avoids rehashing, e.g. 6 stores give a capacity of 8.
			Hashtable recordStores = new Hashtable(
				(int)(persistedRecordStores.size() / 0.75f), 0.75f);
			for (Iterator i = persistedRecordStores.keySet().iterator(); i.hasNext(); ) {
				Object key = i.next();
				PersistedRecordStore persistedRecordStore = (PersistedRecordStore)persistedRecordStores.get(key);
				recordStores.put(key, persistedRecordStore.createRecordStore());
			}

			// Update the RecordStore class with the reloaded Record Stores.
			RecordStore._setRecordStores(recordStores);
			return true;
		}
		return false;
	}

	/**
	 * This persists any Record Stores for the MIDlet with the attributes passed
	 *
	 * @param midletName The name of the MIDlet used to name the location to persist these record stores
	 * @param controller The Controller of the MIDlet to write these record stores from
	 * @return <code>true</code> if then the record stores were saved to the Java preferences
	 *
	 */
	public static boolean writeRecordStores(String midletName, Controller controller) {
		// Configuration option to suppress persisted DB access.
		if (controller.isSuppressRecordStores())
		{
			return true;
		}

		Map recordStores = RecordStore._getRecordStores();
		Map persistedRecordStores = null;
		if (recordStores != null && !recordStores.isEmpty()) {
			persistedRecordStores = new Hashtable(
				(int)(recordStores.size() / 0.75f), 0.75f);
			for (Iterator i = recordStores.keySet().iterator(); i.hasNext(); ) {
				Object key = i.next();
				PersistedRecordStore persistedRecordStore = new PersistedRecordStore((RecordStore)recordStores.get(key));
				persistedRecordStores.put(key, persistedRecordStore);
			}
		} else {
			// An empty table is still written, so a later read finds no stores instead of older
			// persisted ones.
			persistedRecordStores = new Hashtable(3);
		}

		String prefsKey = getDatabaseKey(midletName, RECORD_STORES);

		// Persist these Record Stores to the Java preferences.
		return writeData(persistedRecordStores, prefsKey, true, false);
	}

	/**
	 * This reads the preferences persisted for the MIDlet with the attributes passed
	 *
	 * @param midletName The name of the MIDlet used to name the location of these preferences
	 * @return a Map of the Java preferences key to the Java preferences value
	 *
	 */
	public static Map readPreferences(String midletName) {
		Map map = null;
		String prefsKey = getDatabaseKey(midletName, PREFERENCES);
		// Never returns null. A missing or unreadable entry gives an empty map.
		map = (Hashtable)readData(prefsKey, false);
		if (map == null) {
			map = new Hashtable();
		}
		return map;
	}

	/**
	 * Reads the preferences from the preferences store. System properties
	 * override the stored values.
	 *
	 * @param midletName the name of the MIDlet to read preferences for
	 * @param defaultProperties the default value properties
	 * @return the preferences loaded from the preferences store
	 *
	 */
	public static Properties readPreferencesAsProperties(String midletName, Properties defaultProperties) {

		Map map = readPreferences(midletName);

		Properties properties = new Properties(defaultProperties) {
			// A system property with the same name overrides the stored value for lookups through
			// get.
			public Object get(Object inKey) {
				String result = (String) super.get(inKey);
				if (inKey instanceof String) {
					result = System.getProperty((String) inKey, result);
				}
				return result;
			}
		};

		properties.putAll(map);
		return properties;
	}

	/**
	 * This persists any preferences for the MIDlet with the attributes passed.
	 * 
	 * @param preferences a Map of the keys->values to persist
	 * @param midletName The name of the MIDlet used to name the location to persist these preferences
	 * @param immediatePersist <code>true</code> if then the preferences should be persisted immediately
	 * @return <code>true</code> if then the preferences were saved to the Java preferences
	 *
	 */
	public static boolean writePreferences(Map preferences, String midletName, boolean immediatePersist) {
		// Copied into a Hashtable to be serialized. Hashtable rejects null keys and values, so
		// preferences must contain neither.
		Hashtable map = new Hashtable(preferences);
		String prefsKey = getDatabaseKey(midletName, PREFERENCES);
		return writeData(map, prefsKey, immediatePersist, false);
	}

	/**
	 * Saves the specified object that is associated with the specified key
	 *
	 * @param object the object to save
	 * @param key specified persistent key
	 * @return true if the object was saved, false otherwise
	 *
	 */
	public static boolean writeObject(Object object, String key) {
		// Uses the Controller node and is not flushed immediately.
		return writeData(object, key, false, true);
	}

	/**
	 * Restores the object associated with the specified key returning that object
	 *
	 * @param key specified persistent key
	 * @return the persisted object, otherwise null (including case if
	 *  stored object was not serializable)
	 */
	public static Object readObject(String key) {
		// Returns null when nothing is stored or when reading or deserializing fails.
		return readData(key, true);
	}

	/**
	 * Removes object associated with the specified key
	 *
	 * @param key specified persistent key
	 */
	public static void removeObject(String key) {
		Preferences database = Preferences.userNodeForPackage((controllerClass == null ? 
				(controllerClass = loadClass("com.renverel.adapter.Controller")) : controllerClass));
		// Uses the same node as writeObject and readObject.
		database.remove(key);
	}

	/**
	 * This reads a persisted object from the Java preferences and returns it
	 *
	 * @param prefsKey the string key of the preference value to read
	 * @param normal <code>true</code> if then the normal Java preferences should used
	 *        otherwise the jre Java preferences should be used
	 * @return the persisted object, otherwise <code>null</code> if the stored object did not exist
	 *
	 */
	private static Object readData(String prefsKey, boolean normal) {
		Object object = null;
		try {
			byte[] data = null;
			Preferences database = null;
			if (normal) {
				database = Preferences.userNodeForPackage((controllerClass == null ? 
						(controllerClass = loadClass("com.renverel.adapter.Controller")) : controllerClass));
			} else {
				database = Preferences.userNodeForPackage((jreBundleClass == null ? 
						(jreBundleClass = loadClass("JREBundle.a")) : jreBundleClass));
			}

			// Read the Java preferences value for this preferences key.
			data = database.getByteArray(prefsKey, null);
			if (data == null) {
				// Read any existing persisted Java preferences broken into chunks under the same key.
				int counter = 1;
				boolean stillReading = true;
				int totalSize = 0;
				List dataSet = new ArrayList();
				while (stillReading) {
					// Chunks are numbered from 1, and reading stops at the first missing index.
					data = database.getByteArray(prefsKey + COUNTER_DELIMETER + counter, null);
					if (data != null) {
						counter++;
						dataSet.add(data);
						totalSize += data.length;
					} else {
						stillReading = false;
					}
				}

				// Combined the read chunks into a single Java preferences data value.
				if (!dataSet.isEmpty()) {
					int position = 0;
					data = new byte[totalSize];
					for (int i = 0; i < dataSet.size(); i++) {
						byte[] chunk = (byte[])(dataSet.get(i));
						System.arraycopy(chunk, 0, data, position, chunk.length);
						position += chunk.length;
					}
				}
			}

			// Read the Java preferences value into the persisted object.
			if (data != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				ObjectInputStream ois = new ObjectInputStream(bais);
				object = ois.readObject();
				ois.close();
				bais.close();
			}
			return object;
		} catch (Throwable exc) {
			exc.printStackTrace();
		}
		return null;
	}

	/**
	 * This persists the passed object under a Java preferences
	 *
	 * @param dataObject the object to persist to the Java preferences
	 * @param prefsKey the string key of the preference value to store
	 * @param immediatePersist if the preferences value should be immediately persisted
	 * @param normal <code>true</code> if then the normal Java preferences should used
	 *        otherwise the jre Java preferences should be used
	 * @return <code>true</code> if then the preferences value was persisted
	 *
	 */
	private static boolean writeData(Object dataObject, String prefsKey,
		boolean immediatePersist, boolean normal) {

		try {
			Preferences database = null;
			if (normal) {
				database = Preferences.userNodeForPackage((controllerClass == null ? 
						(controllerClass = loadClass("com.renverel.adapter.Controller")) : controllerClass));
			} else {
				database = Preferences.userNodeForPackage((jreBundleClass == null ? 
						(jreBundleClass = loadClass("JREBundle.a")) : jreBundleClass));
			}

			// Convert the data object to be stored into a byte array.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(dataObject);
			oos.flush();
			oos.close();
			byte[] data = baos.toByteArray();
			baos.close();

			// Ensure that the determined byte array is not too large to persist.
			int counter = 1;
			// For example, 13000 bytes are stored as key.1 and key.2 of 6142 bytes each and key.3
			// of 716 bytes, after which counter is 4. A length of exactly 6142 is still stored as
			// a single entry.
			if (data.length <= MAX_VALUE_LENGTH) {
				// Single "chunk" to store.
				database.putByteArray(prefsKey, data);

			} else {
				// Break up the data store set of bytes into chunks so that
				// they can be saved across multiple Java preferences values.
				int position = 0;
				// A length that is an exact multiple, e.g. 12284, gives only full chunks and no
				// leftover.
				while (data.length >= (position + MAX_VALUE_LENGTH)) {
					byte[] chunk = new byte[MAX_VALUE_LENGTH];
					System.arraycopy(data, position, chunk, 0, MAX_VALUE_LENGTH);
					position += MAX_VALUE_LENGTH;
					database.putByteArray(prefsKey + COUNTER_DELIMETER + counter, chunk);
					counter++;
				}
				int leftOver = data.length - position;
				if (leftOver > 0) {
					byte[] chunk = new byte[leftOver];
					System.arraycopy(data, position, chunk, 0, leftOver);
					database.putByteArray(prefsKey + COUNTER_DELIMETER + counter, chunk);
					counter++;
				}
			}

			if (immediatePersist) {
				database.flush();
			}

			// If array was split to spanned multiple persisted data,
			// the "non-chunked" entry must be removed for reads to
			// work correctly (otherwise it would be used, and then
			// any spanned data would be ignored).
			if (counter > 1) {
				data = database.getByteArray(prefsKey, null);
				if (data != null) {
					database.remove(prefsKey);
				}
			}

			// If array was persisted to only a single chunk,
			// then any additional chunks must be removed for reads to
			// work correctly (otherwise it would "assume" spanned data,
			// and attempt to combine these other unrelated chunks with
			// this data when stored - which would result in corruption
			// in the reading of this data).
			boolean done = false;
			// counter now holds the first unused chunk index: 1 after a single entry, 4 in the
			// 13000 byte example. Chunks from an earlier, larger value start there.
			while (!done) {
				data = database.getByteArray(prefsKey + COUNTER_DELIMETER + counter, null);
				if (data != null) {
					database.remove(prefsKey + COUNTER_DELIMETER + counter);
					counter++;
				} else {
					done = true;
				}
			}
			return true;
		} catch (Throwable exc) {
			exc.printStackTrace();
		}
		return false;
	}

	/**
	 * This returns the correct value to get the Java preferences base on the MIDlet and type
	 *
	 * @param midletName the name of the MIDlet
	 * @param type the type of the persisted values
	 */
	private static String getDatabaseKey(String midletName, String type) {
		// The key is the decimal hash of the name and type joined together, and it may be
		// negative. Pairs with the same joined text or the same hash share one key.
		return Integer.toString((midletName + type).hashCode());
	}

	static Class jreBundleClass, controllerClass;
	
	static Class loadClass(String name){
		try {
			return Class.forName(name);
    	} catch(ClassNotFoundException ex){
    		throw new NoClassDefFoundError(ex.getMessage());
    	}
    }

	/**
	 * This class represent a wrapper around a RecordStore to make it seralizable.
	 *
	 */
	public static class PersistedRecordStore implements Serializable {

		private Hashtable table = new Hashtable();

		public PersistedRecordStore(RecordStore recordStore) {

			table.put("1", recordStore.getName());
			table.put("2", new Integer(recordStore._getVersion()));
			table.put("3", new Long(recordStore._getLastModified()));
			table.put("4", new Integer(recordStore._getNextRecordID()));
			table.put("5", recordStore._getRecords());
		}

		public RecordStore createRecordStore() {

			RecordStore recordStore = RecordStore._createRecordStore(
					(String)table.get("1"), (Integer)table.get("2"),
					(Long)table.get("3"), (Integer)table.get("4"),
					(Hashtable)table.get("5"));
			return recordStore;
		}
	}
}

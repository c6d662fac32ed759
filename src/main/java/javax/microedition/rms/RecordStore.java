package javax.microedition.rms;

import java.util.Hashtable;
import java.util.Map;

/**
 * A named collection of records, each an array of bytes with an ID that is never reused.
 * The stores live in memory; DatabaseAdapter saves them through the static hooks that start
 * with an underscore and restores them at the next start.
 */
public class RecordStore {

	// The MIDlet's record stores, by name.
	private static Hashtable recordStores = new Hashtable();

	private String name;
	private int version;
	private long lastModified;
	private int nextRecordID;
	// Record ID (Integer) to the record's data (byte[]).
	private Hashtable records;
	// Opens not yet matched by a close; the store is open while this is above 0.
	private int openCount;

	private RecordStore(String name, int version, long lastModified, int nextRecordID, Hashtable records) {
		this.name = name;
		this.version = version;
		this.lastModified = lastModified;
		this.nextRecordID = nextRecordID;
		this.records = records;
	}

	/**
	 * Opens the named record store, creating it when it is missing and createIfNecessary is set.
	 * Opening an open store returns the same object.
	 */
	public static synchronized RecordStore openRecordStore(String recordStoreName, boolean createIfNecessary)
			throws RecordStoreException, RecordStoreNotFoundException {
		RecordStore recordStore = (RecordStore)recordStores.get(recordStoreName);
		if (recordStore == null) {
			if (!createIfNecessary) {
				throw new RecordStoreNotFoundException(recordStoreName);
			}
			recordStore = new RecordStore(recordStoreName, 0, System.currentTimeMillis(), 1, new Hashtable());
			recordStores.put(recordStoreName, recordStore);
		}
		synchronized (recordStore) {
			recordStore.openCount++;
		}
		return recordStore;
	}

	/**
	 * Deletes the named record store, which must exist and must not be open.
	 */
	public static synchronized void deleteRecordStore(String recordStoreName)
			throws RecordStoreException, RecordStoreNotFoundException {
		RecordStore recordStore = (RecordStore)recordStores.get(recordStoreName);
		if (recordStore == null) {
			throw new RecordStoreNotFoundException(recordStoreName);
		}
		if (recordStore.openCount > 0) {
			throw new RecordStoreException("Record store is open: " + recordStoreName);
		}
		recordStores.remove(recordStoreName);
	}

	/**
	 * @return the names of the record stores, or <code>null</code> when there are none
	 */
	public static synchronized String[] listRecordStores() {
		if (recordStores.isEmpty()) {
			return null;
		}
		return (String[])recordStores.keySet().toArray(new String[recordStores.size()]);
	}

	/**
	 * Closes the record store once; it stays open until it is closed as often as it was opened.
	 */
	public synchronized void closeRecordStore() throws RecordStoreNotOpenException, RecordStoreException {
		checkOpen();
		openCount--;
	}

	public synchronized int addRecord(byte[] data, int offset, int numBytes)
			throws RecordStoreNotOpenException, RecordStoreException {
		checkOpen();
		int recordId = nextRecordID++;
		records.put(Integer.valueOf(recordId), copy(data, offset, numBytes));
		changed();
		return recordId;
	}

	public synchronized void setRecord(int recordId, byte[] newData, int offset, int numBytes)
			throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		getData(recordId);
		records.put(Integer.valueOf(recordId), copy(newData, offset, numBytes));
		changed();
	}

	public synchronized void deleteRecord(int recordId)
			throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		getData(recordId);
		records.remove(Integer.valueOf(recordId));
		changed();
	}

	/**
	 * @return a copy of the record's data, or <code>null</code> when the record has no data
	 */
	public synchronized byte[] getRecord(int recordId)
			throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		byte[] data = getData(recordId);
		return data.length == 0 ? null : (byte[])data.clone();
	}

	/**
	 * Copies the record's data into buffer at offset.
	 * @return the number of bytes copied
	 */
	public synchronized int getRecord(int recordId, byte[] buffer, int offset)
			throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		byte[] data = getData(recordId);
		System.arraycopy(data, 0, buffer, offset, data.length);
		return data.length;
	}

	public synchronized int getRecordSize(int recordId)
			throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		return getData(recordId).length;
	}

	public synchronized int getNumRecords() throws RecordStoreNotOpenException {
		checkOpen();
		return records.size();
	}

	public synchronized int getNextRecordID() throws RecordStoreNotOpenException, RecordStoreException {
		checkOpen();
		return nextRecordID;
	}

	public synchronized int getVersion() throws RecordStoreNotOpenException {
		checkOpen();
		return version;
	}

	public synchronized long getLastModified() throws RecordStoreNotOpenException {
		checkOpen();
		return lastModified;
	}

	// Works on a closed store too: DatabaseAdapter reads it to persist the store.
	public String getName() {
		return name;
	}

	private void checkOpen() throws RecordStoreNotOpenException {
		if (openCount <= 0) {
			throw new RecordStoreNotOpenException(name);
		}
	}

	// The data of an existing record of this open store.
	private byte[] getData(int recordId) throws RecordStoreNotOpenException, InvalidRecordIDException {
		checkOpen();
		byte[] data = (byte[])records.get(Integer.valueOf(recordId));
		if (data == null) {
			throw new InvalidRecordIDException(Integer.toString(recordId));
		}
		return data;
	}

	private void changed() {
		version++;
		lastModified = System.currentTimeMillis();
	}

	// A copy of numBytes of data from offset; null data gives an empty record.
	private static byte[] copy(byte[] data, int offset, int numBytes) {
		byte[] record = new byte[data == null ? 0 : numBytes];
		if (data != null) {
			System.arraycopy(data, offset, record, 0, numBytes);
		}
		return record;
	}

	// Hooks for DatabaseAdapter.

	public static synchronized void _clearRecordStores() {
		recordStores.clear();
	}

	public static synchronized Map _getRecordStores() {
		return recordStores;
	}

	public static synchronized void _setRecordStores(Hashtable stores) {
		recordStores = stores;
	}

	/**
	 * Makes a closed record store from its persisted parts.
	 */
	public static RecordStore _createRecordStore(String name, Integer version, Long lastModified,
			Integer nextRecordID, Hashtable records) {
		return new RecordStore(name, version.intValue(), lastModified.longValue(), nextRecordID.intValue(), records);
	}

	public synchronized int _getVersion() {
		return version;
	}

	public synchronized long _getLastModified() {
		return lastModified;
	}

	public synchronized int _getNextRecordID() {
		return nextRecordID;
	}

	public synchronized Hashtable _getRecords() {
		return records;
	}
}

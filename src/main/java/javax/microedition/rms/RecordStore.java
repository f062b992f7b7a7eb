package javax.microedition.rms;

import com.sylelin.dorbezo.util.Const;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Each store is a file in the "rms" sub-folder of Const.rms_Tmp_Path, because exit deletes the
 * files of that folder itself. The whole store is read on open and written back on every change.
 * No record is ever deleted, so a record's id is its position, from 1.
 */
public class RecordStore {

	/**
	 * One object per name. A second open returns the same object and raises its count. The entry
	 * is removed when the count drops back to 0.
	 */
	private static Hashtable<String, RecordStore> openStores = new Hashtable<String, RecordStore>();

	private String name;
	private File file;
	private Vector<byte[]> records = new Vector<byte[]>();
	/**
	 * 0 means closed: checkOpen then rejects every call, even through a reference that is still
	 * held.
	 */
	private int openCount;

	private RecordStore(String name, File file) {
		this.name = name;
		this.file = file;
	}

	public static RecordStore openRecordStore(String recordStoreName, boolean createIfNecessary)
			throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException {
		RecordStore store = openStores.get(recordStoreName);
		if (store == null) {
			// The names are joined as strings, so rms_Tmp_Path must end with a separator for "rms"
			// to become a sub-folder.
			File file = new File(Const.rms_Tmp_Path + "rms/", recordStoreName);
			store = new RecordStore(recordStoreName, file);
			if (file.exists()) {
				// Read from the file only on the first open; later opens share the records in
				// memory.
				store.load();
			} else if (createIfNecessary) {
				file.getParentFile().mkdirs();
				// An empty store is written at once, so its file exists and holds a count of 0.
				store.save();
			} else {
				throw new RecordStoreNotFoundException(recordStoreName);
			}
			openStores.put(recordStoreName, store);
		}
		store.openCount++;
		return store;
	}

	/**
	 * The store stays open until it is closed as many times as it was opened.
	 */
	public void closeRecordStore() throws RecordStoreNotOpenException, RecordStoreException {
		checkOpen();
		// Closing more often than the store was opened fails in checkOpen; the count never goes
		// below 0.
		if (--openCount == 0) {
			openStores.remove(name);
		}
	}

	public int getNumRecords() throws RecordStoreNotOpenException {
		checkOpen();
		return records.size();
	}

	public int addRecord(byte[] data, int offset, int numBytes)
			throws RecordStoreNotOpenException, RecordStoreException, RecordStoreFullException {
		checkOpen();
		// A copy of the range, so later changes to data do not reach the store.
		records.addElement(Arrays.copyOfRange(data, offset, offset + numBytes));
		// The whole file is rewritten on every add. The new id is the new count, for example 1 for
		// the first record.
		save();
		return records.size();
	}

	public void setRecord(int recordId, byte[] newData, int offset, int numBytes)
			throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException,
			RecordStoreFullException {
		checkId(recordId);
		// Ids start at 1, so id 1 is element 0.
		records.setElementAt(Arrays.copyOfRange(newData, offset, offset + numBytes), recordId - 1);
		save();
	}

	public byte[] getRecord(int recordId)
			throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		checkId(recordId);
		// A copy, so the caller cannot change the stored bytes.
		return records.elementAt(recordId - 1).clone();
	}

	private void checkOpen() throws RecordStoreNotOpenException {
		if (openCount == 0) {
			throw new RecordStoreNotOpenException(name);
		}
	}

	private void checkId(int recordId) throws RecordStoreNotOpenException, InvalidRecordIDException {
		checkOpen();
		if (recordId < 1 || recordId > records.size()) {
			throw new InvalidRecordIDException(String.valueOf(recordId));
		}
	}

	/** The file holds the record count, then each record's length and bytes. */
	private void load() throws RecordStoreException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			// A count of 0 or less reads no records.
			for (int n = in.readInt(); n > 0; n--) {
				byte[] record = new byte[in.readInt()];
				in.readFully(record);
				records.addElement(record);
			}
		} catch (IOException e) {
			throw new RecordStoreException(e.toString());
		}
	}

	private void save() throws RecordStoreException {
		// The file is truncated and rewritten in full. If writing fails, the in-memory records
		// keep the change anyway.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			// Example: records {1,2} and {} take 4 + 4 + 2 + 4 = 14 bytes, each int written as 4
			// big-endian bytes.
			out.writeInt(records.size());
			for (byte[] record : records) {
				out.writeInt(record.length);
				out.write(record);
			}
		} catch (IOException e) {
			throw new RecordStoreException(e.toString());
		}
	}
}

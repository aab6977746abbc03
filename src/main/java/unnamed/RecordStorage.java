/*
 * Reads and writes game settings in a record store named "collaps", one record per tag. The first
 * byte of each record is the tag and the rest is its payload. Typed load methods fall back to the
 * caller's default when no record matches, save methods replace the matching record or add one,
 * and close releases the store.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStorage {

	public RecordStore store;

	public RecordStorage() {
		try {
			// If opening fails, store stays null. Later reads then return their defaults and
			// writes do nothing, since both catch any exception.
			store = RecordStore.openRecordStore("collaps", true);
		}
		catch(RecordStoreException ex) {}
	}

	private byte[] readRecord(byte tag, byte[] defaultContent) {
		byte[] content = defaultContent;
		try {
			RecordEnumeration records = store.enumerateRecords(new RecordFilter(){
				public final boolean matches(byte[] values) {
					return values[0] == tag;
				}
			}, null, false);
			if (records.numRecords() > 0) {
				// Only the first matching record is used, and its tag byte is stripped, so a
				// record {3, 10} yields {10}.
				byte[] data = records.nextRecord();
				content = new byte[data.length-1];
				System.arraycopy(data, 1, content, 0, content.length);
			}
			records.destroy();
		}
		catch (Exception ex) {ex.printStackTrace();}
		return content;
	}

	private byte readByte(byte tag, byte defaultValue) {
		byte[] defaultContent = new byte[1];
		defaultContent[0] = defaultValue;
		byte[] content = readRecord(tag, defaultContent);
		return content[0];
	}

	private boolean readBoolean(byte tag, boolean defaultValue) {
		// Booleans are stored inverted, with 0 meaning true and 1 false, so the default is encoded
		// the same way before comparing.
		byte defaultValueByte = (byte)(defaultValue?0:1);
		return readByte(tag, defaultValueByte) == 0;
	}

	private void writeRecord(byte tag, byte[] content) {
		try {
			RecordEnumeration records = store.enumerateRecords(new RecordFilter(){
				public final boolean matches(byte[] values) {
					return values[0] == tag;
				}
			}, null, false);
			byte[] newContent = new byte[content.length+1];
			newContent[0] = tag;
			System.arraycopy(content, 0, newContent, 1, content.length);
			if (records.numRecords() > 0) {
				// Overwrites the first matching record by id, so each tag keeps a single record.
				int nextId = records.nextRecordId();
				store.setRecord(nextId, newContent, 0, newContent.length);
			}
			else {
				store.addRecord(newContent, 0, newContent.length);
			}
			records.destroy();
		}
		catch (Exception ex) {ex.printStackTrace();}
	}

	private void writeByte(byte tag, byte content) {
		byte[] c = new byte[1];
		c[0] = content;
		writeRecord(tag, c);
	}

	private void writeBoolean(byte tag, boolean content) {
		writeByte(tag, (byte)(content?0:1));
	}

	public final boolean loadFirstFlag(boolean defaultContent) {
		return readBoolean((byte)1, defaultContent);
	}
	
	public final boolean loadStarsOn(boolean defaultContent) {
		return readBoolean((byte)2, defaultContent);
	}
	
	public final byte loadProgress(byte defaultContent) {
		return readByte((byte)3, defaultContent);
	}
	
	public final byte loadTextSet(byte defaultContent) {
		return readByte((byte)7, defaultContent);
	}

	public final String loadPlayerName(String defaultContent) {
		// The name length (tag 4) and its chars (tag 5) live in separate records. A stored length
		// of 0, or no record, keeps the default, and the chars are cut to the stored length.
		byte length = readByte((byte)4, (byte)0);
		String playerName = defaultContent;
		if (length > 0) {
			playerName = "";
			byte[] defaultContentByte = new byte[1];
			defaultContentByte[0] = (byte)-1;
			byte[] name = readRecord((byte)5, defaultContentByte);
			for (int j = 0; j < length && j < name.length; j++) {
				playerName += (char)name[j];
			}
		}
		return playerName;
	}
	
	public final byte[] loadHighScores(byte[] defaultContent) {
		if (defaultContent == null) {
			defaultContent = new byte[1];
			defaultContent[0] = (byte)-1;
		}
		byte[] highScoreData = readRecord((byte)6, defaultContent);
		// A payload starting with -1 is the no-scores marker written by saveHighScores(null), and
		// it is also the default used when no record exists.
		if (highScoreData[0] == (byte)-1)
			return null;
		return highScoreData;
	}

	public final void saveFirstFlag(boolean content) {
		writeBoolean((byte)1, content);
	}

	public final void saveStarsOn(boolean content) {
		writeBoolean((byte)2, content);
	}

	public final void saveTextSet(byte content) {
		writeByte((byte)7, content);
	}

	public final void saveProgress(byte content) {
		writeByte((byte)3, content);
	}

	public final void savePlayerName(String content) {
		// Each char is cast to one byte, so "USER" stores length 4 in tag 4 and the four bytes in
		// tag 5.
		byte length = (byte)content.length();
		writeByte((byte)4, length);
		byte[] name = new byte[content.length()];
		for (int j = 0; j < name.length; j++) {
			name[j] = (byte)content.charAt(j);
		}
		writeRecord((byte)5, name);
	}

	public final void saveHighScores(byte[] content) {
		if (content == null) {
			byte[] newContent = new byte[1];
			newContent[0] = (byte)-1;
			writeRecord((byte)6, newContent);
		}
		else
			writeRecord((byte)6, content);
	}
	
	public final void close() {
		try {
			store.closeRecordStore();
		}
		catch (RecordStoreNotOpenException ex) {}
		catch (RecordStoreException ex) {}
		// store is null when opening failed or after an earlier close.
		catch (NullPointerException ex) {}
		store = null;
	}
}

package BranoVik;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** Keeps one string per key, each in a record store of that name. */
final class Storage {
  static void save(final String key, final String value) {
    try {
      final RecordStore store = RecordStore.openRecordStore(key, true);
      final byte[] data = value.getBytes();
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      }
      else {
        store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
    }
    catch (RecordStoreException e) {
      e.printStackTrace();
    }
  }

  /** The value saved under key, or null when there is none. */
  static String load(final String key) {
    try {
      final RecordStore store = RecordStore.openRecordStore(key, false);
      final String value = new String(store.getRecord(1));
      store.closeRecordStore();
      return value;
    }
    catch (RecordStoreException e) {
      return null;
    }
  }
}

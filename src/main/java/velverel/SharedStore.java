/*
 * Keeps a user's data in up to four shared MIDP record stores that any MIDlet suite may open, plus
 * a status store that records whether one-time setup has run. Reads walk the shared stores in name
 * order and answer from the first one present. Writes first call migrateStores, which on the first
 * run creates the first missing shared store (copying an existing one, or seeding an empty record
 * 1), and then write the same bytes into every shared store that exists. Each public method resets
 * lastError and leaves the last failure code there, so callers that get data back instead of a
 * status read it through getLastError.
 */
package velverel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SharedStore
{
  /**
   * Record in the status store that holds the single status byte.
   */
  private static final int FIRST_RECORD_ID = 1;
  /**
   * Record in each shared store that holds the value used by readInt and writeInt.
   */
  private static final int DEFAULT_RECORD_ID = 1;

  private static final String STATUS_STORE_NAME = "ss_store_status_2_2_0";
  /**
   * Searched in this order on every call: a read stops at the first store present, while a write
   * reaches each store present.
   */
  private static final String [] STORE_NAMES = {"ss_store_A_2_2_0","ss_store_B_2_2_0","ss_store_C_2_2_0","ss_store_D_2_2_0"};

  public static final int RESULT_OK = 0;
  public static final int RESULT_IO_ERROR = -1;
  public static final int RESULT_STORE_ERROR = -2;
  public static final int RESULT_STORE_FULL = -3;
  public static final int RESULT_INVALID_RECORD = -4;

  /**
   * Set to RESULT_OK at the start of each public operation and overwritten with a negative code
   * when something fails.
   */
  private int lastError = 0;

  public int getLastError() {
    return lastError;
  }

  /**
   * Decodes the first four bytes of record 1 as a big-endian int, the format writeInt produces. It
   * returns 0 when no shared store exists and lastError on failure, so a negative result can only
   * be read correctly together with getLastError.
   */
  public int readInt() {
    lastError = RESULT_OK;

    byte[] data = readRecord(DEFAULT_RECORD_ID);
    if (data == null) {
      // readRecord returns null both when no shared store exists, with lastError still RESULT_OK,
      // and when it fails.
      if (lastError != RESULT_OK) {
        return lastError;
      }
      return 0;
    }

    ByteArrayInputStream byteArrayIS = new ByteArrayInputStream(data);
    DataInputStream dataIS = new DataInputStream(byteArrayIS);

    try {
      // A record shorter than four bytes, such as the empty record 1 seeded by migrateStores,
      // raises an EOFException, which is an IOException and yields RESULT_IO_ERROR.
      return dataIS.readInt();
    }
    catch (IOException ioe) {
      System.out.println("exception: " + ioe.getMessage());
      lastError = RESULT_IO_ERROR;
    }
    finally {
      try {
        byteArrayIS.close();
        dataIS.close();
      }
      catch (IOException ioe) {
        System.out.println("exception: " + ioe.getMessage());
        lastError = RESULT_IO_ERROR;
      }
    }
    return lastError;
  }

  /**
   * Returns record recordID from the first shared store present, or null when no store exists, the
   * record is missing or the store fails.
   */
  public byte[] readRecord(int recordID) {
    lastError = RESULT_OK;
    RecordStore recordStore = null;

    for(int storeIndex = 0; storeIndex < STORE_NAMES.length; storeIndex++) {
      try {
        // With createIfNecessary false, the four-argument open finds stores made by other suites
        // but never creates one.
        recordStore = RecordStore.openRecordStore(STORE_NAMES[storeIndex],false,RecordStore.AUTHMODE_ANY, false);
        return recordStore.getRecord(recordID);
      }
      catch (RecordStoreNotFoundException rsnfe) {
        // A store absent on this device is skipped, so only a present store decides the result.
        continue;
      }
      catch (InvalidRecordIDException irie) {
        System.out.println("exception: " + irie.getMessage());
        lastError = RESULT_INVALID_RECORD;
        return null;
      }
      catch (RecordStoreException rse) {
        System.out.println("exception: " + rse.getMessage());
        lastError = RESULT_STORE_ERROR;
        return null;
      }
      finally {
        try {
          if (recordStore != null) {
            recordStore.closeRecordStore();
            recordStore = null;
          }
        }
        catch (RecordStoreException rse) {
          System.out.println("exception: " + rse.getMessage());
          lastError = RESULT_STORE_ERROR;
          return null;
        }
      }
    }
    return null;
  }

  /**
   * Searches like readRecord, but the result is a size of zero or more, or a negative error code;
   * when no store exists it returns RESULT_OK, which is 0, the same as an empty record.
   */
  public int getRecordSize(int recordID) {
    lastError = RESULT_OK;
    RecordStore recordStore = null;

    for(int storeIndex = 0; storeIndex < STORE_NAMES.length; storeIndex++) {
      try {
        recordStore = RecordStore.openRecordStore(STORE_NAMES[storeIndex],false,RecordStore.AUTHMODE_ANY, false);
        return recordStore.getRecordSize(recordID);
      }
      catch (RecordStoreNotFoundException rsnfe) {
        continue;
      }
      catch (InvalidRecordIDException irie) {
        System.out.println("exception: " + irie.getMessage());
        lastError = RESULT_INVALID_RECORD;
        return lastError;
      }
      catch (RecordStoreException rse) {
        System.out.println("exception: " + rse.getMessage());
        lastError = RESULT_STORE_ERROR;
        return lastError;
      }
      finally {
        try {
          if (recordStore != null) {
            recordStore.closeRecordStore();
            recordStore = null;
          }
        }
        catch (RecordStoreException rse) {
          System.out.println("exception: " + rse.getMessage());
          lastError = RESULT_STORE_ERROR;
          return lastError;
        }
      }
    }
    return lastError;
  }

  /**
   * Encodes number as four big-endian bytes (258 becomes 00 00 01 02) and overwrites record 1 in
   * every shared store present.
   */
  public int writeInt(int number) {
    lastError = RESULT_OK;

    ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
    DataOutputStream dataOS = new DataOutputStream(byteArrayOS);

    try {
      dataOS.writeInt(number);
      // This result is returned after the finally runs, so a failed close afterwards changes only
      // lastError.
      return writeRecord(DEFAULT_RECORD_ID,byteArrayOS.toByteArray(),byteArrayOS.size());
    }
    catch (IOException ioe) {
      System.out.println("exception: " + ioe.getMessage());
      lastError = RESULT_IO_ERROR;
    }
    finally {
      try {
        dataOS.close();
        byteArrayOS.close();
      }
      catch (IOException ioe) {
        System.out.println("exception: " + ioe.getMessage());
        lastError = RESULT_STORE_ERROR;
      }
    }
    return lastError;
  }

  /**
   * Adds data as a new record in each store present; each store hands out its own next ID, so the
   * new IDs can differ between stores.
   */
  public int appendRecord(byte [] data, int length) {
    return writeToStore(true,0,data,length);
  }

  /**
   * Overwrites recordIndex in each store present; the record must already exist, otherwise the
   * result is RESULT_INVALID_RECORD.
   */
  public int writeRecord(int recordIndex, byte [] data, int length) {
    return writeToStore(false, recordIndex,data,length);
  }

  // reads the status byte from the first record of the status store - a value of 1 means the
  // migration is completed; any other value means it still has to be done. A missing status
  // record is created holding 0.
  private boolean checkStatusRecord() {
    lastError = RESULT_OK;
    RecordStore statusStore = null;
    boolean statusRecordMissing = false;

    try {
      // Created here when absent, so that the later open in migrateStores, which does not create,
      // finds it.
      statusStore = RecordStore.openRecordStore(STATUS_STORE_NAME,true);
      byte [] status = statusStore.getRecord(FIRST_RECORD_ID);
      statusStore.closeRecordStore();
      statusStore = null;
      if (status[0] == 1) {
        return true;
      }
    }
    catch (RecordStoreFullException rsfe) {
      System.out.println("exception: " + rsfe.getMessage());
      lastError = RESULT_STORE_FULL;
    }
    catch (InvalidRecordIDException irie) {
      // The store stays open on this path so that the record can be added below.
      statusRecordMissing = true;
    }
    catch (RecordStoreException rse) {
      System.out.println("exception: " + rse.getMessage());
      lastError = RESULT_STORE_ERROR;
    }

    // In the new store the added record gets ID 1 and holds 0, so the next write still runs
    // migration.
    if (statusRecordMissing) {
      byte [] buffer = new byte[1];
      buffer[0] = 0;
      try {
        if (statusStore.addRecord(buffer,0,buffer.length) != FIRST_RECORD_ID) {
          System.out.println("Sharedstore Status record not at first index");
          lastError = RESULT_INVALID_RECORD;
        }
      }
      catch (RecordStoreFullException rsfe) {
        System.out.println("exception: " + rsfe.getMessage());
        lastError = RESULT_STORE_FULL;
      }
      catch (RecordStoreException rse) {
        System.out.println("exception: " + rse.getMessage());
        lastError = RESULT_STORE_ERROR;
      }
    }

    // Closes the store left open by the missing-record path or by a failure before the first
    // close.
    try{
      if (statusStore != null) {
        statusStore.closeRecordStore();
        statusStore = null;
      }
    }
    catch (RecordStoreException rse) {
      System.out.println("exception: " + rse.getMessage());
      lastError = RESULT_STORE_ERROR;
    }

    return false;
  }

  private int migrateStores() {
    lastError = RESULT_OK;

    // the status store holds a single byte in its first record; a value of 1 means the
    // user stores have already been set up, so nothing more has to be done here.
    if (checkStatusRecord()) {
      return lastError; // already migrated
    }

    // Indices of the first present and first absent shared store, with -1 meaning none found yet.
    int existingStore = -1;
    int missingStore = -1;

    // Example: A present and B absent gives existingStore 0 after index 0 and missingStore 1 after
    // index 1, and the scan then stops.
    for(int storeIndex = 0; storeIndex < STORE_NAMES.length; storeIndex++) {
      try {
        RecordStore store = RecordStore.openRecordStore(STORE_NAMES[storeIndex],false,RecordStore.AUTHMODE_ANY, false);
        if (existingStore < 0) {
          existingStore = storeIndex;
        }
        store.closeRecordStore();
        store = null;
      }
      catch (RecordStoreNotFoundException rsnfe) {
        if (missingStore < 0) {
          missingStore = storeIndex;
        }
      }
      catch (RecordStoreException rse) {
        System.out.println("exception: " + rse.getMessage());
        lastError = RESULT_STORE_ERROR;
        return lastError;
      }

      if (existingStore >= 0 && missingStore >= 0) {
        break;
      }
    }
    // When all four stores exist, nothing is created and the status byte stays 0, so this scan
    // runs again on every write.
    if (missingStore >= 0) {
      // create the first missing store, copying the records of the first existing one if there is one
      RecordStore targetStore = null;
      RecordStore sourceStore = null;
      RecordStore statusStore = null;
      try {
        // Created and writable by any suite, so other MIDlets can update it as well.
        targetStore = RecordStore.openRecordStore(STORE_NAMES[missingStore],true, RecordStore.AUTHMODE_ANY, true);
        // A present store is copied; otherwise an empty record 1 is seeded so that writeRecord on
        // DEFAULT_RECORD_ID finds a record to overwrite.
        if (existingStore >= 0) {
          sourceStore = RecordStore.openRecordStore(STORE_NAMES[existingStore],false, RecordStore.AUTHMODE_ANY, false);
          // IDs in a new store start at 1 and grow by one, so copying IDs 1 to getNumRecords in
          // order gives each copy the ID of its source.
          for(int index = 1; index <= sourceStore.getNumRecords(); index += 1) {
            int size = sourceStore.getRecordSize(index);
            targetStore.addRecord(sourceStore.getRecord(index),0,size);
          }
        }
        else {
          // write the userid record as well
          if (targetStore.addRecord(null,0,0) != FIRST_RECORD_ID) {
            System.out.println("Sharedstore userid record not at first index");
            lastError = RESULT_INVALID_RECORD;
          }
        }
        // checkStatusRecord has already created this store; the byte becomes 1 only after the
        // steps above succeed, so a failure leaves it 0 and a later write tries again.
        statusStore = RecordStore.openRecordStore(STATUS_STORE_NAME,false);
        byte [] data = new byte[1];
        data[0] = 1;
        statusStore.setRecord(FIRST_RECORD_ID,data,0,data.length);
      }
      catch (RecordStoreFullException rsfe) {
        System.out.println("exception: " + rsfe.getMessage());
        lastError = RESULT_STORE_FULL;
      }
      catch (RecordStoreException rse) {
        System.out.println("exception: " + rse.getMessage());
        lastError = RESULT_STORE_ERROR;
      }
      finally {
        try {
          if (targetStore != null) {
            targetStore.closeRecordStore();
            targetStore = null;
          }
          if (sourceStore != null) {
            sourceStore.closeRecordStore();
            sourceStore = null;
          }
          if (statusStore != null) {
            statusStore.closeRecordStore();
            statusStore = null;
          }
        }
        catch (RecordStoreException rse) {
          System.out.println("exception: " + rse.getMessage());
          lastError = RESULT_STORE_ERROR;
        }
      }
    }
    return lastError;
  }

  // writes the data into every existing store
  private int writeToStore(boolean appendMode, int recordIndex, byte [] data, int length) {
    // If migration fails, the method returns before any shared store is written.
    lastError = RESULT_OK;
    if (migrateStores() != RESULT_OK) {
      return lastError;
    }
    RecordStore recordStore = null;

    for(int storeIndex = 0; storeIndex < STORE_NAMES.length; storeIndex++) {
      try {
        recordStore = RecordStore.openRecordStore(STORE_NAMES[storeIndex],false, RecordStore.AUTHMODE_ANY, true);
        if(appendMode) {
          recordStore.addRecord(data,0,length);
        }
        else {
          recordStore.setRecord(recordIndex,data,0,length);
        }
      }
      catch (RecordStoreNotFoundException rsnfe) {
        // Shared stores absent on this device are skipped.
        continue;
      }
      catch (RecordStoreFullException rsfe) {
        System.out.println("exception: " + rsfe.getMessage());
        lastError = RESULT_STORE_FULL;
        // Returns at the first failure, so stores earlier in the order already hold the new data
        // while later ones keep the old.
        return lastError;
      }
      catch (InvalidRecordIDException irie) {
        System.out.println("exception: " + irie.getMessage());
        lastError = RESULT_INVALID_RECORD;
        return lastError;
      }
      catch (RecordStoreException rse) {
        System.out.println("exception: " + rse.getMessage());
        lastError = RESULT_STORE_ERROR;
        return lastError;
      }
      finally {
        try {
          if (recordStore != null) {
            recordStore.closeRecordStore();
            recordStore = null;
          }
        }
        catch (RecordStoreException rse) {
          System.out.println("exception: " + rse.getMessage());
          lastError = RESULT_STORE_ERROR;
          return lastError;
        }
      }
    }
    // RESULT_OK means every store present was written, and it is also the result when no store
    // exists.
    return lastError;
  }
}

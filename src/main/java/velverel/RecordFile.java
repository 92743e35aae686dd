/*
 * Keeps one byte record (ID 1) in one MIDP record store and reports every failure as a negative
 * status code instead of an exception. open must succeed before the record methods run, because
 * they all use the store field it sets, and close clears that field. write overwrites record 1, or
 * adds it when it does not exist yet. append uses getSize, read and write to rewrite the whole
 * record with the new bytes placed at its end.
 */
package velverel;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class RecordFile
{

  /**
   * Every record operation targets this ID, and in an empty store the first addRecord returns 1,
   * which write relies on.
   */
  private static final int RECORD_ID = 1;
  /**
   * Stays null until open succeeds and becomes null again after a successful close; the record
   * methods use it without checking.
   */
  private RecordStore store = null;

  /**
   * Failure codes are negative, so callers can test for a status below zero; RESULT_OK is 0.
   */
  public static final int ERR_NOT_FOUND = -100;
  public static final int ERR_FULL = -101;
  public static final int ERR_STORE = -102;
  public static final int RESULT_OK = 0;

  /**
   * Opens the store named fileName, creating it only when createNew is true; a store still open
   * from an earlier call is closed first. ERR_NOT_FOUND means the store is absent and createNew
   * was false.
   */
  public int open(String directory,String fileName, boolean createNew) {
    int status = RESULT_OK;

    if (store != null)
      close();
    try {
      store = RecordStore.openRecordStore(fileName,createNew);
    }
    catch (RecordStoreFullException rsfe) {
      System.out.println("exception: " + rsfe.getMessage());
      status = ERR_FULL;
    }
    catch (RecordStoreNotFoundException rsnfe) {
      System.out.println("exception: " + rsnfe.getMessage());
      status = ERR_NOT_FOUND;
    }
    catch (RecordStoreException rse) {
      System.out.println("exception: " + rse.getMessage());
      status = ERR_STORE;
    }

    return status;
  }

  public int close() {
    int status = RESULT_OK;
    try {
      store.closeRecordStore();
      // Cleared only after a successful close, so a failed close leaves the field pointing at the
      // store.
      store = null;
    }
    catch (RecordStoreException rse) {
      System.out.println("exception: " + rse.getMessage());
      status = ERR_STORE;
    }
    return status;
  }

  /**
   * Works by name and does not touch the store field; MIDP refuses to delete a store that is still
   * open, and that refusal comes back as ERR_STORE.
   */
  public int delete(String storeName) {
    int status = RESULT_OK;
    try {
      RecordStore.deleteRecordStore(storeName);
    }
    catch (RecordStoreNotFoundException rsnfe) {
      System.out.println("exception: " + rsnfe.getMessage());
      status = ERR_NOT_FOUND;
    }
    catch (RecordStoreException rse) {
      System.out.println("exception: " + rse.getMessage());
      status = ERR_STORE;
    }
    return status;
  }

  /**
   * Stores the bytes of a single space in the default encoding, so that record 1 exists and is not
   * empty.
   */
  public int writeBlank() {
    byte [] data = new String(" ").getBytes();
    return write(data,data.length);
  }

  /**
   * Gives 0 both when record 1 is missing and when the store fails, and append treats 0 as having
   * no earlier bytes to keep.
   */
  public int getSize() {
    int recordSize = 0;
    try {
      recordSize = store.getRecordSize(RECORD_ID);
    }
    catch (InvalidRecordIDException e) {
      ;
    }
    catch (RecordStoreException rse) {
      System.out.println("exception: " + rse.getMessage());
    }
    return recordSize;
  }

  /**
   * Returns null when record 1 is missing or the store fails.
   */
  public byte [] read() {
    byte [] data = null;
    // assume we have only record index 1
    try {
      data = store.getRecord(RECORD_ID);
    }
    catch (InvalidRecordIDException e) {
      ;
    }
    catch (RecordStoreException rse) {
      System.out.println("exception: " + rse.getMessage());
    }
    return data;
  }

  public int write(byte [] data, int length) {
    int status = RESULT_OK;
    boolean recordMissing = false;

    try {
      store.setRecord(RECORD_ID,data,0,length);
    }
    catch (InvalidRecordIDException irie) {
      // Record 1 has not been created yet; the block below adds it instead.
      recordMissing = true;
    }
    catch (RecordStoreFullException rsfe) {
      System.out.println("exception: " + rsfe.getMessage());
      status = ERR_FULL;
    }
    catch (RecordStoreException rse) {
      System.out.println("exception: " + rse.getMessage());
      status = ERR_STORE;
    }
    try {
      if (recordMissing) {
        // addRecord returns the new ID, and any ID other than 1 is only logged, so the status
        // stays RESULT_OK.
        if (store.addRecord(data,0,length) != RECORD_ID)
          System.out.println("File.writeFile, addRecord not DEFAULT_RECORDID!");
      }
    }
    catch (RecordStoreFullException rsfe) {
      System.out.println("exception: " + rsfe.getMessage());
      status = ERR_FULL;
    }
    catch (RecordStoreException rse) {
      System.out.println("exception: " + rse.getMessage());
      status = ERR_STORE;
    }
    return status;
  }

  /**
   * Example: with 5 bytes stored and length 3, an 8-byte buffer gets the old bytes at offsets 0 to
   * 4 and the new ones at 5 to 7, and then it replaces the record.
   */
  public int append(byte [] data, int length) {
    // check for existing data
    byte [] appendData = null;
    int originalSize = getSize();

    appendData = new byte[originalSize + length];
    if (appendData == null) {
      System.out.println("File.appendFile, failed to allocate append buffer");
      return ERR_FULL;
    }
    if (originalSize > 0)
      System.arraycopy(read(),0,appendData,0,originalSize);
    System.arraycopy(data,0,appendData,originalSize,length);

    return write(appendData,originalSize + length);
  }

  /**
   * Swaps the byte order: 0x11223344 gives 0x11, 0x00330000, 0x2200 and 0x44000000, which OR
   * together to 0x44332211.
   */
  public static int reverseBytes(int i) {
    return (i>>>24) | ((i<<8)&0x00FF0000) | ((i>>8)&0x0000FF00)| (i<<24);
  }
}

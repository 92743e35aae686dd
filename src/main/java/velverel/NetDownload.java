package velverel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Downloads a file from downloadex.php. A response starting with MAGIC is a package: an entry
 * count, then entries that appendData writes to their own files as soon as each one is complete.
 * Any other response stays whole in buffer and is written out by saveTo, updateState or getLength
 * once the transfer is done.
 */
public class NetDownload extends NetTransaction {
    
    // name of the temp file used to store the result until the user
    // saves it by calling saveTo
    private static final String TEMP_FILE_NAME = "temp.dat";
    // flag set once a downloaded entry has been written out to file
    private boolean resultsReady = false;
    // true until we've processed the header (magic value and file count)
    private boolean headerPending = true;
    // flag cleared when the response doesn't start with the magic value;
    // entries are only parsed while it is set
    private boolean isPackage = true;
    // number of entries announced in the response header
    private int entryLimit = 0;
    // offset into buffer at which the next entry starts
    private int entryOffset = 0;
    // number of entries processed so far
    private int entriesParsed = 0;
    
    // magic string at the start of a download response
    private static final String MAGIC = "MGL0";
    // header identifiers looked for at the end of the response
    private static final String DATA_HEADER = "*d|";
    private static final String TRANSACTION_HEADER = "*t|";
    /**
     * This starts with DATA_HEADER, so the data marker search finds it too, and storeTransaction
     * has to reject it with a separate check. At 15 characters it fits in the 16-byte search
     * block.
     */
    private static final String INVALID_ENTRY_HEADER = "*d|invalidentry";
    
    /**
     * Only the last 16 bytes of the content are searched for the trailer. A marker, uid and
     * closing | longer than that are not found.
     */
    private static final int MAX_HEADER_LENGTH = 16;
    
    // argument names for the download query
    private static final String FILE_KEY = "f";
    private static final String FILE_ID_KEY = "s"; // used in downloadex
    private static final String COMPRESSED_KEY = "sz";
    
    // our constructor takes in a URL and stores it for later use
    public NetDownload(String baseURL) {
        // Concatenation turns a null baseURL into the text null, so the superclass check never
        // sees null. The explicit check below is what throws.
        super(baseURL + "downloadex.php");
        
        // if passed a null URL, raise an exception
        if(baseURL == null) {
            System.out.println("NetDownload constructed with null baseURL");
            throw new NullPointerException();
        }
    }

    // method to start downloading a file
    public int submit(String fname, boolean compressed, int fileId,
                      String applicationID, int platformID) {
        
        // set some transaction fields here so they're cleared every time
        // submit is called
        resultsReady = false;
        // Resetting headerPending and isPackage makes appendData read MAGIC and the entry count
        // again for the new response. The reset runs before the argument check, so a rejected call
        // also discards the previous download's parse state.
        headerPending = true;
        isPackage = true;
        entryLimit = 0;
        entryOffset = 0;
        entriesParsed = 0;
        
        // check arguments for nulls and negative values and exit if any are
        // found
        if((applicationID == null) || (fname == null) || (platformID < 0) ||
           (fileId < 0)) {
            System.out.println("NetDownload.submit called with illegal args");
            result = BAD_ARGUMENTS;
            return result;
        }

        // get server generated uid from shared store
        SharedStore store = new SharedStore();
        // storeTransaction writes the uid from each response trailer back into this store.
        int uid = store.readInt();
        int rcode = store.getLastError();
        // A nonzero store error stops before any request is made. Code -3 becomes ERR_IO and every
        // other code becomes ERR_AUTH.
        if(rcode != 0) {
            if(rcode == -3) {
                result = ERR_IO;
            }
            else {
                result = ERR_AUTH;
            }
            return result;
        }

        // build a query string with the uid, application id and platform id
        String argList = UID_KEY + "=" + String.valueOf(uid);
        // urlEncode throws IllegalArgumentException for any character above 255, so such an
        // applicationID or fname leaves submit by exception.
        argList += "&" + AID_KEY + "=" + urlEncode(applicationID);
        argList += "&" + LID_KEY + "=" + platformID;
        argList += "&" + FILE_KEY + "=" + urlEncode(fname);
        argList += "&" + COMPRESSED_KEY + "=" + ((compressed) ? "1" : "0");
        // fileId is already known to be non-negative here, so this sends its decimal value, 0
        // included.
        argList += "&" + FILE_ID_KEY + "=" +
            ((fileId > 0) ? String.valueOf(fileId) : "0");

        // submit a get with this argument string using startGet from NetTransaction
        startGet(argList);
        
        // startGet has just set result to SUCCESS, so this only reports that the request was
        // started. The outcome comes through getState and takeResult.
        return result;
        
    }

    // saves the downloaded data into the given file, either directly from
    // the buffer or by copying the temp file
    public int saveTo(String filename) {
        // Only a single-file response can be saved. A package, or a response whose header is still
        // pending, gives ERR_INCOMPLETE.
        int rcode;

        // no result is available while the flag is set
        if(isPackage) {
            result = ERR_INCOMPLETE;
            return result;
        }

        // if the results haven't been stored yet, store them directly
        if(!resultsReady) {
            // set the rcode to the result from storing the transaction
            rcode = storeTransaction(filename, buffer, true);
            // storeTransaction returns result on every path, so the code it set is what is
            // returned here.
            if(rcode != SUCCESS) return result;
        }
        else {
            // copy the temp file into a file specified by the user
            RecordFile src = new RecordFile();
            // The temp file already holds the data with the trailer stripped and the uid stored,
            // so it is copied instead of parsing buffer again.
            src.open(null, TEMP_FILE_NAME, false);
            RecordFile dst = new RecordFile();
            dst.open(null, filename, true);
            
            // if we're writing over an existing file, clear it out
            dst.writeBlank();
            rcode = dst.write(src.read(), src.getSize());
            // A failed write still falls through, so the temp file is blanked and both files are
            // closed.
            if(rcode != RecordFile.RESULT_OK) result = ERR_IO;
            // clear out the temp file
            src.writeBlank();
        
            // flush both files to disk
            src.close();
            dst.close();
        }
        // the data isn't in the temp file: updateState and getLength store it there again
        resultsReady = false;

        return result;
        
    }

    // returns the downloaded data (stored in the temp file first if needed)
    // or null if no data is available or an error has occurred
    public byte[] updateState() {
        // The first call writes buffer to TEMP_FILE_NAME. Later calls read the same file back
        // while resultsReady stays set. The returned data never includes the trailer.
        int rcode;

        // no result is available while the flag is set
        if(isPackage) {
            result = ERR_INCOMPLETE;
            return null;
        }

        // only need to store the data if results aren't ready
        if(!resultsReady) {
            // call storeTransaction to write downloaded data to temp file
            rcode = storeTransaction(TEMP_FILE_NAME, buffer, true);
            // if store failed, return
            if(rcode != SUCCESS) return null;
        }
        // read the data back from the temp file
        RecordFile src = new RecordFile();
        rcode = src.open(null, TEMP_FILE_NAME, false);
        if(rcode != 0) {
            // error opening temp file
            result = ERR_IO;
            return null;
        }
        byte[] data = src.read();
        // close the temp file
        src.close();
        
        return data;
    }

    // getLength returns the length of the temp file (if available) or error
    // otherwise
    public int getLength() {
        // Returns the stored size in bytes on success and a negative result code on failure, so
        // the sign tells them apart.
        int rcode;

        // no result is available while the flag is set
        if(isPackage) {
            result = ERR_INCOMPLETE;
            return result;
        }

        // only need to store the data if results aren't ready
        if(!resultsReady) {
            // call storeTransaction to write downloaded data to temp file
            rcode = storeTransaction(TEMP_FILE_NAME, buffer, true);
            // if store failed, return
            if(rcode != SUCCESS) return result;
        }
        // read the size of the temp file
        RecordFile src = new RecordFile();
        rcode = src.open(null, TEMP_FILE_NAME, false);
        if(rcode != 0) {
            // error opening temp file
            result = ERR_IO;
            return result;
        }
        int size = src.getSize();
        // close the temp file
        src.close();
        
        return size;
    }
    
    // this method takes in a byte array and stores it to file at 'filename'
    private int storeTransaction(String filename, byte[] content,
                                 boolean hasTrailer) {
        // Package entries are stored from appendData while data is still arriving, so the
        // completion check applies only to a single-file response.
        int rcode;

        // output an error and return if the transaction isn't complete
        if((!isPackage) && (getState() != NetTransaction.STATE_DONE)) {
            System.out.println("processTransactionResult called when " +
                               "transaction is not complete");
            result = ERR_INCOMPLETE;
            return result;
        }
        
        // check the last bytes of the buffer and make sure they contain a
        // valid header string (only if hasTrailer)
        byte[] fileData = content;
        if(hasTrailer) {
            int headerLength = MAX_HEADER_LENGTH;
            // Content shorter than 16 bytes is searched whole: a 10-byte buffer gives a 10-byte
            // block.
            if(headerLength > fileData.length) headerLength = fileData.length;
            
            byte[] headerBlock = new byte[headerLength];
            // copy the trailing bytes into our array
            System.arraycopy(fileData, fileData.length - headerLength,
                             headerBlock, 0,
                             headerLength);
            // look for either header identifier
            int headerPos = findMarker(DATA_HEADER, 0, headerBlock);
            if(headerPos < 0) {
                headerPos = findMarker(TRANSACTION_HEADER, 0,
                                       headerBlock);
            }
            
            if((headerPos < 0) ||
               (findMarker(INVALID_ENTRY_HEADER, 0, headerBlock) >= 0)) {
                // header is bad
                System.out.println("Invalid submission or server response " +
                                   "doesn't contain velverel header");
                String received = new String(headerBlock, 0,
                                             Math.min(3, headerBlock.length));
                System.out.println("Received: " + received +
                                   " should be: " + DATA_HEADER);
                result = BAD_RESPONSE;
                return result;
            }
            
            // look for the | after the header
            int barPos = findMarker("|", headerPos, headerBlock);
            int secondBarPos = findMarker("|", barPos + 1, headerBlock);

            // retrieve the uid value; a trailer without a second | or with
            // an id that is not a number is a bad response
            int uid;
            try {
                uid = Integer.parseInt(new String(headerBlock,
                                                  barPos + 1,
                                                  secondBarPos - (barPos + 1)));
            }
            catch(RuntimeException e) {
                result = BAD_RESPONSE;
                return result;
            }
            
            // write the uid to the shared store
            SharedStore store = new SharedStore();
            // The uid is stored before the file is written, so a later write failure does not undo
            // it.
            store.writeInt(uid);
            rcode = store.getLastError();
            if(rcode != 0) {
                if(rcode == -3) {
                    result = ERR_IO;
                }
                else {
                    result = ERR_AUTH;
                }
                return result;
            }

            // strip the trailing header from the content and adjust fileData
            // so it points to the new array
            int trailerLength = (headerLength - headerPos);
            fileData = new byte[content.length - trailerLength];
            System.arraycopy(content, 0, fileData, 0, fileData.length);
        }

        // create the file and write fileData to it
        RecordFile dst = new RecordFile();
        rcode = dst.open(null, filename, true);
        if(rcode != 0) {
            result = ERR_IO;
            return result;
        }
        rcode = dst.writeBlank();
        if(rcode != 0) {
            result = ERR_IO;
            dst.close();
            return result;
        }
        rcode = dst.write(fileData, fileData.length);
        if(rcode != RecordFile.RESULT_OK) result = ERR_IO;
        // close the file
        dst.close();
        
        resultsReady = true;
        
        // return result from writing to file
        return result;
        
    }

    /**
     * Accumulates each chunk, using only the first advance bytes of currentResponse. For a package
     * it then parses every fully buffered entry, writes it out and drops its bytes, so buffer
     * holds only unparsed data.
     */
    public void appendData(byte[] currentResponse, int advance) {
        
        // increase the buffer size and add the current buffer
        int offset = 0;
        if(buffer == null) buffer = new byte[advance];
        else {
            offset = buffer.length;
            byte[] newBuffer = new byte[offset + advance];
            // copy buffer into new buffer
            System.arraycopy(buffer, 0, newBuffer, 0, offset);
            buffer = newBuffer;
        }
        // append currentResponse to buffer starting at offset
        System.arraycopy(currentResponse, 0, buffer, offset, advance);
        
        int bufSize = offset + advance;
        state = STATE_RECEIVING;

        // check to see if we need to process the header
        if(headerPending) {
            // wait until we get enough data that it's possible for the header
            // to be complete before we process it
            int magicLength = MAGIC.length();
            // The header is 8 bytes: 4 for MAGIC and 4 for the entry count.
            if(bufSize >= magicLength + 4) {
                
                // Cleared before parsing, so the header is read only once, even if reading it
                // throws.
                headerPending = false;
                
                // get an input stream for entire buffer
                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                DataInputStream dis = new DataInputStream(bais);
                try {
                    // try and read the magic bytes
                    byte[] magicBytes = new byte[magicLength];
                    dis.read(magicBytes, 0, magicLength);
                    // use findMarker to check for the magic bytes in magicBytes
                    int magicPos = findMarker(MAGIC, 0, magicBytes);
                    // magicBytes is exactly as long as MAGIC, so a match is possible only at index
                    // 0.
                    if(magicPos < 0) {
                        // From here on appendData only accumulates, and the whole response is
                        // handled as one file.
                        isPackage = false;
                    }
                    else {
                        // determine the number of files in the packet
                        entryLimit = RecordFile.reverseBytes(dis.readInt());
                        // set the offset to be after the file count
                        entryOffset = magicLength + 4;
                    }
                }
                catch(IOException e) {
                    System.out.println("exception: " + e.getMessage());
                }
                finally {
                    try { bais.close(); dis.close(); }
                    catch(IOException e2) {
                        System.out.println("exception: " + e2.getMessage());
                    }
                }
                
            }
        }

        // only parse entries once the header has been processed and matched
        if(!isPackage || headerPending) return;

        boolean finished = false;
        
        // The 4-byte name length plus at least one more byte must be buffered before an entry is
        // tried.
        while((!finished) && (entryOffset + 4 < bufSize)) {
            
            // stop after this pass unless an entry gets written out
            finished = true;

            // create an input stream over the buffer starting at the entry
            ByteArrayInputStream ins = new ByteArrayInputStream(buffer,
                                                                entryOffset,
                                                                bufSize);
            DataInputStream dis = new DataInputStream(ins);
            try {
                // Entry layout from startOffset: 4-byte name length, name, one skipped byte,
                // 4-byte data length, data. A 5-byte name with 100 data bytes spans 4 + 5 + 1 + 4
                // + 100 = 114 bytes. Each early return leaves entryOffset and entriesParsed
                // unchanged, so the next call parses this entry again from its start.
                int startOffset = entryOffset;

                // read the size of the filename
                int filenameLength = RecordFile.reverseBytes(dis.readInt());
                // if the data segment isn't fully in our buffer, return to
                // the caller and they'll pass us more data so we can finish
                // processing
                if((startOffset + 4 + filenameLength + 1) > bufSize) return;
                // otherwise, read the filename directly from the buffer
                String targetName = new String(buffer, startOffset + 4,
                                               filenameLength);
                // skip past filename and the byte after it
                dis.skipBytes(filenameLength + 1);
                
                // check to see if we have enough of the buffer to read in the
                // data segment size
                if((startOffset + 4 + filenameLength + 1 + 4) > bufSize) {
                    return;
                }
                
                int dataLength = RecordFile.reverseBytes(dis.readInt());

                // check to see if we have enough data left in the buffer to
                // cover what this file's data segment contains
                if((startOffset + 4 + filenameLength + 1 + 4 + dataLength) >
                   bufSize) {
                    return;
                }
                
                // count this entry
                ++entriesParsed;
                
                // for the last expected entry, wait until the end of the
                // transaction is in the buffer before writing it out
                boolean incomplete = false;
                // A retried last entry increments entriesParsed again, so the test uses >= rather
                // than ==. An announced count of 0 makes the first entry the last.
                if(entriesParsed >= entryLimit) {

                    // copy everything following the data segment
                    byte[] trailer = new byte[bufSize -
                                              (startOffset + 4 +
                                               filenameLength + 1 + 4 +
                                               dataLength)];
                    System.arraycopy(buffer, (startOffset + 4 +
                                              filenameLength + 1 + 4 +
                                              dataLength), trailer, 0,
                                     (bufSize -
                                      (startOffset + 4 + filenameLength + 1 +
                                       4 + dataLength)));
                    
                    // look for the second | of the trailing header
                    int secondBarPos = findMarker("|", findMarker("|", 0, trailer) + 1,
                                                  trailer);
                    
                    // The last entry takes the rest of the buffer, trailer included, so
                    // storeTransaction can read the uid and strip the trailer.
                    if(secondBarPos > 0) {
                        // write out the remaining buffer, including the
                        // trailing header
                        dataLength = bufSize - (startOffset + 4 +
                                                filenameLength + 1 + 4);
                    }
                    else {
                        // the trailing header hasn't arrived yet
                        incomplete = true;
                    }
                    
                }
                
                if(!incomplete) {
                
                    // pull out the data segment
                    byte[] data = new byte[dataLength];
                    // copy data out of buffer starting after data length
                    System.arraycopy(buffer, startOffset + 4 + filenameLength + 1 + 4,
                                     data, 0, dataLength);
                    
                    // Only the last entry is passed with hasTrailer; earlier entries are written
                    // as they are. The returned code is not checked, and result carries any
                    // failure.
                    storeTransaction(targetName, data,
                                     (entriesParsed >= entryLimit));

                    // The bytes after this entry become the new buffer. With the first entry, the
                    // 8 header bytes are dropped too, which is why entryOffset restarts at 0.
                    int newBufSize = bufSize - (startOffset + 4 +
                                                filenameLength + 1 + 4 +
                                                dataLength);
                    if(newBufSize > 0) {
                        // keep the bytes following this entry
                        byte[] newBuffer = new byte[newBufSize];
                        System.arraycopy(buffer, startOffset + 4 + filenameLength + 1 + 4 + dataLength,
                                         newBuffer, 0, newBufSize);
                        buffer = newBuffer;
                    }
                    else {
                        // With nothing left, buffer is null and the next appendData allocates a
                        // new array.
                        buffer = null;
                    }
                    
                    bufSize = newBufSize;
                    // the next entry starts at the beginning of the buffer
                    entryOffset = 0;
                    finished = false;

                }
                
            }
            catch(IOException e) { System.out.println("exception: " +
                                                      e.getMessage()); }
            finally { try { ins.close(); dis.close(); }
                      catch(IOException e2) { System.out.println("exception: " +
                                                                 e2.getMessage()); } }
            
        }
        
    }

    // helper functions
    
    // returns the index of the first occurrence of marker in target at or
    // after beginPos, or -1 if there is none
    private int findMarker(String marker, int beginPos, byte[] target) {
        
        // Bytes are compared as chars, and a negative byte becomes a char of 0xFF80 or above, so
        // only markers made of characters below 128 can match. beginPos must not be negative. A
        // marker longer than target gives -1.
        int markerSize = marker.length();
        int i, j;

        for(i = beginPos; i <= target.length - markerSize; ++i) {
            boolean foundMarker = true;
            for(j = 0; j < marker.length(); ++j) {
                byte targetByte = target[i + j];
                char markerChar = marker.charAt(j);
                if((char) targetByte != markerChar) {
                    foundMarker = false;
                    break;
                }
            }
            if(foundMarker) return i;
        }

        return -1;
        
    }
    
}

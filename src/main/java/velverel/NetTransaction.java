package velverel;

// base class for network transactions; the transfer itself is run by
// DownloadThread
public class NetTransaction {
    
    // codes for successful and unsuccessful transactions
    public static final int SUCCESS = 0;
    public static final int FAILURE = -1;
    public static final int BAD_RESPONSE = -10;
    public static final int ERR_INCOMPLETE = -11;
    public static final int BAD_ARGUMENTS = -12;
    public static final int ERR_ABORTED_13 = -13;
    
    // communication related errors
    public static final int ERR_MALFORMED = -20;
    public static final int ERR_UNAVAILABLE = -21;
    public static final int ERR_ABORTED = -22;
    public static final int ERR_QUOTA = -23;
    public static final int ERR_CONFLICT = -24;
    public static final int ERR_DENIED = -25;
    public static final int ERR_LIMIT = -26;
    public static final int ERR_EXPIRED = -27;
    public static final int ERR_NOT_FOUND = -28;
    public static final int ERR_INTERNAL = -29;
    
    // codes used for file IO
    public static final int ERR_IO = -30;
    // code used to indicate authentication error
    public static final int ERR_AUTH = -31;
    
    // identifiers returned from getState
    public static final int NOT_STARTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_SENDING = 2;
    public static final int STATE_RECEIVING = 3;
    public static final int STATE_DONE = 4;
    public static final int STATE_ERROR = 5;
    
    // key used in get string for uid and aid
    protected static final String UID_KEY = "uid";
    protected static final String AID_KEY	= "aid";
    protected static final String LID_KEY = "lid";
    protected static final String SCORE_KEY	= "s";
    
    // string representing server URL
    private String serverURL = null;
    
    // last transaction result
    public int result = SUCCESS;
    // current state of the transaction
    public int state = 0;
    
    // thread performing the transfer
    private DownloadThread dThread = null;
    
    // this member variable stores the current transfer's data
    protected byte[] buffer = null;

    public NetTransaction(String baseURL) {
        
        // if passed a null URL, raise an exception
        if(baseURL == null) throw new NullPointerException();
        
        // store baseURL in serverURL for later use and set state
        serverURL = baseURL;
        state = NOT_STARTED;
        
    }
    
    // starts a GET request with the given query arguments; clears the data
    // obtained from the previous transaction
    protected void startGet(String args) {

        // clear out data from previous downloads
        buffer = null;
        dThread = null;
        
        // add args to base URL and submit it to DownloadThread
        String urlToGet = new String(serverURL);
        // args are appended as they are, so callers must pass them already URL-encoded.
        if(args != null) urlToGet = urlToGet.concat("?" + args);

        // set result to SUCCESS and STATE_CONNECTING
        result = SUCCESS;
        // Resetting result here means a STATE_ERROR left by the previous transaction no longer
        // shows on the next getState.
        state = STATE_CONNECTING;
        
        // create and run the thread
        dThread = new DownloadThread(this, urlToGet, null);
        dThread.start();
        
    }

    /**
     * Sends postData as the request body to serverURL, with no query string.
     */
    protected void startPost(byte[] postData) {

        // clear out data from previous downloads
        buffer = null;
        dThread = null;
        
        // set result to SUCCESS and STATE_CONNECTING
        result = SUCCESS;
        state = STATE_CONNECTING;
        
        // create and run the thread with the data to post
        dThread = new DownloadThread(this, serverURL, postData);
        dThread.start();
    }
    
    // use this to retrieve results, which resets result to SUCCESS, allowing
    // multiple transactions with same instance of class!
    public int takeResult() {
        int resTemp = result;
        result = SUCCESS;
        return resTemp;
    }
    
    // this method returns what percentage of the data transfer has been
    // completed, in integer percentages
    public int getProgress() {
        // Reports 100 when no transfer was ever started, as well as when one is done.
        int progress = 100;
        // ask the dThread for the progress, but only if the transfer is
        // in progress
        if((state != STATE_DONE) && (dThread != null)) {
            progress = dThread.getProgress();
        }
        return progress;
    }
    
    // use this to get the fetched data
    public byte[] getBuffer() {
        return buffer;
    }

    // getState is not thread safe
    public int getState() {

        // update state from the result and return it
        return updateState();
        
    }
    
    /**
     * A failed result turns state into STATE_ERROR, and it stays so. takeResult clears result but
     * not state, so only a new start leaves the error state.
     */
    private int updateState() {
        
        // any result other than SUCCESS means the transaction failed
        if(result != SUCCESS) {
            state = STATE_ERROR;
        }
        
        return state;
    }

    // call this to cancel the current transaction
    public void cancel() {
        // if the transaction isn't already complete and the dThread variable
        // isn't null, cancel current transaction
        if((state != STATE_DONE) && (dThread != null)) dThread.cancel();
    }

    // appends received data to the buffer
    public void appendData(byte[] currentResponse, int advance) {
        
        // Only the first advance bytes of currentResponse are used. Each call copies into a new
        // array: 300 buffered bytes plus an advance of 100 give a 400-byte array.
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
        
        state = STATE_RECEIVING;
        
    }

    /**
     * Keeps letters, digits and -_.!~*'() as they are, and writes every other character as % plus
     * two lowercase hex digits of its code: space gives %20 and / gives %2f. Codes 128 to 255
     * become a single %XX each. A null original throws NullPointerException.
     */
    protected static String urlEncode(String original) {
        StringBuffer encoded = new StringBuffer();
        int limit = original.length();
        int i;
        
        for(i = 0; i < limit; ++i) {
            char c = original.charAt(i);
            int charCode = c;
            // characters above 255 can't be encoded, so throw an exception
            if(charCode > 255) {
                throw new IllegalArgumentException();
            }
            
            if((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || ("-_.!~*'()".indexOf(c) != -1)) {
                encoded.append(c);
            }
            else {
                // append the character code as two hex digits
                encoded.append("%" + Integer.toHexString(charCode/16) +
                               Integer.toHexString(charCode%16));
            }

        }
        
        return encoded.toString();
        
    }
    
}

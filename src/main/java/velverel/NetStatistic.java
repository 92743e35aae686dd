package velverel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Keeps a usage log in LOG_FILE as |key~value fields and posts it to statistics.php. On a valid
 * reply it stores the next due time in STATUS_FILE and empties the log.
 */
public class NetStatistic extends NetTransaction {

    private final static String DAT_EXTENSION = "dat";
        
    // time in seconds after which statistics are due to be submitted again
    private int nextSubmitTime = 0;
    // indicates the status file didn't exist yet
    private boolean noStatusFile = true;
    // timestamp of the first progress update of the current log session;
    // 0 until then
    private int sessionStart = 0;
    // contains the last timestamp passed to updateProgress
    private int lastProgress = 0;
    // milliseconds awaiting delivery to the file
    private int pendingMillis = 0;
    // flag indicating the response to the last submission has been processed
    private boolean submitted = false;
    // flag indicating a submission is in progress
    private boolean awaitingSubmit = false;

    // headers of the server response
    private static final String STAT_HEADER = "*stat|";
    private static final String STAT_INVALID_HEADER = "*stat|invalidentry";
    
    // string pointing to the top level gamedata directory
    private static final String GAMEDATA_DIR = "/gamedata/";
    // status file holding the next submission time and the log file
    private static final String STATUS_FILE = "userstatus_0_0_2." + DAT_EXTENSION;
    private static final String LOG_FILE = "user_0_0_1." + DAT_EXTENSION;

    // elapsed times at or above this value are thrown out, since they may
    // include pauses or time between application start-ups
    private static final int MAX_INTERVAL_MS = 30000;
    // how often we add the elapsed time to the secs parameter;
    // this is also in milliseconds
    private static final int FLUSH_INTERVAL_MS = 60000;
    // number of milliseconds in a second
    private static final int MS_PER_SECOND = 1000;
    
    // our constructor takes in a URL and stores it for later use
    public NetStatistic(String baseURL) {
        // A null baseURL reaches the superclass as the text null, so the check below is what
        // throws.
        super(baseURL + "statistics.php");
        
        // if passed a null URL, raise an exception
        if(baseURL == null) {
            System.out.println("NetStatistic constructed with null baseURL");
            throw new NullPointerException();
        }
        
        // every time this class is instantiated we need to check to see if
        // our status file exists
        result = SUCCESS;
        RecordFile statusFile = new RecordFile();
        // Only code -101 stops construction. result then stays ERR_IO and noStatusFile stays true.
        int rcode = statusFile.open(GAMEDATA_DIR, STATUS_FILE, true);
        // give up if the status file can't be opened
        if(rcode == -101) {
            System.out.println("Failed to open status file");
            result = ERR_IO;
            return;
        }
        
        // A null read is taken to mean there is no status file yet.
        byte[] statusBytes = statusFile.read();
        if(statusBytes != null) {
            // if it already exists read the submission time from it
            noStatusFile = false;
            ByteArrayInputStream bis = new ByteArrayInputStream(statusBytes);
            DataInputStream dis = new DataInputStream(bis);
            try {
                // Read with readInt to match the writeInt used when the status is saved. Fewer
                // than 4 bytes throw and leave nextSubmitTime at 0.
                nextSubmitTime = dis.readInt();
            }
            catch(IOException e) {
                System.out.println("exception: " + e.getMessage());
            }
            finally {
                try { bis.close(); dis.close(); }
                catch(IOException e) { System.out.println("exception: " + e.getMessage()); }
            }
        }
        
        // A new log is written, not appended, starting with the pid and mobid fields. The status
        // file gets 0 as the due time.
        if(noStatusFile) {
            // create new log file and populate with PID/MobID chunk
            String logEntry = new String();
            logEntry += "|pid~" + SystemUtility.getPID();
            logEntry += "|mobid~" + SystemUtility.getMobileID();
                
            // open and write that entry to the log file
            RecordFile dst = new RecordFile();
            rcode = dst.open(GAMEDATA_DIR, LOG_FILE, true);
            if(rcode == RecordFile.ERR_FULL) result = ERR_IO;
            byte[] data = logEntry.getBytes();
            // The write is skipped when opening reported ERR_FULL. Only ERR_FULL sets ERR_IO here.
            if(result == SUCCESS && dst.write(data, data.length) == RecordFile.ERR_FULL) result = ERR_IO;
            // close the file
            dst.close();

            // write 0 into the status file
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try {
                dos.writeInt(0);
                rcode = statusFile.write(bos.toByteArray(), bos.size());
                if(rcode == RecordFile.ERR_FULL) result = ERR_IO;
            }
            catch(IOException e) {
                System.out.println("exception: " + e.getMessage());
            }
            finally {
                try { dos.close(); bos.close(); }
                catch(IOException e) { System.out.println("exception: " + e.getMessage()); }
            }
        }
        
        // close the status file
        statusFile.close();
        
    }
    
    // method to update the elapsed time in the log
    public int updateProgress(int milliseconds) {

        // assume success at beginning and check each result
        result = SUCCESS;

        // a zero timestamp is ignored
        if(milliseconds == 0) return result;

        // if sessionStart equals 0, either this is the first call of a session, or 
        // a submission has just taken place; in both cases the start of a new
        // log session is written to the log
        if(sessionStart == 0) {
            sessionStart = milliseconds;
            
            // build string containing information about this log's start date
            String logEntry = "|start~" + SystemUtility.getTimeSeconds();
            // csecs starts at 0. flushElapsed adds seconds to the last csecs field in the log,
            // which is this one until the next session starts.
            logEntry += "|csecs~" + 0;

            // open and append that entry to the log file
            RecordFile dst = new RecordFile();
            int rcode = dst.open(GAMEDATA_DIR, LOG_FILE, true);
            if(rcode == RecordFile.ERR_FULL) result = ERR_IO;
            byte[] data = logEntry.getBytes();
            if(result == SUCCESS && dst.append(data, data.length) == RecordFile.ERR_FULL) result = ERR_IO;

            // close the file
            dst.close();
            
        }
        else {
            // accumulate the number of milliseconds elapsed since the last
            // update
            int elapsed = milliseconds - lastProgress;
            // Gaps of 0 or less, or of 30000 ms or more, are dropped whole: timestamps 1000 then
            // 40000 add nothing. lastProgress still moves, so the next gap is measured from here.
            if((elapsed > 0) && (elapsed < MAX_INTERVAL_MS)) {
                pendingMillis += elapsed;
                // flush elapsed time once enough has accumulated
                if(pendingMillis > FLUSH_INTERVAL_MS) {
                    // The flush happens only when the call that pushes the total past 60000 ms is
                    // itself more than 1000 ms after the previous one. With shorter steps the
                    // total keeps growing until updateState flushes it.
                    if(elapsed > MS_PER_SECOND) {
                        flushElapsed();
                        pendingMillis = 0;
                    }
                }
            }
        }
        // store progress for the next call
        lastProgress = milliseconds;
        
        return result;
        
    }

    // convenience private method that adds the pendingMillis value (in
    // seconds) to the last csecs~ entry of the log
    private int flushElapsed() {
        // Only whole seconds are added: a pendingMillis of 61500 adds 61, and callers then set
        // pendingMillis to 0. A log without a csecs field is left as it is.
        int rcode;
        
        RecordFile dst = new RecordFile();
        rcode = dst.open(GAMEDATA_DIR, LOG_FILE, true);
        if(rcode == -101) {
            result = ERR_IO;
            return result;
        }
        if(dst.getSize() > 0 && new String(dst.read()).indexOf("|csecs~") >= 0) {
            String contents = new String(dst.read());
            // locate the position of the last csecs field
            int lastTimePos = 0;
            int currentPos = 0;
            while(currentPos >= 0) {
                currentPos = contents.indexOf("|csecs~", currentPos);
                if(currentPos >= 0) {
                    lastTimePos = currentPos;
                    currentPos += 1;
                }
            }
            // keep everything before the csecs field
            String newContents = contents.substring(0, lastTimePos);
            // if the csecs field isn't last, retrieve the section beginning at
            // the following | so it can be appended again
            String followingFields = null;
            // For "|start~100|csecs~5|music~1", lastTimePos is 10, fieldEnd is 18 and oldSecs is
            // 5. With 61500 ms pending, the log becomes "|start~100|csecs~66|music~1".
            int fieldEnd = contents.indexOf("|", lastTimePos + 1);
            if(fieldEnd > 0) {
                followingFields = contents.substring(fieldEnd);
                contents = contents.substring(lastTimePos, fieldEnd);
            }
            else contents = contents.substring(lastTimePos);
            int oldSecs = Integer.parseInt(contents.substring(contents.indexOf("~") + 1));
            int newSecs = oldSecs + (pendingMillis/MS_PER_SECOND);
            // rebuild the log with the updated csecs field and write it
            // into the file
            String csecsField = new StringBuffer().append("|csecs~").append(newSecs).toString();
            newContents = new StringBuffer().append(newContents).append(csecsField).toString();
            if(followingFields != null) {
                newContents = new StringBuffer().append(newContents).append(followingFields).toString();
            }
            byte[] data = newContents.getBytes();
            // The whole log is rewritten rather than appended.
            rcode = dst.write(data, data.length);
            if(rcode == RecordFile.ERR_FULL) result = ERR_IO;
        }
        dst.close();
        
        return result;
        
    }
    
    /**
     * Appends one |id~value field. A null id writes nothing and returns SUCCESS. Only ERR_FULL
     * from open or append is reported, as ERR_IO.
     */
    public int appendEntry(String id, int value) {
        int rcode;
        
        // assume success at beginning
        result = SUCCESS;
        
        if(id == null) return result;

        String logEntry = "|" + id + "~" + value;
        
        RecordFile dst = new RecordFile();
        rcode = dst.open(GAMEDATA_DIR, LOG_FILE, true);
        if(rcode == RecordFile.ERR_FULL) result = ERR_IO;
        byte[] data = logEntry.getBytes();
        if(result == SUCCESS && dst.append(data, data.length) == RecordFile.ERR_FULL) result = ERR_IO;
        // close the file
        dst.close();

        return result;
        
    }

    // flushes the elapsed time and reports whether statistics are due to
    // be submitted
    public boolean updateState() {
        
        // Pending time is written here even below the 60000 ms threshold. An instance that created
        // the status file keeps noStatusFile set, so it never reports statistics as due; only a
        // later instance reads the stored 0.
        flushElapsed();
        pendingMillis = 0;
        
        // due only if we have a status file and its time has passed
        if((!noStatusFile) &&
           (SystemUtility.getTimeSeconds() > nextSubmitTime)) {
            return true;
        }
        else {
            return false;
        }
        
    }

    // appends the music and sound settings and posts the log to the server
    public int submitSettings(String applicationID, boolean music, boolean sound) {
        
        int rcode;

        // assume success at beginning and check each result
        result = SUCCESS;

        submitted = false;
        
        // append music and sound setting
        if(appendEntry("music", (music ? 1 : 0)) == ERR_IO) return result;
        if(appendEntry("sound", (sound ? 1 : 0)) == ERR_IO) return result;
        
        // the response will be processed in getState
        awaitingSubmit = true;
        
        // get uid from SharedStore and setup base URL for submission
        SharedStore store = new SharedStore();
        int uid = store.readInt();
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

        // build a string with the basic information we need (uid and aid)
        String argList = UID_KEY + "=" + String.valueOf(uid) +
            "&" + AID_KEY + "=" + urlEncode(applicationID);

        RecordFile log = new RecordFile();
        rcode = log.open(GAMEDATA_DIR, LOG_FILE, true);
        if(rcode == -101) {
            result = ERR_IO;
            return result;
        }
        String unreportedData = new String(log.read());
        log.close();

        // add the log as the body
        argList += "&dat=" + urlEncode(unreportedData);

        startPost(argList.getBytes());
        
        return result;
        
    }

    // override getState so we can process the response and write out the file
    public int getState() {
        // getState first calls the superclass' getState to retrieve the
        // status of the transaction, then processes it as appropriate
        int currentState = super.getState();

        // only do the following when we're done receiving and a submission
        // is awaiting its response
        if((!submitted) && (currentState == STATE_DONE) && awaitingSubmit) {
            // Parsing runs on the thread that polls getState. A failed parse sets result, so the
            // next super.getState reports STATE_ERROR and the same response is not parsed twice. A
            // successful parse sets submitted.
            processStatResponse();
        }
        
        return currentState;
    }

    // this method processes the response data from the server
    private int processStatResponse() {
        // assume success at beginning
        result = SUCCESS;
        
        // check return from server; stored in super's buffer variable
        byte[] response = (getBuffer() == null) ? new byte[0] : getBuffer();
        int rcode, i;

        // skip spaces at the beginning
        for(i = 0; i < response.length; ++i) {
            if(response[i] != ' ') break;
        }
        
        // For "*stat|42~3600", uid 42 goes to the shared store and the next submission is due 3600
        // seconds from now. Leading spaces were skipped above.
        if((!matchesAt(STAT_HEADER, i, response)) ||
           (matchesAt(STAT_INVALID_HEADER, i, response))) {
            // header is bad
            System.out.println("Server response indicates invalid entry or doesn't start with velverel header");
            String received = new String(response, 0, Math.min(3, response.length));
            System.out.println("Received: " + received +
                               " should be: " + STAT_HEADER);
            result = BAD_RESPONSE;
            return result;
        }
        
        // reassign i to the position after the header
        i += STAT_HEADER.length();
        // position start counter
        int uidStart = i;
        
        try {
        // skip until the following ~ is reached
        for(; i < response.length; ++i) {
            if(response[i] == '~') break;
        }

        // retrieve the uid value
        int uid = Integer.parseInt(new String(response, uidStart,
                                              i - uidStart));

        // write the uid to the shared store
        SharedStore store = new SharedStore();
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

        // the rest of the response is the number of seconds until the next
        // submission
        i += 1;
        // Everything after the ~ is the interval in seconds. trim allows surrounding whitespace
        // such as a trailing newline.
        String timeStr = new String(response, i, response.length - i);
        int interval = Integer.parseInt(timeStr.trim());
        // adjust for the current clock time
        nextSubmitTime = SystemUtility.getTimeSeconds() + interval;
        }
        catch(RuntimeException e) {
            // a missing ~ or a uid or time that is not a number
            result = BAD_RESPONSE;
            return result;
        }

        // store the next submission time in the status file
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // Saved with writeInt so that the constructor's readInt gets it back.
            dos.writeInt(nextSubmitTime);
            RecordFile status = new RecordFile();
            rcode = status.open(GAMEDATA_DIR, STATUS_FILE, true);
            if(rcode == RecordFile.ERR_FULL) result = ERR_IO;
            if(result == SUCCESS && status.write(bos.toByteArray(), bos.size()) == RecordFile.ERR_FULL) result = ERR_IO;
            status.close();
        }
        catch(IOException e) {
            System.out.println("exception: " + e.getMessage());
        }
        finally {
            try { dos.close(); bos.close(); }
            catch(IOException e) { System.out.println("exception: " + e.getMessage()); }
        }
        
        // clear out log file data at this point
        RecordFile dst = new RecordFile();
        rcode = dst.open(GAMEDATA_DIR, LOG_FILE, true);
        if(rcode == RecordFile.ERR_FULL) result = ERR_IO;
        // The log is emptied even when saving the status reported ERR_IO.
        dst.writeBlank();
        dst.close();

        // reset sessionStart to 0 to indicate we've just submitted
        sessionStart = 0;
        submitted = true;
        awaitingSubmit = false;
        
        return result;
        
    }
    
    /**
     * Returns true when target runs out before the marker does. An empty response therefore
     * matches both headers and is rejected by the invalid-entry check.
     */
    private boolean matchesAt(String marker, int beginPos, byte[] target) {
        boolean match = true;
        int i;
        int length = marker.length();

        for(i = beginPos; (i < target.length) && (length > 0); ++i, --length) {
            if((char) target[i] != marker.charAt(i - beginPos)) {
                // means it's not a match
                match = false;
                break;
            }
        }

        return match;
        
    }
    
}

package velverel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class NetStatistic extends NetTransaction {

    private final static String DAT_EXTENSION = "dat";
        
    // time in seconds after which statistics are due to be submitted again
    private int lastSavedTime = 0;
    // indicates the status file didn't exist yet
    private boolean noStatusFile = true;
    // timestamp of the first progress update of the current log session;
    // 0 until then
    private int sessionSeed = 0;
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
    private static final int MIN_INTERVAL_MS = 30000;
    // how often we add the elapsed time to the secs parameter;
    // this is also in milliseconds
    private static final int FLUSH_INTERVAL_MS = 60000;
    // number of milliseconds in a second
    private static final int MS_PER_SECOND = 1000;
    
    // our constructor takes in a URL and stores it for later use
    public NetStatistic(String baseURL) {
        super(baseURL + "statistics.php");
        
        // if passed a null URL, raise an exception
        if(baseURL == null) {
            System.out.println("NetStatistic constructed with null baseURL");
            throw new NullPointerException();
        }
        
        // every time this class is instantiated we need to check to see if
        // our status file exists
        result = SUCCESS;
        RecordFile last_info = new RecordFile();
        int rcode = last_info.open(GAMEDATA_DIR, STATUS_FILE, true);
        // give up if the status file can't be opened
        if(rcode == -101) {
            System.out.println("Failed to open status file");
            result = ERR_IO;
            return;
        }
        
        byte[] last_time_bytes = last_info.read();
        if(last_time_bytes != null) {
            // if it already exists read the submission time from it
            noStatusFile = false;
            ByteArrayInputStream bis = new ByteArrayInputStream(last_time_bytes);
            DataInputStream dis = new DataInputStream(bis);
            try {
                lastSavedTime = dis.readInt();
            }
            catch(IOException e0) {
                System.out.println("exception: " + e0.getMessage());
            }
            finally {
                try { bis.close(); dis.close(); }
                catch(IOException e1) { System.out.println("exception: " + e1.getMessage()); }
            }
        }
        
        if(noStatusFile) {
            // create new log file and populate with PID/MobID chunk
            String in_log_entry = new String();
            in_log_entry += "|pid~" + SystemUtility.getPID();
            in_log_entry += "|mobid~" + SystemUtility.getMobileID();
                
            // open and write that entry to the log file
            RecordFile dst = new RecordFile();
            rcode = dst.open(GAMEDATA_DIR, LOG_FILE, true);
            if(rcode == -101) result = ERR_IO;
            byte[] in_data = in_log_entry.getBytes();
            if(result == SUCCESS && dst.write(in_data, in_data.length) == -101) result = ERR_IO;
            // close the file
            dst.close();

            // write 0 into the status file
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try {
                dos.writeInt(0);
                rcode = last_info.write(bos.toByteArray(), bos.size());
                if(rcode == -101) result = ERR_IO;
            }
            catch(IOException e3) {
                System.out.println("exception: " + e3.getMessage());
            }
            finally {
                try { dos.close(); bos.close(); }
                catch(IOException e) { System.out.println("exception: " + e.getMessage()); }
            }
        }
        
        // close the status file
        last_info.close();
        
    }
    
    // method to update the elapsed time in the log
    public int updateProgress(int milliseconds) {

        // assume success at beginning and check each result
        result = SUCCESS;

        // a zero timestamp is ignored
        if(milliseconds == 0) return result;

        // if sessionSeed equals 0, either this is the first call of a session, or 
        // a submission has just taken place; in both cases the start of a new
        // log session is written to the log
        if(sessionSeed == 0) {
            sessionSeed = milliseconds;
            
            // build string containing information about this log's start date
            String in_log_entry = new String();

            in_log_entry = "|start~" + SystemUtility.getTimeSeconds();
            in_log_entry += "|csecs~" + 0;

            // open and append that entry to the log file
            RecordFile dst = new RecordFile();
            int rcode = dst.open(GAMEDATA_DIR, LOG_FILE, true);
            if(rcode == -101) result = ERR_IO;
            byte[] in_data = in_log_entry.getBytes();
            if(result == SUCCESS && dst.append(in_data, in_data.length) == -101) result = ERR_IO;

            // close the file
            dst.close();
            
        }
        else {
            // accumulate the number of milliseconds elapsed since the last
            // update
            int elapsed = milliseconds - lastProgress;
            if((elapsed > 0) && (elapsed < MIN_INTERVAL_MS)) {
                pendingMillis += elapsed;
                // flush elapsed time once enough has accumulated
                if(pendingMillis > FLUSH_INTERVAL_MS) {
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
        int rcode;
        
        RecordFile dst = new RecordFile();
        rcode = dst.open(GAMEDATA_DIR, LOG_FILE, true);
        if(rcode == -101) {
            result = ERR_IO;
            return result;
        }
        if(dst.getSize() > 0 && new String(dst.read()).indexOf("|csecs~") >= 0) {
            String fc = new String(dst.read());
            // locate the position of the last csecs field
            int last_time_pos = 0;
            int current_pos = 0;
            while(current_pos >= 0) {
                current_pos = fc.indexOf("|csecs~", current_pos);
                if(current_pos >= 0) {
                    last_time_pos = current_pos;
                    current_pos += 1;
                }
            }
            // keep everything before the csecs field
            String new_fc = fc.substring(0, last_time_pos);
            // if the csecs field isn't last, retrieve the section beginning at
            // the following | so it can be appended again
            String old_secs = null;
            int end_sub_field = fc.indexOf("|", last_time_pos + 1);
            if(end_sub_field > 0) {
                old_secs = fc.substring(end_sub_field);
                fc = fc.substring(last_time_pos, end_sub_field);
            }
            else fc = fc.substring(last_time_pos);
            int old_upper_secs = Integer.parseInt(fc.substring(fc.indexOf("~") + 1));
            int final_int_time = old_upper_secs + (pendingMillis/MS_PER_SECOND);
            // rebuild the log with the updated csecs field and write it
            // into the file
            String appended_front = new StringBuffer().append("|csecs~").append(final_int_time).toString();
            new_fc = new StringBuffer().append(new_fc).append(appended_front).toString();
            if(old_secs != null) {
                new_fc = new StringBuffer().append(new_fc).append(old_secs).toString();
            }
            byte[] in_data = new_fc.getBytes();
            rcode = dst.write(in_data, in_data.length);
            if(rcode == -101) result = ERR_IO;
        }
        dst.close();
        
        return result;
        
    }
    
    public int appendEntry(String id, int record_time_in_seconds) {
        int rcode;
        
        // assume success at beginning
        result = SUCCESS;
        
        if(id == null) return result;

        String in_log_entry = new String();
        in_log_entry = "|" + id + "~" + record_time_in_seconds;
        
        RecordFile dst = new RecordFile();
        rcode = dst.open(GAMEDATA_DIR, LOG_FILE, true);
        if(rcode == -101) result = ERR_IO;
        byte[] in_data = in_log_entry.getBytes();
        if(result == SUCCESS && dst.append(in_data, in_data.length) == -101) result = ERR_IO;
        // close the file
        dst.close();

        return result;
        
    }

    // flushes the elapsed time and reports whether statistics are due to
    // be submitted
    public boolean updateState() {
        
        flushElapsed();
        pendingMillis = 0;
        
        // due only if we have a status file and its time has passed
        if((!noStatusFile) &&
           (SystemUtility.getTimeSeconds() > lastSavedTime)) {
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
        String arg_list = new String();
        arg_list = UID_KEY + "=" + String.valueOf(uid) +
            "&" + AID_KEY + "=" + urlEncode(applicationID);

        RecordFile status = new RecordFile();
        rcode = status.open(GAMEDATA_DIR, LOG_FILE, true);
        if(rcode == -101) {
            result = ERR_IO;
            return result;
        }
        String unreported_data = new String(status.read());
        status.close();

        // add the log as the body
        arg_list += "&dat=" + urlEncode(unreported_data);

        startPost(arg_list.getBytes());
        
        return result;
        
    }

    // override getState so we can process the response and write out the file
    public int getState() {
        // getState first calls the superclass' getState to retrieve the
        // status of the transaction, then processes it as appropriate
        int retcode = super.getState();

        // only do the following when we're done receiving and a submission
        // is awaiting its response
        if((!submitted) && (retcode == STATE_DONE) && awaitingSubmit) {
            processStatResponse();
        }
        
        return retcode;
    }

    // this method processes the response data from the server
    private int processStatResponse() {
        // assume success at beginning
        result = SUCCESS;
        
        // check return from server; stored in super's buffer variable
        byte[] m_array = (getBuffer() == null) ? new byte[0] : getBuffer();
        int rcode, i;

        // skip spaces at the beginning
        for(i = 0; i < m_array.length; ++i) {
            if(m_array[i] != ' ') break;
        }
        
        if((!matchesAt(STAT_HEADER, i, m_array)) ||
           (matchesAt(STAT_INVALID_HEADER, i, m_array))) {
            // header is bad
            System.out.println("Server response indicates invalid entry or doesn't start with velverel header");
            String received = new String(m_array, 0, Math.min(3, m_array.length));
            System.out.println("Received: " + received +
                               " should be: " + STAT_HEADER);
            result = BAD_RESPONSE;
            return result;
        }
        
        // reassign i to the position after the header
        i += STAT_HEADER.length();
        // position start counter
        int begin_uid = i;
        
        try {
        // skip until the following ~ is reached
        for(; i < m_array.length; ++i) {
            if(m_array[i] == '~') break;
        }

        // retrieve the uid value
        int file_id = Integer.parseInt(new String(m_array, begin_uid,
                                                  i - begin_uid));

        // write the uid to the shared store
        SharedStore store = new SharedStore();
        store.writeInt(file_id);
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
        String time_str = new String(m_array, i, m_array.length - i);
        int timeout_length = Integer.parseInt(time_str.trim());
        // adjust for the current clock time
        lastSavedTime = SystemUtility.getTimeSeconds() + timeout_length;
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
            dos.writeInt(lastSavedTime);
            RecordFile status = new RecordFile();
            rcode = status.open(GAMEDATA_DIR, STATUS_FILE, true);
            if(rcode == -101) result = ERR_IO;
            if(result == SUCCESS && status.write(bos.toByteArray(), bos.size()) == -101) result = ERR_IO;
            status.close();
        }
        catch(IOException e3) {
            System.out.println("exception: " + e3.getMessage());
        }
        finally {
            try { dos.close(); bos.close(); }
            catch(IOException e) { System.out.println("exception: " + e.getMessage()); }
        }
        
        // clear out log file data at this point
        RecordFile dst1 = new RecordFile();
        rcode = dst1.open(GAMEDATA_DIR, LOG_FILE, true);
        if(rcode == -101) result = ERR_IO;
        dst1.writeBlank();
        dst1.close();

        // reset sessionSeed to 0 to indicate we've just submitted
        sessionSeed = 0;
        submitted = true;
        awaitingSubmit = false;
        
        return result;
        
    }
    
    private boolean matchesAt(String marker, int begin_pos, byte[] target) {
        boolean match = true;
        int i;
        int length = marker.length();

        for(i = begin_pos; (i < target.length) && (length > 0); ++i, --length) {
            if((char) target[i] != marker.charAt(i - begin_pos)) {
                // means it's not a match
                match = false;
                break;
            }
        }

        return match;
        
    }
    
}

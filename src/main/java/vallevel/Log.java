/*
 * Routes debug messages to up to four channels: the console, a modal error alert, a small
 * on-screen overlay and a persistent ring of records. Each message carries a level bit mask, which
 * is ANDed with the global levelMask and then with each channel's mask; the message goes to every
 * channel where the result is nonzero. The screen channel keeps five lines in a circular buffer
 * that paintScreen draws bottom-up and ages out one at a time. The storage channel overwrites five
 * records in one record store and keeps the newest record id in a second store, so reset can
 * replay the previous run's messages and then delete both stores.
 */
package vallevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class Log
{

    public static final boolean enabled = true;
    public static final int CONSOLE = 1;
    public static final int ALERT = 2;
    public static final int SCREEN = 4;
    public static final int STORAGE = 8;
    public static final int LEVEL_RESOURCES = 0x80000000;
    public static final int LEVEL_IMAGES = 0x40000000;
    public static final int LEVEL_SOUNDS = 0x20000000;
    /**
     * By default only the console accepts messages; the other channels stay silent until they are
     * given a mask.
     */
    private static int consoleMask = 0xffffffff;
    private static int screenMask = 0;
    private static int storageMask = 0;
    private static int alertMask = 0;
    /**
     * The default clears the three top bits, so messages tagged only with LEVEL_RESOURCES,
     * LEVEL_IMAGES or LEVEL_SOUNDS are dropped. For example, LEVEL_IMAGES & 0x1fffffff is 0.
     */
    private static int levelMask = 0x1fffffff;
    private static final int LINE_HEIGHT = 16;
    private static final String DEBUG_STORE = "_debug_";
    private static final String LAST_RECORD_STORE = "_lastrecord_";
    private static final int BUFFER_SIZE = 5;
    private static final int ROLL_LIMIT = 6;
    private static final int ROLL_MILLIS = 5000;
    /**
     * Ring indices into screenLines: newest is the last slot written and oldest is the last slot
     * paintScreen still draws.
     */
    private static int oldest;
    private static int newest;
    /**
     * RMS id of the newest stored message. Record ids start at 1, and the value is 0 after reset.
     */
    private static int recordIndex;
    private static Stack scopeStack = new Stack();
    private static String screenLines[] = new String[5];
    /**
     * Time of the last push or roll. A line ages out only after ROLL_MILLIS pass without either.
     */
    private static long lastRollTime;

    public static final void setLevelMask(int mask)
    {
        levelMask = mask;
    }

    public static final int getLevelMask()
    {
        return levelMask;
    }

    /**
     * The channel must be exactly one of the channel constants; a combination such as 3 throws
     * IllegalArgumentException.
     */
    public static final void setChannelMask(int channel, int mask)
    {
        switch(channel)
        {
        case 1:
            consoleMask = mask;
            break;

        case 2:
            alertMask = mask;
            break;

        case 4:
            screenMask = mask;
            break;

        case 8:
            storageMask = mask;
            break;

        default:
            throw new IllegalArgumentException();
        }
    }

    public static final int getChannelMask(int channel)
    {
        switch(channel)
        {
        case 1:
            return consoleMask;

        case 2:
            return alertMask;

        case 4:
            return screenMask;

        case 8:
            return storageMask;
        }
        throw new IllegalArgumentException();
    }

    public static void log(String s)
    {
        // Level -1 sets every bit, so the message passes on any channel where levelMask and the
        // channel mask overlap.
        logChannels(-1, s);
    }

    public static void logChannels(int level, String s)
    {
        int shown = level & levelMask;
        if((shown & consoleMask) != 0)
            printConsole(s);
        if((shown & screenMask) != 0)
            pushScreenLine(s);
        if((shown & storageMask) != 0)
            writeStorage(s);
        if((shown & alertMask) != 0)
            showAlert(s);
    }

    /**
     * Ignores all masks and writes to all four channels, which includes a modal alert and a
     * storage write.
     */
    public static void logIfFalse(boolean condition, String s)
    {
        if(!condition)
        {
            printConsole(s);
            pushScreenLine(s);
            writeStorage(s);
            showAlert(s);
        }
    }

    public static final void pushScope(String s)
    {
        scopeStack.push(s);
    }

    /**
     * Throws EmptyStackException when no scope has been pushed.
     */
    public static final void popScope()
    {
        scopeStack.pop();
    }

    /**
     * Shows the scope names in an alert, one per line, from the most recently pushed down to the
     * first. The stack is left unchanged, and an empty stack gives an empty alert.
     */
    public static void dumpScopes()
    {
        String s = "";
        if(!scopeStack.empty())
        {
            int i = scopeStack.size();
            do
                s = (new StringBuffer()).append(s).append((String)scopeStack.elementAt(--i)).append('\n').toString();
            while(i != 0);
        }
        showAlert(s);
    }

    Log()
    {
    }

    static void paintScreen(ImageCanvas canvas)
    {
        if((levelMask & screenMask) != 0)
        {
            if(newest != oldest && System.currentTimeMillis() - lastRollTime > ROLL_MILLIS)
            {
                lastRollTime = System.currentTimeMillis();
                oldest = (oldest + 1) % 5;
            }
            int line = 0;
            int index = newest;
            do
            {
                if(screenLines[index] != null)
                    canvas.drawString(screenLines[index], canvas.getClipWidth() / 2, canvas.getClipHeight() - line++ * LINE_HEIGHT, 33);
                // Stopping at oldest also ends the loop after one line when newest equals oldest,
                // so the newest line stays on screen.
                if(index == oldest)
                    break;
                // Steps back one slot with wraparound. Adding BUFFER_SIZE keeps the value
                // non-negative, so index 0 goes to 4.
                index = (index + BUFFER_SIZE - 1) % BUFFER_SIZE;
            } while(true);
        }
    }

    /**
     * The saved index has to be read before replaying, because the replay starts from it. The
     * replay deletes both stores, so the counter restarts at 0.
     */
    static final void reset()
    {
        readLastIndex();
        replayStorage();
        recordIndex = 0;
    }

    private static final void closeStore(RecordStore recordstore)
    {
        if(recordstore != null)
            try
            {
                recordstore.closeRecordStore();
            }
            catch(Exception exception) { }
    }

    /**
     * Creates the store if it is missing. Returns null on any failure, and callers then skip their
     * work silently.
     */
    private static RecordStore openStore(String s)
    {
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore(s, true);
        }
        catch(Exception exception)
        {
            closeStore(recordstore);
            return null;
        }
        return recordstore;
    }

    /**
     * Opens the store once per message. While fewer than five records exist, each message is added
     * and recordIndex takes the new id. After that, recordIndex cycles through ids 1 to 5,
     * overwriting the oldest; for example 5 % 5 + 1 gives 1, and 3 gives 4. The index is saved
     * after every write so the next run can find the newest record.
     */
    private static final void writeStorage(String s)
    {
        RecordStore recordstore = null;
        if((recordstore = openStore("_debug_")) != null)
        {
            int count = countRecords(recordstore);
            if(count != -1)
            {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                try
                {
                    dataoutputstream.writeUTF(s);
                    if(count >= 5)
                        recordstore.setRecord(recordIndex = recordIndex % 5 + 1, bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
                    else
                        recordIndex = recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
                }
                catch(Exception exception) { }
                closeOutput(dataoutputstream);
                closeOutput(bytearrayoutputstream);
            }
            closeStore(recordstore);
            writeLastIndex();
        }
    }

    /**
     * Returns -1 for a null or closed store, closing it in the closed case, so callers can tell a
     * failure from an empty store.
     */
    private static int countRecords(RecordStore recordstore)
    {
        if(recordstore == null)
            return -1;
        int count;
        try
        {
            count = recordstore.getNumRecords();
        }
        catch(RecordStoreNotOpenException recordstorenotopenexception)
        {
            closeStore(recordstore);
            return -1;
        }
        return count;
    }

    /**
     * Loads the index saved by writeLastIndex from record 1, or sets it to 0 when the store is
     * empty. A read error leaves recordIndex unchanged.
     */
    private static final void readLastIndex()
    {
        RecordStore recordstore = null;
        if((recordstore = openStore("_lastrecord_")) != null)
        {
            DataInputStream datainputstream = null;
            if(countRecords(recordstore) > 0)
            {
                try
                {
                    datainputstream = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(1)));
                    recordIndex = datainputstream.readInt();
                }
                catch(Exception exception1) { }
            } else
            {
                recordIndex = 0;
            }
            closeStore(recordstore);
            closeInput(datainputstream);
        }
    }

    /**
     * Keeps a single record with id 1. It is overwritten when present, added when the store is
     * empty, and skipped when the count could not be read.
     */
    private static final void writeLastIndex()
    {
        RecordStore recordstore = null;
        if((recordstore = openStore("_lastrecord_")) != null)
        {
            int count = countRecords(recordstore);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            try
            {
                dataoutputstream.writeInt(recordIndex);
                if(count > 0)
                    recordstore.setRecord(1, bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
                else
                if(count != -1)
                    recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
                closeStore(recordstore);
            }
            catch(Exception exception)
            {
                closeStore(recordstore);
            }
            finally
            {
                closeOutput(dataoutputstream);
                closeOutput(bytearrayoutputstream);
            }
        }
    }

    /**
     * Walks the ring backward from the newest record, so the joined text lists messages newest
     * first, and logs it once at levelMask so it passes the level filter. With five records and
     * recordIndex 2, the order is 2, 1, 5, 4, 3. Ids above the record count are skipped. Both
     * stores are then deleted whether or not anything was read.
     */
    private static final void replayStorage()
    {
        RecordStore recordstore = null;
        if((recordstore = openStore("_debug_")) != null)
        {
            int count = countRecords(recordstore);
            if(count > 0)
            {
                DataInputStream datainputstream = null;
                try
                {
                    String s = "";
                    int recordId = recordIndex;
                    do
                    {
                        if(recordId <= count)
                        {
                            datainputstream = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(recordId)));
                            s = (new StringBuffer()).append(s).append(datainputstream.readUTF()).append('\n').toString();
                        }
                        // Decrements with wraparound, mapping 0 to count because record ids start
                        // at 1.
                        if((recordId = (recordId + count - 1) % count) == 0)
                            recordId = count;
                    } while(recordId != recordIndex);
                    logChannels(levelMask, s);
                }
                catch(Exception exception) { }
                closeInput(datainputstream);
            }
            closeStore(recordstore);
        }
        try
        {
            RecordStore.deleteRecordStore("_debug_");
            RecordStore.deleteRecordStore("_lastrecord_");
        }
        catch(RecordStoreException recordstoreexception) { }
    }

    private static final void closeOutput(OutputStream outputstream)
    {
        if(outputstream != null)
            try
            {
                outputstream.close();
            }
            catch(Exception exception) { }
    }

    private static final void closeInput(InputStream inputstream)
    {
        if(inputstream != null)
            try
            {
                inputstream.close();
            }
            catch(Exception exception) { }
    }

    private static final void printConsole(String s)
    {
        System.out.println(s);
    }

    /**
     * Replaces whatever is on the display with an error alert that stays until the user dismisses
     * it.
     */
    private static final void showAlert(String s)
    {
        Alert alert = new Alert("Error", s, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        Framework.display.setCurrent(alert);
    }

    /**
     * Writes to the slot after newest. When that slot is oldest, oldest moves up, dropping the
     * oldest line, so at most five lines are kept. Also resets the roll timer so a new message
     * stays visible for the full interval.
     */
    private static final void pushScreenLine(String s)
    {
        newest = (newest + 1) % 5;
        screenLines[newest] = s;
        if(oldest == newest)
            oldest = (oldest + 1) % 5;
        if((newest - oldest + 5) % 5 > 5)
            oldest = (0 + newest) % 5;
        lastRollTime = System.currentTimeMillis();
    }

}

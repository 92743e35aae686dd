/*
 * Plays game sounds through MMAPI players described by a table that loadSoundTable must read
 * before any other call. Each sound id maps through resolveIndex to a player slot: a direct
 * resource, or a timed segment of another slot's media that is played by seeking to its start.
 * startPlayer is the central path; prefetch stops everything first, so only one sound plays at a
 * time, tracked by currentIndex and lastRequested. Two channels each have a mute flag and a
 * volume; tick ends or loops segments when their time runs out and restarts looping sounds after a
 * device interruption.
 */
package vallevel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundManager implements PlayerListener
{

    private SoundManager()
    {
        // The constructor stores itself as the one listener that createPlayer registers on every
        // player.
        instance = this;
    }

    public static void setChannelOneMuted(boolean muted)
    {
        // Only a real change acts, so muting twice does not stop or restart the last sound again.
        if (channelOneMuted != muted)
        {
            channelOneMuted = muted;
            restoreChannel(muted, CHANNEL_ONE);
        }
    }

    public static boolean isChannelOneMuted()
    {
        return channelOneMuted;
    }

    public static void setChannelOneVolume(int volume)
    {
        channelOneVolume = volume;
    }

    public static int getChannelOneVolume()
    {
        return channelOneVolume;
    }

    public static void playThrottled(int sound, boolean loop)
    {
        long now = System.currentTimeMillis();
        // Strict comparison: with minInterval 200 and a last play at 1000, calls up to 1200 are
        // dropped and 1201 plays; with the default of 0, a second call in the same millisecond is
        // dropped.
        if (lastPlayTimes[sound] + minInterval < now)
        {
            lastPlayTimes[sound] = now;
            startPlayer(sound, loop, channelOneMuted, CHANNEL_ONE, false, channelOneVolume);
        }
    }

    public static void stopSound(int sound)
    {
        stopPlayer(sound, true, false);
    }

    public static void stopAll()
    {
        for (int i = 0; i < soundCount; i++)
        {
            stopPlayer(i, true, false);
        }

        // These are reset even if stopPlayer did not clear them, because it only clears when the
        // stopped index is the current one.
        currentIndex = -1;
        lastRequested = -1;
    }

    public static void setChannelTwoMuted(boolean muted)
    {
        if (channelTwoMuted != muted)
        {
            channelTwoMuted = muted;
            restoreChannel(muted, CHANNEL_TWO);
        }
    }

    public static boolean isChannelTwoMuted()
    {
        return channelTwoMuted;
    }

    public static void setChannelTwoVolume(int volume)
    {
        channelTwoVolume = volume;
    }

    public static int getChannelTwoVolume()
    {
        return channelTwoVolume;
    }

    public static void playChannelTwo(int sound, boolean loop)
    {
        startPlayer(sound, loop, channelTwoMuted, CHANNEL_TWO, false, channelTwoVolume);
    }

    public static void stopChannelTwoCurrent()
    {
        if (currentIndex < 0)
        {
            return;
        }
        // Only a current sound started on channel two is stopped; a channel-one sound is left
        // alone.
        if (channelTypes[currentIndex] == 2)
        {
            stopPlayer(currentIndex, true, false);
            currentIndex = -1;
        }
    }

    public static synchronized boolean isPlaying(int sound)
    {
        if (sound < 0)
        {
            return false;
        }
        int slot = resolveIndex(sound);
        // A looping sound counts as playing even between repeats, when the player may not be in
        // the STARTED state; any sound other than the last requested one counts as not playing.
        return players[slot] != null && lastRequested == sound && (loopFlags[sound] || players[slot].getState() == Player.STARTED);
    }

    public static synchronized void prefetch(int sound)
    {
        InputHandler.beginProfile();
        // Everything else is stopped first, which is what keeps playback to a single sound.
        stopAll();
        createPlayer(sound);
        try
        {
            // If createPlayer failed the slot is null, and the resulting exception is caught and
            // logged here.
            players[resolveIndex(sound)].prefetch();
        }
        catch (Exception exception1)
        {
            Log.logChannels(Log.LEVEL_SOUNDS, (new StringBuffer()).append("Can not prefetch player: #").append(sound).toString());
            exception1.printStackTrace();
        }
        InputHandler.endProfile();
    }

    public static synchronized void releasePlayer(int sound)
    {
        int slot = resolveIndex(sound);
        // Aliased sounds share a slot, so releasing one closes the player for every sound that
        // resolves to that slot.
        clearCurrent(sound);
        if (players[slot] == null)
        {
            return;
        }
        try
        {
            players[slot].removePlayerListener(instance);
            players[slot].close();
        }
        catch (Exception exception) { }
        players[slot] = null;
    }

    private static void applyVolumeToCurrent(byte channel, int volume)
    {
        if (currentIndex < 0)
        {
            return;
        }
        // Volume is applied only when the current sound was started on the given channel.
        if (channelTypes[currentIndex] == channel)
        {
            int slot = resolveIndex(currentIndex);
            if (players[slot] != null)
            {
                setPlayerVolume(players[slot], volume);
            }
        }
    }

    private static void applyVolume(int i, int volume)
    {
        if (i < 0)
        {
            return;
        }
        i = resolveIndex(i);
        if (players[i] != null)
        {
            setPlayerVolume(players[i], volume);
        }
    }

    private static void setPlayerVolume(Player player, int volume)
    {
        try
        {
            VolumeControl volumecontrol = (VolumeControl)player.getControl("VolumeControl");
            // Devices may not offer a VolumeControl, and level failures are ignored, leaving the
            // player's own level.
            if (volumecontrol != null)
            {
                volumecontrol.setLevel(volume);
            }
        }
        catch (Exception exception) { }
    }

    public static synchronized int getCurrentIndex()
    {
        if (isPlaying(currentIndex))
        {
            return currentIndex;
        } else
        {
            return -1;
        }
    }

    static void loadSoundTable(DataInputStream datainputstream)
        throws IOException
    {
        InputHandler.beginProfile();
        // Stream layout: sound count, then one short per sound giving a resource index or, at
        // playerCount and above, a segment index.
        soundCount = (short)datainputstream.readUnsignedShort();
        soundIndex = new short[soundCount];
        lastPlayTimes = new long[soundCount];
        for (int i = 0; i < soundCount; i++)
        {
            soundIndex[i] = datainputstream.readShort();
            lastPlayTimes[i] = 0L;
        }

        // Resources: an unsigned short id and an unsigned byte index into MIME_TYPES for each.
        int count = datainputstream.readUnsignedShort();
        resourceIds = new int[count];
        mimeTypes = new short[count];
        for (int j = 0; j < count; j++)
        {
            resourceIds[j] = datainputstream.readUnsignedShort();
            mimeTypes[j] = (short)datainputstream.readUnsignedByte();
        }

        playerCount = count;
        int k = datainputstream.readUnsignedShort();
        aliases = new short[k];
        // Segments: start and end times as two longs, then the slot whose media they cut; for
        // segment l, the times sit at l*2 and l*2+1.
        loopPoints = new long[k << 1];
        for (int l = 0; l < k; l++)
        {
            loopPoints[l * 2 + 0] = datainputstream.readLong();
            loopPoints[l * 2 + 1] = datainputstream.readLong();
            aliases[l] = datainputstream.readShort();
        }

        // Players are sized per resource slot, while channel and loop state is kept per sound id.
        players = new Player[count];
        channelTypes = new byte[soundCount];
        loopFlags = new boolean[soundCount];
        // Created after the tables exist so the listener is set before any player is made.
        new SoundManager();
        InputHandler.endProfile();
    }

    static void prefetchFirst()
    {
        // Preloaded only when the table holds exactly one resource.
        if (players.length == 1)
        {
            prefetch(0);
        }
    }

    static void releaseAll()
    {
        for (int i = 0; i < soundCount; i++)
        {
            releasePlayer(i);
        }

    }

    static void stopAllForPause(boolean flag)
    {
        stopAll();
    }

    static void onReset()
    {
    }

    static void onDeviceUnavailable()
    {
        deviceAvailable = false;
        restorePending = true;
    }

    static void onDeviceAvailable()
    {
        // Restarts wait one second after the device returns; isRestoreDue and tick check this
        // time.
        resumeTime = System.currentTimeMillis() + 1000L;
        deviceAvailable = true;
        for (int i = 0; i < soundCount; i++)
        {
            int slot = resolveIndex(i);
            if (players[slot] != null)
            {
                try
                {
                    // Existing players are prefetched again so a restart does not pay that cost;
                    // failures are ignored.
                    players[slot].prefetch();
                }
                catch (Exception exception) { }
            }
        }

    }

    static boolean isRestoreDue()
    {
        return deviceAvailable && System.currentTimeMillis() > resumeTime;
    }

    public synchronized void playerUpdate(Player player, String event, Object obj)
    {
        if (event.equals("deviceUnavailable"))
        {
            onDeviceUnavailable();
            return;
        }
        if (event.equals("deviceAvailable"))
        {
            onDeviceAvailable();
            return;
        }
        int i = currentIndex;
        if (i >= 0 && event.equals("endOfMedia"))
        {
            int slot = resolveIndex(i);
            // Only a direct, non-looping current sound whose own player ended is stopped here;
            // segments have no end-of-media event of their own and are ended by tick's timer.
            if (soundIndex[i] - playerCount < 0 && player == players[slot] && !loopFlags[i])
            {
                stopPlayer(i, true, false);
            }
        }
    }

    public static synchronized void startPlayer(int sound, boolean loop, boolean muted, byte channel, boolean restart, int volume)
    {
        // Nothing to start: only remember the request
        if (muted || !restart && isPlaying(sound) && (currentIndex != sound || loopFlags[currentIndex] == loop && channelTypes[currentIndex] == channel && (channel != CHANNEL_TWO || lastVolumeTwo == volume) && (channel != CHANNEL_ONE || lastVolumeOne == volume)))
        {
            loopFlags[sound] = loop;
            channelTypes[sound] = channel;
            lastRequested = sound;
            return;
        }
        // The -1 starting values make the first start on each channel fail the match in the check
        // above.
        if (channel == 2)
        {
            lastVolumeTwo = volume;
        } else
        if (channel == 1)
        {
            lastVolumeOne = volume;
        }
        int segment = soundIndex[sound] - playerCount;
        // With no current sound, resolveIndex(-1) gives -1, so this is true and stopPlayer then
        // returns at once.
        boolean otherPlayer = resolveIndex(currentIndex) != resolveIndex(sound);
        if (otherPlayer)
        {
            // The other sound's player is also closed, because release is passed as true here.
            stopPlayer(currentIndex, true, otherPlayer);
        }
        prefetch(sound);
        int slot = resolveIndex(sound);
        try
        {
            // A volume of 0 or above 100 leaves the player's level as it is; restarts with an
            // unknown channel pass 0.
            if (volume > 0 && volume <= MAX_VOLUME)
            {
                setPlayerVolume(players[slot], volume);
            }
            if (segment >= 0)
            {
                // Segment times are in milliseconds and media time is in microseconds: a start of
                // 1500 seeks to 1500000, and with an end of 2300 tick ends the segment 800 ms from
                // now.
                players[slot].setMediaTime(loopPoints[segment * 2 + 0] * 1000L);
                loopActive = true;
                loopEndTime = System.currentTimeMillis() + (loopPoints[segment * 2 + 1] - loopPoints[segment * 2 + 0]);
            } else
            {
                // -1 loops forever; segments instead loop by being restarted from tick.
                players[slot].setLoopCount(loop ? -1 : 1);
            }
            currentIndex = sound;
            players[slot].start();
        }
        catch (Exception exception)
        {
            // The timer is armed a second ahead, but tick only acts on it when the sound is a
            // segment.
            loopActive = true;
            loopEndTime = System.currentTimeMillis() + 1000L;
            Log.logChannels(Log.LEVEL_SOUNDS, (new StringBuffer()).append("Can not start player: #").append(sound).toString());
            exception.printStackTrace();
            if (players[slot] != null)
            {
                players[slot].deallocate();
            }
        }
        loopFlags[sound] = loop;
        channelTypes[sound] = channel;
        lastRequested = sound;
    }

    private static void stopAndRelease(int sound)
    {
        stopPlayer(sound, true, true);
    }

    private static synchronized void stopPlayer(int sound, boolean clear, boolean release)
    {
        // Every exit pairs beginProfile with endProfile, including the early return below.
        InputHandler.beginProfile();
        if (sound < 0)
        {
            InputHandler.endProfile();
            return;
        }
        if (clear)
        {
            clearCurrent(sound);
        }
        int slot = resolveIndex(sound);
        try
        {
            if (players[slot] != null)
            {
                try
                {
                    players[slot].stop();
                }
                catch (Exception exception) { }
                try
                {
                    // Rewinding means the next start plays from the beginning; on failure the
                    // error is logged and the stop still counts.
                    players[slot].setMediaTime(0L);
                }
                catch (Exception exception1)
                {
                    Log.logChannels(Log.LEVEL_SOUNDS, (new StringBuffer()).append("setMediaTime() failed: #").append(sound).toString());
                    exception1.printStackTrace();
                }
            }
            if (release)
            {
                releasePlayer(sound);
            }
        }
        catch (Exception exception2)
        {
            Log.logChannels(Log.LEVEL_SOUNDS, (new StringBuffer()).append("Can not stop player: #").append(sound).toString());
            exception2.printStackTrace();
            // Deallocating frees the player's resources after an unexpected failure.
            players[slot].deallocate();
        }
        InputHandler.endProfile();
    }

    private static void restoreChannel(boolean muted, byte channel)
    {
        if (lastRequested < 0)
        {
            return;
        }
        // Acts only when the last requested sound belongs to the channel being changed.
        if (channel == channelTypes[lastRequested])
        {
            if (muted)
            {
                loopActive = false;
                // clear is false, so lastRequested survives the mute and unmuting can restart the
                // sound.
                stopPlayer(lastRequested, false, false);
            } else
            if (loopFlags[lastRequested])
            {
                // The nested condition picks channelTwoVolume for channel 2, channelOneVolume for
                // channel 1, and 0 otherwise.
                startPlayer(lastRequested, true, false, channel, true, channel != 2 ? channel != 1 ? 0 : channelOneVolume : channelTwoVolume);
                return;
            }
        }
    }

    private static final void createPlayer(int sound)
    {
        InputHandler.beginProfile();
        int slot = resolveIndex(sound);
        // An existing player for the slot is reused, so aliased sounds share one player.
        if (players[slot] != null)
        {
            return;
        }
        try
        {
            if (!ResourceManager.isExcluded(resourceIds[slot]))
            {
                players[slot] = Manager.createPlayer(ResourceManager.openInputStreamById(resourceIds[slot]), MIME_TYPES[mimeTypes[slot]]);
            } else
            {
                // Resources that ResourceManager excludes are read fully into memory and played
                // from a byte array, not from a stream.
                players[slot] = Manager.createPlayer(new ByteArrayInputStream(ResourceManager.readBytes(resourceIds[slot])), MIME_TYPES[mimeTypes[slot]]);
            }
            // Realizing here means prefetch and start do not have to realize the player later.
            players[slot].realize();
            players[slot].addPlayerListener(instance);
        }
        catch (Exception exception)
        {
            Log.logChannels(Log.LEVEL_SOUNDS, (new StringBuffer()).append("Can not create player: #").append(sound).toString());
            exception.printStackTrace();
            if (players[slot] != null)
            {
                // The failed player is closed and the slot cleared, so a later request tries to
                // create it again.
                players[slot].close();
                players[slot] = null;
            }
        }
        InputHandler.endProfile();
    }

    private static final void clearCurrent(int sound)
    {
        if (currentIndex == sound)
        {
            loopActive = false;
            // Long.MAX_VALUE stops tick's time check from firing until a new segment arms the
            // timer.
            loopEndTime = Long.MAX_VALUE;
            lastRequested = -1;
            currentIndex = -1;
        }
    }

    // Maps a sound to its player slot; indices past playerCount are aliases of another slot
    private static final int resolveIndex(int i)
    {
        if (i < 0)
        {
            return -1;
        }
        // Example: with playerCount 4, a table value of 2 is slot 2, and a value of 5 is the slot
        // stored at aliases[1].
        i = soundIndex[i];
        if (i >= playerCount)
        {
            return aliases[i - playerCount];
        } else
        {
            return i;
        }
    }

    static void tick()
    {
        // After a device interruption, only a looping current sound is restarted; the tick then
        // returns without checking segment timers.
        if (restorePending && isRestoreDue())
        {
            restorePending = false;
            if (currentIndex >= 0)
            {
                if (loopFlags[currentIndex])
                {
                    byte channel = channelTypes[currentIndex];
                    startPlayer(currentIndex, loopFlags[currentIndex], false, channel, true, channel != 2 ? channel != 1 ? 0 : channelOneVolume : channelTwoVolume);
                }
            }
            return;
        }
        // End of an aliased segment: restart it when looping, otherwise stop
        if (loopActive && currentIndex != -1 && soundIndex[currentIndex] - playerCount >= 0 && System.currentTimeMillis() >= loopEndTime)
        {
            byte channel = channelTypes[currentIndex];
            if (loopFlags[currentIndex])
            {
                startPlayer(currentIndex, true, false, channel, true, channel != 2 ? channel != 1 ? 0 : channelOneVolume : channelTwoVolume);
            } else
            {
                stopPlayer(currentIndex, true, false);
            }
        }
    }

    public static void setMinInterval(int interval)
    {
        minInterval = interval;
    }

    public static int getResourceId(int sound)
    {
        return resourceIds[resolveIndex(sound)];
    }

    /**
     * Set from the player events; cleared when the device is lost.
     */
    static boolean deviceAvailable = true;
    private static boolean restorePending = false;
    private static long resumeTime = 0L;
    private static final long DEVICE_DELAY_MS = 1000L;
    private static int spareCounter;
    public static int minInterval = 0;
    public static final int MAX_VOLUME = 100;
    public static final int DEFAULT_VOLUME = 60;
    public static final int FADE_VOLUME = 30;
    private static final byte CHANNEL_ONE = 1;
    private static final byte CHANNEL_TWO = 2;
    private static final byte CHANNEL_THREE = 3;
    private static final int NONE = -1;
    /**
     * Gives, for each segment, the player slot whose media it plays.
     */
    private static short aliases[];
    private static final byte TYPE_LOOP = 1;
    private static final byte TYPE_NONE = 0;
    private static int playerCount;
    /**
     * Holds start and end times in milliseconds, two entries per segment.
     */
    private static long loopPoints[];
    private static boolean loopActive;
    private static long loopEndTime;
    private static final byte MODE_STOP = 2;
    private static final byte MODE_IDLE = 0;
    private static final byte MODE_START = 1;
    /**
     * Gives, for each sound id, a slot below playerCount or a segment at playerCount and above.
     */
    private static short soundIndex[];
    private static Player players[];
    private static int resourceIds[];
    private static short mimeTypes[];
    private static short soundCount;
    private static boolean channelOneMuted = false;
    private static boolean channelTwoMuted = false;
    private static int channelOneVolume = 60;
    private static int channelTwoVolume = 60;
    private static int lastVolumeTwo = -1;
    private static int lastVolumeOne = -1;
    /**
     * Records the channel each sound was last requested on; restoreChannel and the volume logic
     * read it.
     */
    private static byte channelTypes[];
    private static boolean loopFlags[];
    /**
     * lastRequested is the sound most recently asked for, even if muted; currentIndex is the sound
     * actually started.
     */
    private static int lastRequested = -1;
    private static int currentIndex = -1;
    private static final boolean FLAG_ENABLED = true;
    private static final int MAX_RETRIES = 3;
    /**
     * Indexed by the per-resource MIME index read in loadSoundTable.
     */
    private static final String MIME_TYPES[] = {
        "audio/x-wav", "audio/basic", "audio/mpeg", "audio/midi", "audio/x-tone-seq", "audio/amr", "audio/x-smaf", "audio/qcelp", "audio/x-pmd"
    };
    /**
     * Holds, per sound, the time of its last throttled play, used by playThrottled.
     */
    private static long lastPlayTimes[];
    private static SoundManager instance;

}

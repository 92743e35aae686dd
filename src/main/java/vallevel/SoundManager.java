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
        instance = this;
    }

    public static void setChannelOneEnabled(boolean flag)
    {
        if (channelOneEnabled != flag)
        {
            channelOneEnabled = flag;
            restoreChannel(flag, (byte)1);
        }
    }

    public static boolean isChannelOneEnabled()
    {
        return channelOneEnabled;
    }

    public static void setChannelOneVolume(int i)
    {
        channelOneVolume = i;
    }

    public static int getChannelOneVolume()
    {
        return channelOneVolume;
    }

    public static void playThrottled(int i, boolean flag)
    {
        long l = System.currentTimeMillis();
        if (lastPlayTimes[i] + (long)minInterval < l)
        {
            lastPlayTimes[i] = l;
            startPlayer(i, flag, channelOneEnabled, (byte)1, false, channelOneVolume);
        }
    }

    public static void stopSound(int i)
    {
        stopPlayer(i, true, false);
    }

    public static void stopAll()
    {
        for (int i = 0; i < soundCount; i++)
        {
            stopPlayer(i, true, false);
        }

        currentIndex = -1;
        lastRequested = -1;
    }

    public static void setChannelTwoEnabled(boolean flag)
    {
        if (channelTwoEnabled != flag)
        {
            channelTwoEnabled = flag;
            restoreChannel(flag, (byte)2);
        }
    }

    public static boolean isChannelTwoEnabled()
    {
        return channelTwoEnabled;
    }

    public static void setChannelTwoVolume(int i)
    {
        channelTwoVolume = i;
    }

    public static int getChannelTwoVolume()
    {
        return channelTwoVolume;
    }

    public static void playChannelTwo(int i, boolean flag)
    {
        startPlayer(i, flag, channelTwoEnabled, (byte)2, false, channelTwoVolume);
    }

    public static void stopChannelTwoCurrent()
    {
        if (currentIndex < 0)
        {
            return;
        }
        if (channelTypes[currentIndex] == 2)
        {
            stopPlayer(currentIndex, true, false);
            currentIndex = -1;
        }
    }

    public static synchronized boolean isPlaying(int i)
    {
        if (i < 0)
        {
            return false;
        }
        int j = resolveIndex(i);
        return players[j] != null && lastRequested == i && (loopFlags[i] || players[j].getState() == 400);
    }

    public static synchronized void prefetch2(int i)
    {
        InputHandler.beginProfile();
        stopAll();
        createPlayer(i);
        try
        {
            players[resolveIndex(i)].prefetch();
        }
        catch (Exception exception1)
        {
            Log.logChannels(Log.LEVEL_SOUNDS, (new StringBuffer()).append("Can not prefetch player: #").append(i).toString());
            exception1.printStackTrace();
        }
        InputHandler.endProfile();
    }

    public static synchronized void releasePlayer(int i)
    {
        int j = resolveIndex(i);
        clearCurrent(i);
        if (players[j] == null)
        {
            return;
        }
        try
        {
            players[j].removePlayerListener(instance);
            players[j].close();
        }
        catch (Exception exception) { }
        players[j] = null;
    }

    private static void applyVolumeToCurrent(byte byte0, int i)
    {
        if (currentIndex < 0)
        {
            return;
        }
        if (channelTypes[currentIndex] == byte0)
        {
            int j = resolveIndex(currentIndex);
            if (players[j] != null)
            {
                setPlayerVolume(players[j], i);
            }
        }
    }

    private static void applyVolume(int i, int j)
    {
        if (i < 0)
        {
            return;
        }
        i = resolveIndex(i);
        if (players[i] != null)
        {
            setPlayerVolume(players[i], j);
        }
    }

    private static void setPlayerVolume(Player player, int i)
    {
        try
        {
            VolumeControl volumecontrol = (VolumeControl)player.getControl("VolumeControl");
            if (volumecontrol != null)
            {
                volumecontrol.setLevel(i);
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
        soundCount = (short)datainputstream.readUnsignedShort();
        soundIndex = new short[soundCount];
        lastPlayTimes = new long[soundCount];
        for (int i = 0; i < soundCount; i++)
        {
            soundIndex[i] = datainputstream.readShort();
            lastPlayTimes[i] = 0L;
        }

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
        loopPoints = new long[k << 1];
        for (int l = 0; l < k; l++)
        {
            loopPoints[l * 2 + 0] = datainputstream.readLong();
            loopPoints[l * 2 + 1] = datainputstream.readLong();
            aliases[l] = datainputstream.readShort();
        }

        players = new Player[count];
        channelTypes = new byte[soundCount];
        loopFlags = new boolean[soundCount];
        new SoundManager();
        InputHandler.endProfile();
    }

    static void prefetchFirst()
    {
        if (players.length == 1)
        {
            prefetch2(0);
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
        resumeTime = System.currentTimeMillis() + 1000L;
        deviceAvailable = true;
        for (int i = 0; i < soundCount; i++)
        {
            int j = resolveIndex(i);
            if (players[j] != null)
            {
                try
                {
                    players[j].prefetch();
                }
                catch (Exception exception) { }
            }
        }

    }

    static boolean isRestoreDue()
    {
        return deviceAvailable && System.currentTimeMillis() > resumeTime;
    }

    public synchronized void playerUpdate(Player player, String s, Object obj)
    {
        if (s.equals("deviceUnavailable"))
        {
            onDeviceUnavailable();
            return;
        }
        if (s.equals("deviceAvailable"))
        {
            onDeviceAvailable();
            return;
        }
        int i = currentIndex;
        if (i >= 0 && s.equals("endOfMedia"))
        {
            int j = resolveIndex(i);
            if (soundIndex[i] - playerCount < 0 && player == players[j] && !loopFlags[i])
            {
                stopPlayer(i, true, false);
            }
        }
    }

    public static synchronized void startPlayer(int i, boolean flag, boolean flag1, byte byte0, boolean flag2, int j)
    {
        // Nothing to start: only remember the request
        if (flag1 || !flag2 && isPlaying(i) && (currentIndex != i || loopFlags[currentIndex] == flag && channelTypes[currentIndex] == byte0 && (byte0 != 2 || lastVolumeTwo == j) && (byte0 != 1 || lastVolumeOne == j)))
        {
            loopFlags[i] = flag;
            channelTypes[i] = byte0;
            lastRequested = i;
            return;
        }
        if (byte0 == 2)
        {
            lastVolumeTwo = j;
        } else
        if (byte0 == 1)
        {
            lastVolumeOne = j;
        }
        int k = soundIndex[i] - playerCount;
        boolean flag3 = resolveIndex(currentIndex) != resolveIndex(i);
        if (flag3)
        {
            stopPlayer(currentIndex, true, flag3);
        }
        prefetch2(i);
        int l = resolveIndex(i);
        flag1 = flag;
        try
        {
            if (j > 0 && j <= 100)
            {
                setPlayerVolume(players[l], j);
            }
            if (k >= 0)
            {
                players[l].setMediaTime(loopPoints[k * 2 + 0] * 1000L);
                loopActive = true;
                loopEndTime = System.currentTimeMillis() + (loopPoints[k * 2 + 1] - loopPoints[k * 2 + 0]);
            } else
            {
                players[l].setLoopCount(flag1 ? -1 : 1);
            }
            currentIndex = i;
            players[l].start();
        }
        catch (Exception exception)
        {
            loopActive = true;
            loopEndTime = System.currentTimeMillis() + 1000L;
            Log.logChannels(Log.LEVEL_SOUNDS, (new StringBuffer()).append("Can not start player: #").append(i).toString());
            exception.printStackTrace();
            if (players[l] != null)
            {
                players[l].deallocate();
            }
        }
        loopFlags[i] = flag;
        channelTypes[i] = byte0;
        lastRequested = i;
    }

    private static void stopAndRelease(int i)
    {
        stopPlayer(i, true, true);
    }

    private static synchronized void stopPlayer(int i, boolean flag, boolean flag1)
    {
        InputHandler.beginProfile();
        if (i < 0)
        {
            InputHandler.endProfile();
            return;
        }
        if (flag)
        {
            clearCurrent(i);
        }
        int j = resolveIndex(i);
        boolean flag2;
        if (soundIndex[i] - playerCount >= 0)
        {
            flag2 = true;
        } else
        {
            flag2 = false;
        }
        try
        {
            if (players[j] != null)
            {
                try
                {
                    players[j].stop();
                }
                catch (Exception exception) { }
                try
                {
                    players[j].setMediaTime(0L);
                }
                catch (Exception exception1)
                {
                    Log.logChannels(Log.LEVEL_SOUNDS, (new StringBuffer()).append("setMediaTime() failed: #").append(i).toString());
                    exception1.printStackTrace();
                }
            }
            if (flag1)
            {
                releasePlayer(i);
            }
        }
        catch (Exception exception2)
        {
            Log.logChannels(Log.LEVEL_SOUNDS, (new StringBuffer()).append("Can not stop player: #").append(i).toString());
            exception2.printStackTrace();
            players[j].deallocate();
        }
        InputHandler.endProfile();
    }

    private static void restoreChannel(boolean flag, byte byte0)
    {
        if (lastRequested < 0)
        {
            return;
        }
        if (byte0 == channelTypes[lastRequested])
        {
            if (flag)
            {
                loopActive = false;
                stopPlayer(lastRequested, false, false);
            } else
            if (loopFlags[lastRequested])
            {
                startPlayer(lastRequested, true, false, byte0, true, byte0 != 2 ? byte0 != 1 ? 0 : channelOneVolume : channelTwoVolume);
                return;
            }
        }
    }

    private static final void createPlayer(int i)
    {
        InputHandler.beginProfile();
        int j = resolveIndex(i);
        if (players[j] != null)
        {
            return;
        }
        try
        {
            if (!ResourceManager.isExcluded(resourceIds[j]))
            {
                players[j] = Manager.createPlayer(ResourceManager.openInputStreamById(resourceIds[j]), MIME_TYPES[mimeTypes[j]]);
            } else
            {
                players[j] = Manager.createPlayer(new ByteArrayInputStream(ResourceManager.readBytes(resourceIds[j])), MIME_TYPES[mimeTypes[j]]);
            }
            players[j].realize();
            players[j].addPlayerListener(instance);
        }
        catch (Exception exception)
        {
            Log.logChannels(Log.LEVEL_SOUNDS, (new StringBuffer()).append("Can not create player: #").append(i).toString());
            exception.printStackTrace();
            if (players[j] != null)
            {
                players[j].close();
                players[j] = null;
            }
        }
        InputHandler.endProfile();
    }

    private static final void clearCurrent(int i)
    {
        if (currentIndex == i)
        {
            loopActive = false;
            loopEndTime = 0x7fffffffffffffffL;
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
        i = soundIndex[i];
        if (i >= playerCount)
        {
            return aliases[(i - playerCount) * 1 + 0];
        } else
        {
            return i;
        }
    }

    static void tick()
    {
        if (restorePending && isRestoreDue())
        {
            restorePending = false;
            if (currentIndex >= 0)
            {
                if (loopFlags[currentIndex])
                {
                    byte byte0 = channelTypes[currentIndex];
                    startPlayer(currentIndex, loopFlags[currentIndex], false, byte0, true, byte0 != 2 ? byte0 != 1 ? 0 : channelOneVolume : channelTwoVolume);
                }
            }
            return;
        }
        // End of an aliased segment: restart it when looping, otherwise stop
        if (loopActive && currentIndex != -1 && soundIndex[currentIndex] - playerCount >= 0 && System.currentTimeMillis() >= loopEndTime)
        {
            byte byte1 = channelTypes[currentIndex];
            if (loopFlags[currentIndex])
            {
                startPlayer(currentIndex, true, false, byte1, true, byte1 != 2 ? byte1 != 1 ? 0 : channelOneVolume : channelTwoVolume);
            } else
            {
                stopPlayer(currentIndex, true, false);
            }
        }
    }

    public static void setMinInterval(int i)
    {
        minInterval = i;
    }

    public static int getResourceId(int i)
    {
        return resourceIds[resolveIndex(i)];
    }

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
    private static short aliases[];
    private static final byte TYPE_LOOP = 1;
    private static final byte TYPE_NONE = 0;
    private static int playerCount;
    private static long loopPoints[];
    private static boolean loopActive;
    private static long loopEndTime;
    private static final byte MODE_STOP = 2;
    private static final byte MODE_IDLE = 0;
    private static final byte MODE_START = 1;
    private static short soundIndex[];
    private static Player players[];
    private static int resourceIds[];
    private static short mimeTypes[];
    private static short soundCount;
    private static boolean channelOneEnabled = false;
    private static boolean channelTwoEnabled = false;
    private static int channelOneVolume = 60;
    private static int channelTwoVolume = 60;
    private static int lastVolumeTwo = -1;
    private static int lastVolumeOne = -1;
    private static byte channelTypes[];
    private static boolean loopFlags[];
    private static int lastRequested = -1;
    private static int currentIndex = -1;
    private static final boolean FLAG_ENABLED = true;
    private static final int MAX_RETRIES = 3;
    private static final String MIME_TYPES[] = {
        "audio/x-wav", "audio/basic", "audio/mpeg", "audio/midi", "audio/x-tone-seq", "audio/amr", "audio/x-smaf", "audio/qcelp", "audio/x-pmd"
    };
    private static long lastPlayTimes[];
    private static SoundManager instance;

}

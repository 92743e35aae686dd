/*
 * Hosts the MIDlet lifecycle and drives the game on one background thread. The constructor builds
 * the canvas, resource manager and game. startApp either starts the loop thread or resumes from
 * pause, while pauseApp and destroyApp route to suspend and shutdown. The loop thread initializes
 * sound and the game, then repeatedly ticks sound, asks the game how long to wait through
 * computeDelay, requests a redraw, and sleeps on a shared lock until the wait ends or wakeLoop
 * notifies it. suspend, shutdown and computeDelay all synchronize on the canvas, so a pause or
 * shutdown cannot run in the middle of the game's wait-time query.
 */
package vallevel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import userapp.BrewGame;

public final class Framework extends MIDlet
    implements Runnable
{
    static final boolean debugMode = false;
    static Framework instance;
    static Display display = null;
    static GameCanvas canvas = null;
    private static boolean ready = false;
    static InputHandler game = null;
    private static boolean keepRunning = true;
    /**
     * Set by wakeLoop to make the loop skip its next wait. It is volatile because lifecycle
     * callbacks write it and the loop thread reads it.
     */
    private static volatile boolean wakePending = false;
    private static boolean destroying = false;
    /**
     * Time base for getElapsed. It is shifted forward on resume so elapsed time excludes the
     * paused interval.
     */
    private long frameStart = -1L;
    /**
     * Nonzero while paused. The loop treats a nonzero value as paused and waits without a timeout.
     */
    private long pauseTime = 0L;
    private int elapsed;
    private static final int STATE_NEW = 0;
    private static final int STATE_PAUSED = 1;
    private static final int STATE_RUNNING = 2;
    private static final int STATE_DESTROYED = 3;
    /**
     * Lifecycle state, one of the STATE_ constants, although the code compares it against the
     * literal values 0 to 3.
     */
    private static int state;
    /**
     * Monitor that the loop thread waits on and wakeLoop notifies.
     */
    private static final Object lock = new Object();
    private static final int DEFAULT_WAIT = 100;
    private static final int NO_DELAY = -1;
    static final int ACTION_NONE = 0;
    static final int ACTION_FIRST = 1;
    static final int ACTION_SECOND = 2;
    static final int MODE_NONE = 0;
    static final int KEY_FLAG_A = 4;
    static final int KEY_FLAG_B = 8;
    static final int KEY_FLAG_C = 13;
    static int visibilityFlags = 10;

    /**
     * Sets wakePending before notifying. The loop rechecks that flag inside the lock before
     * waiting, so a wake that arrives just before the wait is not lost. Does nothing once shutdown
     * has begun or a wake is already pending.
     */
    static void wakeLoop()
    {
        if(!wakePending && !destroying)
        {
            wakePending = true;
            synchronized(lock)
            {
                lock.notify();
            }
        }
    }

    /**
     * Releases everything, then tells the application manager the MIDlet has destroyed itself.
     * notifyDestroyed does not call destroyApp, so shutdown has to run here first.
     */
    static void exit()
    {
        shutdown();
        instance.notifyDestroyed();
    }

    static Canvas getCanvas()
    {
        return canvas;
    }

    // Empty hook called between the startup steps.
    public static void checkpoint()
    {
    }

    public Framework()
    {
        checkpoint();
        instance = this;
        display = Display.getDisplay(this);
        ready = false;
        checkpoint();
        canvas = new GameCanvas();
        checkpoint();
        canvas.setFramework(this);
        checkpoint();
        state = 0;
        checkpoint();
        ResourceManager.initialize(this);
        checkpoint();
        game = new BrewGame();
        checkpoint();
    }

    /**
     * Draws nothing until the loop thread has finished game.onInit and set ready. The log overlay
     * is drawn after the game so it stays on top.
     */
    void paint(ImageCanvas graphics)
    {
        if(ready)
        {
            game.paint(graphics);
            Log.paintScreen(graphics);
        }
    }

    protected final void startApp()
        throws MIDletStateChangeException
    {
        if(0 == state)
            startLoop();
        else
        if(1 == state)
        {
            state = 2;
            SoundManager.onReset();
            if(game != null)
                game.resume();
            // Shifts the time base by the pause length so elapsed time resumes where it stopped.
            // For example, pausing at 5000 and resuming at 8000 moves frameStart forward by 3000.
            frameStart += (int)(System.currentTimeMillis() - pauseTime);
            pauseTime = 0L;
            // Clearing the flag first ensures wakeLoop actually notifies, which ends the loop's
            // untimed paused wait.
            wakePending = false;
            wakeLoop();
        }
    }

    /**
     * Marks the state as running and records the time base before the thread starts, so the first
     * getElapsed counts from here.
     */
    private final void startLoop()
    {
        checkpoint();
        state = 2;
        frameStart = System.currentTimeMillis();
        display.setCurrent(canvas);
        checkpoint();
        (new Thread(this)).start();
    }

    /**
     * Acts only from the running state, so repeated pauses are ignored. Recording pauseTime
     * switches the loop to an untimed wait. singleRun is passed straight to SoundManager.
     */
    final void suspend(boolean singleRun)
    {
        synchronized(canvas)
        {
            if(2 == state)
            {
                wakePending = false;
                SoundManager.stopAllForPause(singleRun);
                if(game != null)
                    game.pause();
                pauseTime = System.currentTimeMillis();
                state = 1;
            }
        }
    }

    protected final void pauseApp()
    {
        suspend(true);
    }

    /**
     * After the first call, state is 3 and later calls do nothing. Setting destroying stops
     * wakeLoop and redraw requests, and clearing keepRunning ends the loop on its next pass.
     */
    static void shutdown()
    {
        synchronized(canvas)
        {
            if(3 != state)
            {
                destroying = true;
                keepRunning = false;
                game.onRelease();
                SoundManager.releaseAll();
                state = 3;
            }
        }
    }

    protected final void destroyApp(boolean unconditional)
        throws MIDletStateChangeException
    {
        shutdown();
    }

    public void run()
    {
        checkpoint();
        canvas.idle();
        checkpoint();
        SoundManager.prefetchFirst();
        checkpoint();
        game.onInit();
        checkpoint();
        ready = true;
        try
        {
            do
            {
                SoundManager.tick();
                int delay = 0;
                // While paused, the game is not asked for a wait time and no redraw is requested.
                if(0L == pauseTime)
                    delay = computeDelay(getElapsed());
                else
                    delay = InputHandler.UNLIMITED;
                if(!keepRunning)
                    break;
                // A pending wake or a negative delay skips the wait, and the loop only yields
                // before its next pass.
                if(!wakePending && delay > NO_DELAY)
                {
                    // Object.wait(0) blocks with no timeout, so a zero delay becomes 1 ms. An
                    // unlimited delay is turned into 0 to get exactly that untimed wait, which
                    // only wakeLoop ends.
                    if(0 == delay)
                        delay = 1;
                    else
                    if(InputHandler.UNLIMITED == delay)
                        delay = 0;
                    synchronized(lock)
                    {
                        // Rechecked under the lock so that a wakeLoop call made after the outer
                        // check is not slept through.
                        if(!wakePending)
                            lock.wait(delay);
                    }
                    continue;
                }
                Thread.yield();
            } while(true);
        }
        catch(InterruptedException exception)
        {
            exception.printStackTrace();
        }
        catch(Throwable throwable)
        {
            throwable.printStackTrace();
        }
    }

    /**
     * Gets the game's requested wait for the elapsed time now under the canvas lock, then
     * subtracts the time this call itself took. For example, now 1000, a requested 50 and 1012
     * elapsed afterwards give 38. A result below zero is clamped to 0, which the loop turns into a
     * 1 ms wait.
     */
    final int computeDelay(int now)
    {
        // Clearing the flag here lets wake requests made during this pass register and cancel the
        // following wait.
        wakePending = false;
        int delay;
        synchronized(canvas)
        {
            delay = game.getWaitTime(now);
        }
        if(!destroying)
        {
            canvas.requestRedraw();
        }
        if(InputHandler.UNLIMITED != delay)
        {
            delay -= getElapsed() - now;
            if(delay < 0)
                delay = 0;
            wakePending = delay <= -1;
        }
        return delay;
    }

    /**
     * Milliseconds since frameStart, truncated to int and also cached in elapsed.
     */
    int getElapsed()
    {
        elapsed = (int)(System.currentTimeMillis() - frameStart);
        return elapsed;
    }

    static void setVisibilityFlags(int flags)
    {
        visibilityFlags = flags;
    }

}

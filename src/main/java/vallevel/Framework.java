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
    static InputHandler engine = null;
    private static boolean keepRunning = true;
    private static volatile boolean wakePending = false;
    private static boolean destroying = false;
    private long frameStart = -1L;
    private long pauseTime = 0L;
    private int elapsed;
    private static final int STATE_NEW = 0;
    private static final int STATE_STARTED = 1;
    private static final int STATE_PAUSED = 2;
    private static final int STATE_DESTROYED = 3;
    private static int state;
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
    static int timeSlice = 10;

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

    static void shutdownLoop()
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
        engine = new BrewGame();
        checkpoint();
    }

    void paint(ImageCanvas graphics)
    {
        if(ready)
        {
            engine.dispatchEvent(graphics);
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
            if(engine != null)
                engine.resume();
            frameStart += (int)(System.currentTimeMillis() - pauseTime);
            pauseTime = 0L;
            wakePending = false;
            wakeLoop();
        }
    }

    private final void startLoop()
    {
        checkpoint();
        state = 2;
        frameStart = System.currentTimeMillis();
        display.setCurrent(canvas);
        checkpoint();
        (new Thread(this)).start();
    }

    final void suspend(boolean singleRun)
    {
        synchronized(canvas)
        {
            if(2 == state)
            {
                wakePending = false;
                SoundManager.stopAllForPause(singleRun);
                if(engine != null)
                    engine.pause();
                pauseTime = System.currentTimeMillis();
                state = 1;
            }
        }
    }

    protected final void pauseApp()
    {
        suspend(true);
    }

    static void shutdown()
    {
        synchronized(canvas)
        {
            if(3 != state)
            {
                destroying = true;
                keepRunning = false;
                engine.onRelease();
                SoundManager.releaseAll();
                state = 3;
            }
        }
    }

    protected final void destroyApp(boolean flag)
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
        engine.onInit();
        checkpoint();
        ready = true;
        try
        {
            do
            {
                boolean flag = InputHandler.backlightOn;
                SoundManager.tick();
                int i = 0;
                if(0L == pauseTime)
                    i = computeDelay(getElapsed());
                else
                    i = 0x7fffffff;
                if(!keepRunning)
                    break;
                if(!wakePending && i > -1)
                {
                    if(0 == i)
                        i = 1;
                    else
                    if(0x7fffffff == i)
                        i = 0;
                    synchronized(lock)
                    {
                        if(!wakePending)
                            lock.wait(i);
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

    final int computeDelay(int i)
    {
        wakePending = false;
        int delay;
        synchronized(canvas)
        {
            delay = engine.getWaitTime(i);
        }
        if(!destroying)
        {
            canvas.requestRedraw();
        }
        if(0x7fffffff != delay)
        {
            delay -= getElapsed() - i;
            if(delay < 0)
                delay = 0;
            wakePending = delay <= -1;
        }
        return delay;
    }

    int getElapsed()
    {
        elapsed = (int)(System.currentTimeMillis() - frameStart);
        return elapsed;
    }

    static void setTimeSlice(int i)
    {
        timeSlice = i;
    }

}

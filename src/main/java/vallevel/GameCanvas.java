/*
 * Runs a full-screen MIDP canvas that passes painting to the Framework through an ImageCanvas
 * wrapped around each platform Graphics, and passes key presses and releases to Framework.game.
 * When the canvas is shown or hidden, it calls Framework lifecycle methods chosen by bits in
 * Framework.visibilityFlags. setFramework must be called before the first paint, show or hide,
 * because those paths use the framework field directly.
 */
package vallevel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

class GameCanvas extends Canvas
{

    public GameCanvas()
    {
        screen = new ImageCanvas();
        // Full-screen mode is switched on before the size is read, so the stored width and height
        // describe the full-screen layout.
        setFullScreenMode(true);
        lastWidth = getWidth();
        lastHeight = getHeight();
    }

    public void setFramework(Framework midlet)
    {
        framework = midlet;
    }

    public void requestRedraw()
    {
        try
        {
            repaint();
            // serviceRepaints blocks until the queued paint has run, so the frame is drawn when
            // this returns; any failure is printed and not rethrown.
            serviceRepaints();
        }
        catch (Throwable throwable)
        {
            throwable.printStackTrace();
        }
    }

    protected synchronized void paint(Graphics graphics)
    {
        try
        {
            // A Graphics object is only valid during its paint call, so it is attached to the
            // shared wrapper again each time.
            screen.attach(graphics);
            framework.paint(screen);
        }
        catch (Throwable throwable)
        {
            throwable.printStackTrace();
            Log.logIfFalse(false, throwable.toString());
        }
    }

    protected synchronized void keyPressed(int keyCode)
    {
        Framework.game.pressKey(keyCode);
    }

    protected synchronized void keyReleased(int keyCode)
    {
        Framework.game.releaseKey(keyCode);
    }

    protected final synchronized void keyRepeated(int keyCode)
    {
    }

    public synchronized void idle()
    {
    }

    protected synchronized void sizeChanged(int width, int height)
    {
        lastWidth = width;
        lastHeight = height;
    }

    protected void showNotify()
    {
        int width = getWidth();
        int height = getHeight();
        // A resize that happened while hidden may not have reached sizeChanged, so the current
        // size is compared with the stored one and replayed if it differs.
        if (lastWidth != width || lastHeight != height)
        {
            sizeChanged(width, height);
        }
        if ((Framework.visibilityFlags & 1) != 0)
        {
            framework.resumeRequest();
        }
        if ((Framework.visibilityFlags & 2) != 0)
        {
            try
            {
                framework.startApp();
            }
            catch (MIDletStateChangeException midletstatechangeexception)
            {
                midletstatechangeexception.printStackTrace();
            }
        }
    }

    protected final void hideNotify()
    {
        // Bit 8 suspends the framework and bit 4 reports the pause; when both are set, the suspend
        // happens first.
        if ((Framework.visibilityFlags & 8) != 0)
        {
            framework.suspend(false);
        }
        if ((Framework.visibilityFlags & 4) != 0)
        {
            framework.notifyPaused();
        }
    }

    public int getLastWidth()
    {
        return lastWidth;
    }

    public int getLastHeight()
    {
        return lastHeight;
    }

    private int lastWidth;
    private int lastHeight;
    private Framework framework;
    private boolean dirty;
    private ImageCanvas screen;
    private static final boolean ENABLED = true;
}

package vallevel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

class GameCanvas extends Canvas
{

    public GameCanvas()
    {
        renderer = new ImageCanvas();
        setFullScreenMode(true);
        lastWidth = getWidth();
        lastHeight = getHeight();
    }

    public void setFramework(Framework framework1)
    {
        framework = framework1;
    }

    public void requestRedraw()
    {
        try
        {
            repaint();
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
            renderer.attach(graphics);
            framework.paint(renderer);
        }
        catch (Throwable throwable)
        {
            throwable.printStackTrace();
            Log.logIfFalse(false, throwable.toString());
        }
    }

    protected synchronized void keyPressed(int i)
    {
        Framework.game.pressKey(i);
    }

    protected synchronized void keyReleased(int i)
    {
        Framework.game.releaseKey(i);
    }

    protected final synchronized void keyRepeated(int i)
    {
    }

    public synchronized void idle()
    {
    }

    protected synchronized void sizeChanged(int i, int j)
    {
        lastWidth = i;
        lastHeight = j;
    }

    protected void showNotify()
    {
        int i = getWidth();
        int j = getHeight();
        if (lastWidth != i || lastHeight != j)
        {
            sizeChanged(i, j);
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
    private ImageCanvas renderer;
    private static final boolean ENABLED = true;
}

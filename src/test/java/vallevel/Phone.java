package vallevel;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * The MIDlet in MicroEmulator, in this process, on the game's own clock: once the
 * MIDlet has started, the framework's loop is stopped and each frame is one call of
 * the game's timing and painting, as the loop makes them, at the time the test gives.
 */
public final class Phone
{
	/**
	 * Each frame moves the game clock by this many milliseconds.
	 */
	public static final int FRAME_MS = 50;

	private static int now;
	private static ImageCanvas screen;

	public static synchronized void start () throws Exception
	{
		// A second call does nothing, so every test can call start.
		if (Framework.instance != null)
			return;
		Headless.main (new String[] { "--usesystemclassloader", "--propertiesjad", "src/main/jad/lucha.jad", "vallevel.Framework" });
		// Waits up to 200 × 50 ms = 10 s for the MIDlet to be ready, then goes on even if it is
		// not.
		for (int i = 0; i < 200 && !((Boolean) get (Framework.class, null, "ready")).booleanValue (); i++)
			Thread.sleep (50);
		// The loop is stopped and woken so it sees the flag, then given 200 ms to leave before the
		// test drives frames itself.
		set (Framework.class, null, "keepRunning", Boolean.FALSE);
		Framework.wakeLoop ();
		Thread.sleep (200);
		// The clock continues from the game's own elapsed time, so the first frame lands 50 ms
		// after it.
		now = Framework.instance.getElapsed ();
		screen = new ImageCanvas (240, 320);
	}

	public static void frames (int count)
	{
		for (int i = 0; i < count; i++)
		{
			now += FRAME_MS;
			// Timing runs under the canvas lock and painting outside it, as the loop does.
			synchronized (Framework.canvas)
			{
				Framework.game.getWaitTime (now);
			}
			Framework.game.paint (screen);
		}
	}

	public static void wait (int ms)
	{
		// Rounds up to whole frames: 120 ms gives 3 frames (150 ms), and 0 gives none.
		frames ((ms + FRAME_MS - 1) / FRAME_MS);
	}

	public static void press (int keyCode)
	{
		// One frame follows each key event so the game handles it before the next one.
		Framework.canvas.keyPressed (keyCode);
		frames (1);
	}

	public static void release (int keyCode)
	{
		Framework.canvas.keyReleased (keyCode);
		frames (1);
	}

	public static void key (int keyCode)
	{
		// A full key press takes two frames, 100 ms of game time.
		press (keyCode);
		release (keyCode);
	}

	public static void pause ()
	{
		Framework.instance.pauseApp ();
	}

	public static void resume () throws Exception
	{
		Framework.instance.startApp ();
	}

	public static Object get (Class type, Object owner, String name) throws Exception
	{
		// Only fields declared on the given class are found; pass null as owner for static fields.
		Field field = type.getDeclaredField (name);
		field.setAccessible (true);
		return field.get (owner);
	}

	public static void set (Class type, Object owner, String name, Object value) throws Exception
	{
		Field field = type.getDeclaredField (name);
		field.setAccessible (true);
		field.set (owner, value);
	}
}

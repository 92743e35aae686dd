/*
 * Tracks game key input for a canvas-driven loop and holds back painting and updating while a
 * pause screen is shown. pressKey and releaseKey store timestamped events in a fixed ring buffer.
 * Each getWaitTime call applies a limited number of them, turning key codes into bit masks through
 * the key-to-mask mapping. The combined result is published as state before onUpdate runs. Pausing
 * depends on paintPaused: when it returns true, a pause stops updates, paints once, and after
 * resume waits for an allowed key release before resetting input and calling onResume.
 */
package vallevel;

import javax.microedition.io.ConnectionNotFoundException;

public abstract class InputHandler
{
	////////////////////////
	////	Framework
	////////////////////////

	void paint (ImageCanvas canvas)
	{
		// While paused, only one paint happens per pause; pausePainted stays true until pause()
		// clears it.
		if (paused)
		{
			if (!pausePainted)
			{
				// If the subclass draws no pause screen, the normal frame is drawn once instead.
				if (!paintPaused (canvas))
				{
					onPaint (canvas);
				}

				pausePainted = true;
			}
		}
		else
		{
			onPaint (canvas);
		}
	}

	protected abstract void onPaint (ImageCanvas canvas);

	/**
	 * Returning true makes pause() really pause and makes resume wait for a key release. pause,
	 * resume, pressKey and releaseKey call it with a null canvas, so overrides must not draw then.
	 */
	protected boolean paintPaused (ImageCanvas canvas)
	{
		return false;
	}

	protected void onInit ()
	{}

	/**
	 * Static, so every handler instance shares it; it is set only when paintPaused reports a pause
	 * screen.
	 */
	static boolean paused = false;
	private boolean pausePainted = false;
	private boolean resumed = false;

	void pause ()
	{
		// Without a pause screen, paused stays false, so updates and painting go on and only
		// onPause runs.
		if (paintPaused (null))
		{
			resumed = false;
			paused = true;
		}

		pausePainted = false;
		onPause ();
	}

	protected void onPause ()
	{}

	protected void onResume ()
	{}

	private void endPauseIfResumed ()
	{
		// Reached only from releaseKey: a key release after resume() is what leaves the pause,
		// requests an input reset and notifies the subclass.
		if (resumed)
		{
			paused = false;
			requestReset ();
			onResume ();
		}
	}

	void resume ()
	{
		// With a pause screen, resume only arms resumed and the game stays paused until an allowed
		// key is released; otherwise input is reset on the next update and onResume runs at once.
		if (paintPaused (null))
		{
			resumed = true;
		}
		else
		{
			requestReset ();
			onResume ();
		}
	}

	protected void onRelease ()
	{}

	int getWaitTime (int now)
	{
		// The return value is how long the loop may wait before the next call; while paused it
		// polls every BUSY_DELAY ms, otherwise queued input is applied first so onUpdate sees
		// fresh state.
		if (paused)
		{
			return BUSY_DELAY;
		}
		else
		{
			processQueue ();
			return onUpdate (now);
		}
	}

	protected int onUpdate (int now)
	{
		// By default no further update is requested until the loop is woken.
		return Integer.MAX_VALUE;
	}

	public static final int UNLIMITED = Integer.MAX_VALUE;
	private static final int BUSY_DELAY = 100;

	////////////////////////
	////	Input mapping & state
	////////////////////////
	private int[] keys;
	/**
	 * masks[i] is the bit mask for keys[i].
	 */
	private long[] masks;
	private long state = 0;
	/**
	 * Bits from presses dispatched in the current update; they reach state even if the key was
	 * released in the same update.
	 */
	private long pressedBits = 0;
	private long heldBits    = 0;
	private static final int NO_UP_KEY = -1;
	private static final int NO_DOWN_KEY = -1;
	private static final int NO_LEFT_KEY = -1;
	private static final int NO_RIGHT_KEY = -1;
	
	public void setMapping (int[] keys, long[] masks)
	{
		// Either array may be null, and a null keys array makes every mask 0; lengths are compared
		// only when both are non-null.
		if (keys != null && masks != null)
		{
			if (keys.length != masks.length)
				throw new IllegalArgumentException ("Keys and values number mismatch");
		}

		this.keys = keys;
		this.masks = masks;
	}
	
	public long getMask (int key)
	{
		if (keys == null)
			return 0;
		
		long mask = 0;

		// ORs the masks of every entry with this key code, so a key listed twice sets the bits of
		// both entries; unmapped keys give 0.
		for (int i = 0; i < keys.length; i++)
		{
			if (key == keys [i])
			{
				mask |= masks [i];
			}
		}

		return mask;
	}
	
	public long getState ()
	{
		return state;
	}
	
	public boolean isMaskSet (long mask)
	{
		return (state & mask) != 0;
	}
	
	public boolean isKeyPressed (int key)
	{
		return isMaskSet (getMask (key));
	}
	
	public boolean isPointerDevice ()
	{
		return false;
	}
	
	public int getUpKey ()
	{
		return NO_UP_KEY;
	}
	public int getDownKey() { return NO_DOWN_KEY; }
	public int getLeftKey() { return NO_LEFT_KEY; }
	public int getRightKey() { return NO_RIGHT_KEY; }
	
	public void resetState ()
	{
		writeIndex = 0;
		readIndex  = 0;
		pressedBits = 0;
		heldBits = 0;
		state = 0;
	}
	private boolean resetRequested = false;
	
	public void requestReset()
	{
		// Deferred: the next processQueue runs resetState and skips event handling for that
		// update.
		resetRequested = true;
	}

////////////////////////
////	Event Handling
////////////////////////

	public void setRepeatDelay (int delay)
	{
		// Events older than delay ms are then applied without callbacks; Integer.MAX_VALUE turns
		// expiry off.
		holdTimeout = delay;
		dropExpired ();
	}
	private int holdTimeout = Integer.MAX_VALUE;
	
	// Maximum number of queued events processed per update
	private int eventsPerUpdate = 1;

	public void setEventsPerUpdate (int num)
	{
		// A value of 0 or below leaves events queued without processing them.
		eventsPerUpdate = num;
	}

	private static final byte ACTION_PRESS   = 1;
	private static final byte ACTION_RELEASE = 2;

	public static void clearState ()
	{
	}

	public static void setTimestamp (long timestamp)
	{
	}
	
	static void beginProfile ()
	{
	}

	static void endProfile ()
	{
	}

	public static final int QUEUE_SIZE = 64;
	
	// Actual event table content
	private int[] queueKeys = new int [QUEUE_SIZE];
	private byte[] queueActions = new byte [QUEUE_SIZE];
	private long[] queueTimes = new long [QUEUE_SIZE];
	
	// Indices used to traverse the queue
	private int readIndex = 0, writeIndex = 0;

	private int nextIndex (final int idx)
	{
		// Wraps from 63 back to 0.
		return (idx + 1) % QUEUE_SIZE;
	}

	/**
	 * Applies the event at readIndex and advances it. With dispatch false, used for expired
	 * events, a press only marks the key held and a release also clears its pressed bit; neither
	 * calls back.
	 */
	private void processEvent (boolean dispatch)
	{
		int keyCode = queueKeys [readIndex];
		byte action = queueActions [readIndex];
		long mask = getMask (keyCode);

		switch (action)
		{
			case ACTION_PRESS:
				heldBits |= mask;

				if (dispatch)
				{
					pressedBits |= mask;
					onKeyPressed (keyCode);
				}

				break;
			case ACTION_RELEASE:
				heldBits &= ~mask;

				if (dispatch)
				{
					onKeyReleased (keyCode);
				}
				else
				{
					pressedBits &= ~mask;
				}

				break;
		}

		readIndex = nextIndex (readIndex);
	}
	
	private void dropExpired ()
	{
		if (holdTimeout != Integer.MAX_VALUE)
		{
			// Example: with holdTimeout 300, an event queued at t=1000 expires once the clock
			// reaches 1300.
			while (readIndex != writeIndex && queueTimes [readIndex] + holdTimeout <= System.currentTimeMillis ())
			{
				processEvent (false);
			}
		}
	}
	
	private void enqueue (final int keyCode, final byte action)
	{
		long curTime = System.currentTimeMillis ();
		dropExpired ();
		// One slot stays free so that a full queue differs from an empty one
		final int nextWriteIndex = nextIndex (writeIndex);

		// When 63 events are already queued the buffer is full and the new event is discarded.
		if (nextWriteIndex != readIndex)
		{
			queueKeys [writeIndex] = keyCode;
			queueActions [writeIndex] = action;
			queueTimes [writeIndex] = curTime;
			writeIndex = nextWriteIndex;
		}
	}
	
	private void processQueue ()
	{
		if (resetRequested)
		{
			resetState ();
			resetRequested = false;
			return;
		}
		
		dropExpired ();
		int eventsLeft = eventsPerUpdate;

		// At most eventsPerUpdate events per update; the rest wait for later updates.
		while (readIndex != writeIndex && eventsLeft-- > 0)
		{
			processEvent (true);
		}

		// A press and release handled in the same update still show the key in state for this
		// update, because pressedBits keeps it after heldBits was cleared.
		state = heldBits | pressedBits;
		pressedBits = 0;
	}

/***************************************
	KEY PRESS/RELEASE EVENT FILTERS
 ***************************************/
	protected boolean allowRelease (int keyCode)
	{
		// Returning false keeps the pause screen up when this key is released.
		return true;
	}
	
	protected void onKeyPressed (int keyCode)
	{}
	
	void pressKey (int keyCode)
	{
		// Presses are ignored while a pause screen is shown.
		if (!paintPaused (null) || !paused)
		{
			enqueue (keyCode, ACTION_PRESS);
		}
	}

	protected void onKeyReleased (int keyCode)
	{}

	void releaseKey (int keyCode)
	{
		// While a pause screen is shown, releases are not queued; an allowed release ends the
		// pause only if resume() was already called.
		if (paintPaused (null) && paused)
		{
			if (allowRelease (keyCode))
			{
				endPauseIfResumed ();
			}
		}
		else
		{
			enqueue (keyCode, ACTION_RELEASE);
		}
	}

	public static int getWidth()
	{
		return 320;
	}

	public static int getHeight()
	{
		return 240;
	}
	
	public static void wakeLoop ()
	{
		Framework.wakeLoop ();
	}

	public static void exit ()
	{
		Framework.exit ();
	}
	
	static boolean backlightOn;

	public static String getAppProperty (String key)
	{
		Object result;

		try
		{
			// Tries the application property, then the system property; any exception yields null.
			if ((result = Framework.instance.getAppProperty (key)) == null)
				result = System.getProperty (key);
		}
		catch (Exception e)
		{
			result = null;
		}

		return (String) result;
	}

	public static final boolean platformRequest (String url) throws ConnectionNotFoundException
	{
		return Framework.instance.platformRequest (url);
	}

	public static final void setBacklight (boolean value)
	{
		backlightOn = value;

		// Integer.MAX_VALUE keeps the backlight lit as long as the display allows; 0 stops it.
		if (value)
		{
			Framework.display.flashBacklight (Integer.MAX_VALUE);
		}
		else
		{
			Framework.display.flashBacklight (0);
		}
	}

	public static final void vibrate (int millis)
	{
		try
		{
			Framework.display.vibrate (millis);
		}
		catch (Exception e)
		{}
	}

	protected void fillPalette (byte[] dest, int offset, int maxLength, int imageId, int paletteId)
	{
		byte[] source = ResourceManager.readBytes (paletteId);
		// Copies at most maxLength bytes from the start of the palette resource; imageId plays no
		// part.
		System.arraycopy (source, 0, dest, offset, Math.min (source.length, maxLength));
	}

	public static final String capitalize (String str)
	{
		// Upper-cases the first character and lower-cases the rest, so "hELLO" becomes "Hello";
		// null or empty input returns an empty string.
		if (str != null && !"".equals (str))
		{
			return str.substring (0, 1).toUpperCase () + str.substring(1).toLowerCase ();
		}
		else
		{
			return "";
		}
	}
}

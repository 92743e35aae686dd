package anim2d;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import vallevel.ImageCanvas;
import vallevel.ResourceManager;

/**
 * The timed sprite sequences of one animation resource. Its data: u1 count, then
 * per sequence a UTF name and u1 frames, per frame u2 duration (ms) and u1 parts,
 * per part u2 sprite (relative to the sprite base), s2 dx, s2 dy, u1 transform.
 */
public class AnimationSet
{
	private String[] names;
	private int[] durations;
	// per sequence and frame: {duration, then sprite, dx, dy, transform of each part}
	private int[][][] frames;
	private int shiftFirst = -1;
	private int shiftLast = -1;
	private int shiftDelta = 0;

	public AnimationSet (int resId, int spriteBase)
	{
		DataInputStream in = new DataInputStream (new ByteArrayInputStream (ResourceManager.readBytes (resId)));
		try
		{
			int count = in.readUnsignedByte ();
			names = new String[count];
			durations = new int[count];
			frames = new int[count][][];
			for (int i = 0; i < count; i++)
			{
				names[i] = in.readUTF ();
				frames[i] = new int[in.readUnsignedByte ()][];
				for (int f = 0; f < frames[i].length; f++)
				{
					int duration = in.readUnsignedShort ();
					int[] frame = new int[1 + 4 * in.readUnsignedByte ()];
					frame[0] = duration;
					for (int p = 1; p < frame.length; p += 4)
					{
						frame[p] = spriteBase + in.readUnsignedShort ();
						frame[p + 1] = in.readShort ();
						frame[p + 2] = in.readShort ();
						frame[p + 3] = in.readUnsignedByte ();
					}
					frames[i][f] = frame;
					durations[i] += duration;
				}
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException ("animation " + resId + ": " + e);
		}
	}

	public int findAnimation (String name)
	{
		for (int i = 0; i < names.length; i++)
		{
			if (names[i].equals (name))
				return i;
		}
		return -1;
	}

	public int getDuration (int anim)
	{
		return durations[anim];
	}

	// Parts whose sprite id is in [first, last] are drawn as sprite id + delta; (-1, -1, 0) resets
	public void setPaletteShift (int first, int last, int delta)
	{
		shiftFirst = first;
		shiftLast = last;
		shiftDelta = delta;
	}

	// Draws the frame shown at timeMs (looping); flag 4 mirrors it horizontally around x
	public void drawFrame (ImageCanvas g, int anim, int timeMs, int x, int y, int flags)
	{
		int[][] sequence = frames[anim];
		int t = durations[anim] > 0 ? timeMs % durations[anim] : 0;
		if (t < 0)
			t += durations[anim];
		int f = 0;
		while (f < sequence.length - 1 && t >= sequence[f][0])
			t -= sequence[f++][0];

		int[] frame = sequence[f];
		for (int p = 1; p < frame.length; p += 4)
		{
			int sprite = frame[p];
			if (sprite >= shiftFirst && sprite <= shiftLast)
				sprite += shiftDelta;
			int transform = frame[p + 3];
			if ((flags & 4) != 0)
				g.drawFrameTransformed (sprite, x - frame[p + 1], y + frame[p + 2], 24, transform < 4 ? transform ^ 2 : transform ^ 1);
			else
				g.drawFrameTransformed (sprite, x + frame[p + 1], y + frame[p + 2], 20, transform);
		}
	}
}

/*
 * Gives AnimationSet's loading, name lookup, summed durations and looped frame drawing other
 * method names, each passing straight through.
 */
package anim2d;

import vallevel.ImageCanvas;

/**
 * An AnimationSet under the names its other callers use.
 */
public class Animation extends AnimationSet
{
	public Animation (int resId, int spriteBase)
	{
		super (resId, spriteBase);
	}

	public void draw (ImageCanvas g, int anim, int timeMs, int x, int y, int flags)
	{
		drawFrame (g, anim, timeMs, x, y, flags);
	}

	public int findSequence (String name)
	{
		// Returns -1 when no sequence has that name.
		return findAnimation (name);
	}

	public int getAnimationLength (int anim)
	{
		return getDuration (anim);
	}
}

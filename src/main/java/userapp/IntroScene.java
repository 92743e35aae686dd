/*
 * Runs a timed sequence that sweeps image 25 back and forth ahead of the player until a confirm
 * key fixes its position. onUpdate moves between the states on accumulated time, render draws the
 * image only while sweeping, and the key handlers either end the sweep or return to the fight.
 */
package userapp;

import vallevel.ImageCanvas;
import vallevel.SoundManager;

class IntroScene extends GameState
{
	private static final int STATE_IDLE = 0;
	private static final int STATE_SHOW = 1;
	private static final int STATE_SCROLL = 2;
	private static final int STATE_DONE = 3;
	private int state = STATE_IDLE;
	private int stateTimer = 0;
	private int minX = 0;
	private int maxX = 0;
	private int scrollX = 0;
	private int scrollDirection = 1;
	private static final int TAP_DELAY = 100;
	private static final int SHOW_DELAY = 800;
	private static final int SOUND_DELAY = 600;
	private static final int END_DELAY = 1000;
	private static final int SCROLL_STEP = 600;

	public void onEnter()
	{
		this.state = STATE_IDLE;
		this.stateTimer = 0;
	}

	public void onUpdate(int deltaTime)
	{
		this.stateTimer += deltaTime;
		switch (this.state) {
		case STATE_IDLE:
			// From 600 until 800 the cue sound is requested on every update. At 800 the sweep
			// starts with a fresh timer.
			if (this.stateTimer >= 800)
			{
				this.state = 2;
				this.stateTimer = 0;
				initScrollRange();
			}
			else if (this.stateTimer >= 600)
			{
				SoundManager.playThrottled(13, false);
			}
			break;
		case STATE_SCROLL:
			// The step is a fixed 600 per update, not scaled by deltaTime. Passing a bound flips
			// the direction, so scrollX can overshoot by up to one step before it turns back.
			this.scrollX += 600 * this.scrollDirection;
			if (this.scrollX < this.minX) {
				this.scrollDirection = 1;
			}
			if (this.scrollX > this.maxX) {
				this.scrollDirection = -1;
			}
			break;
		case STATE_DONE:
			if (this.stateTimer >= 1000)
			{
				this.owner.setState(0);
			}
			break;
		}
	}

	public void render(ImageCanvas canvas)
	{
		if (this.state == 2) {
			canvas.drawFrame(25, this.owner.worldToScreen(this.scrollX), 222, 3);
		}
	}

	private void initScrollRange()
	{
		// The range runs from 4096 to 12288 ahead of the player on the facing side. Example: posX
		// 10000 and facing -1 give 5904 and -2288, so minX is -2288, maxX is 5904, and the sweep
		// starts at 5904.
		int centerX = this.owner.getPlayer().posX;
		int facing = this.owner.getPlayer().getFacing();
		int tempMinX = centerX + 4096 * facing;
		int tempMaxX = centerX + 12288 * facing;
		this.maxX = FixedMath.max(tempMinX, tempMaxX);
		this.minX = FixedMath.min(tempMinX, tempMaxX);
		this.scrollX = tempMinX;
		this.scrollDirection = 1;
	}

	public void onKeyPressed(int keyCode)
	{
		switch (this.state) {
		case STATE_SCROLL:
			switch (keyCode)
			{
			case -5:
			case 53:
				this.state = STATE_DONE;
				this.stateTimer = 0;
				this.owner.startCharge(0, this.scrollX);
				SoundManager.playThrottled(14, false);
				break;
			}
			break;
		}
	}

	public void onKeyReleased(int keyCode)
	{
		// The -2/56 keys resume the fight in any state. The other keys only do so during the first
		// TAP_DELAY of the idle state.
		if ((keyCode == -2) || (keyCode == 56))
		{
			this.owner.resumeFight();
		}
		else if ((this.state == STATE_IDLE) && (this.stateTimer < TAP_DELAY)) {
			switch (keyCode)
			{
			case -4:
			case -3:
			case 52:
			case 54:
				this.owner.resumeFight();
				break;
			}
		}
	}

	/**
	 * After this call owner is null, so no other method of this scene may run.
	 */
	public void release()
	{
		this.owner = null;
		ImageCanvas.unloadImage(25);
	}
}

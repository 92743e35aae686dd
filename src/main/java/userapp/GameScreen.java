/*
 * Runs a timed press-on-cue contest between two boxers: a random wait (READY) alternates with a
 * clash window (PLAYING), and the player should press inside the window. Each time a wait passes
 * its halfway point, the last round is scored as a clash, plus a miss unless its one counted press
 * was on time. Results go to the owner through onGrabResult. start must run before updates,
 * because updates call into the stored boxers.
 */
package userapp;

import anim2d.Animation;
import vallevel.ImageCanvas;

class GameScreen extends GameState {
	private static final int STATE_HELD = 4;

	private static final int STATE_READY = 0;

	private static final int STATE_PLAYING = 1;

	private static final int STATE_WAITING = 2;

	private static final int STATE_FINISHED = 3;

	private int state = STATE_READY;

	private Boxer attacker;

	private Boxer defender;

	private int misses = 0;

	private static final int MAX_ROUNDS = 3;

	private boolean pressedEarly = false;

	private boolean pressedLate = false;

	private boolean pressedOnTime = false;

	private int elapsed = 0;

	private int clashes = 0;

	private int waitTime = 450;

	private int clashWindow = 400;

	private boolean isHard = false;

	private int feedbackIcon = -1;

	private int iconY = 120;

	private boolean hasIcon = false;

	private Animation icon = null;

	public GameScreen() {
	}

	public void init(BattleScreen screen) {
		super.init(screen);
		ImageCanvas.cacheImage(12);
		ImageCanvas.cacheImage(11);
		ImageCanvas.cacheImage(10);
	}

	public void release() {
		super.release();
		attacker = null;
		defender = null;
		ImageCanvas.unloadImage(12);
		ImageCanvas.unloadImage(11);
		ImageCanvas.unloadImage(10);
	}

	public void onEnter() {
		elapsed = 0;
		// Starting both at -1 lets the first halfway point, before any press counts, lift both to
		// 0.
		clashes = -1;
		misses = -1;
		state = STATE_READY;
		feedbackIcon = -1;
		pressedLate = false;
		pressedEarly = false;
		pressedOnTime = false;
	}

	public void start(Boxer attacker, Boxer defender, boolean isHard) {
		this.attacker = attacker;
		this.defender = defender;
		this.isHard = isHard;
		computeClashWindow();
		pickWaitTime();
	}

	public void hold() {
		state = 4;
	}

	public void onUpdate(int delta) {
		if (state == STATE_HELD) {
			// Leaving HELD restarts the wait, but this update still returns before adding time or
			// checking results.
			if (!owner.inputLocked) {
				state = STATE_READY;
				elapsed = 0;
			}
			attacker.setTimer(0);
			defender.setTimer(0);
			return;
		}

		if (state == STATE_READY)
		{
			if (elapsed > waitTime)
			{
				state = STATE_PLAYING;
				elapsed = 0;
				attacker.setState(21);
				defender.setState(22);
			} else if (elapsed < (waitTime / 2)
					&& (elapsed + delta >= waitTime / 2)) {
				// Halfway through the wait: count a miss unless the only press was on time
				if (!pressedOnTime || pressedEarly || pressedLate)
					misses++;
				pressedLate = false;
				pressedEarly = false;
				pressedOnTime = false;
				clashes++;
				computeClashWindow();
			}
		} else if (state == STATE_PLAYING)
		{
			if (elapsed > clashWindow)
			{
				state = STATE_READY;
				elapsed = 0;
				attacker.setState(9);
				defender.setState(10);
				pickWaitTime();
			}
		}

		elapsed += delta;

		iconY -= 2;

		// The first matching check decides. Example: on-time presses in two rounds give clashes 2
		// and misses 0 at the next halfway point, which is a win.
		if (clashes - misses >= 2)
			owner.onGrabResult(0);
		else if (clashes > MAX_ROUNDS)
			owner.onGrabResult(1);
		else if (misses >= 2) {
			owner.onGrabResult(1);
			owner.armTutorialMenu();
		}
	}

	private void computeClashWindow() {
		// Each net success trims 50, as do the defender's health and stamina scaled by the
		// settings, and hard mode halves the sum. With a base of 400 and zero cuts, one net
		// success gives 350, or 175 on hard.
		clashWindow = SettingsStore2.clashTime
				- (SettingsStore2.clashHealthCut * defender.health / 4096)
				- (SettingsStore2.clashStaminaCut * defender.stamina / 4096)
				- (50 * (clashes - misses));
		if (isHard)
			clashWindow /= 2;
	}

	private void pickWaitTime() {
		int range = (BrewGame.nextIntBounded(SettingsStore2.maxWait
				- SettingsStore2.minWait));
		waitTime = range + SettingsStore2.minWait;
	}

	public void render(ImageCanvas g) {
		if (feedbackIcon >= 0)
			g.drawFrame(feedbackIcon, BrewGame.getHeight() / 2, iconY,
					17);
	}

	public void onKeyPressed(int keyCode) {
		if (state == STATE_HELD)
			return;
		else if (clashes < 0)
			return;

		switch (keyCode) {
		case -5:
		case 53:
			// Only a round's first press counts. In READY, a press past the halfway point is early
			// for the next clash, and one before it is late for the last clash.
			if (!pressedOnTime && !pressedLate && !pressedEarly) {
				iconY = 120;
				if (state == STATE_READY) {
					if (elapsed > waitTime / 2) {
						pressedEarly = true;
						feedbackIcon = 12;
					} else {
						pressedLate = true;
						feedbackIcon = 11;
					}
				} else {
					pressedOnTime = true;
					feedbackIcon = 10;
				}
			}
			break;

		default:
			break;
		}
	}

	public void onKeyReleased(int keyCode) {
	}

	public boolean isDone() {
		return false;
	}
}

package userapp;

import anim2d.Animation;
import vallevel.ImageCanvas;

class GameScreen extends GameState {
	private static final int STATE_ENDING = 4;

	private static final int STATE_READY = 0;

	private static final int STATE_PLAYING = 1;

	private static final int STATE_WAITING = 2;

	private static final int STATE_FINISHED = 3;

	private int state = STATE_READY;

	private Boxer leftSprite;

	private Boxer rightSprite;

	private int round = 0;

	private static final int MAX_ROUNDS = 3;

	private boolean choseRight = false;

	private boolean choseLeft = false;

	private boolean choseCenter = false;

	private int elapsed = 0;

	private int rounds = 0;

	private int threshold = 450;

	private int distance = 400;

	private boolean isHard = false;

	private int pendingIcon = -1;

	private int iconY = 120;

	private boolean hasIcon = false;

	private Animation icon = null;

	public GameScreen() {
	}

	public void init(BattleScreen f1) {
		super.init(f1);
		ImageCanvas.drawImage(12);
		ImageCanvas.drawImage(11);
		ImageCanvas.drawImage(10);
	}

	public void release() {
		super.release();
		leftSprite = null;
		rightSprite = null;
		ImageCanvas.unloadImage(12);
		ImageCanvas.unloadImage(11);
		ImageCanvas.unloadImage(10);
	}

	public void onEnter() {
		elapsed = 0;
		rounds = -1;
		round = -1;
		state = STATE_READY;
		pendingIcon = -1;
		choseLeft = false;
		choseRight = false;
		choseCenter = false;
	}

	public void start(Boxer leftSprite, Boxer rightSprite, boolean isHard) {
		this.leftSprite = leftSprite;
		this.rightSprite = rightSprite;
		this.isHard = isHard;
		computeDistance();
		pickThreshold();
	}

	public void finish() {
		state = STATE_ENDING;
	}

	public void onUpdate(int i) {
		if (state == STATE_ENDING) {
			if (!owner.inputLocked) {
				state = STATE_READY;
				elapsed = 0;
			}
			leftSprite.setTimer(0);
			rightSprite.setTimer(0);
			return;
		}

		if (state == STATE_READY)
		{
			if (elapsed > threshold)
			{
				state = STATE_PLAYING;
				elapsed = 0;
				leftSprite.setState(Boxer.STATE_CLINCH2_PL1);
				rightSprite.setState(Boxer.STATE_CLINCH2_PL2);
			} else if (elapsed < (threshold / 2)
					&& (elapsed + i >= threshold / 2)) {
				// Halfway through the wait: count a miss unless only the center was chosen
				if (!choseCenter || choseRight || choseLeft)
					round++;
				choseLeft = false;
				choseRight = false;
				choseCenter = false;
				rounds++;
				computeDistance();
			}
		} else if (state == STATE_PLAYING)
		{
			if (elapsed > distance)
			{
				state = STATE_READY;
				elapsed = 0;
				leftSprite.setState(Boxer.STATE_CLINCH_PL1);
				rightSprite.setState(Boxer.STATE_CLINCH_PL2);
				pickThreshold();
			}
		}

		elapsed += i;

		iconY -= 2;

		if (rounds - round >= 2)
			owner.onGrabResult(0);
		else if (rounds > MAX_ROUNDS)
			owner.onGrabResult(1);
		else if (round >= 2) {
			owner.onGrabResult(1);
			owner.armTutorialMenu();
		}
	}

	private void computeDistance() {
		distance = SettingsStore2.clashTime
				- (SettingsStore2.clashHealthCut * rightSprite.health / 4096)
				- (SettingsStore2.clashStaminaCut * rightSprite.stamina / 4096)
				- (50 * (rounds - round));
		if (isHard)
			distance /= 2;
	}

	private void pickThreshold() {
		int range = (BrewGame.nextIntBounded(SettingsStore2.maxWait
				- SettingsStore2.minWait));
		threshold = range + SettingsStore2.minWait;
	}

	public void render(ImageCanvas f1) {
		if (pendingIcon >= 0)
			f1.drawFrame(pendingIcon, BrewGame.getHeight() / 2, iconY,
					17);
	}

	public void onKeyPressed(int i) {
		if (state == STATE_ENDING)
			return;
		else if (rounds < 0)
			return;

		switch (i) {
		case -5:
		case 53:
			if (!choseCenter && !choseLeft && !choseRight) {
				iconY = 120;
				if (state == STATE_READY) {
					if (elapsed > threshold / 2) {
						choseRight = true;
						pendingIcon = 12;
					} else {
						choseLeft = true;
						pendingIcon = 11;
					}
				} else {
					choseCenter = true;
					pendingIcon = 10;
				}
			}
			break;

		default:
			break;
		}
	}

	public void onKeyReleased(int i) {
	}

	public boolean isDone() {
		return false;
	}
}

/*
 * Runs the timed tug-of-war minigame played during a clinch and reports its outcome to the owning
 * screen. setFighters must come before onEnter and onUpdate; onEnter puts the pair into states 25
 * and 26 and sizes the bar from the second fighter's stamina. Each update moves balance by a sway
 * plus the player's pull and mirrors balance into both fighters' animation timers. It ends with
 * result 1 when balance hits either end, or with result 0 after 6000 ms.
 */
package userapp;

import anim2d.AnimationSet;
import vallevel.ImageCanvas;
import vallevel.SoundManager;

public class ClinchMinigame extends GameState {

  private Boxer fighterA;
  private Boxer fighterB;
  private AnimationSet sprite;
  private int poseIndex = 0;

  private int balance;
  private int elapsed = 0;
  private int swayDirection = 1;

  private int pull = 0;

  private boolean rightHeld = false;
  private boolean leftHeld = false;

  private int center = 8192;

  public static final int TIMEOUT = 6000;
  public static final int START_DELAY = 1000;

  private static final int PULL_STEP = 4000;
  public static final int DIR_THRESHOLD = 300;

  public void init(BattleScreen screen) {
    super.init(screen);
    sprite = new AnimationSet(133, 285);
    ImageCanvas.cacheImage(285);
  }

  public void release() {
    this.owner = null;
    this.fighterA = null;
    this.fighterB = null;
    this.sprite = null;
    ImageCanvas.unloadImage(285);
  }

  public void onEnter() {
    if ((this.fighterA != null) && (this.fighterB != null)) {
      this.fighterA.setState(25);
      this.fighterB.setState(26);
      // Example: stamina 4096 gives center 8192 - 3072 = 5120, so balance starts at 750 and
      // maxBalance is 1500; balance always starts at the midpoint.
      this.center = 8192 - this.fighterB.stamina * 3 / 4;
    }
    this.balance = 600 * this.center / 4096;
    this.elapsed = 0;
    this.pull = 0;
    this.rightHeld = false;
    this.leftHeld = false;
  }

  public void setFighters(Boxer a, Boxer b) {
    this.fighterA = a;
    this.fighterB = b;
  }

  public void onUpdate(int dt) {

    int maxBalance = 1200 * this.center / 4096;
    this.elapsed += dt;

    // Animation time follows balance; at the midpoint 750*4096/5120 = 600.
    this.fighterA.setTimer(this.balance * Boxer.MAX_SCALE / this.center);
    this.fighterB.setTimer(this.balance * Boxer.MAX_SCALE / this.center);

    this.fighterB.posX = this.fighterA.posX;

    // Nothing moves during the first 1000 ms unless a key press skips the delay.
    if (this.elapsed < 1000) {
      return;
    } 
    // Bounds are checked before this tick's step, so a balance clamped to an end finishes the
    // clinch on the next update.
    if ((this.balance >= maxBalance) || (this.balance <= 0)) {
      endClinch();
      return;
    }
    if (this.elapsed > 6000) {
      resolveClinch();
      return;
    }
    if (this.rightHeld) {
      // A held key builds pull by 4000 per second, signed by fighterA's facing.
      this.pull += 4000 * this.fighterA.getFacing() * dt / 1000;
    }
    if (this.leftHeld) {
      this.pull -= 4000 * this.fighterA.getFacing() * dt / 1000;
    }
    int push = 4096 * this.swayDirection / 2 + this.pull;

    if (GameSave.opponentId < 116)
    {
      // Halves the whole push, the player's pull included.
      push >>= 1;
    }

    int balanceStep = FixedMath.multiply(dt, push);
    this.balance += balanceStep;

    // The sway flips direction once the resulting push crosses the threshold.
    if ((push < 300) && (this.swayDirection > 0)) {
      // With no pull the push stays at +2048 or -2048 and never flips; example: pull -1800 with
      // sway +1 gives push 248, below 300, so sway turns to -1.
      this.swayDirection = -1;
    } else if ((push > -300) && (this.swayDirection < 0)) {
      this.swayDirection = 1;
    }
    // Only fighterA moves here; fighterB follows through the posX copy at the top of the next
    // update.
    this.fighterA.posX += this.fighterA.getFacing() * 4096 * balanceStep / maxBalance / 2;

    if (this.balance > maxBalance) {
      this.balance = maxBalance;
    } else if (this.balance < 0) this.balance = 0;
    int t5 = maxBalance / 5;
    int t5x2 = maxBalance * 2 / 5;

    // Pose 2 in the outer fifths, 1 in the next fifths, 0 in the middle fifth.
    if ((this.balance < t5) || (this.balance > maxBalance - t5)) {
      this.poseIndex = 2;
    } else if ((this.balance < t5x2) || (this.balance > maxBalance - t5x2)) {
      this.poseIndex = 1;
    } else
      this.poseIndex = 0;
  }

  /**
   * Draws the pose sprite beside fighterA only when sway and balance lean the same way relative to
   * facing, with the side deciding offset and flip.
   */
  public void renderOverlay(ImageCanvas gfx) {
    int y = 180;

    int maxBalance = 1200 * this.center / 4096;

    if (this.swayDirection * this.fighterA.getFacing() < 0) {
      if (this.balance * this.fighterA.getFacing() < maxBalance / 2 * this.fighterA.getFacing())
      {
        int x = this.owner.worldToScreen(this.fighterA.posX + 2048);

        this.sprite.drawFrame(gfx, this.poseIndex, this.elapsed, x, y, 4);
      }
    }
    else if (this.balance * this.fighterA.getFacing() > maxBalance / 2 * this.fighterA.getFacing())
    {
      int x = this.owner.worldToScreen(this.fighterA.posX - 2048);

      this.sprite.drawFrame(gfx, this.poseIndex, this.elapsed, x, y, 0);
    }
  }

  public void onKeyPressed(int keyCode) {
    switch (keyCode) {
    case -4:
    case 54:
      // Each press also gives an immediate impulse of half a second's pull and ends the start
      // delay.
      this.pull += 4000 * this.fighterA.getFacing() / 2;
      this.rightHeld = true;
      if (this.elapsed < 1000) {
        this.elapsed = 1000;
      }
      break;
    case -3:
    case 52:
      this.pull -= 4000 * this.fighterA.getFacing() / 2;
      this.leftHeld = true;
      if (this.elapsed < 1000) {
        this.elapsed = 1000;
      }
      break;
    }
  }

  public void onKeyReleased(int keyCode) {
    switch (keyCode) {
    case -4:
    case 54:
      this.rightHeld = false;
      break;
    case -3:
    case 52:
      this.leftHeld = false;
    }
  }

  /**
   * Clears held keys so that a release missed while paused cannot leave pull growing.
   */
  public void onPause() {
    super.onPause();

    this.rightHeld = false;
    this.leftHeld = false;
  }

  private void endClinch() {
    this.owner.setMinigameResult(1);

    SoundManager.playThrottled(11, false);
  }

  private void resolveClinch() {
    this.owner.setMinigameResult(0);
  }

  /**
   * Never finishes by itself; completion is signalled only through owner.setMinigameResult.
   */
  public boolean isDone() {
    return false;
  }
}

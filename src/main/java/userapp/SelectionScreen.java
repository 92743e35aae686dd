/*
 * Shows a two-entry choice panel that moves from y 180 to 160 as it opens, waits for a key
 * release, and then moves back while the chosen entry's marker blinks. After that it reports the
 * chosen slot to the owner. enter caches the images and stores the slot list, and onEnter resets
 * the animation and markers. onUpdate advances the current state by the elapsed time,
 * onKeyReleased moves idle to closing, and release drops the arrays and unloads the images.
 */
package userapp;

import vallevel.ImageCanvas;
import vallevel.StringTable;

class SelectionScreen extends GameState {
  private static final int KEY_WAIT = 1000;
  /**
   * Length in ms of each slide, and of the wait in the closing state before the choice is
   * reported.
   */
  private static final int HOLD_LIMIT = 500;
  private static final int CLOSE_LIMIT = 1000;

  private static final int STATE_IDLE    = 0;
  private static final int STATE_CLOSING = 1;
  private static final int STATE_ACTIVE  = 2;
  private static final int STATE_DONE    = 3;

  private int state       = STATE_IDLE;
  private int stateTime   = 0;
  private int centerX     = 0;
  private int posX        = 0;
  private int posY        = 0;
  private int hoverTicks  = 0;
  private int pressTicks  = 0;
  private int selected    = 0;
  private int[] slots     = null;
  private int[] sprites   = null;

  public void enter(BattleScreen machine, int[] slotList) {
    super.init(machine);
    this.slots = slotList;
    // Four marker entries, where -1 means nothing is drawn, since drawSelection only draws entries
    // that are 0 or more.
    sprites    = new int[2 + 2];
    sprites[0] = -1;
    sprites[1] = -1;
    sprites[2] = -1;
    sprites[3] = -1;
    // Images 26 and 9 stay cached until release unloads them; 9 is the frame the closing blink
    // puts into the marker.
    ImageCanvas.cacheImage(26);
    ImageCanvas.cacheImage(9);
  }

  public void release() {
    sprites = null;
    slots   = null;
    ImageCanvas.unloadImage(26);
    ImageCanvas.unloadImage(9);
  }

  public void setLayout(final int animId, final int x) {
    centerX = BrewGame.getHeight() / 2;
    posX    = x;
  }

  public void onEnter() {
    state    = STATE_IDLE;
    stateTime = 0;
    posY     = 180;
    sprites[0] = -1;
    sprites[1] = -1;
    sprites[2] = -1;
    sprites[3] = -1;
  }

  public void render(final ImageCanvas canvas) {}

  public void renderOverlay(final ImageCanvas canvas) {
    drawSelection(canvas);
  }

  private void drawSelection(final ImageCanvas canvas) {
    canvas.drawFrame(26, posX, posY, 3);
    final int top  = posY - ImageCanvas.getFrameHeight(26) / 2;
    final int bot  = posY + ImageCanvas.getFrameHeight(26) / 2;

    if (sprites[2] >= 0) {
      canvas.drawFrameTransformed(sprites[2], posX, posY, 17, 3);
    }

    if (sprites[0] >= 0) {
      canvas.drawFrame(sprites[0], posX, posY, 33);
    }

    canvas.drawString(StringTable.getString(21), posX, top, 33);
    canvas.drawString(StringTable.getString(22), posX, bot, 17);
  }

  public void onUpdate(final int delta) {
    stateTime += delta;

    switch (state) {
      case STATE_IDLE:
        animateOpen(delta);
        break;

      case 1:
        animateClosed(delta);
        if (stateTime > HOLD_LIMIT) {
          // Reports slot 0 when selected is 0 and slot 1 otherwise; state stays closing, so this
          // runs again on every later update.
          owner.onClinchChoice(selected == 0 ? slots[0] : slots[1]);
        }
        break;

      default:
        break;
    }
  }

  private void animateOpen(final int delta) {
    final int pos = (stateTime > HOLD_LIMIT) ? HOLD_LIMIT : stateTime;
    // At stateTime 250 this gives 180 - 20*250/500 = 170, and it holds at 160 from 500 ms on.
    posY = 180 + (-20) * pos / HOLD_LIMIT;
  }

  private void animateClosed(final int delta) {
    final int pos = (stateTime > HOLD_LIMIT) ? HOLD_LIMIT : stateTime;
    // The reverse slide, from 160 back down to 180 over HOLD_LIMIT.
    posY = 160 - (-20) * pos / HOLD_LIMIT;
    // Blink the marker of the chosen entry every 100 ms.
    sprites[selected] = (stateTime / 100) % 2 == 0 ? -1 : 9;
  }

  private void advanceState() {
    // Only idle calls this, so the screen goes from idle to closing and resets the timer for the
    // closing slide.
    state++;
    stateTime = 0;
  }

  public void onKeyPressed(final int keyEvent) {}

  public void onKeyReleased(final int keyEvent) {
    if (state == STATE_IDLE) {
      switch (keyEvent) {
        case 50:
        case -1:
          selected = 0;
          advanceState();
          break;
        case -2:
        case 56:
          selected = 2;
          advanceState();
          break;
        default:
          break;
      }
    }
  }

  public boolean isDone() {
    return false;
  }
}

/*
 * Runs a carrot-move picker that spins through type and level pairs until the player stops it,
 * then plays out the choice. onEnter picks a random starting type, and in phase 0 each onUpdate
 * steps advanceCarrot. In cheat mode only a key release steps it. A release of -5 or KEY_NUM5
 * moves to phase 1, and after the slide-out and fade-out times the owner performs the move and is
 * set to state 0. phaseTime drives both these timers and the animation frame, and advancePhase
 * resets it.
 */
package userapp;

import vallevel.StringTable;

class CarrotChoiceScreen extends GameState {

    private int posX = 0;

    private static final int slideInDuration = 1000;

    private static final int STATE_IDLE = 0;

    private static final int STATE_SELECTING = 1;

    private static final int STATE_CONFIRMED = 2;

    private int animationState = 0;

    private anim2d.Animation carrotAnimation = null;

    private static final int slideOutDuration = 800;

    private static final int fadeOutDuration = 500;

    /**
     * Current step: 0 spinning, 1 sliding out, 2 fading out before the move is performed.
     */
    private int phase = 0;
    private int phaseTime = 0;
    private int carrotType = 0;
    private int carrotLevel = 0;
    private int carrotSlot = 0;
    private boolean isSpecial = false;

    public void setup(BattleScreen context, boolean special) {
        super.init(context);
        isSpecial = special;
        // Created here and nulled in release, so setup must run before renderOverlay draws it.
        carrotAnimation = new anim2d.Animation(147, 287);
    }

    public void release() {
        super.release();
        carrotAnimation = null;
    }

    public void onEnter() {
        phase = 0x0;
        phaseTime = 0x0;
        carrotType = BrewGame.nextIntBounded(0x2);
        animationState = 0x0;
        vallevel.SoundManager.playThrottled(0x8, false);
    }

    public void setPosX(int x) {
        posX = x;
    }

    public void render(vallevel.ImageCanvas g) {}

    public void renderOverlay(vallevel.ImageCanvas g) {
        int groupNameId = 0xffffffff;
        int moveNameId = 0xffffffff;
        if (isSpecial) {
            groupNameId = SettingsStore2.getSpecialGroupNameId(carrotType);
            moveNameId = SettingsStore2.getSpecialNameId(carrotType, carrotLevel);
        } else {
            groupNameId = SettingsStore2.getThrowGroupNameId(carrotType);
            moveNameId = SettingsStore2.getThrowNameId(carrotType, carrotLevel);
        }
        g.drawFrame(301, posX, 140, 0x11);
        carrotAnimation.draw(g, animationState, phaseTime, posX, 140, 0x0);
        // While spinning, the fixed string 0xbb hides the move. Once stopped, or in cheat mode
        // where the player steps by hand, the move name for the current type and level is shown.
        if (phase < 0x1 && !BrewGame.cheatMode) {
            g.setFont(0x2);
            g.drawString(StringTable.getString(0xbb), posX, 0xb4, 0x3);
        } else {
            g.setFont(0x1);
            g.drawString(StringTable.getString(moveNameId), posX, 0xb4, 0x3);
        }
    }

    public void onUpdate(int dt) {
        phaseTime += dt;
        switch (phase) {
            case 0x0: {
                if (!BrewGame.cheatMode) {
                    advanceCarrot();
                }
                break;
            }
            case 0x1: {
                // Set on every tick of phase 1 so the slide-out sequence plays; advancePhase
                // replaces it when phase 2 starts.
                animationState = 0x1;
                if (phaseTime > slideOutDuration) {
                    advancePhase();
                }
                break;
            }
            case 0x2: {
                if (phaseTime > fadeOutDuration) {
                    owner.performPlayerMove(isSpecial, carrotType, carrotLevel);
                    owner.setState(0x0);
                }
                break;
            }
        }
    }

    /**
     * Steps to the next level of the current type. Past that type's level count from UpgradeStore
     * it goes to level 0 of the next type, and type 2 wraps to 0. Example: type 1, level 2, with 3
     * levels for type 1, becomes type 2, level 0.
     */
    private void advanceCarrot() {
        int[] maxLevels = null;
        if (isSpecial) {
            maxLevels = UpgradeStore.specialLevels;
        } else {
            maxLevels = UpgradeStore.throwLevels;
        }
        int newLevel = carrotLevel + 0x1;
        int newType = carrotType;
        if (newLevel >= maxLevels[carrotType]) {
            newLevel = 0x0;
            newType++;
            if (newType >= 0x3) {
                newType = 0x0;
            }
        }
        carrotType = newType;
        carrotLevel = newLevel;
        if (isSpecial) {
            carrotSlot = SettingsStore2.getSpecialSlot(carrotType, carrotLevel);
        } else {
            carrotSlot = SettingsStore2.getThrowSlot(carrotType, carrotLevel);
        }
    }

    private void advancePhase() {
        phase++;
        phaseTime = 0x0;
        if (phase == 0x1) {
            vallevel.SoundManager.stopSound(0x8);
            vallevel.SoundManager.playThrottled(0x9, false);
        }
        if (phase == 0x2) {
            // Level 3 uses one sequence per kind, 9 for special and 8 for throw. Other levels use
            // 2 plus the type, shifted by 3 for specials, so special type 2 gives 7.
            if (carrotLevel == 0x3) {
                animationState = (isSpecial ? 0x9 : 0x8);
                return;
            }
            animationState = 0x2 + carrotType + (isSpecial ? 0x3 : 0x0);
        }
    }

    public void onKeyPressed(int key) {}

    public void onKeyReleased(int key) {
        switch (phase) {
            case 0x0: {
                if (key == -0x5 || key == DeviceConfig.KEY_NUM5) {
                    advancePhase();
                } else if (BrewGame.cheatMode && (key == -0x4 || key == DeviceConfig.KEY_NUM6)) {
                    advanceCarrot();
                }
                break;
            }
        }
    }

    /**
     * Always false; leaving this screen goes through owner.setState instead.
     */
    public boolean isDone() {
        return false;
    }
}

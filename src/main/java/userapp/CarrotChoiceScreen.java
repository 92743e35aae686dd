package userapp;

import vallevel.StringTable;

class CarrotChoiceScreen extends GameState {

    private int selectedIndex = 0;

    private static final int slideInDuration = 1000;

    private static final int STATE_IDLE = 0;

    private static final int STATE_SELECTING = 1;

    private static final int STATE_CONFIRMED = 2;

    private int animationState = 0;

    private anim2d.Animation carrotAnimation = null;

    private static final int slideOutDuration = 800;

    private static final int fadeOutDuration = 500;

    private int phase = 0;
    private int phaseTime = 0;
    private int carrotType = 0;
    private int carrotFrame = 0;
    private int carrotImageId = 0;
    private boolean isLargeLayout = false;

    public void setLayout(BattleScreen context, boolean largeLayout) {
        super.init(context);
        isLargeLayout = largeLayout;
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

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public void render(vallevel.ImageCanvas g) {}

    public void renderOverlay(vallevel.ImageCanvas g) {
        int suffixStrId = 0xffffffff;
        int labelStrId = 0xffffffff;
        if (isLargeLayout) {
            suffixStrId = SettingsStore2.getSpecialGroupNameId(carrotType);
            labelStrId = SettingsStore2.getSpecialNameId(carrotType, carrotFrame);
        } else {
            suffixStrId = SettingsStore2.getThrowGroupNameId(carrotType);
            labelStrId = SettingsStore2.getThrowNameId(carrotType, carrotFrame);
        }
        g.drawFrame(301, selectedIndex, 140, 0x11);
        carrotAnimation.draw(g, animationState, phaseTime, selectedIndex, 140, 0x0);
        if (phase < 0x1 && !BrewGame.cheatMode) {
            g.setFont(0x2);
            g.drawString(StringTable.getString(0xbb), selectedIndex, 0xb4, 0x3);
        } else {
            g.setFont(0x1);
            g.drawString(StringTable.getString(labelStrId), selectedIndex, 0xb4, 0x3);
        }
    }

    public void onUpdate(int dt) {
        phaseTime += dt;
        switch (phase) {
            case 0x0: {
                if (!BrewGame.cheatMode) {
                    advanceCarrotFrame();
                }
                break;
            }
            case 0x1: {
                animationState = 0x1;
                if (phaseTime > slideOutDuration) {
                    advancePhase();
                }
                break;
            }
            case 0x2: {
                if (phaseTime > fadeOutDuration) {
                    owner.performPlayerMove(isLargeLayout, carrotType, carrotFrame);
                    owner.setState(0x0);
                }
                break;
            }
        }
    }

    private void advanceCarrotFrame() {
        int[] maxLevels = null;
        if (isLargeLayout) {
            maxLevels = UpgradeStore.speedLevels;
        } else {
            maxLevels = UpgradeStore.armorLevels;
        }
        int newFrame = carrotFrame + 0x1;
        int newType = carrotType;
        if (newFrame >= maxLevels[carrotType]) {
            newFrame = 0x0;
            newType++;
            if (newType >= 0x3) {
                newType = 0x0;
            }
        }
        carrotType = newType;
        carrotFrame = newFrame;
        if (isLargeLayout) {
            carrotImageId = SettingsStore2.getSpecialSlot(carrotType, carrotFrame);
        } else {
            carrotImageId = SettingsStore2.getThrowSlot(carrotType, carrotFrame);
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
            if (carrotFrame == 0x3) {
                animationState = (isLargeLayout ? 0x9 : 0x8);
                return;
            }
            animationState = 0x2 + carrotType + (isLargeLayout ? 0x3 : 0x0);
        }
    }

    public void onKeyPressed(int key) {}

    public void onKeyReleased(int key) {
        switch (phase) {
            case 0x0: {
                if (key == -0x5 || key == DeviceConfig.KEY_NUM5) {
                    advancePhase();
                } else if (BrewGame.cheatMode && (key == -0x4 || key == DeviceConfig.KEY_NUM6)) {
                    advanceCarrotFrame();
                }
                break;
            }
        }
    }

    public boolean isDone() {
        return false;
    }
}

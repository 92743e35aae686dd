/*
 * Simulates one boxer in a fight as a fixed-point state machine, where 4096 stands for a full bar
 * of health or stamina and also scales posX. loadAnimations must be given an AnimationSet before
 * update or draw, because both read the animator and the shared per-state animation tables. Each
 * update advances a millisecond timer and lets checkStateEnd leave timed or finished states. It
 * then recomputes walking speed from health, moves posX by state and regenerates health.
 * changeState is the one path that resets timer and timeout, toggles regeneration and tracks hit
 * streaks, and the boolean predicates tell the caller what the current state permits.
 */
package userapp;

import anim2d.AnimationSet;
import vallevel.ImageCanvas;
import vallevel.SoundManager;

final class Boxer {
    /**
     * Count of consecutive hit reactions (states 6 and 7); each one shortens the next reaction in
     * checkStateEnd.
     */
    private int hitStreak;
    private int blockCount;
    public int comboCount;

    public int posX;

    public int pendingFlag;

    /**
     * Per-damage-type multipliers indexed by the type passed to getDamage; each starts at 4096 so
     * damage passes unscaled.
     */
    public int defenseFactors[];

    public int powerUps;

    /**
     * Fixed-point one: full health, full stamina and a neutral damage factor all equal this value.
     */
    public static final int MAX_SCALE = 4096;

    /**
     * Supplies animation durations and frame drawing; release sets it to null, after which update
     * and draw cannot run.
     */
    private AnimationSet animator;

    public int hitsTaken;
    /**
     * Distance covered in the charge state, accumulated as an absolute value and cleared on each
     * entry into state 3.
     */
    private int rushDistance;

    /**
     * Units of posX per second; updateSpeed recomputes it from health at the start of every
     * update.
     */
    private int moveSpeed;

    /**
     * face keeps this at -1 or +1; it multiplies every movement step.
     */
    public int facing;

    private int currentState;

    public int stamina;

    private int currentAnimId;

    /**
     * Milliseconds spent in the current state; changeState and setTimeout zero it, and draw uses
     * it to pick the animation frame.
     */
    private int timer;

    /**
     * Limit in milliseconds read by states 8, 16 and 33; every changeState resets it to 2000.
     */
    private int timeout;

    public int health;

    /**
     * Health regained per two seconds, as a percentage of full health.
     */
    public int regenRate;

    private boolean regenEnabled;

    /**
     * Palette index handed to the canvas during draw; draw restores -1 afterwards.
     */
    public int overrideIndex;

    public int overrideOffset;

    /**
     * Speed used for the first 600 ms of state 36.
     */
    private int chargeSpeed;

    public static final int SCALE = 4096;
    /**
     * Shared by every Boxer and filled once, by the first loadAnimations call; animIds maps a
     * state to its animation and animFlags marks states whose flip is inverted in draw.
     */
    private static int animIds[] = null;
    private static int animFlags[] = null;

    public static final int STATE_IDLE1 = 0;
    public static final int STATE_WALK_FORWARD = 1;
    public static final int STATE_WALK_BACK = 2;
    public static final int STATE_CHARGE = 3;
    public static final int STATE_PUNCH = 4;
    public static final int STATE_KICK = 5;
    public static final int STATE_PUNCH_HEAD = 6;
    public static final int STATE_BALLS_KICKED = 7;
    public static final int STATE_HOLD2_PL2 = 8;
    public static final int STATE_CLINCH_PL1 = 9;
    public static final int STATE_CLINCH_PL2 = 10;
    public static final int STATE_NO_CLINCH = 11;
    public static final int STATE_THROW1_PL1 = 12;
    public static final int STATE_THROW1_PL2 = 13;
    public static final int STATE_SHAKE_PL1 = 14;
    public static final int STATE_SHAKE_PL2 = 15;
    public static final int STATE_HOLD2_PL1 = 16;
    public static final int STATE_BLOCK_PL1 = 17;
    public static final int STATE_IDLE2 = 18;
    public static final int STATE_SLIP = 19;
    public static final int STATE_GETUP = 20;
    public static final int STATE_CLINCH2_PL1 = 21;
    public static final int STATE_CLINCH2_PL2 = 22;
    public static final int STATE_CLINCH5_PL1 = 23;
    public static final int STATE_CLINCH5_PL2 = 24;
    public static final int STATE_CLINCH3_PL1 = 25;
    public static final int STATE_CLINCH3_PL2 = 26;
    public static final int STATE_CLINCH4_PL1 = 27;
    public static final int STATE_CLINCH4_PL2 = 28;
    public static final int STATE_THROW2_PL1 = 29;
    public static final int STATE_THROW2_PL2 = 30;
    public static final int STATE_SLIP_PL2 = 31;
    public static final int STATE_CHARGE_SUFFER = 32;
    public static final int STATE_SUFFER = 33;
    public static final int STATE_CORNER_1 = 34;
    public static final int STATE_CORNER_2 = 35;
    public static final int STATE_CORNER_3 = 36;
    public static final int STATE_THROW3_PL1 = 37;
    public static final int STATE_THROW3_PL2 = 38;
    public static final int STATE_THROW4_PL1 = 39;
    public static final int STATE_THROW4_PL2 = 40;
    public static final int STATE_HEAD_PL1 = 41;
    public static final int STATE_HEAD_PL2 = 42;
    public static final int STATE_LEG_PL1 = 43;
    public static final int STATE_LEG_PL2 = 44;
    public static final int STATE_SPEAK = 45;
    public static final int STATE_WIN = 46;
    public static final int STATE_GETUP2 = 47;
    public static final int STATE_CHARGE_SUFFER2 = 48;
    public static final int STATE_SLIP2 = 49;

    public static final int STATE_COUNT = 50;

    private static final int HOLD_TICKS = 10;
    private static final int HIT_REACTION_MS = 800;
    private static final int MAX_STREAK = 4;
    private static final int IDLE_TIMEOUT_MS = 1500;
    private static final int LONG_TIMEOUT_MS = 2000;
    private static final int SHORT_TIMEOUT_MS = 500;
    private static final int MEDIUM_TIMEOUT_MS = 1000;
    private static final int HEAD_HIT_WINDOW_MS = 1200;

    public int lastMove;
    public int quickHeadHits;
    /**
     * Wall-clock time in ms of the last entry into state 6, compared against HEAD_HIT_WINDOW_MS.
     */
    public long lastHeadHitTime;
    /**
     * Milliseconds of halved damage left; update counts it down and usePowerUp sets it.
     */
    public int protectionTimer;
    public int recoveries;

    Boxer() {
        rushDistance = 0;
        pendingFlag = 0;
        comboCount = 0;
        hitsTaken = 0;
        blockCount = 0;
        overrideIndex = -1;
        overrideOffset = 0;
        health = MAX_SCALE;
        stamina = MAX_SCALE;
        powerUps = 0;
        protectionTimer = 0;
        recoveries = 0;
        lastMove = -1;
        quickHeadHits = 0;
        lastHeadHitTime = 0;
        hitStreak = 0;
        // Starts five units into the ring, in the same 4096 scale as health.
        posX = 5 * MAX_SCALE;
        moveSpeed = SettingsStore2.maxSpeed;
        facing = 1;
        currentState = 0;
        timer = 0;
        timeout = LONG_TIMEOUT_MS;
        defenseFactors = new int[3];
        defenseFactors[0] = MAX_SCALE;
        defenseFactors[1] = MAX_SCALE;
        defenseFactors[2] = MAX_SCALE;
        regenRate = 0;
        chargeSpeed = LONG_TIMEOUT_MS;
        regenEnabled = true;
    }

    /**
     * Stores the animation set and resolves every state's animation by name only while the static
     * tables are still null, so later instances reuse those ids even when given another set.
     */
    public void loadAnimations(AnimationSet animations) {
        animator = animations;
        if (animIds == null) {
            animIds = new int[STATE_COUNT];
            animFlags = new int[STATE_COUNT];
            // If a lookup throws, the catch leaves that entry and every entry after it at 0, and
            // the method still goes on to enter idle.
            try {
                animIds[0] = animator.findAnimation("idle1");
                animIds[1] = animator.findAnimation("walk forward");
                animIds[2] = animator.findAnimation("walk back");
                animIds[3] = animator.findAnimation("charge");
                animIds[4] = animator.findAnimation("punch");
                animIds[5] = animator.findAnimation("kick");
                animIds[6] = animator.findAnimation("punch_head");
                animIds[STATE_BALLS_KICKED] = animator.findAnimation("balls kicked");
                animIds[STATE_HOLD2_PL2] = animator.findAnimation("hold2_pl2");
                animIds[STATE_CLINCH_PL1] = animator.findAnimation("clinch_pl1");
                animIds[STATE_CLINCH_PL2] = animator.findAnimation("clinch_pl2");
                // A flag of 1 inverts the flip that draw chooses from facing for that state.
                animFlags[10] = 1;
                animIds[11] = animator.findAnimation("no_clinch");
                animIds[STATE_SLIP2] = animator.findAnimation("slip");
                animIds[12] = animator.findAnimation("throw1_pl1");
                animIds[13] = animator.findAnimation("throw1_pl2");
                animFlags[13] = 1;
                animIds[16] = animator.findAnimation("hold2_pl1");
                animIds[17] = animator.findAnimation("block_pl1");
                animIds[18] = animator.findAnimation("idle2");
                animIds[19] = animator.findAnimation("slip");
                animIds[20] = animator.findAnimation("getup");
                animIds[21] = animator.findAnimation("clinch2_pl1");
                animIds[22] = animator.findAnimation("clinch2_pl2");
                animFlags[22] = 1;
                animIds[23] = animator.findAnimation("clinch5_pl1");
                animIds[24] = animator.findAnimation("clinch5_pl2");
                animFlags[24] = 1;
                animIds[25] = animator.findAnimation("clinch3_pl1");
                animIds[26] = animator.findAnimation("clinch3_pl2");
                animFlags[26] = 1;
                animIds[27] = animator.findAnimation("clinch4_pl1");
                animIds[28] = animator.findAnimation("clinch4_pl2");
                animFlags[28] = 1;
                animIds[29] = animator.findAnimation("throw2_pl1");
                animIds[30] = animator.findAnimation("throw2_pl2");
                animFlags[30] = 1;
                animIds[31] = animator.findAnimation("slip_pl2");
                animIds[32] = animator.findAnimation("charge_suffer");
                // State 48 shares state 32's animation, as 49 shares 19's, so each pair differs
                // only in its update and checkStateEnd rules.
                animIds[48] = animator.findAnimation("charge_suffer");
                animIds[33] = animator.findAnimation("suffer");
                animIds[34] = animator.findAnimation("corner_1");
                animFlags[34] = 1;
                animIds[35] = animator.findAnimation("corner_2");
                animIds[36] = animator.findAnimation("corner_3");
                animIds[41] = animator.findAnimation("head_pl1");
                animIds[42] = animator.findAnimation("head_pl2");
                animFlags[42] = 1;
                animIds[46] = animator.findAnimation("win");
                animIds[47] = animator.findAnimation("getup");
                animIds[39] = animator.findAnimation("throw4_pl1");
                animIds[40] = animator.findAnimation("throw4_pl2");
                animFlags[40] = 1;
                animIds[45] = animator.findAnimation("speak");
                animIds[14] = animator.findAnimation("shake_pl1");
                animIds[15] = animator.findAnimation("shake_pl2");
                animFlags[15] = 1;
                animIds[43] = animator.findAnimation("leg_pl1");
                animFlags[43] = 1;
                animIds[44] = animator.findAnimation("leg_pl2");
                animIds[STATE_THROW2_PL1] = animator.findAnimation("throw2_pl1");
                animIds[STATE_THROW2_PL2] = animator.findAnimation("throw2_pl2");
                animFlags[STATE_THROW2_PL2] = 1;
                animIds[STATE_THROW3_PL1] = animator.findAnimation("throw3_pl1");
                animIds[STATE_THROW3_PL2] = animator.findAnimation("throw3_pl2");
                animFlags[STATE_THROW3_PL2] = 1;
            } catch (Exception exception) {
            }
        }
        // Entering idle sets currentAnimId, so draw works right after loading.
        changeState(0);
    }

    /**
     * Both values take effect only for the duration of each draw call.
     */
    public void setOffset(int index, int offset) {
        overrideIndex = index;
        overrideOffset = offset;
    }

    /**
     * Restores full bars, start position and facing for a new round; defense factors, power-ups,
     * regen rate and protection are kept.
     */
    public void reset() {
        health = MAX_SCALE;
        stamina = MAX_SCALE;
        moveSpeed = SettingsStore2.maxSpeed;
        lastMove = -1;
        posX = 5 * MAX_SCALE;
        facing = 1;
        changeState(0);
    }

    /**
     * After this, update and draw would dereference null, so this must be the last call on the
     * instance.
     */
    public void release() {
        animator = null;
        defenseFactors = null;
    }

    /**
     * dt is in milliseconds. checkStateEnd runs first and may switch state and zero timer, so the
     * movement below already uses the new state; updateSpeed runs before any movement so the step
     * reflects current health.
     */
    public void update(int dt) {
        int speedGain;
        timer += dt;
        if (protectionTimer > 0) {
            protectionTimer -= dt;
        }
        checkStateEnd();
        updateSpeed();
        switch (currentState) {
            default:
                break;
            case STATE_WALK_FORWARD:
                // Example: moveSpeed 8192 and dt 50 give 8192*50/1000 = 409 units this tick.
                speedGain = moveSpeed * dt / 1000;
                posX = posX + speedGain * facing;
                break;
            case STATE_WALK_BACK:
                speedGain = moveSpeed * dt / 1000;
                posX = posX - speedGain * facing;
                break;
            case STATE_CHARGE:
                // Triple walking speed; facing's sign is folded in before the add, which is why
                // rushDistance takes the absolute value.
                speedGain = moveSpeed * 3 * dt / 1000 * facing;
                posX = posX + speedGain;
                rushDistance += FixedMath.abs(speedGain);
                break;
            case STATE_PUNCH:
            case 19:
                // These states age an extra half dt, so their animation and end checks run 1.5
                // times as fast.
                timer += dt / 2;
                break;
            case 32:
            case 48:
                // Half walking speed, moving away from the facing direction.
                speedGain = moveSpeed * dt / 2000;
                posX = posX - speedGain * facing;
                break;
            case 36:
                // Moves at the speed given by setChargeSpeed for the first 600 ms, then at the
                // configured maximum.
                if (timer < 600) {
                    speedGain = chargeSpeed * dt / 1000;
                    posX = posX + speedGain * facing;
                } else {
                    speedGain = SettingsStore2.maxSpeed * dt / 1000;
                    posX = posX + speedGain * facing;
                }
                break;
            case 47:
                speedGain = SettingsStore2.maxSpeed * dt / 1000;
                posX = posX - speedGain * facing;
            break;
        }
        // Regeneration is off only in the clinch 2 to 5 states. Example: regenRate 10 and dt 100
        // give 4096*10/100 = 409, then 409*100/2000 = 20 health, capped at 4096.
        if (regenEnabled) {
            health += (MAX_SCALE * regenRate / 100) * dt / 2000;
            if (health > MAX_SCALE) {
                health = MAX_SCALE;
            }
        }
    }

    // Movement speed scales between the two configured speeds with remaining health.
    private void updateSpeed() {
        int maxSpeed = SettingsStore2.maxSpeed;
        int minSpeed = SettingsStore2.minSpeed;
        // Example: health 2048 puts moveSpeed halfway between minSpeed and maxSpeed; health 0
        // gives exactly minSpeed.
        moveSpeed = minSpeed + ((maxSpeed - minSpeed) * health) / MAX_SCALE;
    }

    /**
     * Leaves states that have run their course by comparing timer with the current animation's
     * duration or with a millisecond limit; exits through knockDown let stamina choose the down
     * state.
     */
    private void checkStateEnd() {
        switch (currentState) {
            default:
                break;
            case 4:
            case 5:
            case 12:
            case 29:
            case 39:
                // Returns to idle once fewer than HOLD_TICKS (10 ms) of the animation remain.
                if (animator.getDuration(currentAnimId) <= timer + HOLD_TICKS) {
                    changeState(STATE_IDLE1);
                }
                break;
            case 6:
            case 7:
                // Each consecutive hit shortens the reaction; example: hitStreak 2 and
                // hitStreakCut 100 end it after 600 ms instead of 800.
                if (timer > HIT_REACTION_MS - hitStreak * SettingsStore2.hitStreakCut) {
                    changeState(STATE_IDLE1);
                }
                break;
            case STATE_HOLD2_PL2:
            case 33:
                // Down states wait for timeout, which knockDown sets after entering state 8; state
                // 33 keeps the 2000 ms default.
                if (timer > timeout) {
                    changeState(STATE_GETUP);
                }
                break;
            case 11:
                if (timer > SHORT_TIMEOUT_MS) {
                    changeState(STATE_IDLE1);
                }
                break;
            case STATE_THROW1_PL2:
            case STATE_THROW2_PL2:
            case STATE_THROW3_PL2:
            case STATE_THROW4_PL2:
                // The receiving side of each throw falls down when its animation ends.
                if (animator.getDuration(currentAnimId) <= timer + HOLD_TICKS) {
                    knockDown();
                }
                break;
            case 14:
                // Plays the animation four times over before ending.
                if (animator.getDuration(currentAnimId) * 4 <= timer) {
                    changeState(STATE_IDLE1);
                }
                break;
            case STATE_SHAKE_PL2:
            case 42:
            case 44:
                if (animator.getDuration(currentAnimId) * 4 <= timer) {
                    knockDown();
                }
                break;
            case STATE_HOLD2_PL1:
                if (timer > timeout) {
                    changeState(STATE_IDLE1);
                }
                break;
            case STATE_BLOCK_PL1:
                if (timer > 2000) {
                    changeState(STATE_IDLE1);
                }
                break;
            case STATE_IDLE2:
            case STATE_SLIP_PL2:
                if (timer > IDLE_TIMEOUT_MS) {
                    changeState(STATE_IDLE1);
                }
                break;
            case 19:
            case STATE_GETUP:
            case STATE_CORNER_3:
            case 47:
            case STATE_SLIP2:
                // Strict less-than, unlike the attack states above, so these end one millisecond
                // of timer later.
                if (animator.getDuration(currentAnimId) < timer + HOLD_TICKS) {
                    changeState(STATE_IDLE1);
                }
                break;
            case 32:
                if (animator.getDuration(currentAnimId) <= timer + HOLD_TICKS) {
                    knockDown();
                }
                break;
            case STATE_CORNER_1:
                if (animator.getDuration(currentAnimId) < timer + HOLD_TICKS) {
                    // Corner state 34 chains into 35; state 35 has no exit here, so it lasts until
                    // setState is called.
                    changeState(STATE_CORNER_2);
                }
                break;
            case 37:
                if (animator.getDuration(currentAnimId) <= timer + HOLD_TICKS) {
                    // These states go to getup state 47 rather than straight to idle, and 47 then
                    // ends into idle once its animation finishes.
                    changeState(47);
                }
                break;
            case STATE_HEAD_PL1:
            case 43:
                if (animator.getDuration(currentAnimId) * 4 <= timer) {
                    changeState(47);
                }
                break;
            case STATE_CHARGE_SUFFER2:
                if (animator.getDuration(currentAnimId) <= timer + HOLD_TICKS) {
                    knockDown();
                    // knockDown picks state 33 or 8 and may set a long random timeout; this
                    // overrides it to 1000 ms and restarts the timer.
                    setTimeout(MEDIUM_TIMEOUT_MS);
                }
                break;
        }
    }

    public void draw(ImageCanvas canvas, int x, int y) {
        // Flip argument for drawFrame: 0 for facing +1, 4 for facing -1.
        int flip = facing > 0 ? 0 : 4;
        if (animFlags[currentState] == 1) {
            flip = facing < 0 ? 0 : 4;
        }
        // The palette override and the shift of indices 161 to 171 are undone after the frame, so
        // other sprites drawn through the same canvas and animator are unaffected.
        canvas.setPalette(overrideIndex);
        animator.setPaletteShift(161, 171, overrideOffset);
        animator.drawFrame(canvas, currentAnimId, timer, x, y, flip);
        animator.setPaletteShift(-1, -1, 0);
        canvas.setPalette(-1);
    }

    public void setState(int state) {
        changeState(state);
    }

    /**
     * Every state change restarts timer and resets timeout to 2000 ms, so any other limit must be
     * set afterwards with setTimeout or a direct write, as knockDown does.
     */
    private void changeState(int newState) {
        currentAnimId = animIds[newState];
        timeout = LONG_TIMEOUT_MS;
        currentState = newState;
        timer = 0;
        switch (currentState) {
            default:
                regenEnabled = true;
            break;
            case STATE_CLINCH2_PL1:
            case STATE_CLINCH2_PL2:
            case STATE_CLINCH5_PL1:
            case STATE_CLINCH5_PL2:
            case STATE_CLINCH3_PL1:
            case STATE_CLINCH3_PL2:
            case STATE_CLINCH4_PL1:
            case STATE_CLINCH4_PL2:
                regenEnabled = false;
            break;
        }
        // Example with quickHeadHits at 0: head hits entering at 0, 500 and 1000 ms; the first
        // only stamps the time, the second raises the count to 1 and the third to 2, switching to
        // state 32. The recursive call completes first, then lastHeadHitTime is still stamped and
        // hitStreak ends at 0.
        if (currentState == 6) {
            // Repeated head punches in quick succession escalate to state 32.
            if (lastHeadHitTime + HEAD_HIT_WINDOW_MS > System.currentTimeMillis()) {
                quickHeadHits++;
                if (quickHeadHits >= 2) {
                    changeState(32);
                }
            }
            lastHeadHitTime = System.currentTimeMillis();
        } else if (currentState == 3) {
            rushDistance = 0;
        }
        // Idle leaves hitStreak untouched, so a streak survives the return to idle between hits;
        // any other state clears it.
        if (currentState == 6 || currentState == 7) {
            hitStreak++;
        } else if (currentState != STATE_IDLE1) {
            hitStreak = 0;
        }
    }

    public int getState() {
        return currentState;
    }

    /**
     * False only for the listed states; every other state counts as busy.
     */
    public boolean isBusy() {
        switch (currentState) {
            default:
                return true;
            case STATE_IDLE1:
            case STATE_WALK_FORWARD:
            case STATE_WALK_BACK:
            case STATE_PUNCH:
            case 5:
            case 6:
            case 7:
            case 11:
            case STATE_BLOCK_PL1:
            case STATE_IDLE2:
            case 19:
            case STATE_GETUP:
            case STATE_SLIP2:
                return false;
        }
    }

    public boolean isReady() {
        switch (currentState) {
            default:
                return false;
            case STATE_IDLE1:
            case STATE_WALK_FORWARD:
            case STATE_WALK_BACK:
            case STATE_CHARGE:
            case STATE_BLOCK_PL1:
                return true;
        }
    }

    public boolean isVulnerable() {
        switch (currentState) {
            default:
                return false;
            case STATE_IDLE1:
            case STATE_WALK_FORWARD:
            case STATE_WALK_BACK:
            case 4:
            case 5:
            case 6:
            case 7:
            case STATE_BLOCK_PL1:
            case STATE_IDLE2:
            case STATE_SLIP2:
                return true;
        }
    }

    /**
     * States 8, 20, 32, 33, 36 and 48 count as off the feet.
     */
    public boolean isUpright() {
        switch (currentState) {
            default:
                return true;
            case STATE_HOLD2_PL2:
            case STATE_GETUP:
            case 32:
            case 33:
            case STATE_CORNER_3:
            case STATE_CHARGE_SUFFER2:
                return false;
        }
    }

    public boolean canCollide() {
        switch (currentState) {
            default:
                return true;
            case STATE_GETUP:
            case 32:
            case STATE_CORNER_1:
            case STATE_CORNER_2:
            case STATE_CORNER_3:
                return false;
        }
    }

    public boolean isDown() {
        switch (currentState) {
            default:
                return false;
            case STATE_HOLD2_PL2:
            case STATE_GETUP:
            case 33:
                return true;
        }
    }

    public boolean isAttacking() {
        switch (currentState) {
            default:
                return false;
            case 4:
            case 5:
            case STATE_CLINCH_PL1:
            case STATE_THROW1_PL1:
            case 14:
            case STATE_HOLD2_PL1:
            case 19:
            case STATE_CLINCH2_PL1:
            case STATE_CLINCH5_PL1:
            case STATE_CLINCH3_PL2:
                return true;
        }
    }

    public boolean isCharging() {
        switch (currentState) {
            default:
                return false;
            case STATE_CHARGE:
            case 4:
            case 5:
                return true;
        }
    }

    public boolean isInCorner() {
        switch (currentState) {
            default:
                return false;
            case STATE_CORNER_1:
            case STATE_CORNER_2:
                return true;
        }
    }

    /**
     * The three corner states are the only ones exempt from the bounds check.
     */
    public boolean checksBounds() {
        switch (currentState) {
            default:
                return true;
            case STATE_CORNER_1:
            case STATE_CORNER_2:
            case STATE_CORNER_3:
                return false;
        }
    }

    public boolean isForeground() {
        switch (currentState) {
            default:
                return false;
            case STATE_THROW1_PL2:
            case STATE_HOLD2_PL1:
            case STATE_GETUP:
            case STATE_CLINCH3_PL2:
            case STATE_CLINCH4_PL2:
            case STATE_THROW2_PL2:
            case STATE_CORNER_1:
            case STATE_CORNER_2:
            case STATE_CORNER_3:
                return true;
        }
    }

    /**
     * Any negative direction becomes -1; zero or positive becomes +1.
     */
    public void face(int direction) {
        facing = direction;
        if (facing < 0) {
            facing = -1;
        } else {
            facing = 1;
        }
    }

    public int getFacing() {
        return facing;
    }

    /**
     * Also zeroes timer, so the limit is measured from this call.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
        timer = 0;
    }

    public int getTimer() {
        return timer;
    }

    public void setTimer(int timer) {
        this.timer = timer;
    }

    public void setChargeSpeed(int speed) {
        chargeSpeed = speed;
    }

    // While protection is active, damage is halved regardless of the defenseFactors type.
    public int getDamage(int baseDamage, int type) {
        if (protectionTimer > 0) {
            return FixedMath.multiply(baseDamage, 2048);
        }
        // type must be 0, 1 or 2; a slot of 4096 leaves damage unchanged, and 2048 halves it just
        // as protection does.
        return FixedMath.multiply(baseDamage, defenseFactors[type]);
    }

    /**
     * Both damages are scaled by weakness and then by getDamage, and the bars clamp at 0 only
     * after both subtractions.
     */
    public void applyDamage(int healthDamage, int staminaDamage, int type) {
        // Damage is amplified the lower the current health is.
        int weakness = MAX_SCALE + FixedMath.multiply(SettingsStore2.maxWeakness - MAX_SCALE, MAX_SCALE - health);

        // Example: at full health weakness is 4096, so only defense scales damage; at zero health
        // weakness equals SettingsStore2.maxWeakness.
        int damage = getDamage(FixedMath.multiply(healthDamage, weakness), type);
        health -= damage;
        damage = getDamage(FixedMath.multiply(staminaDamage, weakness), type);
        stamina -= damage;
        if (health < 0) {
            health = 0;
        }
        if (stamina < 0) {
            stamina = 0;
        }
    }

    public void knockBack(int distance) {
        this.posX += distance;
    }

    /**
     * Above a third of full stamina (stamina*3 > 4096, so 1366 or more) the boxer goes to state 33
     * with the default 2000 ms before getting up; otherwise to state 8 with a wait set below.
     */
    public void knockDown() {
        if (stamina * 3 > MAX_SCALE) {
            SoundManager.playThrottled(5, false);
            changeState(33);
        } else {
            SoundManager.playThrottled(6, false);
            changeState(8);
            if (stamina >= 450 && !BrewGame.altMode) {
                // Set after changeState because changeState resets timeout. Example: stamina 1000
                // passes 6000*3096/4096 = 4535 to nextIntBounded, and the result is added to 1000
                // ms.
                timeout = 1000 + BrewGame.nextIntBounded((6000 * (MAX_SCALE - stamina)) / MAX_SCALE);
            } else {
                timeout = 6000;
            }
        }
    }

    /**
     * Negative once timer has passed timeout.
     */
    public int getRemainingTime() {
        return timeout - timer;
    }

    /**
     * Does nothing without a stored power-up; otherwise refills health, adds 409 stamina up to
     * 4096 and starts the halved-damage period.
     */
    public void usePowerUp() {
        if (powerUps > 0) {
            health = MAX_SCALE;
            stamina += 409;
            if (stamina > 4096) {
                stamina = MAX_SCALE;
            }
            protectionTimer = SettingsStore2.protectionTime;
            powerUps--;
            SoundManager.playThrottled(15, false);
        }
    }

    public boolean isPoweredUp() {
        return protectionTimer > 0;
    }

    public int getRushDistance() {
        return rushDistance;
    }
}

/*
 * Drives a computer-controlled fighter as a state machine that BattleScreen ticks through update
 * with the elapsed ticks. When the timer runs out, or when facing or rope checks require it,
 * chooseNextState picks a pin, a weighted attack or a retreat. setState arms pendingAction, and
 * update consumes it once to start walking, blocking or rushing. Per-state checks then detect
 * completion and advanceQueue moves through the three-slot actionQueue, which is how multi-step
 * combos run. After most actions the waiting flag holds further decisions until the actor is back
 * in state 0. onPlayerAttack supplies the roll that updateBlockChance compares with blockChance.
 * attach must run before update does anything, and release stops it again.
 */
package userapp;

/** Decision logic for a computer-controlled fighter. */
final class CreatureBrain {
    int state;
    BattleScreen world;
    Boxer actor;
    int frameCount;
    /**
     * Counts down by frameTicks each update and is reset to GameSave.idleTime or actionTime; once
     * negative it forces a new decision while the actor is not busy.
     */
    int timer;
    /**
     * Set by setState and cleared by update after the state's start-up action has been issued, so
     * that action runs only once per state.
     */
    boolean pendingAction;
    int lastAction;
    /**
     * Last 0-99 roll from onPlayerAttack; a block starts only when it is below blockChance.
     */
    int roll;
    boolean grabbedLast;
    /**
     * Rises by 30 each time a player charge ends, capped at GameSave.blockChanceMax, and decays
     * back toward GameSave.blockChance while the actor is not busy.
     */
    int blockChance;
    boolean playerStriking;
    /**
     * While true, update does nothing beyond the timer until the actor returns to state 0.
     */
    boolean waiting;
    /**
     * Up to three states to run in order, with -1 ending the sequence; queueIndex is the slot that
     * is currently running.
     */
    int[] actionQueue;
    int queueIndex;
    public static final int STATE_RETREAT = 0;
    public static final int STATE_PIN = 1;
    public static final int STATE_KICK = 2;
    public static final int STATE_PUNCH = 3;
    public static final int STATE_GRAB_THROW = 4;
    public static final int STATE_GRAB_SPECIAL = 5;
    public static final int STATE_IDLE = 6;
    public static final int STATE_BLOCK = 7;
    public static final int STATE_ROPES = 8;
    public static final int STATE_RUSH = 9;
    public static final int STATE_RUN_UP = 10;

    public CreatureBrain() {
        this.state = STATE_IDLE;
        this.frameCount = 0;
        this.timer = GameSave.idleTime;
        this.pendingAction = false;
        this.lastAction = STATE_IDLE;
        this.roll = 0;
        this.grabbedLast = false;
        this.blockChance = 0;
        this.playerStriking = false;
        this.waiting = false;
        this.queueIndex = 0;
    }

    /**
     * The queue starts as [0, -1, -1], so the first advanceQueue finds -1 in slot 1 and drops back
     * to STATE_IDLE.
     */
    public void attach(Boxer actor, BattleScreen world) {
        this.actor = actor;
        this.world = world;
        this.frameCount = 0;
        this.state = STATE_IDLE;
        this.timer = GameSave.idleTime;
        this.blockChance = GameSave.blockChance;
        this.actionQueue = new int[3];
        this.queueIndex = 0;
        this.actionQueue[0] = 0;
        this.actionQueue[1] = -1;
        this.actionQueue[2] = -1;
    }

    public void update(int frameTicks) {
        if (this.actor == null) {
            return;
        }
        // The timer keeps falling during waiting, so it can already be negative when waiting ends
        // and force an immediate decision.
        this.timer -= frameTicks;
        if (this.waiting) {
            if (this.actor.getState() != 0) {
                return;
            }
            this.waiting = false;
        }
        updateBlockChance(frameTicks);
        // A negative product of the player's offset and the actor's facing means the player is
        // behind a forward-walking actor, so the actor turns and re-decides; during a rope run the
        // opposite test applies, but only when the player is not vulnerable.
        if (this.actor.getState() == Boxer.STATE_WALK_FORWARD && this.state != STATE_ROPES && (this.world.getPlayer().posX - this.actor.posX) * this.actor.getFacing() < 0) {
            this.world.facePlayerTwo();
            chooseNextState();
        }
        if (this.actor.getState() == Boxer.STATE_WALK_FORWARD && this.state == STATE_ROPES && (this.world.getPlayer().posX - this.actor.posX) * this.actor.getFacing() > 0 && !this.world.getPlayer().isVulnerable()) {
            this.world.facePlayerTwo();
            chooseNextState();
        }
        if (this.timer < 0 && !this.actor.isBusy() && this.state != STATE_ROPES) {
            chooseNextState();
        }
        // Returning to STATE_IDLE1 ends the rope run and picks a new state.
        if (this.state == STATE_ROPES && this.actor.getState() == Boxer.STATE_IDLE1) {
            chooseNextState();
        }
        if (this.pendingAction) {
            this.world.facePlayerTwo();
            if (this.state == STATE_RETREAT) {
                if (!this.actor.isBusy()) {
                    this.actor.setState(2);
                }
            } else if (this.state == STATE_RUN_UP) {
                if (!this.actor.isBusy()) {
                    this.actor.setState(2);
                }
            } else if (this.state == STATE_BLOCK) {
                this.world.opponentBlock();
            } else if (this.state == STATE_ROPES) {
                int opponentPos = this.world.getPlayer().posX;
                if (this.world.getPlayer().isVulnerable()) {
                    // On the ropes against a vulnerable player, the actor goes to state 1 when it
                    // is left of 16384 facing left with the player further left, or at or beyond
                    // 24576 facing right with the player further right; otherwise it goes to state
                    // 2.
                    if (this.actor.posX < 16384 && this.actor.facing < 0 && opponentPos - this.actor.posX < 0) {
                        if (!this.actor.isBusy()) {
                            this.actor.setState(1);
                        }
                    } else if (this.actor.posX >= 24576 && this.actor.facing > 0 && opponentPos - this.actor.posX > 0) {
                        if (!this.actor.isBusy()) {
                            this.actor.setState(1);
                        }
                    } else if (!this.actor.isBusy()) {
                        this.actor.setState(2);
                    }
                } else if (!this.actor.isBusy()) {
                    this.actor.setState(2);
                }
            } else if (this.state == STATE_RUSH) {
                this.world.opponentRush();
            } else if (!isInRange() && !this.actor.isBusy()) {
                this.actor.setState(1);
            }
            this.pendingAction = false;
        }
        // Rope runs end in one of three ways: leaving the band 4096..36864 in state 1 or 2
        // triggers a knock-out on the nearer side (left when posX <= 8192); holding state 35 past
        // GameSave.ropeHoldTime launches a charge if the player is within 16384; otherwise the
        // actor resets to state 0.
        if (this.state == STATE_ROPES) {
            if (this.actor.getState() == 2 || this.actor.getState() == 1) {
                if (isOutsideSafeRange()) {
                    if (this.actor.posX <= 8192) {
                        this.world.knockOutLeft(this.actor);
                    } else {
                        this.world.knockOutRight(this.actor);
                    }
                }
            } else if (this.actor.getState() == 35 && this.actor.getTimer() > GameSave.ropeHoldTime) {
                int opponentPos = this.world.getPlayer().posX;
                if (FixedMath.abs(this.actor.posX - opponentPos) < 16384) {
                    this.world.startCharge(1, opponentPos);
                    advanceQueue();
                    setWaiting();
                } else {
                    this.actor.setState(0);
                    advanceQueue();
                }
            }
        } else if (this.state == STATE_RUSH) {
            // The rush counts as finished as soon as the actor leaves state 3.
            if (this.actor.getState() != 3) {
                advanceQueue();
                setWaiting();
            }
        } else if (this.state == STATE_RETREAT) {
            if (this.actor.posX <= 4096 || this.actor.posX >= 36864) {
                advanceQueue();
                if (!this.actor.isBusy()) {
                    this.actor.setState(0);
                }
            }
        } else if (this.state == STATE_RUN_UP) {
            // In the run-up combo [RUN_UP, RUSH, KICK], getting more than 8192 away from the
            // player moves the queue on to RUSH.
            if (FixedMath.abs(this.actor.posX - this.world.getPlayer().posX) > 8192) {
                advanceQueue();
                if (!this.actor.isBusy()) {
                    this.actor.setState(0);
                }
            }
        } else if (isInRange() && isAttackState()) {
            switch (this.state) {
                case STATE_PIN:
                    this.world.startSpecialHold(this.actor, this.world.getPlayer());
                    break;
                case STATE_KICK:
                    this.world.opponentHeavyAttack();
                    break;
                case STATE_PUNCH:
                    this.world.opponentLightAttack();
                    break;
                case STATE_GRAB_THROW:
                    this.world.opponentGrab();
                    this.lastAction = STATE_GRAB_THROW;
                    break;
                case STATE_GRAB_SPECIAL:
                    this.world.opponentGrab();
                    this.lastAction = STATE_GRAB_SPECIAL;
                    break;
                case STATE_IDLE:
                case STATE_BLOCK:
                case STATE_ROPES:
                case STATE_RUSH:
                    break;
            }
            advanceQueue();
            setWaiting();
        }
    }

    private void setWaiting() {
        this.waiting = true;
    }

    /**
     * A GameSave.blockChance of 0 turns blocking off entirely. Decay is frameTicks / 50 per call,
     * so 100 ticks take off 2 and fewer than 50 ticks take off nothing.
     */
    private void updateBlockChance(int frameTicks) {
        if (GameSave.blockChance == 0) {
            return;
        }
        if (!this.actor.isBusy() && this.blockChance > GameSave.blockChance) {
            this.blockChance -= frameTicks / 50;
        }
        if (this.world.getPlayer().isCharging()) {
            this.playerStriking = true;
        }
        // Reacts on the falling edge of the player's charge: the moment it stops, a current block
        // either turns into a counter-decision when a 0-99 roll is below GameSave.counterChance,
        // or ends by advancing the queue.
        if (!this.world.getPlayer().isCharging() && this.playerStriking) {
            this.playerStriking = false;
            this.blockChance += 30;
            if (this.blockChance > GameSave.blockChanceMax) {
                this.blockChance = GameSave.blockChanceMax;
            }
            if (this.state == STATE_BLOCK) {
                int dice = BrewGame.nextIntBounded(100);
                if (GameSave.counterChance > dice) {
                    chooseNextState();
                } else {
                    advanceQueue();
                }
            }
        }
        // A block starts only during a player charge, within 12288 of the player, and not during a
        // rope run unless the actor is walking; it lasts 1000 ticks.
        if (this.world.getPlayer().isCharging() && this.state != STATE_BLOCK && (this.state != STATE_ROPES || this.actor.getState() == Boxer.STATE_WALK_FORWARD || this.actor.getState() == Boxer.STATE_WALK_BACK)) {
            if (FixedMath.abs(this.world.getPlayer().posX - this.actor.posX) < 12288 && this.roll < this.blockChance) {
                setState(STATE_BLOCK);
                this.timer = 1000;
            }
        }
    }

    /**
     * Draws a fresh 0-99 roll for each player attack; opponent 110 gets 100 against player state
     * 4, so a block then needs blockChance above 100, and opponent 112 gets 0 against player state
     * 3, so any positive blockChance blocks.
     */
    public void onPlayerAttack() {
        this.roll = BrewGame.nextIntBounded(100);
        if (GameSave.opponentId == 110 && this.world.getPlayer().getState() == 4) {
            this.roll = 100;
        }
        if (GameSave.opponentId == 112 && this.world.getPlayer().getState() == 3) {
            this.roll = 0;
        }
    }

    /**
     * Every state change restarts the timer at GameSave.actionTime and arms pendingAction. For
     * example, GRAB_THROW followed by GRAB_SPECIAL turns the second into PUNCH and clears
     * grabbedLast, so a third grab goes through.
     */
    private void setState(int queuedAction) {
        this.state = queuedAction;
        this.timer = GameSave.actionTime;
        this.pendingAction = true;
        // Two grabs in a row are replaced by a punch.
        if ((this.state == STATE_GRAB_THROW || this.state == STATE_GRAB_SPECIAL) && this.grabbedLast) {
            this.state = STATE_PUNCH;
            this.grabbedLast = false;
        } else if (this.state == STATE_GRAB_THROW || this.state == STATE_GRAB_SPECIAL) {
            this.grabbedLast = true;
        } else {
            this.grabbedLast = false;
        }
    }

    /**
     * Clears the combo queue before deciding, so a pin, single attack or retreat ends after one
     * step unless chooseAttack refills the queue.
     */
    private void chooseNextState() {
        this.queueIndex = 0;
        this.actionQueue[0] = -1;
        this.actionQueue[1] = -1;
        this.actionQueue[2] = -1;
        if (chooseIdleAction() == 1) {
            setState(STATE_PIN);
            return;
        }
        if (shouldStrike()) {
            chooseAttack();
        } else {
            setState(STATE_RETREAT);
        }
    }

    /**
     * Example: the punch combo runs slots 0, 1 and 2, and the next call moves queueIndex to 3,
     * which returns the actor to STATE_IDLE with the idle timer.
     */
    private void advanceQueue() {
        this.queueIndex++;
        if (this.queueIndex > 2 || this.actionQueue[this.queueIndex] == -1) {
            this.state = STATE_IDLE;
            this.timer = GameSave.idleTime;
        } else {
            setState(this.actionQueue[this.queueIndex]);
        }
    }

    /**
     * The attack chance depends on stamina bands: above 2048 (half of ONE) uses the high chance,
     * above 1024 the mid chance, and otherwise the low chance. A failed roll still strikes on a
     * coin flip when the actor's stamina exceeds the player's.
     */
    private boolean shouldStrike() {
        int dice = BrewGame.nextIntBounded(100);
        int threshold = 1;
        boolean decide = false;
        if (this.actor.stamina * 2 > 4096) {
            if (dice < GameSave.attackChanceHighStamina) {
                decide = true;
            }
        } else if (this.actor.stamina * 4 > 4096) {
            if (dice < GameSave.attackChanceMidStamina) {
                decide = true;
            }
        } else if (dice < GameSave.attackChanceLowStamina) {
            decide = true;
        }
        if (!decide && this.actor.stamina > this.world.getPlayer().stamina && BrewGame.nextIntBounded(2) == 0) {
            decide = true;
        }
        return decide;
    }

    /**
     * Weights come from the player's health band: above 2048, above 1024, or otherwise. Rope runs
     * need shouldCatchUp, the run-up needs isBehindTarget, and every strike or grab needs a
     * vulnerable player.
     */
    private void chooseAttack() {
        int health = this.world.getPlayer().health;
        int kickWeight = 0;
        int punchWeight = 0;
        int throwWeight = 0;
        int specialWeight = 0;
        int runUpWeight = 0;
        int punchesWeight = 0;
        int ropesWeight = 0;
        if (health > 2048) {
            kickWeight = GameSave.kickWeightHighHealth;
            punchWeight = GameSave.punchWeightHighHealth;
            throwWeight = GameSave.throwWeightHighHealth;
            specialWeight = GameSave.specialWeightHighHealth;
            runUpWeight = GameSave.rushWeightHighHealth;
            punchesWeight = GameSave.punchComboWeightHighHealth;
            ropesWeight = GameSave.ropeWeightHighHealth;
        } else if (health > 1024) {
            kickWeight = GameSave.kickWeightMidHealth;
            punchWeight = GameSave.punchWeightMidHealth;
            throwWeight = GameSave.throwWeightMidHealth;
            specialWeight = GameSave.specialWeightMidHealth;
            runUpWeight = GameSave.rushWeightMidHealth;
            punchesWeight = GameSave.punchComboWeightMidHealth;
            ropesWeight = GameSave.ropeWeightMidHealth;
        } else {
            kickWeight = GameSave.kickWeightLowHealth;
            punchWeight = GameSave.punchWeightLowHealth;
            throwWeight = GameSave.throwWeightLowHealth;
            specialWeight = GameSave.specialWeightLowHealth;
            runUpWeight = GameSave.rushWeightLowHealth;
            punchesWeight = GameSave.punchComboWeightLowHealth;
            ropesWeight = GameSave.ropeWeightLowHealth;
        }
        if (!shouldCatchUp()) {
            ropesWeight = 0;
        }
        if (!isBehindTarget()) {
            runUpWeight = 0;
        }
        if (!this.world.getPlayer().isVulnerable()) {
            kickWeight = 0;
        }
        if (!this.world.getPlayer().isVulnerable()) {
            punchWeight = 0;
            punchesWeight = 0;
        }
        if (!this.world.getPlayer().isVulnerable()) {
            throwWeight = 0;
            specialWeight = 0;
        }
        // Weighted random pick among the enabled actions.
        int totalWeight = kickWeight + punchWeight + throwWeight + specialWeight + runUpWeight + punchesWeight + ropesWeight;
        // Example: kick 10, punch 20 and the rest 0 give a total of 30; a roll of 15 minus 10
        // leaves 5, and 5 minus 20 goes negative, so PUNCH is chosen.
        int roll = BrewGame.nextIntBounded(totalWeight);
        if ((roll -= kickWeight) < 0) {
            setState(STATE_KICK);
        } else if ((roll -= punchWeight) < 0) {
            setState(STATE_PUNCH);
        } else if ((roll -= throwWeight) < 0) {
            setState(STATE_GRAB_THROW);
        } else if ((roll -= specialWeight) < 0) {
            setState(STATE_GRAB_SPECIAL);
        } else if ((roll -= runUpWeight) < 0) {
            this.actionQueue[0] = STATE_RUN_UP;
            this.actionQueue[1] = STATE_RUSH;
            this.actionQueue[2] = STATE_KICK;
            this.queueIndex = 0;
            setState(STATE_RUN_UP);
        } else if ((roll -= punchesWeight) < 0) {
            this.actionQueue[0] = STATE_PUNCH;
            this.actionQueue[1] = STATE_PUNCH;
            this.actionQueue[2] = STATE_PUNCH;
            this.queueIndex = 0;
            setState(STATE_PUNCH);
        } else if ((roll -= ropesWeight) < 0) {
            setState(STATE_ROPES);
        }
    }

    /**
     * Returns 1 only when the player is in state 8 and a 0-99 roll is below GameSave.pinChance;
     * every other case returns 2.
     */
    private int chooseIdleAction() {
        int stamina = this.world.getPlayer().stamina;
        int dice = BrewGame.nextIntBounded(100);
        if (this.world.getPlayer().getState() != 8) {
            return 2;
        }
        if (dice < GameSave.pinChance) {
            return 1;
        }
        return 2;
    }

    /**
     * A player who is not upright always justifies a rope run and a cornered one never does;
     * otherwise a run needs the two fighters to be more than 8192 apart.
     */
    private boolean shouldCatchUp() {
        int opponentPos = this.world.getPlayer().posX;
        int selfPos = this.actor.posX;
        if (!this.world.getPlayer().isUpright()) {
            return true;
        }
        if (this.world.getPlayer().isInCorner()) {
            return false;
        }
        if (selfPos > opponentPos && selfPos - opponentPos > 8192) {
            return true;
        }
        if (selfPos < opponentPos && opponentPos - selfPos > 8192) {
            return true;
        }
        return false;
    }

    /**
     * The safe band is strictly between 4096 and 36864, so either edge value counts as outside.
     */
    private boolean isOutsideSafeRange() {
        int pos = this.actor.posX;
        if (pos > 4096 && pos < 36864) {
            return false;
        }
        return true;
    }

    /**
     * True when the actor is right of the player but left of 28672, or left of the player but
     * right of 12288; equal positions give false.
     */
    private boolean isBehindTarget() {
        int opponentPos = this.world.getPlayer().posX;
        int selfPos = this.actor.posX;
        if (selfPos > opponentPos && selfPos < 28672) {
            return true;
        }
        if (selfPos < opponentPos && selfPos > 12288) {
            return true;
        }
        return false;
    }

    /**
     * A pin needs the player strictly within 4096; every other state uses 5096.
     */
    private boolean isInRange() {
        int opponentPos = this.world.getPlayer().posX;
        int distance = 5096;
        if (this.state == STATE_PIN) {
            distance = 4096;
        }
        if (FixedMath.abs(opponentPos - this.actor.posX) < distance) {
            return true;
        }
        return false;
    }

    private boolean isAttackState() {
        switch (this.state) {
            case STATE_PIN:
            case STATE_KICK:
            case STATE_PUNCH:
            case STATE_GRAB_THROW:
            case STATE_GRAB_SPECIAL:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns STATE_GRAB_THROW or STATE_GRAB_SPECIAL for the last grab fired, or STATE_IDLE if no
     * grab has been fired since construction.
     */
    public int getLastAction() {
        return this.lastAction;
    }

    /**
     * After this, update returns at once until attach supplies a new actor.
     */
    public void release() {
        this.actor = null;
        this.world = null;
    }
}

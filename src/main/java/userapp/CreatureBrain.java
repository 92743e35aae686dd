package userapp;

/** Decision logic for a computer-controlled fighter. */
final class CreatureBrain {
    int state;
    BattleScreen world;
    Boxer actor;
    int frameCount;
    int timer;
    boolean pendingAction;
    int lastAction;
    int roll;
    boolean alternate;
    int aggression;
    boolean targetVisible;
    boolean waiting;
    int[] actionQueue;
    int queueIndex;
    public static final int STATE_WAIT = 0;
    public static final int STATE_ATTACK_1 = 1;
    public static final int STATE_ATTACK_2 = 2;
    public static final int STATE_ATTACK_3 = 3;
    public static final int STATE_ATTACK_4 = 4;
    public static final int STATE_ATTACK_5 = 5;
    public static final int STATE_IDLE = 6;
    public static final int STATE_FLEE = 7;
    public static final int STATE_GUARD = 8;
    public static final int STATE_SPECIAL = 9;
    public static final int STATE_RETREAT = 10;

    public CreatureBrain() {
        this.state = 6;
        this.frameCount = 0;
        this.timer = GameSave.scoreLimit;
        this.pendingAction = false;
        this.lastAction = 6;
        this.roll = 0;
        this.alternate = false;
        this.aggression = 0;
        this.targetVisible = false;
        this.waiting = false;
        this.queueIndex = 0;
    }

    public void attach(Boxer actor, BattleScreen world) {
        this.actor = actor;
        this.world = world;
        this.frameCount = 0;
        this.state = 6;
        this.timer = GameSave.scoreLimit;
        this.aggression = GameSave.ropeCount;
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
        this.timer -= frameTicks;
        if (this.waiting) {
            if (this.actor.getState() != 0) {
                return;
            }
            this.waiting = false;
        }
        updateAggression(frameTicks);
        if (this.actor.getState() == 1 && this.state != 8 && (this.world.getPlayer().posX - this.actor.posX) * this.actor.getFacing() < 0) {
            this.world.facePlayerTwo();
            chooseNextState();
        }
        if (this.actor.getState() == 1 && this.state == 8 && (this.world.getPlayer().posX - this.actor.posX) * this.actor.getFacing() > 0 && !this.world.getPlayer().isVulnerable()) {
            this.world.facePlayerTwo();
            chooseNextState();
        }
        if (this.timer < 0 && !this.actor.isBusy() && this.state != 8) {
            chooseNextState();
        }
        if (this.state == 8 && this.actor.getState() == 0) {
            chooseNextState();
        }
        if (this.pendingAction) {
            this.world.facePlayerTwo();
            if (this.state == 0) {
                if (!this.actor.isBusy()) {
                    this.actor.setState(2);
                }
            } else if (this.state == 10) {
                if (!this.actor.isBusy()) {
                    this.actor.setState(2);
                }
            } else if (this.state == 7) {
                this.world.opponentBlock();
            } else if (this.state == 8) {
                int opponentPos = this.world.getPlayer().posX;
                if (this.world.getPlayer().isVulnerable()) {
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
            } else if (this.state == 9) {
                this.world.opponentRush();
            } else if (!isInRange() && !this.actor.isBusy()) {
                this.actor.setState(1);
            }
            this.pendingAction = false;
        }
        if (this.state == 8) {
            if (this.actor.getState() == 2 || this.actor.getState() == 1) {
                if (isOutsideSafeRange()) {
                    if (this.actor.posX <= 8192) {
                        this.world.knockOutLeft(this.actor);
                    } else {
                        this.world.knockOutRight(this.actor);
                    }
                }
            } else if (this.actor.getState() == 35 && this.actor.getTimer() > GameSave.scoreStep) {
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
        } else if (this.state == 9) {
            if (this.actor.getState() != 3) {
                advanceQueue();
                setWaiting();
            }
        } else if (this.state == 0) {
            if (this.actor.posX <= 4096 || this.actor.posX >= 36864) {
                advanceQueue();
                if (!this.actor.isBusy()) {
                    this.actor.setState(0);
                }
            }
        } else if (this.state == 10) {
            if (FixedMath.abs(this.actor.posX - this.world.getPlayer().posX) > 8192) {
                advanceQueue();
                if (!this.actor.isBusy()) {
                    this.actor.setState(0);
                }
            }
        } else if (isInRange() && isAttackState()) {
            switch (this.state) {
                case 1:
                    this.world.startSpecialHold(this.actor, this.world.getPlayer());
                    break;
                case 2:
                    this.world.opponentHeavyAttack();
                    break;
                case 3:
                    this.world.opponentLightAttack();
                    break;
                case 4:
                    this.world.opponentGrab();
                    this.lastAction = 4;
                    break;
                case 5:
                    this.world.opponentGrab();
                    this.lastAction = 5;
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                    break;
            }
            advanceQueue();
            setWaiting();
        }
    }

    private void setWaiting() {
        this.waiting = true;
    }

    private void updateAggression(int frameTicks) {
        if (GameSave.ropeCount == 0) {
            return;
        }
        if (!this.actor.isBusy() && this.aggression > GameSave.ropeCount) {
            this.aggression -= frameTicks / 50;
        }
        if (this.world.getPlayer().isCharging()) {
            this.targetVisible = true;
        }
        if (!this.world.getPlayer().isCharging() && this.targetVisible) {
            this.targetVisible = false;
            this.aggression += 30;
            if (this.aggression > GameSave.ropeLength) {
                this.aggression = GameSave.ropeLength;
            }
            if (this.state == 7) {
                int dice = BrewGame.nextIntBounded(100);
                if (GameSave.ropeSpeed > dice) {
                    chooseNextState();
                } else {
                    advanceQueue();
                }
            }
        }
        if (this.world.getPlayer().isCharging() && this.state != 7 && (this.state != 8 || this.actor.getState() == 1 || this.actor.getState() == 2)) {
            if (FixedMath.abs(this.world.getPlayer().posX - this.actor.posX) < 12288 && this.roll < this.aggression) {
                setState(7);
                this.timer = 1000;
            }
        }
    }

    public void onPlayerAttack() {
        this.roll = BrewGame.nextIntBounded(100);
        if (GameSave.lastSlot == 110 && this.world.getPlayer().getState() == 4) {
            this.roll = 100;
        }
        if (GameSave.lastSlot == 112 && this.world.getPlayer().getState() == 3) {
            this.roll = 0;
        }
    }

    private void setState(int queuedAction) {
        this.state = queuedAction;
        this.timer = GameSave.maxScore;
        this.pendingAction = true;
        // Two dashes in a row are replaced by a plain attack.
        if ((this.state == 4 || this.state == 5) && this.alternate) {
            this.state = 3;
            this.alternate = false;
        } else if (this.state == 4 || this.state == 5) {
            this.alternate = true;
        } else {
            this.alternate = false;
        }
    }

    private void chooseNextState() {
        this.queueIndex = 0;
        this.actionQueue[0] = -1;
        this.actionQueue[1] = -1;
        this.actionQueue[2] = -1;
        if (chooseIdleAction() == 1) {
            setState(1);
            return;
        }
        if (shouldStrike()) {
            chooseAttack();
        } else {
            setState(0);
        }
    }

    private void advanceQueue() {
        this.queueIndex++;
        if (this.queueIndex > 2 || this.actionQueue[this.queueIndex] == -1) {
            this.state = 6;
            this.timer = GameSave.scoreLimit;
        } else {
            setState(this.actionQueue[this.queueIndex]);
        }
    }

    private boolean shouldStrike() {
        int dice = BrewGame.nextIntBounded(100);
        int threshold = 1;
        boolean decide = false;
        if (this.actor.stamina * 2 > 4096) {
            if (dice < GameSave.sfxVolume) {
                decide = true;
            }
        } else if (this.actor.stamina * 4 > 4096) {
            if (dice < GameSave.musicVolume) {
                decide = true;
            }
        } else if (dice < GameSave.startLives) {
            decide = true;
        }
        if (!decide && this.actor.stamina > this.world.getPlayer().stamina && BrewGame.nextIntBounded(2) == 0) {
            decide = true;
        }
        return decide;
    }

    private void chooseAttack() {
        int health = this.world.getPlayer().health;
        int strikeOne = 0;
        int strikeTwo = 0;
        int kickOne = 0;
        int kickTwo = 0;
        int dashOne = 0;
        int dashTwo = 0;
        int guardChance = 0;
        if (health > 2048) {
            strikeOne = GameSave.playerSpeed;
            strikeTwo = GameSave.playerJump;
            kickOne = GameSave.bestScore;
            kickTwo = GameSave.coinCount;
            dashOne = GameSave.enemyCount;
            dashTwo = GameSave.stageIndex;
            guardChance = GameSave.enemySpeed;
        } else if (health > 1024) {
            strikeOne = GameSave.spawnDelay;
            strikeTwo = GameSave.bonusCount;
            kickOne = GameSave.goalX;
            kickTwo = GameSave.hazardCount;
            dashOne = GameSave.hazardSpeed;
            dashTwo = GameSave.platformCount;
            guardChance = GameSave.platformSpeed;
        } else {
            strikeOne = GameSave.powerupCount;
            strikeTwo = GameSave.powerupTimer;
            kickOne = GameSave.trapCount;
            kickTwo = GameSave.trapTimer;
            dashOne = GameSave.cameraShake;
            dashTwo = GameSave.lifeBonus;
            guardChance = GameSave.timeBonus;
        }
        if (!shouldCatchUp()) {
            guardChance = 0;
        }
        if (!isBehindTarget()) {
            dashOne = 0;
        }
        if (!this.world.getPlayer().isVulnerable()) {
            strikeOne = 0;
        }
        if (!this.world.getPlayer().isVulnerable()) {
            strikeTwo = 0;
            dashTwo = 0;
        }
        if (!this.world.getPlayer().isVulnerable()) {
            kickOne = 0;
            kickTwo = 0;
        }
        // Weighted random pick among the enabled actions.
        int totalWeight = strikeOne + strikeTwo + kickOne + kickTwo + dashOne + dashTwo + guardChance;
        int roll = BrewGame.nextIntBounded(totalWeight);
        if ((roll -= strikeOne) < 0) {
            setState(2);
        } else if ((roll -= strikeTwo) < 0) {
            setState(3);
        } else if ((roll -= kickOne) < 0) {
            setState(4);
        } else if ((roll -= kickTwo) < 0) {
            setState(5);
        } else if ((roll -= dashOne) < 0) {
            this.actionQueue[0] = 10;
            this.actionQueue[1] = 9;
            this.actionQueue[2] = 2;
            this.queueIndex = 0;
            setState(10);
        } else if ((roll -= dashTwo) < 0) {
            this.actionQueue[0] = 3;
            this.actionQueue[1] = 3;
            this.actionQueue[2] = 3;
            this.queueIndex = 0;
            setState(3);
        } else if ((roll -= guardChance) < 0) {
            setState(8);
        }
    }

    private int chooseIdleAction() {
        int stamina = this.world.getPlayer().stamina;
        int dice = BrewGame.nextIntBounded(100);
        if (this.world.getPlayer().getState() != 8) {
            return 2;
        }
        if (dice < GameSave.levelTime) {
            return 1;
        }
        return 2;
    }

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

    private boolean isOutsideSafeRange() {
        int pos = this.actor.posX;
        if (pos > 4096 && pos < 36864) {
            return false;
        }
        return true;
    }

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

    private boolean isInRange() {
        int opponentPos = this.world.getPlayer().posX;
        int distance = 5096;
        if (this.state == 1) {
            distance = 4096;
        }
        if (FixedMath.abs(opponentPos - this.actor.posX) < distance) {
            return true;
        }
        return false;
    }

    private boolean isAttackState() {
        switch (this.state) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return true;
            default:
                return false;
        }
    }

    public int getLastAction() {
        return this.lastAction;
    }

    public void release() {
        this.actor = null;
        this.world = null;
    }
}

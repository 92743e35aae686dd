/*
 * Runs one fighting match between the player's Boxer and an opponent Boxer. Each frame, update(dt)
 * advances the clocks, camera and effects, the active GameState sub-screen, the opponent AI, both
 * fighters, hit resolution, arena bounds, pickups and pin timing; paint(g) then draws the arena,
 * fighters, HUD, floating labels and overlays in a fixed layering order. Input and sub-screens
 * call back into public methods such as playerLightAttack, performAction, onGrabResult and
 * setMinigameResult, which set fighter states and the shared pendingHit flag that resolveHits
 * consumes. In BrewGame.altMode, two timed scripts drive both fighters and player input is
 * ignored; otherwise an optional tutorial shows hints through the message box. init must run
 * before any other call, and release ends the object's usable life.
 */
package userapp;

import anim2d.Animation;
import vallevel.ImageCanvas;
import vallevel.SoundManager;
import vallevel.StringTable;

/**
 * Core fighting gameplay state controller
 */
class BattleScreen  {

    /**
     * Action codes numbered 0 to 9, exposed for other classes; the code here never compares
     * against them.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_PUNCH = 1;
    public static final int ACTION_KICK = 2;
    public static final int ACTION_BLOCK = 3;
    public static final int ACTION_JUMP = 4;
    public static final int ACTION_SPECIAL = 5;
    public static final int ACTION_THROW = 6;
    public static final int ACTION_DODGE = 7;
    public static final int ACTION_RUN = 8;
    public static final int ACTION_TAUNT = 9;

    // Tutorial step indices
    private static final int TIP_STAMINA = 0;
    private static final int TIP_HEALTH = 1;
    private static final int TIP_PUNCH = 2;
    private static final int PHASE_3 = 3;
    private static final int TIP_KICK = 4;
    private static final int TIP_GRAB = 5;
    private static final int TIP_CLASH = 6;
    private static final int TIP_MOVE_CHOICE = 7;
    private static final int TIP_BALANCE = 8;
    private static final int TIP_ROULETTE = 9;
    private static final int TIP_PIN = 10;
    private static final int PHASE_11 = 11;
    private static final int TIP_TOO_STRONG = 12;
    private static final int TIP_CLASH_RULES = 13;
    private static final int PHASE_14 = 14;
    private static final int DELAY_MS = 5000;

    // Distance thresholds (world fixed-point)
    public static final int PUNCH_REACH = 6000;
    /**
     * Reach limits are in the same 4096-per-unit world scale as posX. A heavy hit reaches about
     * 1.24 units and a light hit about 1.46 units. The grab and tutorial checks use about 1.49
     * units.
     */
    public static final int KICK_REACH = 5096;
    public static final int GRAB_REACH = 6096;
    /**
     * Timer value that parks both fighters in their current state, as used when a pin ends or a
     * long hold starts.
     */
    public static final int MAX_TIME = 100000;

    // Time unit in milliseconds
    public static final int ONE_SECOND = 1000;
    
    // Par times in seconds, by stage
    public static final int PACE_SLOW = 135;
    public static final int PACE_MEDIUM = 150;
    public static final int PACE_FAST = 165;
    public static final int PACE_MAX = 180;
    
    /**
     * Skill-point awards added in showResults: the base award for any win and the extra for ending
     * the fight at full health.
     */
    public static final int BONUS_BASE = 15;
    public static final int BONUS_BIG = 20;
    
    // Bonus awarding enabled
    public static boolean bonusEnabled = false;
    
    /**
     * Added to the win bonus as streak*5 points in showResults; resetRound sets it to zero.
     */
    private int streak = 0;

    // State list
    private GameState[] states;
    /**
     * Index into states of the sub-screen that receives update, render and key calls; change it
     * only through setState so onEnter runs.
     */
    private int stateIndex;

    // Track which tutorial triggers have fired
    private boolean[] triggered;
    
    // Cooldown timer for tutorial tips (elapsed time when next tip can show)
    private int tipCooldownUntil = 0;

    // Whether the tutorial hints are active
    private boolean tutorialMode = false;

    // References to frequently accessed components
    public Animation fighterAnimations;
    private Boxer fighterOne;
    private Boxer fighterTwo;
    private CreatureBrain opponentAi;
    private SplashView arena;
    private MessageBox messageBox;
    private MenuController menu;
    private Animation finishEffect;
    private Animation statusMarks;
    private Animation powerUpFlame;

    /**
     * Two separate effects. effectActive/effectTime drive the full-screen finisher animation, and
     * effectRunning/effectElapsed/effectDuration drive the bam, aaa or reversal sequence drawn at
     * effectX. Each one calls unfreeze when it expires.
     */
    private int effectTime = 0;
    private boolean effectActive = false;

    private boolean effectMirrored = false;
    private int effectX = 0;
    private int effectElapsed = 0;
    private int effectDuration = 0;
    private int effectSequence = 0;
    private int effectTextId = -1;
    private boolean effectRunning = false; 
    private int bamSequence = 0;
    private int aaaSequence = 0;
    private int reversalSequence = 0;

    /**
     * Holds four pickups as (kind, worldX) pairs: entry i*2 is PICKUP_NONE, PICKUP_HEALTH or
     * PICKUP_STAMINA, and entry i*2+1 is its world X.
     */
    private int[] pickupSlots;
    private static final int PICKUP_SLOTS = 4;
    private static final int PICKUP_NONE = 0;
    private static final int PICKUP_HEALTH = 1;
    private static final int PICKUP_STAMINA = 2;

    /**
     * Parallel ring of MAX_HITS floating labels. A slot is live while hitAge < HIT_LIFE, and its
     * text moves from (hitStartX, hitStartY) toward (hitEndX, hitEndY) as it ages.
     */
    private int[] hitHealth;
    private int[] hitStamina;
    private int[] hitAge;
    private int[] hitEndX;
    private int[] hitEndY;
    private int[] hitStartX;
    private int[] hitStartY;
    private static final int MAX_HITS = 10;
    private static final int HIT_LIFE = 1000;

    private StringBuffer scratchText;

    // Flag when gameplay is frozen (e.g., overlay active)
    private boolean paused = false;
    // Time the special hold has lasted
    private int pinTimer = 0;
    // Set when player triggers a type of KO
    private boolean playerWon = false;
    // Hit is queued and waiting to connect
    private boolean pendingHit = false;
    // Gameplay clock
    private int elapsedTime = 0;
    // Time spent in the round
    private int roundTime = 0;
    /**
     * Direction keys currently held. update reapplies them when the player falls back to state 0,
     * so holding a key resumes walking after an attack. setState and the knockouts clear them.
     */
    boolean leftHeld = false;
    boolean rightHeld = false;
    // Input blocked during tips
    public boolean inputLocked = false;

    // Layout measurement for floating labels
    private int choiceWidth = 0;

    // World coordinate constants
    public static final int WORLD_WIDTH = 40960;
    /**
     * One world unit is 4096 fixed-point steps, and the arena is 10 units wide. Fighters are kept
     * between UNIT and WORLD_WIDTH-UNIT, and the knockdown positions mirror each other: 2000 and
     * 40960-2000.
     */
    public static final int UNIT = 4096;
    public static final int NEAR_KNOCKDOWN_X = 2000;
    public static final int FAR_KNOCKDOWN_X = 38960;
    public static final int MAX_GAP = 12288;
    public static final int FULL_UNIT = 4096;
    // Camera left edge in world units
    int cameraX = 8192;
    // Current crop offset into backdrop
    int cameraOffset = 0;
    /**
     * How long a bar shows its old value after a change. dealDamage sets the blink/flash deadlines
     * to elapsedTime + HOLD_MS, and paintHud alternates old and new values every 200 ms until
     * then.
     */
    private static final int HOLD_MS = 2000;
    private static final int BLINK_MS = 200;
    /**
     * Old bar values and their deadlines, compared with elapsedTime. A deadline at or before
     * elapsedTime turns the blink off.
     */
    private int fighterOneOldHealth = 0;
    private long fighterOneBlinkUntil = 0;
    private int fighterTwoOldHealth = 0;
    private long fighterTwoBlinkUntil = 0;
    private int fighterOneOldStamina = 0;
    private long fighterOneFlashUntil = 0;
    private int fighterTwoOldStamina = 0;
    private long fighterTwoFlashUntil = 0;
    /**
     * Player name drawn on the HUD. init shortens it when it is too wide.
     */
    private String playerName =null;
    
    private static final int SCRIPT_OP_0  = 0;
    private static final int SCRIPT_OP_1  = 1;
    private static final int SCRIPT_OP_2  = 2;
    private static final int SCRIPT_OP_3  = 3;
    private static final int SCRIPT_OP_4  = 4;
    private static final int SCRIPT_OP_5  = 5;
    private static final int SCRIPT_OP_6  = 6;
    private static final int SCRIPT_OP_7  = 7;
    private static final int SCRIPT_OP_8  = 8;
    private static final int SCRIPT_OP_9  = 9;
    private static final int SCRIPT_OP_10  = 10;
    private static final int SCRIPT_OP_11  = 11;
    private static final int SCRIPT_OP_12  = 12;
    private static final int SCRIPT_OP_13 = 13;
    private static final int SCRIPT_OP_14 = 14;
    private static final int SCRIPT_OP_15 = 15;
    /**
     * Script arrays of (op, time-in-ms) pairs. runScript reads them with timelineIndex and
     * counterIndex, and the ops are the SCRIPT_OP_* values dispatched by runScriptCommand.
     */
    private int[] scriptTimeline;
    private int[] counterScript;
    private int timelineIndex = 0;
    private int counterIndex = 0;
    private int messageIndex = 0;
    /**
     * Initialize battle screen components and state
     */
    public void init() {
    	
	// Settings are loaded first because the damage slots and thresholds read later in the fight
	// come from SettingsStore2.
	SettingsStore2.loadFromStorage();
	
	playerWon = false;
	    	
        // States array layout: 0 fight, 1 grab timing game, 3 selection, 4 clinch game, 5 and 6
        // carrot choices, 7 intro scene, 8 help/intro text. Slot 2 is never assigned, and release
        // skips null slots.
        states = new GameState[9];
        states[0] = new MenuScreen();
        states[0].init(this);

        states[1] = new GameScreen();
        states[1].init(this);


        SelectionScreen selection = new SelectionScreen();
        states[3] = selection;
        selection.enter(this, new int[]{0,1});

        states[4] = new ClinchMinigame();
        states[4].init(this);

        CarrotChoiceScreen carrotChoiceOne = new CarrotChoiceScreen();
        states[5] = carrotChoiceOne;
        carrotChoiceOne.setup(this, false);

        CarrotChoiceScreen carrotChoiceTwo = new CarrotChoiceScreen();
        states[6] = carrotChoiceTwo;
        carrotChoiceTwo.setup(this, true);

        states[7] = new IntroScene();
        states[7].init(this);
        // Sets the index directly without calling onEnter. The first real state entry happens
        // through setState(8) below, or never in altMode.
        stateIndex = 0;

        // Load the fighter animations used by all visual elements
        fighterAnimations = BrewGame.getFighterAnimations();

        fighterOne = new Boxer();
        fighterOne.loadAnimations(fighterAnimations);

        // Sets training-based defence: each level removes 5% of 4096 from factors 1 and 2. For
        // example, level 2 gives 4096 - 2*4096*5/100 = 4096 - 409 = 3687. Factor 0 stays at the
        // neutral 4096.
        fighterOne.defenseFactors[0] = 4096;
        fighterOne.defenseFactors[1] = 4096-(UpgradeStore.trainingLevels[1])*4096*5/100;
        fighterOne.defenseFactors[2] = 4096-(UpgradeStore.trainingLevels[2])*4096*5/100;
        // The player's regeneration grows by one for every two training levels, while the
        // opponent's below grows by one per level.
        fighterOne.regenRate = UpgradeStore.trainingLevels[0]/2+1;
        fighterOne.posX = 8192;

        fighterOne.setOffset(2, 0);

        fighterTwo = new Boxer();
        fighterTwo.loadAnimations(fighterAnimations);
        fighterTwo.face(-1);
        fighterTwo.defenseFactors[0] = 4096;
        fighterTwo.defenseFactors[1] = 4096-(GameSave.trainingLevels[1])*4096*5/100;
        fighterTwo.defenseFactors[2] = 4096-(GameSave.trainingLevels[2])*4096*5/100;
        fighterTwo.regenRate = GameSave.trainingLevels[0]+1;
        fighterTwo.setOffset(3, GameSave.getSpriteSetShift());

        opponentAi = new CreatureBrain();
        opponentAi.attach(fighterTwo, this);

        arena = new SplashView();
        arena.init();


            // Opponent 109 is the tutorial fight: hints turn on and the opponent's factor 0 is
            // raised from 4096 to 9000.
            if (GameSave.opponentId == 109) {
                tutorialMode = true;
            fighterTwo.defenseFactors[0] = 9000;
            }else{
                tutorialMode = false;
            }
            


        messageBox = new MessageBox();
        messageBox.load(GameSave.opponentId<115);

        menu = new MenuController();
        menu.init(this);

        HelpScreen helpScreen = new HelpScreen();
        states[8] = helpScreen;
        helpScreen.start(this, messageBox, fighterOne, GameSave.getIntroLineId(), false);

        // Loads each backdrop image with a garbage collection in between, which keeps the heap
        // small while large images load. The last image depends on GameSave.spriteSet.
        ImageCanvas.cacheImage(101, 2);
        BrewGame.collectGarbage();
        ImageCanvas.cacheImage(101, 3);
        BrewGame.collectGarbage();
        ImageCanvas.cacheImage(102, 2);
        ImageCanvas.cacheImage(102+GameSave.spriteSet, 3);


        finishEffect = new Animation(118,259);
        statusMarks = new Animation(36,28);
        powerUpFlame = new Animation(153,302);

        // Looks up sequence indices once so the effect methods can start them without string
        // lookups during play.
        bamSequence = fighterAnimations.findSequence("bam");
        reversalSequence = fighterAnimations.findSequence("reversal");
        aaaSequence = fighterAnimations.findSequence("aaa");
        effectSequence = bamSequence;

        // Eight ints, which is four (kind, x) pickup pairs.
        pickupSlots = new int[8];
        allocateHitLabels();

        // Reset UI timers
        fighterOneOldHealth = 0;
        fighterOneBlinkUntil = 0;
        fighterTwoOldHealth = 0;
        fighterTwoBlinkUntil = 0;
        fighterOneOldStamina = 0;
        fighterOneFlashUntil = 0;
        fighterTwoOldStamina = 0;
        fighterTwoFlashUntil = 0;

        // Width of the choice label, measured once. labelScreenX uses it to place the selection
        // and carrot screens beside the fighters.
        choiceWidth = ImageCanvas.stringWidth(1, StringTable.getString(50));

        roundTime = 0;
        elapsedTime = 0;

        // One flag per tutorial index 0 to 13. Index 13, the rules menu, starts as already shown,
        // so the menu opens only after armTutorialMenu clears it.
        triggered = new boolean[14];
        triggered[13] = true;
        
        tipCooldownUntil = 0;

        inputLocked = false;

        // In altMode the fight is a scripted demo: scriptTimeline drives the player and
        // counterScript drives the opponent, each with times in ms of elapsedTime. Otherwise play
        // starts in state 8, the help/intro text screen.
        if (BrewGame.altMode) {
            scriptTimeline = new int[]{SCRIPT_OP_12, 200, SCRIPT_OP_13, 300, SCRIPT_OP_12, 6000, SCRIPT_OP_0, 11000,
                                    SCRIPT_OP_1, 11800, SCRIPT_OP_2, 13900, SCRIPT_OP_12, 14000, SCRIPT_OP_4, 14500,
                                        SCRIPT_OP_3, 15300, SCRIPT_OP_9, 18000, SCRIPT_OP_12, 18100, SCRIPT_OP_0, 20000,
                                    SCRIPT_OP_1, 20300, SCRIPT_OP_4, 20600, SCRIPT_OP_5, 22000, SCRIPT_OP_11, 24000,
                                    SCRIPT_OP_4, 24600, SCRIPT_OP_6, 26000, SCRIPT_OP_4, 29000,
                                    SCRIPT_OP_3, 30000, SCRIPT_OP_12, 31000, SCRIPT_OP_10, 31500, SCRIPT_OP_11, 33300, SCRIPT_OP_0, 34000,
                                        SCRIPT_OP_1, 34500, SCRIPT_OP_3, 35000, SCRIPT_OP_5, 36700, SCRIPT_OP_11, 38700, SCRIPT_OP_7, 40000, SCRIPT_OP_12, 39900, SCRIPT_OP_14, 41000, SCRIPT_OP_15, 47000};
            counterScript = new int[]{SCRIPT_OP_0, 11000,
                                    SCRIPT_OP_1, 11800, SCRIPT_OP_4, 11900,
                                    SCRIPT_OP_3, 13600, SCRIPT_OP_8, 16200, SCRIPT_OP_11,
                                    25000, SCRIPT_OP_11, 35400};
      } else {
            setState(8);
      }

        scratchText = new StringBuffer(10);
        
        playerName = UpgradeStore.profileName;
        // If the name is wider than half the value BrewGame.getHeight() returns, it is cut by two
        // characters and "..." is added. The cut is done once and not repeated until the name
        // fits.
        if (ImageCanvas.stringWidth(2, playerName)*2>BrewGame.getHeight()){
        	String localStr = playerName.substring(0,playerName.length()-2);
        	playerName = new StringBuffer().append(localStr).append("...").toString();
        }

        BrewGame.collectGarbage();
    }

    /**
     * Allocate storage for hit effects & floating numbers
     */
    private void allocateHitLabels() {
        // All label slots start at HIT_LIFE, meaning expired, so paintEffects draws nothing until
        // addHitLabel fills one.
        hitHealth = new int[MAX_HITS];
        hitStamina = new int[MAX_HITS];
        hitAge = new int[MAX_HITS];
        hitEndX = new int[MAX_HITS];
        hitEndY = new int[MAX_HITS];
        hitStartX = new int[MAX_HITS];
        hitStartY = new int[MAX_HITS];
        for (int i = 0; i < MAX_HITS; i++) {
            hitAge[i] = HIT_LIFE;
        }

        effectActive = false;
        effectRunning = false;
    }

    /**
     * Reset battle state before new round
     */
    public void resetRound() {
        // Restores both fighters and the pin timer for a new round. Boxer.reset runs before the
        // facing and position are set here, so those values win.
        fighterOne.reset();
        fighterTwo.reset();
        fighterTwo.face(-1);
        fighterOne.posX = 8192;
        pinTimer = 0;

        paused = false;
        elapsedTime = 0;

        messageBox.hide();

        // Reapplies the opponent's training defence. This also removes the tutorial's raised
        // factor 0 that init sets for opponent 109.
        fighterTwo.defenseFactors[0] = 4096;
        fighterTwo.defenseFactors[1] = 4096-(GameSave.trainingLevels[1])*4096*5/100;
        fighterTwo.defenseFactors[2] = 4096-(GameSave.trainingLevels[2])*4096*5/100;

        streak = 0;
    }

    /**
     * Release battle resources
     */
    public void release() {
        // Releases sub-states, fighters, AI, views and images, and nulls the references. After
        // this, update or paint would fail until init runs again.
        for (int i = 0; i < 9; i++) {
            if (states[i] != null) {
                states[i].release();
                states[i] = null;
            }
        }
        states = null;

        opponentAi.release();
        opponentAi = null;

        fighterOne.release();
        fighterOne = null;

        fighterTwo.release();
        fighterTwo = null;

        fighterAnimations = null;
        unloadBackgrounds();

        arena.release();
        arena = null;

        messageBox.release();
        messageBox = null;

        menu.reset();
        menu = null;

        finishEffect = null;
        ImageCanvas.unloadImage(259);
        statusMarks = null;
        ImageCanvas.unloadImage(28);
        powerUpFlame = null;
        ImageCanvas.unloadImage(302);

        ImageCanvas.unloadImage(16);
        ImageCanvas.unloadImage(19);
        ImageCanvas.unloadImage(20);
        ImageCanvas.unloadImage(258);

        ImageCanvas.unloadImage(14);
        ImageCanvas.unloadImage(15);

        pickupSlots = null;
        hitHealth = null;
        hitStamina = null;
        hitAge = null;
        hitEndX = null;
        hitEndY = null;
        hitStartX = null;
        hitStartY = null;
    }

    /**
     * Release backdrop layers used for current arena
     */
    private void unloadBackgrounds() {
            ImageCanvas.unloadImage(107);
            ImageCanvas.unloadImage(101);
            ImageCanvas.unloadImage(102);
            ImageCanvas.unloadImage(103);
            ImageCanvas.unloadImage(104);
            ImageCanvas.unloadImage(105);
            ImageCanvas.unloadImage(106);
    }

    // Build results view and show panel
    private void showResults() {
        // Result array read by the menu: [0] base bonus, [1] time bonus, [2] full-health bonus,
        // [3] streak bonus, [4] round time in ms, [5] 1 for a win and 0 for a loss. Skill points,
        // baseLevel and saving change only on a win with bonusEnabled.
        int[] info = new int[6];
        info[4] = roundTime;

        if (playerWon) { // Victory
            info[5] = 1;
            if(bonusEnabled){
            info[0]=BONUS_BASE; 
            info[3]=streak*5;
            UpgradeStore.skillPoints += BONUS_BASE + streak*5;

            // Par in seconds rises with opponentId: up to 115 gives 135, 116 to 121 gives 150, 122
            // to 127 gives 165, and above 127 gives 180.
            int par = PACE_SLOW;
            if (GameSave.opponentId > 127)
                par = PACE_MAX;
            else if (GameSave.opponentId > 121)
                par = PACE_FAST;
            else if (GameSave.opponentId > 115)
                par = PACE_MEDIUM;

            // Points for finishing under par. For example, roundTime 100000 ms is 100 s, and
            // against a par of 150 it gives 50 points. Zero or negative results award nothing.
            int timeBonus = par - roundTime / 1000;
            if (timeBonus > 0) {
                UpgradeStore.skillPoints += timeBonus;
                info[1] = timeBonus;
            }

            // Health is fixed-point with 4096 as full, so this bonus applies only when the player
            // ends at full health.
            if (fighterOne.health > 4095) {
                UpgradeStore.skillPoints += BONUS_BIG;
                info[2] = BONUS_BIG;
            }

            UpgradeStore.baseLevel++;
            UpgradeStore.saveState();
            }
            
	        SoundManager.playThrottled(17, false);

        } else { // Defeat
            info[5] = 0;
	        SoundManager.playThrottled(18, false);
        }

        menu.setStats(info);
        menu.open(6,-1);
    }

    /**
     * Render battle screen
     */
    public void paint(ImageCanvas g) {
        int posB = worldToScreen(fighterTwo.posX);
        int posA = worldToScreen(fighterOne.posX);
        arena.draw(g, cameraOffset);
        
        paintPickups(g);

        // While a reversal effect shows its text, both fighters are hidden. When only the opponent
        // is in the foreground, the player is drawn first so the opponent covers them; otherwise
        // the player is drawn on top.
        if (!effectRunning || effectSequence!= reversalSequence || effectTextId<0) {
            if (fighterTwo.isForeground() && !fighterOne.isForeground()) {
                fighterOne.draw(g, posA, 222);
                fighterTwo.draw(g, posB, 222);
            } else {
                fighterTwo.draw(g, posB, 222);
                fighterOne.draw(g, posA, 222);
            }
        }
        // Status marks above the fighters: mark 0 when the player is ready and not powered up,
        // mark 1 when powered up, and mark 2 when ready with stamina under half (2048 of 4096).
        if (fighterOne.isReady() && !fighterOne.isPoweredUp()) {
            statusMarks.draw(g, 0, elapsedTime, posA, 222, 0);
        }

        if (fighterOne.isPoweredUp()) {
            statusMarks.draw(g, 1, elapsedTime, posA, 222, 0);
        }
        if (fighterTwo.isPoweredUp()) {
            statusMarks.draw(g, 1, elapsedTime, posB, 222, 0);
        }

        if (fighterOne.stamina < 2048 && fighterOne.isReady()) {
            statusMarks.draw(g, 2, elapsedTime, posA, 222, 0);
        }
        if (fighterTwo.stamina < 2048 && fighterTwo.isReady()) {
            statusMarks.draw(g, 2, elapsedTime, posB, 222, 0);
        }

        // Layering order: state content over the fighters, front arena layer, HUD and labels,
        // state overlay, soft keys unless a menu is pending, message box, then the menu on top.
        states[stateIndex].render(g);

        arena.drawFront(g, cameraOffset);

        paintHud(g);
        paintEffects(g);

        states[stateIndex].renderOverlay(g);
        if (!menu.isPending())
            paintSoftKeys(g);
        messageBox.draw(g);

        if (menu.isPending()) {
            menu.paint(g);
        }

    }

    private void paintSoftKeys(ImageCanvas g)
    {
        if (!BrewGame.altMode) {
        	 g.drawFrame(14, BrewGame.getHeight(), BrewGame.getWidth(), 40);
        	 if (fighterOne.powerUps>0)
        		 g.drawFrame(15, 0, BrewGame.getWidth(), 36);
        } else {
            g.setFont(2);
            g.drawString(StringTable.getString(53), 0, BrewGame.getWidth(), 36);
            g.drawString(StringTable.getString(197), BrewGame.getHeight(),  BrewGame.getWidth(), 40);
       }
    }

    /**
     * Draw health/stamina bars and player names
     */
    public void paintHud(ImageCanvas g)
    {
        // Bars scale a 0 to 4096 value to the bar frame's width plus one. For example, health 2048
        // with a 100-pixel frame gives 101*2048/4096 = 50 pixels.
        int barHalf = ImageCanvas.getFrameWidth(20) + 1;

        g.drawFrame(258, 0, 30, 20);
        g.drawFrameTransformed(258, BrewGame.getHeight() - 0, 30, 24, 2);

        int healthOne = barHalf * (fighterOne.health) / 4096;
        // The remaining blink time divided by 200 alternates even and odd, so the old value shows
        // during even 200 ms windows. For example, 2000 ms remaining gives 10 (old), 1900 gives 9
        // (new), and 1800 gives 8 (old).
        if (fighterOneBlinkUntil>elapsedTime &&  (fighterOneBlinkUntil-elapsedTime)/200 % 2 == 0) {
            healthOne = barHalf * (fighterOneOldHealth) / 4096;
        }
        if (healthOne>0) {
            g.setClip(4, 34, healthOne, 10);
            g.drawFrameTransformed(20, 4, 34, 20, 2);
        }

        int healthTwo = barHalf * (fighterTwo.health) / 4096;
        if (fighterTwoBlinkUntil>elapsedTime &&  (fighterTwoBlinkUntil-elapsedTime)/200 % 2 == 0) {
            healthTwo = barHalf * (fighterTwoOldHealth) / 4096;
        }

        // The opponent's bars grow leftward from the right edge, so the clip starts at the right
        // edge minus the filled width.
        g.setClip(BrewGame.getHeight() - 4 - healthTwo, 34, healthTwo, 10);
        g.drawFrame(20, BrewGame.getHeight() - 4, 34, 24);

        int staminaOne = barHalf * (fighterOne.stamina) / 4096;
        if (fighterOneFlashUntil>elapsedTime &&  (fighterOneFlashUntil-elapsedTime)/200 % 2 == 0) {
            staminaOne = barHalf * (fighterOneOldStamina) / 4096;
        }
        // The stamina bar is six tiles 15 pixels apart drawn under a clip, so only the filled
        // width shows.
        g.setClip(4, 9, staminaOne, ImageCanvas.getFrameHeight(16));
        for (int i=0; i<6; i+=1) {
            g.drawFrame(16, 4+i*15, 9, 20);
        }

        int staminaTwo = barHalf * (fighterTwo.stamina) / 4096;
        if (fighterTwoFlashUntil>elapsedTime &&  (fighterTwoFlashUntil-elapsedTime)/200 % 2 == 0) {
            staminaTwo = barHalf * (fighterTwoOldStamina) / 4096;
        }
        g.setClip(BrewGame.getHeight() - 4 - staminaTwo, 9, staminaTwo, ImageCanvas.getFrameHeight(16));
        for (int i=0; i<6; i+=1) {
            g.drawFrame(16, BrewGame.getHeight() - 4 - i*15, 9, 24);
        }

        // Resets the clip to the full screen before text is drawn, so the names and counters are
        // not cut by the last bar's clip.
        g.setClip(0, 0, BrewGame.getHeight(), BrewGame.getWidth());
        g.setFont(2);

        if (fighterOne.isPoweredUp()) {
            StringUtils.setHighlight(g, true);
        } else {
            StringUtils.setHighlight(g, false);
        }
        g.drawString(playerName, 0, 47, 20);
        
        if (!fighterTwo.isPoweredUp()) {
            StringUtils.setHighlight(g, false);
        } else {
            StringUtils.setHighlight(g, true);
        }
        
        g.drawString(GameSave.opponentName, BrewGame.getHeight() - 0, 47, 24);
        StringUtils.setHighlight(g, false);

        if (fighterOne.isPoweredUp()) {
            powerUpFlame.draw(g, 0, elapsedTime, 0, 30, 0);
        }
        if (fighterTwo.isPoweredUp()) {
            powerUpFlame.draw(g, 0, elapsedTime, BrewGame.getHeight()-0, 30, 4);
        }

        // Shows pin seconds rounded to the nearest whole second once the pin has lasted more than
        // 500 ms. For example, 1400 ms gives 1900/1000 = 1 and 1600 ms gives 2.
        if (pinTimer > 500) {
            g.setForegroundColor(0x00FF00);
            scratchText.setLength(0);
            scratchText.append((pinTimer + 500)/1000);
            g.drawStringBuffer(scratchText, BrewGame.getHeight()/2, BrewGame.getWidth()/2, 3);
        }

        // Shows a start message only between 100 and 1000 ms of round time while input is
        // unlocked. roundTime does not advance while locked or in state 8.
        if (roundTime<1000 && roundTime>100 && !inputLocked) {
            g.setFont(2);
            g.drawString(StringTable.getString(199), BrewGame.getHeight()/2, BrewGame.getWidth()/2,  3);
        }
    }

    /**
     * Render floating hit value labels
     */
    private void paintEffects(ImageCanvas g) {
        for (int i = 0; i < MAX_HITS; i++) {
            if (hitAge[i] >= HIT_LIFE) {
                continue;
            }
            scratchText.setLength(0);
            scratchText.append(hitStamina[i]);
            // Eases the label from its start to its end using age squared over HIT_LIFE squared.
            // For example, at age 500 the label is one quarter of the way there, and at 1000 it
            // has arrived.
            int cx = hitStartX[i] + (hitEndX[i] - hitStartX[i]) * hitAge[i] * hitAge[i] / (HIT_LIFE * HIT_LIFE);
            int cy = hitStartY[i] + (hitEndY[i] - hitStartY[i]) * hitAge[i] * hitAge[i] / (HIT_LIFE * HIT_LIFE);
            // The stamina value is drawn to the right of the centre and the health value 15 pixels
            // to the left; a zero value of either is skipped.
            int cx2 = cx - 15;
            cx = cx+5+ImageCanvas.measureStringBuffer(2, scratchText);
            if (FixedMath.abs(hitStamina[i]) > 0) {
                g.drawStringBuffer(scratchText, cx, cy,  10);
                g.drawFrame(16, cx, cy,   6);
            }
            if (FixedMath.abs(hitHealth[i]) > 0) {
                scratchText.setLength(0);
                scratchText.append(hitHealth[i]);
                g.drawStringBuffer(scratchText, cx2, cy,  10);
                g.drawFrame(19,  cx2, cy,   6);
            }
        }
        if (effectRunning) {
            int x = worldToScreen(effectX);
            fighterAnimations.draw(g, effectSequence, effectElapsed, x, 222, 0);
            if (effectTextId >= 0) {
                g.setFont(2);
                g.drawString(StringTable.getString(effectTextId), x, 120,  17);
            }
        }
        if (effectActive) {
            g.setForegroundColor(0x000000);
            // The finisher blacks out the whole screen, then plays its animation at the player,
            // mirrored when the attacker faced left.
            g.fillRect(0, 0, BrewGame.getHeight(), BrewGame.getWidth());
            int x = worldToScreen(fighterOne.posX);
            finishEffect.draw(g, 0, effectTime, x, 222,  (effectMirrored ? 4:0));
        }
    }

    /**
     * Render the pickups
     */
    private void paintPickups(ImageCanvas g) {
        for (int i = 0; i < PICKUP_SLOTS; i++) {
            // Only slots whose kind is health or stamina are drawn; PICKUP_NONE slots are skipped.
            if (pickupSlots[i * 2] == PICKUP_HEALTH) {
                int x = worldToScreen(pickupSlots[i * 2 + 1]);
                g.drawFrame(142, x, 222, 33);
            } else if (pickupSlots[i * 2] == PICKUP_STAMINA) {
                int x = worldToScreen(pickupSlots[i * 2 + 1]);
                g.drawFrame(128, x, 222, 33);
            }
        }
    }

    /**
     * Update battle logic by deltaTime
     */
    public void update(int dt)
    {
        // While a menu is open, only the menu ticks: elapsedTime, effects, fighters and timers all
        // stop.
        if (menu.isPending()) {
            menu.tick(dt);
            return;
        }
        elapsedTime += dt;
        messageBox.update(dt);

        updateCamera(dt);

        updateEffects(dt);
        
        // Scripted demo path: runs the scripts, moves both fighters, clamps bounds before hit
        // resolution, then handles pickups. The AI, sub-states, pin timing and tutorial are
        // skipped.
        if (BrewGame.altMode) {
            runScript();
            fighterOne.update(dt);
            fighterTwo.update(dt);
            enforceBounds();
            resolveHits(dt);
            collectPickups(dt);
            return;
        }

        states[stateIndex].onUpdate(dt);

        // Round time counts only outside the state 8 text screen and while no tutorial tip holds
        // input. It feeds the time bonus in showResults.
        if (stateIndex != 8 && !inputLocked) {
            roundTime += dt;
        }

        if (!paused) {

            // The AI acts only once the current state reports done and no tip holds input, so the
            // opponent waits during intro text and hints.
            if (states[stateIndex].isDone() && !inputLocked) {
                opponentAi.update(dt);
            }

            fighterOne.update(dt);

            // Held keys restart walking as soon as the player returns to idle state 0.
            if (fighterOne.getState() == 0 && leftHeld) {
                startMoveLeft();
            }
            if (fighterOne.getState() == 0 && rightHeld) {
                startMoveRight();
            }


            fighterTwo.update(dt);

            // Hits resolve before bounds here, which is the reverse of the scripted path above.
            resolveHits(dt);
            enforceBounds();

            collectPickups(dt);
            updateSpecialHold(dt);

        }
        if (tutorialMode)
            updateTutorial();
     }

    private void runScript() {
        // At most one entry per script fires per frame, and only after elapsedTime passes its
        // time. Entries run in list order, so an entry with an earlier time than the one before it
        // fires on the frame after that one.
        if (timelineIndex*2<scriptTimeline.length && elapsedTime>scriptTimeline[timelineIndex*2+1]){
            runScriptCommand(scriptTimeline[timelineIndex*2], fighterOne, fighterTwo);
            timelineIndex++;
        }
        if (counterIndex*2 <counterScript.length && elapsedTime>counterScript[counterIndex*2+1]){
            runScriptCommand(counterScript[counterIndex*2], fighterTwo, fighterOne);
            counterIndex++;
       }
    }
    /**
     * ally is the fighter the op acts on and enemy is the other fighter; the counter script passes
     * them swapped. Attack ops set pendingHit so resolveHits later checks contact exactly as for
     * live input.
     */
    private void runScriptCommand(int command, Boxer ally, Boxer enemy) {
        switch (command) {
            case SCRIPT_OP_0:{
                turnTowardOpponent(ally);
                ally.setState(1);
                break;
            }
            case SCRIPT_OP_1:{
                ally.setState(0);
                break;
            }
            case SCRIPT_OP_2:{
                ally.setState(17);
                break;
            }
            case SCRIPT_OP_3:{
                turnTowardOpponent(ally);
                ally.setState(4);
                pendingHit = true;
                break;
            }
            case SCRIPT_OP_4:{ 
                turnTowardOpponent(ally);
                ally.setState(5);
                pendingHit = true;
                break;
            }
            case SCRIPT_OP_5:{
                turnTowardOpponent(ally);
                
                turnTowardOpponent(enemy);
                applySpecialMove(ally,enemy, 1, 1);
                break;
            }
            case SCRIPT_OP_6: { 
                turnTowardOpponent(ally);
                
                turnTowardOpponent(enemy);
                applyThrowMove(ally, enemy, 0, 1);
                break;
            }
            case SCRIPT_OP_7:{
                turnTowardOpponent(ally);
                ally.setState(16);
                // Parks both fighters with a 100000 ms timer so the final hold lasts until later
                // ops.
                ally.setTimer(100000);
                enemy.setTimer(100000);
                break;
            }
            case SCRIPT_OP_8:{
                ally.setState(2);
                break;
            }
            case SCRIPT_OP_9:{
                ally.setState(3);
                pendingHit = true;
                break;
            }
            case SCRIPT_OP_10:{
                turnTowardOpponent(ally);
                
                turnTowardOpponent(enemy);
                applySpecialMove(ally,enemy, 0, 1);
                break;
            }
            case SCRIPT_OP_11:{
                turnTowardOpponent(ally);
                break;
            }
            case SCRIPT_OP_12:{
                // Each message op shows the next string in sequence, starting at id 344, because
                // messageIndex advances every time.
                messageBox.showText(StringTable.getString(344+messageIndex));
                messageIndex++;
                break;
    	    }
            case SCRIPT_OP_13:{
        		SoundManager.playThrottled(16, false);
            	
            	break;
            }
            case SCRIPT_OP_14:{
        		SoundManager.playThrottled(17, false);
            	
            	break;
            }
            case SCRIPT_OP_15:{
            	performAction(2);
            	
            	break;
            }
              default: break;
        }
    }

    /**
     * Check tutorial triggers and show hints
     * Shows the first pending hint whose condition is met
     */
    private void updateTutorial() {
        // Returns early while a tip's cooldown is running. Inside the loop, cooldown therefore
        // starts at or before elapsedTime, and the break below fires only when a case has just
        // acted.
        if (elapsedTime<tipCooldownUntil) return;

        // Distance between the fighters in world steps, used by the reach-based hints.
        int diff= FixedMath.abs(fighterOne.posX-fighterTwo.posX);

        for (int i = 0; i < triggered.length; i++) {

            if (!triggered[i]) {
                switch (i) {
                    case TIP_STAMINA: if (stateIndex==0){
                        messageBox.showText(StringTable.getString(221));
                        messageBox.setMaxTime(0);
                        triggered[i] = true;
                        // 2000*2500 = 5,000,000 ms, so the stamina flash and the cooldown last
                        // until the '5' key handler in keyReleased resets them to elapsedTime.
                        fighterOneFlashUntil =elapsedTime+HOLD_MS*2500;
                        fighterOneOldStamina=0;
                        tipCooldownUntil = elapsedTime+HOLD_MS*2500;
                        inputLocked = true;
                    } break;
                    
                    case TIP_HEALTH: if (stateIndex==0){
                        messageBox.showText(StringTable.getString(222));
                        messageBox.setMaxTime(0);
                        triggered[i] = true;
                        fighterOneBlinkUntil = elapsedTime+HOLD_MS*2500;
                        fighterOneOldHealth=0;
                        tipCooldownUntil = elapsedTime+HOLD_MS*2500;
                        inputLocked = true;
                    } break;
                      
                    // The punch, kick, grab and balance hints do not mark themselves. They repeat
                    // every DELAY_MS while their condition holds, until resolveLightHit,
                    // resolveHeavyHit, performAction or setMinigameResult sets their flag.
                    case TIP_PUNCH: if (stateIndex==0 && diff<PUNCH_REACH ) {
                        messageBox.showMessage(StringTable.getString(223), 5,false);
                        tipCooldownUntil = elapsedTime+DELAY_MS;
                    } break;
                    
                   
                    case TIP_KICK: if (stateIndex==0 && diff<KICK_REACH ) {
                        messageBox.showMessage(StringTable.getString(224),3,false);
                        tipCooldownUntil = elapsedTime+DELAY_MS;
                    } break;
                    
                    
                    // The grab hint waits for the kick hint, which is the flag set by a landed
                    // heavy hit, and the player must be within GRAB_REACH.
                    case TIP_GRAB: if (stateIndex==0 && diff<GRAB_REACH && triggered[TIP_KICK] ) {
                        messageBox.showMessage(StringTable.getString(225),1,false);
                        tipCooldownUntil = elapsedTime+DELAY_MS;
                    } break;


                    case TIP_CLASH: if (stateIndex==1 ) {
                        messageBox.showMessage(StringTable.getString(215), 5,true);
                        messageBox.setMaxTime(0);
                        inputLocked = true;
                        tipCooldownUntil = elapsedTime+DELAY_MS;
                        triggered[i] = true;
                    }  break;
                    
                                
                    case TIP_MOVE_CHOICE:  if (stateIndex==3 ){
                        messageBox.showText(StringTable.getString(227));
                        triggered[i] = true;
                    }  break;
                     
                    case TIP_BALANCE: if (stateIndex==4 ) {
                        messageBox.showMessage(StringTable.getString(216),6,true);
                        tipCooldownUntil = elapsedTime+DELAY_MS;
                    }  break;
                    
                    
                    case TIP_ROULETTE: if (stateIndex==5 || stateIndex==6 ) {
                        messageBox.showText(StringTable.getString(228));
                        triggered[i] = true;
                        tipCooldownUntil = elapsedTime+DELAY_MS;
                    }  break;
                    
                    // The pin hint fires in any state once the opponent is in state 8 within grab
                    // reach.
                    case TIP_PIN: if (diff<GRAB_REACH && fighterTwo.getState()==8) {
                        messageBox.showText(StringTable.getString(226));
                        triggered[i] = true;
                        tipCooldownUntil = elapsedTime+DELAY_MS;
                    }  break;
                    
               

                    // Opens the rules menu as soon as armTutorialMenu clears its flag; no other
                    // condition applies.
                    case TIP_CLASH_RULES: {
                        menu.open(4,0);
                        triggered[i] = true;
                    } break;
                }
                // Stops the scan after the first hint that fired, so at most one hint is shown per
                // frame. Indices with no case, such as 3, 11 and 12, fall through to the next
                // index.
                if (triggered[i] || tipCooldownUntil > elapsedTime) {
                    break;
                }
            }
       }

	   // Re-arms the grab hint whenever the opponent is tired (stamina below 500) but still
	   // healthy (health above 3000).
	   if (fighterTwo.stamina<500 &&  fighterTwo.health>3000) {
            triggered[5]=false;
       }
    }

    /**
     * Updates camera flashes, floating labels and running effects
     * @param dt Time delta in milliseconds
     */
    private void updateEffects(int dt) {
        // Adjust the chance of camera flashes depending on fighter's current state
        switch(fighterOne.getState()) {
            // Listed player states raise the arena's flash chance from 20 to 80.
            case 12:
            case 14:
            case 16:
            case 25:
            case 27:
            case 29:
            case 34:
            case 35:
            case 36:
            case 37:
            case 39:
            case 41:
            case 43:
            case 46:
                arena.setFlashChance(80);
                break;
            default:
                arena.setFlashChance(20);
                break;
        }

        if (!paused) {
            for(int i=0;i<MAX_HITS;i++) {
                if (hitAge[i]<HIT_LIFE) {
                    // Labels age at half speed for their first 500 units and then at full speed.
                    // At 500 units they have taken about 1000 ms and expire about 500 ms later,
                    // roughly 1.5 s in total.
                    if (hitAge[i]<500){
                        hitAge[i] +=dt/2;
                    } else{
                        hitAge[i] +=dt;
                    }
                }
            }
        }

        if (effectRunning) {
            effectElapsed+=dt;
            // When a bam, aaa or reversal sequence ends, its text is cleared and play resumes.
            if (effectElapsed>=effectDuration) {
                effectRunning=false;
                effectTextId=-1;
                unfreeze();
            }
        }

        if (effectActive) {
            effectTime+=dt;     
            // The finisher ends after its animation's duration and then resumes play; effectTime
            // is reset only while no finisher is active.
            if (effectTime>finishEffect.getDuration(0)) {
                effectActive=false;
		        unfreeze();
           }
       } else {
          effectTime=0;
       }
    }

    /**
     * Resolves hit detection when a fighter is performing damaging action
     * @param dt Time delta in milliseconds
     */
    private void resolveHits(int dt) {
        // pendingHit is one flag shared by both fighters. Each attack start sets it, and it is
        // cleared only when an attack resolves. While it stays set, each frame re-checks both
        // fighters' current states.
        if (!pendingHit) return;

        int timerOne = fighterOne.getTimer();
        int timerTwo = fighterTwo.getTimer();

        switch(fighterOne.getState()) {
            case 3: {
                // The player's rush connects within one unit unless the opponent is charging in
                // state 36. If both are rushing, it becomes a clash; otherwise the player's rush
                // is resolved.
                if (FixedMath.abs(fighterOne.posX-fighterTwo.posX) < UNIT && fighterTwo.getState()!= 36) {
                    if (fighterTwo.getState() ==  3) {
                        resolveClash(fighterOne, fighterTwo);
                    } else {
                        resolveRush(fighterOne, fighterTwo);
                    }
                }
                break;
            }
            case 4: {
                // Each attack state hits only after its wind-up: 800 ms for state 4, 500 ms for
                // state 5, 600 ms for the state 36 charge, and 500 ms for the state 49 grab.
                if (timerOne>800) {
                    resolveLightHit(fighterOne, fighterTwo);
                }
                break;
            }
            case 5: {
                if (timerOne>500) {
                    resolveHeavyHit(fighterOne, fighterTwo);
                }
                break;
            }
            case 36: {
               if (timerOne>600) {
                   resolveCharge(fighterOne, fighterTwo);
                }
               break;
            }
            case 49: {
                if (timerOne>500) {
                    performAction(0);
                }
                break;
             }
          default:
                break;
        }

        switch(fighterTwo.getState()) {
            case 3: {
                // The opponent's rush has no clash check here, because a mutual rush is handled in
                // the player's switch above.
                if (FixedMath.abs(fighterOne.posX-fighterTwo.posX) < UNIT && fighterOne.getState()!= 36) {
                    resolveRush(fighterTwo, fighterOne);
                }
                break;
            }
            case 4: {
                if (timerTwo>800) {
                    resolveLightHit(fighterTwo, fighterOne);
                }
                break;
            }
            case 5: {
                if (timerTwo>500) {
                    resolveHeavyHit(fighterTwo, fighterOne);
                }
                break;
            }
            case 36: {
               if (timerTwo>600) {
                   resolveCharge(fighterTwo, fighterOne);
                }
               break;
            }
            case 49: {
                if (timerTwo>500) {
                    performAction(1);
                }
               break;
             }
          default:
                break;
        }
    }

    /**
     * Turn player one towards opponent
     */
    public void facePlayerOne() {
        // Boxer.face takes the sign of the difference, so each fighter turns toward the other.
        fighterOne.face(fighterTwo.posX - fighterOne.posX);
    }

    /**
     * Turn player two towards opponent
     */
    public void facePlayerTwo() {
        fighterTwo.face(fighterOne.posX - fighterTwo.posX);
    }
    
    /**
     * Make the attacker face the opponent
     */
    public void turnTowardOpponent(Boxer fighter) {
        if (fighterTwo==fighter) {
            facePlayerTwo();
        } else {
            facePlayerOne();
        }
    }

    /**
     * Enforce arena boundaries and separate fighters if overlapping too much
     */
    public void enforceBounds()
    {
        // Only fighters whose checksBounds is true are clamped to [UNIT, WORLD_WIDTH-UNIT]. A
        // player pushed past either edge while in move state 1 or 2 is knocked out there and the
        // intro scene, state 7, starts; a rusher in state 3 is stopped with state 48.
        if ( fighterOne.checksBounds()) {
            if (fighterOne.posX - UNIT < 0) {
                fighterOne.posX = UNIT;
                if (fighterOne.getState() == 2 || 
                	 fighterOne.getState() == 1
                ) {
                    knockOutLeft(fighterOne);
                    setState(7);
                } else if (fighterOne.getState() == 3){
                    fighterOne.setState(48);
                }
            } else if (fighterOne.posX >= (WORLD_WIDTH-UNIT)) {
                fighterOne.posX = WORLD_WIDTH-UNIT;
                if (fighterOne.getState() == 2 || 
                	 fighterOne.getState() == 1
                 ) {
                    knockOutRight(fighterOne);
                    setState(7);
                } else if (fighterOne.getState() == 3){
                    fighterOne.setState(48);
                }
            }
        }
                
        if ( fighterTwo.checksBounds()) {
            if (fighterTwo.posX - UNIT < 0) {
                fighterTwo.posX = UNIT;
                if (fighterTwo.getState() == 3){
                    fighterTwo.setState(48);
                }
            } else if (fighterTwo.posX >= (WORLD_WIDTH-UNIT)) {
                fighterTwo.posX = WORLD_WIDTH-UNIT;
                if (fighterTwo.getState() == 3){
                    fighterTwo.setState(48);
                }
            }
        }

        // When both fighters are free and closer than one unit, each is pushed away by half the
        // shortfall. For example, a gap of 3000 gives dx = (4096-3000)/2 = 548, and the new gap is
        // 4096. With a gap of exactly 0, the player moves right and the opponent left.
        if (!fighterTwo.isBusy() && !fighterOne.isBusy()) {
            int diff = fighterTwo.posX-fighterOne.posX;
            if(FixedMath.abs(diff)<UNIT) {
                int dx = (UNIT-FixedMath.abs(diff))/2;
                if (diff>0) {
                    fighterOne.posX -= dx;
                    fighterTwo.posX += dx;
                }else {
                    fighterOne.posX += dx;
                    fighterTwo.posX -= dx;
                }
            }
        }
    }

    /**
     * Update camera scroll target
     */
    private void updateCamera(int dt) {
        // The view width in world steps is the screen width scaled by world over arena. For
        // example, a 320-pixel screen and a 640-pixel arena give 20480 steps.
        int viewWidth = WORLD_WIDTH*BrewGame.getHeight()/arena.getWidth();
        int margin = 6144;

        // Keeps both fighters at least 1.5 units (6144) inside the view, then clamps it to the
        // world. The left fighter's margin is applied last, so it wins when both cannot fit.
        if (fighterOne.posX>fighterTwo.posX) {
            if (fighterTwo.posX-margin<cameraX) cameraX = fighterTwo.posX-margin;
            if (cameraX+viewWidth<fighterOne.posX+margin) cameraX = fighterOne.posX-viewWidth+margin;
        } else {
            if (fighterTwo.posX+margin>cameraX+viewWidth) cameraX = fighterTwo.posX-viewWidth+margin;
            if (fighterOne.posX-margin<cameraX) cameraX = fighterOne.posX-margin;
        }
        if (cameraX<0) cameraX=0;
        if (cameraX+viewWidth>WORLD_WIDTH) cameraX=WORLD_WIDTH-viewWidth;
        // Converts cameraX to backdrop pixels. For example, with a 640-pixel arena and cameraX
        // 8192 the offset is 640*8192/40960 = 128.
        cameraOffset = arena.getWidth()*cameraX/WORLD_WIDTH ;


    }

    /**
     * Compute screen X for floating labels
     */
    private int labelScreenX(int width) {
        // Places a label of the given pixel width half a unit beyond one fighter, preferring the
        // side outside the pair. If there is no room on either side, it falls back to the player's
        // outer side. The result is a centre X clamped so the whole label stays on screen.
        int widthInWorld = screenToWorld(width);
        int gap = UNIT/2;
        int halfWidth = width/2;
        
        int minX = cameraX;
        int maxX = cameraX + WORLD_WIDTH*BrewGame.getHeight()/arena.getWidth();

        int x;
        if (fighterTwo.posX - fighterOne.posX >=0) {
            if ((fighterOne.posX-widthInWorld-gap)>minX) {
                x = worldToScreen(fighterOne.posX-gap-widthInWorld/2);
            } else if ((fighterTwo.posX+widthInWorld+gap)<maxX) {
                x = worldToScreen(fighterTwo.posX+gap+widthInWorld/2);
            } else {
                x = worldToScreen(fighterOne.posX-gap-widthInWorld/2);
            }
        } else {
            if ((fighterOne.posX+widthInWorld+gap)<maxX) {
                x = worldToScreen(fighterOne.posX+gap+widthInWorld/2);
            } else if ((fighterTwo.posX-widthInWorld-gap)>minX) {
                x = worldToScreen(fighterTwo.posX-gap-widthInWorld/2);
            } else {
                x = worldToScreen(fighterOne.posX+gap+widthInWorld/2);
            }
        }
        if (x-halfWidth<0) {
            x = halfWidth;
        } 

        if (x+halfWidth>BrewGame.getHeight()) {
            x = BrewGame.getHeight()-halfWidth;
        }
        return x;
    }

    /**
     * End the round once a special hold has lasted three seconds
     */
    public void updateSpecialHold(int dt)
    {
        // Counts pin time while one fighter is in state 16 and the other in state 8; any other
        // pairing resets it to 0. After 3000 ms both fighters are parked, and the match ends with
        // results or, for a player win against opponent 134, a closing text scene.
        if ((fighterOne.getState() == 16 && 
            fighterTwo.getState() == 8)
            || (fighterTwo.getState() == 16 && 
            fighterOne.getState() == 8)) {

            pinTimer +=dt;
            if (pinTimer>3000) {
                if(fighterOne.getState() == 16) {
                    playerWon = true;
                }
                fighterTwo.setTimer(MAX_TIME);
                fighterOne.setTimer(MAX_TIME);
                
                if (playerWon && GameSave.opponentId == 134) {
                    fighterOne.setState(46);
                    ((HelpScreen)states[8]).start(this, messageBox, fighterOne, 335, true);
                    setState(8);
                } else {
                    showResults();
                }
            }
        } else {
            pinTimer =0;
        }
    }
 
   /**
     * Let ready fighters take nearby pickups
     */
   public void collectPickups(int dt)
	{
		for (int i =0; i<PICKUP_SLOTS; i++) {
			if (pickupSlots[i*2] !=PICKUP_NONE) {
                // A fighter takes a pickup when it is ready and the distance times two is under
                // UNIT, meaning closer than 2048 steps. After the player takes it the slot is
                // PICKUP_NONE, so the opponent's check in the same frame gains nothing.
                if (FixedMath.abs(pickupSlots[i*2+1]-fighterOne.posX)*2 < UNIT && fighterOne.isReady()) {
                    collectPickup(fighterOne, i);
                }
                if (FixedMath.abs(pickupSlots[i*2+1]-fighterTwo.posX)*2 < UNIT && fighterTwo.isReady()) {
                    collectPickup(fighterTwo, i);
                }
			}
		}
	}

    /**
     * Convert world position to screen X
     */
   public int worldToScreen(int worldX) {
        // World to screen: scale by the arena's pixel width, then subtract the camera offset. For
        // example, with a 640-pixel arena and offset 128, world 16384 maps to 256 - 128 = 128.
        return arena.getWidth()*worldX/WORLD_WIDTH-cameraOffset;
    }

    /**
     * Convert pixel coordinate back to world x
     */
    public int screenToWorld(int pixel) {
        // The inverse scale without the camera offset, so it converts widths rather than
        // positions.
        return pixel*WORLD_WIDTH/arena.getWidth();
    }
    
    /**
     * Apply damage to a fighter and show the change
     */
    private void dealDamage(Boxer target, int healthPercent, int staminaPercent, int type, boolean poweredUp) {
        // Percent damage becomes fixed-point: 10 percent is 10*4096/100 = 409. When the attacker
        // is powered up, it is scaled by SettingsStore2.damageScale. The displayed deltas come
        // from the values before and after Boxer.applyDamage, so the labels and blinking bars show
        // what actually changed.
        int prevStamina = target.stamina;
        int prevHealth = target.health;
        int healthDamage = healthPercent * 4096 /100;
        int staminaDamage = staminaPercent * 4096 /100;
        if (poweredUp) {
            healthDamage = FixedMath.multiply(healthDamage, SettingsStore2.damageScale);
            staminaDamage = FixedMath.multiply(staminaDamage, SettingsStore2.damageScale);
        }
        target.applyDamage(healthDamage, staminaDamage, type);
        int staminaDelta = target.stamina - prevStamina;
        int healthDelta = target.health - prevHealth;
        showDamageNumbers(staminaDelta, healthDelta , target);
        if (target == fighterOne) {
            if (target.health!=prevHealth){
                fighterOneOldHealth= prevHealth;
                fighterOneBlinkUntil = elapsedTime+HOLD_MS;
            }
            if (target.stamina!=prevStamina){
                fighterOneOldStamina= prevStamina;
                fighterOneFlashUntil = elapsedTime+HOLD_MS;
            }
        } else if (target == fighterTwo) {
            if (target.health!=prevHealth){
                fighterTwoOldHealth= prevHealth;
                fighterTwoBlinkUntil = elapsedTime+HOLD_MS;
            }
            if (target.stamina!=prevStamina){
                fighterTwoOldStamina= prevStamina;
                fighterTwoFlashUntil = elapsedTime+HOLD_MS;
            }
        }
    }

    /**
     * Resolve the attack of state 4
     */
    private void resolveLightHit(Boxer attacker, Boxer target) {
		// A miss is out of reach or a target behind the attacker. For example, an attacker at
		// 10000 facing +1 against a target at 8000 gives (2000)*1 > 0, which misses. A miss only
		// plays a sound and leaves pendingHit set.
		if (FixedMath.abs(attacker.posX-target.posX)>PUNCH_REACH || (attacker.posX-target.posX)*attacker.getFacing()>0) {
			SoundManager.playThrottled(4, false);
		    return;
		}

        // A target blocking in state 17 sends the attacker to state 18. A target that is neither
        // blocking nor vulnerable leaves pendingHit set, so the hit is tried again next frame
        // while the attacker stays in state 4.
        if (target.getState() == 17) {
        	SoundManager.playThrottled(0, false);
            attacker.setState(18);
        } else if (target.isVulnerable()) {
			int healthDamage = SettingsStore2.slots[0].healthDamage;
			boolean byOpponent = attacker == fighterTwo;
			// Listed opponent ids double their hits on the player. Opponent 111 instead takes
			// double damage from the player.
			if (byOpponent && (GameSave.opponentId == 127 || GameSave.opponentId == 133 || GameSave.opponentId == 118 || GameSave.opponentId == 134)) {
				healthDamage *= 2;
			}
			if (target == fighterTwo && GameSave.opponentId == 111) {
				healthDamage *= 2;
			}
            // A hit during the state 7 intro scene returns play to the fight state before damage
            // is applied.
            if (stateIndex == 7) {
                setState(0);
            }
            dealDamage(target, healthDamage, SettingsStore2.slots[0].staminaDamage, 0, attacker.isPoweredUp());
            target.knockBack(728*attacker.getFacing());
            target.setState(6);
            pendingHit = false;

		    SoundManager.playThrottled(3, false);
    		if (tutorialMode && fighterOne ==  attacker) {
        		triggered[2] = true;
    		}
        }
    }

    /**
     * Resolve the attack of state 5
     */
    private void resolveHeavyHit(Boxer attacker, Boxer target) {
		if (FixedMath.abs(attacker.posX-target.posX)>KICK_REACH || (attacker.posX-target.posX)*attacker.getFacing()>0) {
			SoundManager.playThrottled(4, false);
		    return;
		}

        if (target.getState() == 17) {
        	SoundManager.playThrottled(0, false);
            attacker.setState(18);
        } else if (target.isVulnerable()) {
			int healthDamage = SettingsStore2.slots[1].healthDamage;
			boolean byOpponent = attacker == fighterTwo;
			if (byOpponent && (GameSave.opponentId == 127 || GameSave.opponentId == 133 || GameSave.opponentId == 115 || GameSave.opponentId == 118 || GameSave.opponentId == 134)) {
				healthDamage *= 2;
			}
			if (target == fighterTwo && GameSave.opponentId == 111) {
				healthDamage *= 2;
			}
            dealDamage(target, healthDamage, SettingsStore2.slots[1].staminaDamage, 0, attacker.isPoweredUp());
            target.knockBack(728*attacker.getFacing());
            // A heavy hit sends the target to state 7 unless it is already in state 8 or 33, so it
            // does not replace those states.
            if (target.getState() != 8 && 
            	target.getState() != 33) {
            	target.setState(7);
            }
            pendingHit = false;

            SoundManager.playThrottled(1, false);
    		if (tutorialMode && fighterOne ==  attacker) {
        		triggered[4] = true;
    		}
        }
    }

    /**
     * Resolve a rush attack against the target
     */
    private void resolveRush(Boxer attacker, Boxer target) {
        if (target.getState() == 17) {
        	SoundManager.playThrottled(0, false);
            attacker.setState(48);
            pendingHit = false;
        } else if (!target.isDown()) {
            // Rush outcome depends on the distance covered. More than rushHitDistance lands a hit;
            // less than missThreshold simply stops; anything between fails with state 48 and can
            // send a ready target to state 19.
            if (attacker.getRushDistance() > SettingsStore2.rushHitDistance) {
				turnTowardOpponent(target);
			    int healthDamage = SettingsStore2.slots[2].healthDamage;
			    boolean byOpponent = attacker == fighterTwo;
				if (byOpponent && GameSave.opponentId == 123) {
					healthDamage *= 2;
				}

                if (stateIndex == 7) {
                    setState(0);
                }
    		    SoundManager.playThrottled(7, false);
                dealDamage(target, healthDamage, SettingsStore2.slots[2].staminaDamage, 0, attacker.isPoweredUp());
                showBamEffect((attacker.posX+target.posX)/2);
                target.setState(32);
                attacker.setState(6);
            } else if (attacker.getRushDistance() < SettingsStore2.missThreshold) {
    		    attacker.setState(0);
            } else {
				attacker.setState(48);
                if (target.isReady()) {
				    target.setState(19);
                }
            }
            pendingHit = false;
        }
    }

    /**
     * Resolve two rushes meeting each other
     */
    private void resolveClash(Boxer left, Boxer right) {
        // A clash hurts both fighters with the rush slot's damage, never boosted by a power-up,
        // and puts both in the charge-suffer state.
        dealDamage(right, SettingsStore2.slots[2].healthDamage, SettingsStore2.slots[2].staminaDamage, 0, false);
        dealDamage(left, SettingsStore2.slots[2].healthDamage, SettingsStore2.slots[2].staminaDamage, 0, false);
        showBamEffect((left.posX+right.posX)/2);
        right.setState(Boxer.STATE_CHARGE_SUFFER);
        left.setState(Boxer.STATE_CHARGE_SUFFER);
        pendingHit = false;
	    SoundManager.playThrottled(7, false);
    }

    /**
     * Resolve a charge attack; a miss hurts the attacker
     */
    private void resolveCharge(Boxer attacker, Boxer target) {
        pendingHit = false;
        
        // Uses damage slot 27. A charge within one unit hurts and knocks down the target, boosted
        // by the attacker's power-up. A charge that ends farther away costs the attacker health
        // only and leaves it in state 33.
        int healthDamage = SettingsStore2.slots[27].healthDamage;
        int staminaDamage = SettingsStore2.slots[27].staminaDamage;

        if (FixedMath.abs(attacker.posX-target.posX)<UNIT) {
            boolean byOpponent = attacker == fighterTwo;
			if (byOpponent && (GameSave.opponentId == 121 || GameSave.opponentId == 129 || GameSave.opponentId == 134)) {
				healthDamage *= 2;
				staminaDamage *= 2;
			}
            dealDamage(target, healthDamage, staminaDamage, 0, attacker.isPoweredUp());
            target.knockDown();
        } else {
            dealDamage(attacker, healthDamage, 0, 0, false);
            attacker.setState(33);
        }
	    SoundManager.playThrottled(5, false);
    }

    /**
     * Begin a combo move; repeating the last move reverses it
     */
    public void applySpecialMove(Boxer attacker, Boxer target, int group, int level) {
        // lastMove is updated before the reversal check. Repeating the same slot swaps attacker
        // and target, clears the combo, and shows the reversal effect, so the original attacker
        // takes the damage.
        int previousMove = attacker.lastMove;
        int moveSlot = SettingsStore2.getSpecialSlot(group, level);
        attacker.lastMove = moveSlot;
        boolean reversed = false;

        if (previousMove == moveSlot) {
            attacker.lastMove = -1;
            attacker.comboCount = 0;
            Boxer s = attacker;
            attacker = target;
            target = s;
            showReversalEffect((attacker.posX+target.posX)/2);
            reversed = true;
        }

        if (!reversed) {
            // Combo count goes up only when the previous move was a special. The second such count
            // grants a power-up and restarts the chain. For example, three specials in a row with
            // different slots give counts 1 then 2, and on 2 the attacker gains a power-up.
            if (previousMove>=0 && SettingsStore2.slots[previousMove].kind == SettingsStore2.KIND_SPECIAL) {
                attacker.comboCount++;
                if (attacker.comboCount>=2) {

                    attacker.powerUps++;
                    attacker.comboCount=0;
                    attacker.lastMove=-1;
                }
            } else {
                attacker.comboCount=0;
            }
        }

        int healthDamage = SettingsStore2.slots[moveSlot].healthDamage;
        int staminaDamage = SettingsStore2.slots[moveSlot].staminaDamage;
        boolean byOpponent = attacker == fighterTwo;

		if (byOpponent && (GameSave.opponentId == 128 || GameSave.opponentId == 131 || GameSave.opponentId == 134)) {
			healthDamage *= 2;
			staminaDamage *= 2;
		}

        dealDamage(target, healthDamage, staminaDamage, 1, attacker.isPoweredUp());

        int attackerState=0,targetState=0,distance=0;

        // Each group sets the attacker and target states and where the target lands relative to
        // the attacker's facing: 5643 ahead, on the same spot, or 6068 behind.
        switch (group) {
            case 0: {
                attackerState = 29;
                targetState = 30;
                distance = 5643;
                break;
            }
            case 1: {
                attackerState = 37;
                targetState = 38;
                distance = 0;
                break;
            }
            case 2: {
                attackerState = 39;
                targetState = 40;
                distance = -6068;
                break;
            }
        }

        attacker.setState(attackerState);
        target.setState(targetState);
        

        // If the target would pass the world edge it faces, both fighters shift back together by
        // the overshoot, keeping their distance.
        if (attacker.facing<0) {
            target.posX = attacker.posX - distance;
            if (target.posX>WORLD_WIDTH-UNIT) {
                int overshoot = target.posX-WORLD_WIDTH+UNIT;
                target.posX-=overshoot;
                attacker.posX-=overshoot;
            }
        } else {
            target.posX = attacker.posX + distance;
            if (target.posX<UNIT) {
                int overshoot = UNIT-target.posX;
                target.posX+=overshoot;
                attacker.posX+=overshoot;
            }
        }

        // Level 3 specials that were not reversed play the full-screen finisher, which freezes
        // play until it ends.
        if (level==3 && !reversed) {
             playFinisherEffect(attacker.getFacing() < 0);
        }

        if (!reversed) {
            SoundManager.playThrottled(19, false);
        } else {
        	SoundManager.playThrottled(12, false);
      	}
    }
    
    /**
     * Begin a grab or throw sequence
     */
    public void applyThrowMove(Boxer attacker, Boxer target, int  group, int level) {
        int moveSlot = SettingsStore2.getThrowSlot(group, level);
        int previousMove = attacker.lastMove;
        attacker.lastMove = moveSlot;
        boolean reversed = false;

        // Same reversal rule as specials, but throws keep no combo count. Their target position is
        // not clamped to the world; enforceBounds handles that on later frames.
        if (previousMove == moveSlot) {
            attacker.lastMove = -1;
            Boxer s = attacker;
            attacker = target;
            target = s;
            showReversalEffect((attacker.posX+target.posX)/2);
            reversed = true;
        }

        int attackerState=0,targetState=0,distance=0;
        
        switch (group) {
            case 0: {
                attackerState = 41;
                targetState = 42;
                distance = 0;
                break;
            }
            case 1: {
                attackerState = 14;
                targetState = 15;
                distance = 2640;
                break;
            }
            case 2: {
                attackerState = 43;
                targetState = 44;
                distance = 0;
                break;
            }
        }

        attacker.setState(attackerState);
        target.setState(targetState);

        if (attacker.facing<0) {
            target.posX = attacker.posX - distance;
        } else {
            target.posX = attacker.posX + distance;
        }

        if (level==3 && !reversed) {
             showAaaEffect(target.posX);
        }

        int healthDamage = SettingsStore2.slots[moveSlot].healthDamage;
        int staminaDamage = SettingsStore2.slots[moveSlot].staminaDamage;
        boolean byOpponent = attacker == fighterTwo;

		if (byOpponent && (GameSave.opponentId == 128 || GameSave.opponentId == 122 || GameSave.opponentId == 117 || GameSave.opponentId == 134)) {
			healthDamage *= 2;
			staminaDamage *= 2;
		}

        // Throw damage uses type 2, where specials use 1. Every throw also drops a pickup near the
        // thrown fighter.
        dealDamage(target, healthDamage, staminaDamage, 2, attacker.isPoweredUp());
        spawnPickup(target.posX);

        if (!reversed) {
            SoundManager.playThrottled(10, false);
        } else {
        	SoundManager.playThrottled(12, false);
      	}
    }

    /**
     * Handle player launching punch input
     */
    public void playerLightAttack() {
        if (fighterOne.isReady()) {
            // Against an opponent in state 8, the light attack becomes a pin attempt instead of a
            // punch.
            if (fighterTwo.getState()!=8) {
                facePlayerOne();
                fighterOne.setState(4);
                opponentAi.onPlayerAttack();
                pendingHit = true;
            } else {
                startSpecialHold (fighterOne,fighterTwo);
            }
         }
    }

    public void startSpecialHold(Boxer attacker, Boxer target) {
    	
        // A pin starts only within one unit. The attacker's timeout matches the target's remaining
        // time, and if more than 2600 ms remain, both are parked at MAX_TIME so updateSpecialHold
        // can reach its 3000 ms.
        if(FixedMath.abs(attacker.posX-target.posX)<UNIT){
            turnTowardOpponent(attacker);
            attacker.setState(16);
            int diff = target.getRemainingTime();
            attacker.setTimeout(diff);
            if (diff>2600){
                attacker.setTimeout(MAX_TIME);
                target.setTimeout(MAX_TIME);
            }
        }       
}

    /**
     * Opponent punch
     */
    public void opponentLightAttack() {
        if (fighterTwo.isReady()) {
            facePlayerTwo();
            fighterTwo.setState(4);
            pendingHit = true;
        }
    }

    /**
     * Execute heavy punch attack
     */
    public void playerHeavyAttack() {
        if (fighterOne.isReady()) {
            facePlayerOne();
            fighterOne.setState(5);
            opponentAi.onPlayerAttack();
            pendingHit = true;
        }
    }

    /** Opponent heavy attack */
    public void opponentHeavyAttack() {
        if (fighterTwo.isReady()) {
            facePlayerTwo();
            fighterTwo.setState(5);
            pendingHit = true;
        }
    }

    /**
     * Enter block stance
     */
    public void playerBlock() {
        if (fighterOne.isReady()) {
            fighterOne.setState(17);
        }
    }

    public void opponentBlock() {
        if (fighterTwo.isReady()) {
            fighterTwo.setState(17);
        }
    }
    
    /**
     * Opponent rush attack
     */
    public void opponentRush() {
        if (fighterTwo.isReady()) {
            fighterTwo.setState(3);
            pendingHit = true;
        }
    }

    /**
     * Player grab attempt
     */
    public void playerGrab() {
        // Starts a grab wind-up in state 49. After 500 ms resolveHits calls performAction(0) to
        // decide it. An opponent in state 8 is pinned instead.
        if (fighterOne.isReady()) {
            if (fighterTwo.getState()!=8){
                facePlayerOne();
                fighterOne.setState(49);
                pendingHit = true;
            }else{
                startSpecialHold (fighterOne,fighterTwo);
            }
         }
    }

    public void opponentGrab() {
        if (fighterTwo.isReady()) {
            facePlayerTwo();
            fighterTwo.setState(49);
            pendingHit = true;
        }
    }

    /**
     * Block when facing right, otherwise rush
     */
    public void playerActionLeft() {
        // The action key pointing away from the opponent, as set by facing, blocks; pointing
        // toward the opponent, it rushes.
        if (fighterOne.isReady()) {
            if (fighterOne.facing>0) {
                fighterOne.setState(17);
            } else {
                fighterOne.setState(3);
                opponentAi.onPlayerAttack();
                pendingHit = true;
            }
         }
    }

    public void playerActionRight() {
        if (fighterOne.isReady()) {
            if (fighterOne.facing<0) {
                fighterOne.setState(17);
            } else {
                fighterOne.setState(3);
                opponentAi.onPlayerAttack();
                pendingHit = true;
            }
         }
    }

    /**
     * Start moving left
     */
    public void startMoveLeft() {
		leftHeld = true;
        if (fighterOne.isReady()) {
		    facePlayerOne();
          // Pressing away from an attacking opponent within punch reach blocks. Otherwise the
          // fighter walks with state 1 when moving the way it faces and state 2 when moving
          // backward.
          if (fighterOne.getFacing()>0 && fighterTwo.isAttacking() && FixedMath.abs(fighterOne.posX-fighterTwo.posX)<PUNCH_REACH) {
                fighterOne.setState(17);
            } else {
                if (fighterOne.getFacing()<0) {
                    fighterOne.setState(1);
                } else {
                    fighterOne.setState(2);
                }
      	    }
        }
    }

    /** Stop moving left */
    public void stopMoveLeft() {
		leftHeld = false;
        if (fighterOne.isReady()) {
            fighterOne.setState(0);
        }
    }

    public void startMoveRight() {
		rightHeld = true;
        if (fighterOne.isReady()) {
			facePlayerOne();
          if (fighterOne.getFacing()<0 && fighterTwo.isAttacking() && FixedMath.abs(fighterOne.posX-fighterTwo.posX)<PUNCH_REACH) {
                fighterOne.setState(17);
            } else {
                if (fighterOne.getFacing()>0) {
                    fighterOne.setState(1);
                } else {
                    fighterOne.setState(2);
                }
	      }
        }
    }

    /**
     * Stop moving right
     */
    public void stopMoveRight() {
		rightHeld = false;
        if (fighterOne.isReady()) {
            fighterOne.setState(0);
        }
    }

     /**
     * Trigger the player's power-up
     */
   public void activatePlayerPowerUp() {
        fighterOne.usePowerUp();
    }

    /**
     * Knock a fighter out at the left edge
     */
    public void knockOutLeft(Boxer fighter) {
        // Only a ready fighter is knocked out. It is turned back toward the arena, set to state
        // 34, and placed at the knockdown X. The player's held keys are cleared so walking does
        // not resume.
        if (fighter.isReady()) {
            fighter.face(1);
            fighter.setState(34);
            fighter.posX = NEAR_KNOCKDOWN_X;
            if (fighter == fighterOne) {
                leftHeld=false;
                rightHeld=false;
            }
        }
    }

    /**
     * Knock a fighter out at the right edge
     */
    public void knockOutRight(Boxer fighter) {
        if (fighter.isReady()) {
            fighter.face(-1);
            fighter.setState(34);
            fighter.posX = FAR_KNOCKDOWN_X;
            if (fighter == fighterOne) {
                leftHeld=false;
                rightHeld=false;
            }
        }
    }

    /** Player fighter accessor */
    public Boxer getPlayer() {
        return fighterOne;
    }

    /** Opponent fighter accessor */
    public Boxer getOpponent() {
        return fighterTwo;
    }

    /** Message overlay accessor */
    public MessageBox getMessageBox() {
        return messageBox;
    }

    /**
     * Switch to a different gameplay state
     */
    public void setState(int index) {
		// Switching state always drops held direction keys and then calls the new state's onEnter.
		rightHeld = false;
		leftHeld = false;
        stateIndex = index;
        states[stateIndex].onEnter();
    }

    /**
     * Handle key press depending on current phase
     */
    public void keyPressed(int keyCode) {
        // An open menu takes key presses first. In altMode, presses are otherwise ignored, and
        // while a tip holds input they never reach the state.
        if (menu.isPending()) {
            menu.onNumericKey(keyCode);
            return;
        }
        
        if (BrewGame.altMode) 
			return;
       
        if (inputLocked) return;
        
        states[stateIndex].onKeyPressed(keyCode);
    }
    
    /**
     * Handle key release for current action
     */
    public void keyReleased(int keyCode){
        if (BrewGame.altMode) {
            if (menu.isPending()) {
                menu.onKey(keyCode);
                return;
            }

            // In altMode only the two soft keys act: -22 or 0 opens menu 0, and -21 resumes if
            // BrewGame reports an active session, otherwise it opens menu 4 and leaves the fight.
            if (keyCode == -22 || keyCode ==0) {
                menu.open(0,-1);
            } else if(keyCode == -21 ){
                if (!BrewGame.resumeIfActive()){
                  menu.open(4,1);
                } else{
                  performAction(2);
                }
            }
            
            return;
        }
        
        if (menu.isPending()) {
            menu.onKey(keyCode);       
        } else if (keyCode == -22 ||  keyCode ==0 ) {
            if (fighterOne.isReady()) {
				leftHeld = false;
				rightHeld = false;
                fighterOne.setState(0);
            }
            menu.open(0,-1);
        } else if(keyCode==-21) {
            activatePlayerPowerUp();
        }else if (keyCode == '1') {
            // With BrewGame.cheatMode, keys '1' and '3' force a pin for either side. pinTimer
            // 100000 makes the next updateSpecialHold end the match at once.
            if(BrewGame.cheatMode){
            fighterOne.setState(16);
            fighterTwo.setState(8);
           pinTimer = 100000;
            }
        }else if (keyCode == '3') {
            if(BrewGame.cheatMode){
            fighterTwo.setState(16);
            fighterOne.setState(8);
           pinTimer = 100000;
            }
        } else if(inputLocked && (keyCode == '5' || keyCode == -5)) {
            inputLocked = false;
            messageBox.hide();

            fighterOneFlashUntil = elapsedTime;
            fighterOneBlinkUntil = elapsedTime;
            tipCooldownUntil = elapsedTime;
        } else {
            states[stateIndex].onKeyReleased(keyCode);
        }
    }
  
    /**
     * Interrupt the fight and toggle the menu
     */
    public void interrupt() {
		
        if (fighterOne.isReady() && !BrewGame.altMode) {
			leftHeld = false;
			rightHeld = false;

            fighterOne.setState(0);
        }
        
        // The state is told about the pause, then the menu toggles: closed opens menu 0, open
        // releases the current one.
        states[stateIndex].onPause();
        
         if (!menu.isPending()) {     
             menu.open(0,-1);
         } else {
             menu.releaseCurrent();
         }
    }

    /**
     * Resolve a grab by player one (0) or player two (1), or leave the fight (2)
     */
    public void performAction(int action) {
		// Action 0 resolves the player's grab and action 1 the opponent's, each needing GRAB_REACH
		// and a vulnerable target. A target with more than half stamina (above 2048) breaks free
		// into state 19. Otherwise the fighters lock 3368 apart in front of the grabber and the
		// grab timing game, state 1, starts.
		if (action == 0) {
            facePlayerOne();
            if (FixedMath.abs(fighterOne.posX-fighterTwo.posX)<GRAB_REACH && fighterTwo.isVulnerable()) {
                facePlayerTwo();
                if (fighterTwo.stamina>UNIT/2) {
                    fighterTwo.setState(19);
                } else {
                    pendingHit = false;

                    // Bounds are applied before the grab positions are set, and GameScreen.start
                    // is called before setState so the timing game has both fighters when it is
                    // entered.
                    enforceBounds();
                    fighterOne.setState(9);
                    fighterTwo.setState(10);

                    if (fighterOne.facing<0) {
                    fighterTwo.posX = fighterOne.posX - 3368;
                    } else {
                        fighterTwo.posX = fighterOne.posX + 3368;
                    }

                    facePlayerTwo();
                    ((GameScreen)states[1]).start(fighterOne, fighterTwo,false);

                    setState(1);

                    // In the tutorial, the timing game waits until the clash hint (index 6) has
                    // been shown, and the grab hint counts as learned.
                    if (tutorialMode) {
                        if(!triggered[6]) {
                            ((GameScreen)states[1]).hold();
                        }
                        triggered[5] = true;
                        messageBox.hide();
                        tipCooldownUntil = 0;
                    }
                }
            }
        } else if (action == 1) {
            facePlayerTwo();
            if (FixedMath.abs(fighterOne.posX-fighterTwo.posX)<GRAB_REACH && fighterOne.isVulnerable()) {
                facePlayerOne();
                if (fighterOne.stamina>UNIT/2) {
                    fighterOne.setState(19);
                    if (stateIndex == 7) {
                        setState(0);
                    }
                } else {
                    pendingHit = false;

                    enforceBounds();
                    fighterTwo.setState(9);
                    fighterOne.setState(10);
                    if (fighterTwo.facing<0) {
                        fighterOne.posX= fighterTwo.posX - 3368;
                    } else {
                        fighterOne.posX= fighterTwo.posX + 3368;
                    }

                    facePlayerOne();
                    ((GameScreen)states[1]).start(fighterTwo, fighterOne,true);
                    setState(1);
                }
            }
        } else if (action==2){
            // Action 2 leaves the fight: the round is reset, then BrewGame switches to its state
            // 0.
            resetRound();
        	BrewGame.changeState(0);
        }
    }

    /**
     * Handle the result of the grab's timing game
     */
    public void onGrabResult(int action) {
        // fighterOne in state 9 means the player was the grabber. For the player, result 0 wins
        // into the selection screen and 1 loses into state 31. For an opponent grab, 0 is the
        // player escaping and 1 is the opponent's random special or throw.
        if (fighterOne.getState() == 9) {
            if (action == 0) {
                fighterOne.setState(23);
                fighterTwo.setState(24);
                ((SelectionScreen)states[3]).setLayout(0, labelScreenX(choiceWidth));
                setState(3);
                if (tutorialMode) {
                    triggered[6] = true;
                    messageBox.hide();
                    tipCooldownUntil = 0;
                    // When nextIntBounded(100) returns more than 80, the clash hint is re-armed so
                    // the tutorial can show it again.
                    if(BrewGame.nextIntBounded(100)>80) 
                	    triggered[6] = false;
                }
            } else if (action == 1) {
                fighterOne.setState(31);
                fighterTwo.setState(19);
                setState(0);
            }
        } else {
            if (action == 0) {
                fighterTwo.setState(31);
                fighterOne.setState(19);
                setState(0);
            } else if (action == 1) {
                // The opponent picks a random group below 3 and a level below its count for that
                // group; opponent 114 always uses group 1, level 1. Its last AI action chooses
                // between a special and a throw.
                int i = BrewGame.nextIntBounded(3);
                if (opponentAi.getLastAction() == CreatureBrain.STATE_GRAB_SPECIAL) {
                    int k = BrewGame.nextIntBounded(GameSave.specialLevels[i]);
                    if (GameSave.opponentId==114){
                        k=1;
                        i=1;
                    }
                    applySpecialMove(fighterTwo, fighterOne, i, k);
                } else {
                    int k = BrewGame.nextIntBounded(GameSave.throwLevels[i]);
                    if (GameSave.opponentId==114){
                        k=1;
                        i=1;
                    }
                    applyThrowMove(fighterTwo, fighterOne, i, k);
                }
                setState(0);
            }
        }
    }

    /** Handle selection for tilt action */
    public void onClinchChoice(int action) {
        if (tutorialMode) {
           triggered[7] = true;
           messageBox.hide();
           tipCooldownUntil = 0;
        }

        // Choice 0 starts the clinch game with both fighters; choice 1 opens the first carrot
        // screen placed beside the fighters.
        if (action==0) {
            ((ClinchMinigame)states[4]).setFighters(fighterOne, fighterTwo);
            setState(4);
        } else if (action==1) {
    		((CarrotChoiceScreen)states[5]).setPosX(labelScreenX(choiceWidth));
            setState(5);
        }
    }

    /** Handle decision menu actions */
    public void setMinigameResult(int action) {
        // Result 0 moves to the second carrot screen. Result 1 drops back to the fight with the
        // player in state 8 and the opponent in 33, and in the tutorial warns when the opponent
        // still has more than half health.
        if (action==0) {
            fighterOne.setState(27);
            fighterTwo.setState(28);
    		((CarrotChoiceScreen)states[6]).setPosX(labelScreenX(choiceWidth));
            setState(6);
            if (tutorialMode) {
                triggered[8] = true;
                messageBox.hide();
                tipCooldownUntil = 0;
                if(BrewGame.nextIntBounded(100)>80) 
                	triggered[8] = false;
            }
        } else if (action==1) {
            fighterOne.setState(8);
            fighterTwo.setState(33);
            setState(0);

            if (tutorialMode && fighterTwo.health*2>4096) {
                messageBox.showText(StringTable.getString(218));
                triggered[12] = true;
                tipCooldownUntil = elapsedTime + DELAY_MS;
            }
        }
    }
    
     /**
     * Perform a player move chosen in a minigame
     */
    public void performPlayerMove(boolean special, int group, int level){
    
       if (special ) {
    	  applySpecialMove(fighterOne, fighterTwo, group, level);
       } else {
          applyThrowMove(fighterOne, fighterTwo, group, level);
       }
    }

    /**
     * Resume gameplay from overlay state
     */
    public void resumeFight(){
        fighterOne.setState(0);
        setState(0);
        
    }


    /**
     * Start a charge attack toward a world position
     */
    public void startCharge(int kind , int targetX){
    
        // Charge speed is distance*1000/600, so the charge covers its distance in 600 ms, matching
        // resolveHits' 600 ms check. For example, 6000 steps gives speed 10000.
        if (kind == 0) {
            fighterOne.setState(36);
            pendingHit = true;
            fighterOne.setChargeSpeed((FixedMath.abs(fighterOne.posX-targetX)*1000/600));
        } else if (kind == 1) {
            fighterTwo.setState(36);
            // The opponent's charge distance is padded by half a unit and clamped to [UNIT,
            // MAX_GAP]. For example, 1000 + 2048 = 3048 is raised to 4096.
            int distance = FixedMath.abs(fighterTwo.posX-targetX)+UNIT/2;
            if (distance>MAX_GAP) {
                distance=MAX_GAP;
            } else if(distance<UNIT) {
                distance=UNIT;
            }
            fighterTwo.setChargeSpeed((distance*1000/600));
            pendingHit = true;
        }
     }

   /**
     * Advance to next sequence after scene finishes
     */
    public void onSceneFinished() {
        // After a finishing scene against opponent 134 that the player won, results are shown. Any
        // other finished scene restarts the clock and returns to the fight.
        if (GameSave.opponentId == 134 && playerWon) {
            showResults();
        } else {
            elapsedTime=0;
            setState(0);
        }
    }

    /**
     * Play knockout effect at fighter location
     */
    public void playFinisherEffect(boolean mirror)
    {
        // Starts the full-screen finisher and pauses fighter updates; updateEffects unfreezes when
        // its animation ends.
        effectActive = true;
        this.effectMirrored = mirror;
        freeze();
    }

    /**
         * Play the "bam" sequence at a world position
         */
        public void showBamEffect(int worldX) {
            // Replaces any running bam, aaa or reversal effect, since only one plays at a time.
            // Its duration is the sequence's own length.
            effectRunning = true;
            effectX = worldX;
            effectElapsed = 0;
            effectDuration = fighterAnimations.getDuration(bamSequence);
            effectSequence = bamSequence;
        }

    /**
     * Play the "aaa" sequence at a world position
     */
    public void showAaaEffect(int worldX) {
        effectRunning = true;
        effectX = worldX;
        effectElapsed = 0;
        effectDuration = fighterAnimations.getDuration(aaaSequence);
        effectSequence = aaaSequence;
    }

    /**
     * Spawn reversal text flash at x
     */
    public void showReversalEffect(int worldX) {
        // The reversal lasts one second, shows text 198 above the spot, hides the fighters in
        // paint, and freezes play until it ends.
        effectRunning = true;
        effectX = worldX;
        effectElapsed = 0;
        effectDuration = ONE_SECOND;
        effectSequence= reversalSequence;
        effectTextId = 198;
        freeze();
    }

    /**
     * Show floating numbers for a fighter's change
     */
    public void showDamageNumbers(int staminaDelta, int healthDelta, Boxer target) {
        // Labels start at the fighter and drift to its own HUD side: 20 pixels from the left for
        // the player, or from the right for the opponent. Deltas become percent of 4096; for
        // example, -410 shows as -10.
        int screenX = worldToScreen(target.posX);
        int endX = 20;
        if (target == fighterTwo) {
            endX = BrewGame.getHeight()-20;
        }

        addHitLabel(staminaDelta*100/UNIT, healthDelta*100/UNIT, screenX, 160, endX, 50);
    }

    /**
     * Add a floating hit label, reusing the oldest slot
     */
    public void addHitLabel(int stamina,  int health, int startX, int startY, int endX, int endY) {
        
        // Reuses the slot with the greatest age, so expired slots are taken before live ones. Ties
        // keep the lowest index, and when all are live the oldest label is overwritten.
        int oldest = 0;
        int oldestAge = hitAge[0];
        
        for (int i=0; i<MAX_HITS; i++) {
            if (hitAge[i]>oldestAge) {
                oldest = i;
                oldestAge = hitAge[i];
            }
        }

        hitStamina[oldest] = stamina;
        hitHealth[oldest] = health;
        hitEndX[oldest] = endX;
        hitEndY[oldest] = endY;
        hitStartX[oldest] = startX;
        hitStartY[oldest] = startY;
        hitAge[oldest] = 0;
    }

    /**
     * Spawn a pickup near world x
     */
    public void spawnPickup(int worldX) {
        // Kind 0 gives a stamina pickup and anything else health. The spot is offset from worldX
        // by a random amount from -2 to +2 units, then clamped to [UNIT, WORLD_WIDTH-UNIT]. When
        // all four slots are full, no pickup is added.
        int kind = BrewGame.nextIntBounded(2);
		int spread = BrewGame.nextIntBounded(UNIT*4)-(UNIT*2);
	
        int x = worldX+spread;

        if (x>WORLD_WIDTH-UNIT) x=WORLD_WIDTH-UNIT;
        if (x<UNIT) x=UNIT;
        
        for (int i=0; i<PICKUP_SLOTS; i++) {
            if (pickupSlots[i * 2] == PICKUP_NONE) {
                pickupSlots[i*2] = kind == 0 ? PICKUP_STAMINA : PICKUP_HEALTH;
                pickupSlots[i*2+1] = x;
                break;
            }
		}
    }

    /**
     * Give a fighter the bonus of a pickup and clear its slot
     */
    public void collectPickup(Boxer target, int index) {
      // Indexes 4 and above are ignored. A pickup adds 204 (about 5% of 4096) to health or
      // stamina, capped at 4096; the label then shows 204*100/4096 = 4.
      if (index>=4) return;
        if (pickupSlots[index*2]==PICKUP_HEALTH) {
            target.health += 204;
            if (target.health>4096) {
                target.health=4096;
            }
            showDamageNumbers(0, 204, target);
        } else if (pickupSlots[index*2]==PICKUP_STAMINA) {
            target.stamina += 204;
            if (target.stamina>4096) {
                target.stamina=4096;
            }
            showDamageNumbers(204, 0, target);
        }

        // Clears the slot even if it was already empty.
        pickupSlots[index*2] = PICKUP_NONE;
    }

    /**
     * Freeze gameplay updates
     */
    public void freeze() {
        paused = true;
    }

    /**
     * Resume gameplay updates
     */
    public void unfreeze() {
        paused = false;
    }

    public void onShow() {
    }

    public void armTutorialMenu() {
        // Lets the tutorial rules menu open on the next hint scan; outside the tutorial it does
        // nothing.
        if (tutorialMode) {
            triggered[13] = false;
        }
    }

    void receiveData(byte[] data, int offset, int len, int paletteNum, int paletteId) {
        // Palette recoloring is passed straight to ImageRenderer with the same arguments.
        ImageRenderer.recolorPalette(data, offset, len, paletteNum, paletteId);
    }
}

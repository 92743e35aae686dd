/*
 * Runs the game's main loop: it owns the title and battle screens, routes each frame's update,
 * paint and key events to whichever is active, and handles pause, a promo overlay and music.
 * Almost all state is static, so screens and other classes drive it through static calls such as
 * changeState and updateMusic. A switch to battle or title goes through a multi-frame loading
 * transition. onPaint starts each transition, onUpdate then performs one loading step per frame,
 * and the banner animation plays before the new screen takes over. The class also holds a 48-bit
 * linear congruential random generator seeded at construction.
 */
package userapp;

import anim2d.Animation;
import vallevel.ImageCanvas;
import vallevel.InputHandler;
import vallevel.SoundManager;
import vallevel.StringTable;

public final class BrewGame extends InputHandler implements promote.PromoCallback {
    public final String gameName;
    /**
     * Every path through onUpdate returns the literal 50, which matches this value.
     */
    private static final int FRAME_DELAY = 50;

    /**
     * The current screen: 0 is the title and 1 is battle. changeState turns requests for 1, 0 and
     * 4 into the transition states 2, 3 and 4, and each transition sets state to 1 or 0 when it
     * finishes.
     */
    private static int state = 0;
    public static final int MODE_TITLE = 0;
    public static final int MODE_GAME = 1;
    public static final int MODE_RESULT = 2;
    public static final int MODE_MENU = 3;
    public static final int MODE_SELECT = 4;
    public static final int MODE_OPTIONS = 5;
    /**
     * The step within a transition. It is -1 while idle. onPaint moves it to 0 once the first
     * loading frame has been drawn, onUpdate advances it one step per frame, and it returns to -1
     * when the banner animation ends.
     */
    private static int phase = -1;

    private static TitleScreen titleScreen = null;

    private static BattleScreen battleScreen = null;
    private static Animation fighterAnimations = null;

    private static Animation bannerAnim = null;


    private static promote.PromoScreen promoScreen = null;

    public static boolean demoMode = false;

    /**
     * Set by updateMusic and consumed by the next onUpdate that gets past the pause and promo
     * checks, so the title music waits until neither is active.
     */
    private static boolean pendingMusic = false;


    /**
     * While this is set, key events are ignored and onUpdate keeps running transition steps even
     * when paused.
     */
    private static boolean transitioning = false;

    private static int speed = 2;

    private static final int SPEED_LIMIT = 2;

    private static final int SPEED_MAX = 7;



    private static byte subState = 0;



    private static boolean pendingExit = false;

    public static boolean debugMode = false;

    private static long rngSeed;

    /**
     * Only sets a flag. The next onUpdate calls exit() and then still finishes that frame.
     */
    public static void requestExit() {
        pendingExit = true;
    }

    /**
     * Reads the DemoLink property and passes it to platformRequest. Only when that call returns
     * true is an exit queued and true returned. A missing property, a false result or any
     * exception all yield false.
     */
    public static final boolean resumeIfActive() {
        String link = getAppProperty("DemoLink");
        if (link == null) {
            return false;
        }

        try {
            if (!platformRequest(link)) {
                return false;
            }
            requestExit();
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Requests a collection and then sleeps 100 ms. Any Throwable, including an interrupted sleep,
     * is printed and ignored.
     */
    public static void collectGarbage() {
        try {
            System.gc();
            Thread.sleep(100L);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * While promoScreen is non-null it takes over painting, updating and key handling, and the
     * channel-two music is stopped. onFinished clears it and re-evaluates the music.
     */
    public void openPromoScreen() {
        promoScreen = new promote.PromoScreen(gameName, this);
        SoundManager.stopChannelTwoCurrent();
        pendingMusic = false;
    }

    public void onFinished() {
        promoScreen = null;
        collectGarbage();
        updateMusic();
    }

    public void onStart() {
    }



    /**
     * Each channel's muted flag is set to the negation of the argument, so true unmutes both
     * channels and false mutes both.
     */
    protected static void processEvent(boolean paused) {
        SoundManager.setChannelTwoMuted(!paused);
        SoundManager.setChannelOneMuted(!paused);
    }

    /**
     * Battle and the battle-loading state (1 and 2) always silence channel two. On the title (0)
     * music is queued only when the settings allow it and the title screen asks for it. States 3
     * and 4 leave pendingMusic unchanged, and their transitions call this again once state becomes
     * 0.
     */
    public static void updateMusic() {
        if ((state == 1) || (state == 2)) {
            SoundManager.stopChannelTwoCurrent();
            pendingMusic = false;
        } else if (state == 0) {
            if (SettingsStore.musicOn) {
                pendingMusic = titleScreen.needsMusic();
            } else {
                SoundManager.stopChannelTwoCurrent();
                pendingMusic = false;
            }
        }
    }



    /**
     * The fixed seed makes the random sequence the same on every launch. The message fetched here
     * is the text drawn on the loading screen.
     */
    public BrewGame() {
        gameName = "mexican_wrestling_brew_2d";

        message = StringTable.getString(20);

        setRepeatDelay(2000);

        titleScreen = new TitleScreen(this);
        battleScreen = new BattleScreen();
        seedRandom(-559038737);
    }

    /**
     * Caches the images one at a time with a collection after each large load, to keep peak memory
     * low, and then loads the saved state.
     */
    protected void onInit() {
        ImageCanvas.cacheImage(40, -1);
        collectGarbage();
        ImageCanvas.cacheImage(40, 0);
        collectGarbage();
        ImageCanvas.cacheImage(78);
        collectGarbage();

        fighterAnimations = new Animation(105, 107);
        collectGarbage();

        bannerAnim = new Animation(159, 307);
        ImageCanvas.cacheImage(312);
        ImageCanvas.cacheImage(308);
        ImageCanvas.cacheImage(309);
        ImageCanvas.cacheImage(310);
        ImageCanvas.cacheImage(311);

        // ready becomes true when auto-save is off or settings storage is unavailable. Otherwise
        // it stays false after the settings load.
        ready = false;
        UpgradeStore.loadState();

        if (!UpgradeStore.autoSave) {
            ready = true;
        } else {
            SettingsStore.load();

            if (!SettingsStore.storageAvailable) {
                ready = true;
            }
        }

        // Music is forced off after the settings load, so a saved value for it is overridden at
        // startup.
        SettingsStore.musicOn = false;

        collectGarbage();

        titleScreen.loadResources();
        collectGarbage();
    }

    public static Animation getFighterAnimations() {
        return fighterAnimations;
    }

    /**
     * Silences all sound and pauses the game. In battle the battle screen is interrupted; in every
     * other state, transitions included, only the title music is stopped.
     */
    public void onPause() {
        if (promoScreen != null) {
            promoScreen.onShow();
        }

        SoundManager.stopAll();
        SoundManager.stopChannelTwoCurrent();
        paused = true;

        subState = 0;

        if (state == 1) {
            battleScreen.interrupt();
        } else {
            titleScreen.stopMusic();
        }
    }

    /**
     * Setting deadlineMillis to now lets the pause text and the resume key become active as soon
     * as the next check runs.
     */
    public void onResume() {
        if (promoScreen != null) {
            promoScreen.onHide();
        }
        deadlineMillis = System.currentTimeMillis();
    }

    private static boolean paused = false;

    private void onPauseEnd() {
        updateMusic();
    }

    int fps = 0;

    private static int totalTicks = 0;
    private static int lastTime;



    private static boolean holdFlag = false;

    private static boolean sizeChanged = false;

    public static boolean ready = false;

    protected int onUpdate(int now) {
        if (pendingExit) {
            exit();
        }

        // Example: two calls 40 ms apart give frameDelta 40 and fps 1000/40 = 25. A zero delta
        // leaves fps unchanged instead of dividing by zero.
        frameDelta = now - lastTime;
        if (frameDelta != 0) {
            fps = 1000 / frameDelta;
        }

        lastTime = now;
        totalTicks += frameDelta;

        int rawDelta = frameDelta;
        // The delta passed to screens is capped at 100 ms, so a long stall advances the game by at
        // most one capped step.
        if (frameDelta > 100) {
            frameDelta = 100;
        }

        // A transition keeps loading even while paused; everything else stops until the pause
        // ends.
        if ((paused) && (!transitioning)) {
            return 50;
        }

        if (promoScreen != null) {
            promoScreen.updateAnimation(now);
            return 50;
        }

        if (pendingMusic) {
            pendingMusic = false;
            SoundManager.playChannelTwo(21, true);
        }

        // States 2, 3 and 4 are loading transitions run one step per frame
        switch (state) {
            case 0:
                titleScreen.update(frameDelta);
                break;
            case 1:
                battleScreen.update(frameDelta);
                break;
            case 2:
                // Battle loading: reset the title and music, drop strings and cached images,
                // initialise battle, wait one idle frame, then play the banner.
                if (phase == 0) {
                    skipIntro = false;
                    updateMusic();
                    titleScreen.reset();
                    phase++;
                } else if (phase == 1) {
                    StringTable.reset();
                    collectGarbage();
                    ImageCanvas.dumpCache();
                    phase++;
                } else if (phase == 2) {
                    battleScreen.init();
                    phase++;
                } else if (phase == 3) {
                    phase++;
                } else if (phase == 4) {
                    elapsedTicks += frameDelta;
                    // The transition ends only when the accumulated time exceeds the banner's
                    // duration, measured with the clamped frame deltas.
                    if (elapsedTicks > bannerAnim.getDuration(0)) {
                        elapsedTicks = 0;
                        phase = -1;
                        state = 1;
                        transitioning = false;
                        resetState();
                    }
                }
                break;
            case 3:
                if (phase == 0) {
                    battleScreen.release();
                    phase++;
                } else if (phase == 1) {
                    StringTable.reset();
                    collectGarbage();
                    ImageCanvas.dumpCache();
                    phase++;
                } else if (phase == 2) {
                    // altMode lands on title page 21 and jumps there directly. Otherwise the title
                    // lands on page 0 and jumps there only when skipIntro is set.
                    if (altMode) {
                        titleScreen.setLandingPage(21);
                        titleScreen.jumpToPage(21);
                    } else {
                        titleScreen.setLandingPage(0);

                        if (skipIntro) {
                            titleScreen.jumpToPage(0);
                        }
                    }
                    titleScreen.start();
                    phase++;
                } else if (phase == 3) {
                    phase++;
                } else if (phase == 4) {
                    elapsedTicks += frameDelta;
                    if (elapsedTicks > bannerAnim.getDuration(0)) {
                        elapsedTicks = 0;
                        phase = -1;
                        state = 0;
                        transitioning = false;
                        updateMusic();
                        resetState();
                    }
                }
                break;
            case 4:
                if (phase == 0) {
                    collectGarbage();
                    phase++;
                } else if (phase == 1) {
                    titleScreen.setLandingPage(0);
                    titleScreen.jumpToPage(0);

                    phase++;
                } else if (phase == 2) {
                    // This transition skips step 3 and goes straight to the banner wait.
                    phase = 4;
                } else if (phase == 4) {
                    elapsedTicks += frameDelta;
                    if (elapsedTicks > bannerAnim.getDuration(0)) {
                        elapsedTicks = 0;
                        phase = -1;
                        state = 0;
                        transitioning = false;
                        updateMusic();
                        resetState();
                    }
                }
                break;
        }

        return 50;
    }

    /**
     * Precedence is pause, then promo, then transition: a paused game ignores presses, and the
     * promo screen receives keys even though a transition is running.
     */
    protected void onKeyPressed(int keyCode) {
        if (paused) {
            return;
        }

        if (promoScreen != null) {
            promoScreen.handleKeyPress(keyCode);
            return;
        }

        if (transitioning) {
            return;
        }

        if (state == 0) {
            titleScreen.onKeyPressed(keyCode);
        } else if (state == 1) {
            battleScreen.keyPressed(keyCode);
        }
    }

    protected void onKeyReleased(int keyCode) {
        if (paused) {
            // Resuming requires the pause deadline to have passed and a release of key code -5 or
            // 53. Any other release while paused is swallowed.
            if ((deadlineMillis < System.currentTimeMillis()) && ((keyCode == -5) || (keyCode == 53))) {
                paused = false;
                onPauseEnd();
            }
            return;
        }

        if (promoScreen != null) {
            promoScreen.handleKeyRelease(keyCode);
            return;
        }

        if (transitioning) {
            return;
        }

        if (state == 0) {
            titleScreen.onKeyReleased(keyCode);
        } else if (state == 1) {
            battleScreen.keyReleased(keyCode);
        }
    }

    // Switching to the game, title or select screen goes through a loading transition
    public static void changeState(int next) {
        // Values other than 0, 1 and 4 are stored directly as the new state, with no transition.
        state = next;
        if (next == 1) {
            state = 2;
            transitioning = true;
        } else if (next == 0) {
            state = 3;
            transitioning = true;
        } else if (next == 4) {
            state = 4;
            transitioning = true;
        }
    }

    protected void onPaint(vallevel.ImageCanvas g) {
        // Moving phase from -1 to 0 here means the loading screen is drawn at least once before
        // onUpdate begins the heavy loading steps.
        if (transitioning) {
            drawLoadingScreen(g);

            if (phase == -1) {
                phase = 0;
            }
            return;
        }

        if (paused) {
            drawPauseScreen(g);

            return;
        }

        if (promoScreen != null) {
            promoScreen.paint(g);
            return;
        }

        g.setFont(2);
        switch (state) {
            case 0:
                titleScreen.paint(g);
                break;
            case 1:
                try {
                    battleScreen.paint(g);
                } catch (Exception e) {
                    // rendering errors in the game screen are ignored
                }
                break;
        }

        // The cheat label is drawn over the title or battle screen only; the transition, pause and
        // promo branches return before reaching it.
        if (cheatMode) {
            g.setForegroundColor(16777215);
            g.setFont(1);
            g.drawString("cheat", 0, 0, 20);
        }
    }

    static void drawLoadingScreen(vallevel.ImageCanvas g) {
        int width = getHeight();
        int height = getWidth();
        g.setDrawMode(1);
        g.setFillColor(0);
        g.drawRect(0, 0, width, height);

        g.setFont(2);
        g.setForegroundColor(16777215);

        if (phase == 4) {
            // In step 4 the banner animation, played at elapsedTicks, replaces the loading bar.
            bannerAnim.draw(g, 0, elapsedTicks, width / 2, 180, 0);
        } else {
            int barHeight = ImageCanvas.getFrameHeight(312);

            g.drawFrame(312, width / 2, 180, 33);

            // reveal the loading bar in quarters as the phase advances
            g.setClip(0, 180 - phase * barHeight / 4, width, phase * barHeight / 4);

            // Example: with barHeight 40 and phase 2 the clip keeps 2*40/4 = 20 rows, from y 160
            // up to 180, so this frame is drawn only inside that band.
            g.drawFrame(308, width / 2, 180, 33);

            // Restores a full-screen clip so later drawing is not cut to the bar's band.
            g.setClip(0, 0, width, height);
        }

        g.drawString(message, width / 2, 180, 17);
    }

    static void drawPauseScreen(vallevel.ImageCanvas g) {
        int width = getHeight();
        int height = getWidth();

        g.setDrawMode(1);
        g.setFillColor(0);
        g.drawRect(0, 0, width, height);

        // The pause text stays hidden, leaving a blank screen, until deadlineMillis has passed.
        if (deadlineMillis > System.currentTimeMillis()) {
            return;
        }

        g.setFont(2);
        g.setForegroundColor(16777215);

        g.drawString(StringTable.getString(0), width / 2, height / 2, 17);
    }

    // The bottom of the message bar: MessageBox draws upwards from it
    static int getMessageBaseY() {
        return getWidth() - 20;
    }

    static String message;

    // Same linear congruential generator as java.util.Random
    public static void seedRandom(int seed) {
        // Scrambles the seed by XOR with the multiplier and keeps the low 48 bits, so seeding with
        // the same value always replays the same sequence.
        rngSeed = ((long) seed ^ 0x5DEECE66DL) & (1L << 48) - 1;
    }

    static int nextInt() {
        return nextBits(32);
    }

    /**
     * A bound of zero or less returns 0 rather than throwing.
     */
    static int nextIntBounded(int bound) {
        if (bound <= 0) {
            return 0;
        }
        // For a power of two the top bits are scaled down. Example: bound 8 gives (8 * r) >> 31,
        // which is the top three of the 31 bits, a value from 0 to 7.
        if ((bound & -bound) == bound) {
            return (int) ((bound * (long) nextBits(31)) >> 31);
        }
        int bits;
        int val;
        do {
            // A draw from the final, incomplete block of bound-sized ranges makes bits - val +
            // bound - 1 overflow negative, and that draw is rejected so every result is equally
            // likely.
            bits = nextBits(31);
            val = bits % bound;
        } while (bits - val + (bound - 1) < 0);
        return val;
    }

    static int nextBits(int bits) {
        // Each call advances the 48-bit state once and returns its top bits. With 31 bits the
        // result is never negative.
        rngSeed = (rngSeed * 0x5DEECE66DL + 0xBL) & (1L << 48) - 1;
        return (int) (rngSeed >>> (48 - bits));
    }

    public static void onTimerTick() {
    }

    protected void fillPalette(byte data[], int off, int len, int x, int y) {
        // Palette data is passed unchanged to ImageRenderer for recolouring.
        ImageRenderer.recolorPalette(data, off, len, x, y);
    }

    public static boolean altMode = false;

    private static int elapsedTicks = 0;
    private static int frameDelta;

    public static boolean skipIntro = false;

    public static boolean cheatMode = false;

    private static long deadlineMillis = 0L;
}

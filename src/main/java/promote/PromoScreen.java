/*
 * Runs a promotion screen that lists selected games, shows a slide for each one and opens
 * configured URLs. The constructor picks GameData entries using the Promote-Games-Shown property
 * and the current locale, copies them into compact slot arrays with an exit entry after the last
 * game, and computes the slide layout once. The host calls updateAnimation with a millisecond
 * clock, paint with an ImageCanvas, and the two key handlers; all of them share the state, animPos
 * and transition fields. Most state changes are requested through startTransition and applied in
 * updateAnimation once animPos reaches its target. Leaving ends in releaseResources, which unloads
 * images and calls the PromoCallback.
 */
package promote;

import javax.microedition.io.ConnectionNotFoundException;

import vallevel.ImageCanvas;
import vallevel.InputHandler;
import vallevel.Log;
import vallevel.ResourceManager;
import vallevel.StringTable;

public final class PromoScreen {

    /*******************************************************************************
     ********************************** Layout constants ***************************
     *******************************************************************************/

    private static final int BORDER_SMALL = 2;

    private static final int BORDER_LARGE = 5;

    private static final int FOCUS_BORDER = BORDER_LARGE;

    public static final int SCROLL_STEP_SMALL = 2;

    public static final int SCROLL_STEP_LARGE = 5;

    public static final int SCROLL_STEP_MAX = SCROLL_STEP_LARGE;


    /*******************************************************************************
     ************************* Publicly accessible methods *************************
     *******************************************************************************/

    /**
     * Return whether promo functionality is enabled. Promo is enabled unless the
     * Promote property is set to "off".
     * @return true if enabled, false if disabled
     */
    public static boolean isPromoEnabled() {
        // A missing property leaves promotion on. Only "off" in any letter case turns it off, so
        // "OFF" disables it but "no" or "false" do not.
        String promote = InputHandler.getAppProperty("Promote");
        if (promote == null)
            return true; // enabled by default
        promote = promote.toLowerCase();
        if (promote.equals("off"))
            return false;
        return true;
    }


    // Perform configuration check and data retrieving
    public PromoScreen(String unused, PromoCallback listener) {
        Log.log("promote_java_2d_offline v2.5.5");
        // Both checks only log; construction goes on whatever they find.
        Log.logIfFalse(isPromoEnabled(), "Promote is disabled!");
        // Every per-game array in GameData is indexed by the same game number, so their lengths
        // have to match.
        Log.logIfFalse(GameData.listImageIds.length == GameData.topImageIds.length
                && GameData.listImageIds.length == GameData.gameImageIds.length
                && GameData.listImageIds.length == GameData.titles.length
                && GameData.listImageIds.length == GameData.descriptions.length,
                "offline configuration: inconsistent array sizes");

        // promotion data
        slotListImageIds = new int[GameData.listImageIds.length + 1];
        // The game-only arrays get one element per configured game. The list-image and title
        // arrays get one extra element for the exit entry, which is stored right after the last
        // filled game slot.
        slotTopImageIds = new int[GameData.listImageIds.length];
        slotGameImageIds = new int[GameData.listImageIds.length];
        slotTitles = new String[GameData.listImageIds.length + 1];
        slotDescriptions = new String[GameData.listImageIds.length];
        slotNumbers = new int[GameData.listImageIds.length];

        //// Retrieve game slots which will be shown
        String shownGamesString = InputHandler.getAppProperty("Promote-Games-Shown");
        // contains numbers of slots that will be shown, range [0 .. number of slots-1]
        int gameIndicesArray[] = new int[GameData.listImageIds.length];
        // Counts the valid slot numbers read so far; gameIndicesArray keeps them as 0-based game
        // indices in property order, duplicates included.
        int shownSlotsCount = 0;

        // fetch slot numbers from attribute
        if (shownGamesString != null) {
            // An empty value leaves shownSlotsCount at 0, so no game is shown and noPromos becomes
            // true. An absent property instead shows every game.
            int shownGamesStringLen = shownGamesString.length();
            if (shownGamesStringLen != 0) {
                int scanPos = 0;
                do {
                    // Each pass takes the nearest of the three delimiters after scanPos, searching
                    // from scanPos + 1. Trace "1, 3": ',' at index 1 is nearest, giving "1";
                    // scanPos becomes 2, no delimiter follows index 3, so pos is the length 4 and
                    // " 3" trims to "3". The loop then ends.
                    int pos = -1;

                    int delimiters[] = {',', ';', ' '};
                    for (int i = 0; i < delimiters.length; i++) {
                        int found = shownGamesString.indexOf(delimiters[i], scanPos + 1);
                        if (found != -1 && (pos == -1 || found < pos))
                            pos = found;
                    }
                    // When no delimiter is left, the token runs to the end of the string.
                    if (pos == -1)
                        pos = shownGamesStringLen;

                    try {
                        // An empty or non-numeric token, or more valid tokens than there are
                        // games, throws inside this try. The error is only logged, that token is
                        // skipped and parsing goes on with the next one.
                        String subStr = shownGamesString.substring(scanPos, pos).trim();
                        // Numbers in the property are 1-based, so "1" selects GameData entry 0.
                        // Anything outside 1 to the number of games is logged and dropped.
                        int gameIndex = Integer.parseInt(subStr) - 1;
                        Log.logIfFalse(gameIndex >= 0 && gameIndex < GameData.listImageIds.length,
                                "Wrong slot number in Promote-Games-Shown");
                        if (gameIndex >= 0 && gameIndex < GameData.listImageIds.length) {
                            gameIndicesArray[shownSlotsCount] = gameIndex;
                            shownSlotsCount++;
                        }
                    } catch (Exception ex) {
                        Log.logIfFalse(false, "Error parsing Promote-Games-Shown");
                    }

                    // Steps past the delimiter; once scanPos reaches the string length the loop
                    // stops.
                    scanPos = pos + 1;
                } while (scanPos < shownGamesStringLen);
            }
        } else {
            // there was no Promote-Games-Shown in JAD
            // show all games!
            for (int i = 0; i < GameData.listImageIds.length; ++i) {
                gameIndicesArray[i] = i;
            }
            shownSlotsCount = GameData.listImageIds.length;
        }

        //// finished retrieving list of slots
        //// now fill slots with retrieved indices

        int totalSlotsCount = 0;
        // If the current locale matches none of GameData.locales, the index stays 0 and the first
        // locale's texts are used.
        String locale = ResourceManager.getCurrentLocale();
        int localeIndex = 0;

        for (int i = 0; i < GameData.locales.length; i++) {
            if (GameData.locales[i].equals(locale)) {
                localeIndex = i;
                break;
            }
        }

        // Slots are compacted: a game with no title or description for the locale is skipped. So
        // totalSlotsCount can end below shownSlotsCount, and slot i need not be game i.
        for (int i = 0; i < shownSlotsCount; ++i) {
            int gameIndex = gameIndicesArray[i];
            Log.logIfFalse(localeIndex < GameData.titles[gameIndex].length
                    && localeIndex < GameData.descriptions[gameIndex].length
                    && GameData.titles[gameIndex][localeIndex] != null
                    && GameData.descriptions[gameIndex][localeIndex] != null,
                    "Promotional data missing or incorrect");
            // The same test the log line uses decides whether the game gets a slot. An exception
            // while copying is logged and skips only that game.
            try {
                if (localeIndex < GameData.titles[gameIndex].length
                        && localeIndex < GameData.descriptions[gameIndex].length
                        && GameData.titles[gameIndex][localeIndex] != null
                        && GameData.descriptions[gameIndex][localeIndex] != null) {
                    slotListImageIds[totalSlotsCount] = GameData.listImageIds[gameIndex];
                    slotTopImageIds[totalSlotsCount] = GameData.topImageIds[gameIndex];
                    slotGameImageIds[totalSlotsCount] = GameData.gameImageIds[gameIndex];
                    slotDescriptions[totalSlotsCount] = GameData.descriptions[gameIndex][localeIndex];
                    slotTitles[totalSlotsCount] = GameData.titles[gameIndex][localeIndex];
                    // Keeps the 1-based game number so the slide screen can build the
                    // Promote-Game-URL-<number> property name for this slot.
                    slotNumbers[totalSlotsCount] = gameIndex + 1;
                    totalSlotsCount++;
                }
            } catch (Exception e) {
                Log.logIfFalse(false, "error during loading game!");
            }
        }

        // With no usable slot, the list and slides are never shown; updateAnimation goes straight
        // to the WAP site or the dialog.
        noPromos = totalSlotsCount == 0;

        // save callback
        this.listener = listener;

        // lastTime 0 means no frame time has been seen yet; updateAnimation only records the first
        // time it gets and skips that frame.
        lastTime = 0;
        frameDelta = 0;

        // store screen size
        screenWidth = InputHandler.getHeight();
        screenHeight = InputHandler.getWidth();

        // the last slot is the exit entry with the promo title
        slotListImageIds[totalSlotsCount] = 332;
        slotTitles[totalSlotsCount] = exitSlotTitle;
        // slotCount counts games only. Index slotCount is the exit entry, so list code covers
        // slotCount + 1 rows while slide code stays below slotCount.
        slotCount = totalSlotsCount;

        // The cover starts fully shown, with animPos and animTarget both 100. The next-transition
        // fields are always set again by startTransition before updateAnimation reads them.
        targetState = STATE_STARTUP;
        state = STATE_STARTUP;
        animPos = 100;
        animTarget = 100;
        nextAnimPos = 0;
        nextAnimTarget = 100;
        animLength = transitionDuration;
        selectedIndex = 0;
        scrollOffset = 0;
        elapsed = 0;
        introDone = false;

        introIndex = 0;

        // Fixed pixel sizes from which all bar, arrow and dialog geometry below is derived.
        softKeyHeight = 31;

        strokeWidth = 4;
        pendingFrames = 0;
        selectedSlot = 0;
        repaintRequested = false;
        hasSoftKeys = true;
        keyPending = false;

        // calculate important vars for displaying slots, positioning and everything

        int slot0Width = ImageCanvas.getFrameWidth(slotGameImageIds[0]);
        int slot0Height = ImageCanvas.getFrameHeight(slotGameImageIds[0]);
        int fontHeight = ImageCanvas.getFontHeight(3);
        // Free height between the bars; with soft keys both the top and the bottom bar take
        // softKeyHeight.
        int availableHeight = screenHeight - softKeyHeight * (hasSoftKeys ? 2 : 1);

        // A game image wider than 4/7 of the screen leaves no room beside it, so the description
        // goes below it. On a 240-pixel-wide screen the limit is 137: a 150-pixel image puts the
        // text below, with slotTextX 30 and slotTextWidth 180.
        boolean textBelowImage = (slot0Width > (screenWidth * 4) / 7);

        if (textBelowImage) {
            slotTextX = (screenWidth / 8);
            slotTextWidth = screenWidth - screenWidth / 4;
        } else {
            // Beside the image, the text starts one eighth of the width plus the image width in,
            // and keeps a one-sixteenth margin on the right.
            slotTextX = (screenWidth / 8) + slot0Width;
            slotTextWidth = screenWidth - slotTextX - (screenWidth / 16);
        }

        int maxNumberOfLines = 0;

        // This measure-only pass (null canvas, drawText false) finds the largest number of wrapped
        // lines among all descriptions, so every slide reserves the same text height.
        for (int slotIndex = 0; slotIndex < totalSlotsCount; slotIndex++) {
            // measure the description at full text width
            int lines = drawWrappedText(null, slotDescriptions[slotIndex], 3,
                    0, 0, slotTextWidth, 0, false);
            if (lines > maxNumberOfLines)
                maxNumberOfLines = lines;
        }

        slotTextHeight = maxNumberOfLines * fontHeight; // description text height
        if (textBelowImage) {
            // The description is shown only if the image, the text and a 2-pixel gap fit between
            // the bars; otherwise the image is just centered.
            showDescription = availableHeight >= slotTextHeight + slot0Height + 2;
            // horizontal center
            gameImageX = (screenWidth - slot0Width) / 2;
            int minScreenImageOffset = softKeyHeight;
            int maxScreenImageOffset = (screenHeight * 3) / 10;
            // The proposal stacks, from the bottom bar upward, the text, two font lines of gap and
            // the image, and is then clamped to softKeyHeight .. 30% of the screen height. With
            // height 320, bar 31, text 48, font 16 and image 120: 320-31-48-32-120 = 89, which
            // lies inside 31..96, so gameImageY is 89.
            int gameImageYProposal =
                    screenHeight - (hasSoftKeys ? softKeyHeight : 0) - slotTextHeight - fontHeight * 2 - slot0Height;
            int centeredTop = softKeyHeight + (availableHeight - slot0Height) / 2;
            // range-check the proposal when the text fits, otherwise center the image
            gameImageY = showDescription
                    ? (gameImageYProposal < minScreenImageOffset ? minScreenImageOffset
                            : gameImageYProposal > maxScreenImageOffset ? maxScreenImageOffset : gameImageYProposal)
                    : centeredTop;

            // locate text in vertical space between bottom of image and keys
            int topBorder = gameImageY + slot0Height;
            // The text is centered between the image bottom and the bottom bar. Continuing the
            // example, topBorder 209 and bottomBorder 289 give slotTextY 209 + (80-48)/2 = 225.
            int bottomBorder = screenHeight - (hasSoftKeys ? softKeyHeight : 0);
            slotTextY = topBorder + (bottomBorder - topBorder - slotTextHeight) / 2;
        } else {
            // game image is big
            gameImageY = (screenWidth > screenHeight ?
                    (screenHeight - slot0Height) / 2 :
                    // in portrait mode, move image upper
                    (screenHeight * 4) / 7 - slot0Height / 2);

            // The left margin is one sixteenth of the width, but never more than the image's
            // distance below the top bar.
            gameImageX = ((gameImageY - softKeyHeight) > (screenWidth / 16) ? (screenWidth / 16) : (gameImageY - softKeyHeight));
            showDescription = true;

            // Text beside a large image starts a quarter bar below the tallest top image, since
            // those drop in from above on slides, and is centered down to the bottom bar.
            int maxTopImageHeight = 0;

            // place text below the tallest top image
            for (int slotIndex = 0; slotIndex < totalSlotsCount; slotIndex++) {
                int topImageHeight = ImageCanvas.getFrameHeight(slotTopImageIds[slotIndex]);
                maxTopImageHeight = (topImageHeight > maxTopImageHeight) ? topImageHeight : maxTopImageHeight;
            }

            int topBorder = maxTopImageHeight + softKeyHeight / 4;
            int bottomBorder = screenHeight - (hasSoftKeys ? softKeyHeight : 0);
            slotTextY = topBorder + (bottomBorder - topBorder - slotTextHeight) / 2;
        }
    }

    /**
     * Input counts only when no transition is running: animPos must be 100 and no state change may
     * be pending. Key codes are compared raw. -1/'2' and -2/'8' move the list selection, -3/'4'
     * and -4/'6' change the slide, -21/-5/'5' select, and -22/0 go back.
     */
    public void handleKeyPress(int key) {
        // ignore keys unless the animation has just finished
        if (animPos != 100 || state != targetState)
            return;

        switch (state) {
            // Keys do nothing on the cover; updateAnimation moves on to the list by itself.
            case STATE_STARTUP: // promo cover screen
                break;

            case STATE_LIST:
                switch (key) {
                    case -21:
                    case -5:
                    case '5':
                        // selectedIndex equal to slotCount is the exit entry. It requests the WAP
                        // site URL instead of opening a slide.
                        if (selectedIndex == slotCount) {
                            // exit entry: open the site, show the dialog if that fails
                            if (!openWapSite()) {
                                // animPos is already 100 here, so this target is met at once: the
                                // next updateAnimation switches to the dialog without a fade, and
                                // the dialog starts fully shown.
                                startTransition(100, STATE_DIALOG, 100, 100);
                            }
                        } else {
                            // game's info
                            startTransition(0, STATE_DETAIL, 0, 100);
                        }
                        break;
                    case -1:
                    case '2':
                        // In the list the selection runs from 0 to slotCount inclusive, with the
                        // exit entry last.
                        if (selectedIndex > 0)
                            selectedIndex--;
                        break;
                    case -2:
                    case '8':
                        if (selectedIndex < slotCount)
                            selectedIndex++;
                        break;
                    // Back only sets keyPending here. Teardown waits for the key-up of -22 or 0 in
                    // handleKeyRelease.
                    case -22:
                    case 0:
                        // exit happens on key release
                        keyPending = true;
                        break;
                }
                break;
            case STATE_DETAIL:
                if (scrollOffset == 0) // don't react while scrolling
                {
                    switch (key) {
                        case -22:
                        case 0:
                            // The current screen first runs animPos from 100 down to 0, then
                            // updateAnimation switches state and runs it from 0 back to 100. With
                            // a 1000 ms length and 50 ms frames, each half moves 6 per frame and
                            // takes about 17 frames.
                            startTransition(0, STATE_LIST, 0, 100);
                            break;
                        case -21:
                        case -5:
                        case '5':
                            // Passes the game's 1-based number, not the slot index, because slots
                            // are compacted. If opening fails, the dialog returns here afterwards,
                            // since selectedIndex still names a game.
                            if (!openGameUrl(slotNumbers[selectedIndex])) {
                                // download url could not be opened
                                startTransition(100, STATE_DIALOG, 100, 100);
                            }
                            break;
                        case -3:
                        case '4':
                            // selectedIndex changes at once and the new slide starts a full screen
                            // width away. updateAnimation shrinks scrollOffset toward 0, and paint
                            // draws the old slide beside the new one until it reaches 0.
                            if (selectedIndex > 0) {
                                selectedIndex--;
                                // start scrolling instantly
                                scrollOffset = -screenWidth;
                            }
                            break;
                        case -4:
                        case '6':
                            // On slides the selection stops at slotCount - 1, the last game; the
                            // exit entry can only be reached from the list.
                            if (selectedIndex < slotCount - 1) {
                                selectedIndex++;
                                // start scrolling instantly
                                scrollOffset = screenWidth;
                            }
                            break;
                    }
                }
                break;
            case STATE_DIALOG:
                switch (key) {
                    case -21:
                    case -5:
                    case '5':
                    case 0:
                        // With games to show, any of these keys returns to the screen that opened
                        // the dialog, chosen from selectedIndex. With none, the key only sets
                        // keyPending, and handleKeyRelease finishes the promo.
                        if (!noPromos) {
                            // get back to the list or the game screen
                            startTransition(100,
                                    selectedIndex == slotCount ? STATE_LIST : STATE_DETAIL, 100, 100);

                        } else
                            keyPending = true;
                }
                break;
        }
    }

    // handle key up, only used for leaving the promo
    public void handleKeyRelease(int key) {
        // Same guard as in handleKeyPress. Any key release clears keyPending, so pressing back and
        // then releasing a different key cancels the exit.
        if (animPos != 100 || state != targetState)
            return;

        if (keyPending) {
            switch (state) {
                case STATE_LIST:
                    switch (key) {
                        case -22:
                        case 0:
                            releaseResources();
                            break;
                    }
                    break;
                case STATE_DIALOG:
                    switch (key) {
                        case -21:
                        case -5:
                        case '5':
                        case 0:
                            if (noPromos)
                                releaseResources();
                            break;
                    }
                    break;
            }
            keyPending = false;
        }

    }

    public void onShow() {
    }

    public void onHide() {
    }

    /**
     * Advances by the time aTime in milliseconds. It computes frameDelta from lastTime, moves
     * animPos toward animTarget, applies a pending state change once the target is reached, then
     * does the work for the current state. Transitions, intro caching and page scrolling advance
     * only here.
     */
    public void updateAnimation(int aTime) {
        // With nothing to show, the first call requests the WAP site. If openWapSite returns true
        // the promo ends at once; otherwise the dialog is set directly, without a transition, and
        // later calls do nothing.
        if (noPromos) {
            // nothing to promote: open the site, or show the dialog if that fails
            if (state != STATE_DIALOG) {
                if (!openWapSite()) {
                    targetState = STATE_DIALOG;
                    state = STATE_DIALOG;
                    animPos = 100;
                } else
                    releaseResources();
            }
            return;
        }

        if (lastTime == 0) // prevents big time value if device was idle for long
            // time, right at start
        {
            lastTime = aTime;
            return;
        }

        frameDelta = aTime - lastTime; // frame delta in milliseconds
        lastTime = aTime;

        // When progress has reached its target and a new state is pending, the state switches and
        // animPos/animTarget take the values that startTransition stored.
        if (animPos == animTarget) {
            if (targetState != state) {
                state = targetState;
                animPos = nextAnimPos;
                animTarget = nextAnimTarget;
                animLength = transitionDuration;
            }
        } else {
            // The step is the share of animLength that elapsed, plus one so that very short frames
            // still make progress; 50 ms of 1000 gives 6. Overshoot is caught by comparing
            // direction before and after the step: from 97 a step of 6 reaches 103, 100 > 103 is
            // no longer true, so animPos is clamped to 100.
            int delta = (frameDelta * 100) / animLength + 1;
            boolean forward = animTarget > animPos;
            animPos += delta * (forward ? 1 : -1);
            if (forward != animTarget > animPos)
                animPos = animTarget;
        }

        switch (state) {
            case STATE_STARTUP:
                // elapsed also grows while the images are being cached, so the 500 ms minimum on
                // the cover overlaps the intro work.
                elapsed += frameDelta;
                if (!introDone) {
                    // one image per frame during the intro
                    int[][] imagesArray = {slotListImageIds, slotTopImageIds, slotGameImageIds};
                    ImageCanvas.cacheImage(imagesArray[introIndex % imagesArray.length][introIndex / imagesArray.length]);

                    introIndex++;
                    if (introIndex == slotCount * imagesArray.length) {
                        ImageCanvas.cacheImage(slotListImageIds[slotCount]);
                        introDone = true;
                    }
                } else {
                    // Target 100 is already met, so the list takes over on the next frame and
                    // animates in from 0.
                    if (elapsed >= 500)
                        startTransition(100, STATE_LIST, 0, 100);
                }
                break;

            case STATE_LIST:
            case STATE_DIALOG:
                break;

            case STATE_DETAIL:
                // The offset shrinks by one screen width per scrollDuration ms: a 240-pixel width
                // and 50 ms frames move 12 pixels per frame. The sign keeps the direction, and
                // reaching zero ends the scroll.
                if (scrollOffset != 0) {
                    boolean positive = scrollOffset > 0;
                    int absOffset = Math.abs(scrollOffset);

                    absOffset -= frameDelta * screenWidth / scrollDuration;
                    if (absOffset <= 0) {
                        scrollOffset = 0;
                        state = STATE_DETAIL;
                    } else
                        scrollOffset = positive ? absOffset : -absOffset;

                }
                break;
            default:
                Log.logIfFalse(false, "Unknown error, please contact support");

        }

    }

    /**
     * The bars grow with animPos: animPos 50 with a 31-pixel bar gives a 15-pixel bar. On the
     * cover they are hidden, and they are never taller than softKeyHeight.
     */
    public void paint(ImageCanvas g) {
        repaintRequested = true;
        int barHeight = (animPos * softKeyHeight) / 100;
        if (state == STATE_STARTUP)
            barHeight = 0;
        else if (barHeight > softKeyHeight)
            barHeight = softKeyHeight;

        paintBackground(g, barHeight);

        if (barHeight > 0) {
            // The top bar is left out on the list and on a dialog opened from the exit entry; the
            // bottom bar follows hasSoftKeys.
            paintBars(g, (state != STATE_LIST) && (state != STATE_DIALOG || selectedIndex != slotCount), hasSoftKeys, barHeight);
        }

        switch (state) {
            case STATE_STARTUP: // startup screen
                g.setFont(3);
                g.drawString(titleText, screenWidth / 2, screenHeight / 2, 3);
                break;
            case STATE_LIST: // slots list
                paintGameGrid(g, animPos == 100, animPos);
                if (animPos == 100) {
                    // The left key shows command 1 on the exit entry and 2 on a game; the right
                    // key always shows command 3. softkeyToImage turns these numbers into images.
                    int slotsLeftSoftkey = selectedIndex == slotCount ? 1 : 2;
                    paintSoftKeys(g, barHeight, slotsLeftSoftkey, 3, false);
                }
                break;

            case STATE_DETAIL:
                paintGameSlide(g, selectedIndex, animPos, scrollOffset);

                if (scrollOffset != 0) // scroll in progress
                {
                    // draw the slot that comes from the opposite side
                    int extrapolateOffset = scrollOffset + screenWidth * (scrollOffset > 0 ? -1 : 1);
                    // The other slide sits one screen width away on the opposite side. After
                    // moving to the next game scrollOffset is positive and the previous slide is
                    // drawn at scrollOffset - screenWidth: width 240 and offset 100 put the new
                    // slide at 100 and the old one at -140.
                    paintGameSlide(g, selectedIndex + (scrollOffset > 0 ? -1 : 1), 100, extrapolateOffset);
                } else {
                    if (animPos == 100) {
                        // Soft keys and page arrows appear only once the slide has stopped; each
                        // arrow shows only where a neighbouring game exists.
                        paintSoftKeys(g, barHeight, 4, 3, true);
                        paintPageArrows(g, barHeight, selectedIndex > 0, selectedIndex < slotCount - 1);
                    }
                }
                break;
            case STATE_DIALOG:
                // The dialog is drawn over a still copy of the screen that opened it, chosen from
                // selectedIndex.
                if (selectedIndex == slotCount)
                    paintGameGrid(g, false, 100);
                else
                    paintGameSlide(g, selectedIndex, 100, 0);
                paintDialog(g, dialogText);
                break;
        }
    }

    /**
     * Only records the request. When updateAnimation sees animPos reach aTarget, it sets state to
     * aNewState, animPos to aNextAnimPos and animTarget to aNextAnimTarget.
     */
    private void startTransition(int aTarget, int aNewState, int aNextAnimPos, int aNextAnimTarget) {
        animTarget = aTarget;
        targetState = aNewState;
        nextAnimPos = aNextAnimPos;
        nextAnimTarget = aNextAnimTarget;
    }

    /**
     * Grid of all slots
     * @param g
     * @param isFocused is the selected slot focused
     * @param progress transition progress (0-100)
     */
    private void paintGameGrid(ImageCanvas g, boolean isFocused, int progress) {
        // shiftValueHorizontal 100 puts every row at the horizontal center and 0 spreads the rows
        // sideways. While the list enters it follows progress from 0 to 100. While the list is
        // left, with progress falling from 100, it reaches 0 by progress 50 (75 gives 50) and
        // stays 0 below that.
        boolean transitionFinished = state == targetState;
        // how much the slots are spread from the center
        int shiftValueHorizontal = transitionFinished ? progress : (progress < 50 ? 0 : (progress - 50) * 2);
        // This moves only the selected tile while the list is left: progress 60 gives 90, and at
        // progress 33 or less it is under 50, so the tile sits at the screen center.
        int shiftValueVertical = transitionFinished ? 100 : (progress < 66 ? progress * 3 / 2 : 100);
        final int topMargin = 10;

        int availableHeight = screenHeight - (hasSoftKeys ? softKeyHeight : 0);
        int slot0Height = ImageCanvas.getFrameHeight(slotListImageIds[0]);
        // List images 24 pixels tall or less are drawn as an icon followed by the title across
        // nearly the full width, instead of as picture tiles.
        boolean onlyText = slot0Height <= 24;

        int slot0Width = onlyText ? screenWidth - 8 : ImageCanvas.getFrameWidth(slotListImageIds[0]);
        int allSlots = slotCount + 1;
        // The free height between the top margin and the bottom bar is split into allSlots + 1
        // equal gaps, one above each row and one below the last.
        int slotYPadding = (availableHeight - topMargin - allSlots * slot0Height) / (allSlots + 1);
        // allSlots rounded down to an even number, so 5 rows give 4; this count sets how far the
        // rows spread sideways.
        int evenSlots = allSlots - (allSlots & 1);

        // At shift 0 the rows spread far to both sides. With 4 rows, width 240 and tile 100,
        // startX is -(2*240 + 3*100)/2 = -390, lastX is 630 and spacing is 340, giving centers at
        // -390, -50, 290 and 630. At shift 100 startX becomes 120, equal to lastX, so spacing is 0
        // and every center meets at mid-screen.
        int startX = -((evenSlots - 2) * screenWidth + (evenSlots - 1) * slot0Width) / 2;

        // animate slot spacing from center to spreaded
        startX += ((screenWidth / 2) - startX) * shiftValueHorizontal / 100;
        int lastX = screenWidth - startX;
        int spacingX = (lastX - startX) / (evenSlots - 1);

        // one row per slot
        for (int i = 0; i < allSlots; i++) {
            boolean selected = (i == selectedIndex && isFocused);

            // While the list is left, rows are laid out from lastX downward, the mirror of the
            // entry order.
            int x = (transitionFinished ? (startX + spacingX * i) : (lastX - spacingX * i)) - slot0Width / 2;

            int y = topMargin + slotYPadding + (slotYPadding + slot0Height) * i;

            // the selected slot zooms to the center during transitions
            if (i == selectedIndex && !transitionFinished) {

                int xCenter = (screenWidth - slot0Width) / 2;
                int yCenter = (screenHeight - slot0Height) / 2;
                x = xCenter;
                // With shiftValueVertical below 50 the selected tile stays at the screen center;
                // above 50 it moves back toward its row, so 75 puts it halfway.
                y = shiftValueVertical < 50 ? yCenter : (y + ((yCenter - y) * (100 - shiftValueVertical) / 50));
            }

            if (onlyText) {
                int imageWidth = ImageCanvas.getFrameWidth(slotListImageIds[0]);
                ImageCanvas.getFontHeight(3);
                ImageCanvas.stringWidth(3, slotTitles[i]);
                g.setFont(3);
                g.drawFrame(slotListImageIds[i], x + imageWidth / 2,
                        y + slot0Height / 2, 3);
                g.drawString(slotTitles[i],
                        x + imageWidth + 1,
                        y + slot0Height / 2, 6);
                if (selected) {
                    // lastTime / 300 % 2 flips every 300 ms; it drives the blink of the selection
                    // frame, the tile background and the arrow distance.
                    g.setForegroundColor(lastTime / 300 % 2 == 0 ? COLOR_SELECTED : COLOR_BORDER);
                    g.setDrawMode(2);
                    g.drawRect(x - BORDER_SMALL, y - BORDER_SMALL, slot0Width + BORDER_SMALL * 2, slot0Height + BORDER_SMALL * 2);
                }
            } else if (!selected) {
                // non-selected, just draw image with a frame
                g.drawFrame(slotListImageIds[i],
                        x, y, 20);
                g.setForegroundColor(COLOR_SELECTED);

                g.setDrawMode(2);

                g.drawRect(x, y,
                        slot0Width - 2,
                        slot0Height - 2);
                g.drawRect(x + 1, y + 1,
                        slot0Width - 4,
                        slot0Height - 4);
            } else {
                // selected: blinking background, clipped image and arrows on both sides
                g.setForegroundColor(lastTime / 300 % 2
                        == 0 ? COLOR_SELECTED : COLOR_BORDER);
                g.fillRect(x + 2, y + 2,
                        slot0Width - 2,
                        slot0Height - 2);

                // The clip is saved and restored around the tile image, which is inset 4 pixels
                // inside the blinking background, so later drawing is not cut to this tile.
                int store_frameClipX = g.getClipX();
                int store_frameClipY = g.getClipY();
                int store_frameClipWidth = g.getClipWidth();
                int store_frameClipHeight = g.getClipHeight();

                g.setClip(x + 4, y + 4,
                        slot0Width - 6,
                        slot0Height - 6);
                g.drawFrame(slotListImageIds[i],
                        x + 2, y + 2, 20);

                g.setClip(store_frameClipX, store_frameClipY, store_frameClipWidth, store_frameClipHeight);

                int imageIndex = 327;
                // Arrow image 327 is drawn on both sides of the tile, offset by half or a quarter
                // of its width in step with the blink, so the arrows move out and in.
                int arrowOffset = ImageCanvas.getFrameWidth(imageIndex) / (lastTime / 300 % 2 == 0 ? 2 : 4);
                g.drawFrameTransformed(imageIndex, x + 2 - arrowOffset, y + slot0Height / 2,
                        10, 0);
                g.drawFrameTransformed(imageIndex, x + slot0Width - 2 + arrowOffset,
                        y + slot0Height / 2,
                        6,
                        2);
            }
        }
    }

    /**
     * Paint background with a vertical gradient
     */
    private void paintBackground(ImageCanvas g, int barHeight) {
        // Fills 2-pixel bands from the top down. After each band every channel rises by deltaH and
        // is clamped to its own range, so the top band is COLOR_BACKGROUND and the lower bands
        // grow lighter.
        int shiftY = 2;
        int color = COLOR_BACKGROUND;

        int r1 = Math.abs(0) >>> 16;
        int g1 = Math.abs(-4352) >>> 8;
        int b1 = Math.abs(-170);

        int maxColor = r1 > g1 ? (r1 > b1 ? r1 : b1) : (g1 > b1 ? g1 : b1);
        // Integer division: on a screen taller than twice maxColor, deltaH is 0 and the background
        // stays one flat color.
        int deltaH = (maxColor * 2) / screenHeight;

        for (int y = 0; y < screenHeight; y += 2) {
            g.setForegroundColor(color);
            g.fillRect(0, y, screenWidth, shiftY);
            int r = color & 0xFF0000;
            int gc = color & 0x00FF00;
            int b = color & 0x0000FF;

            // Each channel lives in its own variable at its own bit position and is clamped before
            // the channels are combined, so an overflow cannot carry into the next channel.
            r += (deltaH << 16);
            gc += (deltaH << 8);
            b += deltaH;

            // range check
            if (r < 0x010000)
                r = 0;
            if (r > 0xff0000)
                r = 0xff0000;

            if (gc < 0x000100)
                gc = 0;
            if (gc > 0x00ff00)
                gc = 0x00ff00;

            if (b < 0)
                b = 0;
            if (b > 0x0000ff)
                b = 0x0000ff;

            color = r | gc | b;
        }
    }

    /**
     * Paint top/bottom bars
     * @param g ImageCanvas for drawing
     * @param showTopBar whether the top bar is drawn
     * @param softKeys are soft keys displayed on screen?
     * @param barHeight bar height during animation
     */
    private void paintBars(ImageCanvas g, boolean showTopBar, boolean softKeys, int barHeight) {
        // paint top/bottom background (keys background)
        if (showTopBar) {
            // The top bar slides in from above: at barHeight 0 it is fully off-screen, at
            // softKeyHeight fully visible, with a strokeWidth line along its lower edge.
            g.setForegroundColor(COLOR_SELECTED);
            g.fillRect(0, -softKeyHeight + barHeight, screenWidth, softKeyHeight);
            g.setForegroundColor(COLOR_BORDER);
            g.fillRect(0, barHeight - strokeWidth, screenWidth, strokeWidth);
        }

        if (softKeys) {
            g.setForegroundColor(COLOR_BORDER);
            // The bottom bar rises from below in the same way, drawn from screenHeight -
            // barHeight, with its stroke along its top edge.
            g.fillRect(0, screenHeight - barHeight, screenWidth, softKeyHeight);
            g.setForegroundColor(COLOR_SELECTED);
            g.fillRect(0, screenHeight - barHeight, screenWidth, strokeWidth);
        }

        if (softKeys) {
            // On screens narrower than 176 pixels, the centered bottom image moves 10 pixels to
            // the right.
            g.drawFrame(328,
                    screenWidth < 176 ?
                            (screenWidth / 2 + 10) : (screenWidth / 2),
                    screenHeight - barHeight + softKeyHeight / 2, 3);
        }

        if (showTopBar)
            g.drawFrame(329, 0,
                    -softKeyHeight + barHeight, 20);

        if (softKeys) {
            g.drawFrame(330, screenWidth,
                    screenHeight - barHeight, 40);
        }
    }

    /**
     * Draw text wrapped to the given width, centered horizontally, or only count its lines
     * @param g
     * @param text text to draw
     * @param font font to use
     * @param x x-offset of drawing rect
     * @param y y-offset of drawing rect
     * @param width width of drawing rect
     * @param height height of drawing rect
     * @param drawText if false, 'ghost' iteration happens (just measure text, don't draw)
     * @return number of lines
     */
    private int drawWrappedText(ImageCanvas g, String text, int font, int x, int y,
                                            int width, int height, boolean drawText) {
        // Drawing needs a canvas. With drawText false, g may be null and only the lines are
        // counted; the constructor and paintDialog use that count for sizing.
        Log.logIfFalse(g != null || !drawText, "Can't paint");

        boolean visible = drawText && g != null;
        int actualY = y;

        if (visible) {
            g.setClip(x, actualY, width, height);
            g.setFont(font);
        }

        int fontHeight = ImageCanvas.getFontHeight(font);
        // actualY starts one line down and each drawn line uses actualY - fontHeight, so the first
        // line's top is at y.
        actualY += fontHeight;

        // Null or empty text draws nothing and returns 0 lines.
        int linesNumber = 0;
        if (text != null) {
            int length = text.length();
            int startFrom = 0;

            while (startFrom < length) {
                // Each line runs from startFrom to the index that ImageCanvas.findLineBreak
                // returns for this width; the next line starts at the index
                // StringTable.skipWhitespace returns from there.
                int endAt = ImageCanvas.findLineBreak(text, startFrom, font, width);

                if (visible) {
                    g.drawSubstring(text, startFrom,
                            endAt - startFrom,
                            x + width / 2,
                            actualY - fontHeight, 17);
                    actualY += fontHeight;
                }

                startFrom = StringTable.skipWhitespace(text, endAt);

                linesNumber++;
            }
        }

        // The clip is reset to the whole screen, not to the clip that was set before the call.
        if (visible)
            g.setClip(0, 0, screenWidth, screenHeight);
        return linesNumber;
    }

    /**
     * Paint page-left/right arrows
     * @param g
     * @param barHeight current height of the bars
     * @param left show left arrow?
     * @param right show right arrow?
     */
    private void paintPageArrows(ImageCanvas g, int barHeight, boolean left, boolean right) {
        // Arrows sit at least a twentieth of the width in from each edge, further if a quarter of
        // image 325 is wider, and vertically in the middle of the top bar above its stroke.
        int arrowWidth = ImageCanvas.getFrameWidth(325) / 4;
        int x = (arrowWidth > screenWidth / 20 ? arrowWidth : screenWidth / 20);
        int xRight = screenWidth - x;
        int y = (barHeight - strokeWidth) / 2;
        if (left)
            g.drawFrameTransformed(325, x, y, 6, 2);
        if (right)
            g.drawFrameTransformed(325, xRight, y, 10, 0);
    }


    /**
     * paint soft keys
     * @param g
     * @param barHeight currently shown bar height (used in transitions)
     * @param leftCommand left softkey command
     * @param rightCommand right softkey command
     * @param highlightLeft whether the left key gets a blinking highlight
     */
    private void paintSoftKeys(ImageCanvas g, int barHeight, int leftCommand, int rightCommand, boolean highlightLeft) {
        // softkeyToImage returns -1 for "no key", and every drawing step below is skipped for -1.
        int leftSoftkeyImage = softkeyToImage(leftCommand);
        int rightSoftkeyImage = softkeyToImage(rightCommand);

        // The middle of the visible part of the bottom bar, so the keys ride with the bar during
        // transitions.
        final int y = (screenHeight - barHeight / 2);
        int xOffset = ImageCanvas.getFrameWidth(323) / 8;

        // paint blinking highlight
        if (leftSoftkeyImage != -1) {
            // The highlight behind the left key is on for 600 ms, then off for 600 ms.
            if (lastTime / 600 % 2 == 0 && highlightLeft) {
                g.drawFrameTransformed(326, 0,
                        screenHeight - (softKeyHeight - barHeight), 36,
                        0);
            }
        }

        // paint soft keys themselves
        if (leftSoftkeyImage != -1)
            g.drawFrame(leftSoftkeyImage,
                    xOffset, y, 6);
        if (rightSoftkeyImage != -1) {
            g.drawFrame(rightSoftkeyImage,
                    screenWidth - xOffset, y, 10);
        }

        repaintRequested = false;
    }

    /**
     * Paint game slide
     * @param g
     * @param slotIndex slot number
     * @param animationValue animation value (0-100)
     * @param xScrolling additional shift during horizontal scrolling
     */
    private void paintGameSlide(ImageCanvas g, int slotIndex, int animationValue, int xScrolling) {
        // slotIndex has to be a game slot below slotCount, because the top and game image arrays
        // have no exit entry.
        int topImage = slotTopImageIds[slotIndex];
        int gameImage = slotGameImageIds[slotIndex];
        String description = slotDescriptions[slotIndex];

        int gameImageWidth = ImageCanvas.getFrameWidth(gameImage);
        int gameImageHeight = ImageCanvas.getFrameHeight(gameImage);
        // x starts just off the left edge at animationValue 0 and reaches gameImageX at 100. With
        // gameImageX 15 and width 150, value 50 gives -150 + 165*50/100 = -68; the scroll offset
        // shifts it further.
        int x, y;

        // The clip covers the area between the bars, moved by xScrolling, so the game image and
        // its frame are cut at the bars.
        g.setClip(xScrolling, hasSoftKeys ? softKeyHeight : 0, screenWidth, screenHeight - softKeyHeight * (hasSoftKeys ? 2 : 1));

        // game image slides in from the left
        x = -gameImageWidth + xScrolling + (gameImageX + gameImageWidth) * animationValue / 100;
        y = gameImageY;

        g.setDrawMode(2);
        g.setForegroundColor(COLOR_SELECTED);
        g.drawRect(x + 1, y + 1, gameImageWidth, gameImageHeight);
        g.drawFrame(gameImage, x, y, 20);

        g.setClip(0, 0, screenWidth, screenHeight);

        // top image drops in from above
        int topImageHeight = ImageCanvas.getFrameHeight(topImage);
        // The top image drops from just above the screen (y = -height) to softKeyHeight / 8 at
        // 100. It is centered horizontally and moves with the scroll.
        g.drawFrame(topImage, screenWidth / 2 + xScrolling,
                -topImageHeight + ((softKeyHeight / 8 + topImageHeight) * animationValue) / 100, 17);

        // text only when the slide is fully shown
        if (showDescription && animationValue == 100 && xScrolling == 0) {
            drawWrappedText(g, description, 3, slotTextX + xScrolling, slotTextY,
                    slotTextWidth, slotTextHeight, true);
        }
    }

    /**
     * paint the alert box
     * @param g
     * @param text
     */
    private void paintDialog(ImageCanvas g, String text) {
        int lineHeight = ImageCanvas.getFontHeight(3);

        // The box is 3/4 of the shorter screen side wide. The text is measured with a one-line
        // margin on each side.
        int boxWidth = (screenWidth > screenHeight ? screenHeight : screenWidth) * 3 / 4;
        int textHeight = drawWrappedText(g, text, 3, 0, 0, boxWidth - 2 * lineHeight, screenHeight, false);
        // The height is the wrapped line count plus 4 lines: one margin line above the text, with
        // the rest below it for the button and margins. Three lines at 16 pixels give 112.
        int boxHeight = (textHeight + 4) * lineHeight;
        int boxX = (screenWidth - boxWidth) / 2;
        int boxY = (screenHeight - boxHeight) / 2;

        g.setDrawMode(1);
        g.setFillColor(COLOR_BORDER);
        // The border comes from two rounded rectangles: first an outer one in COLOR_BORDER, larger
        // by strokeWidth on every side and with larger corners, then the box itself in
        // COLOR_BACKGROUND over it.
        g.drawRoundRect(boxX - strokeWidth, boxY - strokeWidth, boxWidth + 2 * strokeWidth,
                boxHeight + 2 * strokeWidth, (lineHeight + strokeWidth) * 2, (lineHeight + strokeWidth) * 2);
        g.setFillColor(COLOR_BACKGROUND);
        g.drawRoundRect(boxX, boxY, boxWidth, boxHeight, lineHeight * 2, lineHeight * 2);
        drawWrappedText(g, text, 3, boxX + lineHeight, boxY + lineHeight, boxWidth - 2 * lineHeight, boxHeight - 3 * lineHeight, true);

        // paint the button
        int buttonWidth = ImageCanvas.stringWidth(3, closeLabel) * 3 / 2 + 2 * lineHeight;
        // The button is 1.5 times the label width plus one line each side, centered in the box.
        // Its top sits two lines above the box bottom, raised by half the extra button height:
        // with 16-pixel lines, buttonHeight is 24 and buttonY is boxY + 112 - 32 - 4 = boxY + 76.
        int buttonHeight = lineHeight * 3 / 2;
        int buttonX = boxX + ((boxWidth - buttonWidth) / 2);
        int buttonY = boxY + boxHeight - 2 * lineHeight - (buttonHeight - lineHeight) / 2;

        g.setFillColor(COLOR_BORDER);
        g.drawRoundRect(buttonX - strokeWidth, buttonY - strokeWidth,
                buttonWidth + 2 * strokeWidth, buttonHeight + 2 * strokeWidth, lineHeight, lineHeight);
        g.setFillColor(COLOR_BACKGROUND);
        g.drawRoundRect(buttonX, buttonY, buttonWidth, buttonHeight, lineHeight, lineHeight);
        g.setFont(3);
        g.drawString(closeLabel, buttonX + buttonWidth / 2, buttonY + buttonHeight / 2, 3);
    }


    /*******************************************************************************
     *********************** Private methods and internals **************************
     *******************************************************************************/

    // unload images and notify the listener
    private void releaseResources() {
        // Unloads each slot's images, then the fixed id range 321..332, which includes the soft
        // key, arrow, bar and exit-entry images drawn in this class. Only after that is the
        // listener told that the promo has finished.
        for (int i = 0; i < slotCount; i++) {
            ImageCanvas.unloadImage(slotListImageIds[i]);
            ImageCanvas.unloadImage(slotTopImageIds[i]);
            ImageCanvas.unloadImage(slotGameImageIds[i]);
        }

        for (int i = 321; i <= 332; i++) {
            ImageCanvas.unloadImage(i);
        }

        listener.onFinished();

    }

    /**
     * Maps soft key commands 1..4 to image ids. 0 means no key, and any other value is logged;
     * both return -1, which paintSoftKeys skips.
     */
    private static int softkeyToImage(int softkey) {
        int imageId = -1;
        switch (softkey) {
            case 0:
                imageId = -1;
                break;
            case 1:
                imageId = 321;
                break;
            case 2:
                imageId = 324;
                break;
            case 3:
                imageId = 322;
                break;
            case 4:
                imageId = 323;
                break;
            default:
                Log.logIfFalse(false, "This softkey is unsupported in this trial version.");
                break;
        }
        return imageId;
    }

    private static String softkeyToLabel(int softkey) {
        int labelId = -1;
        switch (softkey) {
            case 0:
                labelId = -1;
                break;
            case 1:
                labelId = 360;
                break;
            case 2:
                labelId = 361;
                break;
            case 3:
                labelId = 362;
                break;
            case 4:
                labelId = 364;
                break;
            default:
                Log.logIfFalse(false, "This softkey is unsupported in this trial version.");
                break;
        }
        return labelId == -1 ? null : StringTable.getString(labelId);
    }

    /**
     * The URL comes from the Promote-WAP-Site-URL property; without it the result is false and
     * callers show the dialog.
     */
    private static boolean openWapSite() {
        return openUrl(InputHandler.getAppProperty("Promote-WAP-Site-URL"));
    }

    /**
     * gameNumber is the 1-based number from slotNumbers, so game 2's URL is read from the property
     * Promote-Game-URL-2.
     */
    private static boolean openGameUrl(int gameNumber) {
        return openUrl(InputHandler.getAppProperty("Promote-Game-URL-" + gameNumber));
    }

    /**
     * Returns false only for a missing URL, or when platformRequest throws
     * ConnectionNotFoundException or SecurityException; in every other case it returns true. When
     * platformRequest returns true, InputHandler.exit is called before returning.
     */
    private static boolean openUrl(String url) {
        if (url == null)
            return false;

        try {
            if (InputHandler.platformRequest(url)) {
                InputHandler.exit();
            }
        } catch (ConnectionNotFoundException cnfe) {
            return false;
        } catch (SecurityException se) {
            return false;
        }
        return true;
    }

    private boolean repaintRequested;


    /*******************************************************************************
     ************************************* Fields **********************************
     *******************************************************************************/

    /**
     * Whether no game could be loaded for promotion
     */
    private final boolean noPromos;

    private final int STATE_FIRST = 0;

    private final int STATE_SECOND = 1;

    private final int STATE_THIRD = 2;

    private final int STATE_FOURTH = 3;

    /*******************************************************************************
     ************************************* Graphics ********************************
     *******************************************************************************/

    /**
     * Title of the exit slot
     */
    private final String exitSlotTitle = StringTable.getString(358);

    /**
     * Text displayed on alert screen
     */
    private final String dialogText = StringTable.getString(359);

    /**
     * Button text displayed in the alert box
     */
    private final String closeLabel = StringTable.getString(357);

    /**
     * Text displayed on the startup screen
     */
    private final String titleText = StringTable.getString(351);

    /** Screen width */
    private final int screenWidth;

    // State of the promo screen:
    // 0 - startup screen
    // 1 - game list
    // 2 - game slide
    // 3 - alert dialog
    private int state;

    /**
     * Used for transitions
     */
    private int targetState;

    /**
     * Transition progress (0-100)
     */
    private int animPos;

    /**
     * Used for transitions
     */
    private int animTarget;

    /**
     * Progress value the target state starts with
     */
    private int nextAnimPos;

    /**
     * Used for transitions
     */
    private int nextAnimTarget;

    /**
     * Used for transitions
     */
    private int animLength;

    /**
     * Screen height
     */
    private final int screenHeight;

    /** Whether soft key bars are shown */
    private final boolean hasSoftKeys;

    /** x-offset of the game image on a slide */
    private final int gameImageX;

    /** y-offset of the game image on a slide */
    private final int gameImageY;

    /**
     * Set once in the constructor from slot 0's game image; when the text is beside the image,
     * slotTextX includes that image's width.
     */
    private final int slotTextX, slotTextY; // top-left coordinates of text

    // promotion data
    private int slotCount;
    // selected slot: 0..slotCount-1 games, slotCount - exit entry
    private int selectedIndex;

    /**
     * Horizontal offset of the current slide during a page change. It starts at ±screenWidth and
     * shrinks to 0: positive after moving to the next game, negative after moving to the previous
     * one.
     */
    private int scrollOffset;
    /**
     * Time of the last updateAnimation call in ms, 0 before the first one; the drawing code also
     * divides it to time the blinking.
     */
    private int lastTime;

    // height of top/bottom bars
    private final int softKeyHeight;

    /**
     * Thickness in pixels of the bar edge lines and of the dialog and button rims.
     */
    private final int strokeWidth;
    private int selectedSlot;

    /**
     * Milliseconds spent on the cover. Once caching is done and this reaches 500, the list
     * transition starts.
     */
    private int elapsed;
    /**
     * introDone and introIndex track the one-image-per-frame caching on the cover.
     */
    private boolean introDone;

    /**
     * Compacted copies of the chosen GameData entries in display order. Index i of every slot
     * array belongs to the same game, and the list-image and title arrays also hold the exit entry
     * at index slotCount.
     */
    int slotListImageIds[];
    int slotTopImageIds[];
    int slotGameImageIds[];
    private String slotTitles[];
    private String slotDescriptions[];
    // numbers of the games as configured (1-based)
    private int slotNumbers[];
    private int pendingFrames;
    /**
     * Set by a press that ends the promo only on the matching key release; any release clears it.
     */
    private boolean keyPending;
    /**
     * Milliseconds between the last two updateAnimation calls.
     */
    private int frameDelta;

    private int introIndex;
    /**
     * Height reserved for descriptions: the largest wrapped line count of any description times
     * the font height.
     */
    private final int slotTextHeight;
    /**
     * Called by releaseResources after the images are unloaded.
     */
    private final PromoCallback listener;
    /** Whether the description is shown on slides */
    private final boolean showDescription;
    /**
     * Width descriptions are wrapped to, both when measuring in the constructor and when drawing
     * on slides.
     */
    private final int slotTextWidth;

    /**
     * Values held by state and targetState; the key handlers, updateAnimation and paint all switch
     * on them.
     */
    private final static int STATE_STARTUP = 0;
    private final static int STATE_LIST = 1;
    private final static int STATE_DETAIL = 2;
    private final static int STATE_DIALOG = 3;
    private final static int STATE_DIALOG4 = 4;


    /*******************************************************************************
     **************************** Colors and layout constants **********************
     *******************************************************************************/

    // colors
    private final int COLOR_HIGHLIGHT = 0xf4b600; // highlight
    private final int COLOR_ACCENT = 0x987400; // accent
    private final int COLOR_FRAME = 0xf4b600; // frame
    private final int COLOR_BACKGROUND = 0xffee55; // background
    private final int COLOR_WHITE = 0xffffff; // text
    /**
     * COLOR_SELECTED and COLOR_BORDER swap roles between the top and bottom bars, and alternate
     * every 300 ms for the selection blink.
     */
    private final int COLOR_SELECTED = 0x987400; // selected
    private final int COLOR_BORDER = 0xf4b600; // border
    private final int COLOR_DIM = 0x987400; // dim

    private final int introDuration = 600;
    private final int slideDuration = 300;
    /**
     * animLength for every transition: animPos covers 0..100 in about this many ms, a little less
     * because each step adds one.
     */
    private final int transitionDuration = 1000;
    private final int dialogDelay = 500;
    /**
     * A page scroll covers one full screen width in about this many ms.
     */
    private final int scrollDuration = 1000;

    private final int softKeyCount = 2;
}

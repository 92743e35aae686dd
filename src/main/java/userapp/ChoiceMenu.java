/*
 * Shows a menu of upgrade slots that lists either throw upgrades or special upgrades, chosen once
 * in the constructor. Each handled navigation key goes to the superclass first, then buildText
 * rebuilds the caption and description for the selection from UpgradeStore levels and string table
 * entries. render paints background, header, frame, description, items and the skill-points line
 * in that order, so later layers draw over earlier ones.
 */
package userapp;

import vallevel.ImageCanvas;
import vallevel.StringTable;

final class ChoiceMenu extends OptionMenu {
    private boolean showingThrows;
    private int lastSelection;
    private int unlockCost;

    /**
     * The argument decides whether buildText reads UpgradeStore.throwLevels or specialLevels;
     * unlockCost stays -1 until buildText meets a slot with exactly two or three unlocked entries.
     */
    ChoiceMenu(boolean showThrows) {
        this.showingThrows = true;
        this.lastSelection = -1;
        this.unlockCost = -1;
        this.showingThrows = showThrows;
    }

    void setup(int capacity, int flagBits) {
        super.setup(capacity, flagBits);
    }

    void tick(int step) {
    }

    void render(ImageCanvas graphics) {
        int width = BrewGame.getHeight();
        int height = BrewGame.getWidth();
        drawBackground(graphics);
        drawHeader(graphics);
        drawFrame(graphics);
        drawDescription(graphics);
        drawItems(graphics);
        drawPoints(graphics);
    }

    protected void drawHeader(ImageCanvas graphics) {
        graphics.drawFrame(0, BrewGame.getHeight(), 0, 24);
    }

    /**
     * Builds string 147 followed by the current UpgradeStore.skillPoints and draws it with font 2
     * at y 76, six units in from BrewGame.getHeight().
     */
    protected void drawPoints(ImageCanvas graphics) {
        int leftMargin = 6;
        int topMargin = 76;
        int bottomMargin = BrewGame.getWidth() - leftMargin;
        int rightMargin = BrewGame.getHeight() - leftMargin;
        graphics.setFont(2);
        String text = new StringBuffer().append(StringTable.getString(147)).append(UpgradeStore.skillPoints).toString();
        graphics.drawString(text, rightMargin, 76, 40);
    }

    /**
     * Only the four action codes -2, -1, 50 and 56 are handled; any other code returns false so
     * the caller can pass it elsewhere.
     */
    boolean onKeyPressed(int action) {
        switch (action) {
            case -2:
            case -1:
            case 50:
            case 56:
                break;
            default:
                return false;
        }
        // buildText runs after the superclass handler, so it reads whatever selection that handler
        // leaves.
        super.onKeyPressed(action);
        buildText();
        return true;
    }

    /**
     * Releases of the same four codes return the superclass result; every other code returns
     * false.
     */
    boolean onKeyReleased(int action) {
        switch (action) {
            case -2:
            case -1:
            case 50:
            case 56:
                return super.onKeyReleased(action);
            default:
                return false;
        }
    }

    /**
     * Builds one numbered line per unlocked entry, e.g. throwLevels[1] == 2 gives caption 149,
     * lines "1. <name>" and "2. <name>", then "3." and "4." with string 166 and string 172 filled
     * with "30".
     */
    public void buildText() {
        int choice = getSelected();
        // A selection of 3 or more leaves the caption and description as they were.
        if (choice >= 3) {
            return;
        }
        int upgradeLevel = 0;
        int unlockedCount = 0;
        String description = "";
        if (showingThrows) {
            setCaptionRes(148 + choice);
            upgradeLevel = UpgradeStore.throwLevels[choice];
            for (int i = 0; i < upgradeLevel; i++) {
                description = new StringBuffer().append(description).append("").append(i + 1).append(". ").append(
                        StringTable.getString(SettingsStore2.getThrowNameId(choice, i))).append("\n").toString();
            }
            unlockedCount = upgradeLevel;
        } else {
            setCaptionRes(151 + choice);
            upgradeLevel = UpgradeStore.specialLevels[choice];
            for (int i = 0; i < upgradeLevel; i++) {
                description = new StringBuffer().append(description).append("").append(i + 1).append(". ").append(
                        StringTable.getString(SettingsStore2.getSpecialNameId(choice, i))).append("\n").toString();
            }
            unlockedCount = upgradeLevel;
        }
        // Locked entries are listed up to four, followed by an unlock hint.
        String lockedText = "";
        // With 0 or 1 unlocked entries no locked lines or hint are added; with more than 3, only
        // string 173 is appended.
        if (unlockedCount == 2) {
            lockedText = new StringBuffer().append(lockedText).append("3. ").append(
                    StringTable.getString(166)).append("\n").toString();
            lockedText = new StringBuffer().append(lockedText).append("4. ").append(
                    StringTable.getString(166)).append("\n").toString();
            String[] costArgs = new String[1];
            this.unlockCost = 30;
            // The cost is turned into a string so it can fill the single argument of format string
            // 172.
            costArgs[0] = new StringBuffer().append("").append(this.unlockCost).toString();
            lockedText = new StringBuffer().append(lockedText).append(StringTable.getFormatted(172, costArgs)).toString();
        } else if (unlockedCount == 3) {
            lockedText = new StringBuffer().append(lockedText).append("4. ").append(
                    StringTable.getString(166)).append("\n").toString();
            String[] costArgs = new String[1];
            this.unlockCost = 60;
            costArgs[0] = new StringBuffer().append("").append(this.unlockCost).toString();
            lockedText = new StringBuffer().append(lockedText).append(StringTable.getFormatted(172, costArgs)).toString();
        } else if (unlockedCount > 3) {
            lockedText = new StringBuffer().append(lockedText).append(StringTable.getString(173)).toString();
        }
        setDescription(new StringBuffer().append(description).append(lockedText).toString());
    }
}

package userapp;

import vallevel.ImageCanvas;
import vallevel.StringTable;

final class ChoiceMenu extends OptionMenu {
    private boolean showingFirstList;
    private int lastSelection;
    private int timeLimitSeconds;

    ChoiceMenu(boolean showFirst) {
        this.showingFirstList = true;
        this.lastSelection = -1;
        this.timeLimitSeconds = -1;
        this.showingFirstList = showFirst;
    }

    void setup(int x, int y) {
        super.setup(x, y);
    }

    void tick(int step) {
    }

    void render(ImageCanvas graphics) {
        int height = BrewGame.getHeight();
        int width = BrewGame.getWidth();
        drawBackground(graphics);
        drawHeader(graphics);
        drawFrame(graphics);
        drawDescription(graphics);
        drawItems(graphics);
        paintHelpText(graphics);
    }

    protected void drawHeader(ImageCanvas graphics) {
        graphics.drawFrame(0, BrewGame.getHeight(), 0, 24);
    }

    protected void paintHelpText(ImageCanvas graphics) {
        int leftMargin = 6;
        int topMargin = 76;
        int rightMargin = BrewGame.getWidth() - leftMargin;
        int bottomMargin = BrewGame.getHeight() - leftMargin;
        graphics.setFont(2);
        String text = new StringBuffer().append(StringTable.getString(147)).append(UpgradeStore.skillPoints).toString();
        graphics.drawString(text, bottomMargin, 76, 40);
    }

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
        super.onKeyPressed(action);
        buildText();
        return true;
    }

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

    public void buildText() {
        int choice = getSelected();
        if (choice >= 3) {
            return;
        }
        int upgradeLevel = 0;
        int itemCount = 0;
        String description = "";
        if (showingFirstList) {
            setCaptionRes(148 + choice);
            upgradeLevel = UpgradeStore.armorLevels[choice];
            for (int i = 0; i < upgradeLevel; i++) {
                description = new StringBuffer().append(description).append("").append(i + 1).append(". ").append(
                        StringTable.getString(SettingsStore2.getThrowNameId(choice, i))).append("\n").toString();
            }
            itemCount = upgradeLevel;
        } else {
            setCaptionRes(151 + choice);
            upgradeLevel = UpgradeStore.speedLevels[choice];
            for (int i = 0; i < upgradeLevel; i++) {
                description = new StringBuffer().append(description).append("").append(i + 1).append(". ").append(
                        StringTable.getString(SettingsStore2.getSpecialNameId(choice, i))).append("\n").toString();
            }
            itemCount = upgradeLevel;
        }
        // Locked entries are listed up to four, followed by an unlock hint.
        String hiddenStamina = "";
        if (itemCount == 2) {
            hiddenStamina = new StringBuffer().append(hiddenStamina).append("3. ").append(
                    StringTable.getString(166)).append("\n").toString();
            hiddenStamina = new StringBuffer().append(hiddenStamina).append("4. ").append(
                    StringTable.getString(166)).append("\n").toString();
            String[] timerArgs = new String[1];
            this.timeLimitSeconds = 30;
            timerArgs[0] = new StringBuffer().append("").append(this.timeLimitSeconds).toString();
            hiddenStamina = new StringBuffer().append(hiddenStamina).append(StringTable.getFormatted(172, timerArgs)).toString();
        } else if (itemCount == 3) {
            hiddenStamina = new StringBuffer().append(hiddenStamina).append("4. ").append(
                    StringTable.getString(166)).append("\n").toString();
            String[] timerArgs = new String[1];
            this.timeLimitSeconds = 60;
            timerArgs[0] = new StringBuffer().append("").append(this.timeLimitSeconds).toString();
            hiddenStamina = new StringBuffer().append(hiddenStamina).append(StringTable.getFormatted(172, timerArgs)).toString();
        } else if (itemCount > 3) {
            hiddenStamina = new StringBuffer().append(hiddenStamina).append(StringTable.getString(173)).toString();
        }
        setDescription(new StringBuffer().append(description).append(hiddenStamina).toString());
    }
}

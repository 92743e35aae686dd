/*
 * Draws a training menu. Each skill row has a caption, eight level icons and the next training
 * cost. A separate last entry sits near the bottom, and the player's skill points show above the
 * list. Up and down keys move selected with wrap-around, and key releases are ignored.
 * startHighlight and stop time an animation on a row's newest level icon through highlightRow and
 * highlightEndTime, which drawItems checks against the system clock. setup must run first, since
 * it creates the captions and the row animation.
 */
package userapp;

import vallevel.ImageCanvas;
import vallevel.StringTable;

final class SkillMenuScreen extends OptionMenu {

    private String[] optionLabels = null;
    /**
     * Row pitch, -1 until drawItems first measures it as both font heights plus the icon frame
     * height, minus 2.
     */
    private int rowHeight = -1;
    private int lastSelectedRow = 0;
    private int highlightRow = 0;
    /**
     * System time in milliseconds until which the icon animation plays; 0 means none.
     */
    private long highlightEndTime = 0;
    anim2d.Animation rowAnimation = null;

    void setup(int capacity, int flagBits) {
        super.setup(capacity, flagBits);
        optionLabels = new String[3];
        optionLabels[0] = StringTable.getString(143);
        optionLabels[1] = StringTable.getString(144);
        optionLabels[2] = StringTable.getString(145);
        rowAnimation = new anim2d.Animation(88, 86);
    }

    void tick(int dt) {
    }

    void render(ImageCanvas g) {
        int screenWidth = BrewGame.getHeight();
        int screenHeight = BrewGame.getWidth();
        drawBackground(g);
        drawFrame(g);
        drawHeader(g);
        drawItems(g);
        drawPoints(g);
    }

    protected void drawPoints(ImageCanvas g) {
        int bottom = BrewGame.getWidth() - 6;
        int y = 76;
        int right = BrewGame.getHeight() - 6;
        g.setFont(2);
        // Caption 147 followed by the point count, drawn 6 in from the right edge at y 76.
        String text = StringTable.getString(147) + UpgradeStore.skillPoints;
        g.drawString(text, right, y, 40);
    }

    protected void drawItems(ImageCanvas g) {
        int iconStep = ImageCanvas.getFrameWidth(18);
        int iconOffsetY = ImageCanvas.getFrameHeight(18);
        if (rowHeight == -1) {
            rowHeight = ImageCanvas.getFontHeight(2) + ImageCanvas.getFontHeight(1);
            rowHeight += iconOffsetY - 2;
        }
        int screenWidth = BrewGame.getHeight();
        int screenHeight = BrewGame.getWidth();
        int fontHeight = ImageCanvas.getFontHeight(2);
        int smallFontHeight = ImageCanvas.getFontHeight(1);
        int startX = 15;
        int startY = 90;
        int listWidth = screenWidth - 30;
        // The box spans from y 90 to 45 above the bottom edge, so the last entry, at 37 above the
        // bottom, falls below it.
        int listHeight = screenHeight - 23 - 22 - 90;
        int rowInset = fontHeight / 4;
        int currentY = startY;
        int rightAlignX = startX + listWidth - 15;
        g.setDrawMode(3);
        g.setFillColor(7362844);
        g.setForegroundColor(16777215);
        g.drawRect(startX, startY, listWidth, listHeight);
        int iconLeft = 30;
        g.setFont(2);
        int i = 0;
        // Every item but the last is a skill row; the last is drawn separately below the box.
        while (i < itemCount - 1) {
            if (i == selected) {
                StringUtils.setHighlight(g, true);
            }
            g.drawString(items[i], rightAlignX, currentY, 24);
            if (i == selected) {
                int itemWidth = ImageCanvas.stringWidth(2, items[i]);
                g.drawString(prevLabel, rightAlignX - itemWidth, currentY, 24);
                g.drawString(nextLabel, rightAlignX, currentY, 20);
            }
            StringUtils.setHighlight(g, false);
            // Only the first optionLabels.length (3) rows carry a caption, icons and cost; any
            // further rows show just their name.
            if (i < optionLabels.length) {
                // rowInset*4 is about one large-font height: with height 14, rowInset is 3 and the
                // caption sits 3*4-4 = 8 below the row's top.
                int labelY = currentY + rowInset * 4 - 4;
                g.setFont(1);
                g.drawString(optionLabels[i], rightAlignX, labelY, 24);
                int iconY = labelY + (smallFontHeight - 1);
                int level = UpgradeStore.trainingLevels[i];
                long time = System.currentTimeMillis();
                int iconX = iconLeft;
                // one icon per level: filled up to the current level, the newest one animated while highlighted
                int icon = 0;
                while (icon < 8) {
                    if (icon < level) {
                        // The newest filled icon of the highlighted row is swapped for
                        // rowAnimation until highlightEndTime passes.
                        if (highlightEndTime > time && highlightRow == i && icon == level - 1) {
                            long elapsed = time - highlightEndTime;
                            rowAnimation.draw(g, 0, (int)elapsed, iconX + icon * iconStep, iconY, 0);
                        } else {
                            g.drawFrame(18, iconX + icon * iconStep, iconY, 20);
                        }
                    } else {
                        g.drawFrame(17, iconX + icon * iconStep, iconY, 20);
                    }
                    ++icon;
                }
                if (UpgradeStore.trainingLevels[i] < 8) {
                    // The cost sits one icon step past the eighth icon and is hidden once the
                    // skill reaches level 8.
                    int costX = iconX + 9 * iconStep;
                    String costText = StringTable.getString(146) + UpgradeStore.trainingCost(i);
                    g.drawString(costText, costX, iconY + 5, 20);
                }
                g.setFont(2);
            }
            currentY += rowHeight;
            ++i;
        }
        int backY = screenHeight - 15 - 22;
        if (itemCount - 1 == selected) {
            g.setPalette(0);
        }
        g.drawString(items[itemCount - 1], rightAlignX, backY, 24);
        if (itemCount - 1 == selected) {
            int backWidth = ImageCanvas.stringWidth(2, items[itemCount - 1]);
            g.drawString(prevLabel, rightAlignX - backWidth, backY, 24);
            g.drawString(nextLabel, rightAlignX, backY, 20);
        }
        g.setPalette(-1);
    }

    protected void drawHeader(ImageCanvas g) {
        g.drawFrame(0, BrewGame.getHeight(), 0, 24);
    }

    boolean onKeyPressed(int key) {
        switch (key) {
            case -2: 
            case 56: {
                ++selected;
                // Stepping past the end wraps to 0, so with 4 items, 3 goes to 0. The up case
                // below wraps -1 to itemCount-1.
                if (selected < itemCount) break;
                selected = 0;
                break;
            }
            case -1: 
            case 50: {
                --selected;
                if (selected >= 0) break;
                selected = itemCount - 1;
            }
        }
        // The last entry is never stored, so lastSelectedRow keeps the last skill row chosen.
        if (selected != itemCount - 1) {
            lastSelectedRow = selected;
        }
        return false;
    }

    boolean onKeyReleased(int key) {
        return false;
    }

    void stop() {
        super.stop();
        if (selected != itemCount - 1) {
            lastSelectedRow = selected;
        }
        // Clears the end time so that no icon animation stays active after the menu stops.
        highlightEndTime = 0;
    }

    /**
     * Starts the icon animation on the selected skill row for the length of sequence 0; does
     * nothing on the last entry.
     */
    public void startHighlight() {
        if (selected != itemCount - 1) {
            highlightRow = selected;
            long duration = rowAnimation.getDuration(0);
            highlightEndTime = System.currentTimeMillis() + duration;
        }
    }

    void clearItems() {
        super.clearItems();
        // setup must run again before drawItems, which reads optionLabels.length.
        optionLabels = null;
    }
}

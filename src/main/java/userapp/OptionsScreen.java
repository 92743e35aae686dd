/*
 * Draws and drives an options menu whose rows 1 to 3 change the player's body, mask and boots hues
 * in UpgradeStore. render stacks background, frame, header and item list, then the profile name
 * when showName is set. Left and right presses are only consumed. The hue change happens on key
 * release, which steps the value for the selected row and then reloads the preview image. Up and
 * down go to OptionMenu.
 */
package userapp;

import vallevel.ImageCanvas;

final class OptionsScreen extends OptionMenu {

    private boolean showName = true;

    void setup(int capacity, int flagBits) {
        super.setup(capacity, flagBits);
    }

    void tick(int dt) {}

    void render(ImageCanvas g) {
        int screenWidth = BrewGame.getHeight();
        int screenHeight = BrewGame.getWidth();
        drawBackground(g);
        drawFrame(g);
        drawHeader(g);
        drawItems(g);
        if (showName) {
            g.setFont(2);
            // The profile name sits 50 in from the left and 21 above the bottom edge.
            g.drawString(UpgradeStore.profileName, 50, screenHeight - 21, 36);
        }
    }

    protected void drawItems(ImageCanvas g) {
        int screenWidth = BrewGame.getHeight();
        int screenHeight = BrewGame.getWidth();
        int fontHeight = ImageCanvas.getFontHeight(2);
        int startX = screenWidth - 28;
        // Starts the list so that it ends above the bottom margin. With itemCount 5 and height
        // 320, the rows land at 123, 145, 167 and 189, and the last row, pushed one row further,
        // at 233.
        int currentY = screenHeight - 65 - 22 * (itemCount + 1);
        int rowInset = fontHeight / 2;
        g.setFont(2);
        for (int i = 0; i < itemCount; i++) {
            // the last entry is set apart by one extra row
            if ((i == itemCount - 1)) {
                currentY += 22;
            }
            if (i == selected) {
                g.setPalette(0);
            }
            g.drawString(items[i], startX, currentY, 24);
            // The side arrows (frames 78 and 79) flank only a selected row other than 0 and 4, the
            // two rows that left and right keys leave unchanged.
            if ((i != selected || selected == 0) || selected == 0x4) {
            } else {
                int itemWidth = ImageCanvas.stringWidth(2, items[i]);
                g.drawFrame(78, startX - itemWidth, currentY + rowInset, 10);
                g.drawFrame(79, startX, currentY + rowInset, 6);
            }
            // Resets the palette after each row so that only the selected one is drawn with
            // palette 0.
            g.setPalette(-1);
            currentY += 22;
        }
    }

    protected void drawHeader(ImageCanvas g) {
        IconDrawer.drawIcon(g, 8, BrewGame.getWidth() - 16);
        g.drawFrame(0, BrewGame.getHeight(), 0, 24);
    }

    boolean onKeyPressed(int key) {
        switch (key) {
            // Left and right presses return true without changing anything; the value changes in
            // onKeyReleased.
            case -0x4:
            case DeviceConfig.KEY_NUM6: {
                if ((selected != 0x0) && selected != 0x4) {
                }
                return true;
            }
            case -0x3:
            case DeviceConfig.KEY_NUM4: {
                if ((selected != 0x0) && selected != 0x4) {
                }
                return true;
            }
            case -0x1:
            case DeviceConfig.KEY_NUM2:
            case DeviceConfig.KEY_NUM8:
            case -0x2: {
                return super.onKeyPressed(key);
            }
        }
        // Any other key is reported as not handled.
        return false;
    }

    boolean onKeyReleased(int key) {
        switch (key) {
            case -0x4:
            case DeviceConfig.KEY_NUM6: {
                // Rows 0 and 4 ignore left and right, but the key is still reported as handled.
                if ((selected != 0x0) && selected != 0x4) {
                    increaseOption();
                    reloadPreview();
                }
                return true;
            }
            case -0x3:
            case DeviceConfig.KEY_NUM4: {
                if ((selected != 0x0) && selected != 0x4) {
                    decreaseOption();
                    reloadPreview();
                }
                return true;
            }
            case -0x1:
            case DeviceConfig.KEY_NUM2:
            case DeviceConfig.KEY_NUM8:
            case -0x2: {
                return super.onKeyReleased(key);
            }
        }
        return false;
    }

    /**
     * Hues run from 0 to 5 and wrap: rows 1, 2 and 3 set body, mask and boots, so a bodyHue of 5
     * steps to 0.
     */
    private void increaseOption() {
        switch (selected) {
            case 0x1: {
                UpgradeStore.bodyHue++;
                if (UpgradeStore.bodyHue > 0x5) {
                    UpgradeStore.bodyHue = 0x0;
                }
                break;
            }
            case 0x2: {
                UpgradeStore.maskHue++;
                if (UpgradeStore.maskHue > 0x5) {
                    UpgradeStore.maskHue = 0x0;
                }
                break;
            }
            case 0x3: {
                UpgradeStore.bootsHue++;
                if (UpgradeStore.bootsHue > 0x5) {
                    UpgradeStore.bootsHue = 0x0;
                }
                break;
            }
        }
    }

    /**
     * Mirrors increaseOption: a hue of 0 wraps round to 5.
     */
    private void decreaseOption() {
        switch (selected) {
            case 0x1: {
                UpgradeStore.bodyHue--;
                if (UpgradeStore.bodyHue < 0x0) {
                    UpgradeStore.bodyHue = 0x5;
                }
                break;
            }
            case 0x2: {
                UpgradeStore.maskHue--;
                if (UpgradeStore.maskHue < 0x0) {
                    UpgradeStore.maskHue = 0x5;
                }
                break;
            }
            case 0x3: {
                UpgradeStore.bootsHue--;
                if (UpgradeStore.bootsHue < 0x0) {
                    UpgradeStore.bootsHue = 0x5;
                }
                break;
            }
        }
    }

    /**
     * Unloads and re-caches image 0x2a after every hue change, so the cached copy is loaded after
     * the new value is set.
     */
    private void reloadPreview() {
        ImageCanvas.unloadImage(0x2a);
        ImageCanvas.cacheImage(0x2a, 0x2);
    }

    public void setShowName(boolean show) {
        showName = show;
    }
}

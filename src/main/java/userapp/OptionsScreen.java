package userapp;

import vallevel.ImageCanvas;

final class OptionsScreen extends OptionMenu {

    private boolean showHint = true;

    void setup(int lang, int width) {
        super.setup(lang, width);
    }

    void tick(int dt) {}

    void render(ImageCanvas g) {
        int screenH = BrewGame.getHeight();
        int screenW = BrewGame.getWidth();
        drawBackground(g);
        drawFrame(g);
        drawHeader(g);
        drawItems(g);
        if (showHint) {
            g.setFont(2);
            g.drawString(UpgradeStore.profileName, 50, screenW - 21, 36);
        }
    }

    protected void drawItems(ImageCanvas g) {
        int screenH = BrewGame.getHeight();
        int screenW = BrewGame.getWidth();
        int fontHeight = ImageCanvas.getFontHeight(2);
        int startX = screenH - 28;
        int currentY = screenW - 65 - 22 * (itemCount + 1);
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
            if ((i != selected || selected == 0) || selected == 0x4) {
            } else {
                int itemWidth = ImageCanvas.stringWidth(2, items[i]);
                g.drawFrame(78, startX - itemWidth, currentY + rowInset, 10);
                g.drawFrame(79, startX, currentY + rowInset, 6);
            }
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
        return false;
    }

    boolean onKeyReleased(int key) {
        switch (key) {
            case -0x4:
            case DeviceConfig.KEY_NUM6: {
                if ((selected != 0x0) && selected != 0x4) {
                    increaseOption();
                    resetKeyRepeat();
                }
                return true;
            }
            case -0x3:
            case DeviceConfig.KEY_NUM4: {
                if ((selected != 0x0) && selected != 0x4) {
                    decreaseOption();
                    resetKeyRepeat();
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

    private void increaseOption() {
        switch (selected) {
            case 0x1: {
                UpgradeStore.maxLevel++;
                if (UpgradeStore.maxLevel > 0x5) {
                    UpgradeStore.maxLevel = 0x0;
                }
                break;
            }
            case 0x2: {
                UpgradeStore.bonus++;
                if (UpgradeStore.bonus > 0x5) {
                    UpgradeStore.bonus = 0x0;
                }
                break;
            }
            case 0x3: {
                UpgradeStore.penalty++;
                if (UpgradeStore.penalty > 0x5) {
                    UpgradeStore.penalty = 0x0;
                }
                break;
            }
        }
    }

    private void decreaseOption() {
        switch (selected) {
            case 0x1: {
                UpgradeStore.maxLevel--;
                if (UpgradeStore.maxLevel < 0x0) {
                    UpgradeStore.maxLevel = 0x5;
                }
                break;
            }
            case 0x2: {
                UpgradeStore.bonus--;
                if (UpgradeStore.bonus < 0x0) {
                    UpgradeStore.bonus = 0x5;
                }
                break;
            }
            case 0x3: {
                UpgradeStore.penalty--;
                if (UpgradeStore.penalty < 0x0) {
                    UpgradeStore.penalty = 0x5;
                }
                break;
            }
        }
    }

    private void resetKeyRepeat() {
        ImageCanvas.unloadImage(0x2a);
        ImageCanvas.cacheImage(0x2a, 0x2);
    }

    public void setShowHint(boolean show) {
        showHint = show;
    }
}

package userapp;

import vallevel.ImageCanvas;

/**
 * The decorations of the menu pages: the game's logo and the player's wrestler.
 */
final class IconDrawer {

    // The logo (frame 0) in the top right corner at (x, y)
    static void drawTop(ImageCanvas g, int x, int y) {
        g.drawFrame(0, x, y, 24);
    }

    // The player's wrestler at the bottom left corner (x, y)
    static void drawBottom(ImageCanvas g, int x, int y) {
        drawIcon(g, x, y);
    }

    // The wrestler preview (sprite 42) in the hues of the profile (palette 2)
    static void drawIcon(ImageCanvas g, int x, int y) {
        g.setPalette(2);
        g.drawFrame(42, x, y, 36);
        g.setPalette(-1);
    }
}

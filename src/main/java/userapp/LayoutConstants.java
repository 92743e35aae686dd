/*
 * Fixed integer layout values: panel and screen sizes followed by origin, offset, anchor and
 * margin values. No behaviour is attached to them.
 */
package userapp;

final class LayoutConstants {

    public static final int PANEL_WIDE = 800;
    public static final int PANEL_NARROW = 500;
    public static final int PANEL_TALL = 600;
    public static final int PANEL_SHORT = 500;


    public static final int SCREEN_WIDE = 1200;


    public static final int ORIGIN_X = 3368;

    public static final int ORIGIN_Y = 5643;

    public static final int OFFSET_Y = -6068;


    public static final int ANCHOR_X = 2640;


    public static final int MARGIN = 728;
}

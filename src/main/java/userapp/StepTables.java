/*
 * Two parallel five-entry int tables holding step offsets and widths.
 */
package userapp;

final class StepTables {

    public static final int[] STEP_OFFSETS = { 0, 21, 54, 89, 112 };

    public static final int[] STEP_WIDTHS = { 35, 12, 2, 14, 35 };
}

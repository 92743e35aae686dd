/*
 * Implements signed fixed-point arithmetic in which ONE is 4096, and the named constants are whole
 * values already scaled by that factor. multiply widens to long before shifting back. divide
 * pre-shifts large dividends so that the left shift stays within int. Square roots use a fixed
 * number of Newton steps. sin and cos read a whole-degree quarter-wave table with linear
 * interpolation between tenths. atan binary-searches tangents built from that same table, and
 * atan2 adds quadrant handling on top of atan. The string helpers print and parse values to a few
 * decimal places.
 */
package userapp;

/** Fixed-point arithmetic with 12 fractional bits. */
final class FixedMath {
    static final int FRACTION_BITS = 12;
    static final int INT_MAX = 2147483647;
    static final int PI = 12868;
    static final int TWO_PI = 25736;
    static final int HALF_PI = 6434;
    static final int QUARTER_PI = 3217;
    static final int ONE_QUARTER = 1024;
    static final int ONE_HALF = 2048;
    static final int ONE = 4096;
    static final int TWO = 8192;
    static final int NEAR_THREE = 12228;
    static final int FOUR = 16384;
    static final int FIVE = 20480;
    static final int EIGHT = 32768;
    static final int TEN = 40960;
    static final int TWELVE = 49152;
    static final int SIXTEEN = 65536;
    static final int TWENTY = 81920;
    static final int TWENTY_FIVE = 102400;
    static final int THIRTY = 122880;
    static final int FORTY = 163840;
    static final int FORTY_FIVE = 184320;
    static final int FIFTY = 204800;
    static final int EIGHTY = 327680;
    static final int HUNDRED = 409600;
    static final int HUNDRED_TEN_MINUS = 430080;
    static final int ONE_HUNDRED_TEN = 450560;
    static final int ONE_HUNDRED_TWENTY = 491520;
    static final int THREE_HUNDRED = 1228800;
    static final int MAX_FRACTION = 8191;
    static final int LIMIT_LARGE = 131071;
    static final int LIMIT_ONE_TWELVE = 458751;
    static final int NINETY = 368640;
    static final int ONE_EIGHTY = 737280;
    static final int TWO_SEVENTY = 1105920;
    static final int THREE_SIXTY = 1474560;
    static final int LIMIT_SMALL = 234683;
    // Sine of each whole degree from 0 to 90, in fixed point.
    private static short[] SINE_TABLE = {0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781, 851, 921, 990, 1060, 1128,
            1197, 1265, 1333, 1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290,
            2349, 2407, 2464, 2521, 2577, 2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227,
            3271, 3313, 3355, 3395, 3434, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3849,
            3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093,
            4095, 4096};

    static int toFixed(int value) {
        return value << FRACTION_BITS;
    }

    static int toInt(int value) {
        // The arithmetic shift rounds toward negative infinity, e.g. -2048 (-0.5) becomes -1.
        return value >> FRACTION_BITS;
    }

    static boolean inRect(int px, int py, int x, int y, int w, int h) {
        // The rectangle is half-open: the x + w and y + h edges are excluded.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    static int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * Zero counts as positive and returns 1.
     */
    static int sign(int value) {
        if (value < 0) {
            return -1;
        }
        return 1;
    }

    static int min(int first, int second) {
        return first > second ? second : first;
    }

    static int max(int first, int second) {
        return first < second ? second : first;
    }

    /**
     * fraction is tenths of a degree from 1 to 9; the step is divided by 10 before scaling, e.g.
     * index 0 with fraction 5 gives (71 / 10) * 5 = 35.
     */
    private static int sinLookup(int index, int fraction) {
        if (fraction > 0 && fraction < 10 && index < 90) {
            int current = SINE_TABLE[index];
            int next = SINE_TABLE[index + 1];
            return current + ((next - current) / 10) * fraction;
        }
        return SINE_TABLE[index];
    }

    private FixedMath() {
    }

    /**
     * Prints three truncated decimals, e.g. 6144 gives fraction (1000 * 2048) >> 12 = 500, so
     * "1.500", and 4100 gives 0, padded to "1.000".
     */
    static String fixedToString(int value) {
        boolean negative = false;
        if (value < 0) {
            negative = true;
            value = -value;
        }
        int integerPart = toInt(value);
        int fractionPart = (1000 * (value & 0xfff)) >> FRACTION_BITS;
        String result = new String();
        result = new StringBuffer().append(result).append(negative ? "-" : "").toString();
        result = new StringBuffer().append(result).append(integerPart).toString();
        result = new StringBuffer().append(result).append(".").toString();
        return new StringBuffer().append(result).append(fractionPart < 10 ? "00" : fractionPart < 100 ? "0" : "").append(fractionPart).toString();
    }

    /**
     * Example: "1.5" pads its fraction to "50000", cuts it to "5000" and adds toFixed(5000) /
     * 10000 = 2048 to 4096, giving 6144; a leading '-' is stripped from the integer part and
     * applied at the end, so "-0.5" gives -2048.
     */
    static int parseFixed(String value) {
        boolean negative = false;
        if (value.charAt(0) == '-') {
            negative = true;
        }
        int dotIndex = value.indexOf(46);
        if (dotIndex == -1) {
            return toFixed(Integer.parseInt(value));
        }
        String fractionPart = new StringBuffer().append(value.substring(dotIndex + 1, value.length())).append("0000").toString();
        if (fractionPart.length() > 4) {
            fractionPart = fractionPart.substring(0, 4);
        }
        int integerPart = Integer.parseInt(value.substring(negative ? 1 : 0, dotIndex));
        int fractional = Integer.parseInt(fractionPart);
        int result = toFixed(integerPart) + toFixed(fractional) / 10000;
        return negative ? -result : result;
    }

    /**
     * The long product keeps intermediate values from overflowing, e.g. 6144 * 8192 >> 12 = 12288,
     * which is 1.5 * 2 = 3.
     */
    static int multiply(int first, int second) {
        return (int) (((long) first * (long) second) >> FRACTION_BITS);
    }

    static int divide(int first, int second) {
        boolean negative = false;
        if (second == ONE) {
            return first;
        }
        // A whole-number divisor divides by its integer part directly and leaves sign handling to
        // Java division; other divisors have their signs stripped and restored at the end.
        if ((second & 0xfff) == 0) {
            return first / (second >> FRACTION_BITS);
        } else if (first < 0) {
            first = -first;
            negative ^= true;
        }
        if (second < 0) {
            second = -second;
            negative ^= true;
        }
        // Large dividends are pre-shifted to keep the result from overflowing.
        int shift = 0;
        // Each threshold keeps first << (12 - shift) below the int limit, e.g. 413695 << 12 is
        // about 1.69e9; the same rounding increment is added to both operands before shifting.
        if (first > 413695) {
            shift = 3;
        }
        if (first > 4100095) {
            shift = 4;
        }
        if (first > 8257535) {
            shift = 6;
        }
        if (first > 32833535) {
            shift = 8;
        }
        if (first > 132120575) {
            shift = 10;
        }
        if (shift > 0) {
            int increment = 2 << (shift - 1);
            first += increment;
            second += increment;
        }
        // Without a shift, divide(6144, 2048) computes (6144 << 12) / 2048 = 12288, which is 3.0.
        int result = (first << (FRACTION_BITS - shift)) / (second >> shift);
        return negative ? -result : result;
    }

    /**
     * Plain integer Newton iteration with a fixed 16 steps, e.g. 100 goes 50, 26, 14, 10 and then
     * stays at 10; non-positive input returns 0.
     */
    static int isqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        int root = (value + 1) >> 1;
        for (int i = 16; i > 0; --i) {
            root = (root + value / root) >> 1;
        }
        return root;
    }

    /**
     * The same iteration in fixed point, starting from (value + ONE) / 2, e.g. 16384 (4.0) starts
     * at 10240 and moves toward 8192.
     */
    static int sqrtFixed(int value) {
        if (value <= 0) {
            return 0;
        }
        int root = (value + ONE) >> 1;
        for (int i = 16; i > 0; --i) {
            root = (root + divide(value, root)) >> 1;
        }
        return root;
    }

    // The angle is in fixed-point radians; the table is looked up by whole degrees plus tenths.
    static int sin(int value) {
        int remainder = 0;
        while (value < 0) {
            value += 25736;
        }
        if (value > 25736) {
            value %= 25736;
        }
        // Example: QUARTER_PI (3217) gives 32170 / 714 = 45 degrees and 321700 / 714 - 450 = 0
        // tenths, which reads table entry 45, 2896; the exact quarter-turn values force the tenths
        // to 0.
        int degrees = value * 10 / 714;
        if (value == 0 || value == HALF_PI || value == PI || value == 19302 || value == TWO_PI) {
            remainder = 0;
        } else {
            remainder = (value * 100 / 714) - degrees * 10;
        }
        // Angles past 90 degrees fold into the table: the second quadrant mirrors, the third
        // negates, and the fourth both mirrors and negates.
        if (degrees <= 90) {
            return sinLookup(degrees, remainder);
        }
        if (degrees <= 180) {
            return sinLookup(180 - degrees, remainder);
        }
        if (degrees <= 270) {
            return -sinLookup(degrees - 180, remainder);
        }
        return -sinLookup(360 - degrees, remainder);
    }

    /**
     * Example: cos(0) becomes sin(6435), which is 90 degrees and 1 tenth; sinLookup does not
     * interpolate at index 90, so the result is 4096.
     */
    static int cos(int value) {
        return sin(value + HALF_PI + 1);
    }

    static int atan(int value) {
        boolean negative = false;
        if (value < 0) {
            value = -value;
            negative = true;
        }
        // Binary search for the degree whose tangent brackets the value.
        int min = 0;
        int max = 90;
        while (min != max - 1) {
            int mid = (min + max) >> 1;
            // The tangent of each degree is sin(mid) / sin(90 - mid) from the table, with 90
            // degrees treated as infinite.
            int current = mid == 90 ? INT_MAX : value - divide(SINE_TABLE[mid], SINE_TABLE[90 - mid]);
            if (current < 0) {
                max = mid;
            } else {
                min = mid;
            }
        }
        int base = min << FRACTION_BITS;
        int current = min == 90 ? INT_MAX : divide(SINE_TABLE[min], SINE_TABLE[90 - min]);
        int nextValue = min == 89 ? INT_MAX : divide(SINE_TABLE[min + 1], SINE_TABLE[89 - min]);
        // Interpolates linearly between the bracketing degrees. For 4096 (1.0), min becomes 45 and
        // the degree is exactly 45, which toRadians maps to 45 * 25736 / 360 = 3217.
        int interpolated = base + divide(value - current, nextValue - current);
        int result = toRadians(interpolated);
        return negative ? -result : result;
    }

    /**
     * Multiplies before dividing by THREE_SIXTY, a whole number, so divide takes its integer path.
     */
    static int toRadians(int value) {
        return divide(multiply(value, TWO_PI), THREE_SIXTY);
    }

    static int toDegrees(int value) {
        return divide(multiply(value, THREE_SIXTY), TWO_PI);
    }

    /**
     * With x > 0 the result lies in -PI/2..PI/2 and with x < 0 PI is added, giving PI/2..3PI/2;
     * the axis cases return 0, PI/2, PI or 3PI/2, and (0, 0) returns PI.
     */
    static int atan2(int y, int x) {
        int result;
        if (y == 0) {
            if (x > 0) {
                result = toRadians(toFixed(0));
            } else {
                result = toRadians(toFixed(180));
            }
        } else if (x == 0) {
            if (y > 0) {
                result = toRadians(toFixed(90));
            } else {
                result = toRadians(toFixed(270));
            }
        } else {
            result = atan(divide(y, x));
            if (x < 0) {
                result = toRadians(toFixed(180)) + result;
            }
        }
        return result;
    }
}

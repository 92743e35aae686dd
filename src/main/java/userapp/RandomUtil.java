/*
 * Shares one java.util.Random, created in the static initializer, for raw ints and ints folded to
 * non-negative.
 */
package userapp;

import java.util.Random;

class RandomUtil {
    private static Random random;

    public static int nextInt() {
        return random.nextInt();
    }

    public static int nextNonNegativeInt() {
        int value = nextInt();
        if (value < 0) {
            // Integer.MIN_VALUE negates to itself, and the mask turns it into 0.
            value = -value & Integer.MAX_VALUE;
        }
        return value;
    }

    static {
        random = new Random();
    }
}

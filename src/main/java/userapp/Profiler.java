/*
 * Collects timing statistics for named sections of code. init sizes the arrays from the names.
 * Callers bracket work with startTimer and stopTimer by index, and reset starts a measuring window
 * at a frame count. report then turns the totals into one fps line plus one line per section, in
 * fixed-point tenths. The text buffers are reused, so each report overwrites what getBuffer and
 * getLabel return.
 */
package userapp;

final class Profiler {
    private static int count;
    private static String names[];
    private static int hits[];
    private static int totals[];
    private static int peaks[];
    private static int starts[];
    private static int frameStart;
    private static int frameBase;
    private static final StringBuffer buffer = new StringBuffer();
    private static StringBuffer labels[];

    static void init(String names[]) {
        count = names.length;
        Profiler.names = names;
        hits = new int[count];
        totals = new int[count];
        peaks = new int[count];
        starts = new int[count];
        labels = new StringBuffer[count];
        int now = (int) System.currentTimeMillis();
        int i = count;
        while (--i >= 0) {
            starts[i] = now;
            labels[i] = new StringBuffer();
        }
        reset(0);
    }

    static void startTimer(int id) {
        starts[id] = (int) System.currentTimeMillis();
    }

    /**
     * Uses the start time from the last startTimer for this id. Calling it without a matching
     * start measures from init or from that older start.
     */
    static void stopTimer(int id) {
        int delta = (int) System.currentTimeMillis() - starts[id];
        hits[id]++;
        totals[id] += delta;
        peaks[id] = Math.max(peaks[id], delta);
    }

    /**
     * Counters are zeroed, but start times are kept. baseCount is the frame count at which the
     * window begins, and report subtracts it.
     */
    static void reset(int baseCount) {
        for (int i = count; --i >= 0; ) {
            hits[i] = (totals[i] = peaks[i] = 0);
        }
        frameStart = (int) System.currentTimeMillis();
        frameBase = baseCount;
    }

    /**
     * Values are scaled by 10 to print one decimal. Example: 30 frames in 1500 ms give fps
     * 300000/1500 = 200, printed "20.0", and 1500*10/30 = 500, printed "(50.0ms)". Each zero
     * divisor yields 0.
     */
    static void report(int currentCount) {
        int elapsed = (int) System.currentTimeMillis() - frameStart;
        int delta = currentCount - frameBase;
        int fps = elapsed != 0 ? delta * 1000 * 10 / elapsed : 0;
        int msPerFrame = delta != 0 ? elapsed * 10 / delta : 0;
        buffer.setLength(0);
        buffer.append("fps ").append(fps / 10).append(".").append(fps % 10).append(" (").append(msPerFrame / 10).append(".").append(msPerFrame % 10).append("ms)");
        for (int i = count; --i >= 0; ) {
            int ms = delta != 0 ? totals[i] * 10 / delta : 0;
            int msPer = hits[i] != 0 ? totals[i] * 10 / hits[i] : 0;
            int hitsPer = delta != 0 ? hits[i] * 10 / delta : 0;
            int percent = elapsed != 0 ? totals[i] * 100 / elapsed : 0;
            labels[i].setLength(0);
            // Fields follow header(): ms per frame, calls per frame, ms per call with the peak in
            // parentheses, then the integer percentage of the window's elapsed time.
            labels[i].append(names[i]).append(": ").append(ms / 10).append(".").append(ms % 10).append(" ").append(hitsPer / 10).append(".").append(hitsPer % 10).append(" ").append(msPer / 10).append(".").append(msPer % 10).append("(").append(peaks[i]).append(") ").append(percent);
        }
    }

    static String header() {
        return "N: ms/f c/f ms/c(peak) perc";
    }

    static StringBuffer getBuffer() {
        return buffer;
    }

    static int getCount() {
        return count;
    }

    static StringBuffer getLabel(int index) {
        return labels[index];
    }
}

/*
 * Static helpers that build a run of consecutive ints, find the smallest or largest int of an
 * array, and convert arrays between int and double.
 */
package fntd;

/**
 * Static helpers for int and double arrays
 *
 */
public class Commons {

    /**
     * Sequence of integers.
     *
     * @param from First value.
     * @param to Last value (inclusive).
     * @return Array from, from + 1, ..., to.
     */
    public static int[] getSequence(int from, int to) {
        // When to is below from the length clamps to zero, so getSequence(5, 3) returns an empty
        // array; getSequence(2, 4) returns {2, 3, 4}.
        int[] sequence = new int[Math.max(0, to - from + 1)];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = from + i;
        }
        return sequence;
    }

    public static int getMin(int[] values) {
        // An empty array returns Integer.MAX_VALUE, as no element replaces the start value.
        int min = Integer.MAX_VALUE;
        for (int value : values) {
            min = Math.min(min, value);
        }
        return min;
    }

    public static int getMax(int[] values) {
        // An empty array returns Integer.MIN_VALUE.
        int max = Integer.MIN_VALUE;
        for (int value : values) {
            max = Math.max(max, value);
        }
        return max;
    }

    public static double[] arrayCastToDouble(int[] values) {
        double[] result = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i];
        }
        return result;
    }

    public static int[] arrayCastToInt(double[] values) {
        int[] result = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast truncates toward zero (2.9 gives 2, -1.7 gives -1), NaN becomes 0, and
            // values beyond the int range saturate to its bounds.
            result[i] = (int) values[i];
        }
        return result;
    }
}

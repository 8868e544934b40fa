/*
 * Converts money between decimal text, long minor units, doubles and display strings, using
 * BigDecimal so stored amounts stay exact.
 */
package net.torvibex.bounties;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class Money {
    private Money() {}

    /**
     * Throws rather than rounding: with 2 decimals, "12.5" gives 1250, but "1.005" fails.
     */
    public static long parse(String text, int decimals) {
        BigDecimal value = new BigDecimal(text)
            .setScale(decimals, RoundingMode.UNNECESSARY);
        return value.movePointRight(decimals).longValueExact();
    }

    /**
     * Treats percent as a percentage, with halves rounded up: 5 at 50.0 gives 3.
     */
    public static long percent(long amount, double percent) {
        return BigDecimal.valueOf(amount).multiply(BigDecimal.valueOf(percent))
            .movePointLeft(2).setScale(0, RoundingMode.HALF_UP).longValueExact();
    }

    public static double vault(long minorUnits, int decimals) {
        return BigDecimal.valueOf(minorUnits, decimals).doubleValue();
    }

    public static String show(long minorUnits, int decimals) {
        return "$" + BigDecimal.valueOf(minorUnits, decimals).toPlainString();
    }
}

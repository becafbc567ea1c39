package com.bramefen.shifts.internal;

import com.bramefen.common.Amounts;
import com.bramefen.common.BusinessException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * The cashing-up arithmetic as pure functions.
 */
public final class ShiftCalculator {

    private ShiftCalculator() {}

    public record CurrencyLine(
            String currency,
            BigDecimal opening,
            BigDecimal movements,
            BigDecimal expected,
            BigDecimal counted,
            BigDecimal difference) {}

    public record CloseResult(List<CurrencyLine> lines, BigDecimal differenceBase) {}

    public static BigDecimal expected(BigDecimal opening, BigDecimal movements) {
        return Amounts.orZero(opening).add(Amounts.orZero(movements));
    }

    /**
     * Per currency: expected = opening + movements, difference = counted -
     * expected. A missing count means zero, but a currency with a non-zero
     * expected amount must be counted, else {@code COUNT_MISSING} is thrown.
     *
     * @param openings   opening amounts per currency
     * @param movements  the drawer's movement totals per currency
     * @param counted    the counted amounts per currency; negatives throw
     * @param toBase     the rate of one currency unit in base currency
     * @param scale      base scale, for rounding the aggregated difference
     */
    public static CloseResult close(
            Map<String, BigDecimal> openings,
            Map<String, BigDecimal> movements,
            Map<String, BigDecimal> counted,
            Function<String, BigDecimal> toBase,
            int scale) {
        TreeSet<String> currencies = new TreeSet<>();
        currencies.addAll(openings.keySet());
        currencies.addAll(movements.keySet());
        currencies.addAll(counted.keySet());

        List<CurrencyLine> lines = new ArrayList<>();
        BigDecimal differenceBase = BigDecimal.ZERO;
        for (String currency : currencies) {
            BigDecimal opening = Amounts.orZero(openings.get(currency));
            BigDecimal moved = Amounts.orZero(movements.get(currency));
            BigDecimal expected = opening.add(moved);
            BigDecimal count = counted.get(currency);
            if (count == null) {
                if (expected.signum() != 0) {
                    throw new BusinessException(
                            "COUNT_MISSING",
                            "Count the " + currency + " cash in the drawer (expected "
                                    + expected.toPlainString() + ")");
                }
                count = BigDecimal.ZERO;
            }
            if (count.signum() < 0) {
                throw new BusinessException("INVALID_AMOUNT", "Counted cash cannot be negative");
            }
            BigDecimal difference = count.subtract(expected);
            if (difference.signum() != 0) {
                differenceBase = differenceBase.add(difference.multiply(toBase.apply(currency)));
            }
            lines.add(new CurrencyLine(currency, opening, moved, expected, count, difference));
        }
        return new CloseResult(lines, Amounts.round(differenceBase, scale));
    }
}

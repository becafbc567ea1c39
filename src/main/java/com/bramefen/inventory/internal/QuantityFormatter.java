package com.bramefen.inventory.internal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * Formats a stock quantity, kept in base units, in the product's units of
 * measure.
 */
public final class QuantityFormatter {

    private QuantityFormatter() {}

    /** One available unit of measure and its size in base units. */
    public record UnitSize(String name, long factor) {}

    /** A count of one unit in a breakdown, for callers that render their own text. */
    public record Part(String unit, long count) {}

    /**
     * The quantity as counts of whole units, largest first, each signed like the
     * quantity. Units with a count of zero are left out; a zero quantity or an
     * empty unit list gives an empty breakdown.
     */
    public static List<Part> breakdown(long baseQuantity, List<UnitSize> units) {
        List<Part> parts = new ArrayList<>();
        if (baseQuantity == 0 || units.isEmpty()) {
            return parts;
        }
        long sign = baseQuantity < 0 ? -1 : 1;
        long remaining = Math.abs(baseQuantity);
        var largestFirst = units.stream()
                .filter(unit -> unit.factor() >= 1)
                .sorted(Comparator.comparingLong(UnitSize::factor).reversed())
                .toList();
        for (UnitSize unit : largestFirst) {
            long count = remaining / unit.factor();
            if (count > 0) {
                parts.add(new Part(unit.name(), sign * count));
                remaining -= count * unit.factor();
            }
        }
        return parts;
    }

    /**
     * The display string. When the smallest unit is larger than one base unit,
     * the quantity is shown as a decimal of that unit (up to three places);
     * otherwise as the breakdown joined with " + ", or "0" when it is empty.
     */
    public static String describe(long baseQuantity, List<UnitSize> units) {
        var base = units.stream()
                .filter(unit -> unit.factor() >= 1)
                .min(Comparator.comparingLong(UnitSize::factor));
        if (baseQuantity == 0 || base.isEmpty() || base.get().factor() <= 1) {
            return breakdown(baseQuantity, units).stream()
                    .map(part -> part.count() + " " + part.unit())
                    .reduce((left, right) -> left + " + " + right)
                    .orElse("0");
        }
        return BigDecimal.valueOf(baseQuantity)
                .divide(BigDecimal.valueOf(base.get().factor()), 3, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString()
                + " " + base.get().name();
    }
}

package com.bramefen.sales.internal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.IntStream;

/**
 * VAT contained in prices that already include it.
 */
final class VatCalculator {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private VatCalculator() {}

    /** The tax of a price at the rate: {@code total * r / (100 + r)}. */
    static BigDecimal included(BigDecimal total, BigDecimal percent, int scale) {
        if (percent == null || percent.signum() == 0 || total.signum() == 0) {
            return BigDecimal.ZERO.setScale(scale);
        }
        return total.multiply(percent).divide(HUNDRED.add(percent), scale, RoundingMode.HALF_UP);
    }

    /**
     * Splits the VAT over the lines in proportion to their totals, in whole units of the scale;
     * the units left over go to the lines with the largest remainders, so the shares add up to
     * the rounded VAT.
     */
    static List<BigDecimal> split(BigDecimal vat, List<BigDecimal> lineTotals, int scale) {
        BigDecimal sum = lineTotals.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        List<BigDecimal> shares = new ArrayList<>();
        if (vat.signum() == 0 || sum.signum() == 0) {
            lineTotals.forEach(total -> shares.add(BigDecimal.ZERO.setScale(scale)));
            return shares;
        }
        BigDecimal units = vat.movePointRight(scale);
        long[] whole = new long[lineTotals.size()];
        BigDecimal[] remainders = new BigDecimal[lineTotals.size()];
        long given = 0;
        for (int i = 0; i < lineTotals.size(); i++) {
            BigDecimal exact = units.multiply(lineTotals.get(i)).divide(sum, 12, RoundingMode.HALF_UP);
            whole[i] = exact.setScale(0, RoundingMode.FLOOR).longValueExact();
            remainders[i] = exact.subtract(BigDecimal.valueOf(whole[i]));
            given += whole[i];
        }
        long left = units.setScale(0, RoundingMode.HALF_UP).longValueExact() - given;
        // Leftover units go to the largest remainders first; ties go to the earlier line.
        List<Integer> byRemainder = IntStream.range(0, lineTotals.size())
                .boxed()
                .sorted(Comparator.comparing((Integer i) -> remainders[i])
                        .reversed()
                        .thenComparing(i -> i))
                .toList();
        for (int k = 0; k < left; k++) {
            whole[byRemainder.get(k % byRemainder.size())] += 1;
        }
        for (long w : whole) {
            shares.add(BigDecimal.valueOf(w).movePointLeft(scale).setScale(scale));
        }
        return shares;
    }

    /**
     * The VAT a refund gives back: the line's VAT share of everything refunded so far, minus the
     * share already given back. Once the whole line total is refunded, all of its VAT has been.
     */
    static BigDecimal refunded(
            BigDecimal lineVat,
            BigDecimal lineTotal,
            BigDecimal refundedBefore,
            BigDecimal refund,
            int scale) {
        if (lineVat.signum() == 0 || lineTotal.signum() == 0) {
            return BigDecimal.ZERO.setScale(scale);
        }
        return shareOf(lineVat, lineTotal, refundedBefore.add(refund), scale)
                .subtract(shareOf(lineVat, lineTotal, refundedBefore, scale));
    }

    private static BigDecimal shareOf(BigDecimal lineVat, BigDecimal lineTotal, BigDecimal refunded, int scale) {
        if (refunded.compareTo(lineTotal) >= 0) {
            return lineVat.setScale(scale, RoundingMode.HALF_UP);
        }
        return lineVat.multiply(refunded).divide(lineTotal, scale, RoundingMode.HALF_UP);
    }
}

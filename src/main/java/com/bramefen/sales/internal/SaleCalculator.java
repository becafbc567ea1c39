/*
 * Computes the money for one till line at a given decimal scale: it checks the quantity and
 * discount, rounds the gross, then takes the discount off it.
 */
package com.bramefen.sales.internal;

import com.bramefen.common.Amounts;
import com.bramefen.common.BusinessException;

import java.math.BigDecimal;

/**
 * Arithmetic for the till: line money only, nothing about batches or stock.
 */
public final class SaleCalculator {

    private SaleCalculator() {
    }

    public record LineAmounts(BigDecimal gross, BigDecimal discount, BigDecimal total) {
    }

    /**
     * Whole quantities are wrapped as BigDecimal and go through the same checks, so 0 or a
     * negative count is refused.
     */
    public static LineAmounts line(BigDecimal unitPrice, long quantity,
                                   BigDecimal discountPercent, int scale) {
        return line(unitPrice, BigDecimal.valueOf(quantity), discountPercent, scale);
    }

    public static LineAmounts line(BigDecimal unitPrice, BigDecimal quantity,
                                   BigDecimal discountPercent, int scale) {
        if (quantity == null || quantity.signum() <= 0) {
            throw new BusinessException("INVALID_QUANTITY", "The quantity must be positive");
        }
        // A null discount counts as no discount. Both bounds are inclusive, so 0 and 100 percent
        // pass.
        BigDecimal percent = discountPercent == null ? BigDecimal.ZERO : discountPercent;
        if (percent.signum() < 0 || percent.compareTo(Amounts.HUNDRED) > 0) {
            throw new BusinessException("INVALID_DISCOUNT",
                    "A discount must be between 0 and 100 percent");
        }
        // Gross is rounded to scale before the discount is taken, for example 2.50 × 3 = 7.50 at
        // scale 2.
        BigDecimal gross = Amounts.round(unitPrice.multiply(quantity), scale);
        BigDecimal discount = Amounts.percentOf(gross, percent, scale);
        return new LineAmounts(gross, discount, gross.subtract(discount));
    }
}

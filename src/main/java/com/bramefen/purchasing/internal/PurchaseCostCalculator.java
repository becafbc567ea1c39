/*
 * Prices a purchase line by taking a percentage discount off quantity times price, then spreads a
 * line total, converted at an exchange rate, over paid plus bonus packs scaled to base units. Each
 * calculation has a long overload that only widens its quantities to BigDecimal and delegates. The
 * methods keep no shared state.
 */
package com.bramefen.purchasing.internal;

import com.bramefen.common.Amounts;
import com.bramefen.common.BusinessException;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Purchase line totals and cost per base unit in the base currency. */
public final class PurchaseCostCalculator {

    private PurchaseCostCalculator() {}

    public record LineCost(long baseQuantity, BigDecimal unitCostBase) {}

    public static BigDecimal lineTotal(long packQuantity, BigDecimal unitPrice,
                                       BigDecimal discountPercent, int scale) {
        return lineTotal(BigDecimal.valueOf(packQuantity), unitPrice, discountPercent, scale);
    }

    public static BigDecimal lineTotal(BigDecimal packQuantity, BigDecimal unitPrice,
                                       BigDecimal discountPercent, int scale) {
        if (packQuantity == null || packQuantity.signum() <= 0) {
            throw new BusinessException("INVALID_QUANTITY", "The purchased quantity must be positive");
        }
        if (unitPrice == null || unitPrice.signum() < 0) {
            throw new BusinessException("INVALID_PRICE", "The purchase price must not be negative");
        }
        // A null discount counts as no discount; otherwise it must lie within 0 to 100 inclusive,
        // so 100 gives a zero total.
        BigDecimal discount = discountPercent == null ? BigDecimal.ZERO : discountPercent;
        if (discount.signum() < 0 || discount.compareTo(Amounts.HUNDRED) > 0) {
            throw new BusinessException("INVALID_DISCOUNT", "A discount must be between 0 and 100 percent");
        }
        BigDecimal gross = unitPrice.multiply(packQuantity);
        // Dividing by one hundred always terminates, so nothing is rounded before the final round
        // to the requested scale: 250 gross at 10 percent gives 250 - 25 = 225.
        BigDecimal net = gross.subtract(gross.multiply(discount).divide(Amounts.HUNDRED));
        return Amounts.round(net, scale);
    }

    public static LineCost cost(long packQuantity, long bonusQuantity, long unitsPerPack,
                                BigDecimal lineTotal, BigDecimal exchangeRate) {
        return cost(
                BigDecimal.valueOf(packQuantity),
                BigDecimal.valueOf(bonusQuantity),
                unitsPerPack,
                lineTotal,
                exchangeRate);
    }

    public static LineCost cost(BigDecimal packQuantity, BigDecimal bonusQuantity, long unitsPerPack,
                                BigDecimal lineTotal, BigDecimal exchangeRate) {
        // Bonus units are real stock, priced at zero, so they enter the denominator only.
        if (bonusQuantity.signum() < 0) {
            throw new BusinessException("INVALID_QUANTITY", "Bonus quantity must not be negative");
        }
        // longValueExact throws ArithmeticException when the unit count has a fraction or exceeds
        // long range; packQuantity is not validated here.
        long baseQuantity = packQuantity
                .add(bonusQuantity)
                .multiply(BigDecimal.valueOf(unitsPerPack))
                .longValueExact();
        // Example: 225 at rate 1 over 10 packs plus 2 bonus of 6 units is 72 base units, so 225 /
        // 72 = 3.125 each; zero base units makes this division throw ArithmeticException.
        BigDecimal unitCostBase = lineTotal.multiply(exchangeRate)
                .divide(BigDecimal.valueOf(baseQuantity), Amounts.COST_SCALE, RoundingMode.HALF_UP);
        return new LineCost(baseQuantity, unitCostBase);
    }
}

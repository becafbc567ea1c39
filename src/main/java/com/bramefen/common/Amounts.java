package com.bramefen.common;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The one way money is rounded in the whole system.
 *
 * <p>Amounts are exact decimals; rounding only ever happens here,
 * with {@link RoundingMode#HALF_UP}, exactly once per value.
 * Never round intermediate results and never use doubles for money —
 * that is the only way totals are guaranteed reproducible.
 */
public final class Amounts {

    /** The system-wide rule: ties go up ({@code 0.5} → {@code 1}), uniformly, everywhere. */
    public static final RoundingMode ROUNDING = RoundingMode.HALF_UP;

    /** Scale of unit costs. */
    public static final int COST_SCALE = 6;

    /** 100 as a decimal, for percentages. */
    public static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private Amounts() {
    }

    /** Rounds to the given scale under the system rule. Pure and idempotent. */
    public static BigDecimal round(BigDecimal value, int scale) {
        return value.setScale(scale, ROUNDING);
    }

    /** A zero amount at the given scale. */
    public static BigDecimal zero(int scale) {
        return BigDecimal.ZERO.setScale(scale);
    }

    /** {@code null} treated as zero — for optional adjustment fields. */
    public static BigDecimal orZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * {@code amount × percent / 100}, rounded once to the given scale under the system rule.
     */
    public static BigDecimal percentOf(BigDecimal amount, BigDecimal percent, int scale) {
        return round(amount.multiply(percent).divide(HUNDRED), scale);
    }

    /**
     * Money times a whole quantity, exact and unrounded.
     */
    public static BigDecimal times(BigDecimal amount, long quantity) {
        return amount.multiply(BigDecimal.valueOf(quantity));
    }

    /**
     * How a quantity reads to a person — never {@code 1.0000}, never an exponent.
     *
     * <p>Trailing zeros are stripped; where stripping leaves a negative scale (as for {@code 100}),
     * the scale is set back to zero so {@code toPlainString} and {@code toString} print no exponent.
     */
    public static BigDecimal plainQuantity(BigDecimal quantity) {
        if (quantity == null) {
            return null;
        }
        BigDecimal stripped = quantity.stripTrailingZeros();
        return stripped.scale() < 0 ? stripped.setScale(0) : stripped;
    }

    /** True when the value is present and greater than zero. */
    public static boolean isPositive(BigDecimal value) {
        return value != null && value.signum() > 0;
    }
}

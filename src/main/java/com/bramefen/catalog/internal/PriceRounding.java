package com.bramefen.catalog.internal;

import com.bramefen.common.Amounts;
import com.bramefen.common.BusinessException;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Moves prices by a percentage and rounds them to the shop's step. */
public final class PriceRounding {

    private PriceRounding() {}

    /**
     * The price moved by {@code percent} and rounded to the nearest multiple of {@code step};
     * a rounding that would not leave a positive price lands on one step instead.
     *
     * @throws BusinessException when the step is missing or not positive
     */
    public static BigDecimal adjust(BigDecimal price, BigDecimal percent, BigDecimal step) {
        if (step == null || step.signum() <= 0) {
            throw new BusinessException("INVALID_ROUNDING_STEP", "The rounding step must be positive");
        }
        BigDecimal raw = price.multiply(Amounts.HUNDRED.add(percent)).divide(Amounts.HUNDRED);
        BigDecimal rounded = roundToStep(raw, step);
        return rounded.signum() > 0 ? rounded : step;
    }

    /** The nearest whole multiple of {@code step}. */
    public static BigDecimal roundToStep(BigDecimal value, BigDecimal step) {
        return value.divide(step, 0, RoundingMode.HALF_UP).multiply(step);
    }
}

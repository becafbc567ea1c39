package com.bramefen.sales.internal;

import com.bramefen.common.Amounts;
import com.bramefen.common.BusinessException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Works out a return without the database: the amount to refund for a line, and the batches the goods go back into.
 * <p>
 * Returning all that is left of a line refunds exactly the rest of its amount, so a line never refunds
 * more in all than was paid for it.
 */
public final class ReturnCalculator {

    private ReturnCalculator() {
    }

    /**
     * This overload takes whole units and converts them to BigDecimal.
     */
    public static BigDecimal refund(BigDecimal lineTotal, long lineQuantity, long alreadyReturned,
                                    BigDecimal alreadyRefunded, long quantity, int scale) {
        return refund(lineTotal, BigDecimal.valueOf(lineQuantity), BigDecimal.valueOf(alreadyReturned), alreadyRefunded,
            BigDecimal.valueOf(quantity), scale);
    }

    /** The refund for {@code quantity} units of the line; a partial return is the proportional share, rounded to {@code scale}. */
    public static BigDecimal refund(BigDecimal lineTotal, BigDecimal lineQuantity, BigDecimal alreadyReturned,
                                    BigDecimal alreadyRefunded, BigDecimal quantity, int scale) {
        if (quantity == null || quantity.signum() <= 0) {
            throw new BusinessException("INVALID_QUANTITY", "The returned quantity must be positive");
        }
        BigDecimal remaining = lineQuantity.subtract(alreadyReturned);
        if (quantity.compareTo(remaining) > 0) {
            throw new BusinessException("RETURN_EXCEEDS_SOLD",
                "Only " + Amounts.plainQuantity(remaining).toPlainString() + " of this line can still be returned");
        }
        if (quantity.compareTo(remaining) == 0) {
            return lineTotal.subtract(alreadyRefunded);
        }
        // The division keeps six digits beyond scale, and only Amounts.round brings the result to
        // scale.
        BigDecimal share = lineTotal.multiply(quantity).divide(lineQuantity, scale + 6, RoundingMode.HALF_UP);
        return Amounts.round(share, scale);
    }

    /** Spreads the returned quantity over the batches, from the last one, no more than is not yet returned to each. */
    public static List<Restock> restock(List<AllocationState> allocations, long baseQuantity) {
        long remaining = baseQuantity;
        List<Restock> result = new ArrayList<>();
        // Batches are taken from the last one back. Took 5 and 3, returning 4 gives 3 from the
        // second batch and 1 from the first.
        for (int i = allocations.size() - 1; i >= 0 && remaining > 0; i--) {
            AllocationState allocation = allocations.get(i);
            long free = allocation.baseQuantity() - allocation.returnedBaseQuantity();
            if (free <= 0) {
                continue;
            }
            long take = Math.min(free, remaining);
            // The index points into the allocations list that was passed in.
            result.add(new Restock(i, allocation.batchId(), take, allocation.unitCost()));
            remaining -= take;
        }
        // Units left over are an error. A baseQuantity of zero or less returns an empty list.
        if (remaining > 0) {
            throw new BusinessException("RETURN_EXCEEDS_SOLD", "More units are returned than were taken from stock");
        }
        return result;
    }

    /** What the sale took from a batch, and what has already gone back into it. */
    public record AllocationState(UUID batchId, long baseQuantity, long returnedBaseQuantity, BigDecimal unitCost) {
    }

    /** {@code baseQuantity} to go back into batch {@code batchId} at {@code unitCost}. */
    public record Restock(int index, UUID batchId, long baseQuantity, BigDecimal unitCost) {
    }
}

package com.bramefen.sales.internal;

import com.bramefen.common.Amounts;
import com.bramefen.common.BusinessException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Расчёт возврата без обращения к базе: сумма к возврату по строке и партии, в которые товар возвращается.
 * <p>
 * Возврат всей оставшейся части строки отдаёт ровно остаток её суммы, так что по строке в итоге
 * не возвращается больше, чем за неё заплачено.
 */
public final class ReturnCalculator {

    private ReturnCalculator() {
    }

    public static BigDecimal refund(BigDecimal lineTotal, long lineQuantity, long alreadyReturned,
                                    BigDecimal alreadyRefunded, long quantity, int scale) {
        return refund(lineTotal, BigDecimal.valueOf(lineQuantity), BigDecimal.valueOf(alreadyReturned), alreadyRefunded,
            BigDecimal.valueOf(quantity), scale);
    }

    /** Сумма возврата {@code quantity} единиц строки; частичный возврат — пропорциональная доля, округлённая до {@code scale}. */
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
        BigDecimal share = lineTotal.multiply(quantity).divide(lineQuantity, scale + 6, RoundingMode.HALF_UP);
        return Amounts.round(share, scale);
    }

    /** Распределяет возвращаемое количество по партиям, начиная с последней, не больше невозвращённого в каждой. */
    public static List<Restock> restock(List<AllocationState> allocations, long baseQuantity) {
        long remaining = baseQuantity;
        List<Restock> result = new ArrayList<>();
        for (int i = allocations.size() - 1; i >= 0 && remaining > 0; i--) {
            AllocationState allocation = allocations.get(i);
            long free = allocation.baseQuantity() - allocation.returnedBaseQuantity();
            if (free <= 0) {
                continue;
            }
            long take = Math.min(free, remaining);
            result.add(new Restock(i, allocation.batchId(), take, allocation.unitCost()));
            remaining -= take;
        }
        if (remaining > 0) {
            throw new BusinessException("RETURN_EXCEEDS_SOLD", "More units are returned than were taken from stock");
        }
        return result;
    }

    /** Списанное из партии при продаже и уже возвращённое в неё. */
    public record AllocationState(UUID batchId, long baseQuantity, long returnedBaseQuantity, BigDecimal unitCost) {
    }

    /** Вернуть {@code baseQuantity} в партию {@code batchId} по цене {@code unitCost}. */
    public record Restock(int index, UUID batchId, long baseQuantity, BigDecimal unitCost) {
    }
}

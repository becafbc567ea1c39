/*
 * Event record for a booked stock adjustment or count. It reports itself as aggregate type
 * StockAdjustment, keyed by adjustmentId, and uses adjustedAt as its occurrence time.
 */
package com.bramefen.inventory;

import com.bramefen.common.DomainEvent;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

/** A corrective adjustment or stock count was booked. */
public record StockAdjusted(
        UUID adjustmentId,
        String number,
        String kind,
        String reason,
        int lines,
        BigDecimal valueDelta,
        Instant adjustedAt
) implements DomainEvent {

    @Override public String aggregateType() { return "StockAdjustment"; }
    @Override public UUID aggregateId() { return adjustmentId; }
    @Override public Instant occurredAt() { return adjustedAt; }
}

/*
 * Domain event recording that a shift was closed; it names the Shift aggregate by the shift's id
 * and takes its timestamp from the closing time rather than from when the event object was built.
 */
package com.bramefen.shifts;

import com.bramefen.common.DomainEvent;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

/** A drawer was shut and counted. */
public record ShiftClosed(
        UUID shiftId,
        UUID cashierId,
        String cashierUsername,
        Instant openedAt,
        Instant closedAt,
        BigDecimal differenceBase)
        implements DomainEvent {

    @Override
    public String aggregateType() {
        return "Shift";
    }

    @Override
    public UUID aggregateId() {
        return shiftId;
    }

    @Override
    public Instant occurredAt() {
        return closedAt;
    }
}

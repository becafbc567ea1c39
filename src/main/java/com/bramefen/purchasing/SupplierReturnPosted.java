/*
 * Immutable event for a posted supplier return, exposed to DomainEvent consumers as a
 * SupplierReturn aggregate keyed by returnId and timed by returnedAt.
 */
package com.bramefen.purchasing;

import com.bramefen.common.DomainEvent;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

public record SupplierReturnPosted(UUID returnId, String number, UUID supplierId, BigDecimal totalBase,
        Instant returnedAt) implements DomainEvent {

    @Override
    public String aggregateType() {
        return "SupplierReturn";
    }

    @Override
    public UUID aggregateId() {
        return returnId;
    }

    @Override
    public Instant occurredAt() {
        return returnedAt;
    }
}

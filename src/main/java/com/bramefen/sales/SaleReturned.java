/*
 * Records a return against an earlier sale as a DomainEvent typed "SaleReturn", keyed by its own
 * returnId and linked to the sale by saleId and saleNumber.
 */
package com.bramefen.sales;

import com.bramefen.common.DomainEvent;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

public record SaleReturned(UUID returnId, String number, UUID saleId, String saleNumber, Instant returnedAt,
                           String refundMethod, boolean restocked, BigDecimal refundTotal,
                           List<Line> lines) implements DomainEvent {

    /**
     * A line holds only the product, quantity and refund, with no price, cost or VAT.
     */
    public record Line(UUID productId, BigDecimal quantity, BigDecimal refund) {
    }

    @Override
    public String aggregateType() {
        return "SaleReturn";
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

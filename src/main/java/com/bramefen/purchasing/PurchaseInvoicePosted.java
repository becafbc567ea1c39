/*
 * Immutable event for a posted purchase invoice, carrying its numbers, supplier, date, currency,
 * amounts and paid amount. DomainEvent consumers see it as a PurchaseInvoice aggregate keyed by
 * invoiceId and timed by postedAt.
 */
package com.bramefen.purchasing;

import com.bramefen.common.DomainEvent;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

public record PurchaseInvoicePosted(
        UUID invoiceId,
        String number,
        UUID supplierId,
        String supplierInvoiceNumber,
        LocalDate invoiceDate,
        String currency,
        BigDecimal total,
        BigDecimal totalBase,
        BigDecimal paidAmount,
        Instant postedAt) implements DomainEvent {

    @Override
    public String aggregateType() {
        return "PurchaseInvoice";
    }

    @Override
    public UUID aggregateId() {
        return invoiceId;
    }

    @Override
    public Instant occurredAt() {
        return postedAt;
    }
}

/*
 * Records a completed sale as a DomainEvent, with its header amounts, its priced lines, its
 * payments and its VAT. The aggregate is typed "Sale" and keyed by saleId. Each line holds its own
 * total and vat beside quantity, unit price and discount.
 */
package com.bramefen.sales;

import com.bramefen.common.DomainEvent;
import com.bramefen.common.PaymentMethod;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

public record SaleCompleted(UUID saleId, String number, Instant soldAt, UUID cashierId, UUID customerId,
                            String currency, BigDecimal subtotal, BigDecimal discountTotal,
                            BigDecimal total, BigDecimal onAccount,
                            List<Line> lines, List<Payment> payments,
                            BigDecimal vatPercent, BigDecimal vatAmount) implements DomainEvent {

    public record Line(UUID productId, String productName, String unitName,
                       BigDecimal quantity, BigDecimal unitPrice, BigDecimal discount, BigDecimal total,
                       BigDecimal vat) {
    }

    public record Payment(PaymentMethod method, String currency, BigDecimal amount, BigDecimal baseAmount) {
    }

    @Override
    public String aggregateType() {
        return "Sale";
    }

    @Override
    public UUID aggregateId() {
        return saleId;
    }

    @Override
    public Instant occurredAt() {
        // The event's time is the sale's time, so occurredAt returns soldAt and not the moment the
        // record was built.
        return soldAt;
    }
}

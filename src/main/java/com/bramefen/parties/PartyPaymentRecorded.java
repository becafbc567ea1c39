/*
 * Event record for a payment to or from a party, carrying its amounts, method and currency. Its
 * aggregate is the payment's id, and it is timed by when the payment was made.
 */
package com.bramefen.parties;

import com.bramefen.common.DomainEvent;
import com.bramefen.common.PaymentMethod;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

/** A customer paid off debt, or the shop paid a supplier. */
public record PartyPaymentRecorded(
        UUID paymentId,
        String number,
        String partyType,
        UUID partyId,
        PaymentMethod method,
        String currency,
        BigDecimal amount,
        BigDecimal baseAmount,
        Instant paidAt)
        implements DomainEvent {

    @Override
    public String aggregateType() {
        // This is the same aggregate type as the undo event, so both events for one paymentId name
        // a single aggregate.
        return "PartyPayment";
    }

    @Override
    public UUID aggregateId() {
        return paymentId;
    }

    @Override
    public Instant occurredAt() {
        return paidAt;
    }
}

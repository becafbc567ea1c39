/*
 * Event record for taking back a party payment, with the reason given. It shares the payment's id
 * and aggregate type with the recorded event and is timed by undoneAt.
 */
package com.bramefen.parties;

import com.bramefen.common.DomainEvent;

import java.time.Instant;
import java.util.UUID;

/** A debt payment was taken back. */
public record PartyPaymentUndone(
        UUID paymentId, String number, String partyType, UUID partyId, String reason, Instant undoneAt)
        implements DomainEvent {

    @Override
    public String aggregateType() {
        return "PartyPayment";
    }

    @Override
    public UUID aggregateId() {
        return paymentId;
    }

    @Override
    public Instant occurredAt() {
        return undoneAt;
    }
}

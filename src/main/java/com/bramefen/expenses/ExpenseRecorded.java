/*
 * Immutable event carrying a recorded expense's category, date, currency, amount and base amount,
 * keyed to the "Expense" aggregate by its expense id.
 */
package com.bramefen.expenses;

import com.bramefen.common.DomainEvent;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

public record ExpenseRecorded(
        UUID expenseId, String number, String category, LocalDate expenseDate,
        String currency, BigDecimal amount, BigDecimal baseAmount,
        Instant recordedAt) implements DomainEvent {

    @Override public String aggregateType() { return "Expense"; }
    @Override public UUID aggregateId() { return expenseId; }
    /**
     * Occurrence time comes from the recordedAt value the caller supplies.
     */
    @Override public Instant occurredAt() { return recordedAt; }
}

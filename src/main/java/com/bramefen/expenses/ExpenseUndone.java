/*
 * Immutable event marking an expense undone with a reason, using the same "Expense" aggregate type
 * and expense id as the recorded event.
 */
package com.bramefen.expenses;

import com.bramefen.common.DomainEvent;

import java.time.Instant;
import java.util.UUID;

public record ExpenseUndone(UUID expenseId, String number, String reason,
                            Instant undoneAt) implements DomainEvent {

    @Override public String aggregateType() { return "Expense"; }
    @Override public UUID aggregateId() { return expenseId; }
    /**
     * The caller-supplied undo instant serves as occurrence time.
     */
    @Override public Instant occurredAt() { return undoneAt; }
}

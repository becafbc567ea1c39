/*
 * Records one cash entry in a shift's drawer as a JPA entity whose values are all set by the
 * public constructor. Every column is marked non-updatable, so once the row is inserted, JPA
 * leaves those columns out of update statements. The class has no setters, so a correction to a
 * movement has to be recorded as a new movement rather than an edit.
 */
package com.bramefen.shifts.internal;

import com.bramefen.common.BaseEntity;
import com.bramefen.shifts.CashMovementType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

/**
 * Cash that went into a shift's drawer (positive) or out of it (negative), in one currency,
 * with the document it was for.
 */
@Entity
@Table(name = "cash_movement")
public class CashMovement extends BaseEntity {

    @Column(name = "shift_id", nullable = false, updatable = false)
    private UUID shiftId;

    @Column(name = "currency", nullable = false, updatable = false, length = 3)
    private String currency;

    /**
     * The sign carries the direction: 50 means fifty units in, -50 means fifty units out.
     */
    @Column(name = "amount", nullable = false, updatable = false)
    private BigDecimal amount;

    @Enumerated(EnumType.STRING)
    @Column(name = "type", nullable = false, updatable = false, length = 20)
    private CashMovementType type;

    /**
     * Together with the reference id this may be null, for cash not tied to any document.
     */
    @Column(name = "reference_type", updatable = false, length = 30)
    private String referenceType;

    @Column(name = "reference_id", updatable = false)
    private UUID referenceId;

    /**
     * Supplied by the caller rather than read from a clock here.
     */
    @Column(name = "occurred_at", nullable = false, updatable = false)
    private Instant occurredAt;

    protected CashMovement() {}

    public CashMovement(UUID shiftId, String currency, BigDecimal amount, CashMovementType type,
                        String referenceType, UUID referenceId, Instant occurredAt) {
        this.shiftId = shiftId;
        this.currency = currency;
        this.amount = amount;
        this.type = type;
        this.referenceType = referenceType;
        this.referenceId = referenceId;
        this.occurredAt = occurredAt;
    }
}

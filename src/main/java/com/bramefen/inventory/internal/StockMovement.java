/*
 * Maps one row of the stock ledger. Every column is marked not updatable, and the class has
 * neither setters nor getters, so a row is written once from the constructor's arguments and not
 * changed through this class. The protected constructor exists only so JPA can load rows.
 */
package com.bramefen.inventory.internal;

import com.bramefen.common.BaseEntity;
import com.bramefen.inventory.MovementType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

/**
 * One row of the stock ledger: a quantity of one batch coming in (positive) or going out
 * (negative), at the batch's unit cost, with the document that moved it.
 */
@Entity
@Table(name = "stock_movement")
public class StockMovement extends BaseEntity {

    @Column(name = "product_id", nullable = false, updatable = false)
    private UUID productId;

    @Column(name = "batch_id", nullable = false, updatable = false)
    private UUID batchId;

    /** In base units. */
    @Column(name = "quantity", nullable = false, updatable = false)
    private long quantity;

    @Enumerated(EnumType.STRING)
    @Column(name = "movement_type", nullable = false, updatable = false, length = 30)
    private MovementType type;

    /**
     * Cost of one base unit, so the row's value is quantity times unitCost: for example, −3 units
     * at 2.50 comes to −7.50.
     */
    @Column(name = "unit_cost", nullable = false, updatable = false)
    private BigDecimal unitCost;

    /**
     * The reference type and id are both nullable and not checked against each other, so a
     * movement may have neither.
     */
    @Column(name = "reference_type", updatable = false, length = 30)
    private String referenceType;

    @Column(name = "reference_id", updatable = false)
    private UUID referenceId;

    /**
     * Nullable, so a movement need not name a user.
     */
    @Column(name = "user_id", updatable = false)
    private UUID userId;

    @Column(name = "note", updatable = false, length = 400)
    private String note;

    @Column(name = "occurred_at", nullable = false, updatable = false)
    private Instant occurredAt;

    protected StockMovement() {
        // required by JPA
    }

    /**
     * Stores each argument as given; nothing here checks that the sign of quantity agrees with the
     * movement type.
     */
    public StockMovement(UUID productId, UUID batchId, long quantity, MovementType type, BigDecimal unitCost,
                         String referenceType, UUID referenceId, UUID userId, String note, Instant occurredAt) {
        this.productId = productId;
        this.batchId = batchId;
        this.quantity = quantity;
        this.type = type;
        this.unitCost = unitCost;
        this.referenceType = referenceType;
        this.referenceId = referenceId;
        this.userId = userId;
        this.note = note;
        this.occurredAt = occurredAt;
    }
}

/*
 * Records one batch's share of a sale line: how many base units came from that batch, at what unit
 * cost, and a running count of base units returned from it. SaleLine.addAllocation creates these
 * and sets seq. Afterwards, addReturned is the only method that changes state.
 */
package com.bramefen.sales.internal;

import com.bramefen.common.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * The breakdown of one {@link SaleLine}: which batch supplied how much, at which unit cost.
 */
@Entity
@Table(name = "sale_line_allocation")
public class SaleLineAllocation extends BaseEntity {

    /**
     * Owning side of SaleLine.allocations: the sale_line_id column is written from this field.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "sale_line_id", nullable = false)
    private SaleLine saleLine;

    /** Segment order within the line. */
    @Column(name = "seq", nullable = false)
    private int seq;

    @Column(name = "batch_id", nullable = false)
    private UUID batchId;

    @Column(name = "base_quantity", nullable = false)
    private long baseQuantity;

    @Column(name = "unit_cost", nullable = false)
    private BigDecimal unitCost;

    /** Cumulative base quantity returned from this allocation. */
    @Column(name = "returned_base_quantity", nullable = false)
    private long returnedBaseQuantity;

    protected SaleLineAllocation() {
    }

    /**
     * Package-private constructor; SaleLine.addAllocation passes the seq. returnedBaseQuantity
     * starts at zero.
     */
    SaleLineAllocation(SaleLine saleLine, int seq, UUID batchId, long baseQuantity, BigDecimal unitCost) {
        this.saleLine = saleLine;
        this.seq = seq;
        this.batchId = batchId;
        this.baseQuantity = baseQuantity;
        this.unitCost = unitCost;
    }

    public void addReturned(long baseQuantity) {
        // Adds to the running count. With baseQuantity 10, returns of 4 and then 3 leave 7
        // returned and 10 − 7 = 3 not yet returned.
        this.returnedBaseQuantity += baseQuantity;
    }

    public int getSeq() {
        return seq;
    }

    public UUID getBatchId() {
        return batchId;
    }

    public long getBaseQuantity() {
        return baseQuantity;
    }

    public BigDecimal getUnitCost() {
        return unitCost;
    }

    public long getReturnedBaseQuantity() {
        return returnedBaseQuantity;
    }
}

/*
 * Maps a supplier return and its lines as two JPA entities: a header and the lines it owns. Lines
 * are built through addLine, which appends the line and adds its value to totalBase in the same
 * call. That keeps the total equal to the sum of the line values only while no line enters the
 * list any other way. Saving or deleting the header cascades to its lines, and a line removed from
 * the list is deleted as an orphan.
 */
package com.bramefen.purchasing.internal;

import com.bramefen.common.BaseEntity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stock sent back to a supplier. Each line consumes a specific batch's stock,
 * and the total is the sum of the line values in base currency.
 */
@Entity
@Table(name = "supplier_return")
public class SupplierReturn extends BaseEntity {

    /**
     * The column is unique, so a second return with the same number fails at the database when it
     * is inserted.
     */
    @Column(name = "number", nullable = false, unique = true, length = 30)
    private String number;

    @Column(name = "supplier_id", nullable = false)
    private UUID supplierId;

    @Column(name = "returned_at", nullable = false)
    private Instant returnedAt;

    @Column(name = "user_id")
    private UUID userId;

    @Column(name = "reason", length = 300)
    private String reason;

    /**
     * Starts at zero, so the first addLine adds to zero: lines of 12.50 and 7.50 give a total of
     * 20.00.
     */
    @Column(name = "total_base", nullable = false)
    private BigDecimal totalBase = BigDecimal.ZERO;

    /**
     * Line.supplierReturn holds the foreign key, so each line's back-reference must be set, which
     * the Line constructor does.
     */
    @OneToMany(mappedBy = "supplierReturn", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<Line> lines = new ArrayList<>();

    /**
     * No-argument constructor kept for JPA to build instances when loading rows.
     */
    protected SupplierReturn() {
    }

    /**
     * A new return starts with no lines and a zero total until addLine is called.
     */
    public SupplierReturn(String number, UUID supplierId, Instant returnedAt, UUID userId, String reason) {
        this.number = number;
        this.supplierId = supplierId;
        this.returnedAt = returnedAt;
        this.userId = userId;
        this.reason = reason;
    }

    public void addLine(UUID batchId, UUID productId, long baseQuantity, BigDecimal unitCost,
                        BigDecimal lineValue) {
        // The line value is stored as given; it is not recomputed from baseQuantity times
        // unitCost.
        lines.add(new Line(this, batchId, productId, baseQuantity, unitCost, lineValue));
        // lineValue must not be null, because BigDecimal.add throws on a null argument.
        totalBase = totalBase.add(lineValue);
    }

    public String getNumber() {
        return number;
    }

    public UUID getSupplierId() {
        return supplierId;
    }

    public Instant getReturnedAt() {
        return returnedAt;
    }

    public String getReason() {
        return reason;
    }

    public BigDecimal getTotalBase() {
        return totalBase;
    }

    /**
     * Returns the list field itself, so lines added through it skip addLine and leave totalBase
     * unchanged.
     */
    public List<Line> getLines() {
        return lines;
    }

    /**
     * Sets an explicit entity name, because the default would be the bare nested class name Line.
     */
    @Entity(name = "SupplierReturnLine")
    @Table(name = "supplier_return_line")
    public static class Line extends BaseEntity {

        /**
         * The reference is required and loaded lazily, so reading the parent from a line may query
         * the database.
         */
        @ManyToOne(fetch = FetchType.LAZY, optional = false)
        @JoinColumn(name = "supplier_return_id", nullable = false)
        private SupplierReturn supplierReturn;

        @Column(name = "batch_id", nullable = false)
        private UUID batchId;

        @Column(name = "product_id", nullable = false)
        private UUID productId;

        @Column(name = "base_quantity", nullable = false)
        private long baseQuantity;

        @Column(name = "unit_cost", nullable = false)
        private BigDecimal unitCost;

        @Column(name = "line_value", nullable = false)
        private BigDecimal lineValue;

        protected Line() {
        }

        /**
         * Package-private, so code outside this package cannot build a line directly and must use
         * addLine.
         */
        Line(SupplierReturn supplierReturn, UUID batchId, UUID productId, long baseQuantity,
             BigDecimal unitCost, BigDecimal lineValue) {
            this.supplierReturn = supplierReturn;
            this.batchId = batchId;
            this.productId = productId;
            this.baseQuantity = baseQuantity;
            this.unitCost = unitCost;
            this.lineValue = lineValue;
        }

        public UUID getBatchId() {
            return batchId;
        }

        public UUID getProductId() {
            return productId;
        }

        public long getBaseQuantity() {
            return baseQuantity;
        }

        public BigDecimal getUnitCost() {
            return unitCost;
        }

        public BigDecimal getLineValue() {
            return lineValue;
        }
    }
}

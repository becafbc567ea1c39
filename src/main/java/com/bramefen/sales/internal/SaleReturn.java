/*
 * Records one return against a sale as a header with its own number plus SaleReturnLine rows. The
 * refund, cost and VAT totals on the header change only in addLine. That method appends a line and
 * adds its amounts to each total in the same call, so the totals match the sum of the lines added
 * that way. The sale is referenced by its id rather than through a mapped relation.
 */
package com.bramefen.sales.internal;

import com.bramefen.common.BaseEntity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A return against a {@link Sale}: its own number and lines, linked to the sale by id.
 */
@Entity
@Table(name = "sale_return")
public class SaleReturn extends BaseEntity {

    /**
     * Unique across all returns, so saving a second return with an existing number fails at the
     * database.
     */
    @Column(name = "number", nullable = false, unique = true, length = 30)
    private String number;

    /**
     * A plain id with no JPA association, so loading the sale takes a separate lookup.
     */
    @Column(name = "sale_id", nullable = false)
    private UUID saleId;

    @Column(name = "returned_at", nullable = false)
    private Instant returnedAt;

    @Column(name = "user_id", nullable = false)
    private UUID userId;

    @Column(name = "username", nullable = false, length = 50)
    private String username;

    /**
     * shift_id has no nullable = false, so a return can be stored without a shift.
     */
    @Column(name = "shift_id")
    private UUID shiftId;

    /** The refund's method. */
    @Enumerated(EnumType.STRING)
    @Column(name = "refund_method", nullable = false, length = 20)
    private RefundMethod refundMethod;

    @Column(name = "restocked", nullable = false)
    private boolean restocked;

    /**
     * Stored by constant name (EnumType.STRING). Reordering the constants is harmless, but
     * renaming one breaks reading rows that hold the old name.
     */
    public enum RefundMethod { CASH, ACCOUNT }

    /**
     * Totals start at zero, so a return with no lines has zero refund, cost and VAT.
     */
    @Column(name = "refund_total", nullable = false)
    private BigDecimal refundTotal = BigDecimal.ZERO;

    @Column(name = "cost_total", nullable = false)
    private BigDecimal costTotal = BigDecimal.ZERO;

    /** Output VAT reversed by this return (the sum of the lines' VAT). */
    @Column(name = "vat_amount", nullable = false)
    private BigDecimal vatAmount = BigDecimal.ZERO;

    @Column(name = "reason", length = 300)
    private String reason;

    /**
     * Lines are saved and deleted with the header, and a line taken out of this list is deleted.
     */
    @OneToMany(mappedBy = "saleReturn", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<SaleReturnLine> lines = new ArrayList<>();

    protected SaleReturn() {
    }

    /**
     * The totals are not parameters; they start at zero and grow only through addLine.
     */
    public SaleReturn(String number, UUID saleId, Instant returnedAt, UUID userId, String username,
                      UUID shiftId, RefundMethod refundMethod, boolean restocked, String reason) {
        this.number = number;
        this.saleId = saleId;
        this.returnedAt = returnedAt;
        this.userId = userId;
        this.username = username;
        this.shiftId = shiftId;
        this.refundMethod = refundMethod;
        this.restocked = restocked;
        this.reason = reason;
    }

    public void addLine(UUID saleLineId, UUID productId, BigDecimal quantity, long baseQuantity,
                        BigDecimal refundAmount, BigDecimal costAmount, BigDecimal vatAmount) {
        lines.add(new SaleReturnLine(this, saleLineId, productId, quantity, baseQuantity,
                refundAmount, costAmount, vatAmount));
        // For example, lines with refunds of 10.00 and 5.50 leave refundTotal at 15.50.
        this.refundTotal = this.refundTotal.add(refundAmount);
        this.costTotal = this.costTotal.add(costAmount);
        this.vatAmount = this.vatAmount.add(vatAmount);
    }

    public BigDecimal getVatAmount() {
        return vatAmount;
    }

    public String getNumber() {
        return number;
    }

    public UUID getSaleId() {
        return saleId;
    }

    public Instant getReturnedAt() {
        return returnedAt;
    }

    public UUID getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public UUID getShiftId() {
        return shiftId;
    }

    public RefundMethod getRefundMethod() {
        return refundMethod;
    }

    public boolean isRestocked() {
        return restocked;
    }

    public BigDecimal getRefundTotal() {
        return refundTotal;
    }

    public BigDecimal getCostTotal() {
        return costTotal;
    }

    public String getReason() {
        return reason;
    }

    public List<SaleReturnLine> getLines() {
        // Returns the live list. A line added through it is not counted in the header totals.
        return lines;
    }
}

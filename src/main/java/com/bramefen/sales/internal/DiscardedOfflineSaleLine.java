/*
 * Stores one line of a discarded receipt, tied to its header by a required back-reference that
 * cannot change. Its package-private constructor is called by DiscardedOfflineSale.addLine, which
 * supplies the header and the next line number. After that the row is read only through getters,
 * and the quantity is passed through Amounts.plainQuantity on the way out.
 */
package com.bramefen.sales.internal;

import com.bramefen.common.Amounts;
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
 * A line of a discarded offline receipt as the till sent it: product, name, unit,
 * quantity and the line's amount.
 */
@Entity
@Table(name = "discarded_offline_sale_line")
public class DiscardedOfflineSaleLine extends BaseEntity {

    /**
     * Lazy, so the header is not loaded with the line. It is required and not updatable, so a line
     * never moves to another header.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "discarded_sale_id", nullable = false, updatable = false)
    private DiscardedOfflineSale discardedSale;

    /**
     * The 1-based position given by addLine; the header's OrderBy sorts its lines on this.
     */
    @Column(name = "line_no", nullable = false, updatable = false)
    private int lineNo;

    @Column(name = "product_id", nullable = false, updatable = false)
    private UUID productId;

    @Column(name = "product_name", nullable = false, length = 260, updatable = false)
    private String productName;

    /**
     * Not null, so the service stores an empty string when the till sent no unit name.
     */
    @Column(name = "unit_name", nullable = false, length = 50, updatable = false)
    private String unitName;

    @Column(name = "quantity", nullable = false, updatable = false)
    private BigDecimal quantity;

    @Column(name = "line_total", nullable = false, updatable = false)
    private BigDecimal lineTotal;

    protected DiscardedOfflineSaleLine() {
    }

    /**
     * Stores the values unchecked; the service trims the names before calling addLine.
     */
    DiscardedOfflineSaleLine(DiscardedOfflineSale discardedSale, int lineNo, UUID productId, String productName,
                             String unitName, BigDecimal quantity, BigDecimal lineTotal) {
        this.discardedSale = discardedSale;
        this.lineNo = lineNo;
        this.productId = productId;
        this.productName = productName;
        this.unitName = unitName;
        this.quantity = quantity;
        this.lineTotal = lineTotal;
    }

    public int getLineNo() { return lineNo; }

    public UUID getProductId() { return productId; }

    public String getProductName() { return productName; }

    public String getUnitName() { return unitName; }

    /**
     * Returns the stored quantity run through Amounts.plainQuantity rather than the raw field, and
     * toResponse reads it this way.
     */
    public BigDecimal getQuantity() { return Amounts.plainQuantity(quantity); }

    public BigDecimal getLineTotal() { return lineTotal; }
}

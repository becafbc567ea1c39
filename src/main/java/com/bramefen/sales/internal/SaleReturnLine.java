/*
 * Stores one line of a return: the sale line and product it reverses, the quantity in the sold
 * unit and in base units, and its refund, cost and VAT amounts. The constructor is
 * package-private, and SaleReturn.addLine calls it while adding the same amounts to the header
 * totals. A line created any other way would leave those totals out of step.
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

@Entity
@Table(name = "sale_return_line")
public class SaleReturnLine extends BaseEntity {

    /**
     * Owning side of SaleReturn.lines: the sale_return_id column is written from this field.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "sale_return_id", nullable = false)
    private SaleReturn saleReturn;

    /**
     * The sale line is held by id, not as a mapped relation.
     */
    @Column(name = "sale_line_id", nullable = false)
    private UUID saleLineId;

    @Column(name = "product_id", nullable = false)
    private UUID productId;

    @Column(name = "quantity", nullable = false)
    private BigDecimal quantity;

    /**
     * Base units as a whole number, on the same scale as SaleLine's baseQuantity.
     */
    @Column(name = "base_quantity", nullable = false)
    private long baseQuantity;

    @Column(name = "refund_amount", nullable = false)
    private BigDecimal refundAmount;

    @Column(name = "cost_amount", nullable = false)
    private BigDecimal costAmount;

    /** The output VAT reversed on this line. */
    @Column(name = "vat_amount", nullable = false)
    private BigDecimal vatAmount = BigDecimal.ZERO;

    /**
     * No-argument constructor that JPA needs to build instances from rows.
     */
    protected SaleReturnLine() {
    }

    SaleReturnLine(SaleReturn saleReturn, UUID saleLineId, UUID productId, BigDecimal quantity,
                   long baseQuantity, BigDecimal refundAmount, BigDecimal costAmount,
                   BigDecimal vatAmount) {
        // All amounts are stored as given. The VAT default of zero is replaced here by the passed
        // value.
        this.saleReturn = saleReturn;
        this.saleLineId = saleLineId;
        this.productId = productId;
        this.quantity = quantity;
        this.baseQuantity = baseQuantity;
        this.refundAmount = refundAmount;
        this.costAmount = costAmount;
        this.vatAmount = vatAmount;
    }

    public UUID getSaleLineId() {
        return saleLineId;
    }

    public UUID getProductId() {
        return productId;
    }

    public BigDecimal getQuantity() {
        // The value is passed through Amounts.plainQuantity on the way out, while the stored field
        // stays as it is.
        return Amounts.plainQuantity(quantity);
    }

    public long getBaseQuantity() {
        return baseQuantity;
    }

    public BigDecimal getRefundAmount() {
        return refundAmount;
    }

    public BigDecimal getCostAmount() {
        return costAmount;
    }

    public BigDecimal getVatAmount() {
        return vatAmount;
    }
}

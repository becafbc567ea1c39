/*
 * JPA entity for one invoice line, held by a PurchaseInvoice. Its constructor is package-private,
 * and PurchaseInvoice.addLine calls it. It stores the product and unit as ids, with name copies
 * and the unit factor taken at creation, and has no setters for them. The only later change is
 * markReceived, which fills in the batch id and the base-unit cost, and quantities are read back
 * through Amounts.plainQuantity rather than as stored.
 */
package com.bramefen.purchasing.internal;

import com.bramefen.common.Amounts;
import com.bramefen.common.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.UUID;

/** A purchase invoice line; its unit is fixed, and markReceived writes the id of the batch received onto the line. */
@Entity
@Table(name = "purchase_invoice_line")
public class PurchaseInvoiceLine extends BaseEntity {

    /**
     * Lazy, required back-reference to the owning invoice; the invoice side maps the relation with
     * mappedBy, so this field is what writes invoice_id.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "invoice_id", nullable = false)
    private PurchaseInvoice invoice;

    /**
     * Assigned by addLine from the line's position in the invoice's list, starting at 1.
     */
    @Column(name = "line_no", nullable = false)
    private int lineNo;

    @Column(name = "product_id", nullable = false)
    private UUID productId;

    /**
     * Copied in at creation and never updated by this entity.
     */
    @Column(name = "product_name", nullable = false, length = 260)
    private String productName;

    @Column(name = "unit_id", nullable = false)
    private UUID unitId;

    @Column(name = "unit_name", nullable = false, length = 50)
    private String unitName;

    /**
     * A primitive long, so it is never null; like the unit, it is fixed at creation.
     */
    @Column(name = "unit_factor", nullable = false)
    private long unitFactor;

    @Column(name = "quantity", nullable = false)
    private BigDecimal quantity;

    /**
     * The column is not nullable although the request allows a null bonus, so the caller must
     * supply a value when building the line; discountPercent below has the same rule.
     */
    @Column(name = "bonus_quantity", nullable = false)
    private BigDecimal bonusQuantity;

    @Column(name = "unit_price", nullable = false)
    private BigDecimal unitPrice; // per unit

    @Column(name = "discount_percent", nullable = false)
    private BigDecimal discountPercent;

    @Column(name = "line_total", nullable = false)
    private BigDecimal lineTotal;

    @Column(name = "batch_number", length = 50)
    private String batchNumber;

    @Column(name = "expiry_date")
    private LocalDate expiryDate;

    /**
     * Null until markReceived sets it together with unitCostBase.
     */
    @Column(name = "batch_id")
    private UUID batchId; // the batch received

    @Column(name = "unit_cost_base")
    private BigDecimal unitCostBase; // cost per base unit

    @Column(name = "serial_number", length = 60)
    private String serialNumber;

    protected PurchaseInvoiceLine() {}

    /**
     * Package-private, so only code in this package can build a line. The constructor does not add
     * the line to the invoice's list; addLine does that.
     */
    PurchaseInvoiceLine(PurchaseInvoice invoice, int lineNo, UUID productId, String productName,
                        UUID unitId, String unitName, long unitFactor,
                        BigDecimal quantity, BigDecimal bonusQuantity, BigDecimal unitPrice,
                        BigDecimal discountPercent, BigDecimal lineTotal,
                        String batchNumber, LocalDate expiryDate, String serialNumber) {
        this.invoice = invoice;
        this.lineNo = lineNo;
        this.productId = productId;
        this.productName = productName;
        this.unitId = unitId;
        this.unitName = unitName;
        this.unitFactor = unitFactor;
        this.quantity = quantity;
        this.bonusQuantity = bonusQuantity;
        this.unitPrice = unitPrice;
        this.discountPercent = discountPercent;
        this.lineTotal = lineTotal;
        this.batchNumber = batchNumber;
        this.expiryDate = expiryDate;
        this.serialNumber = serialNumber;
    }

    /**
     * Can be called again and overwrites both values; it has no guard on the invoice's status.
     */
    public void markReceived(UUID batchId, BigDecimal unitCostBase) {
        this.batchId = batchId;
        this.unitCostBase = unitCostBase;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getLineNo() {
        return lineNo;
    }

    public UUID getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public UUID getUnitId() {
        return unitId;
    }

    public String getUnitName() {
        return unitName;
    }

    public long getUnitFactor() {
        return unitFactor;
    }

    public BigDecimal getQuantity() {
        // Returns the stored quantity passed through Amounts.plainQuantity rather than the raw
        // field; bonusQuantity is read the same way, while prices and totals are returned as
        // stored.
        return Amounts.plainQuantity(quantity);
    }

    public BigDecimal getBonusQuantity() {
        return Amounts.plainQuantity(bonusQuantity);
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public BigDecimal getDiscountPercent() {
        return discountPercent;
    }

    public BigDecimal getLineTotal() {
        return lineTotal;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public LocalDate getExpiryDate() {
        return expiryDate;
    }

    public UUID getBatchId() {
        return batchId;
    }

    public BigDecimal getUnitCostBase() {
        return unitCostBase;
    }
}

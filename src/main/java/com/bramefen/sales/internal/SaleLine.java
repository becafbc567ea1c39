/*
 * Persists one line of a sale. It keeps a snapshot of the product and unit as sold, the quantity
 * both as entered and in base units, the pricing, and running totals of what has since been
 * returned and refunded. Allocations record which batches supplied the line: addAllocation numbers
 * them in insertion order, and allocationStates copies them into ReturnCalculator.AllocationState
 * records so return calculations work on values rather than on entities. Returns reach this line
 * through registerReturn, which only adds, so its totals accumulate over repeated returns. Columns
 * marked updatable = false are written on insert and left out of every later update.
 */
package com.bramefen.sales.internal;

import com.bramefen.common.Amounts;
import com.bramefen.common.BaseEntity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.hibernate.annotations.BatchSize;

/** One product line of a {@link Sale}. */
@Entity
@Table(name = "sale_line")
public class SaleLine extends BaseEntity {

    /**
     * Owning side of the link to the sale: the sale_id column is written from this field, and the
     * sale is loaded lazily on first access.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "sale_id", nullable = false)
    private Sale sale;

    @Column(name = "line_no", nullable = false)
    private int lineNo;

    @Column(name = "product_id", nullable = false)
    private UUID productId;

    @Column(name = "product_name", nullable = false, length = 260)
    private String productName;

    @Column(name = "unit_id", nullable = false)
    private UUID unitId;

    @Column(name = "unit_name", nullable = false, length = 50)
    private String unitName;

    @Column(name = "unit_factor", nullable = false)
    private long unitFactor;

    @Column(name = "quantity", nullable = false)
    private BigDecimal quantity;

    /**
     * Quantity in base units as a whole number; the allocations' baseQuantity values use the same
     * scale.
     */
    @Column(name = "base_quantity", nullable = false)
    private long baseQuantity;

    @Column(name = "unit_price", nullable = false)
    private BigDecimal unitPrice;

    @Column(name = "discount_percent", nullable = false)
    private BigDecimal discountPercent;

    @Column(name = "discount_amount", nullable = false)
    private BigDecimal discountAmount;

    @Column(name = "line_total", nullable = false)
    private BigDecimal lineTotal;

    /**
     * Stays zero until setCostTotal is called.
     */
    @Column(name = "cost_total", nullable = false)
    private BigDecimal costTotal = BigDecimal.ZERO;

    /** Cumulative quantity returned against this line. */
    @Column(name = "returned_quantity", nullable = false)
    private BigDecimal returnedQuantity = BigDecimal.ZERO;

    /**
     * Running total of refunds; it only changes through registerReturn.
     */
    @Column(name = "refunded_amount", nullable = false)
    private BigDecimal refundedAmount = BigDecimal.ZERO;

    /** Output VAT collected on this line. */
    @Column(name = "vat_amount", nullable = false, updatable = false)
    private BigDecimal vatAmount = BigDecimal.ZERO;

    /** The sold individual unit's serial — immutable once sold. */
    @Column(name = "serial_number", length = 60, updatable = false)
    private String serialNumber;

    /** Frozen with the receipt. */
    @Column(name = "warranty_until", updatable = false)
    private LocalDate warrantyUntil;

    // ---- who delivered the service — snapshotted, not updatable ----
    @Column(name = "team_member_id", updatable = false)
    private UUID teamMemberId;

    /**
     * The member's name is copied here so the line keeps it even if the member record changes.
     */
    @Column(name = "team_member_name", length = 100, updatable = false)
    private String teamMemberName;

    /**
     * Null until doneBy sets it; like the other team member fields, it cannot be changed once the
     * row is inserted.
     */
    @Column(name = "commission_percent", updatable = false)
    private BigDecimal commissionPercent;

    @OneToMany(mappedBy = "saleLine", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("seq ASC")
    @BatchSize(size = 50)
    private List<SaleLineAllocation> allocations = new ArrayList<>();

    /**
     * No-argument constructor that JPA needs to build instances from rows.
     */
    protected SaleLine() {
    }

    /**
     * Package-private constructor. Cost, returned quantity, refund and VAT start at zero, and the
     * team member fields stay null until doneBy is called.
     */
    SaleLine(Sale sale, int lineNo, UUID productId, String productName, UUID unitId, String unitName,
             long unitFactor, BigDecimal quantity, long baseQuantity, BigDecimal unitPrice,
             BigDecimal discountPercent, BigDecimal discountAmount, BigDecimal lineTotal,
             String serialNumber, LocalDate warrantyUntil) {
        this.sale = sale;
        this.lineNo = lineNo;
        this.productId = productId;
        this.productName = productName;
        this.unitId = unitId;
        this.unitName = unitName;
        this.unitFactor = unitFactor;
        this.quantity = quantity;
        this.baseQuantity = baseQuantity;
        this.unitPrice = unitPrice;
        this.discountPercent = discountPercent;
        this.discountAmount = discountAmount;
        this.lineTotal = lineTotal;
        this.serialNumber = serialNumber;
        this.warrantyUntil = warrantyUntil;
    }

    public String getSerialNumber() { return serialNumber; }

    public LocalDate getWarrantyUntil() { return warrantyUntil; }

    /** Tag who delivers this line. */
    public void doneBy(UUID memberId, String memberName, BigDecimal commissionPercent) {
        // These columns are updatable = false, so values set after the line's row is first
        // inserted stay on the object and never reach the database.
        this.teamMemberId = memberId;
        this.teamMemberName = memberName;
        this.commissionPercent = commissionPercent;
    }

    public UUID getTeamMemberId() { return teamMemberId; }
    public String getTeamMemberName() { return teamMemberName; }

    /** Appends an allocation; its sequence number is its position in the list. */
    public void addAllocation(UUID batchId, long baseQuantity, BigDecimal unitCost) {
        // The size is read before the add, so the first allocation gets seq 0 and the second gets
        // seq 1.
        allocations.add(new SaleLineAllocation(this, allocations.size(), batchId, baseQuantity, unitCost));
    }

    public void setCostTotal(BigDecimal costTotal) {
        this.costTotal = costTotal;
    }

    public void setVatAmount(BigDecimal vatAmount) {
        // The vat_amount column is updatable = false, so only the value present when the row is
        // inserted is stored.
        this.vatAmount = vatAmount;
    }

    public BigDecimal getVatAmount() {
        return vatAmount;
    }

    /** Adds to this line's returned quantity and refund. */
    public void registerReturn(BigDecimal quantity, BigDecimal refund) {
        // Both totals accumulate. Returning 1 and then 2 units leaves returnedQuantity at 3.
        this.returnedQuantity = returnedQuantity.add(quantity);
        this.refundedAmount = refundedAmount.add(refund);
    }

    /** Immutable view of the allocations for {@link ReturnCalculator}. */
    public List<ReturnCalculator.AllocationState> allocationStates() {
        // toList gives an unmodifiable list whose records copy each allocation's values at call
        // time, so later addReturned calls do not show in a list already returned.
        return allocations.stream()
                .map(a -> new ReturnCalculator.AllocationState(a.getBatchId(), a.getBaseQuantity(),
                        a.getReturnedBaseQuantity(), a.getUnitCost()))
                .toList();
    }

    public Sale getSale() {
        return sale;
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
        // The value is passed through Amounts.plainQuantity on the way out, while the stored field
        // stays as it is. getReturnedQuantity does the same.
        return Amounts.plainQuantity(quantity);
    }

    public long getBaseQuantity() {
        return baseQuantity;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public BigDecimal getDiscountPercent() {
        return discountPercent;
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public BigDecimal getLineTotal() {
        return lineTotal;
    }

    public BigDecimal getCostTotal() {
        return costTotal;
    }

    public BigDecimal getReturnedQuantity() {
        return Amounts.plainQuantity(returnedQuantity);
    }

    public BigDecimal getRefundedAmount() {
        return refundedAmount;
    }

    public List<SaleLineAllocation> getAllocations() {
        // Returns the live list. Adding through it skips the seq numbering in addAllocation, and
        // removing from it deletes the row through orphanRemoval.
        return allocations;
    }
}

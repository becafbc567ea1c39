/*
 * JPA entity for a purchase invoice header that owns its lines. A caller creates it with a
 * supplier, fills the header with updateHeader, replaces lines with clearLines followed by addLine
 * calls, and sets a total it computed itself, because nothing here sums the lines. post then
 * stamps the number, exchange rate, base total and poster and moves the status from DRAFT to
 * POSTED. correct later rewrites only the rate and base total along with its own stamp, and no
 * method moves the status back to DRAFT.
 */
package com.bramefen.purchasing.internal;

import com.bramefen.common.BaseEntity;
import com.bramefen.common.PaymentMethod;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A purchase invoice's header: a draft first, it takes its number when posted. */
@Entity
@Table(name = "purchase_invoice")
public class PurchaseInvoice extends BaseEntity {

    /**
     * Unique, and null while the invoice is a draft; post is the only writer.
     */
    @Column(name = "number", unique = true, length = 30)
    private String number; // post'ta dolar

    @Column(name = "supplier_id", nullable = false)
    private UUID supplierId;

    @Column(name = "supplier_invoice_number", length = 50)
    private String supplierInvoiceNumber;

    /**
     * The column is not nullable, yet the supplier-only constructor leaves it null, so
     * updateHeader must run before the entity is flushed; the same holds for currency.
     */
    @Column(name = "invoice_date", nullable = false)
    private LocalDate invoiceDate;

    @Column(name = "currency", nullable = false, length = 3)
    private String currency;

    /**
     * Null until post; post and correct are its only writers, and they always set it together with
     * totalBase.
     */
    @Column(name = "exchange_rate")
    private BigDecimal exchangeRate;

    /**
     * There are only two states, and post is the only transition, from DRAFT to POSTED.
     */
    public enum Status { DRAFT, POSTED }

    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 10)
    private Status status = Status.DRAFT;

    /**
     * Set only through setTotal; the entity does not derive it from its lines.
     */
    @Column(name = "total", nullable = false)
    private BigDecimal total = BigDecimal.ZERO; // in the invoice's currency

    @Column(name = "total_base")
    private BigDecimal totalBase;

    /**
     * Starts at zero, but updateHeader overwrites it with whatever it receives, so the caller must
     * pass a non-null value to satisfy the not-null column.
     */
    @Column(name = "paid_amount", nullable = false)
    private BigDecimal paidAmount = BigDecimal.ZERO;

    @Enumerated(EnumType.STRING)
    @Column(name = "payment_method", length = 20)
    private PaymentMethod paymentMethod;

    @Column(name = "note", length = 300)
    private String note;

    @Column(name = "posted_at")
    private Instant postedAt;

    /**
     * Written once by post together with postedAt; correct leaves both untouched.
     */
    @Column(name = "posted_by")
    private UUID postedBy;

    /** The latest correction; the posting columns keep the first record. */
    @Column(name = "corrected_at")
    private Instant correctedAt;

    @Column(name = "corrected_by")
    private UUID correctedBy;

    @OneToMany(mappedBy = "invoice", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("lineNo ASC")
    private List<PurchaseInvoiceLine> lines = new ArrayList<>();

    /**
     * No-argument constructor that JPA needs in order to load rows.
     */
    protected PurchaseInvoice() {}

    /**
     * The other not-null header fields stay unset until updateHeader is called.
     */
    public PurchaseInvoice(UUID supplierId) {
        this.supplierId = supplierId;
    }

    /**
     * Overwrites every header field at once, nulls included, and does not look at status, so
     * callers decide whether a posted invoice may change.
     */
    public void updateHeader(UUID supplierId, String supplierInvoiceNumber, LocalDate invoiceDate,
                             String currency, BigDecimal paidAmount, PaymentMethod paymentMethod, String note) {
        this.supplierId = supplierId;
        this.supplierInvoiceNumber = supplierInvoiceNumber;
        this.invoiceDate = invoiceDate;
        this.currency = currency;
        this.paidAmount = paidAmount;
        this.paymentMethod = paymentMethod;
        this.note = note;
    }

    /**
     * On flush, the removed lines are deleted through orphanRemoval, and addLine numbering starts
     * again at 1.
     */
    public void clearLines() {
        lines.clear();
    }

    public PurchaseInvoiceLine addLine(UUID productId, String productName,
                                       UUID unitId, String unitName, long unitFactor,
                                       BigDecimal quantity, BigDecimal bonusQuantity,
                                       BigDecimal unitPrice, BigDecimal discountPercent, BigDecimal lineTotal,
                                       String batchNumber, LocalDate expiryDate, String serialNumber) {
        // Line numbers follow the list size: with two lines present, the new one gets lineNo 3.
        // The line is bound to this invoice and appended here, so both sides of the relation
        // agree.
        PurchaseInvoiceLine line = new PurchaseInvoiceLine(this, lines.size() + 1, productId, productName,
                unitId, unitName, unitFactor, quantity, bonusQuantity, unitPrice, discountPercent,
                lineTotal, batchNumber, expiryDate, serialNumber);
        lines.add(line);
        return line;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    /** Post: numara + kur/baz toplam + imzalayan. */
    public void post(String number, BigDecimal exchangeRate, BigDecimal totalBase, Instant postedAt, UUID postedBy) {
        // Sets every field unconditionally; the method does not check isDraft, so callers decide
        // whether posting is allowed.
        this.number = number;
        this.exchangeRate = exchangeRate;
        this.totalBase = totalBase;
        this.postedAt = postedAt;
        this.postedBy = postedBy;
        this.status = Status.POSTED;
    }

    /** A correction: updates the rate and the base total, and stamps who corrected it. */
    public void correct(BigDecimal exchangeRate, BigDecimal totalBase, Instant correctedAt, UUID correctedBy) {
        // Leaves number, status and the posting stamps as they were, and replaces any earlier
        // correction stamp.
        this.exchangeRate = exchangeRate;
        this.totalBase = totalBase;
        this.correctedAt = correctedAt;
        this.correctedBy = correctedBy;
    }

    public boolean isDraft() {
        return status == Status.DRAFT;
    }

    public String getNumber() {
        return number;
    }

    public UUID getSupplierId() {
        return supplierId;
    }

    public String getSupplierInvoiceNumber() {
        return supplierInvoiceNumber;
    }

    public LocalDate getInvoiceDate() {
        return invoiceDate;
    }

    public String getCurrency() {
        return currency;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public Status getStatus() {
        return status;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public BigDecimal getTotalBase() {
        return totalBase;
    }

    public BigDecimal getPaidAmount() {
        return paidAmount;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public String getNote() {
        return note;
    }

    public Instant getPostedAt() {
        return postedAt;
    }

    public UUID getPostedBy() {
        return postedBy;
    }

    public Instant getCorrectedAt() {
        return correctedAt;
    }

    public UUID getCorrectedBy() {
        return correctedBy;
    }

    /**
     * Returns the mapped list itself, so changes made through it reach the persisted lines.
     */
    public List<PurchaseInvoiceLine> getLines() {
        return lines;
    }
}

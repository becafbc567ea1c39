/*
 * Persists one sale as a single aggregate: the header row, plus its lines and payments as child
 * collections that are saved and deleted with it. The constructor sets who, when, where and the
 * prescription details. Lines and payments are added one at a time through addLine and addPayment,
 * each built with a back-reference to this sale. settle and chargeVat then store the money figures
 * exactly as the caller passes them. Nothing here derives one figure from another, checks them
 * against the lines, or enforces an order of calls. Several columns are mapped non-updatable, so
 * their values are only written when the row is first inserted.
 */
package com.bramefen.sales.internal;

import com.bramefen.common.BaseEntity;
import com.bramefen.common.BusinessException;
import com.bramefen.common.PaymentMethod;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.hibernate.annotations.BatchSize;

/** Sale header - a receipt. The sale is one aggregate: header + lines + payments. */
@Entity
@Table(name = "sale")
public class Sale extends BaseEntity {

    /**
     * Receipt number, unique across all sales: a second sale with the same number is refused by
     * the database's unique constraint when it is written. The number also appears in the error
     * raised by line().
     */
    @Column(name = "number", nullable = false, unique = true, length = 30)
    private String number;

    @Column(name = "shift_id", nullable = false)
    private UUID shiftId;

    @Column(name = "cashier_id", nullable = false)
    private UUID cashierId;

    @Column(name = "cashier_username", nullable = false, length = 50)
    private String cashierUsername;

    @Column(name = "customer_id")
    private UUID customerId;

    @Column(name = "sold_at", nullable = false)
    private Instant soldAt;

    @Column(name = "currency", nullable = false, length = 3)
    private String currency;

    /**
     * Every money field starts at BigDecimal.ZERO, so the non-null columns hold a value even if
     * settle is never called.
     */
    @Column(name = "subtotal", nullable = false)
    private BigDecimal subtotal = BigDecimal.ZERO;

    @Column(name = "discount_total", nullable = false)
    private BigDecimal discountTotal = BigDecimal.ZERO;

    @Column(name = "total", nullable = false)
    private BigDecimal total = BigDecimal.ZERO;

    @Column(name = "cost_total", nullable = false)
    private BigDecimal costTotal = BigDecimal.ZERO;

    @Column(name = "paid_total", nullable = false)
    private BigDecimal paidTotal = BigDecimal.ZERO;

    @Column(name = "change_amount", nullable = false)
    private BigDecimal changeAmount = BigDecimal.ZERO;

    @Column(name = "on_account_amount", nullable = false)
    private BigDecimal onAccountAmount = BigDecimal.ZERO;

    @Column(name = "prescription_number", length = 50)
    private String prescriptionNumber;

    @Column(name = "doctor_name", length = 150)
    private String doctorName;

    @Column(name = "patient_name", length = 150)
    private String patientName;

    @Column(name = "note", length = 300)
    private String note;

    /** The id the client sent with this sale, so the same sale sent twice is recognised. */
    @Column(name = "client_request_id", unique = true, updatable = false)
    private UUID clientRequestId;

    /** Who sent the sale in. The sale stays the cashier's. */
    @Column(name = "sent_by_id", updatable = false)
    private UUID sentById;

    /**
     * Like the other sent-by and offline fields, this column is non-updatable: a later call to
     * sentBy changes the object but never reaches an existing row.
     */
    @Column(name = "sent_by_username", length = 50, updatable = false)
    private String sentByUsername;

    /** Kept offline: the sale was kept at the prices the till had offline. */
    @Column(name = "kept_offline", nullable = false, updatable = false)
    private boolean keptOffline;

    /** When the till made the sale offline. */
    @Column(name = "offline_sold_at", updatable = false)
    private Instant offlineSoldAt;

    /** What the sale would have cost at the server's prices. */
    @Column(name = "total_at_server_prices", updatable = false)
    private BigDecimal totalAtServerPrices;

    /** Value-added tax on the sale. Null when no VAT was charged. */
    @Column(name = "vat_percent", updatable = false)
    private BigDecimal vatPercent;

    /**
     * Non-null and starting at zero, unlike vatPercent, which stays null when no VAT was charged;
     * a sale without VAT therefore reads as null percent with 0 amount.
     */
    @Column(name = "vat_amount", nullable = false, updatable = false)
    private BigDecimal vatAmount = BigDecimal.ZERO;

    /**
     * The repair slip this sale is paying. Null for a shop sale.
     */
    @Column(name = "repair_number", length = 30)
    private String repairNumber;

    /**
     * Lines are cascaded and orphan-removed, so taking a line out of this list deletes its row on
     * flush. They load sorted by lineNo, and Hibernate fetches the line collections of up to 50
     * sales in one query.
     */
    @OneToMany(mappedBy = "sale", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("lineNo ASC")
    @BatchSize(size = 50)
    private List<SaleLine> lines = new ArrayList<>();

    @OneToMany(mappedBy = "sale", cascade = CascadeType.ALL, orphanRemoval = true)
    @BatchSize(size = 50)
    private List<SalePayment> payments = new ArrayList<>();

    /**
     * No-argument constructor for JPA only; application code uses the full constructor.
     */
    protected Sale() {}

    /**
     * Leaves every total at zero and both collections empty. customerId, the prescription fields
     * and note map to nullable columns and may be null.
     */
    public Sale(String number, UUID shiftId, UUID cashierId, String cashierUsername, UUID customerId,
                Instant soldAt, String currency, String prescriptionNumber, String doctorName, String patientName, String note) {
        this.number = number;
        this.shiftId = shiftId;
        this.cashierId = cashierId;
        this.cashierUsername = cashierUsername;
        this.customerId = customerId;
        this.soldAt = soldAt;
        this.currency = currency;
        this.prescriptionNumber = prescriptionNumber;
        this.doctorName = doctorName;
        this.patientName = patientName;
        this.note = note;
    }

    /**
     * The client request id is unique and written only on insert, so a second sale carrying the
     * same id is refused when it is written.
     */
    public void identifyClientRequest(UUID requestId) {
        this.clientRequestId = requestId;
    }

    public UUID getClientRequestId() {
        return clientRequestId;
    }

    /**
     * Records the user who submitted the sale, kept apart from cashierId, which still names the
     * owner of the sale.
     */
    public void sentBy(UUID userId, String username) {
        this.sentById = userId;
        this.sentByUsername = username;
    }

    /** Marks the sale as kept at the till's offline prices, with the till's sale time and the server-price total. */
    public void keptOffline(Instant tillSoldAt, BigDecimal serverPricesTotal) {
        // soldAt is left as constructed; the till's own sale time goes into offlineSoldAt, so both
        // times are kept.
        this.keptOffline = true;
        this.offlineSoldAt = tillSoldAt;
        this.totalAtServerPrices = serverPricesTotal;
    }

    public boolean isKeptOffline() {
        return keptOffline;
    }

    public Instant getOfflineSoldAt() {
        return offlineSoldAt;
    }

    public BigDecimal getTotalAtServerPrices() {
        return totalAtServerPrices;
    }

    public UUID getSentById() {
        return sentById;
    }

    public String getSentByUsername() {
        return sentByUsername;
    }

    /**
     * Builds the line with this sale as its parent, so the owning side of the mapping is set
     * before it is saved. The line is appended in call order and returned for further use. lineNo
     * uniqueness is not checked, and lineTotal is stored as given, with the header totals left
     * untouched.
     */
    public SaleLine addLine(int lineNo, UUID productId, String productName, UUID unitId, String unitName,
                            long unitFactor, BigDecimal quantity, long baseQuantity, BigDecimal unitPrice,
                            BigDecimal discountPercent, BigDecimal discountAmount, BigDecimal lineTotal,
                            String serialNumber, LocalDate warrantyUntil) {
        SaleLine line = new SaleLine(this, lineNo, productId, productName, unitId, unitName, unitFactor,
                quantity, baseQuantity, unitPrice, discountPercent, discountAmount, lineTotal, serialNumber,
                warrantyUntil);
        lines.add(line);
        return line;
    }

    /**
     * baseAmount is stored as passed; this method does not check it against amount times
     * exchangeRate.
     */
    public void addPayment(PaymentMethod method, String paymentCurrency, BigDecimal amount,
                           BigDecimal exchangeRate, BigDecimal baseAmount) {
        payments.add(new SalePayment(this, method, paymentCurrency, amount, exchangeRate, baseAmount));
    }

    /**
     * Overwrites all seven figures at once with no cross-check. For example, total is not verified
     * to equal subtotal minus discountTotal, nor changeAmount to equal paidTotal minus total.
     */
    public void settle(BigDecimal subtotal, BigDecimal discountTotal, BigDecimal total, BigDecimal costTotal,
                       BigDecimal paidTotal, BigDecimal changeAmount, BigDecimal onAccountAmount) {
        this.subtotal = subtotal;
        this.discountTotal = discountTotal;
        this.total = total;
        this.costTotal = costTotal;
        this.paidTotal = paidTotal;
        this.changeAmount = changeAmount;
        this.onAccountAmount = onAccountAmount;
    }

    /**
     * Both values are written only on insert; the vat_amount column is declared non-null, while a
     * null percent means no VAT was charged.
     */
    public void chargeVat(BigDecimal percent, BigDecimal amount) {
        this.vatPercent = percent;
        this.vatAmount = amount;
    }

    public BigDecimal getVatPercent() {
        return vatPercent;
    }

    /**
     * Package-private, so only code in this package can link a sale to a repair slip.
     */
    void paysRepair(String repairNumber) {
        this.repairNumber = repairNumber;
    }

    public String getRepairNumber() {
        return repairNumber;
    }

    public BigDecimal getVatAmount() {
        return vatAmount;
    }

    /**
     * Scans the loaded lines in order and compares each id with equals. An id that matches no
     * line, including null, ends in LINE_NOT_IN_SALE naming the lineId and the sale number.
     */
    public SaleLine line(UUID lineId) {
        return lines.stream()
                .filter(line -> line.getId().equals(lineId))
                .findFirst()
                .orElseThrow(() -> new BusinessException("LINE_NOT_IN_SALE",
                        "Line " + lineId + " is not part of sale " + number));
    }

    public String getNumber() {
        return number;
    }

    public UUID getShiftId() {
        return shiftId;
    }

    public UUID getCashierId() {
        return cashierId;
    }

    public String getCashierUsername() {
        return cashierUsername;
    }

    public UUID getCustomerId() {
        return customerId;
    }

    public Instant getSoldAt() {
        return soldAt;
    }

    public String getCurrency() {
        return currency;
    }

    public BigDecimal getSubtotal() {
        return subtotal;
    }

    public BigDecimal getDiscountTotal() {
        return discountTotal;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public BigDecimal getCostTotal() {
        return costTotal;
    }

    public BigDecimal getPaidTotal() {
        return paidTotal;
    }

    public BigDecimal getChangeAmount() {
        return changeAmount;
    }

    public BigDecimal getOnAccountAmount() {
        return onAccountAmount;
    }

    public String getPrescriptionNumber() {
        return prescriptionNumber;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public String getPatientName() {
        return patientName;
    }

    public String getNote() {
        return note;
    }

    /**
     * Returns the live mapped list, so changes made through it are cascaded to the database.
     */
    public List<SaleLine> getLines() {
        return lines;
    }

    public List<SalePayment> getPayments() {
        return payments;
    }
}

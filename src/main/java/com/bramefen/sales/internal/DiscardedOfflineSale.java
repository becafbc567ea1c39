/*
 * Keeps a discarded offline receipt as a header row with its own line and payment rows. The header
 * is built once from an Origin plus the discard decision. Lines and payments are then appended
 * only through addLine and addPayment, which give each child the next number from 1 in the order
 * added. Because the children cascade from the header, saving the header is enough to store them
 * all. When loaded, the children come back sorted by that number, and callers only ever get
 * read-only views of them.
 */
package com.bramefen.sales.internal;

import com.bramefen.common.BaseEntity;
import com.bramefen.common.PaymentMethod;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A snapshot of a discarded offline receipt: its data, lines and payments, the reason for the decision and who made it.
 * Its columns don't change once written.
 */
@Entity
@Table(name = "discarded_offline_sale")
public class DiscardedOfflineSale extends BaseEntity {

    /**
     * Unique, so a till request can have at most one discard record; the service looks it up by
     * this key to answer a repeated request with the stored record.
     */
    @Column(name = "client_request_id", nullable = false, unique = true, updatable = false)
    private UUID clientRequestId;

    @Column(name = "cashier_id", nullable = false, updatable = false)
    private UUID cashierId;

    @Column(name = "cashier_username", nullable = false, length = 50, updatable = false)
    private String cashierUsername;

    /**
     * Nullable: the service stores null when no shift can be matched to the sale.
     */
    @Column(name = "shift_id", updatable = false)
    private UUID shiftId;

    @Column(name = "customer_id", updatable = false)
    private UUID customerId;

    @Column(name = "sold_at", nullable = false, updatable = false)
    private Instant soldAt;

    @Column(name = "currency", nullable = false, length = 3, updatable = false)
    private String currency;

    @Column(name = "total", nullable = false, updatable = false)
    private BigDecimal total;

    /**
     * Never null in practice: the service passes zero when the till sent no change or on-account
     * amount.
     */
    @Column(name = "change_amount", nullable = false, updatable = false)
    private BigDecimal changeAmount;

    @Column(name = "on_account_amount", nullable = false, updatable = false)
    private BigDecimal onAccountAmount;

    /**
     * Nullable, and 60 long to match the cut the service applies before storing the code.
     */
    @Column(name = "refusal_code", length = 60, updatable = false)
    private String refusalCode;

    /**
     * Cut to 500 characters by the service before it is stored.
     */
    @Column(name = "refusal_message", length = 500, updatable = false)
    private String refusalMessage;

    @Column(name = "reason", nullable = false, length = 300, updatable = false)
    private String reason;

    @Column(name = "discarded_at", nullable = false, updatable = false)
    private Instant discardedAt;

    @Column(name = "discarded_by_id", nullable = false, updatable = false)
    private UUID discardedById;

    @Column(name = "discarded_by_username", nullable = false, length = 50, updatable = false)
    private String discardedByUsername;

    /**
     * Cascade ALL with orphan removal: saving the header inserts its lines, and a line removed
     * from this list is deleted. OrderBy lineNo makes loaded lines follow the numbers addLine gave
     * them.
     */
    @OneToMany(mappedBy = "discardedSale", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("lineNo")
    private List<DiscardedOfflineSaleLine> lines = new ArrayList<>();

    /**
     * Same cascade and ordering as the lines, numbered by addPayment.
     */
    @OneToMany(mappedBy = "discardedSale", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("lineNo")
    private List<DiscardedOfflineSalePayment> payments = new ArrayList<>();

    /**
     * Needed by JPA to load rows; application code uses the public constructor.
     */
    protected DiscardedOfflineSale() {
    }

    /** The offline receipt's data as the till sent it. */
    public record Origin(UUID clientRequestId, UUID cashierId, String cashierUsername, UUID shiftId, UUID customerId,
                         Instant soldAt, String currency, BigDecimal total, BigDecimal changeAmount,
                         BigDecimal onAccountAmount, String refusalCode, String refusalMessage) {}

    /** The record's header; the lines and payments are added after it ({@link #addLine}, {@link #addPayment}). */
    public DiscardedOfflineSale(Origin origin, String reason, Instant discardedAt, UUID discardedById,
                                String discardedByUsername) {
        // Copied as given, with no checks here; a null in a non-null column only fails when the
        // row is written.
        this.clientRequestId = origin.clientRequestId();
        this.cashierId = origin.cashierId();
        this.cashierUsername = origin.cashierUsername();
        this.shiftId = origin.shiftId();
        this.customerId = origin.customerId();
        this.soldAt = origin.soldAt();
        this.currency = origin.currency();
        this.total = origin.total();
        this.changeAmount = origin.changeAmount();
        this.onAccountAmount = origin.onAccountAmount();
        this.refusalCode = origin.refusalCode();
        this.refusalMessage = origin.refusalMessage();
        this.reason = reason;
        this.discardedAt = discardedAt;
        this.discardedById = discardedById;
        this.discardedByUsername = discardedByUsername;
    }

    /**
     * The number is the list size plus one, so the first line gets 1 and the third gets 3. This
     * holds only because the list grows solely through this method.
     */
    public void addLine(UUID productId, String productName, String unitName, BigDecimal quantity, BigDecimal lineTotal) {
        lines.add(new DiscardedOfflineSaleLine(this, lines.size() + 1, productId, productName, unitName, quantity, lineTotal));
    }

    /**
     * Numbers payments the same way as lines: size plus one, so the order of calls sets the
     * numbers.
     */
    public void addPayment(PaymentMethod method, String currencyCode, BigDecimal amount, BigDecimal baseAmount) {
        payments.add(new DiscardedOfflineSalePayment(this, payments.size() + 1, method, currencyCode, amount, baseAmount));
    }

    public UUID getClientRequestId() { return clientRequestId; }

    public UUID getCashierId() { return cashierId; }

    public String getCashierUsername() { return cashierUsername; }

    public UUID getShiftId() { return shiftId; }

    public UUID getCustomerId() { return customerId; }

    public Instant getSoldAt() { return soldAt; }

    public String getCurrency() { return currency; }

    public BigDecimal getTotal() { return total; }

    public BigDecimal getChangeAmount() { return changeAmount; }

    public BigDecimal getOnAccountAmount() { return onAccountAmount; }

    public String getRefusalCode() { return refusalCode; }

    public String getRefusalMessage() { return refusalMessage; }

    public String getReason() { return reason; }

    public Instant getDiscardedAt() { return discardedAt; }

    public UUID getDiscardedById() { return discardedById; }

    public String getDiscardedByUsername() { return discardedByUsername; }

    /**
     * A read-only view over the live list: lines added later show through, but callers cannot add
     * lines that skip the numbering.
     */
    public List<DiscardedOfflineSaleLine> getLines() { return Collections.unmodifiableList(lines); }

    public List<DiscardedOfflineSalePayment> getPayments() { return Collections.unmodifiableList(payments); }
}

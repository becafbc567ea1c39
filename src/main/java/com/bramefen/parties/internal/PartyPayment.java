/*
 * Records one payment to or from a party: the amount in the currency paid, the rate, the
 * base-currency amount, who recorded it and when, and for cash the shift. The constructor sets all
 * of these once, and their columns are not updatable. The debt the payment settles is set
 * separately by paysOff, and those two columns are the only ones left updatable. On older rows
 * they stay null.
 */
package com.bramefen.parties.internal;

import com.bramefen.common.BaseEntity;
import com.bramefen.common.PaymentMethod;
import com.bramefen.ledger.PartyType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

/**
 * Money received from a customer or paid to a supplier, and the debt it pays off. A cash
 * payment names the shift whose drawer handled it. A payment is not changed; it is undone in
 * the ledger.
 */
@Entity
@Table(name = "party_payment")
public class PartyPayment extends BaseEntity {

    @Column(name = "number", nullable = false, updatable = false, length = 30)
    private String number;

    /**
     * Stored as the constant's name, as method is below.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "party_type", nullable = false, updatable = false, length = 10)
    private PartyType partyType;

    @Column(name = "party_id", nullable = false, updatable = false)
    private UUID partyId;

    @Enumerated(EnumType.STRING)
    @Column(name = "method", nullable = false, updatable = false, length = 20)
    private PaymentMethod method;

    @Column(name = "currency", nullable = false, updatable = false, length = 3)
    private String currency;

    /**
     * amount, exchangeRate and baseAmount are stored as given; nothing here computes one from the
     * others or checks that they agree.
     */
    @Column(name = "amount", nullable = false, updatable = false)
    private BigDecimal amount;

    @Column(name = "exchange_rate", nullable = false, updatable = false)
    private BigDecimal exchangeRate;

    @Column(name = "base_amount", nullable = false, updatable = false)
    private BigDecimal baseAmount;

    @Column(name = "note", updatable = false, length = 300)
    private String note;

    /**
     * Required, unlike shiftId, which the column leaves nullable for payments that did not go
     * through a drawer.
     */
    @Column(name = "user_id", nullable = false, updatable = false)
    private UUID userId;

    @Column(name = "shift_id", updatable = false)
    private UUID shiftId;

    /**
     * A point on the timeline (Instant), not a local date.
     */
    @Column(name = "paid_at", nullable = false, updatable = false)
    private Instant paidAt;

    /** The currency of the debt paid off; null on payments recorded before it was kept. */
    @Column(name = "debt_currency", length = 3)
    private String debtCurrency;

    /**
     * The debt settled, in debtCurrency; it is null together with debtCurrency on payments
     * recorded before these were kept.
     */
    @Column(name = "debt_amount")
    private BigDecimal debtAmount;

    /**
     * No-argument constructor for JPA only.
     */
    protected PartyPayment() {}

    public PartyPayment(String number, PartyType partyType, UUID partyId, PaymentMethod method, String currency,
                        BigDecimal amount, BigDecimal exchangeRate, BigDecimal baseAmount, String note,
                        UUID userId, UUID shiftId, Instant paidAt) {
        this.number = number;
        this.partyType = partyType;
        this.partyId = partyId;
        this.method = method;
        this.currency = currency;
        this.amount = amount;
        this.exchangeRate = exchangeRate;
        this.baseAmount = baseAmount;
        this.note = note;
        this.userId = userId;
        this.shiftId = shiftId;
        this.paidAt = paidAt;
    }

    /** The debt the payment pays off, in the debt's own currency. */
    public void paysOff(String debtCurrency, BigDecimal debtAmount) {
        // Each call overwrites both debt fields. The payment may already be saved when this is
        // called, because these columns can be updated.
        this.debtCurrency = debtCurrency;
        this.debtAmount = debtAmount;
    }

    public String getNumber() {
        return number;
    }

    public PartyType getPartyType() {
        return partyType;
    }

    public UUID getPartyId() {
        return partyId;
    }

    public PaymentMethod getMethod() {
        return method;
    }

    public String getCurrency() {
        return currency;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public BigDecimal getBaseAmount() {
        return baseAmount;
    }

    public String getNote() {
        return note;
    }

    public UUID getShiftId() {
        return shiftId;
    }

    public Instant getPaidAt() {
        return paidAt;
    }

    public String getDebtCurrency() {
        return debtCurrency;
    }

    public BigDecimal getDebtAmount() {
        return debtAmount;
    }
}

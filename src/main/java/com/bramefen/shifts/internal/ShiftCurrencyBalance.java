package com.bramefen.shifts.internal;

import com.bramefen.common.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;

/**
 * One currency's line in a shift. The expected, counted and difference
 * amounts are stored when the shift is settled.
 */
@Entity
@Table(name = "shift_currency_balance")
public class ShiftCurrencyBalance extends BaseEntity {

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "shift_id", nullable = false)
    private Shift shift;

    @Column(name = "currency", nullable = false, length = 3)
    private String currency;

    @Column(name = "opening_amount", nullable = false)
    private BigDecimal openingAmount;

    @Column(name = "expected_amount")
    private BigDecimal expectedAmount;

    @Column(name = "counted_amount")
    private BigDecimal countedAmount;

    @Column(name = "difference")
    private BigDecimal difference;

    /** Cash taken out of the drawer after the count; the count itself stays whole. */
    @Column(name = "taken_out")
    private BigDecimal takenOut;

    /** What the previous closing left in the drawer. */
    @Column(name = "left_by_last_closing")
    private BigDecimal leftByLastClosing;

    protected ShiftCurrencyBalance() {}

    ShiftCurrencyBalance(Shift shift, String currency, BigDecimal openingAmount) {
        this.shift = shift;
        this.currency = currency;
        this.openingAmount = openingAmount;
    }

    public void settle(BigDecimal expected, BigDecimal counted, BigDecimal diff) {
        this.expectedAmount = expected;
        this.countedAmount = counted;
        this.difference = diff;
    }

    public void takeOut(BigDecimal amount) {
        this.takenOut = amount;
    }

    public void leftByLastClosing(BigDecimal amount) {
        this.leftByLastClosing = amount;
    }

    /** The counted cash less what was taken out — null before counting. */
    public BigDecimal getLeftInDrawer() {
        return countedAmount == null ? null : countedAmount.subtract(takenOut == null ? BigDecimal.ZERO : takenOut);
    }

    public String getCurrency() {
        return currency;
    }

    public BigDecimal getOpeningAmount() {
        return openingAmount;
    }

    public BigDecimal getExpectedAmount() {
        return expectedAmount;
    }

    public BigDecimal getCountedAmount() {
        return countedAmount;
    }

    public BigDecimal getDifference() {
        return difference;
    }

    public BigDecimal getTakenOut() {
        return takenOut;
    }

    public BigDecimal getLeftByLastClosing() {
        return leftByLastClosing;
    }
}

/*
 * JPA entity for one cashier's drawer shift, holding the cashier, the open and close times and
 * notes, and the base-currency difference. A shift starts OPEN and close moves it to CLOSED. Its
 * per-currency balances are child rows owned through the balances list, and addBalance is how they
 * are created and linked back to the shift. Cascade and orphan removal save and delete them
 * together with the shift.
 */
package com.bramefen.shifts.internal;

import com.bramefen.common.BaseEntity;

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
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * A cash-drawer shift: who held the drawer, when, and per currency what
 * was expected against what was counted.
 */
@Entity
@Table(name = "shift")
public class Shift extends BaseEntity {

    /**
     * Stored by name (EnumType.STRING), so renaming a constant changes what is written to and read
     * from the status column.
     */
    public enum Status {
        OPEN,
        CLOSED
    }

    @Column(name = "cashier_id", nullable = false)
    private UUID cashierId;

    /** Denormalised copy of the cashier's username. */
    @Column(name = "cashier_username", nullable = false, length = 50)
    private String cashierUsername;

    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 10)
    private Status status;

    @Column(name = "opened_at", nullable = false)
    private Instant openedAt;

    @Column(name = "closed_at")
    private Instant closedAt;

    @Column(name = "closing_note", length = 300)
    private String closingNote;

    /** Difference in base currency (+over / -short). Null on open shifts. */
    @Column(name = "difference_base")
    private BigDecimal differenceBase;

    @Column(name = "opening_note", length = 300)
    private String openingNote;

    /**
     * CascadeType.ALL with orphanRemoval means a balance removed from this list is deleted. The
     * list is loaded sorted by currency code.
     */
    @OneToMany(mappedBy = "shift", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("currency ASC")
    private List<ShiftCurrencyBalance> balances = new ArrayList<>();

    /**
     * No-argument constructor required by JPA; it leaves every field unset.
     */
    protected Shift() {}

    /**
     * A new shift is OPEN with no balances, and its closing time, note and difference stay null
     * until close runs.
     */
    public Shift(UUID cashierId, String cashierUsername, Instant openedAt) {
        this.cashierId = cashierId;
        this.cashierUsername = cashierUsername;
        this.openedAt = openedAt;
        this.status = Status.OPEN;
    }

    /**
     * Builds the balance with this shift as its parent and adds it to the owned list, so it is
     * saved when the shift is saved.
     */
    public ShiftCurrencyBalance addBalance(String currency, BigDecimal openingAmount) {
        ShiftCurrencyBalance balance = new ShiftCurrencyBalance(this, currency, openingAmount);
        balances.add(balance);
        return balance;
    }

    /**
     * Returns the first balance whose currency equals the argument exactly, as a case-sensitive
     * string match, or empty if no balance matches.
     */
    public Optional<ShiftCurrencyBalance> balance(String currency) {
        return balances.stream().filter(b -> b.getCurrency().equals(currency)).findFirst();
    }

    /**
     * Sets the status and the three closing fields in one step. It does not change any balance.
     */
    public void close(Instant at, String note, BigDecimal difference) {
        this.status = Status.CLOSED;
        this.closedAt = at;
        this.closingNote = note;
        this.differenceBase = difference;
    }

    /**
     * Overwrites any earlier opening note.
     */
    public void explainOpening(String note) {
        this.openingNote = note;
    }

    public boolean isOpen() {
        return status == Status.OPEN;
    }

    public UUID getCashierId() {
        return cashierId;
    }

    public String getCashierUsername() {
        return cashierUsername;
    }

    public Status getStatus() {
        return status;
    }

    public Instant getOpenedAt() {
        return openedAt;
    }

    public Instant getClosedAt() {
        return closedAt;
    }

    public String getClosingNote() {
        return closingNote;
    }

    public BigDecimal getDifferenceBase() {
        return differenceBase;
    }

    public String getOpeningNote() {
        return openingNote;
    }

    /**
     * Returns the managed list itself, so adding or removing items here changes what is persisted
     * through the cascade.
     */
    public List<ShiftCurrencyBalance> getBalances() {
        return balances;
    }
}

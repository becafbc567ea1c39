/*
 * Maps one row of journal_line, tied to its entry through entry_id. Lines are built only by code
 * in this package through the package-private constructor, which JournalEntry.addLine calls with
 * the next line number. Every column is marked not updatable, so a line keeps the values it was
 * inserted with. Debit and credit are both required columns, and the reversal in JournalEntry
 * works by swapping them.
 */
package com.bramefen.ledger.internal;

import com.bramefen.common.BaseEntity;
import com.bramefen.ledger.PartyType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * One line of a journal entry, in the base currency. A line on a control account names its
 * party, and may also carry the amount in the currency the party's balance is kept in.
 */
@Entity
@Table(name = "journal_line")
public class JournalLine extends BaseEntity {

    /**
     * Lazy, so reading a line does not load its entry until getEntry is used; optional=false means
     * a line cannot exist without an entry.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "entry_id", nullable = false, updatable = false)
    private JournalEntry entry;

    /**
     * The position within the entry, counting from 1 as addLine assigns it; the entry's OrderBy
     * sorts lines on this field.
     */
    @Column(name = "line_no", nullable = false, updatable = false)
    private int lineNo;

    @Column(name = "account_code", nullable = false, updatable = false, length = 10)
    private String accountCode;

    @Column(name = "debit", nullable = false, updatable = false)
    private BigDecimal debit;

    @Column(name = "credit", nullable = false, updatable = false)
    private BigDecimal credit;

    /**
     * Stored as the constant's name, so renaming a PartyType constant leaves old rows unreadable,
     * while reordering the constants does not.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "party_type", updatable = false, length = 10)
    private PartyType partyType;

    @Column(name = "party_id", updatable = false)
    private UUID partyId;

    /** The party's currency when it is not the base one; null otherwise. */
    @Column(name = "currency", updatable = false, length = 3)
    private String currency;

    /**
     * The line's amount in the party's currency, kept next to the base-currency debit and credit;
     * it is null whenever no currency is given.
     */
    @Column(name = "currency_amount", updatable = false)
    private BigDecimal currencyAmount;

    /**
     * No-argument constructor for JPA only.
     */
    protected JournalLine() {}

    JournalLine(JournalEntry entry, int lineNo, String accountCode, BigDecimal debit, BigDecimal credit,
                PartyType partyType, UUID partyId, String currency, BigDecimal currencyAmount) {
        this.entry = entry;
        this.lineNo = lineNo;
        this.accountCode = accountCode;
        this.debit = debit;
        this.credit = credit;
        this.partyType = partyType;
        this.partyId = partyId;
        this.currency = currency;
        this.currencyAmount = currencyAmount;
    }

    public JournalEntry getEntry() {
        return entry;
    }

    public int getLineNo() {
        return lineNo;
    }

    public String getAccountCode() {
        return accountCode;
    }

    public BigDecimal getDebit() {
        return debit;
    }

    public BigDecimal getCredit() {
        return credit;
    }

    public PartyType getPartyType() {
        return partyType;
    }

    public UUID getPartyId() {
        return partyId;
    }

    public String getCurrency() {
        return currency;
    }

    public BigDecimal getCurrencyAmount() {
        return currencyAmount;
    }
}

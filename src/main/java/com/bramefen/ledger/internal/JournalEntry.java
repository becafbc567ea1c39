/*
 * Records a posted journal entry with its header and its ordered lines. The constructor sets the
 * header, and addLine or undoes then appends lines, each numbered from the list's current size.
 * The lines are saved and deleted together with the entry through the cascade, and they are read
 * back sorted by line number. A reversal entry copies another entry's lines with debit and credit
 * swapped, and it keeps that entry's id and a reason. Every header column is marked not updatable,
 * so JPA leaves them out of UPDATE statements after the insert.
 */
package com.bramefen.ledger.internal;

import com.bramefen.common.BaseEntity;
import com.bramefen.ledger.PartyType;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.hibernate.annotations.BatchSize;

/**
 * A posted journal entry: balanced lines under one number and date. An entry is never
 * changed once posted; it is undone by a mirror entry that points back at it.
 */
@Entity
@Table(name = "journal_entry")
public class JournalEntry extends BaseEntity {

    @Column(name = "number", nullable = false, updatable = false, length = 30)
    private String number;

    @Column(name = "entry_date", nullable = false, updatable = false)
    private LocalDate entryDate;

    @Column(name = "description", nullable = false, updatable = false, length = 1000)
    private String description;

    /** What kind of document posted it: SALE, EXPENSE, MANUAL and so on. */
    @Column(name = "source_type", updatable = false, length = 30)
    private String sourceType;

    /**
     * The id of the document that sourceType names; the column allows null, as sourceType does.
     */
    @Column(name = "source_id", updatable = false)
    private UUID sourceId;

    @Column(name = "user_id", updatable = false)
    private UUID userId;

    /** The entry this one undoes; null for an ordinary entry. */
    @Column(name = "reversal_of", updatable = false)
    private UUID reversalOf;

    /**
     * The free-text reason that undoes stores; it stays null on an ordinary entry.
     */
    @Column(name = "reversal_reason", updatable = false, length = 300)
    private String reversalReason;

    /**
     * Cascade ALL inserts new lines when the entry is saved, and orphanRemoval deletes a line once
     * it leaves this list. BatchSize lets Hibernate load the line lists of up to 50 entries in one
     * query when several entries are read.
     */
    @OneToMany(mappedBy = "entry", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("lineNo ASC")
    @BatchSize(size = 50)
    private List<JournalLine> lines = new ArrayList<>();

    /**
     * No-argument constructor for JPA; the lines list still starts empty because of its field
     * initializer.
     */
    protected JournalEntry() {}

    public JournalEntry(String number, LocalDate entryDate, String description, String sourceType,
                        UUID sourceId, UUID userId) {
        this.number = number;
        this.entryDate = entryDate;
        this.description = description;
        this.sourceType = sourceType;
        this.sourceId = sourceId;
        this.userId = userId;
    }

    public void addLine(String accountCode, BigDecimal debit, BigDecimal credit, PartyType partyType,
                        UUID partyId, String currency, BigDecimal currencyAmount) {
        lines.add(new JournalLine(this, lines.size() + 1, accountCode, debit, credit, partyType, partyId,
                currency, currencyAmount));
    }

    /** Makes this entry the undo of the original: its lines mirrored, debit for credit. */
    public void undoes(JournalEntry original, String reason) {
        // Links to the original by its id, not by an object reference, so the original must
        // already carry an id.
        this.reversalOf = original.getId();
        this.reversalReason = reason;
        for (JournalLine line : original.getLines()) {
            // Credit is passed as debit and debit as credit, so a line debiting 100 becomes a line
            // crediting 100 on the same account. The party, the currency and the currencyAmount
            // are copied unchanged.
            addLine(line.getAccountCode(), line.getCredit(), line.getDebit(), line.getPartyType(),
                    line.getPartyId(), line.getCurrency(), line.getCurrencyAmount());
        }
    }

    public String getNumber() {
        return number;
    }

    public LocalDate getEntryDate() {
        return entryDate;
    }

    public String getDescription() {
        return description;
    }

    public String getSourceType() {
        return sourceType;
    }

    public UUID getSourceId() {
        return sourceId;
    }

    public UUID getUserId() {
        return userId;
    }

    public UUID getReversalOf() {
        return reversalOf;
    }

    public String getReversalReason() {
        return reversalReason;
    }

    /**
     * Returns the managed list itself, so anything added here skips the numbering that addLine
     * applies.
     */
    public List<JournalLine> getLines() {
        return lines;
    }
}

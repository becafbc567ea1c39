/*
 * Builds one journal entry before posting: a fixed header of date, description and optional
 * source, plus a growing list of lines added through chained debit and credit calls. Every
 * overload funnels into the seven-argument add, which drops zero amounts, turns the signed amount
 * into a line with exactly one nonzero side, and records an optional second-currency amount.
 * Nothing is checked for balance while lines are added, so a caller must run validate once the
 * draft is complete; totalDebit and totalCredit serve both that check and any caller. The lines
 * accessor hands out a read-only view of the same list.
 */
package com.bramefen.ledger;

import com.bramefen.common.BusinessException;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A set of journal lines under construction.
 */
public final class JournalDraft {

    private final LocalDate entryDate;
    private final String description;
    private final String sourceType;
    private final UUID sourceId;
    /**
     * Mutable and kept in insertion order; it is the only state that changes after construction.
     */
    private final List<JournalLineDraft> lines = new ArrayList<>();

    /**
     * Entry date and description are required, while sourceType and sourceId may both be null.
     */
    private JournalDraft(LocalDate entryDate, String description, String sourceType, UUID sourceId) {
        this.entryDate = Objects.requireNonNull(entryDate, "entryDate");
        this.description = Objects.requireNonNull(description, "description");
        this.sourceType = sourceType;
        this.sourceId = sourceId;
    }

    public static JournalDraft of(LocalDate entryDate, String description,
                                  String sourceType, UUID sourceId) {
        return new JournalDraft(entryDate, description, sourceType, sourceId);
    }

    /**
     * Plain lines carry no party, so they cannot carry a foreign-currency amount either, because
     * validate rejects a currency on a line without a party.
     */
    public JournalDraft debit(String accountCode, BigDecimal amount) {
        return add(accountCode, amount, true, null, null);
    }

    public JournalDraft credit(String accountCode, BigDecimal amount) {
        return add(accountCode, amount, false, null, null);
    }

    public JournalDraft debit(String accountCode, BigDecimal amount,
                              PartyType partyType, UUID partyId) {
        return add(accountCode, amount, true, partyType, partyId);
    }

    public JournalDraft credit(String accountCode, BigDecimal amount,
                               PartyType partyType, UUID partyId) {
        return add(accountCode, amount, false, partyType, partyId);
    }

    /** A party line that also records the amount in another currency. */
    public JournalDraft debit(String accountCode, BigDecimal amount, PartyType partyType,
                              UUID partyId, String currency, BigDecimal currencyAmount) {
        return add(accountCode, amount, true, partyType, partyId, currency, currencyAmount);
    }

    public JournalDraft credit(String accountCode, BigDecimal amount, PartyType partyType,
                               UUID partyId, String currency, BigDecimal currencyAmount) {
        return add(accountCode, amount, false, partyType, partyId, currency, currencyAmount);
    }

    /**
     * Passing null for both currency fields keeps the both-or-neither currency check in the full
     * overload satisfied.
     */
    private JournalDraft add(String accountCode, BigDecimal amount, boolean debit,
                             PartyType partyType, UUID partyId) {
        return add(accountCode, amount, debit, partyType, partyId, null, null);
    }

    private JournalDraft add(String accountCode, BigDecimal amount, boolean debit,
                             PartyType partyType, UUID partyId,
                             String currency, BigDecimal currencyAmount) {
        Objects.requireNonNull(accountCode, "accountCode");
        Objects.requireNonNull(amount, "amount");
        // A zero amount is dropped silently and the call still chains. It returns before the
        // currency check, so a zero line with mismatched currency fields is never rejected, and it
        // can leave fewer lines than calls for validate's two-line rule.
        if (amount.signum() == 0) {
            return this;
        }
        // The currency and the amount in that currency must both be present or both be absent.
        if ((currency == null) != (currencyAmount == null)) {
            throw new BusinessException("INVALID_JOURNAL",
                    "An amount in another currency needs both the currency and the amount");
        }
        // A negative amount flips the side.
        boolean onDebitSide = amount.signum() > 0 == debit;
        BigDecimal magnitude = amount.abs();
        // Both sides are stored as non-negative values, with one side always zero; the currency
        // amount is also stored as its absolute value, so its sign never affects which side the
        // line is on.
        lines.add(new JournalLineDraft(
                accountCode,
                onDebitSide ? magnitude : BigDecimal.ZERO,
                onDebitSide ? BigDecimal.ZERO : magnitude,
                partyType, partyId, currency,
                currencyAmount == null ? null : currencyAmount.abs()));
        return this;
    }

    /**
     * Sums every debit column from zero, so an empty draft totals zero; BigDecimal addition is
     * exact and keeps the widest scale.
     */
    public BigDecimal totalDebit() {
        return lines.stream().map(JournalLineDraft::debit).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public BigDecimal totalCredit() {
        return lines.stream().map(JournalLineDraft::credit).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public boolean isEmpty() {
        return lines.isEmpty();
    }

    /**
     * Checks the entry is postable: at least two lines, debits equal credits,
     * and consistent party and currency fields.
     */
    public void validate() {
        // This counts lines that were actually kept, so a debit and a credit of zero leave an
        // empty draft that fails here.
        if (lines.size() < 2) {
            throw new BusinessException("INVALID_JOURNAL", "A journal entry needs at least two lines");
        }
        // compareTo ignores scale, so 10.0 in debits balances 10.00 in credits, which equals would
        // not accept.
        if (totalDebit().compareTo(totalCredit()) != 0) {
            throw new BusinessException("UNBALANCED_JOURNAL",
                    "Debits (" + totalDebit() + ") must equal credits (" + totalCredit() + ")");
        }
        // Each line is checked on its own: the party type and party id must come as a pair, and a
        // currency is allowed only on a line with a party.
        for (JournalLineDraft line : lines) {
            if ((line.partyType() == null) != (line.partyId() == null)) {
                throw new BusinessException("INVALID_JOURNAL",
                        "A party line needs both the party type and the party id");
            }
            if (line.currency() != null && line.partyType() == null) {
                throw new BusinessException("INVALID_JOURNAL",
                        "Only a party line can be in another currency");
            }
        }
    }

    public LocalDate entryDate() {
        return entryDate;
    }

    public String description() {
        return description;
    }

    public String sourceType() {
        return sourceType;
    }

    public UUID sourceId() {
        return sourceId;
    }

    /**
     * A live read-only view, so lines added later show through it, but callers cannot modify the
     * draft through it.
     */
    public List<JournalLineDraft> lines() {
        return Collections.unmodifiableList(lines);
    }
}

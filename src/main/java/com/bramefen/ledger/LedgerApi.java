package com.bramefen.ledger;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * The published interface of the ledger module.
 */
public interface LedgerApi {

    /** Posts a journal entry. */
    Optional<UUID> post(JournalDraft draft);

    /** The party's balance on its control account. */
    BigDecimal partyBalance(PartyType partyType, UUID partyId);

    /** Balances for many parties at once. */
    Map<UUID, BigDecimal> partyBalances(PartyType partyType, Collection<UUID> partyIds);

    /** Every party with a non-zero balance on its control account. */
    List<PartyBalance> nonZeroPartyBalances(PartyType partyType);

    /** The party's balance broken down by the currency its lines were posted in. */
    List<CurrencyBalance> partyBalancesByCurrency(PartyType partyType, UUID partyId);

    /** Per-currency breakdowns for many parties at once. */
    Map<UUID, List<CurrencyBalance>> partyBalancesByCurrency(PartyType partyType, Collection<UUID> partyIds);

    /** Per-currency breakdowns of every party with a non-zero balance. */
    Map<UUID, List<CurrencyBalance>> nonZeroPartyBalancesByCurrency(PartyType partyType);

    /** Every movement on the party's control account, oldest first, with the running balance. */
    List<StatementLine> partyStatement(PartyType partyType, UUID partyId);

    /** The undo state of each given source document that has been undone. */
    Map<UUID, Undo> undone(String sourceType, Collection<UUID> sourceIds);

    /** The balance of an account: debit minus credit. */
    BigDecimal accountBalance(String accountCode);

    /** Undoes the posted entry of a source document with a mirror entry. */
    Undo undo(String sourceType, UUID sourceId, String reason);

    /** Undoes the source's entry if there is one to undo. */
    Optional<Undo> undoIfAny(String sourceType, UUID sourceId, String reason);

    /** Undoes one named entry of the source. */
    Undo undoEntry(String entryNumber, String sourceType, UUID sourceId, String reason);

    record PartyBalance(UUID partyId, BigDecimal balance) {}

    /**
     * @param baseAmount debit minus credit in the base currency
     */
    record CurrencyBalance(String currency, BigDecimal amount, BigDecimal baseAmount) {}

    /**
     * @param undoneBy number of the reversing entry, when this line was undone
     * @param undoes number of the original entry, when this line is the reversal
     * @param reason the reason given for the undo
     * @param currency the currency the line was posted in, if not the base one
     */
    record StatementLine(LocalDate date, Instant postedAt, String entryNumber, String description,
                         String sourceType, UUID sourceId,
                         BigDecimal debit, BigDecimal credit,
                         BigDecimal balance, String currency,
                         String undoneBy, String undoes,
                         String reason) {}

    /**
     * @param entryNumber the reversing entry's number
     */
    record Undo(String entryNumber, Instant undoneAt, UUID userId,
                String reason) {}
}

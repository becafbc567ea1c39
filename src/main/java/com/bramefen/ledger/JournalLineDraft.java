package com.bramefen.ledger;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * One line: exactly one of {@code debit} / {@code credit} is positive, the other
 * is zero. {@code partyType} and {@code partyId} are set together or not at all.
 *
 * <p>{@code currency} and {@code currencyAmount} are only for party lines in
 * another currency; {@code debit}/{@code credit} always hold the base amount.
 */
public record JournalLineDraft(String accountCode, BigDecimal debit, BigDecimal credit,
                               PartyType partyType, UUID partyId,
                               String currency, BigDecimal currencyAmount) {

    public JournalLineDraft(String accountCode, BigDecimal debit, BigDecimal credit,
                            PartyType partyType, UUID partyId) {
        this(accountCode, debit, credit, partyType, partyId, null, null);
    }
}

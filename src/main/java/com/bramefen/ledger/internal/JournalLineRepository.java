package com.bramefen.ledger.internal;

import com.bramefen.ledger.PartyType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface JournalLineRepository extends JpaRepository<JournalLine, UUID> {

    /** Balance of a party on a control account: debit minus credit. */
    @Query("""
        select coalesce(sum(l.debit), 0) - coalesce(sum(l.credit), 0)
          from JournalLine l
         where l.accountCode = :account and l.partyType = :partyType and l.partyId = :partyId
        """)
    BigDecimal debitMinusCreditForParty(@Param("account") String accountCode,
                                        @Param("partyType") PartyType partyType,
                                        @Param("partyId") UUID partyId);

    /** Non-zero party balances on a control account, any sign. */
    @Query("""
        select l.partyId as partyId, sum(l.debit) - sum(l.credit) as amount
          from JournalLine l
         where l.accountCode = :account and l.partyType = :partyType
         group by l.partyId
        having sum(l.debit) - sum(l.credit) <> 0
        """)
    List<PartyAmount> nonZeroByParty(@Param("account") String accountCode,
                                     @Param("partyType") PartyType partyType);

    /** Party balances for many parties in one go, on a control account of the
        books: debit minus credit. Parties without lines are simply missing from
        the result, not zero-rowed. */
    @Query("""
        select l.partyId as partyId, sum(l.debit) - sum(l.credit) as amount
          from JournalLine l
         where l.accountCode = :account and l.partyType = :partyType and l.partyId in :partyIds
         group by l.partyId
        """)
    List<PartyAmount> debitMinusCreditByParty(@Param("account") String accountCode,
                                              @Param("partyType") PartyType partyType,
                                              @Param("partyIds") Collection<UUID> partyIds);

    /** Party balances per currency for the given parties: the currency amount by
        line side (falling back to the base amount) and the base balance. */
    @Query("""
        select l.partyId as partyId, l.currency as currency,
               sum(case when l.debit > 0 then coalesce(l.currencyAmount, l.debit) else 0 end)
                 - sum(case when l.credit > 0 then coalesce(l.currencyAmount, l.credit) else 0 end) as amount,
               sum(l.debit) - sum(l.credit) as baseAmount
          from JournalLine l
         where l.accountCode = :account and l.partyType = :partyType and l.partyId in :partyIds
         group by l.partyId, l.currency
        """)
    List<PartyCurrencyAmount> debitMinusCreditByPartyAndCurrency(@Param("account") String accountCode,
                                                                 @Param("partyType") PartyType partyType,
                                                                 @Param("partyIds") Collection<UUID> partyIds);

    /** Party balances per currency for every party on the account. */
    @Query("""
        select l.partyId as partyId, l.currency as currency,
               sum(case when l.debit > 0 then coalesce(l.currencyAmount, l.debit) else 0 end)
                 - sum(case when l.credit > 0 then coalesce(l.currencyAmount, l.credit) else 0 end) as amount,
               sum(l.debit) - sum(l.credit) as baseAmount
          from JournalLine l
         where l.accountCode = :account and l.partyType = :partyType
         group by l.partyId, l.currency
        """)
    List<PartyCurrencyAmount> debitMinusCreditByPartyAndCurrency(@Param("account") String accountCode,
                                                                 @Param("partyType") PartyType partyType);

    interface PartyAmount {
        UUID getPartyId();
        BigDecimal getAmount();
    }

    interface PartyCurrencyAmount {
        UUID getPartyId();
        String getCurrency();
        BigDecimal getAmount();
        BigDecimal getBaseAmount();
    }

    /**
     * All lines of one party on an account with their entries, in posting
     * order: date, then creation time, then line number.
     */
    @Query("""
        select l from JournalLine l join fetch l.entry e
         where l.accountCode = :account and l.partyType = :partyType and l.partyId = :partyId
         order by e.entryDate asc, e.createdAt asc, l.lineNo asc
        """)
    List<JournalLine> findPartyLines(@Param("account") String accountCode,
                                     @Param("partyType") PartyType partyType,
                                     @Param("partyId") UUID partyId);

    /** Balance of an account: debit minus credit. */
    @Query("""
        select coalesce(sum(l.debit), 0) - coalesce(sum(l.credit), 0)
          from JournalLine l
         where l.accountCode = :account
        """)
    BigDecimal debitMinusCredit(@Param("account") String accountCode);

    interface AccountTotals {
        String getAccountCode();
        BigDecimal getDebit();
        BigDecimal getCredit();
    }

    /** Debit and credit totals per account for lines dated up to the date inclusive
        (trial balance). */
    @Query("""
        select l.accountCode as accountCode, sum(l.debit) as debit, sum(l.credit) as credit
          from JournalLine l join l.entry e
         where e.entryDate <= :asOf
         group by l.accountCode
        """)
    List<AccountTotals> totalsUpTo(@Param("asOf") LocalDate asOf);

    /** Movements of one account within the period with their entries, oldest first. */
    @Query("""
        select l from JournalLine l join fetch l.entry e
         where l.accountCode = :account and e.entryDate between :from and :to
         order by e.entryDate asc, e.createdAt asc, l.lineNo asc
        """)
    List<JournalLine> findAccountLines(@Param("account") String accountCode,
                                       @Param("from") LocalDate from,
                                       @Param("to") LocalDate to);

    /** Debit minus credit of an account's lines posted before the date: the
        opening balance of an account statement for the given period. */
    @Query("""
        select coalesce(sum(l.debit), 0) - coalesce(sum(l.credit), 0)
          from JournalLine l join l.entry e
         where l.accountCode = :account and e.entryDate < :before
        """)
    BigDecimal debitMinusCreditBefore(@Param("account") String accountCode,
                                      @Param("before") LocalDate before);
}

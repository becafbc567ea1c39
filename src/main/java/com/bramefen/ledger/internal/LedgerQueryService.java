package com.bramefen.ledger.internal;

import static java.math.BigDecimal.ZERO;

import com.bramefen.common.BusinessException;
import com.bramefen.common.DateRange;
import com.bramefen.common.NotFoundException;
import com.bramefen.common.PageResult;
import com.bramefen.common.Paging;
import com.bramefen.ledger.JournalDraft;
import com.bramefen.ledger.LedgerApi;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Read models over the chart of accounts and the journal, plus the manual journal entry created
 * by the accountant. Balances and statements are computed from the journal lines.
 */
@Service
@Transactional(readOnly = true)
public class LedgerQueryService {

    // Far-future date used to total all postings in journal queries.
    private static final LocalDate OPEN_ENDED = LocalDate.of(9999, 12, 31);

    private final AccountRepository accounts;
    private final JournalEntryRepository entries;
    private final JournalLineRepository lines;
    private final LedgerApi ledger;

    public LedgerQueryService(AccountRepository accounts, JournalEntryRepository entries,
                              JournalLineRepository lines, LedgerApi ledger) {
        this.accounts = accounts;
        this.entries = entries;
        this.lines = lines;
        this.ledger = ledger;
    }

    /**
     * The chart of accounts with each account's balance oriented to its normal side (positive
     * when the account stands on its normal side). Balances come from the journal line totals.
     */
    public List<AccountBalance> accountsWithBalances() {
        // Collectors.toMap throws IllegalStateException on a duplicate key, so the totals must
        // hold at most one row per account code.
        Map<String, JournalLineRepository.AccountTotals> totals = lines.totalsUpTo(OPEN_ENDED).stream()
                .collect(Collectors.toMap(JournalLineRepository.AccountTotals::getAccountCode, Function.identity()));
        return accounts.findAllByOrderByCodeAsc().stream()
                .map(account -> {
                    // An account with no postings has no totals row and shows a zero balance, so
                    // every account in the chart is listed, posted or not.
                    var t = totals.get(account.getCode());
                    BigDecimal debit = t == null ? ZERO : t.getDebit();
                    BigDecimal credit = t == null ? ZERO : t.getCredit();
                    return new AccountBalance(account.getCode(), account.getNameAr(), account.getNameEn(),
                            account.getType().name(), normalBalance(account.getType(), debit, credit));
                })
                .toList();
    }

    public record AccountBalance(String code, String nameAr, String nameEn, String type, BigDecimal balance) {}

    /** One row of the trial balance: an account's net position shown on the side it settles into. */
    public record TrialBalanceRow(String code, String nameAr, String nameEn, String type,
                                  BigDecimal debit, BigDecimal credit) {}

    /**
     * The trial balance as of {@code asOf}: each account's net position from the postings up to
     * that date, ordered by account code, with the column totals. It is balanced when total
     * debits equal total credits. Only accounts with postings are listed.
     */
    public TrialBalance trialBalance(LocalDate asOf) {
        // Used only to look up names and type. Row order comes from the sort below, not from this
        // map.
        Map<String, Account> byCode = accounts.findAllByOrderByCodeAsc().stream()
                .collect(Collectors.toMap(Account::getCode, Function.identity()));
        List<TrialBalanceRow> rows = new ArrayList<>();
        BigDecimal totalDebit = ZERO;
        BigDecimal totalCredit = ZERO;
        var totals = new ArrayList<>(lines.totalsUpTo(asOf));
        // Codes compare as text, so "10" sorts before "9". Rows follow this order whatever order
        // the query returned.
        totals.sort((a, b) -> a.getAccountCode().compareTo(b.getAccountCode()));
        for (var t : totals) {
            var account = byCode.get(t.getAccountCode());
            // Only the net is shown, on one side. Debit 700 and credit 250 give a debit column of
            // 450 and a credit of 0. A net of zero shows 0 in both columns.
            BigDecimal net = t.getDebit().subtract(t.getCredit());
            BigDecimal debit = net.signum() > 0 ? net : ZERO;
            BigDecimal credit = net.signum() < 0 ? net.negate() : ZERO;
            totalDebit = totalDebit.add(debit);
            totalCredit = totalCredit.add(credit);
            rows.add(new TrialBalanceRow(t.getAccountCode(), account.getNameAr(), account.getNameEn(),
                    account.getType().name(), debit, credit));
        }
        // compareTo ignores scale, so 100.0 and 100.00 count as balanced where equals would not.
        return new TrialBalance(asOf, rows, totalDebit, totalCredit,
                totalDebit.compareTo(totalCredit) == 0);
    }

    public record TrialBalance(LocalDate asOf, List<TrialBalanceRow> rows,
                               BigDecimal totalDebit, BigDecimal totalCredit, boolean balanced) {}

    // --- Journal ---

    public PageResult<JournalEntryResponse> journal(DateRange range, int page, int size) {
        // Newest first. createdAt orders entries that share an entry date.
        return PageResult.of(
                entries.findByEntryDateBetween(range.from(), range.to(), Paging.of(page, size,
                        Sort.by(Sort.Direction.DESC, "entryDate", "createdAt"))),
                JournalEntryResponse::of);
    }

    public JournalEntryResponse entry(UUID id) {
        return JournalEntryResponse.of(entries.findById(id)
                .orElseThrow(() -> new NotFoundException("Journal entry", id)));
    }

    /**
     * One account's movements through a date range, after an opening balance. The running balance
     * is oriented so positive means "the normal side".
     */
    public AccountStatement accountStatement(String code, DateRange range) {
        Account account = accounts.findById(code)
                .orElseThrow(() -> new NotFoundException("Account", code));
        boolean debitNormal = account.getType().isDebitNormal();
        // The opening balance is everything posted before range.from(). A null sum from an account
        // with no earlier lines reads as zero.
        BigDecimal opening = orient(debitNormal, lines.debitMinusCreditBefore(code, range.from()));
        BigDecimal running = opening;
        List<LedgerApi.StatementLine> rows = new ArrayList<>();
        var accountLines = lines.findAccountLines(code, range.from(), range.to());
        // Reversal links are fetched once for all entries on the statement rather than per line.
        var undos = UndoLinks.of(accountLines.stream().map(JournalLine::getEntry).toList(), entries);
        for (JournalLine line : accountLines) {
            // The balance accumulates in the order findAccountLines returns lines. From an opening
            // of 100, a debit of 30 gives 130 on a debit-normal account and 70 on a credit-normal
            // one.
            running = running.add(orient(debitNormal, line.getDebit().subtract(line.getCredit())));
            JournalEntry e = line.getEntry();
            // Currency is null because this statement runs in the lines' base amounts.
            rows.add(new LedgerApi.StatementLine(e.getEntryDate(), e.getCreatedAt(), e.getNumber(), e.getDescription(),
                    e.getSourceType(), e.getSourceId(), line.getDebit(), line.getCredit(), running, null,
                    undos.undoneBy(e), undos.undoes(e), e.getReversalReason()));
        }
        // With no lines in the range, the closing balance equals the opening.
        return new AccountStatement(code, account.getNameAr(), account.getNameEn(), opening, rows, running);
    }

    public record AccountStatement(String code, String nameAr, String nameEn, BigDecimal openingBalance,
                                   List<LedgerApi.StatementLine> lines, BigDecimal closingBalance) {}

    /**
     * Posts a manual journal entry. Each line must carry either a positive debit or a positive
     * credit, never both and never a negative amount.
     */
    @Transactional
    public JournalEntryResponse postManual(LedgerController.ManualEntryRequest request) {
        // Manual entries carry the source type MANUAL and no source id.
        JournalDraft draft = JournalDraft.of(request.date(), request.description().trim(), "MANUAL", null);
        for (var line : request.lines()) {
            BigDecimal debit = line.debit() == null ? ZERO : line.debit();
            BigDecimal credit = line.credit() == null ? ZERO : line.credit();
            // Negatives are rejected, and so are lines where both or neither side is positive.
            // (10, 0) passes. (0, 0) and (10, 5) fail. A null side counts as zero.
            if (debit.signum() < 0 || credit.signum() < 0 || (debit.signum() > 0) == (credit.signum() > 0)) {
                throw new BusinessException("INVALID_JOURNAL",
                        "Each line needs either a positive debit or a positive credit");
            }
            if (debit.signum() > 0) {
                draft.debit(line.accountCode(), debit, line.partyType(), line.partyId());
            } else {
                draft.credit(line.accountCode(), credit, line.partyType(), line.partyId());
            }
        }
        // post returns empty only for a draft with no lines. Here that means the request had none,
        // so it is an error rather than a silent no-op.
        UUID id = ledger.post(draft)
                .orElseThrow(() -> new BusinessException("INVALID_JOURNAL", "The entry has no lines"));
        return entry(id);
    }

    public record JournalEntryResponse(UUID id, String number, LocalDate date,
                                       Instant postedAt, String description,
                                       String sourceType, UUID sourceId, UUID userId, List<Line> lines) {
        public record Line(int lineNo, String accountCode, BigDecimal debit, BigDecimal credit,
                           String partyType, UUID partyId) {}

        static JournalEntryResponse of(JournalEntry e) {
            List<Line> lines = e.getLines().stream()
                    .map(l -> new Line(l.getLineNo(), l.getAccountCode(), l.getDebit(), l.getCredit(),
                            l.getPartyType() == null ? null : l.getPartyType().name(), l.getPartyId()))
                    .toList();
            return new JournalEntryResponse(e.getId(), e.getNumber(), e.getEntryDate(), e.getCreatedAt(),
                    e.getDescription(), e.getSourceType(), e.getSourceId(), e.getUserId(), lines);
        }
    }

    // --- Helpers ---

    // Debit-normal accounts run dr−cr, credit-normal ones cr−dr.
    private static BigDecimal normalBalance(AccountType type, BigDecimal debit, BigDecimal credit) {
        return type.isDebitNormal() ? debit.subtract(credit) : credit.subtract(debit);
    }

    private static BigDecimal orient(boolean debitNormal, BigDecimal debitMinusCredit) {
        // A null sum means no lines and reads as zero. Credit-normal accounts flip the sign.
        BigDecimal value = debitMinusCredit == null ? ZERO : debitMinusCredit;
        return debitNormal ? value : value.negate();
    }

}

/*
 * Posts journal drafts from other modules, reports account and party balances from journal lines,
 * and reverses posted entries. A post checks the draft, resolves its accounts in one lookup,
 * checks every line, and only then numbers and saves the entry. Party queries read only the party
 * type's control account and pass each amount through orient, so customer and supplier balances
 * come back positive on their normal side. Each undo path narrows down to one original entry,
 * which the private undo locks and re-checks before saving a reversal. Writes run in the
 * class-level transaction; each read method overrides it as read-only.
 */
package com.bramefen.ledger.internal;

import static java.math.BigDecimal.ZERO;

import com.bramefen.common.BusinessException;
import com.bramefen.common.CurrentUser;
import com.bramefen.common.CurrentUserProvider;
import com.bramefen.common.DocumentNumbers;
import com.bramefen.common.DocumentType;
import com.bramefen.common.NotFoundException;
import com.bramefen.ledger.Accounts;
import com.bramefen.ledger.JournalDraft;
import com.bramefen.ledger.JournalLineDraft;
import com.bramefen.ledger.LedgerApi;
import com.bramefen.ledger.PartyType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** The journal: posts balanced entries from other modules' drafts and reports balances from its lines. */
@Service
@Transactional
public class LedgerService implements LedgerApi {

    private final JournalEntryRepository entries;
    private final JournalLineRepository lines;
    private final AccountRepository accounts;
    private final DocumentNumbers numbers;
    private final CurrentUserProvider currentUser;

    public LedgerService(JournalEntryRepository entries, JournalLineRepository lines,
                         AccountRepository accounts, DocumentNumbers numbers,
                         CurrentUserProvider currentUser) {
        this.entries = entries;
        this.lines = lines;
        this.accounts = accounts;
        this.numbers = numbers;
        this.currentUser = currentUser;
    }

    @Override
    public Optional<UUID> post(JournalDraft draft) {
        // An empty draft posts nothing; it is not an error.
        if (draft.isEmpty()) {
            return Optional.empty();
        }
        // Draft-level checks run before any repository access, so the account checks below only
        // see drafts that passed them.
        draft.validate();

        // Codes are put into a set so an account used on several lines is looked up once; a code
        // with no account leaves no key in known and is caught as null below.
        Set<String> codes = draft.lines().stream()
                .map(JournalLineDraft::accountCode)
                .collect(Collectors.toSet());
        Map<String, Account> known = accounts.findAllById(codes).stream()
                .collect(Collectors.toMap(Account::getCode, Function.identity()));
        // Every line is checked before the entry is built, so one bad line rejects the whole draft
        // and nothing is saved.
        for (JournalLineDraft line : draft.lines()) {
            Account account = known.get(line.accountCode());
            if (account == null || !account.isActive()) {
                throw new BusinessException("UNKNOWN_ACCOUNT",
                        "Unknown or inactive account: " + line.accountCode());
            }
            validateParty(line);
        }

        UUID userId = currentUser.find().map(CurrentUser::id).orElse(null);
        // The journal number is drawn only after all checks pass, so a rejected draft does not
        // take one.
        JournalEntry entry = new JournalEntry(numbers.next(DocumentType.JOURNAL), draft.entryDate(),
                draft.description(), draft.sourceType(), draft.sourceId(), userId);
        for (JournalLineDraft line : draft.lines()) {
            entry.addLine(line.accountCode(), line.debit(), line.credit(), line.partyType(), line.partyId(),
                    line.currency(), line.currencyAmount());
        }

        entries.save(entry);
        // Callers re-read the entry by this id, as LedgerQueryService.postManual does through
        // entry(id).
        return Optional.of(entry.getId());
    }

    @Override
    @Transactional(readOnly = true)
    public BigDecimal partyBalance(PartyType partyType, UUID partyId) {
        // Example: a party with debits of 500 and credits of 200 on its control account gives 300
        // as a customer and −300 as any other party type.
        return orient(partyType, lines.debitMinusCreditForParty(partyType.controlAccount(), partyType, partyId));
    }

    @Override
    @Transactional(readOnly = true)
    public Map<UUID, BigDecimal> partyBalances(PartyType partyType, Collection<UUID> partyIds) {
        Map<UUID, BigDecimal> result = new HashMap<>();
        // An empty id collection returns at once without querying the repository.
        if (partyIds.isEmpty()) {
            return result;
        }
        for (var amount : lines.debitMinusCreditByParty(partyType.controlAccount(), partyType, partyIds)) {
            result.put(amount.getPartyId(), orient(partyType, amount.getAmount()));
        }
        // A party with no ledger lines is a party with a zero balance, not a missing one.
        for (UUID id : partyIds) {
            result.putIfAbsent(id, ZERO);
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public List<PartyBalance> nonZeroPartyBalances(PartyType partyType) {
        return lines.nonZeroByParty(partyType.controlAccount(), partyType).stream()
                .map(amount -> new PartyBalance(amount.getPartyId(), orient(partyType, amount.getAmount())))
                .toList();
    }

    @Override
    @Transactional(readOnly = true)
    public List<CurrencyBalance> partyBalancesByCurrency(PartyType partyType, UUID partyId) {
        // Delegates to the batch form, whose putIfAbsent leaves an empty list for a party without
        // lines, so this never returns null.
        return partyBalancesByCurrency(partyType, List.of(partyId)).get(partyId);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<UUID, List<CurrencyBalance>> partyBalancesByCurrency(PartyType partyType, Collection<UUID> partyIds) {
        Map<UUID, List<CurrencyBalance>> result = new HashMap<>();
        if (!partyIds.isEmpty()) {
            result.putAll(byCurrency(partyType,
                    lines.debitMinusCreditByPartyAndCurrency(partyType.controlAccount(), partyType, partyIds)));
        }
        for (UUID id : partyIds) {
            // Every requested id ends up with a list, empty when all its currencies were zero or
            // it has no lines.
            result.putIfAbsent(id, List.of());
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public Map<UUID, List<CurrencyBalance>> nonZeroPartyBalancesByCurrency(PartyType partyType) {
        // With no id list, only parties that keep at least one currency after byCurrency's zero
        // filter appear in the map.
        return byCurrency(partyType,
                lines.debitMinusCreditByPartyAndCurrency(partyType.controlAccount(), partyType));
    }

    // Groups the rows per party, skipping currencies whose amount and base amount are both zero.
    private static Map<UUID, List<CurrencyBalance>> byCurrency(PartyType partyType,
                                                               List<JournalLineRepository.PartyCurrencyAmount> rows) {
        Map<UUID, List<CurrencyBalance>> result = new HashMap<>();
        for (var row : rows) {
            BigDecimal amount = orient(partyType, row.getAmount());
            BigDecimal baseAmount = orient(partyType, row.getBaseAmount());
            // Only a row with both sums zero is dropped; an amount of 0 with a base amount of 2.5
            // is still listed.
            if (amount.signum() == 0 && baseAmount.signum() == 0) {
                continue;
            }
            result.computeIfAbsent(row.getPartyId(), id -> new ArrayList<>())
                    .add(new CurrencyBalance(row.getCurrency(), amount, baseAmount));
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public List<StatementLine> partyStatement(PartyType partyType, UUID partyId) {
        List<StatementLine> statement = new ArrayList<>();
        Map<String, BigDecimal> running = new HashMap<>();
        var partyLines = lines.findPartyLines(partyType.controlAccount(), partyType, partyId);
        // Undo links for every line's entry are fetched together before the loop, rather than per
        // line.
        var undos = UndoLinks.of(partyLines.stream().map(JournalLine::getEntry).toList(), entries);
        for (JournalLine line : partyLines) {
            // Lines with a zero amount in their own currency are left out of the statement.
            boolean settledInPartyCurrency = line.getCurrencyAmount() != null
                    && line.getCurrencyAmount().signum() == 0;
            if (settledInPartyCurrency) {
                continue;
            }
            // Only the non-zero side is swapped for the currency amount: debit 100 in base with
            // currency amount 330 gives debit 330 and credit 0.
            BigDecimal debit = inItsCurrency(line, line.getDebit());
            BigDecimal credit = inItsCurrency(line, line.getCredit());
            // Balances are per currency: mixing them would be arithmetic on units (KWD + USD = ?).
            BigDecimal balance = running.merge(line.getCurrency(),
                    orient(partyType, debit.subtract(credit)), BigDecimal::add);
            JournalEntry e = line.getEntry();
            statement.add(new StatementLine(e.getEntryDate(), e.getCreatedAt(), e.getNumber(), e.getDescription(),
                    e.getSourceType(), e.getSourceId(), debit, credit, balance, line.getCurrency(),
                    undos.undoneBy(e), undos.undoes(e), e.getReversalReason()));
        }
        return statement;
    }

    @Override
    public Undo undo(String sourceType, UUID sourceId, String reason) {
        // Only originals are returned here, never reversal entries themselves.
        var found = entries.findBySourceTypeAndSourceIdAndReversalOfIsNull(sourceType, sourceId);
        if (found.size() > 1) {
            // Several entries for one document: only those not yet undone are candidates.
            found = found.stream().filter(e -> !entries.existsByReversalOf(e.getId())).toList();
        }
        // A single original passes even if already undone; the private undo then reports
        // ALREADY_UNDONE. No original, or several still standing, is reported as not found.
        if (found.size() != 1) {
            throw new NotFoundException("Journal entry", sourceId);
        }
        return undo(found.getFirst(), reason);
    }

    @Override
    public Optional<Undo> undoIfAny(String sourceType, UUID sourceId, String reason) {
        // The standing check matches undo's own filter; undo re-runs the query and repeats its
        // checks after locking.
        boolean standing = entries.findBySourceTypeAndSourceIdAndReversalOfIsNull(sourceType, sourceId).stream()
                .anyMatch(e -> !entries.existsByReversalOf(e.getId()));
        // Decide before locking anything: "nothing to undo" is an answer, not a failure.
        return standing ? Optional.of(undo(sourceType, sourceId, reason)) : Optional.empty();
    }

    @Override
    public Undo undoEntry(String entryNumber, String sourceType, UUID sourceId, String reason) {
        // A number that exists but belongs to another document, or is itself a reversal, is
        // reported as not found.
        var entry = entries.findByNumber(entryNumber)
                .filter(e -> e.getReversalOf() == null && sourceType.equals(e.getSourceType())
                        && sourceId.equals(e.getSourceId()))
                .orElseThrow(() -> new NotFoundException("Journal entry", entryNumber));
        return undo(entry, reason);
    }

    private Undo undo(JournalEntry original, String reason) {
        // Locking the original serialises concurrent undos: the second one sees the first's
        // reversal and answers "already undone".
        entries.lockById(original.getId());
        // This check must follow the lock; checked before it, two concurrent calls could both see
        // no reversal and both save one.
        if (entries.existsByReversalOf(original.getId())) {
            throw BusinessException.conflict("ALREADY_UNDONE", original.getNumber() + " was undone already");
        }

        UUID userId = currentUser.find().map(CurrentUser::id).orElse(null);
        // The reversal keeps the original's entry date and source, so it lands in the same period
        // and is found by the same source lookups.
        JournalEntry undoing = new JournalEntry(numbers.next(DocumentType.JOURNAL),
                original.getEntryDate(), "Undone: " + original.getDescription(),
                original.getSourceType(), original.getSourceId(), userId);
        undoing.undoes(original, reason);

        entries.save(undoing);
        // Built from the saved reversal so the returned Undo carries its number, timestamp, user
        // and reason.
        return toUndo(undoing);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<UUID, Undo> undone(String sourceType, Collection<UUID> sourceIds) {
        if (sourceIds.isEmpty()) {
            return Map.of();
        }
        // Keyed by source id, so documents with no reversal are simply absent from the map.
        return entries.findBySourceTypeAndSourceIdInAndReversalOfIsNotNull(sourceType, sourceIds).stream()
                .collect(Collectors.toMap(JournalEntry::getSourceId, LedgerService::toUndo,
                        // Several undos of one document: the first one found is kept.
                        (first, second) -> first));
    }

    private static Undo toUndo(JournalEntry undoing) {
        return new Undo(undoing.getNumber(), undoing.getCreatedAt(), undoing.getUserId(),
                undoing.getReversalReason());
    }

    // Balance arithmetic is valid only within one currency: in its own terms when the line has them.
    private static BigDecimal inItsCurrency(JournalLine line, BigDecimal baseSide) {
        return baseSide.signum() != 0 && line.getCurrencyAmount() != null
                ? line.getCurrencyAmount() : baseSide;
    }

    @Override
    @Transactional(readOnly = true)
    public BigDecimal accountBalance(String accountCode) {
        Account account = accounts.findById(accountCode)
                .orElseThrow(() -> new NotFoundException("Account", accountCode));
        // Oriented to the account's normal balance.
        BigDecimal debitMinusCredit = orZero(lines.debitMinusCredit(accountCode));
        // Example: debits 700 and credits 200 give 500 on a debit-normal account and −500 on any
        // other.
        return account.getType().isDebitNormal() ? debitMinusCredit : debitMinusCredit.negate();
    }

    // Customer balances read debit minus credit, supplier balances credit minus debit; the one
    // sign flip goes through this single place.
    static BigDecimal orient(PartyType partyType, BigDecimal debitMinusCredit) {
        BigDecimal value = orZero(debitMinusCredit);
        // A null sum becomes zero first; every party type other than CUSTOMER is negated.
        return partyType == PartyType.CUSTOMER ? value : value.negate();
    }

    private static void validateParty(JournalLineDraft line) {
        // The control accounts demand their own party type; a line on another account may carry no
        // party at all.
        if (Accounts.RECEIVABLES.equals(line.accountCode()) && line.partyType() != PartyType.CUSTOMER) {
            throw new BusinessException("PARTY_REQUIRED", "Receivable lines must reference a customer");
        }
        if (Accounts.PAYABLES.equals(line.accountCode()) && line.partyType() != PartyType.SUPPLIER) {
            throw new BusinessException("PARTY_REQUIRED", "Payable lines must reference a supplier");
        }
        boolean controlAccount = Accounts.RECEIVABLES.equals(line.accountCode()) || Accounts.PAYABLES.equals(line.accountCode());
        if (!controlAccount && line.partyType() != null) {
            throw new BusinessException("INVALID_JOURNAL",
                    "Only receivable and payable lines can reference a party");
        }
    }

    private static BigDecimal orZero(BigDecimal value) {
        // Sums over no matching lines come back null from the repository queries this wraps, so
        // callers treat them as zero.
        return value == null ? ZERO : value;
    }

}

/*
 * Records and undoes expenses, coordinating currency conversion, the cash drawer, the ledger, the
 * audit trail and event publishing. Recording resolves the currency, converts to base currency,
 * binds cash payments to the user's drawer, saves the expense under a new document number, then
 * posts a balanced journal entry, audits and publishes ExpenseRecorded. Undo reverses the ledger
 * entry, returns cash to a still-open drawer, audits and publishes ExpenseUndone, but writes
 * nothing to the Expense itself; undone state is read back from the ledger, which list queries per
 * page. Class-level @Transactional covers every public method, with list read-only.
 */
package com.bramefen.expenses.internal;

import com.bramefen.audit.AuditTrail;
import com.bramefen.common.BaseEntity;
import com.bramefen.common.BusinessException;
import com.bramefen.common.CurrentUser;
import com.bramefen.common.CurrentUserProvider;
import com.bramefen.common.DateRange;
import com.bramefen.common.DocumentNumbers;
import com.bramefen.common.DocumentType;
import com.bramefen.common.NotFoundException;
import com.bramefen.common.PageResult;
import com.bramefen.common.Paging;
import com.bramefen.common.PaymentMethod;
import com.bramefen.common.TextNormalizer;
import com.bramefen.currency.CurrencyApi;
import com.bramefen.expenses.ExpenseRecorded;
import com.bramefen.expenses.ExpenseUndone;
import com.bramefen.ledger.Accounts;
import com.bramefen.ledger.JournalDraft;
import com.bramefen.ledger.LedgerApi;
import com.bramefen.shifts.CashMovementType;
import com.bramefen.shifts.ShiftApi;

import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ExpenseService {

    private final ExpenseRepository expenses;
    private final CurrencyApi currency;
    private final LedgerApi ledger;
    private final ShiftApi shifts;
    private final DocumentNumbers numbers;
    private final CurrentUserProvider currentUser;
    private final AuditTrail audit;
    private final ApplicationEventPublisher events;
    private final Clock clock;

    public ExpenseService(ExpenseRepository expenses, CurrencyApi currency, LedgerApi ledger,
                          ShiftApi shifts, DocumentNumbers numbers, CurrentUserProvider currentUser,
                          AuditTrail audit, ApplicationEventPublisher events, Clock clock) {
        this.expenses = expenses;
        this.currency = currency;
        this.ledger = ledger;
        this.shifts = shifts;
        this.numbers = numbers;
        this.currentUser = currentUser;
        this.audit = audit;
        this.events = events;
        this.clock = clock;
    }

    public ExpenseResponse record(ExpenseRequest request) {
        // Null or blank means the base currency; otherwise the code is uppercased, so a request
        // with "usd" is checked and stored as "USD".
        String code = request.currency() == null || request.currency().isBlank()
                ? currency.baseCurrency() : TextNormalizer.upper(request.currency());
        // Checked before conversion so an unknown code fails with CURRENCY_INACTIVE rather than
        // inside toBase.
        if (!currency.isActive(code)) {
            throw new BusinessException("CURRENCY_INACTIVE", "Unknown or inactive currency: " + code);
        }
        // The rate and base amount are stored on the expense and drive the ledger entry; the
        // request amount stays in its own currency for the drawer.
        CurrencyApi.Conversion conversion = currency.toBase(request.amount(), code);

        CurrentUser user = currentUser.get();
        // Only CASH payments are tied to a drawer, the shift returned by requireDrawer for the
        // current user; other methods carry no shift id.
        Optional<UUID> shiftId = request.method() == PaymentMethod.CASH
                ? Optional.of(shifts.requireDrawer(user.id()))
                : Optional.empty();

        LocalDate date = request.expenseDate() == null ? LocalDate.now(clock) : request.expenseDate();
        // Saved before the drawer, ledger and audit steps because each of them references the
        // generated expense id.
        Expense expense = expenses.save(new Expense(
                numbers.next(DocumentType.EXPENSE), request.category(), date, request.method(),
                code, request.amount(), conversion.rate(), conversion.baseAmount(),
                TextNormalizer.blankToNull(request.description()), user.id(), shiftId.orElse(null)));

        // Negated because the cash leaves the drawer, in the original currency: a 20 EUR cash
        // expense becomes a -20 EUR movement.
        shiftId.ifPresent(shift -> shifts.recordCash(shift, code, request.amount().negate(),
                CashMovementType.EXPENSE, "EXPENSE", expense.getId()));

        // Debit and credit both use the base amount so the entry balances; the description is
        // appended to the memo only when present.
        ledger.post(JournalDraft.of(date,
                        "Expense " + expense.getNumber() + " " + request.category()
                                + (expense.getDescription() == null ? "" : ": " + expense.getDescription()),
                        "EXPENSE", expense.getId())
                .debit(request.category().account(), conversion.baseAmount())
                .credit(Accounts.forPaymentMethod(request.method()), conversion.baseAmount()));

        audit.record("EXPENSE_RECORDED", "Expense", expense.getId(),
                expense.getNumber() + " " + request.category() + " "
                        + request.amount().toPlainString() + " " + code);
        events.publishEvent(new ExpenseRecorded(expense.getId(), expense.getNumber(),
                request.category().name(), date, code, request.amount(), conversion.baseAmount(),
                Instant.now(clock)));
        return ExpenseResponse.of(expense, null);
    }

    public ExpenseResponse undo(UUID id, String reason) {
        Expense expense = expenses.findById(id).orElseThrow(() -> new NotFoundException("Expense", id));
        // Trimmed once and reused for the ledger, the audit text and the event.
        String why = reason.trim();
        // The ledger reversal supplies the undoneAt and reason later returned to the caller and
        // carried by the event.
        LedgerApi.Undo undo = ledger.undo("EXPENSE", id, why);

        if (expense.getShiftId() != null) {
            // Cash goes back into the very drawer that paid it, so undo is refused with
            // DRAWER_CLOSED once that shift has been closed.
            if (!shifts.isOpen(expense.getShiftId())) {
                throw BusinessException.conflict("DRAWER_CLOSED",
                        "The drawer that paid " + expense.getNumber()
                                + " was counted and closed, so it can't be undone here");
            }
            // Positive amount this time, offsetting the negative movement made when the expense
            // was recorded.
            shifts.recordCash(expense.getShiftId(), expense.getCurrency(), expense.getAmount(),
                    CashMovementType.EXPENSE, "EXPENSE", id);
        }

        // stripTrailingZeros keeps the audit text short: an amount of 20.00 is written as 20.
        audit.record("EXPENSE_UNDONE", "Expense", id,
                expense.getNumber() + " " + expense.getCategory() + " "
                        + expense.getAmount().stripTrailingZeros().toPlainString() + " "
                        + expense.getCurrency() + " undone: " + why);
        events.publishEvent(new ExpenseUndone(id, expense.getNumber(), why, undo.undoneAt()));
        return ExpenseResponse.of(expense, undo);
    }

    @Transactional(readOnly = true)
    public PageResult<ExpenseResponse> list(DateRange range, int page, int size) {
        // Newest expense date first, with createdAt breaking ties between expenses of the same
        // day.
        Page<Expense> found = expenses.findByExpenseDateBetween(range.from(), range.to(),
                Paging.of(page, size, Sort.by(Sort.Direction.DESC, "expenseDate", "createdAt")));
        // One lookup for all ids on the page; an expense absent from the map gets null undo
        // fields.
        Map<UUID, LedgerApi.Undo> undone = ledger.undone("EXPENSE",
                found.map(BaseEntity::getId).toList());
        return PageResult.of(found, expense -> ExpenseResponse.of(expense, undone.get(expense.getId())));
    }

    /**
     * Amount must be strictly above zero; currency and expenseDate may be omitted and then default
     * to the base currency and today.
     */
    public record ExpenseRequest(@NotNull ExpenseCategory category,
                                 @NotNull @DecimalMin(value = "0", inclusive = false) BigDecimal amount,
                                 @Pattern(regexp = "[A-Za-z]{3}") String currency,
                                 @NotNull PaymentMethod method,
                                 LocalDate expenseDate,
                                 @Size(max = 300) String description) {
    }

    public record ExpenseResponse(UUID id, String number, ExpenseCategory category, LocalDate expenseDate,
                                  PaymentMethod method, String currency, BigDecimal amount,
                                  BigDecimal exchangeRate, BigDecimal baseAmount, String description,
                                  UUID userId, Instant undoneAt, String undoneReason) {
        static ExpenseResponse of(Expense e, LedgerApi.Undo undo) {
            return new ExpenseResponse(e.getId(), e.getNumber(), e.getCategory(), e.getExpenseDate(),
                    e.getMethod(), e.getCurrency(), e.getAmount(), e.getExchangeRate(),
                    e.getBaseAmount(), e.getDescription(), e.getUserId(),
                    undo == null ? null : undo.undoneAt(), undo == null ? null : undo.reason());
        }
    }
}

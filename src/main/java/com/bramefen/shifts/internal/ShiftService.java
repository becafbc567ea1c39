/*
 * Runs a cashier's shift through its life: opening against what their last closing left in the
 * drawer, recording cash movements, and closing with a count that is reconciled per currency. Cash
 * totals come from the movement repository through totals and are shared by opening, closing and
 * every query response. recordCash and close both take a pessimistic write lock on the shift row,
 * so a movement either lands before closing reads its totals or fails on the closed status. A
 * non-zero closing difference is posted to the ledger, audited and published as a ShiftClosed
 * event. Responses hide moved and expected amounts from a cashier viewing their own open shift.
 */
package com.bramefen.shifts.internal;

import com.bramefen.audit.AuditTrail;
import com.bramefen.common.BaseEntity;
import com.bramefen.common.BusinessException;
import com.bramefen.common.CurrentUser;
import com.bramefen.common.CurrentUserProvider;
import com.bramefen.common.DateRange;
import com.bramefen.common.NotFoundException;
import com.bramefen.common.PageResult;
import com.bramefen.common.Paging;
import com.bramefen.common.Role;
import com.bramefen.common.TextNormalizer;
import com.bramefen.currency.CurrencyApi;
import com.bramefen.ledger.Accounts;
import com.bramefen.ledger.JournalDraft;
import com.bramefen.ledger.LedgerApi;
import com.bramefen.shifts.CashMovementType;
import com.bramefen.shifts.ShiftApi;
import com.bramefen.shifts.ShiftClosed;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs in a transaction; the read-only methods narrow it with their own
 * annotation.
 */
@Service
@Transactional
public class ShiftService implements ShiftApi {

    private final ShiftRepository shifts;
    private final CashMovementRepository movements;
    private final CurrencyApi currency;
    private final LedgerApi ledger;
    private final CurrentUserProvider currentUser;
    private final AuditTrail audit;
    private final ApplicationEventPublisher events;
    /**
     * Every timestamp and the journal date come from this clock, and list uses its zone to turn
     * the date range into instants.
     */
    private final Clock clock;

    public ShiftService(ShiftRepository shifts, CashMovementRepository movements, CurrencyApi currency, LedgerApi ledger,
                 CurrentUserProvider currentUser, AuditTrail audit, ApplicationEventPublisher events, Clock clock) {
        this.shifts = shifts;
        this.movements = movements;
        this.currency = currency;
        this.ledger = ledger;
        this.currentUser = currentUser;
        this.audit = audit;
        this.events = events;
        this.clock = clock;
    }

    @Override
    @Transactional(readOnly = true)
    public UUID requireOpenShift(UUID cashierId) {
        // Same lookup as requireDrawer; only the error code and message differ, so callers choose
        // the wording for sales versus cash in or out.
        return findOpenShift(cashierId).orElseThrow(() ->
                new BusinessException("NO_OPEN_SHIFT", "Open a shift before taking cash"));
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<UUID> findOpenShift(UUID cashierId) {
        // open refuses a second open shift for a cashier, so this lookup expects at most one
        // match.
        return shifts.findByCashierIdAndStatus(cashierId, Shift.Status.OPEN).map(BaseEntity::getId);
    }

    @Override
    @Transactional(readOnly = true)
    public UUID requireDrawer(UUID cashierId) {
        return findOpenShift(cashierId).orElseThrow(() -> new BusinessException("CASH_NEEDS_SHIFT",
                "Cash goes in or out of a drawer: open a shift first, or pay another way"));
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<UUID> shiftOfOfflineSale(UUID cashierId, UUID hintedShift, Instant offlineSoldAt) {
        // A hinted shift is used only if it exists and belongs to this cashier; its status is not
        // checked, so a since-closed shift still counts.
        if (hintedShift != null) {
            Optional<UUID> hinted = shifts.findById(hintedShift)
                    .filter(shift -> shift.getCashierId().equals(cashierId))
                    .map(BaseEntity::getId);
            if (hinted.isPresent()) return hinted;
        }
        // Otherwise the newest shift covering the instant wins: opened at or before it and closed
        // strictly after it, or still open. Shifts 08:00–12:00 and 12:00–open with a sale at 12:00
        // resolve to the second.
        return shifts.findOpenAt(cashierId, offlineSoldAt, PageRequest.of(0, 1)).stream().findFirst();
    }

    @Override
    @Transactional(readOnly = true)
    public Instant openedAt(UUID shiftId) {
        return shifts.findById(shiftId).map(Shift::getOpenedAt)
                .orElseThrow(() -> new NotFoundException("Shift", shiftId));
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isOpen(UUID shiftId) {
        // An unknown id yields false rather than NotFoundException.
        return shifts.findById(shiftId).map(Shift::isOpen).orElse(false);
    }

    @Override
    public void recordCash(UUID shiftId, String currency, BigDecimal amount, CashMovementType type,
                           String referenceType, UUID referenceId) {
        // Null or zero amounts return before locking, so nothing is stored and a closed or unknown
        // shift raises no error.
        if (amount == null || amount.signum() == 0) return;
        // Locking here waits for a concurrent close, so the open check below sees its committed
        // status.
        Shift shift = shifts.lockById(shiftId).orElseThrow(() -> new NotFoundException("Shift", shiftId));
        if (!shift.isOpen()) throw new BusinessException("SHIFT_CLOSED", "The shift is already closed");
        movements.save(new CashMovement(shiftId, currency, amount, type, referenceType, referenceId, clock.instant()));
    }

    @Override
    @Transactional(readOnly = true)
    public List<CashMoved> cashOf(String referenceType, UUID referenceId) {
        // Per-shift, per-currency totals for one reference; currencies that net to zero are
        // dropped.
        return movements.totalsOf(referenceType, referenceId).stream()
                .filter(t -> t.getAmount().signum() != 0)
                .map(t -> new CashMoved(t.getShiftId(), t.getCurrency(), t.getAmount()))
                .toList();
    }

    // ── Opening ──────────────────────────────────────────────────────────

    public ShiftDtos.ShiftResponse open(ShiftDtos.OpenShiftRequest request) {
        CurrentUser user = currentUser.get();
        if (shifts.findByCashierIdAndStatus(user.id(), Shift.Status.OPEN).isPresent()) {
            throw BusinessException.conflict("SHIFT_ALREADY_OPEN", "You already have an open shift");
        }

        // What this cashier left in the drawer last time is the reference for what they now take over.
        Map<String, BigDecimal> left = leftByLastClosing(user.id());

        // Currencies left last time count as held, so they can be declared even if now inactive.
        Map<String, BigDecimal> opening = amounts(request == null ? null : request.openingCash(), left.keySet());
        // The base currency and every left currency get a zero line, so each has a balance and the
        // shortfall loop can call opening.get without null.
        opening.putIfAbsent(currency.baseCurrency(), BigDecimal.ZERO);
        left.keySet().forEach(code -> opening.putIfAbsent(code, BigDecimal.ZERO));

        // Less than was left is allowed, but only with a note explaining the shortfall.
        Map<String, BigDecimal> missing = new LinkedHashMap<>();
        left.forEach((code, amount) -> {
            // Left EUR 100 and opened with EUR 80 gives missing EUR 20; opening above what was
            // left is accepted without a note.
            if (opening.get(code).compareTo(amount) < 0) missing.put(code, amount.subtract(opening.get(code)));
        });
        String note = TextNormalizer.blankToNull(request == null ? null : request.note());
        // A note is required only when some currency is short.
        if (!missing.isEmpty() && note == null) {
            throw new BusinessException("OPENING_BELOW_LEFT", "Your last closing left " + left
                    + " in the drawer and it now holds less: say why it is short of " + missing);
        }

        Shift shift = new Shift(user.id(), user.username(), clock.instant());
        // Currencies not left last time pass null as their reference.
        opening.forEach((code, amount) -> shift.addBalance(code, amount)
                .leftByLastClosing(left.get(code)));
        // The opening note is stored only for a shortfall and otherwise discarded.
        if (!missing.isEmpty()) shift.explainOpening(note);
        shifts.save(shift);
        audit.record("SHIFT_OPENED", "Shift", shift.getId(),
                "opening cash " + opening + (missing.isEmpty() ? "" : ", short of what was left by "
                        + missing + ": " + note));
        // The viewer is this cashier and the shift is open, so the response is blind.
        return toResponse(shift, totals(shift.getId()), user);
    }

    /** What the last shift this cashier closed left in the drawer — the floor under the next opening. */
    @Transactional(readOnly = true)
    public ShiftDtos.LeftInDrawerResponse leftInDrawer() {
        CurrentUser user = currentUser.get();
        // The closing time is null when the cashier has never closed a shift.
        Optional<Shift> last = shifts.findFirstByCashierIdAndStatusOrderByClosedAtDesc(user.id(), Shift.Status.CLOSED);
        List<ShiftDtos.CashAmount> amounts = new ArrayList<>();
        leftByLastClosing(user.id()).forEach((code, amount) -> amounts.add(new ShiftDtos.CashAmount(code, amount)));
        return new ShiftDtos.LeftInDrawerResponse(last.map(Shift::getClosedAt).orElse(null), amounts);
    }

    /**
     * Only positive left amounts enter the map, so a currency left at null or zero sets no floor
     * for the next opening.
     */
    private Map<String, BigDecimal> leftByLastClosing(UUID cashierId) {
        Map<String, BigDecimal> left = new LinkedHashMap<>();
        shifts.findFirstByCashierIdAndStatusOrderByClosedAtDesc(cashierId, Shift.Status.CLOSED)
                .ifPresent(last -> last.getBalances().forEach(balance -> {
                    BigDecimal amount = balance.getLeftInDrawer();
                    if (amount != null && amount.signum() > 0) left.put(balance.getCurrency(), amount);
                }));
        return left;
    }

    // ── Closing ──────────────────────────────────────────────────────────

    public ShiftDtos.ShiftResponse close(UUID id, ShiftDtos.CloseShiftRequest request) {
        // Locking before reading balances and totals makes a concurrent recordCash wait, so the
        // moved totals used below are final.
        Shift shift = shifts.lockById(id).orElseThrow(() -> new NotFoundException("Shift", id));
        CurrentUser user = currentUser.get();
        // Besides the shift's cashier, only OWNER may close; every other role is refused.
        if (!shift.getCashierId().equals(user.id()) && user.role() != Role.OWNER) {
            throw BusinessException.forbidden("NOT_SHIFT_OWNER", "Only the cashier or the owner can close this shift");
        }
        if (!shift.isOpen()) throw BusinessException.conflict("SHIFT_CLOSED", "The shift is already closed");

        Map<String, BigDecimal> opening = new LinkedHashMap<>();
        shift.getBalances().forEach(b -> opening.put(b.getCurrency(), b.getOpeningAmount()));
        Map<String, BigDecimal> moved = totals(id);

        // Held currencies are those with an opening balance or a movement; these may be counted or
        // taken out even if inactive.
        Set<String> held = new HashSet<>(opening.keySet());
        held.addAll(moved.keySet());
        Map<String, BigDecimal> counted = amounts(request.countedCash(), held);
        Map<String, BigDecimal> takenOut = amounts(request.takenOutCash(), held);

        // You cannot take out more of a currency than you counted: what was not counted is not in the drawer.
        takenOut.forEach((code, amount) -> {
            // Counted USD 50 with USD 60 taken out is refused; a currency taken out but not
            // counted is compared against zero.
            if (amount.compareTo(counted.getOrDefault(code, BigDecimal.ZERO)) > 0) {
                throw new BusinessException("TAKEN_OUT_MORE_THAN_COUNTED",
                        "Only what was counted can be taken out of the drawer: " + amount.toPlainString()
                                + " " + code + " taken out, "
                                + counted.getOrDefault(code, BigDecimal.ZERO).toPlainString() + " counted");
            }
        });

        // Per-currency expected, counted and difference are computed there, with the total
        // difference converted to base currency using current rates and base decimals.
        ShiftCalculator.CloseResult result = ShiftCalculator.close(opening, moved, counted, currency::currentRate,
                currency.baseDecimals());

        for (ShiftCalculator.CurrencyLine line : result.lines()) {
            // A currency seen only through movements or the count gets a zero-opening balance
            // created here.
            ShiftCurrencyBalance balance = shift.balance(line.currency())
                    .orElseGet(() -> shift.addBalance(line.currency(), BigDecimal.ZERO));
            balance.settle(line.expected(), line.counted(), line.difference());
            // A currency not taken out passes null.
            balance.takeOut(takenOut.get(line.currency()));
        }

        Instant now = clock.instant();
        shift.close(now, TextNormalizer.blankToNull(request.note()), result.differenceBase());

        // Only a non-zero difference is journaled; the signed base amount is debited to cash and
        // credited to cash over/short as is.
        if (result.differenceBase().signum() != 0) {
            ledger.post(JournalDraft.of(LocalDate.now(clock),
                            "Cash difference at closing of shift by " + shift.getCashierUsername(),
                            "SHIFT", shift.getId())
                    .debit(Accounts.CASH, result.differenceBase())
                    .credit(Accounts.CASH_OVER_SHORT, result.differenceBase()));
        }
        audit.record("SHIFT_CLOSED", "Shift", shift.getId(),
                "difference " + result.differenceBase().toPlainString()
                        + (takenOut.isEmpty() ? "" : ", taken out " + takenOut));
        // The event is published inside this transaction.
        events.publishEvent(new ShiftClosed(shift.getId(), shift.getCashierId(), shift.getCashierUsername(),
                shift.getOpenedAt(), now, result.differenceBase()));

        // Totals are read again; the shift is now closed, so the response is not blind.
        return toResponse(shift, totals(id), user);
    }

    // ── Queries ──────────────────────────────────────────────────────────

    @Transactional(readOnly = true)
    public Optional<ShiftDtos.ShiftResponse> current() {
        CurrentUser user = currentUser.get();
        // Empty when the current user has no open shift.
        return shifts.findByCashierIdAndStatus(user.id(), Shift.Status.OPEN)
                .map(shift -> toResponse(shift, totals(shift.getId()), user));
    }

    @Transactional(readOnly = true)
    public ShiftDtos.ShiftResponse get(UUID id) {
        Shift shift = shifts.findById(id).orElseThrow(() -> new NotFoundException("Shift", id));
        CurrentUser user = currentUser.get();
        // Cashiers may read only their own shifts; every other role may read any.
        if (!shift.getCashierId().equals(user.id()) && user.role() == Role.CASHIER) {
            throw BusinessException.forbidden("NOT_SHIFT_OWNER", "Cashiers can only see their own shifts");
        }
        return toResponse(shift, totals(id), user);
    }

    @Transactional(readOnly = true)
    public PageResult<ShiftDtos.ShiftResponse> list(DateRange range, int page, int size) {
        CurrentUser user = currentUser.get();
        // The date range becomes instants in the clock's zone, pages are sorted newest opening
        // first, and each row queries its own totals.
        return PageResult.of(shifts.findByOpenedAtGreaterThanEqualAndOpenedAtLessThan(
                        range.startInclusive(clock.getZone()), range.endExclusive(clock.getZone()),
                        Paging.of(page, size, Sort.by(Sort.Direction.DESC, "openedAt"))),
                shift -> toResponse(shift, totals(shift.getId()), user));
    }

    // ── Mapping ──────────────────────────────────────────────────────────

    private Map<String, BigDecimal> totals(UUID shiftId) {
        // Insertion order follows the repository's result order.
        Map<String, BigDecimal> totals = new LinkedHashMap<>();
        movements.totalsByCurrency(shiftId).forEach(t -> totals.put(t.getCurrency(), t.getAmount()));
        return totals;
    }

    /** Normalizes a list of amounts to a per-currency map; each currency may appear once. */
    private Map<String, BigDecimal> amounts(List<ShiftDtos.CashAmount> cash, Set<String> held) {
        Map<String, BigDecimal> result = new LinkedHashMap<>();
        if (cash == null) return result;
        for (ShiftDtos.CashAmount amount : cash) {
            // Codes are upper-cased before checks, so "eur" and "EUR" in one list collide as
            // duplicates.
            String code = TextNormalizer.upper(amount.currency());
            // Inactive currencies are allowed if the shift already holds them.
            if (!currency.isActive(code) && !held.contains(code)) {
                throw new BusinessException("CURRENCY_INACTIVE", "Unknown or inactive currency: " + code);
            }
            if (result.containsKey(code)) {
                throw new BusinessException("DUPLICATE_CURRENCY", "Currency " + code + " is listed twice");
            }
            // The amount is stored as given; null or negative values are not checked here.
            result.put(code, amount.amount());
        }
        return result;
    }

    // Cashiers do not see the moved or expected amounts while their own shift is still open
    // (blind counting).
    private static ShiftDtos.ShiftResponse toResponse(Shift shift, Map<String, BigDecimal> totals,
                                                      CurrentUser viewer) {
        // Blind only while the shift is open and the viewer is its cashier; an owner or a cashier
        // viewing a closed shift sees everything.
        boolean blind = shift.isOpen() && shift.getCashierId().equals(viewer.id());
        // Sorted union of moved currencies and balance currencies, so the output is alphabetical
        // regardless of map order.
        TreeSet<String> currencies = new TreeSet<>(totals.keySet());
        shift.getBalances().forEach(b -> currencies.add(b.getCurrency()));

        List<ShiftDtos.BalanceResponse> balances = new ArrayList<>();
        for (String code : currencies) {
            Optional<ShiftCurrencyBalance> balance = shift.balance(code);
            // A currency with movements but no balance row shows zero opening and null closing
            // fields.
            BigDecimal opening = balance.map(ShiftCurrencyBalance::getOpeningAmount).orElse(BigDecimal.ZERO);
            BigDecimal moved = totals.getOrDefault(code, BigDecimal.ZERO);
            balances.add(new ShiftDtos.BalanceResponse(
                    code, opening,
                    blind ? null : moved,
                    blind ? null : ShiftCalculator.expected(opening, moved),
                    balance.map(ShiftCurrencyBalance::getCountedAmount).orElse(null),
                    balance.map(ShiftCurrencyBalance::getDifference).orElse(null),
                    balance.map(ShiftCurrencyBalance::getTakenOut).orElse(null),
                    balance.map(ShiftCurrencyBalance::getLeftInDrawer).orElse(null),
                    balance.map(ShiftCurrencyBalance::getLeftByLastClosing).orElse(null)));
        }
        return new ShiftDtos.ShiftResponse(shift.getId(), shift.getCashierId(), shift.getCashierUsername(),
                shift.getStatus().name(), shift.getOpenedAt(), shift.getClosedAt(), balances,
                shift.getDifferenceBase(), shift.getClosingNote(), shift.getOpeningNote());
    }
}

/*
 * Records customer and supplier payments by converting the paid amount to the base currency,
 * drawing a document number, saving the payment, moving cash in the user's drawer for cash
 * payments, posting a journal entry, then writing an audit entry and publishing an event. Undoing
 * a payment reverses its journal entry through the ledger and, for cash, its drawer movement.
 * Opening balances are posted against the opening-balance account and undone by entry number. Open
 * balances are always read back from the ledger per currency, where a null currency tag stands for
 * the base currency. Each public method runs in one transaction from the class-level annotation.
 */
package com.bramefen.parties.internal;

import com.bramefen.audit.AuditTrail;
import com.bramefen.common.Amounts;
import com.bramefen.common.BaseEntity;
import com.bramefen.common.BusinessException;
import com.bramefen.common.CurrentUser;
import com.bramefen.common.CurrentUserProvider;
import com.bramefen.common.DocumentNumbers;
import com.bramefen.common.DocumentType;
import com.bramefen.common.NotFoundException;
import com.bramefen.common.PaymentMethod;
import com.bramefen.common.TextNormalizer;
import com.bramefen.currency.CurrencyApi;
import com.bramefen.ledger.Accounts;
import com.bramefen.ledger.JournalDraft;
import com.bramefen.ledger.LedgerApi;
import com.bramefen.ledger.PartyType;
import com.bramefen.parties.PartyPaymentRecorded;
import com.bramefen.parties.PartyPaymentUndone;
import com.bramefen.shifts.CashMovementType;
import com.bramefen.shifts.ShiftApi;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Records and undoes payments from customers and to suppliers, together with
 * their cash-drawer movements, journal entries and audit entries.
 */
@Service
@Transactional
public class PartyPaymentService {
    private final PartyPaymentRepository payments;
    private final CurrencyApi currency;
    private final LedgerApi ledger;
    private final ShiftApi shifts;
    private final DocumentNumbers numbers;
    private final CurrentUserProvider currentUser;
    private final AuditTrail audit;
    private final ApplicationEventPublisher events;
    /**
     * The clock supplies both the payment instant and the journal date, so the two come from the
     * same time source.
     */
    private final Clock clock;

    public PartyPaymentService(PartyPaymentRepository payments, CurrencyApi currency, LedgerApi ledger,
                             ShiftApi shifts, DocumentNumbers numbers, CurrentUserProvider currentUser,
                             AuditTrail audit, ApplicationEventPublisher events, Clock clock) {
        this.payments = payments;
        this.currency = currency;
        this.ledger = ledger;
        this.shifts = shifts;
        this.numbers = numbers;
        this.currentUser = currentUser;
        this.audit = audit;
        this.events = events;
        this.clock = clock;
    }

    /**
     * Records a payment that has already been made. Paying off more than is
     * owed has to be confirmed; the rest then becomes the customer's credit or
     * is paid ahead to the supplier.
     */
    public PartyDtos.PaymentResponse record(PartyType partyType, UUID partyId, String partyName,
            PartyDtos.PaymentRequest request) {
        // A null or blank currency falls back to the base currency, so a request may omit it.
        String code = request.currency() != null && !request.currency().isBlank()
                ? TextNormalizer.upper(request.currency()) : currency.baseCurrency();
        currency.requireActive(code);
        // The conversion's rate and base amount are reused for the payment row, the journal lines
        // and the event, so all three agree.
        CurrencyApi.Conversion conversion = currency.toBase(request.amount(), code);
        CurrentUser user = currentUser.get();

        // What the payment pays off. A customer's debt is always in the base
        // currency; a supplier's defaults to the currency paid in.
        boolean customer = partyType == PartyType.CUSTOMER;
        String base = currency.baseCurrency();
        // An explicit debt currency wins; otherwise a customer pays off base-currency debt and a
        // supplier pays off debt in the currency paid.
        String debtCode = request.debtCurrency() != null && !request.debtCurrency().isBlank()
                ? TextNormalizer.upper(request.debtCurrency()) : customer ? base : code;
        if (customer && !debtCode.equals(base)) {
            throw BusinessException.badRequest("BAD_REQUEST",
                    "A customer's debt is in " + base);
        }
        // An inactive debt currency is still accepted while the party owes a positive balance in
        // it, so old foreign debt can be cleared; otherwise requireActive is called to reject it.
        if (!currency.isActive(debtCode) && balanceIn(partyType, partyId, debtCode).signum() <= 0) {
            currency.requireActive(debtCode);
        }
        // For a third currency the base amount is divided by that currency's current rate and
        // rounded to its decimals; for example, 150.00 base at rate 1.5 with 2 decimals pays off
        // 100.00.
        BigDecimal debtAmount = debtCode.equals(code) ? request.amount()
                : debtCode.equals(base) ? conversion.baseAmount()
                : conversion.baseAmount().divide(currency.currentRate(debtCode),
                        currency.decimals(debtCode), Amounts.ROUNDING);
        // Balances in the base currency carry no currency tag in the ledger.
        String foreign = debtCode.equals(base) ? null : debtCode;

        // Only cash payments need the user's drawer, and its shift id is stored on the payment so
        // an undo can reverse the cash there.
        Optional<UUID> shiftId = request.method() == PaymentMethod.CASH ? Optional.of(shifts.requireDrawer(user.id()))
                : Optional.empty();
        // Uses the null-for-base tag, so the lookup matches how the ledger stores base balances.
        BigDecimal owed = balanceIn(partyType, partyId, foreign);
        // A null confirmation counts as unconfirmed; owing 80 and paying off 100 is refused until
        // confirmed, and a negative balance shows as 0 owed in the message.
        if (debtAmount.compareTo(owed) > 0 && !Boolean.TRUE.equals(request.confirmOverpayment())) {
            throw BusinessException.conflict("OVERPAYMENT_UNCONFIRMED",
                    "The payment pays off " + plain(debtAmount) + " " + debtCode + ", more than the "
                            + plain(owed.max(BigDecimal.ZERO)) + " owed; confirmed, the rest is "
                            + (customer ? "the customer's credit" : "paid ahead"));
        }

        String number = numbers.next(customer ? DocumentType.CUSTOMER_PAYMENT : DocumentType.SUPPLIER_PAYMENT);
        Instant now = clock.instant();
        PartyPayment payment = new PartyPayment(number, partyType, partyId, request.method(), code,
                request.amount(), conversion.rate(), conversion.baseAmount(),
                TextNormalizer.blankToNull(request.note()), user.id(), shiftId.orElse(null), now);
        // The debt currency and amount stored here are what undo and toResponse read back later.
        payment.paysOff(debtCode, debtAmount);
        // Saved before the drawer movement and the journal entry, both of which reference
        // payment.getId().
        payments.save(payment);

        // Cash goes into the drawer from customers and out of it to suppliers.
        shiftId.ifPresent(id -> shifts.recordCash(id, code,
                customer ? request.amount() : request.amount().negate(),
                customer ? CashMovementType.CUSTOMER_PAYMENT : CashMovementType.SUPPLIER_PAYMENT,
                "PARTY_PAYMENT", payment.getId()));

        // The journal entry is in the base currency. A supplier debt in a
        // foreign currency is cleared at its booked value, and the difference
        // to what was paid goes to account 5400.
        BigDecimal paidBase = conversion.baseAmount();
        // The method decides which money account is credited or debited against the party account.
        String moneyAccount = Accounts.forPaymentMethod(request.method());
        JournalDraft draft = JournalDraft.of(LocalDate.now(clock),
                (customer ? "Payment from customer " : "Payment to supplier ") + partyName + " (" + number + ")",
                "PARTY_PAYMENT", payment.getId());
        if (customer) {
            // The receivables line carries no currency tag, because customer debt is always in
            // base.
            draft.debit(moneyAccount, paidBase).credit(Accounts.RECEIVABLES, paidBase, PartyType.CUSTOMER, partyId);
        } else {
            // For base-currency debt the booked value equals what was paid, so the exchange
            // difference below is zero.
            BigDecimal booked = foreign == null ? paidBase : bookedValue(partyId, foreign, debtAmount, paidBase);
            if (booked.signum() > 0) {
                // The payables line clears the booked base value and records the foreign amount
                // paid off as its currency quantity.
                draft.debit(Accounts.PAYABLES, booked, PartyType.SUPPLIER, partyId, foreign,
                        foreign == null ? null : debtAmount);
            } else {
                // Without a positive booked value the debt is debited with the
                // full payment and the difference credited back in base only.
                draft.debit(Accounts.PAYABLES, paidBase, PartyType.SUPPLIER, partyId, foreign, debtAmount)
                        .credit(Accounts.PAYABLES, paidBase.subtract(booked), PartyType.SUPPLIER, partyId, foreign, BigDecimal.ZERO);
            }
            // The difference between paid and booked base goes to exchange differences; booked 140
            // and paid 150 debits 10 here, and debits of 140 plus 10 balance the credit of 150 to
            // the money account.
            draft.debit(Accounts.EXCHANGE_DIFFERENCES, paidBase.subtract(booked)).credit(moneyAccount, paidBase);
        }
        ledger.post(draft);

        audit.record(customer ? "CUSTOMER_PAYMENT" : "SUPPLIER_PAYMENT",
                customer ? "Customer" : "Supplier", partyId,
                number + ": " + request.amount().toPlainString() + " " + code + " by " + request.method()
                        + (debtCode.equals(code) ? "" : ", paying off " + debtAmount.toPlainString() + " " + debtCode));
        events.publishEvent(new PartyPaymentRecorded(payment.getId(), number, partyType.name(), partyId,
                request.method(), code, request.amount(), paidBase, now));
        // The balance is re-read after posting, so it already includes this payment.
        return toResponse(payment, balanceIn(partyType, partyId, foreign), null);
    }

    /**
     * Reverses a payment with a separate journal entry; the payment row itself
     * stays and shows as undone.
     */
    public PartyDtos.PaymentResponse undo(PartyType partyType, UUID partyId, UUID paymentId, String reason) {
        boolean customer = partyType == PartyType.CUSTOMER;
        // A payment belonging to another party is reported as not found, the same as a missing
        // one.
        PartyPayment payment = payments.findById(paymentId)
                .filter(found -> found.getPartyType() == partyType && found.getPartyId().equals(partyId))
                .orElseThrow(() -> new NotFoundException("Payment", paymentId));
        String why = reason.trim();
        // The ledger reversal comes first; if the closed-drawer check below throws, the shared
        // transaction can roll the reversal back with it.
        LedgerApi.Undo undo = ledger.undo("PARTY_PAYMENT", paymentId, why);

        // A cash payment is reversed in the drawer that handled it, which
        // must still be open.
        if (payment.getShiftId() != null) {
            if (!shifts.isOpen(payment.getShiftId())) {
                throw BusinessException.conflict("DRAWER_CLOSED",
                        "The drawer that " + (customer ? "took " : "paid ") + payment.getNumber()
                                + " was counted and closed, so it can't be undone here");
            }
            // Signs are opposite to recording: a customer payment takes the cash back out, and a
            // supplier payment puts it back in, under the same movement type.
            shifts.recordCash(payment.getShiftId(), payment.getCurrency(),
                    customer ? payment.getAmount().negate() : payment.getAmount(),
                    customer ? CashMovementType.CUSTOMER_PAYMENT : CashMovementType.SUPPLIER_PAYMENT,
                    "PARTY_PAYMENT", paymentId);
        }

        audit.record(customer ? "CUSTOMER_PAYMENT_UNDONE" : "SUPPLIER_PAYMENT_UNDONE",
                customer ? "Customer" : "Supplier", partyId,
                payment.getNumber() + " (" + plain(payment.getAmount()) + " " + payment.getCurrency()
                        + ") undone: " + why);
        events.publishEvent(new PartyPaymentUndone(paymentId, payment.getNumber(), partyType.name(),
                partyId, why, undo.undoneAt()));
        // Payments stored without a debt currency, and those in base, are matched against the
        // untagged base balance.
        String debt = payment.getDebtCurrency();
        return toResponse(payment, balanceIn(partyType, partyId,
                debt == null || debt.equals(currency.baseCurrency()) ? null : debt), undo);
    }

    /**
     * Reverses an opening balance entry and records the reason in the audit
     * trail.
     */
    public void undoOpeningBalance(PartyType partyType, UUID partyId, String entryNumber, String reason) {
        String why = reason.trim();
        // The entry is located by its number together with the opening-balance source type and the
        // party id, the same pair openingBalance posts under.
        LedgerApi.Undo undo = ledger.undoEntry(entryNumber, "OPENING_BALANCE", partyId, why);
        audit.record("OPENING_BALANCE_UNDONE", partyType == PartyType.CUSTOMER ? "Customer" : "Supplier",
                partyId, entryNumber + " undone by " + undo.entryNumber() + ": " + why);
    }

    /**
     * The base value of the foreign-currency debt a supplier payment clears:
     * its share of the booked balance, or all of it plus any excess at today's
     * rate. Without an open balance the payment's own base amount is used.
     */
    private BigDecimal bookedValue(UUID supplierId, String code, BigDecimal amount, BigDecimal paidBase) {
        // Picks the supplier's ledger balance in this one currency, if any.
        LedgerApi.CurrencyBalance owed = ledger.partyBalancesByCurrency(PartyType.SUPPLIER, supplierId)
                .stream().filter(balance -> code.equals(balance.currency())).findFirst().orElse(null);
        if (owed != null && owed.amount().signum() > 0) {
            int scale = currency.baseDecimals();
            // Clearing part of the balance takes a proportional share of its booked value; for 200
            // owed booked at 260 base, paying off 50 yields 260 × 50 / 200 = 65.00.
            if (amount.compareTo(owed.amount()) < 0) {
                return owed.baseAmount().multiply(amount).divide(owed.amount(), scale, Amounts.ROUNDING);
            }
            // Clearing the balance carries any overshoot at today's rate.
            return owed.baseAmount().add(Amounts.round(amount.subtract(owed.amount())
                    .multiply(currency.currentRate(code)), scale));
        }
        // With nothing owed in this currency, booked equals paid, so no exchange difference is
        // posted.
        return paidBase;
    }

    /**
     * Drops trailing zeros without scientific notation, so 100.50 reads "100.5" and 1E+2 reads
     * "100".
     */
    private static String plain(BigDecimal amount) {
        return amount.stripTrailingZeros().toPlainString();
    }

    private BigDecimal balanceIn(PartyType partyType, UUID partyId, String code) {
        // Objects.equals lets a null code match the untagged base balance; with no matching
        // balance the result is zero.
        return ledger.partyBalancesByCurrency(partyType, partyId).stream()
                .filter(balance -> Objects.equals(code, balance.currency()))
                .map(LedgerApi.CurrencyBalance::amount).findFirst().orElse(BigDecimal.ZERO);
    }

    public void openingBalance(PartyType partyType, UUID partyId, String partyName,
            PartyDtos.OpeningBalanceRequest request) {
        // Only zero is rejected; the sign of the amount is kept unchanged in the journal lines.
        if (request.amount().signum() == 0) {
            throw new BusinessException("INVALID_AMOUNT", "The opening balance must not be zero");
        }
        // Opening balances carry no currency tag, so they are rounded to base decimals.
        BigDecimal amount = Amounts.round(request.amount(), currency.baseDecimals());
        String note = TextNormalizer.blankToNull(request.note());
        JournalDraft draft = JournalDraft.of(LocalDate.now(clock),
                "Opening balance " + partyName + (note == null ? "" : " - " + note),
                "OPENING_BALANCE", partyId);
        // A customer's opening balance raises receivables and a supplier's raises payables, each
        // offset by the opening-balance account.
        if (partyType == PartyType.CUSTOMER) {
            draft.debit(Accounts.RECEIVABLES, amount, PartyType.CUSTOMER, partyId).credit(Accounts.OPENING_BALANCES, amount);
        } else {
            draft.debit(Accounts.OPENING_BALANCES, amount).credit(Accounts.PAYABLES, amount, PartyType.SUPPLIER, partyId);
        }
        ledger.post(draft);
        audit.record("OPENING_BALANCE", partyType == PartyType.CUSTOMER ? "Customer" : "Supplier",
                partyId, amount.toPlainString());
    }

    /**
     * History reports no balance after each payment, only its undo state.
     */
    @Transactional(readOnly = true)
    public List<PartyDtos.PaymentResponse> history(PartyType partyType, UUID partyId) {
        // One undo query for the whole list.
        List<PartyPayment> found = payments.findByPartyTypeAndPartyIdOrderByPaidAtDesc(partyType, partyId);
        // A single batch lookup; a payment absent from the returned map is reported as not undone.
        Map<UUID, LedgerApi.Undo> undone = ledger.undone("PARTY_PAYMENT",
                found.stream().map(BaseEntity::getId).toList());
        return found.stream().map(payment -> toResponse(payment, null, undone.get(payment.getId()))).toList();
    }

    private PartyDtos.PaymentResponse toResponse(PartyPayment payment, BigDecimal balanceAfter, LedgerApi.Undo undo) {
        // Payments stored without a debt currency are shown as paying off their own base amount in
        // the base currency.
        boolean before = payment.getDebtCurrency() == null;
        return new PartyDtos.PaymentResponse(payment.getId(), payment.getNumber(), payment.getPartyType().name(),
                payment.getPartyId(), payment.getMethod(), payment.getCurrency(), payment.getAmount(),
                payment.getExchangeRate(), payment.getBaseAmount(), payment.getNote(), payment.getPaidAt(),
                balanceAfter, before ? currency.baseCurrency() : payment.getDebtCurrency(),
                before ? payment.getBaseAmount() : payment.getDebtAmount(),
                undo == null ? null : undo.undoneAt(), undo == null ? null : undo.reason());
    }
}

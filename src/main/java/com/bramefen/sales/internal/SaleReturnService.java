/*
 * Records returns of sold lines in one transaction and reads stored returns back. returnItems
 * loads the sale and picks a cash or account refund. It prices each requested line with
 * ReturnCalculator and VatCalculator, optionally sends goods back to the batches they came from,
 * and registers the return on the sale line. Only then does it check the cash limit, save the
 * return, move cash in the drawer, post a balanced journal entry, write an audit record and
 * publish SaleReturned. forSale and list map stored returns through toResponse, looking up the
 * sale number each response carries.
 */
package com.bramefen.sales.internal;

import com.bramefen.audit.AuditTrail;
import com.bramefen.catalog.CatalogApi;
import com.bramefen.catalog.UnitInfo;
import com.bramefen.common.Amounts;
import com.bramefen.common.BusinessException;
import com.bramefen.common.CurrentUser;
import com.bramefen.common.CurrentUserProvider;
import com.bramefen.common.DateRange;
import com.bramefen.common.DocumentNumbers;
import com.bramefen.common.DocumentType;
import com.bramefen.common.NotFoundException;
import com.bramefen.common.PageResult;
import com.bramefen.common.Paging;
import com.bramefen.common.TextNormalizer;
import com.bramefen.currency.CurrencyApi;
import com.bramefen.inventory.InventoryApi;
import com.bramefen.inventory.MovementType;
import com.bramefen.ledger.Accounts;
import com.bramefen.ledger.JournalDraft;
import com.bramefen.ledger.LedgerApi;
import com.bramefen.ledger.PartyType;
import com.bramefen.sales.SaleReturned;
import com.bramefen.shifts.CashMovementType;
import com.bramefen.shifts.ShiftApi;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Returns of sold items: each return gets its own number, refunds in cash from the cashier's
 * drawer or to the customer's account, optionally puts the goods back into stock, and is booked
 * in the ledger.
 */
@Service
@Transactional
public class SaleReturnService {

    private final SaleRepository sales;
    private final SaleReturnRepository returns;
    private final InventoryApi inventory;
    private final CurrencyApi currency;
    private final LedgerApi ledger;
    /**
     * Used twice per cash return: requireDrawer finds the user's drawer, and recordCash takes the
     * refund out of it.
     */
    private final ShiftApi shifts;
    private final DocumentNumbers numbers;
    private final CurrentUserProvider currentUser;
    private final AuditTrail audit;
    private final ApplicationEventPublisher events;
    /**
     * Supplies the return timestamp, the journal entry date, and the zone that list uses to turn a
     * date range into instants.
     */
    private final Clock clock;
    private final CatalogApi catalog;

    public SaleReturnService(SaleRepository sales,
            SaleReturnRepository returns,
            InventoryApi inventory,
            CurrencyApi currency,
            LedgerApi ledger,
            ShiftApi shifts,
            DocumentNumbers numbers,
            CurrentUserProvider currentUser,
            AuditTrail audit,
            ApplicationEventPublisher events,
            Clock clock,
            CatalogApi catalog) {
        this.sales = sales;
        this.catalog = catalog;
        this.returns = returns;
        this.inventory = inventory;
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
     * BusinessException is thrown without a throws clause, so it is unchecked, and Spring's
     * default rolls the transaction back when it escapes. That undoes line changes made before the
     * cash-limit check. An empty line list still saves and posts a return whose totals come only
     * from no lines.
     */
    public SaleDtos.ReturnResponse returnItems(UUID saleId, SaleDtos.ReturnRequest req) {
        CurrentUser user = currentUser.get();
        Sale sale = sales.findById(saleId).orElseThrow(() -> new NotFoundException("Sale", saleId));

        // An account refund needs a customer on the sale, because the receivables credit below is
        // booked against that customer's id.
        boolean toAccount = req.refundMethod() == SaleReturn.RefundMethod.ACCOUNT;
        if (toAccount && sale.getCustomerId() == null) {
            throw new BusinessException("CUSTOMER_REQUIRED", "Only sales with a customer can be refunded to an account");
        }
        // Goods are restocked unless the request says otherwise.
        boolean restock = req.restock() == null || req.restock();
        // The base currency's decimal count rounds every refund, cost and VAT amount in this
        // method.
        int scale = currency.baseDecimals();

        // Cash refunds come out of the current user's drawer; refunds to the account need none.
        Optional<UUID> shiftId = toAccount ? Optional.empty() : Optional.of(shifts.requireDrawer(user.id()));

        // What earlier returns of this sale already refunded in cash.
        BigDecimal refundedInCash = toAccount ? BigDecimal.ZERO : returns.findBySaleIdOrderByReturnedAtAsc(saleId)
                .stream()
                .filter(r -> r.getRefundMethod() == SaleReturn.RefundMethod.CASH)
                .map(SaleReturn::getRefundTotal)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // The return is built before the line loop because inventory movements and the cash record
        // reference its id.
        SaleReturn saleReturn = new SaleReturn(
                numbers.next(DocumentType.SALE_RETURN),
                sale.getId(),
                clock.instant(),
                user.id(),
                user.username(),
                shiftId.orElse(null),
                req.refundMethod(),
                restock,
                TextNormalizer.blankToNull(req.reason()));

        Set<UUID> seen = new HashSet<>();
        for (SaleDtos.ReturnLine requested : req.lines()) {
            // Set.add returns false for an id already present, so a repeated sale line fails the
            // whole request instead of being priced twice.
            if (!seen.add(requested.saleLineId())) {
                throw new BusinessException("DUPLICATE_LINE", "A sale line appears twice in the return");
            }
            SaleLine line = sale.line(requested.saleLineId());
            // The returned quantity in the product's base unit, using the unit the line was sold in.
            long baseQuantity =
                    this.catalog
                            .getProduct(line.getProductId())
                            .baseQuantity(
                                    new UnitInfo(
                                            line.getUnitId(),
                                            line.getUnitName(),
                                            line.getUnitFactor(),
                                            null,
                                            null,
                                            false),
                                    requested.quantity());

            // The refund reads the line's earlier returned quantity and refunded amount, so it
            // must run before registerReturn updates them.
            BigDecimal refund = ReturnCalculator.refund(
                    line.getLineTotal(),
                    line.getQuantity(),
                    line.getReturnedQuantity(),
                    line.getRefundedAmount(),
                    requested.quantity(),
                    scale);

            // Restocked goods go back to the batches the sale took them from, at those batches' cost.
            // Lines without allocations have nothing to put back.
            BigDecimal cost = BigDecimal.ZERO;
            // When restock is off, or the line has no allocations, cost stays zero and no stock
            // moves.
            if (restock && !line.getAllocations().isEmpty()) {
                for (ReturnCalculator.Restock re : ReturnCalculator.restock(line.allocationStates(), baseQuantity)) {
                    inventory.returnToBatch(
                            re.batchId(), re.baseQuantity(), MovementType.SALE_RETURN, "SALE_RETURN", saleReturn.getId());
                    // Records on the allocation how much came back to its batch.
                    line.getAllocations().get(re.index()).addReturned(re.baseQuantity());
                    // Cost is summed unrounded across batches and rounded once per line, so
                    // rounding happens per line, not per batch.
                    cost = cost.add(Amounts.times(re.unitCost(), re.baseQuantity()));
                }
                cost = Amounts.round(cost, scale);
            }

            // The part of the line's VAT that this refund gives back.
            BigDecimal vat =
                    VatCalculator.refunded(line.getVatAmount(), line.getLineTotal(), line.getRefundedAmount(), refund, scale);

            // Runs after the refund and VAT are computed, because both read the refunded amount
            // held before this return.
            line.registerReturn(requested.quantity(), refund);
            saleReturn.addLine(line.getId(), line.getProductId(), requested.quantity(), baseQuantity, refund, cost, vat);
        }

        // Cash refunds are limited to what was actually paid; the part put on the customer's
        // account can only be refunded to the account.
        BigDecimal paid = sale.getTotal().subtract(sale.getOnAccountAmount());
        // Example: total 100 with 40 on account gives paid 60. Earlier cash refunds of 50 plus
        // this return's 15 make 65, which exceeds 60. The request is refused, and the message says
        // at most 10 can still be refunded in cash.
        if (!toAccount && refundedInCash.add(saleReturn.getRefundTotal()).compareTo(paid) > 0) {
            throw new BusinessException(
                    "CASH_REFUND_EXCEEDS_PAID",
                    "Sale " + sale.getNumber()
                            + " was paid " + paid.toPlainString()
                            + " and the rest put on the customer's account: at most"
                            + " " + paid.subtract(refundedInCash).max(BigDecimal.ZERO).toPlainString()
                            + " can still be refunded in cash, the rest to the account");
        }

        // Saved only after the limit check passes. The cash and ledger postings below use the same
        // totals.
        returns.save(saleReturn);

        BigDecimal refundTotal = saleReturn.getRefundTotal();
        // The negated total lowers the drawer. shiftId is present only for cash refunds, so
        // account refunds move no cash.
        shiftId.ifPresent(id -> shifts.recordCash(
                id,
                sale.getCurrency(),
                refundTotal.negate(),
                CashMovementType.SALE_REFUND,
                "SALE_RETURN",
                saleReturn.getId()));

        // The refund is booked against cash or the customer's account, with its VAT;
        // the cost of restocked goods is booked back as well.
        BigDecimal vatTotal = saleReturn.getVatAmount();
        // Debits split the gross refund into net sales returns and VAT, and the credit below takes
        // the gross. Example: refund 12.00 with VAT 2.00 debits 10.00 and 2.00 and credits 12.00,
        // so the entry balances.
        JournalDraft entry = JournalDraft.of(
                        LocalDate.now(clock),
                        "Return " + saleReturn.getNumber() + " of sale " + sale.getNumber(),
                        "SALE_RETURN",
                        saleReturn.getId())
                .debit(Accounts.SALES_RETURNS, refundTotal.subtract(vatTotal))
                .debit(Accounts.VAT_PAYABLE, vatTotal);
        // Account refunds credit receivables for the customer, which lowers what they owe; cash
        // refunds credit cash.
        if (toAccount) {
            entry.credit(Accounts.RECEIVABLES, refundTotal, PartyType.CUSTOMER, sale.getCustomerId());
        } else {
            entry.credit(Accounts.CASH, refundTotal);
        }
        // Reverses cost of goods sold into inventory. Unrestocked lines add a zero cost, so a
        // return with nothing restocked posts zero on both sides.
        entry.debit(Accounts.INVENTORY, saleReturn.getCostTotal()).credit(Accounts.COST_OF_GOODS_SOLD, saleReturn.getCostTotal());
        ledger.post(entry);

        audit.record(
                "SALE_RETURN",
                "Sale",
                sale.getId(),
                saleReturn.getNumber() + ": refund " + refundTotal.toPlainString()
                        + " by " + req.refundMethod()
                        + (restock ? "" : ", not restocked"));

        // The event carries each line's product, returned quantity in the sold unit, and refund,
        // taken from the saved return.
        events.publishEvent(new SaleReturned(
                saleReturn.getId(),
                saleReturn.getNumber(),
                sale.getId(),
                sale.getNumber(),
                saleReturn.getReturnedAt(),
                req.refundMethod().name(),
                restock,
                refundTotal,
                saleReturn.getLines().stream()
                        .map(line -> new SaleReturned.Line(line.getProductId(), line.getQuantity(), line.getRefundAmount()))
                        .toList()));

        return toResponse(saleReturn, sale.getNumber());
    }

    /**
     * Read-only; changes nothing on the sale or its returns.
     */
    @Transactional(readOnly = true)
    public List<SaleDtos.ReturnResponse> forSale(UUID saleId) {
        Sale sale = sales.findById(saleId).orElseThrow(() -> new NotFoundException("Sale", saleId));
        // The current user and the sale's cashier go to SalePolicies.checkOwnSale before any
        // return is read.
        SalePolicies.checkOwnSale(currentUser.get(), sale.getCashierId());
        // Oldest first, the same order returnItems reads when it sums earlier cash refunds.
        return returns.findBySaleIdOrderByReturnedAtAsc(saleId).stream()
                .map(r -> toResponse(r, sale.getNumber()))
                .toList();
    }

    /**
     * The returns of a period, newest first.
     */
    @Transactional(readOnly = true)
    public PageResult<SaleDtos.ReturnResponse> list(DateRange range, int page, int size) {
        // The range becomes a half-open interval of instants in the clock's zone: returns at the
        // start instant are included, those at the end instant are not.
        var matches =
                returns.findByReturnedAtGreaterThanEqualAndReturnedAtLessThan(
                        range.startInclusive(clock.getZone()),
                        range.endExclusive(clock.getZone()),
                        Paging.of(page, size, Sort.by(Sort.Direction.DESC, "returnedAt")));
        // Each return on the page costs a sale lookup for its number; a missing sale gives a null
        // number instead of an error.
        return PageResult.of(
                matches,
                r -> toResponse(
                        r,
                        sales.findById(r.getSaleId()).map(Sale::getNumber).orElse(null)));
    }

    /**
     * Static, so it depends only on the stored return and the number passed in, never on the
     * current user or clock.
     */
    private static SaleDtos.ReturnResponse toResponse(SaleReturn r, String saleNumber) {
        return new SaleDtos.ReturnResponse(
                r.getId(),
                r.getNumber(),
                r.getSaleId(),
                saleNumber,
                r.getReturnedAt(),
                r.getUsername(),
                r.getRefundMethod().name(),
                r.isRestocked(),
                r.getRefundTotal(),
                r.getReason(),
                r.getLines().stream()
                        .map(l -> new SaleDtos.ReturnLineResponse(
                                l.getSaleLineId(),
                                l.getProductId(),
                                l.getQuantity(),
                                l.getBaseQuantity(),
                                l.getRefundAmount(),
                                l.getVatAmount()))
                        .toList(),
                r.getVatAmount());
    }
}

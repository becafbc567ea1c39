/*
 * Records a return of purchased stock to its supplier, then fetches saved returns one at a time or
 * as a page. create checks each requested batch, issues its units out of inventory and saves the
 * return document. It then posts one journal entry that reduces the supplier's payable and credits
 * inventory. Lines are grouped by the currency of the invoice that received each batch, and
 * foreign groups are booked against the supplier's existing balance in that currency, with any gap
 * going to exchange differences. An audit record and a SupplierReturnPosted event follow the
 * posting.
 */
package com.bramefen.purchasing.internal;

import com.bramefen.audit.AuditTrail;
import com.bramefen.catalog.CatalogApi;
import com.bramefen.catalog.ProductInfo;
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
import com.bramefen.parties.PartiesApi;
import com.bramefen.purchasing.SupplierReturnPosted;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stock sent back to a supplier: which batches, how many units, and the
 * matching adjustment of what is owed to the supplier.
 */
@Service
@Transactional
public class SupplierReturnService {

    private final SupplierReturnRepository returns;
    private final PurchaseInvoiceRepository invoices;
    private final InventoryApi inventory;
    private final CatalogApi catalog;
    private final CurrencyApi currency;
    private final PartiesApi parties;
    private final LedgerApi ledger;
    private final DocumentNumbers numbers;
    private final CurrentUserProvider currentUser;
    private final AuditTrail audit;
    private final ApplicationEventPublisher events;
    /**
     * Supplies the return timestamp, the journal date and the zone used to turn list date ranges
     * into instants.
     */
    private final Clock clock;

    public SupplierReturnService(SupplierReturnRepository returns, PurchaseInvoiceRepository invoices,
                                 InventoryApi inventory, CatalogApi catalog, CurrencyApi currency,
                                 PartiesApi parties, LedgerApi ledger, DocumentNumbers numbers,
                                 CurrentUserProvider currentUser, AuditTrail audit,
                                 ApplicationEventPublisher events, Clock clock) {
        this.returns = returns;
        this.invoices = invoices;
        this.inventory = inventory;
        this.catalog = catalog;
        this.currency = currency;
        this.parties = parties;
        this.ledger = ledger;
        this.numbers = numbers;
        this.currentUser = currentUser;
        this.audit = audit;
        this.events = events;
        this.clock = clock;
    }

    /**
     * Lines are processed in request order, and each one issues stock before the next is checked.
     * A later duplicate or wrong-supplier line therefore throws after earlier lines have already
     * been issued.
     */
    public PurchaseDtos.SupplierReturnResponse create(PurchaseDtos.SupplierReturnRequest request) {
        PartiesApi.SupplierInfo supplier = parties.getSupplier(request.supplierId());
        CurrentUser user = currentUser.get();
        int scale = currency.baseDecimals();
        String reason = TextNormalizer.blankToNull(request.reason());

        SupplierReturn supplierReturn = new SupplierReturn(numbers.next(DocumentType.SUPPLIER_RETURN),
                supplier.id(), clock.instant(), user.id(), reason);
        // Rejects a batch listed twice instead of merging it. For example, batch B with 2 units
        // and again with 3 units fails with DUPLICATE_LINE.
        Set<UUID> seen = new HashSet<>();

        // The debt adjustment is split by the currency of the invoice that raised it.
        Map<String, BigDecimal> baseByCurrency = new LinkedHashMap<>();
        // Holds only foreign-currency totals, in that currency's own decimals. The base-currency
        // group under the null key never gets an entry here and is never looked up.
        Map<String, BigDecimal> amountByCurrency = new HashMap<>();

        for (PurchaseDtos.SupplierReturnLineRequest line : request.lines()) {
            if (!seen.add(line.batchId())) {
                throw new BusinessException("DUPLICATE_LINE", "A batch appears twice in the return");
            }
            InventoryApi.BatchInfo batch = inventory.getBatch(line.batchId());
            // A batch with no supplier counts as opening stock and is rejected for every supplier,
            // with an extra note in the message.
            if (!supplier.id().equals(batch.supplierId())) {
                ProductInfo product = catalog.getProduct(batch.productId());
                throw new BusinessException("BATCH_NOT_FROM_SUPPLIER",
                        product.displayName()
                                + (batch.batchNumber() == null ? "" : " (batch " + batch.batchNumber() + ")")
                                + " wasn't bought from " + supplier.name()
                                + (batch.supplierId() == null ? ": it is opening stock" : ""));
            }
            ProductInfo product = catalog.getProduct(batch.productId());
            // Converts the requested quantity in the chosen unit into the product's base unit,
            // which is what inventory and the return line store.
            long baseQuantity = product.baseQuantity(product.unit(line.unitId()), line.quantity());

            // The line value is the amount returned by the inventory issue, rounded to the base
            // currency's decimals, not unit cost times quantity. The return's id is passed as the
            // movement reference before the return is saved.
            BigDecimal lineValue = Amounts.round(
                    inventory.issueFromBatch(batch.id(), baseQuantity, MovementType.SUPPLIER_RETURN,
                            "SUPPLIER_RETURN", supplierReturn.getId(), reason),
                    scale);
            supplierReturn.addLine(batch.id(), batch.productId(), baseQuantity, batch.unitCost(), lineValue);

            // Batches received on a foreign-currency invoice are converted at that invoice's rate.
            Optional<PurchaseInvoice> foreign = invoices.findByReceivedBatch(batch.id())
                    .filter(i -> !i.getCurrency().equals(currency.baseCurrency()));
            // The null key marks base-currency lines, which Java maps accept. Batches with no
            // matching invoice, or whose invoice is in base currency, fall here.
            String code = foreign.map(PurchaseInvoice::getCurrency).orElse(null); // null = base-currency
            baseByCurrency.merge(code, lineValue, BigDecimal::add);
            // The base value is divided by the invoice's rate and rounded to that currency's
            // decimals. For example, 110.00 at rate 1.10 adds 100.00 to the foreign total.
            foreign.ifPresent(i -> amountByCurrency.merge(code,
                    lineValue.divide(i.getExchangeRate(), currency.decimals(code), Amounts.ROUNDING),
                    BigDecimal::add));
        }
        returns.save(supplierReturn);

        BigDecimal total = supplierReturn.getTotalBase();
        // Debit the supplier's account per currency, crediting the total on account 1300.
        // For a foreign currency the booked share comes from the supplier's ledger
        // balance, and the difference to the base value goes to account 5400.
        JournalDraft entry = JournalDraft.of(LocalDate.now(clock),
                        "Return " + supplierReturn.getNumber() + " to supplier " + supplier.name(),
                        "SUPPLIER_RETURN", supplierReturn.getId());
        // Groups are visited in the order their currency first appeared, so journal lines follow
        // that order.
        baseByCurrency.forEach((code, baseValue) -> {
            if (code == null) {
                entry.debit(Accounts.PAYABLES, baseValue, PartyType.SUPPLIER, supplier.id());
            } else {
                BigDecimal amount = amountByCurrency.get(code);
                // Worked case: the supplier owes 1000 with base 1200, and the return is 100
                // foreign valued at 110 base. The booked share is 1200*100/1000 = 120.
                BigDecimal booked = bookedShare(supplier.id(), code, amount, baseValue, scale);
                // With a positive share, one debit carries the booked base amount together with
                // the foreign amount.
                if (booked.signum() > 0) {
                    entry.debit(Accounts.PAYABLES, booked,
                            PartyType.SUPPLIER, supplier.id(), code, amount);
                } else {
                    // Otherwise the full base value is debited with the foreign amount, and
                    // baseValue minus booked is credited back with a zero foreign amount. The net
                    // base effect on payables is still booked.
                    entry.debit(Accounts.PAYABLES, baseValue,
                                    PartyType.SUPPLIER, supplier.id(), code, amount)
                            .credit(Accounts.PAYABLES, baseValue.subtract(booked),
                                    PartyType.SUPPLIER, supplier.id(), code, BigDecimal.ZERO);
                }
                // Brings this group's debits up to the line values' base total. In the example
                // above it is 110 minus 120, which gives -10.
                entry.debit(Accounts.EXCHANGE_DIFFERENCES, baseValue.subtract(booked));
            }
        });
        // The single inventory credit for the return total closes the entry before posting.
        ledger.post(entry.credit(Accounts.INVENTORY, total));

        audit.record("SUPPLIER_RETURN", "Supplier", supplier.id(),
                supplierReturn.getNumber() + " value " + total.toPlainString());
        events.publishEvent(new SupplierReturnPosted(supplierReturn.getId(), supplierReturn.getNumber(),
                supplier.id(), total, supplierReturn.getReturnedAt()));
        return toResponse(supplierReturn);
    }

    /**
     * The base-currency share of a foreign debit, from the supplier's current
     * balance in that currency. With no positive balance the full base value
     * is used; otherwise the owed base amount is taken pro-rata, and any amount
     * above the owed one is added at the return's own value.
     */
    private BigDecimal bookedShare(UUID supplierId, String code, BigDecimal amount,
                                   BigDecimal value, int scale) {
        // Takes the supplier's first balance in this currency, if there is one.
        LedgerApi.CurrencyBalance owed = ledger
                .partyBalancesByCurrency(PartyType.SUPPLIER, supplierId).stream()
                .filter(b -> code.equals(b.currency())).findFirst().orElse(null);
        if (owed == null || owed.amount().signum() <= 0) {
            return value;
        }
        // The return is smaller than the owed amount, so the owed base is scaled by the returned
        // fraction.
        if (amount.compareTo(owed.amount()) < 0) {
            return owed.baseAmount().multiply(amount)
                    .divide(owed.amount(), scale, Amounts.ROUNDING);
        }
        // The return meets or exceeds the owed amount. The whole owed base is used, plus the
        // excess at the return's own rate. For example, owed 100 with base 120 and a return of 150
        // valued at 165 gives 120 + 165*50/150 = 175.
        return owed.baseAmount().add(value
                .multiply(amount.subtract(owed.amount()))
                .divide(amount, scale, Amounts.ROUNDING));
    }

    /**
     * Throws NotFoundException when no return has this id.
     */
    @Transactional(readOnly = true)
    public PurchaseDtos.SupplierReturnResponse get(UUID id) {
        return toResponse(returns.findById(id).orElseThrow(
                () -> new NotFoundException("Supplier return", id)));
    }

    /**
     * The date range becomes a half-open instant interval in the clock's zone, and results come
     * back newest first.
     */
    @Transactional(readOnly = true)
    public PageResult<PurchaseDtos.SupplierReturnResponse> list(DateRange range, int page, int size) {
        return PageResult.of(returns.findByReturnedAtGreaterThanEqualAndReturnedAtLessThan(
                range.startInclusive(clock.getZone()), range.endExclusive(clock.getZone()),
                Paging.of(page, size, Sort.by(Sort.Direction.DESC, "returnedAt"))),
                SupplierReturnService::toResponse);
    }

    /**
     * Copies the entity and its lines in entity order into response records, without further
     * lookups.
     */
    private static PurchaseDtos.SupplierReturnResponse toResponse(SupplierReturn r) {
        return new PurchaseDtos.SupplierReturnResponse(r.getId(), r.getNumber(), r.getSupplierId(),
                r.getReturnedAt(), r.getReason(), r.getTotalBase(),
                r.getLines().stream()
                        .map(l -> new PurchaseDtos.SupplierReturnLineResponse(l.getBatchId(), l.getProductId(),
                                l.getBaseQuantity(), l.getUnitCost(), l.getLineValue()))
                        .toList());
    }
}

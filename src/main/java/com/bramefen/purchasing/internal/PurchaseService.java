/*
 * Keeps supplier purchase invoices from draft through posting and correction, coordinating
 * catalog, inventory, currency, ledger and cash-drawer calls. Drafts are built and rebuilt by
 * apply, which checks the supplier, currency, payment and lines and sums the total. Posting
 * refuses a second receipt of the same supplier invoice unless receiveAgain is set, then receives
 * every line as a stock batch, stamps number and rate, takes cash from the poster's drawer and
 * books the journal. Correction needs every batch unmoved since receipt, takes those batches back,
 * undoes the journal, and re-applies, re-receives, repays and re-books under the same number.
 */
package com.bramefen.purchasing.internal;

import com.bramefen.audit.AuditTrail;
import com.bramefen.catalog.CatalogApi;
import com.bramefen.catalog.ProductInfo;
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
import com.bramefen.common.PaymentMethod;
import com.bramefen.common.TextNormalizer;
import com.bramefen.currency.CurrencyApi;
import com.bramefen.inventory.InventoryApi;
import com.bramefen.inventory.MovementType;
import com.bramefen.ledger.Accounts;
import com.bramefen.ledger.JournalDraft;
import com.bramefen.ledger.LedgerApi;
import com.bramefen.ledger.PartyType;
import com.bramefen.parties.PartiesApi;
import com.bramefen.purchasing.PurchaseInvoiceCorrected;
import com.bramefen.purchasing.PurchaseInvoicePosted;
import com.bramefen.purchasing.internal.PurchaseDtos.PurchaseInvoiceRequest;
import com.bramefen.purchasing.internal.PurchaseDtos.PurchaseInvoiceResponse;
import com.bramefen.purchasing.internal.PurchaseDtos.PurchaseLineRequest;
import com.bramefen.purchasing.internal.PurchaseDtos.PurchaseLineResponse;
import com.bramefen.shifts.CashMovementType;
import com.bramefen.shifts.ShiftApi;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Receiving goods from suppliers: capture an invoice, receive its stock,
 * post it to the books, pay from the shift drawer. Correction replaces an
 * invoice whose stock has not moved since it arrived.
 */
@Service
@Transactional
public class PurchaseService {

    /**
     * Drafts are stored with save, loaded with findById, and for correction with lockById;
     * duplicate detection queries posted invoices per supplier.
     */
    private final PurchaseInvoiceRepository invoices;
    private final CatalogApi catalog;
    private final InventoryApi inventory;
    private final CurrencyApi currency;
    private final PartiesApi parties;
    private final LedgerApi ledger;
    private final ShiftApi shifts;
    /**
     * Supplies the next purchase number when posting and is held by correct before stock is
     * touched.
     */
    private final DocumentNumbers numbers;
    private final CurrentUserProvider currentUser;
    private final AuditTrail audit;
    private final ApplicationEventPublisher events;
    /**
     * Every timestamp and the default invoice date come from this clock.
     */
    private final Clock clock;

    public PurchaseService(
            PurchaseInvoiceRepository invoices,
            CatalogApi catalog,
            InventoryApi inventory,
            CurrencyApi currency,
            PartiesApi parties,
            LedgerApi ledger,
            ShiftApi shifts,
            DocumentNumbers numbers,
            CurrentUserProvider currentUser,
            AuditTrail audit,
            ApplicationEventPublisher events,
            Clock clock) {
        this.invoices = invoices;
        this.catalog = catalog;
        this.inventory = inventory;
        this.currency = currency;
        this.parties = parties;
        this.ledger = ledger;
        this.shifts = shifts;
        this.numbers = numbers;
        this.currentUser = currentUser;
        this.audit = audit;
        this.events = events;
        this.clock = clock;
    }

    // ---------------------------------------------------------------- drafts

    public PurchaseInvoiceResponse createDraft(PurchaseInvoiceRequest request) {
        // The supplier passed here is overwritten by apply anyway; save runs only after apply
        // returns, so a request that fails validation stores nothing.
        PurchaseInvoice invoice = new PurchaseInvoice(request.supplierId());
        apply(invoice, request);
        invoices.save(invoice);
        return toResponse(invoice);
    }

    public PurchaseInvoiceResponse createAndPost(PurchaseInvoiceRequest request, boolean receiveAgain) {
        // Both steps run inside the one transaction opened for this call, since post is called
        // directly on this instance.
        return post(createDraft(request).id(), receiveAgain);
    }

    public PurchaseInvoiceResponse updateDraft(UUID id, PurchaseInvoiceRequest request) {
        // apply replaces the header and all lines; unlike createDraft no save is called, the
        // loaded invoice is changed in place.
        PurchaseInvoice invoice = findDraft(id);
        apply(invoice, request);
        return toResponse(invoice);
    }

    public void deleteDraft(UUID id) {
        // findDraft refuses posted invoices, so only drafts can be deleted.
        invoices.delete(findDraft(id));
    }

    // ----------------------------------------------------------------- post

    /**
     * Receive the goods, record what was paid, and book debt and accounts
     * together. One invoice is received once, by default: posting the same
     * supplier invoice again is refused until the caller confirms a second
     * delivery is meant.
     */
    public PurchaseInvoiceResponse post(UUID id, boolean receiveAgain) {
        // Loaded with findById, whereas correct uses lockById.
        PurchaseInvoice invoice = invoices.findById(id)
                .orElseThrow(() -> new NotFoundException("Purchase invoice", id));
        if (!invoice.isDraft()) {
            throw BusinessException.conflict("ALREADY_POSTED", "This invoice has already been posted");
        }

        PartiesApi.SupplierInfo supplier = parties.getSupplier(invoice.getSupplierId());
        CurrentUser user = currentUser.get();
        // The purchase number is drawn here and is only stamped on the invoice by invoice.post
        // below.
        String number = numbers.next(DocumentType.PURCHASE);

        // The draft being posted is not yet POSTED, so it never matches itself; an invoice without
        // a supplier number yields an empty key and never conflicts.
        List<PurchaseInvoice> received = sameInvoice(invoice.getSupplierId(), invoice.getSupplierInvoiceNumber());
        if (!received.isEmpty() && !receiveAgain) {
            throw BusinessException.conflict("INVOICE_ALREADY_RECEIVED", "Invoice "
                    + invoice.getSupplierInvoiceNumber() + " from " + supplier.name()
                    + " was already received as " + numbersOf(received)
                    + ": send it with receiveAgain if it is right");
        }

        // Base total is the foreign total times today's rate rounded to base decimals; for example
        // 120.50 at rate 1.2345 gives 148.757250, rounded to 148.76 with two decimals.
        BigDecimal rate = currency.currentRate(invoice.getCurrency());
        BigDecimal totalBase = Amounts.round(
                invoice.getTotal().multiply(rate), currency.baseDecimals());
        BigDecimal paid = invoice.getPaidAmount();

        // Lines are received before invoice.post, so each line already carries its batch id and
        // base unit cost when the invoice is stamped.
        receiveLines(invoice, rate);

        Instant now = clock.instant();
        // Stamps number, rate, base total, posting time and posting user; the rate stored here is
        // what correct later reuses.
        invoice.post(number, rate, totalBase, now, user.id());

        // Cash paid on delivery leaves the posting user's drawer.
        if (paid.signum() > 0 && invoice.getPaymentMethod() == PaymentMethod.CASH) {
            // Only cash reaches a drawer; a card or wallet payment is credited to its payment
            // account in book instead. The amount is negative and in the invoice currency.
            shifts.recordCash(
                    shifts.requireDrawer(user.id()),
                    invoice.getCurrency(),
                    paid.negate(),
                    CashMovementType.PURCHASE_PAYMENT,
                    "PURCHASE",
                    invoice.getId());
        }

        // Booking uses the totalBase stamped above, read back from the invoice.
        book(invoice, supplier.name(), rate);

        // The note records a deliberate second receipt, naming the earlier postings, only when
        // receiveAgain let a duplicate through.
        audit.record("PURCHASE_POSTED", "PurchaseInvoice", invoice.getId(), invoice.getNumber()
                + " total " + invoice.getTotal().toPlainString() + " " + invoice.getCurrency()
                + ", paid " + paid.toPlainString()
                + (received.isEmpty() ? "" : ", received again although invoice "
                        + invoice.getSupplierInvoiceNumber() + " was received as " + numbersOf(received)));
        // The event carries both the foreign total and the base total, plus the amount paid on
        // delivery.
        events.publishEvent(new PurchaseInvoicePosted(
                invoice.getId(), invoice.getNumber(), invoice.getSupplierId(),
                invoice.getSupplierInvoiceNumber(), invoice.getInvoiceDate(),
                invoice.getCurrency(), invoice.getTotal(), totalBase, paid, now));

        return toResponse(invoice);
    }

    // -------------------------------------------------------------- correct

    /**
     * Replace a posted invoice, only while its stock has not moved since it
     * was received. The old version is reversed whole and the replacement
     * received whole under the same number.
     */
    public PurchaseInvoiceResponse correct(UUID id, PurchaseInvoiceRequest request, boolean receiveAgain) {
        // Loaded with lockById rather than findById, unlike post.
        PurchaseInvoice invoice = invoices.lockById(id)
                .orElseThrow(() -> new NotFoundException("Purchase invoice", id));
        // Drafts are changed through updateDraft, so only posted invoices are corrected here.
        if (invoice.isDraft()) {
            throw BusinessException.conflict("NOT_RECEIVED", "A draft is changed as it is, not corrected");
        }

        // hold the purchase numbering before the stock is touched
        numbers.hold(DocumentType.PURCHASE);

        // Batch ids are taken from the old lines now, because apply clears the lines and these ids
        // are still needed for the movement check and takeBack.
        List<UUID> batchIds = invoice.getLines().stream().map(PurchaseInvoiceLine::getBatchId).toList();
        // A single moved batch refuses the whole correction; the message names each affected
        // product once.
        Set<UUID> moved = inventory.movedSinceReceipt(batchIds);
        if (!moved.isEmpty()) {
            throw BusinessException.conflict("INVOICE_STOCK_MOVED",
                    invoice.getLines().stream()
                            .filter(line -> moved.contains(line.getBatchId()))
                            .map(PurchaseInvoiceLine::getProductName)
                            .distinct()
                            .collect(Collectors.joining(", "))
                            + " moved since " + invoice.getNumber()
                            + " was received (sold, returned, counted or corrected)");
        }

        // Old total, currency, line count, supplier, number key and payment are captured before
        // apply overwrites them.
        String before = invoice.getTotal().toPlainString() + " " + invoice.getCurrency()
                + ", " + invoice.getLines().size() + " line(s)";
        UUID supplierBefore = invoice.getSupplierId();
        // Kept as a key, so rewriting "INV-002" as "INV 002" is not treated as a change of number.
        String numberBefore = invoiceKey(invoice.getSupplierInvoiceNumber());
        String currencyBefore = invoice.getCurrency();
        BigDecimal paidBefore = invoice.getPaidAmount();
        PaymentMethod methodBefore = invoice.getPaymentMethod();

        // the old version is reversed whole — first the batches, then the books
        for (UUID batchId : batchIds) {
            // Every old batch is taken back as a purchase correction before anything new is
            // received.
            inventory.takeBack(batchId, MovementType.PURCHASE_CORRECTION, "PURCHASE", invoice.getId());
        }
        // Reverses any journal booked for this invoice, so book can post afresh below.
        ledger.undoIfAny("PURCHASE", invoice.getId(), "Corrected");

        // Rebuilds header and lines from the request with the same checks as a draft, including
        // supplier, currency and overpayment.
        apply(invoice, request);

        // Look for the same supplier invoice elsewhere only when the supplier
        // or the invoice number changed.
        PartiesApi.SupplierInfo supplier = parties.getSupplier(invoice.getSupplierId());
        // The invoice being corrected is still POSTED and would match itself, so it is filtered
        // out of the list.
        if (!invoice.getSupplierId().equals(supplierBefore)
                || !invoiceKey(invoice.getSupplierInvoiceNumber()).equals(numberBefore)) {
            List<PurchaseInvoice> received = sameInvoice(
                    invoice.getSupplierId(), invoice.getSupplierInvoiceNumber()).stream()
                    .filter(other -> !other.getId().equals(invoice.getId()))
                    .toList();
            if (!received.isEmpty() && !receiveAgain) {
                throw BusinessException.conflict("INVOICE_ALREADY_RECEIVED", "Invoice "
                        + invoice.getSupplierInvoiceNumber() + " from " + supplier.name()
                        + " was already received as " + numbersOf(received)
                        + ": send it with receiveAgain if it is right");
            }
        }

        // Keep the rate the invoice was received at, unless its currency changed.
        BigDecimal rate = invoice.getCurrency().equals(currencyBefore)
                ? invoice.getExchangeRate()
                : currency.currentRate(invoice.getCurrency());
        // With an unchanged currency the received rate is reused, so an unchanged total gives the
        // same base total as before; a new currency takes today's rate.
        BigDecimal totalBase = Amounts.round(invoice.getTotal().multiply(rate), currency.baseDecimals());
        // The replacement lines become new batches, and each line gets its new batch id.
        receiveLines(invoice, rate);

        Instant now = clock.instant();
        UUID userId = currentUser.get().id();
        // Unlike post, no new number is drawn; the invoice keeps its number and gets a correction
        // time and user.
        invoice.correct(rate, totalBase, now, userId);

        // redo the payment when the amount changed, or when a payment changed method or currency
        if (paidBefore.compareTo(invoice.getPaidAmount()) != 0
                || paidBefore.signum() > 0
                        && (methodBefore != invoice.getPaymentMethod() || !currencyBefore.equals(invoice.getCurrency()))) {
            // For example 50 paid in cash changed to 50 by card: the amount is equal but a
            // positive payment changed method, so the cash is reversed and, the new method not
            // being cash, no new drawer payment follows. Nothing paid before or after means no
            // repay.
            repay(invoice, userId);
        }

        // The ledger entry is posted fresh after undoIfAny removed the old one, using the kept or
        // new rate.
        book(invoice, supplier.name(), rate);

        // The note sets old total, currency and line count beside the new ones.
        audit.record("PURCHASE_CORRECTED", "PurchaseInvoice", invoice.getId(), invoice.getNumber()
                + " was " + before
                + "; now " + invoice.getTotal().toPlainString() + " " + invoice.getCurrency()
                + ", " + invoice.getLines().size() + " line(s)");
        // Unlike the posted event, the paid amount here is the corrected one.
        events.publishEvent(new PurchaseInvoiceCorrected(
                invoice.getId(), invoice.getNumber(), invoice.getSupplierId(),
                invoice.getSupplierInvoiceNumber(), invoice.getInvoiceDate(),
                invoice.getCurrency(), invoice.getTotal(), totalBase,
                invoice.getPaidAmount(), now));

        // Reported correctable because the batches were received just now and have not moved.
        return toResponse(invoice, true);
    }

    // ----------------------------------------------------------------- read

    @Transactional(readOnly = true)
    public PurchaseInvoiceResponse get(UUID id) {
        PurchaseInvoice invoice = invoices.findById(id)
                .orElseThrow(() -> new NotFoundException("Purchase invoice", id));
        // Null for drafts, since they have no batches; for posted invoices true only when no
        // line's batch has moved since receipt.
        Boolean correctable = invoice.isDraft()
                ? null
                : inventory.movedSinceReceipt(
                                invoice.getLines().stream().map(PurchaseInvoiceLine::getBatchId).toList())
                        .isEmpty();
        return toResponse(invoice, correctable);
    }

    /** Every posted invoice already received for this supplier's invoice number. */
    @Transactional(readOnly = true)
    public List<PurchaseInvoiceResponse> received(UUID supplierId, String supplierInvoiceNumber) {
        // Same matching as the duplicate check: letters and digits only, oldest posting first,
        // empty when the number has no letters or digits.
        return sameInvoice(supplierId, supplierInvoiceNumber).stream()
                .map(this::toResponse)
                .toList();
    }

    /** The invoices dated within a range, newest first. */
    @Transactional(readOnly = true)
    public PageResult<PurchaseInvoiceResponse> list(PurchaseInvoice.Status status, DateRange range, int page, int size) {
        // Newest invoice date first, with creation time breaking ties between invoices of one day.
        Pageable pageable = Paging.of(page, size,
                Sort.by(Sort.Direction.DESC,
                        "invoiceDate", "createdAt"));
        // A null status lists drafts and posted invoices alike.
        Page<PurchaseInvoice> result = status == null
                ? invoices.findByInvoiceDateBetween(range.from(), range.to(), pageable)
                : invoices.findByStatusAndInvoiceDateBetween(status, range.from(), range.to(), pageable);
        // Each invoice is mapped with a null correctable flag and one supplier lookup.
        return PageResult.of(result, this::toResponse);
    }

    // ------------------------------------------------------------- internal

    private void apply(PurchaseInvoice invoice, PurchaseInvoiceRequest request) {
        // Checked on every create, update and correct, so an inactive supplier blocks each of
        // them.
        PartiesApi.SupplierInfo supplier = parties.getSupplier(request.supplierId());
        if (!supplier.active()) {
            throw new BusinessException("SUPPLIER_INACTIVE", "The supplier " + supplier.name() + " is not active");
        }
        // Without a currency the invoice is in the base currency.
        String code = request.currency() == null || request.currency().isBlank()
                ? currency.baseCurrency() : TextNormalizer.upper(request.currency());
        // The check runs on the upper-cased code, so "usd" and "USD" resolve alike.
        if (!currency.isActive(code)) {
            throw new BusinessException("CURRENCY_INACTIVE", "Unknown or inactive currency: " + code);
        }
        // The currency's own decimals set the scale of every line total.
        int scale = currency.decimals(code);

        // A missing paid amount is zero; any positive amount must say how it was paid.
        BigDecimal paid = request.paidAmount() == null ? BigDecimal.ZERO : request.paidAmount();
        if (paid.signum() > 0 && request.paymentMethod() == null) {
            throw new BusinessException("PAYMENT_METHOD_REQUIRED",
                    "Say how the paid amount was paid (cash, card, wallet)");
        }

        // The payment method is stored only when something was paid, so a zero payment leaves no
        // method behind; a missing date becomes today per the clock.
        invoice.updateHeader(request.supplierId(), TextNormalizer.blankToNull(request.supplierInvoiceNumber()),
                request.invoiceDate() == null ? LocalDate.now(clock) : request.invoiceDate(),
                code, paid, paid.signum() > 0 ? request.paymentMethod() : null,
                TextNormalizer.blankToNull(request.note()));
        // Lines are always rebuilt from the request; no old line survives an update or correction.
        invoice.clearLines();

        BigDecimal total = BigDecimal.ZERO;
        // With no lines the total stays zero, and any positive paid amount then fails the overpaid
        // check below.
        for (PurchaseLineRequest line : request.lines()) {
            ProductInfo product = catalog.getProduct(line.productId());
            UnitInfo unit = product.unit(line.unitId());

            BigDecimal percent = line.discountPercent() == null ? BigDecimal.ZERO : line.discountPercent();
            // Price and discount apply to the paid quantity only; bonus quantity adds no cost to
            // the line total.
            BigDecimal lineTotal = PurchaseCostCalculator.lineTotal(line.quantity(), line.unitPrice(), percent, scale);

            BigDecimal bonus = line.bonusQuantity() == null ? BigDecimal.ZERO : line.bonusQuantity();
            // Zero is allowed; only negative bonus quantities are refused.
            if (bonus.signum() < 0) {
                throw new BusinessException("INVALID_QUANTITY", "Bonus quantity must not be negative");
            }
            // called to check the quantities against the unit; the results are not kept
            product.baseQuantity(unit, line.quantity().add(bonus));
            // The bonus alone is converted too, so it is checked on its own as well as in the sum.
            if (bonus.signum() > 0) {
                product.baseQuantity(unit, bonus);
            }

            // Product name, unit name and unit factor are copied onto the line as they are now.
            invoice.addLine(product.id(), product.displayName(), unit.id(), unit.name(), unit.factor(),
                    line.quantity(), bonus, line.unitPrice(), percent, lineTotal,
                    TextNormalizer.blankToNull(line.batchNumber()), line.expiryDate(),
                    product.serialTracking().normalize(line.serialNumber()));
            total = total.add(lineTotal);
        }
        // The total is the plain sum of the rounded line totals.
        invoice.setTotal(total);

        // Paying exactly the total is allowed; only paying more is refused.
        if (paid.compareTo(total) > 0) {
            throw new BusinessException("OVERPAID", "The paid amount is more than the invoice total");
        }
    }

    private void receiveLines(PurchaseInvoice invoice, BigDecimal rate) {
        for (PurchaseInvoiceLine line : invoice.getLines()) {
            // Turns paid and bonus quantity, unit factor, line total and rate into a base quantity
            // and a base unit cost.
            PurchaseCostCalculator.LineCost cost = PurchaseCostCalculator.cost(
                    line.getQuantity(), line.getBonusQuantity(), line.getUnitFactor(),
                    line.getLineTotal(), rate);
            // Each line becomes its own stock batch tied to this invoice and supplier, carrying
            // its batch number, expiry and serial.
            UUID batchId = inventory.receive(new InventoryApi.StockReceipt(
                    line.getProductId(), cost.baseQuantity(), cost.unitCostBase(),
                    line.getBatchNumber(), line.getExpiryDate(),
                    MovementType.PURCHASE_RECEIPT, "PURCHASE", invoice.getId(),
                    invoice.getSupplierId(), line.getSerialNumber()));
            // The batch id stored here is what correct later checks for movement and takes back.
            line.markReceived(batchId, cost.unitCostBase());
        }
    }

    private void book(PurchaseInvoice invoice, String supplierName, BigDecimal rate) {
        // Example: total 120.50 at 1.2345 gives base 148.76; paying 60.25 gives paid base 74.38,
        // so payables get 74.38, the payment account 74.38, and inventory is debited 148.76.
        BigDecimal totalBase = invoice.getTotalBase();
        BigDecimal paid = invoice.getPaidAmount();
        // When everything is paid, the paid base is the total base itself, so
        // no rounding difference is left owing.
        BigDecimal paidBase = paid.compareTo(invoice.getTotal()) == 0
                ? totalBase
                : Amounts.round(paid.multiply(rate), currency.baseDecimals());

        // For an invoice in a foreign currency the debt also carries the
        // amount still owed in that currency.
        String reference = invoice.getSupplierInvoiceNumber() == null
                ? ""
                : " (invoice " + invoice.getSupplierInvoiceNumber() + ")";
        // Null for base-currency invoices, so the debt then carries no foreign amount.
        String debtCurrency = invoice.getCurrency().equals(currency.baseCurrency())
                ? null : invoice.getCurrency();

        // Inventory takes the whole base total; payables take what is unpaid, tied to the
        // supplier, with the unpaid foreign amount such as 120.50 minus 60.25 when foreign.
        var entry = JournalDraft.of(invoice.getInvoiceDate(),
                        "Purchase " + invoice.getNumber() + " from " + supplierName + reference,
                        "PURCHASE", invoice.getId())
                .debit(Accounts.INVENTORY, totalBase)
                .credit(Accounts.PAYABLES, totalBase.subtract(paidBase),
                        PartyType.SUPPLIER, invoice.getSupplierId(),
                        debtCurrency,
                        debtCurrency == null ? null : invoice.getTotal().subtract(paid));
        // No payment line when nothing was paid, so a null payment method is never looked up.
        if (paidBase.signum() > 0) {
            entry.credit(Accounts.forPaymentMethod(invoice.getPaymentMethod()), paidBase);
        }
        // Credits total the inventory debit, since payables get totalBase less paidBase.
        ledger.post(entry);
    }

    /**
     * Reverse the cash paid before and pay the current cash amount again, from
     * the drawer that paid last or else the user's drawer. A payment whose
     * drawer is closed cannot be reversed.
     */
    private void repay(PurchaseInvoice invoice, UUID userId) {
        // Every cash movement recorded for this invoice is reversed in its own drawer and
        // currency, each checked for an open drawer first.
        List<ShiftApi.CashMoved> paidBefore = shifts.cashOf("PURCHASE", invoice.getId());
        for (ShiftApi.CashMoved cash : paidBefore) {
            if (!shifts.isOpen(cash.shiftId())) {
                throw BusinessException.conflict("DRAWER_CLOSED", "The drawer that paid " + invoice.getNumber()
                        + " on delivery was counted and closed, so what was paid can't be changed here");
            }
            shifts.recordCash(cash.shiftId(), cash.currency(), cash.amount().negate(),
                    CashMovementType.PURCHASE_PAYMENT, "PURCHASE", invoice.getId());
        }
        BigDecimal paid = invoice.getPaidAmount();
        if (paid.signum() > 0 && invoice.getPaymentMethod() == PaymentMethod.CASH) {
            // The new cash payment goes to the drawer of the last recorded movement, or the user's
            // drawer when none was recorded.
            UUID drawer = paidBefore.isEmpty() ? shifts.requireDrawer(userId) : paidBefore.getLast().shiftId();
            shifts.recordCash(drawer, invoice.getCurrency(), paid.negate(),
                    CashMovementType.PURCHASE_PAYMENT, "PURCHASE", invoice.getId());
        }
    }

    /**
     * Posted invoices of one supplier with the same invoice number, oldest
     * posting first. Numbers are compared by letters and digits only, so
     * "INV-002" and "INV 002" are one.
     */
    private List<PurchaseInvoice> sameInvoice(UUID supplierId, String supplierInvoiceNumber) {
        // Both sides are reduced to letters and digits, so separators and spaces never decide a
        // match.
        String key = invoiceKey(supplierInvoiceNumber);
        if (key.isEmpty()) {
            // no number, nothing to compare
            return List.of();
        }
        // Only posted invoices with a number are fetched by the query, oldest posting first; key
        // matching is done here in memory.
        return invoices.findBySupplierIdAndStatusAndSupplierInvoiceNumberNotNullOrderByPostedAt(
                        supplierId, PurchaseInvoice.Status.POSTED)
                .stream()
                .filter(invoice -> key.equals(invoiceKey(invoice.getSupplierInvoiceNumber())))
                .toList();
    }

    private static String invoiceKey(String supplierInvoiceNumber) {
        // Normalizes the text, then keeps only letters and digits; "INV-002" and "INV 002" both
        // give "INV002".
        return TextNormalizer.normalize(supplierInvoiceNumber).codePoints()
                .filter(Character::isLetterOrDigit)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
                .toString();
    }

    private static String numbersOf(List<PurchaseInvoice> received) {
        // Each earlier posting is shown as its number and invoice date, joined by commas.
        return received.stream()
                .map(invoice -> invoice.getNumber() + " on " + invoice.getInvoiceDate())
                .collect(Collectors.joining(", "));
    }

    private PurchaseInvoice findDraft(UUID id) {
        PurchaseInvoice invoice = invoices.findById(id)
                .orElseThrow(() -> new NotFoundException("Purchase invoice", id));
        // Posted invoices cannot be updated or deleted here, so this refusal covers updateDraft
        // and deleteDraft.
        if (!invoice.isDraft()) {
            throw BusinessException.conflict("ALREADY_POSTED", "A posted invoice cannot be changed; use a supplier return");
        }
        return invoice;
    }

    private PurchaseInvoiceResponse toResponse(PurchaseInvoice invoice) {
        // A null correctable flag means the flag was not worked out for this response.
        return toResponse(invoice, null);
    }

    private PurchaseInvoiceResponse toResponse(PurchaseInvoice invoice, Boolean correctable) {
        // The supplier name is looked up on each call rather than stored on the invoice.
        String supplierName = parties.getSupplier(invoice.getSupplierId()).name();
        return new PurchaseInvoiceResponse(invoice.getId(), invoice.getNumber(),
                invoice.getStatus().name(), invoice.getSupplierId(), supplierName,
                invoice.getSupplierInvoiceNumber(), invoice.getInvoiceDate(), invoice.getCurrency(),
                invoice.getExchangeRate(), invoice.getTotal(), invoice.getTotalBase(),
                invoice.getPaidAmount(), invoice.getPaymentMethod(), invoice.getNote(),
                invoice.getPostedAt(), invoice.getCorrectedAt(), correctable,
                invoice.getLines().stream()
                        .map(l -> new PurchaseLineResponse(l.getId(), l.getLineNo(), l.getProductId(),
                                l.getProductName(), l.getUnitId(), l.getUnitName(), l.getQuantity(),
                                l.getBonusQuantity(), l.getUnitPrice(), l.getDiscountPercent(),
                                l.getLineTotal(), l.getBatchNumber(), l.getExpiryDate(),
                                l.getBatchId(), l.getUnitCostBase(), l.getSerialNumber()))
                        .toList());
    }
}

package com.bramefen.sales.internal;

import com.bramefen.appointments.AppointmentApi;
import com.bramefen.audit.AuditTrail;
import com.bramefen.catalog.CatalogApi;
import com.bramefen.catalog.ProductInfo;
import com.bramefen.catalog.SerialTracking;
import com.bramefen.catalog.UnitInfo;
import com.bramefen.catalog.Warranty;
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
import com.bramefen.common.Role;
import com.bramefen.common.TextNormalizer;
import com.bramefen.currency.CurrencyApi;
import com.bramefen.identity.IdentityApi;
import com.bramefen.inventory.InventoryApi;
import com.bramefen.inventory.MovementType;
import com.bramefen.ledger.Accounts;
import com.bramefen.ledger.JournalDraft;
import com.bramefen.ledger.LedgerApi;
import com.bramefen.ledger.PartyType;
import com.bramefen.parties.PartiesApi;
import com.bramefen.repairs.RepairApi;
import com.bramefen.sales.SaleCompleted;
import com.bramefen.settings.BusinessKind;
import com.bramefen.settings.SettingsApi;
import com.bramefen.settings.ShopSettingsView;
import com.bramefen.shifts.CashMovementType;
import com.bramefen.shifts.ShiftApi;
import com.bramefen.team.TeamApi;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Stream;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Records sales and answers questions about past ones.
 */
@Service
@Transactional
public class SaleService {

    /** Appended to offline refusals: a price put right within this many minutes is not taken as in force. */
    private static final String NOT_A_CORRECTION = " (one put right within "
            + PriceMoments.CORRECTION.toMinutes() + " minutes doesn't count)";

    private final SaleRepository sales;
    private final DiscardedOfflineSaleRepository discarded;
    private final SaleRequestLock requestLock;
    private final CatalogApi catalog;
    private final InventoryApi inventory;
    private final CurrencyApi currency;
    private final PartiesApi parties;
    private final LedgerApi ledger;
    private final ShiftApi shifts;
    private final SettingsApi settings;
    private final IdentityApi identity;
    private final DocumentNumbers numbers;
    private final CurrentUserProvider currentUser;
    private final AuditTrail audit;
    private final ApplicationEventPublisher events;
    private final Clock clock;
    private final RepairApi repairs;
    private final TeamApi team;
    private final AppointmentApi appointments;

    public SaleService(SaleRepository sales, DiscardedOfflineSaleRepository discarded,
            SaleRequestLock requestLock, CatalogApi catalog,
            InventoryApi inventory, CurrencyApi currency, PartiesApi parties, LedgerApi ledger,
            ShiftApi shifts, SettingsApi settings, IdentityApi identity,
            DocumentNumbers numbers, CurrentUserProvider currentUser, AuditTrail audit,
            ApplicationEventPublisher events, Clock clock, RepairApi repairs,
            TeamApi team, AppointmentApi appointments) {
        this.sales = sales;
        this.discarded = discarded;
        this.requestLock = requestLock;
        this.catalog = catalog;
        this.inventory = inventory;
        this.currency = currency;
        this.parties = parties;
        this.ledger = ledger;
        this.shifts = shifts;
        this.settings = settings;
        this.identity = identity;
        this.numbers = numbers;
        this.currentUser = currentUser;
        this.audit = audit;
        this.events = events;
        this.clock = clock;
        this.repairs = repairs;
        this.team = team;
        this.appointments = appointments;
    }

    /**
     * A line priced in base currency, kept together with what recording it
     * needs after the lookups it took to price the line.
     */
    private record PricedLine(ProductInfo product, UnitInfo unit, BigDecimal quantity,
            long baseQuantity, BigDecimal unitPrice, BigDecimal discountPercent,
            SaleCalculator.LineAmounts amounts, String serialNumber, LocalDate tillWarranty,
            TeamApi.MemberInfo member) {
    }

    /** Who a sale is recorded for: the cashier, and the name that goes on the sale. */
    private record Seller(UUID id, String username, Role role) {
    }

    public SaleDtos.SaleResponse checkout(SaleDtos.CheckoutRequest request) {
        CurrentUser cashier = currentUser.get();
        // The request id is checked before the shift is looked up, so a retry whose shift has
        // closed since still gets back the sale it already recorded instead of a closed-shift
        // refusal.
        Optional<Sale> recorded = recordedBefore(request.clientRequestId(), cashier.id());
        if (recorded.isPresent()) {
            return toResponse(recorded.get());
        }
        UUID shiftId = drawerOf(request, cashier.id());
        return toResponse(record(request, shiftId,
                new Seller(cashier.id(), cashier.username(), cashier.role()), null));
    }

    /**
     * The cashier's open shift; an offline sale that names its shift goes
     * only into that one, while it is still open.
     */
    private UUID drawerOf(SaleDtos.CheckoutRequest request, UUID cashierId) {
        // Only an offline sale can name a shift; an online one goes into whatever shift the
        // cashier has open.
        UUID named = request.offline() == null ? null : request.offline().shiftId();
        if (named == null) {
            return shifts.requireOpenShift(cashierId);
        }
        // The named shift must be the one open now; a shift closed since, or a newer one opened
        // since, refuses the sale.
        return shifts.findOpenShift(cashierId).filter(named::equals)
                .orElseThrow(() -> BusinessException.conflict("CASHIER_SHIFT_CLOSED",
                        "The shift that took this sale's money is closed, so the sale can't go into it"));
    }

    /**
     * Records an offline sale sent by the current user for a cashier who can
     * no longer log in. The sale goes into that cashier's shift that took its
     * money, and only while that shift is still open.
     */
    public SaleDtos.SaleResponse checkoutFor(SaleDtos.CheckoutForCashierRequest request) {
        CurrentUser sender = currentUser.get();
        SaleDtos.CheckoutRequest checkout = request.sale();
        // Without a request id, recordedBefore finds nothing, so a resent sale would be recorded
        // twice; it is required here for that reason.
        if (checkout.clientRequestId() == null) {
            throw BusinessException.badRequest("CLIENT_REQUEST_ID_REQUIRED",
                    "A sale sent for someone else needs the id its device gave it");
        }
        // Looked up under the cashier the sale is for, not the sender, so a sale the cashier
        // already sent themselves is answered rather than refused as another cashier's.
        Optional<Sale> recorded = recordedBefore(checkout.clientRequestId(), request.cashierId());
        if (recorded.isPresent()) {
            return toResponse(recorded.get());
        }
        IdentityApi.Account cashier = identity.findAccount(request.cashierId())
                .orElseThrow(() -> BusinessException.conflict("CASHIER_UNKNOWN",
                        "This server has no account the sale was made with, so it can't record it"));
        // Only a switched-off account is accepted: an active cashier sends their own sales.
        if (cashier.active()) {
            throw BusinessException.conflict("CASHIER_CAN_LOG_IN", cashier.username()
                    + " can still log in, so their sales are sent with their own login");
        }
        // Null when no shift of this cashier took the sale's money; the filter below then never
        // matches, so the sale is refused.
        UUID drawer = shifts.shiftOfOfflineSale(cashier.id(), request.shiftId(), request.soldAt())
                .orElse(null);
        UUID shiftId = shifts.findOpenShift(cashier.id()).filter(open -> open.equals(drawer))
                .orElseThrow(() -> BusinessException.conflict("CASHIER_SHIFT_CLOSED",
                        "The shift of " + cashier.username()
                                + " that took this sale's money is closed, so the sale can't go into it"));
        Sale sale = record(checkout, shiftId,
                new Seller(cashier.id(), cashier.username(), cashier.role()), sender);
        audit.record("OFFLINE_SALE_SENT_FOR_CASHIER", "Sale", sale.getId(),
                "Offline sale " + sale.getNumber() + " of " + cashier.username()
                        + " (switched off), sold " + request.soldAt() + ", "
                        + sale.getTotal().toPlainString() + " " + sale.getCurrency()
                        + ", sent by " + sender.username());
        return toResponse(sale);
    }

    /**
     * The sale this request id already recorded, if any, so a retried request
     * is answered rather than recorded again. The request lock is held first,
     * so two attempts with one id are not both recorded.
     */
    private Optional<Sale> recordedBefore(UUID requestId, UUID cashierId) {
        if (requestId == null) {
            return Optional.empty();
        }
        // The lock is taken before the lookup, so a second attempt with the same id waits and then
        // finds the first one's sale.
        requestLock.hold(requestId);
        Optional<Sale> recorded = sales.findByClientRequestId(requestId);
        // A request id reused by another cashier is refused, never answered with someone else's
        // sale.
        if (recorded.isPresent() && !recorded.get().getCashierId().equals(cashierId)) {
            throw BusinessException.conflict("DUPLICATE_REQUEST",
                    "Another cashier already used this request id for a sale");
        }
        // A discarded sale stays refused on every resend; it is checked only when nothing was
        // recorded under the id.
        if (recorded.isEmpty() && discarded.existsByClientRequestId(requestId)) {
            throw BusinessException.conflict("SALE_DISCARDED",
                    "A pharmacist or the owner discarded this sale, so it is not recorded");
        }
        return recorded;
    }

    /**
     * Records a sale into a shift the caller already resolved.
     */
    private Sale record(SaleDtos.CheckoutRequest request, UUID shiftId, Seller cashier,
            CurrentUser sender) {
        ShopSettingsView policy = settings.current();
        String base = currency.baseCurrency();
        int scale = currency.baseDecimals();
        Instant now = clock.instant();
        // Only a named customer is checked; a sale without one skips this.
        if (request.customerId() != null && !parties.getCustomer(request.customerId()).active()) {
            throw new BusinessException("CUSTOMER_INACTIVE", "The selected customer is not active");
        }
        // The prices an offline till sold at, and the prices a till was shown,
        // when the request carries them.
        TillPrices till = TillPrices.of(request, base);
        Map<String, BigDecimal> shown = TillPrices.shown(request, base);
        List<String> changed = new ArrayList<>();
        // For an offline sale, the window since the shift opened in which the
        // till's prices must have been in force.
        Instant opened = till == null ? null : shifts.openedAt(shiftId);
        PriceMoments.Window window = opened == null ? null : PriceMoments.window(opened, now);
        Instant historyFrom = window == null ? null : PriceMoments.historyFrom(window);
        List<Claim> claims = new ArrayList<>();
        Map<UUID, List<CatalogApi.UnitPrice>> unitHistories = new HashMap<>();
        List<String> tillDifferences = new ArrayList<>();
        List<PricedLine> priced = new ArrayList<>();
        boolean controlled = false;
        BigDecimal subtotal = BigDecimal.ZERO;
        BigDecimal discountTotal = BigDecimal.ZERO;
        BigDecimal total = BigDecimal.ZERO;
        // What the same sale would come to at the server's current prices;
        // null once a rate is missing.
        BigDecimal totalAtServerPrices = BigDecimal.ZERO;
        for (SaleDtos.CheckoutLine line : request.lines()) {
            ProductInfo product = productOf(line);
            // An offline sale may still carry a product retired since.
            if (!product.active() && till == null) {
                throw new BusinessException("PRODUCT_INACTIVE",
                        product.displayName() + " is no longer sold");
            }
            // An inactive member is accepted for an offline sale or one sent for another cashier,
            // since the till may have sold before they were switched off.
            TeamApi.MemberInfo member = memberOf(line, till != null || sender != null);
            UnitInfo unit = product.unit(line.unitId());
            // The quantity in the product's base unit, used for stock issue and the one-piece rule
            // in serialOf.
            long baseQuantity = product.baseQuantity(unit, line.quantity());
            String serial = serialOf(product, line, baseQuantity);
            BigDecimal percent = line.discountPercent() == null ? BigDecimal.ZERO : line.discountPercent();
            // The discount limit is checked per line, against the seller's role, not the sender's.
            SalePolicies.checkDiscount(cashier.role(), percent, policy.maxCashierDiscountPercent());
            // A shown price must be the current one; an offline till's price
            // must have been in force at some moment it could have sold at.
            // The currency is compared too: a price only means something in
            // the currency it was read in.
            BigDecimal unitPrice;
            if (till == null) {
                unitPrice = currency.toBase(unit.sellPrice(), product.priceCurrency()).baseAmount();
                String priceCurrency = shown == null ? null
                        : TextNormalizer.upper(line.priceCurrency());
                // compareTo makes 10.0 and 10.00 equal. Differences are collected, not thrown, so
                // one refusal lists every changed price and rate at once.
                if (shown != null && (unit.sellPrice().compareTo(line.sellPrice()) != 0
                        || !product.priceCurrency().equals(priceCurrency))) {
                    changed.add(product.displayName() + " (" + unit.name() + ") is "
                            + plain(unit.sellPrice()) + " " + product.priceCurrency() + ", not "
                            + plain(line.sellPrice()) + " " + priceCurrency);
                }
            } else {
                String priceCurrency = TextNormalizer.upper(line.priceCurrency());
                // One history per unit, so two lines of the same unit fetch it once.
                List<CatalogApi.UnitPrice> history = unitHistories.computeIfAbsent(
                        unit.id(), id -> catalog.pricesSince(id, historyFrom));
                // An entry counts as in force only when both the amount and the currency match
                // what the till sold at.
                claims.add(new Claim(history.stream()
                        .map(price -> new PriceMoments.Entry(price.from(), price.sellPrice()
                                .compareTo(line.sellPrice()) == 0
                                && price.currency().equals(priceCurrency), price.clockBehind()))
                        .toList(),
                        since -> "The till sold " + product.displayName() + " (" + unit.name()
                                + ") at " + plain(line.sellPrice()) + " " + priceCurrency
                                + ", a price the shop didn't have at any time since " + since
                                + NOT_A_CORRECTION));
                // Differences from the server's current price go to the audit.
                if (unit.sellPrice().compareTo(line.sellPrice()) != 0
                        || !product.priceCurrency().equals(priceCurrency)) {
                    tillDifferences.add(product.displayName() + " (" + unit.name() + ") "
                            + plain(line.sellPrice()) + " " + priceCurrency + " (server "
                            + plain(unit.sellPrice()) + " " + product.priceCurrency() + ")");
                }
                // The till's own rate converts the price, so the sale comes to what the till
                // charged.
                unitPrice = currency.toBase(line.sellPrice(), priceCurrency,
                        till.rate(priceCurrency, base)).baseAmount();
                totalAtServerPrices = addAtServerPrice(totalAtServerPrices, product, unit,
                        line.quantity(), percent, scale);
            }
            SaleCalculator.LineAmounts amounts = SaleCalculator.line(unitPrice, line.quantity(),
                    percent, scale);
            priced.add(new PricedLine(product, unit, line.quantity(), baseQuantity, unitPrice,
                    percent, amounts, serial,
                    till == null ? null : line.warrantyUntil(), member));
            controlled |= product.controlledSubstance();
            subtotal = subtotal.add(amounts.gross());
            discountTotal = discountTotal.add(amounts.discount());
            total = total.add(amounts.total());
        }
        // The rates the till was shown must be the server's too; otherwise
        // the sale is refused and nothing is written.
        if (shown != null) {
            shown.forEach((currencyCode, rate) -> {
                Optional<BigDecimal> serverRate = currency.isActive(currencyCode)
                        ? currency.toBaseIfRated(BigDecimal.ONE, currencyCode).map(CurrencyApi.Conversion::rate)
                        : Optional.empty();
                // A currency that is inactive or has no rate counts as changed.
                if (serverRate.map(known -> known.compareTo(rate) != 0).orElse(true)) {
                    changed.add("1 " + currencyCode + " is "
                            + serverRate.map(SaleService::plain).orElse("without a rate") + ", not " + plain(rate));
                }
            });
            if (!changed.isEmpty()) {
                throw BusinessException.conflict("PRICES_CHANGED", limit(
                        "The prices changed since this till took them, so nothing was recorded: "
                                + String.join("; ", changed), 1000));
            }
        }
        // A prescription is demanded only when a line is a controlled substance and the shop is a
        // pharmacy.
        SalePolicies.checkPrescription(controlled && policy.businessKind() == BusinessKind.PHARMACY,
                request.prescriptionNumber(), request.doctorName(), request.patientName());
        // For an offline sale, a moment at which the till's prices, rates and
        // VAT were all in force.
        Instant pricedAt = null;
        if (till != null) {
            till.rates().forEach((currencyCode, rate) -> claims.add(new Claim(currency
                    .ratesSince(currencyCode, historyFrom).stream()
                    .map(known -> new PriceMoments.Entry(known.from(),
                            known.rate().compareTo(rate) == 0, known.clockBehind())).toList(),
                    since -> "The till used 1 " + currencyCode + " = " + plain(rate) + " " + base
                            + ", a rate the shop didn't have at any time since " + since
                            + NOT_A_CORRECTION)));
            claims.add(new Claim(settings.vatSince(historyFrom).stream()
                    .map(known -> new PriceMoments.Entry(known.from(),
                            sameVat(known.percent(), till.vatPercent()), known.clockBehind())).toList(),
                    since -> "The till charged " + vatText(till.vatPercent())
                            + ", which the shop didn't have at any time since " + since
                            + NOT_A_CORRECTION));
            // Throws when some claim was never in force, or never in force together with the
            // others, so a refused sale writes nothing.
            pricedAt = pricedAt(claims, window);
            // VAT and rates that differ from today's only go to the audit; the sale keeps the
            // till's values.
            if (!sameVat(till.vatPercent(), policy.vatPercent())) {
                tillDifferences.add(vatText(till.vatPercent()) + " (server "
                        + vatText(policy.vatPercent()) + ")");
            }
            till.rates().forEach((currencyCode, rate) -> {
                BigDecimal serverRate = currency.currentRate(currencyCode);
                if (serverRate.compareTo(rate) != 0) {
                    tillDifferences.add("1 " + currencyCode + " = " + plain(rate)
                            + " (server " + plain(serverRate) + ")");
                }
            });
        }
        // Each payment is converted to the base currency, at the till's rate
        // for an offline sale; over-tender becomes change.
        List<PaymentCalculator.Tender> tenders = new ArrayList<>();
        // Only active currencies are taken; an offline payment uses the till's rate for its
        // currency.
        for (SaleDtos.CheckoutPayment payment : TillPrices.payments(request)) {
            String code = TillPrices.paymentCurrency(payment, base);
            if (!currency.isActive(code)) {
                throw new BusinessException("CURRENCY_INACTIVE", "Unknown or inactive currency: " + code);
            }
            CurrencyApi.Conversion conversion = till == null
                    ? currency.toBase(payment.amount(), code)
                    : currency.toBase(payment.amount(), code, till.rate(code, base));
            tenders.add(new PaymentCalculator.Tender(payment.method(), code, payment.amount(),
                    conversion.rate(), conversion.baseAmount()));
        }
        // Whatever is not covered by payments can go on account only when the sale has a customer.
        PaymentCalculator.Settlement settlement = PaymentCalculator.settle(total, tenders,
                request.customerId() != null);
        // The amount left on account must fit the customer's credit, checked
        // before anything is written.
        if (settlement.onAccount().signum() > 0) {
            // Checked before any stock, cash or ledger write, so a refusal leaves nothing half
            // done.
            parties.ensureCreditAvailable(request.customerId(), settlement.onAccount());
        }

        // VAT is included in the total; an offline sale uses the till's percent.
        BigDecimal vatPercent = till == null ? policy.vatPercent() : till.vatPercent();
        // VAT is taken out of the total, not added. The split follows the line totals in priced
        // order, so lineVat[i] belongs to line i+1 below.
        BigDecimal vat = VatCalculator.included(total, vatPercent, scale);
        List<BigDecimal> lineVat = VatCalculator.split(vat,
                priced.stream().map(pricedLine -> pricedLine.amounts().total()).toList(), scale);
        Sale sale = new Sale(numbers.next(DocumentType.SALE), shiftId, cashier.id(),
                cashier.username(), request.customerId(), now, base,
                TextNormalizer.blankToNull(request.prescriptionNumber()),
                TextNormalizer.blankToNull(request.doctorName()),
                TextNormalizer.blankToNull(request.patientName()),
                TextNormalizer.blankToNull(request.note()));
        sale.identifyClientRequest(request.clientRequestId());
        if (sender != null) {
            sale.sentBy(sender.id(), sender.username());
        }
        // The till's clock is trusted when it lies within a day before the
        // shift opened (or now, if earlier) and a day after now.
        boolean tillClockRight = till != null
                && !till.soldAt().isBefore((opened.isAfter(now) ? now : opened).minus(Duration.ofDays(1)))
                && !till.soldAt().isAfter(now.plus(Duration.ofDays(1)));
        if (till != null) {
            // An untrusted till time is not stored; the sale keeps only the server's time.
            sale.keptOffline(tillClockRight ? till.soldAt() : null, totalAtServerPrices);
        }
        // Warranties are counted from the till's day when its clock is trusted, otherwise from the
        // server's day.
        LocalDate soldOn = LocalDate.ofInstant(tillClockRight ? till.soldAt() : now, clock.getZone());
        BigDecimal costTotal = BigDecimal.ZERO;
        int lineNo = 0;
        // Lines are numbered from 1 in request order; the VAT split is read with the same index.
        for (PricedLine p : priced) {
            lineNo++;
            SaleLine line = sale.addLine(lineNo, p.product().id(), p.product().displayName(),
                    p.unit().id(), p.unit().name(), p.unit().factor(), p.quantity(), p.baseQuantity(),
                    p.unitPrice(), p.discountPercent(), p.amounts().discount(), p.amounts().total(),
                    p.serialNumber(), warrantyOf(p, soldOn, tillDifferences));
            if (p.member() != null) {
                // The member's share is stored with the line.
                line.doneBy(p.member().id(), p.member().name(),
                        p.member().percentFor(p.product().service()));
            }
            // A service draws no stock; a serialized product is issued as its
            // one piece; anything else is issued first-expiry-first-out.
            BigDecimal lineCost = BigDecimal.ZERO;
            // A service issues nothing and gets zero cost.
            List<InventoryApi.StockAllocation> taken = p.product().service()
                    ? List.of()
                    : p.serialNumber() != null
                    ? List.of(inventory.issueSerial(p.product().id(), p.serialNumber(),
                    MovementType.SALE, "SALE", sale.getId()))
                    : inventory.issueFefo(p.product().id(), line.getBaseQuantity(),
                    MovementType.SALE, "SALE", sale.getId());
            for (InventoryApi.StockAllocation allocation : taken) {
                line.addAllocation(allocation.batchId(), allocation.baseQuantity(), allocation.unitCost());
                lineCost = lineCost.add(Amounts.times(allocation.unitCost(), allocation.baseQuantity()));
            }
            // Each line's cost is rounded before it is added, so costTotal is the sum of the
            // stored line costs.
            line.setCostTotal(Amounts.round(lineCost, scale));
            // This line's share of the sale's VAT.
            line.setVatAmount(lineVat.get(lineNo - 1));
            // This sum is what the ledger posts to cost of goods sold and inventory.
            costTotal = costTotal.add(line.getCostTotal());
        }
        for (PaymentCalculator.Tender tender : tenders) {
            sale.addPayment(tender.method(), tender.currency(), tender.amount(), tender.rate(),
                    tender.baseAmount());
        }
        sale.settle(subtotal, discountTotal, total, costTotal, settlement.paid(),
                settlement.change(), settlement.onAccount());
        if (vatPercent != null) {
            sale.chargeVat(vatPercent, vat);
        }
        // Saved before the repair and appointment are marked, so both point at a stored sale.
        sales.save(sale);
        // The sale pays the repair ticket it names, which is delivered.
        if (request.repairTicketId() != null) {
            sale.paysRepair(repairs.deliver(request.repairTicketId(), sale.getId(), sale.getNumber()));
        }
        // The appointment is marked paid by this sale; offline or sent sales say so.
        if (request.appointmentId() != null) {
            appointments.paidBy(request.appointmentId(), sale.getId(), sale.getNumber(),
                    till != null || sender != null);
        }
        // Cash tendered goes into the shift's drawer in its own currency;
        // change goes out in the base currency.
        for (PaymentCalculator.Tender tender : tenders) {
            if (tender.method() == PaymentMethod.CASH) {
                shifts.recordCash(shiftId, tender.currency(), tender.amount(),
                        CashMovementType.SALE, "SALE", sale.getId());
            }
        }
        if (settlement.change().signum() > 0) {
            // Change is recorded negated, in the base currency, as money leaving the drawer.
            shifts.recordCash(shiftId, base, settlement.change().negate(),
                    CashMovementType.SALE_CHANGE, "SALE", sale.getId());
        }
        // Cash, non-cash and on-account amounts are debited; the on-account
        // part against the customer.
        JournalDraft entry = JournalDraft.of(LocalDate.now(clock), "Sale " + sale.getNumber(),
                        "SALE", sale.getId())
                .debit(Accounts.CASH, settlement.netCash())
                .debit(Accounts.BANK, settlement.nonCash());
        if (settlement.onAccount().signum() > 0) {
            entry.debit(Accounts.RECEIVABLES, settlement.onAccount(), PartyType.CUSTOMER, request.customerId());
        }
        // Revenue is credited net of VAT; VAT goes to its own account.
        entry.credit(Accounts.SALES, total.subtract(vat)).credit(Accounts.VAT_PAYABLE, vat)
                .debit(Accounts.COST_OF_GOODS_SOLD, costTotal).credit(Accounts.INVENTORY, costTotal);
        ledger.post(entry);
        // An offline sale whose prices differ from the server's is recorded in
        // the audit, beside what it would have come to at the server's prices.
        if (till != null && (!tillDifferences.isEmpty()
                || totalAtServerPrices == null
                || totalAtServerPrices.compareTo(total) != 0)) {
            audit.record("OFFLINE_SALE_AT_TILL_PRICES", "Sale", sale.getId(), limit(
                    "Offline sale " + sale.getNumber() + " of " + cashier.username()
                            + ", sold " + till.soldAt()
                            + " by the till's clock" + (tillClockRight ? "" : " (more than a day off)")
                            + ", recorded at its prices, in force at "
                            + pricedAt + ": " + plain(total) + " " + base + "; at the server's: "
                            + (totalAtServerPrices == null
                            ? "unknown (no rate)"
                            : plain(totalAtServerPrices) + " " + base)
                            + ". " + String.join("; ", tillDifferences), 1000));
        }
        // Published once the books are posted.
        events.publishEvent(toEvent(sale));
        return sale;
    }

    /** The sum plus this line at the server's current price; null once a rate is unknown. */
    private BigDecimal addAtServerPrice(BigDecimal sum, ProductInfo product, UnitInfo unit,
            BigDecimal quantity, BigDecimal percent, int scale) {
        // Once null, the total stays null for every later line.
        if (sum == null) {
            return null;
        }
        return currency.toBaseIfRated(unit.sellPrice(), product.priceCurrency())
                .map(price -> sum.add(SaleCalculator.line(price.baseAmount(), quantity,
                        percent, scale).total()))
                .orElse(null);
    }

    /**
     * A claim of the till: the history it is checked against, and the refusal
     * to give when it was never in force.
     */
    private record Claim(List<PriceMoments.Entry> history,
                         Function<Instant, String> refusal) {
    }

    /**
     * The warranty end date: the one the till printed when it falls between
     * the sale day and ten years after it, otherwise the server's.
     */
    private static LocalDate warrantyOf(PricedLine line, LocalDate soldOn, List<String> differences) {
        LocalDate server = Warranty.until(soldOn, line.product().warrantyPeriod());
        LocalDate printed = line.tillWarranty();
        // A printed date before the sale day, or more than ten years after it, is ignored in
        // favour of the server's.
        if (printed == null || printed.isBefore(soldOn) || printed.isAfter(soldOn.plusYears(10))) {
            return server;
        }
        // Only a kept printed date that differs is reported; a server date of null shows as
        // "none".
        if (!printed.equals(server)) {
            differences.add(line.product().displayName() + " warranty until " + printed
                    + " (server " + (server == null ? "none" : server) + ")");
        }
        return printed;
    }

    /** A moment at which the sale's claims were all in force, or the refusal why there is none. */
    private static Instant pricedAt(List<Claim> claims, PriceMoments.Window window) {
        List<List<PriceMoments.Span>> spans = new ArrayList<>();
        for (Claim claim : claims) {
            List<PriceMoments.Span> inForce = PriceMoments.spans(claim.history(), window);
            // A claim never in force within the window refuses the sale.
            if (inForce.isEmpty()) {
                throw notConfirmed(claim.refusal().apply(window.since()));
            }
            spans.add(inForce);
        }
        // Each claim may hold at different moments; the sale needs one moment where all of them
        // hold.
        return PriceMoments.together(spans, window)
                .orElseThrow(() -> notConfirmed("The till's prices and rates were never all "
                        + "in force at one moment since " + window.since()));
    }

    private static boolean sameVat(BigDecimal one, BigDecimal other) {
        // Two missing percents are the same; compareTo makes 5 and 5.00 the same.
        return one == null ? other == null
                : other != null && one.compareTo(other) == 0;
    }

    private static String vatText(BigDecimal percent) {
        return percent == null ? "no VAT" : "VAT " + plain(percent) + "%";
    }

    /** The member the line was done by; must be active unless the sale was kept offline. */
    private TeamApi.MemberInfo memberOf(SaleDtos.CheckoutLine line, boolean keptOffline) {
        if (line.teamMemberId() == null) {
            return null;
        }
        TeamApi.MemberInfo member = team.find(line.teamMemberId())
                .orElseThrow(() -> new BusinessException("TEAM_MEMBER_NOT_FOUND",
                        "Team member " + line.teamMemberId() + " is not in the shop's team"));
        if (!member.active() && !keptOffline) {
            throw new BusinessException("TEAM_MEMBER_INACTIVE",
                    member.name() + " is switched off in the team");
        }
        return member;
    }

    /** The product a line names, or a refusal when it has been deleted. */
    private ProductInfo productOf(SaleDtos.CheckoutLine line) {
        try {
            return catalog.getProduct(line.productId());
        } catch (NotFoundException deleted) {
            throw new BusinessException("PRODUCT_NOT_FOUND", "Product " + line.productId()
                    + " is no longer among the shop's products: it was deleted");
        }
    }

    /** A sale that must not be kept on the till's say-so, said in one sentence. */
    private static BusinessException notConfirmed(String message) {
        return BusinessException.conflict("OFFLINE_PRICE_NOT_CONFIRMED", message);
    }

    /**
     * Example: 12.500 prints as "12.5", and 1E+2 as "100".
     */
    private static String plain(BigDecimal amount) {
        return amount.stripTrailingZeros().toPlainString();
    }

    /** Cuts text to the given length, ending it with an ellipsis. */
    private static String limit(String text, int length) {
        // Example: with a length of 1000, a 1200-character text becomes 999 characters and the
        // ellipsis, 1000 in all.
        return text.length() <= length ? text : text.substring(0, length - 1) + "…";
    }

    @Transactional(readOnly = true)
    public SaleDtos.SaleResponse get(UUID id) {
        Sale sale = sales.findById(id).orElseThrow(() -> new NotFoundException("Sale", id));
        checkAccess(sale);
        return toResponse(sale);
    }

    @Transactional(readOnly = true)
    public SaleDtos.SaleResponse getByNumber(String number) {
        // The number is trimmed and upper-cased before the lookup, so " s-12 " finds the sale
        // stored as "S-12".
        Sale sale = sales.findByNumber(number.trim().toUpperCase())
                .orElseThrow(() -> new NotFoundException("Sale", number));
        checkAccess(sale);
        return toResponse(sale);
    }

    /**
     * The sale of a numbered piece. The number is looked for in both its IMEI
     * and its serial form: the number alone doesn't say which one it is.
     */
    @Transactional(readOnly = true)
    public SaleDtos.SaleResponse getBySerialNumber(String serialNumber) {
        // Forms that don't normalize are dropped, and a duplicate form is kept once.
        List<String> numbers = Stream.of(SerialTracking.IMEI.normalize(serialNumber),
                        SerialTracking.SERIAL.normalize(serialNumber))
                .filter(Objects::nonNull).distinct().toList();
        // With no usable form there is no query and the result is not found; otherwise only the
        // first match is taken.
        Sale sale = (numbers.isEmpty() ? List.<Sale>of()
                : sales.findBySerialNumber(numbers, Pageable.ofSize(1))).stream().findFirst()
                .orElseThrow(() -> new NotFoundException("Sale", serialNumber));
        checkAccess(sale);
        return toResponse(sale);
    }

    /**
     * The line's one piece, when the product tracks numbered pieces; such a
     * line sells exactly one.
     */
    private static String serialOf(ProductInfo product, SaleDtos.CheckoutLine line, long baseQuantity) {
        SerialTracking tracking = product.serialTracking();
        if (!tracking.tracked()) {
            return null;
        }
        String serial = tracking.normalize(line.serialNumber());
        if (serial == null) {
            throw new BusinessException("SERIAL_NUMBER_REQUIRED",
                    "Say which " + product.displayName() + " is sold: its " + tracking.name());
        }
        // One line sells exactly one base piece, so each serial number goes on its own line.
        if (baseQuantity != 1) {
            throw new BusinessException("ONE_PIECE_PER_SERIAL",
                    "A numbered piece is sold one at a time: one line per "
                            + tracking.name() + " of " + product.displayName());
        }
        return serial;
    }

    /** Sales in the date range, newest first; a cashier sees only their own. */
    @Transactional(readOnly = true)
    public PageResult<SaleDtos.SaleSummary> list(DateRange range, int page, int size) {
        CurrentUser user = currentUser.get();
        Instant from = range.startInclusive(clock.getZone());
        Instant to = range.endExclusive(clock.getZone());
        Pageable pageable = Paging.of(page, size, Sort.by(Sort.Direction.DESC, "soldAt"));
        // A cashier sees only their own sales; any other role sees everyone's.
        Page<Sale> result = user.role() == Role.CASHIER
                ? sales.findByCashierIdAndSoldAtGreaterThanEqualAndSoldAtLessThan(
                user.id(), from, to, pageable)
                : sales.findBySoldAtGreaterThanEqualAndSoldAtLessThan(from, to, pageable);

        return PageResult.of(result, sale -> new SaleDtos.SaleSummary(sale.getId(),
                sale.getNumber(), sale.getSoldAt(), sale.getCashierUsername(), sale.getCustomerId(),
                sale.getTotal(), sale.getOnAccountAmount(), sale.getLines().size(),
                sale.getSentByUsername(), sale.isKeptOffline(), sale.getOfflineSoldAt(),
                sale.getTotalAtServerPrices()));
    }

    /**
     * The receipt as it prints: the sale with the shop's details from its
     * settings.
     */
    @Transactional(readOnly = true)
    public SaleDtos.ReceiptResponse receipt(UUID id) {
        Sale sale = sales.findById(id).orElseThrow(() -> new NotFoundException("Sale", id));
        checkAccess(sale);
        ShopSettingsView shop = settings.current();
        String customerName = sale.getCustomerId() == null ? null
                : parties.getCustomer(sale.getCustomerId()).name();
        // Example: a total of 12.50 with a factor of 1000 prints as 12500, rounded to whole units.
        BigDecimal legacyTotal = shop.showLegacyCurrencyOnReceipt()
                ? sale.getTotal().multiply(shop.legacyCurrencyFactor()).setScale(0, Amounts.ROUNDING)
                : null;
        List<SaleDtos.ReceiptLine> lines = sale.getLines().stream()
                .map(l -> new SaleDtos.ReceiptLine(l.getProductName(), l.getUnitName(),
                        l.getQuantity(), l.getUnitPrice(), l.getDiscountAmount(), l.getLineTotal(),
                        l.getSerialNumber(), l.getWarrantyUntil(),
                        l.getTeamMemberId(), l.getTeamMemberName()))
                .toList();
        return new SaleDtos.ReceiptResponse(shop.pharmacyName(), shop.address(), shop.phone(),
                shop.taxNumber(), sale.getNumber(), sale.getSoldAt(), sale.getCashierUsername(),
                customerName, lines, sale.getSubtotal(), sale.getDiscountTotal(), sale.getTotal(),
                sale.getCurrency(), payments(sale), sale.getChangeAmount(),
                sale.getOnAccountAmount(), legacyTotal, shop.receiptFooter(),
                sale.getVatPercent(), sale.getVatAmount(), sale.getRepairNumber());
    }

    /** Checks that the current user may see this sale. */
    private void checkAccess(Sale sale) {
        SalePolicies.checkOwnSale(currentUser.get(), sale.getCashierId());
    }

    static SaleDtos.SaleResponse toResponse(Sale sale) {
        List<SaleDtos.LineResponse> lines = sale.getLines().stream()
                .map(l -> new SaleDtos.LineResponse(l.getId(), l.getLineNo(), l.getProductId(),
                        l.getProductName(), l.getUnitId(), l.getUnitName(), l.getQuantity(),
                        l.getUnitPrice(), l.getDiscountPercent(), l.getDiscountAmount(),
                        l.getLineTotal(), l.getReturnedQuantity(),
                        l.getAllocations().stream().map(a ->
                                new SaleDtos.AllocationResponse(a.getBatchId(), a.getBaseQuantity())).toList(),
                        l.getVatAmount(), l.getSerialNumber(), l.getWarrantyUntil(),
                        l.getTeamMemberId(), l.getTeamMemberName()))
                .toList();
        return new SaleDtos.SaleResponse(sale.getId(), sale.getNumber(), sale.getSoldAt(),
                sale.getShiftId(), sale.getCashierId(), sale.getCashierUsername(),
                sale.getCustomerId(), sale.getCurrency(), sale.getSubtotal(), sale.getDiscountTotal(),
                sale.getTotal(), sale.getPaidTotal(), sale.getChangeAmount(),
                sale.getOnAccountAmount(), sale.getPrescriptionNumber(), sale.getDoctorName(),
                sale.getPatientName(), sale.getNote(), lines, payments(sale),
                sale.getSentById(), sale.getSentByUsername(), sale.isKeptOffline(),
                sale.getOfflineSoldAt(), sale.getTotalAtServerPrices(), sale.getVatPercent(),
                sale.getVatAmount(), sale.getRepairNumber());
    }

    private static List<SaleDtos.PaymentResponse> payments(Sale sale) {
        return sale.getPayments().stream()
                .map(p -> new SaleDtos.PaymentResponse(p.getMethod(), p.getCurrency(),
                        p.getAmount(), p.getExchangeRate(), p.getBaseAmount()))
                .toList();
    }

    private static SaleCompleted toEvent(Sale sale) {
        return new SaleCompleted(sale.getId(), sale.getNumber(), sale.getSoldAt(), sale.getCashierId(),
                sale.getCustomerId(), sale.getCurrency(), sale.getSubtotal(), sale.getDiscountTotal(),
                sale.getTotal(), sale.getOnAccountAmount(),
                sale.getLines().stream().map(l -> new SaleCompleted.Line(l.getProductId(),
                        l.getProductName(), l.getUnitName(), l.getQuantity(), l.getUnitPrice(),
                        l.getDiscountAmount(), l.getLineTotal(), l.getVatAmount())).toList(),
                sale.getPayments().stream().map(p -> new SaleCompleted.Payment(p.getMethod(),
                        p.getCurrency(), p.getAmount(), p.getBaseAmount())).toList(),
                sale.getVatPercent(), sale.getVatAmount());
    }
}

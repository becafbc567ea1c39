/*
 * Records the purchase of a used device from a customer and lists past purchases. buy checks the
 * product choice and the seller's ID before anything moves. It then builds a numbered purchase and
 * receives one unit into inventory at the bought price. When the price is positive, it also takes
 * cash from the buyer's open drawer (for cash payments) and posts a journal entry, then writes an
 * audit line. list converts a date range and one free-text term into both an exact number and a
 * like pattern for the repository query.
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
import com.bramefen.common.PaymentMethod;
import com.bramefen.common.TextNormalizer;
import com.bramefen.currency.CurrencyApi;
import com.bramefen.inventory.InventoryApi;
import com.bramefen.inventory.MovementType;
import com.bramefen.ledger.Accounts;
import com.bramefen.ledger.JournalDraft;
import com.bramefen.ledger.LedgerApi;
import com.bramefen.shifts.CashMovementType;
import com.bramefen.shifts.ShiftApi;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Locale;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Buys a used device off a customer: the device arrives as stock of one of the shop's numbered
 * products, it is paid for (cash from the drawer of the one who does the buying, unless another
 * method is given), and the seller is recorded. In the books: inventory {@code 1300} up, the
 * payment method's account down.
 */
@Service
@Transactional
public class UsedPurchaseService {

    private final UsedPurchaseRepository purchases;
    private final CatalogApi catalog;
    private final InventoryApi inventory;
    private final CurrencyApi currency;
    private final LedgerApi ledger;
    private final ShiftApi shifts;
    private final DocumentNumbers numbers;
    private final CurrentUserProvider currentUser;
    private final AuditTrail audit;
    private final Clock clock;

    public UsedPurchaseService(UsedPurchaseRepository purchases, CatalogApi catalog,
                               InventoryApi inventory, CurrencyApi currency, LedgerApi ledger,
                               ShiftApi shifts, DocumentNumbers numbers,
                               CurrentUserProvider currentUser, AuditTrail audit,
                               Clock clock) {
        this.purchases = purchases;
        this.catalog = catalog;
        this.inventory = inventory;
        this.currency = currency;
        this.ledger = ledger;
        this.shifts = shifts;
        this.numbers = numbers;
        this.currentUser = currentUser;
        this.audit = audit;
        this.clock = clock;
    }

    public UsedPurchaseDtos.UsedPurchaseResponse buy(UsedPurchaseDtos.UsedPurchaseRequest request) {
        // Exactly one of productId and newProduct must be given. Comparing the two null checks
        // catches both cases at once: both null gives true == true, and both set gives false ==
        // false, so either throws.
        if ((request.productId() == null) == (request.newProduct() == null)) {
            throw BusinessException.badRequest("USED_PRODUCT_REQUIRED",
                    "Name the product the device is a piece of: one the shop has, or a new one");
        }
        // A new product is created in the catalog first and then fetched like an existing one, so
        // it passes through the same numbered-product check below.
        UUID productId = request.productId() != null
                ? request.productId() : create(request.newProduct());
        ProductInfo product = catalog.getProduct(productId);
        // A used device is bought as that device, by its IMEI: it can only be a numbered product.
        if (!product.serialTracking().tracked()) {
            throw new BusinessException("USED_PRODUCT_NOT_NUMBERED",
                    product.displayName() + " isn't numbered piece by piece: a used device is "
                            + "bought by its IMEI or serial number");
        }

        UsedPurchaseDtos.Seller seller = request.seller();
        // The seller's ID is validated here, before any stock, cash or ledger change is made.
        String idNumber = idNumber(seller.idType(), seller.idNumber());
        PaymentMethod method = request.paymentMethod() == null
                ? PaymentMethod.CASH : request.paymentMethod();
        // The price is rounded once to the base currency's decimals, and that single value is used
        // as the stock cost, the cash amount and both journal lines, so all three agree.
        BigDecimal price = Amounts.round(request.price(), currency.baseDecimals());

        CurrentUser buyer = currentUser.get();
        // A drawer is required only when cash actually leaves it. A zero-price purchase or a
        // non-cash payment is stored with no shift.
        UUID shiftId = (method == PaymentMethod.CASH && price.signum() > 0)
                ? shifts.requireDrawer(buyer.id()) : null;
        Instant now = clock.instant();
        UsedPurchase purchase = new UsedPurchase(
                numbers.next(DocumentType.USED_PURCHASE), now,
                productId, product.displayName(),
                product.serialTracking().normalize(request.serialNumber()), price,
                method, TextNormalizer.blankToNull(request.conditionNote()),
                seller.name().trim(), seller.idType(), idNumber,
                TextNormalizer.blankToNull(seller.phone()),
                shiftId, buyer.id(), buyer.username());

        // It arrives as stock of the product, at the price it was bought for.
        purchase.received(inventory.receive(new InventoryApi.StockReceipt(
                productId, 1L, price, null, null, MovementType.PURCHASE_RECEIPT, "USED_PURCHASE",
                purchase.getId(), null, request.serialNumber())));
        purchases.save(purchase);

        // A zero price still receives the unit into stock, but records no cash movement and no
        // journal entry.
        if (price.signum() > 0) {
            if (shiftId != null) {
                // The amount is negated so the drawer's balance goes down by the price.
                shifts.recordCash(shiftId, currency.baseCurrency(), price.negate(),
                        CashMovementType.USED_PURCHASE, "USED_PURCHASE", purchase.getId());
            }
            // The entry is dated today in the clock's zone. It debits inventory and credits the
            // payment method's account by the same price, so it balances.
            ledger.post(JournalDraft.of(LocalDate.now(clock),
                            "Used device " + purchase.getNumber() + " from " + purchase.getSellerName(),
                            "USED_PURCHASE", purchase.getId())
                    .debit(Accounts.INVENTORY, price)
                    .credit(Accounts.forPaymentMethod(method), price));
        }
        // The audit line carries the ID number in its normalised form, not as typed.
        audit.record("USED_DEVICE_BOUGHT", "UsedPurchase", purchase.getId(),
                purchase.getSerialNumber() + " (" + purchase.getProductName() + ") from "
                        + purchase.getSellerName() + ", " + seller.idType() + " " + idNumber
                        + ", for " + price.toPlainString() + " " + method);
        return UsedPurchaseDtos.UsedPurchaseResponse.of(purchase);
    }

    @Transactional(readOnly = true)
    public UsedPurchaseDtos.UsedPurchaseResponse get(UUID id) {
        // An unknown id raises NotFoundException rather than returning an empty response.
        return UsedPurchaseDtos.UsedPurchaseResponse.of(purchases.findById(id)
                .orElseThrow(() -> new NotFoundException("Used purchase", id)));
    }

    @Transactional(readOnly = true)
    public PageResult<UsedPurchaseDtos.UsedPurchaseResponse> list(DateRange range, String q, int page, int size) {
        // A blank term becomes null for both number and pattern, so the query's ":number is null"
        // test passes and only the date range filters.
        String text = TextNormalizer.blankToNull(q);
        // A serial/IMEI or ID number is entered the way it was written on the slip; searched in
        // the way it was stored.
        String number = text == null ? null
                : TextNormalizer.normalizeDigits(text).replaceAll("[\\s\\-/]", "").toUpperCase(Locale.ROOT);
        String pattern = text == null ? null : TextNormalizer.containsPattern(text);
        // No sort is passed because the query already orders by boughtAt then id, newest first.
        Pageable pageable = Paging.of(page, size, Sort.unsorted());
        // The range becomes instants in the clock's zone: the start is inclusive and the end
        // exclusive, matching the query's >= and <.
        var result = purchases.search(
                range.startInclusive(clock.getZone()), range.endExclusive(clock.getZone()),
                number, pattern, pageable);
        return PageResult.of(result, UsedPurchaseDtos.UsedPurchaseResponse::of);
    }

    private UUID create(UsedPurchaseDtos.NewUsedProduct spec) {
        // The new product's details are copied field by field into the catalog's request, and the
        // id of the created product is returned.
        return catalog.createProduct(new CatalogApi.NewProduct(spec.nameAr(), spec.nameEn(), spec.strength(),
                spec.unitName(), spec.sellPrice(), spec.serialTracking(), spec.warrantyPeriod()));
    }

    /** A seller's ID number with digits normalised and separators dropped; an Emirates ID must be
     *  fifteen digits, starting with 784. */
    static String idNumber(UsedPurchase.SellerIdType type, String raw) {
        // Only whitespace and hyphens are dropped here. For example, "784-1990-1234567-1" becomes
        // "784199012345671".
        String id = TextNormalizer.normalizeDigits(raw).replaceAll("[\\s\\-]", "").toUpperCase(Locale.ROOT);
        // An ID that is empty after stripping is rejected for any type. An Emirates ID must also
        // be 784 followed by twelve digits, fifteen in all.
        if (id.isEmpty() || (type == UsedPurchase.SellerIdType.EMIRATES_ID && !id.matches("784\\d{12}"))) {
            throw new BusinessException("SELLER_ID_INVALID",
                    type == UsedPurchase.SellerIdType.EMIRATES_ID
                            ? "An Emirates ID has fifteen digits, from 784: " + raw
                            : "The seller's ID number is missing");
        }
        // This normalised value is what buy stores on the purchase and writes to the audit line.
        return id;
    }
}

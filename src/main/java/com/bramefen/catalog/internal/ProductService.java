/*
 * Manages the product catalogue: creating, changing, activating and deleting products, looking
 * them up by barcode or text, repricing them in bulk and importing them from CSV. Writes follow
 * one path: a named category is resolved, details() validates the request and fills in defaults,
 * the service and by-weight rules are checked, unit specs are validated, barcode and item code
 * uniqueness is checked, and only then is the product saved and its photo, guide link, audit entry
 * and ProductSaved event written. Updates also keep the values of fields the request leaves out
 * and refuse changes that clash with recorded stock before syncing units by conversion factor. The
 * class-level @Transactional makes every public method run in one transaction unless a method
 * narrows it to read-only.
 */
package com.bramefen.catalog.internal;

import com.bramefen.audit.AuditTrail;
import com.bramefen.catalog.CatalogApi;
import com.bramefen.catalog.DosageForm;
import com.bramefen.catalog.ProductDeleted;
import com.bramefen.catalog.ProductHistory;
import com.bramefen.catalog.ProductInfo;
import com.bramefen.catalog.ProductSaved;
import com.bramefen.catalog.RecordedStock;
import com.bramefen.catalog.SerialTracking;
import com.bramefen.catalog.UnitInfo;
import com.bramefen.catalog.Warranty;
import com.bramefen.catalog.internal.ProductDtos.BarcodeLookupResponse;
import com.bramefen.catalog.internal.ProductDtos.ImportError;
import com.bramefen.catalog.internal.ProductDtos.ImportResult;
import com.bramefen.catalog.internal.ProductDtos.ProductDeletableResponse;
import com.bramefen.catalog.internal.ProductDtos.ProductPhotoResponse;
import com.bramefen.catalog.internal.ProductDtos.ProductRequest;
import com.bramefen.catalog.internal.ProductDtos.ProductResponse;
import com.bramefen.catalog.internal.ProductDtos.RepriceRequest;
import com.bramefen.catalog.internal.ProductDtos.RepriceResult;
import com.bramefen.catalog.internal.ProductDtos.UnitRequest;
import com.bramefen.catalog.internal.ProductDtos.UnitResponse;
import com.bramefen.common.BusinessException;
import com.bramefen.common.NotFoundException;
import com.bramefen.common.PageResult;
import com.bramefen.common.Paging;
import com.bramefen.common.Picture;
import com.bramefen.common.TextNormalizer;
import com.bramefen.currency.CurrencyApi;

import jakarta.persistence.EntityManager;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Maintains the catalogue: products and their units, photos, guide links, repricing and
 * CSV import. {@link #lookupBarcode} is the catalogue screen's counterpart of
 * {@link CatalogApi#findByBarcode}.
 */
@Service
@Transactional
public class ProductService implements CatalogApi {

    /** The most a product's photo may take once decoded, in bytes. */
    static final int MAX_PHOTO_BYTES = 150 * 1024;

    private final ProductRepository products;
    private final ProductPhotoRepository photos;
    private final ProductUnitRepository units;
    private final UnitPriceHistoryRepository priceHistory;
    private final CategoryService categories;
    private final CurrencyApi currency;
    private final AuditTrail audit;
    private final ApplicationEventPublisher events;
    /**
     * Supplies the timestamps of photo rows and of the ProductSaved and ProductDeleted events.
     */
    private final Clock clock;
    /**
     * Used only by importCsv, to flush and clear the persistence context in batches.
     */
    private final EntityManager entityManager;
    private final GuideLinker guideLinker;
    /**
     * Consulted by update and keepSmallestUnit for whether stock exists and how much is on hand,
     * to guard changes that would reinterpret that stock.
     */
    private final RecordedStock recordedStock;
    /**
     * Each injected history is asked in turn by hasHistory; any one answering true blocks
     * deletion.
     */
    private final List<ProductHistory> histories;

    public ProductService(ProductRepository products, ProductPhotoRepository photos,
                          ProductUnitRepository units, UnitPriceHistoryRepository priceHistory,
                          CategoryService categories, CurrencyApi currency, AuditTrail audit,
                          ApplicationEventPublisher events, Clock clock,
                          EntityManager entityManager, GuideLinker guideLinker,
                          RecordedStock recordedStock, List<ProductHistory> histories) {
        this.products = products;
        this.photos = photos;
        this.units = units;
        this.priceHistory = priceHistory;
        this.guideLinker = guideLinker;
        this.recordedStock = recordedStock;
        this.histories = histories;
        this.categories = categories;
        this.currency = currency;
        this.audit = audit;
        this.events = events;
        this.clock = clock;
        this.entityManager = entityManager;
    }

    @Override
    @Transactional(readOnly = true)
    public ProductInfo getProduct(UUID productId) {
        // A missing id surfaces as NotFoundException from find, not as null.
        return toInfo(find(productId));
    }

    @Override
    @Transactional(readOnly = true)
    public List<BarcodeMatch> findByBarcode(String barcode) {
        // Uses the same normalization and active-first ordering as lookupBarcode, so both screens
        // list shared barcodes in the same order.
        return unitsWithBarcode(barcode).stream()
                .map(unit -> {
                    // The ProductInfo is built per matching unit, so a product whose barcode sits
                    // on two units is mapped twice, once for each match.
                    var product = toInfo(unit.getProduct());
                    return new BarcodeMatch(product, product.unit(unit.getId()));
                })
                .toList();
    }

    @Override
    @Transactional(readOnly = true)
    public List<ProductInfo> findAlternatives(UUID productId) {
        Product product = find(productId);
        String ingredient = product.getActiveIngredient();
        // Without an active ingredient there is nothing to compare, so no query runs and the
        // result is empty.
        if (ingredient == null) {
            return List.of();
        }
        // The ingredient is trimmed and lowercased with Locale.ROOT so the text passed to the
        // query doesn't depend on the server's default locale.
        return products.findAlternatives(productId,
                ingredient.trim().toLowerCase(Locale.ROOT)).stream()
                .map(ProductService::toInfo).toList();
    }

    @Override
    @Transactional(readOnly = true)
    public List<UnitPrice> pricesSince(UUID unitId, Instant since) {
        // The price in force at the instant, however long before it took effect.
        List<UnitPrice> hit = new ArrayList<>();
        // Ties on effectiveAt are broken by the highest id, so of two prices set at the same
        // instant the later-saved one counts. For prices set at t1, t3 and t5 and since = t4, this
        // yields t3 and the next query yields t5, giving [t3, t5].
        priceHistory.findFirstByUnitIdAndEffectiveAtLessThanEqualOrderByEffectiveAtDescIdDesc(
                unitId, since).ifPresent(price -> hit.add(toPrice(price)));
        // Everything after it, in the order it was set.
        priceHistory.findByUnitIdAndEffectiveAtGreaterThanOrderByEffectiveAtAscIdAsc(
                unitId, since).forEach(price -> hit.add(toPrice(price)));
        // Empty when the unit has no price at or after the instant and none before it.
        return hit;
    }

    private static UnitPrice toPrice(UnitPriceHistoryEntry price) {
        // Carries the clockBehind flag through unchanged, so callers can tell prices whose
        // timestamp was marked as taken from a lagging clock.
        return new UnitPrice(price.getEffectiveAt(), price.getSellPrice(),
                price.getCurrency(), price.isClockBehind());
    }

    @Override
    public UUID createProduct(NewProduct product) {
        // One unit request built from the new product's unit name and sell price, marked as the
        // default for sale.
        var units = List.of(new UnitRequest(product.unitName(), 1L, null, product.sellPrice(), true));
        // Goes through the full create path, so a product made this way passes the same
        // validation, uniqueness checks, audit and event as one made from the catalogue screen;
        // only the new id is returned.
        return create(new ProductRequest(product.nameAr(), product.nameEn(), null, product.strength(),
                null, null, null, false, false, null, 0L, null, null, units, false, null,
                false, product.serialTracking(), product.warrantyPeriod(), null, null, null,
                null, null, null, null, null, null, null)).id();
    }

    public ProductResponse create(ProductRequest request) {
        // The category is resolved first because details() checks that the category id exists.
        request = withNamedCategory(request);
        ProductDetails details = details(request);
        ensureServiceNotNumbered(details);
        ensureWeighedIsGoods(details);
        List<UnitSpec> specs = specs(request, details.soldByWeight());
        // A null allowSharedBarcodes counts as false, so barcodes are checked for uniqueness
        // unless sharing is asked for explicitly.
        ensureBarcodesFree(specs, null, Boolean.TRUE.equals(request.allowSharedBarcodes()));
        ensureItemCodeFree(details.itemCode(), null);
        // An invalid photo is refused before anything is saved.
        Picture photo = photoOf(request);

        // Units are added in the order the validator returned them.
        Product product = new Product(details);
        for (UnitSpec unit : specs) {
            product.addUnit(unit.name(), unit.factor(), unit.barcode(),
                    unit.sellPrice(), unit.defaultForSale());
        }
        // Saved before the photo and guide link because both are keyed by the product's id.
        products.save(product);
        keepPhoto(product, photo);
        linkGuide(request, product);
        // The audit detail is the Arabic name followed by the prices, for example "Name [Box=12.5]
        // USD".
        audit.record("PRODUCT_CREATED", "Product", product.getId(),
                product.getNameAr() + " " + describePrices(product));
        publishSaved(product);
        return ProductResponse.of(product);
    }

    /**
     * Runs the details, barcode and item code checks of a new product without saving it;
     * a failed check is thrown without marking the transaction for rollback.
     */
    @Transactional(readOnly = true, noRollbackFor = BusinessException.class)
    void check(ProductRequest request) {
        ProductDetails details = details(request);
        ensureBarcodesFree(specs(request, details.soldByWeight()), null,
                Boolean.TRUE.equals(request.allowSharedBarcodes()));
        ensureItemCodeFree(details.itemCode(), null);
    }

    /**
     * Changes the product and its units. Units are matched by conversion factor: those no
     * longer requested are removed, and barcodes that change are cleared first so a barcode
     * can move from one unit to another within a single save. Fields the request leaves out
     * keep their current values. Stock already recorded prevents changing the smallest unit,
     * turning the product into a service, or switching whether it is sold by weight; stock on
     * hand prevents changing its serial tracking.
     */
    public ProductResponse update(UUID id, ProductRequest request) {
        // Looked up first, so an unknown id answers not found before any validation runs.
        Product product = find(id);
        request = withNamedCategory(request);
        // details() fills omitted fields with defaults such as false and SerialTracking.NONE,
        // which is why the following lines put the product's current values back for each field
        // the request left null.
        ProductDetails details = details(request);
        // Fields left out of the request keep their current values.
        if (request.location() == null) {
            details = details.withLocation(product.getLocation());
        }
        if (request.service() == null) {
            details = details.withService(product.isService());
        }
        // Only the change from goods to service is guarded; a service becoming goods passes even
        // with stock recorded.
        if (details.service() && !product.isService()
                && recordedStock.existsFor(product.getId())) {
            throw BusinessException.conflict("PRODUCT_HAS_STOCK", product.getNameAr()
                    + " has stock recorded, so it can't become a service sold without stock");
        }
        if (request.serialTracking() == null) {
            details = details.withSerialTracking(product.getSerialTracking());
        }
        if (request.warrantyPeriod() == null) {
            details = details.withWarrantyPeriod(product.getWarrantyPeriod());
        }
        if (request.soldByWeight() == null) {
            details = details.withSoldByWeight(product.isSoldByWeight());
        }
        if (request.itemCode() == null) {
            details = details.withItemCode(product.getItemCode());
        }
        if (request.picture() == null) {
            details = details.withPicture(product.getPicture());
        }
        // Attributes the request leaves out are taken from the product's current attributes.
        details = details.withAttributes(details.attributes()
                .keepingLeftOut(request, product.getAttributes()));
        // Compared after the left-out value was restored, so a request that omits soldByWeight
        // never reaches the stock check.
        if (details.soldByWeight() != product.isSoldByWeight()
                && recordedStock.existsFor(product.getId())) {
            throw BusinessException.conflict("SOLD_BY_WEIGHT_HAS_STOCK", product.getNameAr()
                    + " has stock recorded " + (product.isSoldByWeight() ? "in grams" : "in its units")
                    + ", so whether it is sold by weight can't change");
        }
        ensureServiceNotNumbered(details);
        ensureWeighedIsGoods(details);
        // Uses stock on hand rather than recorded stock, so a product whose stock has all gone out
        // may change its tracking even though it has history.
        if (details.serialTracking() != product.getSerialTracking()
                && recordedStock.onHand(product.getId()) != 0) {
            throw BusinessException.conflict("SERIAL_TRACKING_HAS_STOCK", product.getNameAr()
                    + " has stock on hand, so whether its pieces are numbered can't change"
                    + " until none is left");
        }
        // Validated against the final soldByWeight, which may be the product's current value
        // restored above.
        List<UnitSpec> specs = specs(request, details.soldByWeight());
        // The first validated spec is taken as the smallest unit and compared with the product's
        // current smallest unit.
        keepSmallestUnit(product, specs.get(0));
        // The product's own units are skipped, so keeping its barcodes doesn't count as a clash.
        ensureBarcodesFree(specs, product.getId(), Boolean.TRUE.equals(request.allowSharedBarcodes()));
        ensureItemCodeFree(details.itemCode(), product.getId());
        Picture photo = photoOf(request);

        // Captured before apply and syncUnits so the audit can show old and new prices side by
        // side.
        String pricesBefore = describePrices(product);
        product.apply(details);
        syncUnits(product, specs);
        // A photo left out keeps the current one; a blank one removes it.
        if (photo != null) {
            keepPhoto(product, photo);
        } else if (request.photo() != null) {
            removePhoto(product);
        }
        linkGuide(request, product);
        String pricesAfter = describePrices(product);
        // Compared as text, so a changed price, a renamed unit, an added or removed unit or a new
        // currency all count as a price change; for example "[Box=10] USD" against "[Box=12] USD".
        boolean pricesChanged = !pricesBefore.equals(pricesAfter);
        audit.record(pricesChanged ? "PRODUCT_PRICES_CHANGED" : "PRODUCT_UPDATED", "Product",
                product.getId(), pricesBefore + " -> " + pricesAfter);
        publishSaved(product);
        return ProductResponse.of(product);
    }

    /** Pulled from the catalogue, without losing its data — see {@link Product#setActive}. */
    public ProductResponse setActive(UUID id, boolean active) {
        Product product = find(id);
        // The audit entry and event are written even when the product already had the requested
        // state.
        product.setActive(active);
        audit.record(active ? "PRODUCT_ACTIVATED" : "PRODUCT_DEACTIVATED", "Product", id,
                product.getNameAr());
        publishSaved(product);
        return ProductResponse.of(product);
    }

    /**
     * Deletes the product with its photo and guide link. It is refused when stock, sales,
     * purchases or appointments refer to it, whether a recorded history says so or the
     * database refuses the delete; such a product can be deactivated instead.
     */
    public void delete(UUID id) {
        Product product = find(id);
        // The cheap check runs first; the database constraint at flush time catches references no
        // history reports.
        if (hasHistory(id)) {
            throw inUse(product);
        }
        String deleted = describeDeleted(product);
        // The guide link and photo row are removed before the product so nothing is left pointing
        // at it.
        guideLinker.unlink(id);
        photos.findByProductId(id).ifPresent(photos::delete);
        products.delete(product);
        // Flushed before auditing, so a reference held elsewhere turns into the in-use conflict.
        try {
            // Without this flush the constraint failure would surface only at commit, outside this
            // method, as a raw integrity error instead of PRODUCT_IN_USE.
            products.flush();
        } catch (DataIntegrityViolationException e) {
            throw inUse(product);
        }
        audit.record("PRODUCT_DELETED", "Product", id, deleted);
        // The name comes from the in-memory entity, which remains readable after its deletion was
        // flushed.
        events.publishEvent(new ProductDeleted(id, product.getNameAr(), clock.instant()));
    }

    /** Whether the product has no recorded history, and so can be deleted. */
    @Transactional(readOnly = true)
    public ProductDeletableResponse deletable(UUID id) {
        // Called only for its not-found check, so an unknown id doesn't answer as deletable.
        find(id);
        return new ProductDeletableResponse(!hasHistory(id));
    }

    private boolean hasHistory(UUID productId) {
        // anyMatch stops at the first history that reports the product; with no histories
        // injected, every product counts as having none.
        return histories.stream().anyMatch(history -> history.existsFor(productId));
    }

    private static BusinessException inUse(Product product) {
        return BusinessException.conflict("PRODUCT_IN_USE", product.getNameAr()
                + " has stock, sales, purchases or appointments recorded, so it can't be"
                + " deleted: it can stop being sold instead");
    }

    /** The product as it stood before deletion, for the audit. */
    private static String describeDeleted(Product product) {
        // Units without a barcode are skipped; the result reads like "Name [Box=5] USD, barcodes
        // 111, 222, item code X", with either suffix left off when empty.
        String barcodes = product.getUnits().stream()
                .map(ProductUnit::getBarcode).filter(Objects::nonNull)
                .collect(Collectors.joining(", "));
        return product.getNameAr() + " " + describePrices(product)
                + (barcodes.isEmpty() ? "" : ", barcodes " + barcodes)
                + (product.getItemCode() == null ? "" : ", item code " + product.getItemCode());
    }

    @Transactional(readOnly = true)
    public ProductResponse get(UUID id) {
        return ProductResponse.of(find(id));
    }

    /**
     * The product's photo, served apart from {@link #get}; a product without a photo
     * answers not found.
     */
    @Transactional(readOnly = true)
    public ProductPhotoResponse photo(UUID id) {
        Product product = find(id);
        // The version comes from the product, the same value keepPhoto stores, so it matches what
        // the product's responses carry.
        return photos.findByProductId(id)
                .map(photo -> new ProductPhotoResponse(product.getPhotoVersion(),
                        photo.getPicture().dataUrl()))
                .orElseThrow(() -> new NotFoundException("Photo of product", id));
    }

    @Transactional(readOnly = true)
    public List<BarcodeLookupResponse> lookupBarcode(String barcode) {
        return unitsWithBarcode(barcode).stream()
                .map(unit -> new BarcodeLookupResponse(
                        ProductResponse.of(unit.getProduct()), UnitResponse.of(unit)))
                .toList();
    }

    private List<ProductUnit> unitsWithBarcode(String barcode) {
        // Digits are normalized before the query, so a barcode typed in another digit script can
        // match the stored form.
        String needed = TextNormalizer.normalizeDigits(barcode);
        // A null or empty barcode returns no units without querying.
        if (needed == null || needed.isEmpty()) {
            return List.of();
        }
        // Active products come before inactive ones, then by Arabic name; for example an inactive
        // "A", an active "C" and an active "B" are listed B, C, A.
        return units.findByBarcode(needed).stream()
                .sorted(Comparator.<ProductUnit>comparingInt(
                                unit -> unit.getProduct().isActive() ? 0 : 1)
                        .thenComparing(unit -> unit.getProduct().getNameAr()))
                .toList();
    }

    @Transactional(readOnly = true)
    public PageResult<ProductResponse> search(String query, boolean includeInactive, int page, int size) {
        // Results are always sorted by Arabic name, whatever the query.
        Pageable pageable = Paging.of(page, size, Sort.by("nameAr"));
        String text = query == null ? "" : query.trim();
        // A blank query lists products directly; otherwise the text is passed as a contains
        // pattern, as normalized digits and as an item code lookup, so one box matches names,
        // barcodes and item codes.
        Page<Product> result = text.isEmpty()
                ? (includeInactive ? products.findAll(pageable) : products.findByActiveTrue(pageable))
                : products.search(TextNormalizer.containsPattern(text),
                        TextNormalizer.normalizeDigits(text), ItemCodes.lookup(text),
                        includeInactive, pageable);
        return PageResult.of(result, ProductResponse::of);
    }

    // ---- bulk actions -------------------------------------------------------------------------

    /**
     * Adjusts the prices of active products by a percentage, optionally only within a
     * category and a price currency, rounding each to the requested step or, by default,
     * to the smallest amount of the product's currency.
     */
    public RepriceResult reprice(RepriceRequest request) {
        // Only active products are repriced, in or out of a category.
        List<Product> targets = request.categoryId() == null
                ? products.findByActiveTrue()
                : products.findByCategoryIdAndActiveTrue(request.categoryId());
        // The currency filter is uppercased to match the stored price currency, so "usd" selects
        // USD products.
        String scope = request.priceCurrency() == null
                ? null : request.priceCurrency().toUpperCase(Locale.ROOT);
        int productCount = 0;
        int unitCount = 0;
        for (Product product : targets) {
            if (scope != null && !scope.equals(product.getPriceCurrency())) {
                continue;
            }
            // A product in a currency with 2 decimals rounds to 0.01 by default, one with 0
            // decimals to 1; a requested step overrides this for every product.
            BigDecimal step = request.roundingStep() != null ? request.roundingStep()
                    : BigDecimal.ONE.movePointLeft(currency.decimals(product.getPriceCurrency()));
            for (ProductUnit unit : product.getUnits()) {
                // Each unit is adjusted from its own current price, so unit prices aren't
                // recomputed from one another.
                unit.changePrice(PriceRounding.adjust(unit.getSellPrice(), request.percent(), step));
                unitCount++;
            }
            // Counts only products in scope; those skipped by the currency filter appear in
            // neither count.
            productCount++;
            // The same notice a hand-made price change leaves.
            publishSaved(product);
        }
        // The audit entry is written even when no product matched, and the currency filter isn't
        // part of its detail.
        audit.record("PRODUCTS_REPRICED", "Product", null,
                "percent=" + request.percent() + ", category=" + request.categoryId()
                        + ", products=" + productCount);
        return new RepriceResult(productCount, unitCount);
    }

    // ---- import -------------------------------------------------------------------------------

    /**
     * Creates products from UTF-8 CSV content; rows that can't be parsed or saved are
     * reported by line, the rest are created.
     */
    public ImportResult importCsv(byte[] content) {
        // Rows are parsed first; parse errors are kept and the rows that did parse are still
        // processed.
        ProductCsvImporter.ParseResult parsed = ProductCsvImporter.parse(
                new String(content, StandardCharsets.UTF_8));
        List<ImportError> errors = new ArrayList<>(parsed.errors());
        // A barcode is added before its row is created, so it stays reserved even if that row then
        // fails, and a later row reusing it is refused as a duplicate in the file.
        Set<String> barcodesInFile = new HashSet<>();
        int created = 0;
        int processed = 0;
        for (ProductCsvImporter.Row row : parsed.rows()) {
            try {
                // A barcode may appear only once in the file.
                for (UnitSpec spec : specs(row.request(), false)) {
                    if (spec.barcode() != null && !barcodesInFile.add(spec.barcode())) {
                        throw BusinessException.conflict("BARCODE_TAKEN",
                                "Barcode " + spec.barcode() + " appears twice in the file");
                    }
                }
                // The row's category is found or created before create runs for the row.
                UUID categoryId = row.categoryName() == null
                        ? null : categories.findOrCreate(row.categoryName());
                create(ProductCsvImporter.withCategory(row.request(), categoryId));
                created++;
            } catch (BusinessException e) {
                // Only BusinessException is caught; any other exception ends the whole import.
                errors.add(new ImportError(row.line(), e.getMessage()));
            }
            processed++;
            // Flushed and cleared every 100 rows to keep the persistence context small.
            if (processed % 100 == 0) {
                entityManager.flush();
                entityManager.clear();
            }
        }
        // Parse errors and save errors are merged and ordered by their CSV line.
        errors.sort(Comparator.comparingInt(ImportError::line));
        audit.record("PRODUCTS_IMPORTED", "Product", null,
                "created=" + created + ", rejected=" + errors.size());
        // The rejected count includes rows that failed to parse as well as rows that failed to
        // save.
        return new ImportResult(created, errors.size(), errors);
    }

    // ---- internals ----------------------------------------------------------------------------

    /**
     * When no category id is given but a category name is, finds that category or creates it,
     * in the same transaction as the product.
     */
    private ProductRequest withNamedCategory(ProductRequest request) {
        String name = TextNormalizer.blankToNull(request.categoryName());
        // An explicit category id wins; a blank name counts as no name and leaves the request
        // unchanged.
        return request.categoryId() != null || name == null
                ? request
                : ProductCsvImporter.withCategory(request, categories.findOrCreate(name));
    }

    private ProductDetails details(ProductRequest request) {
        // A null or blank currency falls back to the base currency; any other value is trimmed and
        // uppercased, so " usd " becomes "USD".
        String priceCurrency = request.priceCurrency() == null || request.priceCurrency().isBlank()
                ? currency.baseCurrency()
                : request.priceCurrency().trim().toUpperCase(Locale.ROOT);
        // Checked first, before the category and names, so an inactive currency is reported even
        // when other fields are wrong too.
        if (!currency.isActive(priceCurrency)) {
            throw new BusinessException("CURRENCY_INACTIVE",
                    "Unknown or inactive price currency: " + priceCurrency);
        }
        if (request.categoryId() != null && !categories.exists(request.categoryId())) {
            throw new NotFoundException("Category", request.categoryId());
        }
        if (request.nameAr() == null || request.nameAr().isBlank()) {
            throw new BusinessException("INVALID_PRODUCT", "The Arabic name is required");
        }
        // A missing reorder level means 0; a negative one is refused.
        long reorderLevel = request.reorderLevel() == null ? 0L : request.reorderLevel();
        if (reorderLevel < 0) {
            throw new BusinessException("INVALID_PRODUCT", "The reorder level cannot be negative");
        }
        String location = TextNormalizer.tidy(request.location());
        if (location != null && location.length() > Product.LOCATION_LENGTH) {
            throw new BusinessException("INVALID_PRODUCT", "The location can have at most 50 characters");
        }
        return new ProductDetails(
                request.nameAr().trim(),
                TextNormalizer.blankToNull(request.nameEn()),
                TextNormalizer.blankToNull(request.activeIngredient()),
                TextNormalizer.blankToNull(request.strength()),
                request.dosageForm() == null ? DosageForm.OTHER : request.dosageForm(),
                TextNormalizer.blankToNull(request.manufacturer()),
                request.categoryId(),
                Boolean.TRUE.equals(request.prescriptionRequired())
                        || Boolean.TRUE.equals(request.controlledSubstance()),
                Boolean.TRUE.equals(request.controlledSubstance()),
                priceCurrency,
                reorderLevel,
                TextNormalizer.blankToNull(request.notes()),
                location,
                Boolean.TRUE.equals(request.service()),
                request.serialTracking() == null ? SerialTracking.NONE : request.serialTracking(),
                Warranty.normalize(request.warrantyPeriod()),
                Boolean.TRUE.equals(request.soldByWeight()),
                ItemCodes.normalize(request.itemCode()),
                ProductPicture.parse(request.picture()),
                ProductAttributes.of(request));
    }

    /**
     * The request's photo, or null when it has none; a photo that isn't a valid data URL
     * picture or is too large is refused.
     */
    private static Picture photoOf(ProductRequest request) {
        // A blank photo counts as none here, which update reads as a request to remove the current
        // photo.
        if (request.photo() == null || request.photo().isBlank()) {
            return null;
        }
        Picture photo = Picture.parse(request.photo())
                .orElseThrow(() -> new BusinessException("PHOTO_INVALID",
                        "A product's photo is a PNG, JPEG or WebP picture, sent as a data URL"));
        // The limit applies to the decoded size.
        if (photo.bytes().length > MAX_PHOTO_BYTES) {
            throw new BusinessException("PHOTO_TOO_LARGE",
                    "A product's photo takes at most 150 KB, not "
                            + photo.bytes().length / 1024 + " KB");
        }
        return photo;
    }

    /**
     * Stores the photo unless it is the version already kept, and audits the change.
     */
    private void keepPhoto(Product product, Picture photo) {
        // A photo whose version matches the stored one writes nothing and leaves no audit entry,
        // so resending the same photo is a no-op.
        if (photo == null || photo.version().equals(product.getPhotoVersion())) {
            return;
        }
        // The existing photo row is replaced in place when there is one; otherwise a new row is
        // saved for the product.
        photos.findByProductId(product.getId())
                .ifPresentOrElse(
                        kept -> kept.replace(photo, clock.instant()),
                        () -> photos.save(
                                new ProductPhoto(product.getId(), photo, clock.instant())));
        // The product keeps the version so photo responses and later saves can compare against it
        // without loading the photo row.
        product.setPhotoVersion(photo.version());
        audit.record("PRODUCT_PHOTO_CHANGED", "Product", product.getId(),
                product.getNameAr() + ": " + photo.contentType()
                        + ", " + photo.bytes().length + " bytes");
    }

    /** Removes the product's photo, if it has one, and audits the removal. */
    private void removePhoto(Product product) {
        // The product's photo version marks whether a photo exists; without one nothing is deleted
        // or audited.
        if (product.getPhotoVersion() == null) {
            return;
        }
        photos.findByProductId(product.getId()).ifPresent(photos::delete);
        product.setPhotoVersion(null);
        audit.record("PRODUCT_PHOTO_REMOVED", "Product", product.getId(), product.getNameAr());
    }

    private static void ensureServiceNotNumbered(ProductDetails details) {
        if (details.service() && details.serialTracking().tracked()) {
            throw new BusinessException("SERVICE_HAS_NO_STOCK",
                    details.nameAr() + " is a service, sold without stock: it has no pieces to number");
        }
    }

    private static void ensureWeighedIsGoods(ProductDetails details) {
        // A by-weight product may be neither a service nor serial-tracked; for example
        // soldByWeight with SerialTracking.NONE and service false passes.
        if (details.soldByWeight()
                && (details.service() || details.serialTracking().tracked())) {
            throw new BusinessException("INVALID_PRODUCT", details.nameAr()
                    + " is sold by weight, so it is neither a service nor numbered piece by piece");
        }
    }

    private static List<UnitSpec> specs(ProductRequest request, boolean soldByWeight) {
        // Missing units become an empty list, which is left to the validator to accept or refuse.
        List<UnitRequest> rows = request.units() == null ? List.of() : request.units();
        return ProductUnitsValidator.validate(rows.stream().map(UnitRequest::toSpec).toList(),
                soldByWeight);
    }

    private void ensureItemCodeFree(String itemCode, UUID whom) {
        if (itemCode == null) {
            return;
        }
        // With whom null, as for a new product, any product holding the code is a clash; on update
        // the product itself is excluded.
        products.findByItemCode(itemCode)
                .filter(product -> !product.getId().equals(whom))
                .ifPresent(product -> {
                    throw BusinessException.conflict("ITEM_CODE_TAKEN", "Item code " + itemCode
                            + " already belongs to " + product.getNameAr());
                });
    }

    private void ensureBarcodesFree(List<UnitSpec> specs, UUID whom, boolean allowShared) {
        List<String> barcodes = specs.stream()
                .map(UnitSpec::barcode)
                .filter(Objects::nonNull)
                .toList();
        // When sharing is allowed, no lookup is made at all.
        if (barcodes.isEmpty() || allowShared) {
            return;
        }
        // The first clashing unit found ends the check; units of the product being updated are
        // skipped.
        for (ProductUnit existing : units.findByBarcodeIn(barcodes)) {
            if (whom != null && existing.getProduct().getId().equals(whom)) {
                continue;
            }
            throw BusinessException.conflict("BARCODE_TAKEN",
                    "Barcode " + existing.getBarcode()
                            + " already belongs to " + existing.getProduct().getNameAr());
        }
    }

    /**
     * Links the product to the requested guide item, or otherwise to guide entries by its
     * barcodes.
     */
    private void linkGuide(ProductRequest request, Product product) {
        // An explicit guide item takes precedence; otherwise the product's barcodes, possibly
        // none, are handed to the linker.
        if (request.guideItemId() != null) {
            linkGuideItem(request.guideItemId(), product);
        } else {
            guideLinker.linkBarcodes(product.getUnits().stream()
                    .map(ProductUnit::getBarcode)
                    .filter(Objects::nonNull)
                    .toList());
        }
    }

    private void linkGuideItem(UUID guideItemId, Product product) {
        guideLinker.link(guideItemId, product);
    }

    /**
     * Stock is counted in the smallest unit, so once stock is recorded that unit can't be
     * renamed into another one.
     */
    private void keepSmallestUnit(Product product, UnitSpec smallest) {
        if (product.isSoldByWeight()) {
            return;  // its one unit can't be raised: it records in grams already
        }
        // The current smallest unit is the one with the lowest factor; a product without units
        // would throw here.
        String current = product.getUnits().stream()
                .min(Comparator.comparingLong(ProductUnit::getFactor))
                .map(ProductUnit::getName)
                .orElseThrow();
        // Names are compared normalized, so a differently written name of the same unit passes.
        if (!TextNormalizer.normalize(current).equals(TextNormalizer.normalize(smallest.name()))
                && recordedStock.existsFor(product.getId())) {
            throw BusinessException.conflict("BASE_UNIT_HAS_STOCK",
                    "The stock of " + product.getNameAr() + " is counted in " + current
                            + ", so its smallest unit can't become " + smallest.name());
        }
    }

    private void syncUnits(Product product, List<UnitSpec> specs) {
        // Units are matched by conversion factor; a later spec with the same factor would replace
        // an earlier one in this map.
        Map<Long, UnitSpec> wanted = new HashMap<>();
        specs.forEach(spec -> wanted.put(spec.factor(), spec));

        // Removed units and changed barcodes are flushed first, so a barcode can move to
        // another unit without clashing with its old place.
        boolean discarded = product.getUnits().removeIf(unit -> !wanted.containsKey(unit.getFactor()));
        boolean retagged = false;
        for (ProductUnit unit : product.getUnits()) {
            // Never null here, because removeIf already dropped every unit whose factor isn't
            // wanted.
            String barcode = wanted.get(unit.getFactor()).barcode();
            if (unit.getBarcode() != null && !unit.getBarcode().equals(barcode)) {
                unit.clearBarcode();
                retagged = true;
            }
        }
        if (discarded || retagged) {
            // Skipped when nothing was removed or cleared, saving a flush for plain price or name
            // edits.
            products.flush();
        }

        Set<Long> seen = new HashSet<>();
        for (ProductUnit unit : product.getUnits()) {
            UnitSpec spec = wanted.get(unit.getFactor());
            unit.update(spec.name(), spec.barcode(), spec.sellPrice(), spec.defaultForSale());
            seen.add(unit.getFactor());
        }
        // Factors not matched by an existing unit are added as new units.
        for (UnitSpec spec : specs) {
            if (!seen.contains(spec.factor())) {
                product.addUnit(spec.name(), spec.factor(), spec.barcode(),
                        spec.sellPrice(), spec.defaultForSale());
            }
        }
    }

    /** The unit prices and their currency, as written to the audit. */
    static String describePrices(Product product) {
        // Trailing zeros are stripped and plain notation kept, so 12.50 shows as 12.5 and 100.00
        // as 100, not 1E+2; a product without units shows as "[] USD".
        return product.getUnits().stream()
                .map(unit -> unit.getName() + "=" + unit.getSellPrice().stripTrailingZeros().toPlainString())
                .collect(Collectors.joining(", ", "[",
                        "] " + product.getPriceCurrency()));
    }

    private void publishSaved(Product product) {
        // Carries the active flag, so one event type reports creates, edits, repricing and
        // activation changes alike.
        events.publishEvent(new ProductSaved(product.getId(), product.getNameAr(),
                product.isActive(), clock.instant()));
    }

    private Product find(UUID id) {
        // Every lookup by id in this class goes through here, so all of them answer a missing
        // product with the same NotFoundException.
        return products.findById(id).orElseThrow(() -> new NotFoundException("Product", id));
    }

    static ProductInfo toInfo(Product product) {
        // Static and free of repositories, so it maps an already loaded product.
        List<UnitInfo> units = product.getUnits().stream()
                .map(unit -> new UnitInfo(unit.getId(), unit.getName(), unit.getFactor(),
                        unit.getBarcode(), unit.getSellPrice(), unit.isDefaultForSale()))
                .toList();
        return new ProductInfo(product.getId(), product.getNameAr(), product.getNameEn(),
                product.getActiveIngredient(), product.getStrength(), product.getDosageForm(),
                product.getManufacturer(), product.getCategoryId(),
                product.isPrescriptionRequired(), product.isControlledSubstance(),
                product.getPriceCurrency(), product.getReorderLevel(),
                product.isActive(), units, product.isService(), product.getSerialTracking(),
                product.getWarrantyPeriod(), product.isSoldByWeight(), product.getAttributes().color());
    }
}

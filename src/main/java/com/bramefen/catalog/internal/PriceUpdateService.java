/*
 * Builds a preview of price changes from either the price guide's linked items or the rows of a
 * price list, then saves the changes a caller picks. Rows are matched to active products by
 * barcode, then guide link, then name and strength. Each match goes to a Preview collector that
 * keeps one change per product, turns a product offered at two prices into a conflict, and counts
 * duplicate, unchanged, other-currency, unmatched and rejected rows. apply reloads the chosen
 * products, changes the named unit, moves every other unit by the same ratio through follow, and
 * records an audit entry and a ProductSaved event for each changed product.
 */
package com.bramefen.catalog.internal;

import com.bramefen.audit.AuditTrail;
import com.bramefen.catalog.ProductSaved;
import com.bramefen.common.BusinessException;
import com.bramefen.common.NotFoundException;
import com.bramefen.currency.CurrencyApi;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Collator;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Updates prices from a price list.
 *
 * <p>How a priced item is found, in order: its barcode, then its link in the price guide,
 * then its name and concentration. On update every other unit of the product follows the changed one
 * in proportion, rounded to the step; units are never created or deleted.
 */
@Service
@Transactional
public class PriceUpdateService {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    /**
     * Percentages of 50 or more in either direction flag a change as large; a rise from 80 to 120
     * is exactly 50.0 and is flagged.
     */
    private static final BigDecimal LARGE_CHANGE = BigDecimal.valueOf(50);

    // How many rows of each kind the preview lists at most.
    private static final int MAX_UNMATCHED = 500;
    /**
     * Caps both the ambiguous-row list and the conflict list; rows past the cap are still handled,
     * just not listed.
     */
    private static final int MAX_AMBIGUOUS = 200;
    /**
     * Caps the problems of all rejected rows together, while rejected still counts every rejected
     * row.
     */
    private static final int MAX_PROBLEMS = 1000;

    private final ProductRepository products;
    private final GuideItemRepository guideItems;
    private final CurrencyApi currency;
    private final AuditTrail audit;
    private final ApplicationEventPublisher events;
    private final Clock clock;

    public PriceUpdateService(ProductRepository products, GuideItemRepository guideItems, CurrencyApi currency,
                              AuditTrail audit, ApplicationEventPublisher events, Clock clock) {
        this.products = products;
        this.guideItems = guideItems;
        this.currency = currency;
        this.audit = audit;
        this.events = events;
        this.clock = clock;
    }

    /** What this file would do - everything computed, nothing written. Run before {@link #apply}. */
    @Transactional(readOnly = true)
    public PriceUpdateDtos.PriceUpdatePreview preview(PriceUpdateDtos.PriceUpdatePreviewRequest request) {
        String baseCurrency = currency.baseCurrency();
        int decimals = currency.decimals(baseCurrency);
        // Without a requested step the rounding step is one unit of the last decimal place, so 2
        // decimals gives 0.01.
        Preview preview = new Preview(baseCurrency, step(request.roundingStep(), decimals));

        if (request.fromGuide()) {
            previewGuide(preview);
        } else {
            previewRows(request, preview, decimals);
        }
        return preview.result();
    }

    /** Prices every active product linked to a guide item that has a price, from that price. */
    private void previewGuide(Preview preview) {
        // Loads every linked product in one query and maps it by id.
        List<GuideItem> linked = guideItems.findByProductIdIsNotNull();
        Map<UUID, Product> byId = products.findAllById(
                linked.stream().map(GuideItem::getProductId).toList()).stream()
                .collect(Collectors.toMap(Product::getId, Function.identity()));
        for (GuideItem item : linked) {
            Product product = byId.get(item.getProductId());
            // Links to a missing or inactive product, or to an item with no price, are skipped
            // without being counted.
            if (product == null || !product.isActive() || item.getPrice() == null) {
                continue;
            }
            // Guide offers carry no line number, only the guide item's source, and they price the
            // biggest pack.
            preview.offer(product, packUnit(product), item.getPrice(), "GUIDE", false, null, item.getSource());
        }
    }

    /**
     * Prices the rows of a file. Invalid rows are rejected; a product offered twice is one update
     * (same price) or one conflict (two prices).
     */
    private void previewRows(PriceUpdateDtos.PriceUpdatePreviewRequest request, Preview preview, int decimals) {
        // A missing divisor becomes 1 before it reaches cells.price.
        BigDecimal divisor = request.priceDivisor() == null ? BigDecimal.ONE : request.priceDivisor();
        // Only active products are indexed, so barcode, guide-link and name matches can never
        // reach an inactive product.
        ProductIndex index = new ProductIndex(products.findByActiveTrue());

        // Guide links by match key. A barcode hit is tried before a link.
        Map<String, UUID> linkedByKey = new HashMap<>();
        // When two guide items share a match key, the later item's product wins.
        for (GuideItem item : guideItems.findByProductIdIsNotNull()) {
            linkedByKey.put(item.getMatchKey(), item.getProductId());
        }

        // A null row list previews as empty.
        List<PriceUpdateDtos.PriceRow> rows = request.rows() == null ? List.of() : request.rows();
        for (int i = 0; i < rows.size(); i++) {
            PriceUpdateDtos.PriceRow row = rows.get(i);
            // Both the row's own line and its position i + 2 (2 for the first row) go to RowCells;
            // every later report uses cells.line().
            RowCells cells = new RowCells(row.line(), i + 2);
            String nameAr = cells.text("nameAr", row.nameAr(), 200);
            String nameEn = cells.text("nameEn", row.nameEn(), 200);
            String strength = cells.text("strength", row.strength(), 100);
            String manufacturer = cells.text("manufacturer", row.manufacturer(), 150);
            String pack = cells.text("pack", row.pack(), 200);
            Long packSize = cells.count("packSize", row.packSize());
            String barcode = cells.barcode("barcode", row.barcode());
            BigDecimal price = cells.price("price", row.price(), divisor, decimals);
            // Checked only when every cell parsed, so a row with a bad cell reports that cell and
            // not also a missing price.
            if (cells.ok() && price == null) {
                cells.problem("PRICE_REQUIRED", "price", null, null);
            }
            // A barcode alone is enough to look a row up; without one, some name is needed.
            if (cells.ok() && nameAr == null && nameEn == null && barcode == null) {
                cells.problem("NAME_REQUIRED", "name", null, null);
            }
            if (!cells.ok()) {
                preview.reject(cells.problems());
                continue;
            }
            int line = cells.line();
            // Label for ambiguous and unmatched rows: the English name, else the Arabic name, else
            // the barcode.
            String shownName = nameEn != null ? nameEn : (nameAr != null ? nameAr : barcode);

            // 1. Barcode.
            if (barcode != null) {
                List<ProductUnit> hits = index.byBarcode(barcode);
                if (hits.size() == 1) {
                    // A single barcode hit prices that exact unit rather than the biggest pack.
                    preview.offer(hits.get(0).getProduct(), hits.get(0), price, "BARCODE", false, line, null);
                    continue;
                }
                // Several units sharing the barcode make the row ambiguous; no barcode hit at all
                // falls through to the guide link.
                if (hits.size() > 1) {
                    preview.ambiguous(line, shownName, strength, hits.stream().map(ProductUnit::getProduct).toList());
                    continue;
                }
            }
            // 2. Link in the price guide.
            UUID linked = linkedByKey.get(MatchKeys.guideItem(nameAr, nameEn, strength, manufacturer, pack, packSize));
            // A link to a product that is inactive or absent finds nothing in the index and falls
            // through to name matching.
            Product linkedProduct = linked == null ? null : index.product(linked);
            if (linkedProduct != null) {
                preview.offer(linkedProduct, packUnit(linkedProduct), price, "GUIDE", false, line, null);
                continue;
            }
            // 3. Name and concentration.
            NameMatch match = index.byName(nameAr, nameEn, strength, manufacturer);
            if (match.products().size() == 1) {
                Product product = match.products().get(0);
                // The match is uncertain when no candidate's strength equalled the row's.
                preview.offer(product, packUnit(product), price, "NAME", match.uncertain(), line, null);
            } else if (match.products().size() > 1) {
                preview.ambiguous(line, shownName, strength, match.products());
            } else {
                preview.unmatched(line, shownName, strength);
            }
        }
    }

    /**
     * Saves the chosen changes. A product listed twice, not found, or priced in another currency
     * than the list's fails the whole request.
     */
    public PriceUpdateDtos.PriceUpdateResult apply(PriceUpdateDtos.PriceUpdateApplyRequest request) {
        String baseCurrency = currency.baseCurrency();
        int decimals = currency.decimals(baseCurrency);
        BigDecimal step = step(request.roundingStep(), decimals);
        String source = request.source().trim();

        // All requested products are loaded in one query; an id that comes back empty surfaces
        // below as NotFoundException.
        Map<UUID, Product> byId = products.findAllById(
                request.changes().stream().map(PriceUpdateDtos.ApplyChange::productId).toList()).stream()
                .collect(Collectors.toMap(Product::getId, Function.identity()));

        Set<UUID> done = new HashSet<>();
        int productsUpdated = 0;
        int unitsUpdated = 0;
        for (PriceUpdateDtos.ApplyChange change : request.changes()) {
            // Set.add returns false for an id already seen, so the second occurrence of a product
            // is refused.
            if (!done.add(change.productId())) {
                throw BusinessException.badRequest("DUPLICATE_PRODUCT", "Product " + change.productId()
                        + " appears twice in the changes");
            }
            Product product = byId.get(change.productId());
            if (product == null) {
                throw new NotFoundException("Product", change.productId());
            }
            if (!baseCurrency.equals(product.getPriceCurrency())) {
                throw BusinessException.conflict("PRICE_CURRENCY_DIFFERS",
                        product.getNameAr() + " is priced in " + product.getPriceCurrency()
                                + ", the list in " + baseCurrency);
            }
            // The unit must belong to this product; a unit id from any other product counts as not
            // found.
            ProductUnit unit = product.getUnits().stream()
                    .filter(u -> u.getId().equals(change.unitId()))
                    .findFirst()
                    .orElseThrow(() -> new NotFoundException("ProductUnit", change.unitId()));

            // Scaled to the currency's decimals before the comparison, so 12.345 with 2 decimals
            // becomes 12.35.
            BigDecimal newPrice = change.newPrice().setScale(decimals, RoundingMode.HALF_UP);
            BigDecimal oldPrice = unit.getSellPrice();
            // A zero or negative price, or one equal to the current price, is skipped without
            // error and is not counted.
            if (newPrice.signum() <= 0 || oldPrice.compareTo(newPrice) == 0) {
                continue;
            }
            // The other units follow the changed one in proportion.
            String before = ProductService.describePrices(product);
            for (ProductUnit other : product.getUnits()) {
                if (other == unit) {
                    continue;
                }
                // oldPrice was read before the chosen unit changes, so each other unit scales by
                // newPrice/oldPrice; a unit whose rounded price stays the same is not counted.
                BigDecimal followed = follow(other.getSellPrice(), oldPrice, newPrice, step);
                if (followed.compareTo(other.getSellPrice()) != 0) {
                    other.changePrice(followed);
                    unitsUpdated++;
                }
            }
            // The chosen unit counts even when no other unit moved.
            unit.changePrice(newPrice);
            unitsUpdated++;
            productsUpdated++;
            audit.record("PRODUCT_PRICES_CHANGED", "Product", product.getId(),
                    before + " -> " + ProductService.describePrices(product) + " (" + source + ")");
            events.publishEvent(new ProductSaved(product.getId(), product.getNameAr(),
                    product.isActive(), clock.instant()));
        }
        // The summary entry is written even when nothing changed, then with products=0 and
        // units=0.
        audit.record("PRICE_LIST_APPLIED", "Product", null,
                "source=" + source + ", products=" + productsUpdated + ", units=" + unitsUpdated);
        return new PriceUpdateDtos.PriceUpdateResult(productsUpdated, unitsUpdated);
    }

    /** Collects the preview's changes, conflicts and counts. */
    private static final class Preview {

        private final String baseCurrency;
        private final BigDecimal step;
        private final List<PriceUpdateDtos.PriceChange> changes = new ArrayList<>();
        /**
         * First offer per product, kept so that a later offer of the same product can be compared
         * with it and, if needed, undone.
         */
        private final Map<UUID, Offered> offered = new HashMap<>();
        /**
         * Insertion order keeps conflicts in the order in which they were first found.
         */
        private final Map<UUID, PriceUpdateDtos.PriceConflict> conflicts = new LinkedHashMap<>();
        private final List<PriceUpdateDtos.UnmatchedRow> unmatchedRows = new ArrayList<>();
        private final List<PriceUpdateDtos.AmbiguousRow> ambiguous = new ArrayList<>();
        private final List<ImportDtos.RowProblem> problems = new ArrayList<>();
        private int unchanged;
        private int unmatched;
        private int otherCurrency;
        /**
         * Counts repeats that add nothing: the same price again with no conflict yet, or any
         * repeat of a product in another currency.
         */
        private int duplicates;
        private int rejected;

        Preview(String baseCurrency, BigDecimal step) {
            this.baseCurrency = baseCurrency;
            this.step = step;
        }

        void offer(Product product, ProductUnit unit, BigDecimal newPrice, String match, boolean uncertain,
                   Integer line, String source) {
            // A product offered twice: same price is one update, two prices are one conflict.
            Offered first = offered.get(product.getId());
            // A repeat is judged against the first offer before any currency or price check.
            if (first != null) {
                repeated(product, first, newPrice, line);
                return;
            }
            // A product in another currency gets no change but is remembered, so its repeats count
            // only as duplicates.
            if (!baseCurrency.equals(product.getPriceCurrency())) {
                otherCurrency++;
                offered.put(product.getId(), new Offered(newPrice, line, null, false, true));
                return;
            }
            BigDecimal oldPrice = unit.getSellPrice();
            // Compared by value, so 12.0 and 12.00 are the same price and count as unchanged.
            if (oldPrice.compareTo(newPrice) == 0) {
                unchanged++;
                offered.put(product.getId(), new Offered(newPrice, line, null, true, false));
                return;
            }
            // Preview of every other unit's price after following, computed with the same follow
            // that apply uses.
            List<PriceUpdateDtos.UnitPriceChange> others = product.getUnits().stream()
                    .filter(other -> !other.getId().equals(unit.getId()))
                    .map(other -> new PriceUpdateDtos.UnitPriceChange(
                            other.getId(), other.getName(), other.getFactor(),
                            other.getSellPrice(), follow(other.getSellPrice(), oldPrice, newPrice, step)))
                    .toList();
            // Change relative to the old price, to one decimal: going from 100 to 112.345 gives
            // 12.3.
            BigDecimal percent = newPrice.subtract(oldPrice).multiply(HUNDRED)
                    .divide(oldPrice, 1, RoundingMode.HALF_UP);
            PriceUpdateDtos.PriceChange change = new PriceUpdateDtos.PriceChange(
                    product.getId(), product.getNameAr(), product.getNameEn(), product.getStrength(),
                    product.getManufacturer(), unit.getId(), unit.getName(), unit.getFactor(),
                    oldPrice, newPrice, percent, match, uncertain,
                    percent.abs().compareTo(LARGE_CHANGE) >= 0, line, source, others);
            changes.add(change);
            offered.put(product.getId(), new Offered(newPrice, line, change, false, false));
        }

        private void repeated(Product product, Offered first, BigDecimal newPrice, Integer line) {
            PriceUpdateDtos.PriceConflict conflict = conflicts.get(product.getId());
            // Once a conflict exists, even a repeat at the first price joins it instead of
            // counting as a duplicate.
            if (first.otherCurrency() || (conflict == null && first.price().compareTo(newPrice) == 0)) {
                duplicates++;
                return;
            }
            if (conflict == null) {
                // Pull the earlier change out - the product has no answer yet.
                if (first.change() != null) {
                    changes.remove(first.change());
                }
                // The first offer had been counted as unchanged; that count is taken back too.
                if (first.unchanged()) {
                    unchanged--;
                }
                if (conflicts.size() >= MAX_AMBIGUOUS) {
                    // Not listed, but pulled out once: a further repeat must not count it again.
                    offered.put(product.getId(), new Offered(first.price(), first.line(), null, false, false));
                    return;
                }
                // The conflict starts with the first offer's line and price, and the current one
                // is appended below; a third price for the same product is appended to the same
                // conflict.
                conflict = new PriceUpdateDtos.PriceConflict(
                        product.getId(), product.getNameAr(), product.getStrength(),
                        new ArrayList<>(), new ArrayList<>());
                conflict.lines().add(first.line());
                conflict.prices().add(first.price());
                conflicts.put(product.getId(), conflict);
            }
            conflict.lines().add(line);
            conflict.prices().add(newPrice);
        }

        void ambiguous(int line, String name, String strength, List<Product> candidates) {
            if (ambiguous.size() < MAX_AMBIGUOUS) {
                // Only the list is capped, since no counter exists for ambiguous rows; candidates
                // show as Arabic name plus strength, with repeats removed.
                ambiguous.add(new PriceUpdateDtos.AmbiguousRow(line, name, strength,
                        candidates.stream()
                                .map(p -> p.getStrength() == null ? p.getNameAr() : p.getNameAr() + " " + p.getStrength())
                                .distinct().toList()));
            }
        }

        void unmatched(int line, String name, String strength) {
            // Every unmatched row is counted, though only the first 500 are listed.
            unmatched++;
            if (unmatchedRows.size() < MAX_UNMATCHED) {
                unmatchedRows.add(new PriceUpdateDtos.UnmatchedRow(line, name, strength));
            }
        }

        void reject(List<ImportDtos.RowProblem> rowProblems) {
            rejected++;
            for (ImportDtos.RowProblem problem : rowProblems) {
                if (problems.size() < MAX_PROBLEMS) {
                    problems.add(problem);
                }
            }
        }

        PriceUpdateDtos.PriceUpdatePreview result() {
            // Changes are sorted by Arabic name under Arabic collation; conflicts keep their order
            // of discovery and are copied into an unmodifiable list.
            Collator arabic = Collator.getInstance(Locale.forLanguageTag("ar"));
            changes.sort(Comparator.comparing(PriceUpdateDtos.PriceChange::nameAr, arabic));
            return new PriceUpdateDtos.PriceUpdatePreview(changes, unchanged, unmatched, unmatchedRows,
                    ambiguous, otherCurrency, duplicates, List.copyOf(conflicts.values()), rejected, problems);
        }
    }

    /**
     * A product's first offer: its price and line, the change it produced, and whether it was
     * unchanged or in another currency; at most one of change, unchanged and otherCurrency is set.
     */
    private record Offered(BigDecimal price, Integer line, PriceUpdateDtos.PriceChange change,
                           boolean unchanged, boolean otherCurrency) {
    }

    /** The biggest pack, by factor - the unit a price list prices. */
    static ProductUnit packUnit(Product product) {
        // Throws NoSuchElementException for a product with no units; when factors are equal, the
        // earlier unit in the list is kept.
        return product.getUnits().stream().max(Comparator.comparingLong(ProductUnit::getFactor)).orElseThrow();
    }

    /**
     * What another unit's price becomes when this unit goes from {@code oldPrice} to {@code newPrice},
     * in proportion. Rounded to the step, never down to zero.
     */
    static BigDecimal follow(BigDecimal otherPrice, BigDecimal oldPrice, BigDecimal newPrice, BigDecimal step) {
        // Scales the other price by newPrice/oldPrice at ten decimals before rounding; a 10.00
        // unit whose reference unit goes from 100 to 120 gives 12.0000000000.
        BigDecimal raw = otherPrice.multiply(newPrice).divide(oldPrice, 10, RoundingMode.HALF_UP);
        BigDecimal rounded = PriceRounding.roundToStep(raw, step);
        // A result that rounds to zero or below becomes the step itself, so a following unit keeps
        // a positive price.
        return rounded.signum() > 0 ? rounded : step;
    }

    private static BigDecimal step(BigDecimal requested, int decimals) {
        // Without a requested step the smallest amount of the currency is used: 0.01 for 2
        // decimals, 1 for 0.
        return requested != null ? requested : BigDecimal.ONE.movePointLeft(decimals);
    }

    /** What one row matched - a list, because several products can share a name. */
    private record NameMatch(List<Product> products, boolean uncertain) {
    }

    /** Products indexed the way a file finds them: by barcode, by normalized name. */
    private static final class ProductIndex {

        private final Map<UUID, Product> byId = new HashMap<>();
        /** Normalized Arabic name and English name both point at the product. */
        private final Map<String, List<Product>> byName = new HashMap<>();
        /**
         * Several units, even from different products, can share a barcode, so each key lists all
         * of them.
         */
        private final Map<String, List<ProductUnit>> byBarcode = new HashMap<>();

        ProductIndex(List<Product> products) {
            for (Product product : products) {
                byId.put(product.getId(), product);
                // A set, so a product whose Arabic and English names normalize alike is listed
                // only once under that key.
                Set<String> keys = new LinkedHashSet<>();
                keys.add(MatchKeys.text(product.getNameAr()));
                keys.add(MatchKeys.text(product.getNameEn()));
                for (String key : keys) {
                    // Empty keys are skipped so that they cannot gather unrelated products under
                    // one key.
                    if (!key.isEmpty()) {
                        byName.computeIfAbsent(key, k -> new ArrayList<>()).add(product);
                    }
                }
                for (ProductUnit unit : product.getUnits()) {
                    if (unit.getBarcode() != null) {
                        byBarcode.computeIfAbsent(unit.getBarcode(), k -> new ArrayList<>()).add(unit);
                    }
                }
            }
        }

        Product product(UUID id) {
            return byId.get(id);
        }

        List<ProductUnit> byBarcode(String barcode) {
            return byBarcode.getOrDefault(barcode, List.of());
        }

        /**
         * Matches by name, then by concentration. A product whose concentration is missing on either
         * side still matches, but then the match is flagged uncertain. The manufacturer breaks ties.
         */
        NameMatch byName(String nameAr, String nameEn, String strength, String manufacturer) {
            Set<Product> candidates = new LinkedHashSet<>();
            // The English name is looked up first, so its products lead the candidate order; the
            // set drops a product found by both names.
            for (String name : new String[]{nameEn, nameAr}) {
                String key = MatchKeys.text(name);
                if (!key.isEmpty()) {
                    candidates.addAll(byName.getOrDefault(key, List.of()));
                }
            }
            String strengthKey = MatchKeys.strength(strength);
            List<Product> sure = new ArrayList<>();
            List<Product> unsure = new ArrayList<>();
            for (Product product : candidates) {
                String productStrength = MatchKeys.strength(product.getStrength());
                // Both strengths present and equal gives a sure match, one side missing an unsure
                // one, and two different strengths drop the product; a 500mg row against products
                // at 500mg, 250mg and none gives sure = [500mg].
                if (!strengthKey.isEmpty() && strengthKey.equals(productStrength)) {
                    sure.add(product);
                } else if (strengthKey.isEmpty() || productStrength.isEmpty()) {
                    unsure.add(product);
                }
            }
            // Unsure candidates are used only when no sure one exists.
            List<Product> pool = sure.isEmpty() ? unsure : sure;
            // The manufacturer only narrows a pool of two or more, and a maker that matches none
            // of them leaves the pool as it was.
            if (pool.size() > 1 && manufacturer != null) {
                String makerKey = MatchKeys.text(manufacturer);
                List<Product> sameMaker = pool.stream()
                        .filter(product -> makerKey.equals(MatchKeys.text(product.getManufacturer())))
                        .toList();
                if (!sameMaker.isEmpty()) {
                    pool = sameMaker;
                }
            }
            // uncertain is true whenever the pool came from the unsure list, including when that
            // list is empty.
            return new NameMatch(pool, sure.isEmpty());
        }
    }
}

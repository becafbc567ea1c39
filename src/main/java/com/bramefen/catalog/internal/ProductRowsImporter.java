/*
 * Imports pre-parsed product rows in one transaction, noting a problem for each bad row instead of
 * stopping. importRows loads match keys for every stored product and then handles each row in
 * turn. read turns the row's cells into a product request, with RowCells recording each bad cell.
 * A row is skipped if its name keys are already known, and any barcode used before is flagged. The
 * request is then checked through productService, and on a real run the category is resolved and
 * the product created. Keys from each accepted row join the known set, problems are sorted by line
 * and capped, and an audit entry is written only when the run is not a dry run.
 */
package com.bramefen.catalog.internal;

import com.bramefen.audit.AuditTrail;
import com.bramefen.catalog.DosageForm;
import com.bramefen.common.BusinessException;
import com.bramefen.common.TextNormalizer;
import com.bramefen.currency.CurrencyApi;

import jakarta.persistence.EntityManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Loads products from pre-parsed rows. Like {@link ProductCsvImporter} but never stops at the first
 * bad row: it collects every problem and imports the rest in a single call.
 */
@Service
@Transactional
public class ProductRowsImporter {

    /** Most problems returned in the result; the counts still cover every row. */
    private static final int MAX_PROBLEMS = 1_000;

    /**
     * Unit names used when neither the row nor the request gives one: the first is the pack, the
     * second the small unit.
     */
    private static final String DEFAULT_UNIT = "علبة";
    private static final String DEFAULT_SMALL_UNIT = "ظرف";

    private final ProductService productService;
    private final ProductRepository products;
    private final ProductUnitRepository units;
    private final CategoryService categories;
    private final CurrencyApi currency;
    private final AuditTrail audit;
    private final EntityManager entityManager;

    public ProductRowsImporter(ProductService productService,
                               ProductRepository products,
                               ProductUnitRepository units,
                               CategoryService categories,
                               CurrencyApi currency,
                               AuditTrail audit,
                               EntityManager entityManager) {
        this.productService = productService;
        this.products = products;
        this.units = units;
        this.categories = categories;
        this.currency = currency;
        this.audit = audit;
        this.entityManager = entityManager;
    }

    /**
     * The counts are separate: created includes rows that only passed the check in a dry run,
     * existing holds name matches, and rejected holds rows with bad cells or a BusinessException.
     */
    public ImportDtos.ProductRowsResult importRows(ImportDtos.ProductRowsRequest request) {
        final String base = currency.baseCurrency();
        final int decimals = currency.decimals(base);
        // A missing divisor leaves prices as written. The step defaults to the smallest currency
        // unit, so 2 decimals gives 0.01 and 0 decimals gives 1.
        final BigDecimal divisor = request.priceDivisor() == null ? BigDecimal.ONE : request.priceDivisor();
        final BigDecimal step = request.roundingStep() != null
                ? request.roundingStep() : BigDecimal.ONE.movePointLeft(decimals);
        final String unitName = orDefault(request.unitName(), DEFAULT_UNIT);
        final String smallUnitName = orDefault(request.smallUnitName(), DEFAULT_SMALL_UNIT);

        // Dedup keys of the existing products, loaded once.
        Set<String> known = new HashSet<>();
        // Each stored product adds up to two keys (one per language name) to the known set. These
        // are later matched against every row.
        for (Product existing : products.findAll()) {
            known.addAll(keys(existing.getNameAr(), existing.getNameEn(),
                    existing.getStrength(), existing.getAttributes().color()));
        }
        // The loaded products were only read, so detaching them keeps them out of every later
        // flush.
        entityManager.clear();                 // those were reads

        Set<String> barcodesSeen = new HashSet<>();          // within the file
        Map<String, UUID> categoryIds = new HashMap<>();     // normalized name -> id

        List<ImportDtos.RowProblem> problems = new ArrayList<>();
        int created = 0;
        int existing = 0;
        int rejected = 0;
        int processed = 0;

        List<ImportDtos.ProductRow> rows = request.rows();
        for (int i = 0; i < rows.size(); i++) {
            ImportDtos.ProductRow row = rows.get(i);
            RowCells cells = new RowCells(row.line(), i + 2);

            Parsed parsed = read(row, cells, divisor, decimals, step, unitName, smallUnitName);
            // When any cell failed, parsed holds only nulls, so it must not be used past this
            // point.
            if (!cells.ok()) {
                rejected++;
                add(problems, cells.problems());
                continue;
            }

            List<String> rowKeys = keys(parsed.request().nameAr(), parsed.request().nameEn(),
                    parsed.request().strength(), parsed.request().color());
            // A match on either language key counts as existing, not rejected, and is still
            // reported as ALREADY_EXISTS.
            if (rowKeys.stream().anyMatch(known::contains)) {
                existing++;
                cells.problem("ALREADY_EXISTS", "name", parsed.request().nameAr(), null);
                add(problems, cells.problems());
                continue;
            }

            ProductDtos.ProductRequest productRequest = parsed.request();
            if (parsed.barcode() != null) {
                // Owners found in the database skip the barcodesSeen.add call because of
                // short-circuiting. Either way the problem is only reported, and the row still
                // goes on to be created.
                List<ProductUnit> owners = units.findByBarcode(parsed.barcode());
                if (!owners.isEmpty() || !barcodesSeen.add(parsed.barcode())) {
                    String other = owners.isEmpty() ? null : owners.get(0).getProduct().getNameAr();
                    cells.problem("BARCODE_SHARED", "barcode", parsed.barcode(), other);
                    add(problems, cells.problems());
                }
            }
            try {
                // A dry run validates the same way; only a real run creates.
                productService.check(productRequest);
                if (!request.dryRun()) {
                    // Categories are cached by normalized name, so spellings that normalize alike
                    // resolve once per call. In a dry run no category is looked up or created.
                    UUID categoryId = parsed.category() == null ? null : categoryIds.computeIfAbsent(
                            TextNormalizer.normalize(parsed.category()), n -> categories.findOrCreate(parsed.category()));
                    productService.create(ProductCsvImporter.withCategory(productRequest, categoryId));
                }
                // Adding keys only after success means a later row with the same name, strength
                // and color counts as existing. This happens in dry runs too, so the preview
                // matches a real run.
                known.addAll(rowKeys);
                created++;
            } catch (BusinessException e) {
                rejected++;
                // This bypasses add, so the list can grow past MAX_PROBLEMS. The subList at the
                // return trims it back.
                problems.add(new ImportDtos.RowProblem(cells.line(), e.getCode(), null, null, e.getMessage()));
            }
            // processed counts only rows that reached the check. Every 100th such row flushes
            // pending inserts first, since clear would otherwise drop them.
            processed++;
            if (processed % 100 == 0) {            // keep the persistence context small
                if (!request.dryRun()) {
                    entityManager.flush();
                }
                entityManager.clear();
            }
        }

        if (!request.dryRun()) {
            audit.record("PRODUCTS_IMPORTED", "Product", null,
                    "created=" + created + ", existing=" + existing + ", rejected=" + rejected);
        }
        // Sorting makes the problem order follow the file lines rather than the order problems
        // were raised.
        problems.sort(Comparator.comparingInt(ImportDtos.RowProblem::line));
        return new ImportDtos.ProductRowsResult(created, existing, rejected,
                problems.size() > MAX_PROBLEMS ? problems.subList(0, MAX_PROBLEMS) : problems);
    }

    /** A row that survived reading, with the bits the request does not carry. */
    private record Parsed(ProductDtos.ProductRequest request, String barcode, String category) {}

    /** Reads one row; problems go to {@code cells}, result is only usable when it stayed clean. */
    private static Parsed read(ImportDtos.ProductRow row, RowCells cells,
                               BigDecimal divisor, int decimals, BigDecimal step,
                               String defaultUnit, String defaultSmallUnit) {
        // Every cell is read even after an earlier one fails, so one pass reports all bad cells in
        // the row.
        String nameAr = cells.text("nameAr", row.nameAr(), 200);
        String nameEn = cells.text("nameEn", row.nameEn(), 200);
        String activeIngredient = cells.text("activeIngredient", row.activeIngredient(), 200);
        String strength = cells.text("strength", row.strength(), 50);
        String dosageForm = cells.text("dosageForm", row.dosageForm(), 100);
        String manufacturer = cells.text("manufacturer", row.manufacturer(), 150);
        String category = cells.text("category", row.category(), 100);
        String location = cells.text("location", TextNormalizer.tidy(row.location()), Product.LOCATION_LENGTH);
        Boolean prescription = cells.yesNo("prescriptionRequired", row.prescriptionRequired());
        Boolean controlled = cells.yesNo("controlledSubstance", row.controlledSubstance());
        String barcode = cells.barcode("barcode", row.barcode());
        BigDecimal price = cells.price("price", row.price(), divisor, decimals);
        String unitName = orDefault(cells.text("unitName", row.unitName(), 50), defaultUnit);
        String smallUnitName = orDefault(cells.text("smallUnitName", row.smallUnitName(), 50), defaultSmallUnit);
        Long smallUnitsPerPack = cells.count("smallUnitsPerPack", row.smallUnitsPerPack());
        BigDecimal smallUnitPrice = cells.price("smallUnitPrice", row.smallUnitPrice(), divisor, decimals);
        String color = cells.text("color", TextNormalizer.tidy(row.color()), 50);
        String material = cells.text("material", TextNormalizer.tidy(row.material()), 100);
        String season = cells.text("season", TextNormalizer.tidy(row.season()), 50);
        String madeIn = cells.text("madeIn", TextNormalizer.tidy(row.madeIn()), 100);
        String modelNumber = cells.text("modelNumber", TextNormalizer.tidy(row.modelNumber()), 50);

        // The cells.ok() guard avoids a second report when a name was given but came back null as
        // TOO_LONG.
        if (nameAr == null && nameEn == null && cells.ok()) {
            cells.problem("NAME_REQUIRED", "name", null, null);
        }
        if (price == null && cells.ok()) {
            cells.problem("PRICE_REQUIRED", "price", null, null);
        }
        // Returning nulls is harmless because the caller tests cells.ok() before touching the
        // result.
        if (!cells.ok()) {
            return new Parsed(null, null, null);
        }

        List<ProductDtos.UnitRequest> unitRequests = new ArrayList<>();
        // With more than one small unit per pack, two units are built. The small unit has factor 1
        // and no barcode, while the pack holds smallUnitsPerPack, carries the barcode and is the
        // default for sale. A count of 1 or none gives a single unit.
        if (smallUnitsPerPack != null && smallUnitsPerPack > 1) {
            // ProductUnitsValidator rejects two units with the same normalized name, so a clash
            // gets a suffix such as "(1/10)".
            if (TextNormalizer.normalize(smallUnitName).equals(TextNormalizer.normalize(unitName))) {
                smallUnitName = smallUnitName + " (1/" + smallUnitsPerPack + ")";
            }
            // Without an explicit small price, the pack price is divided with 10 decimals and then
            // rounded to the step. For example, 1000 over 10 with step 1 gives 100.
            BigDecimal smallPrice = smallUnitPrice != null ? smallUnitPrice
                    : PriceRounding.roundToStep(
                            price.divide(BigDecimal.valueOf(smallUnitsPerPack), 10, RoundingMode.HALF_UP), step);
            // If rounding leaves zero or less, the small unit costs one step, which keeps the
            // validator's positive-price rule.
            if (smallPrice.signum() <= 0) {
                smallPrice = step;
            }
            unitRequests.add(new ProductDtos.UnitRequest(smallUnitName, 1L, null, smallPrice, false));
            unitRequests.add(new ProductDtos.UnitRequest(unitName, smallUnitsPerPack, barcode, price, true));
        } else {
            unitRequests.add(new ProductDtos.UnitRequest(unitName, 1L, barcode, price, true));
        }

        // A missing dosage form becomes OTHER rather than a row problem.
        DosageForm normalizedForm = dosageForm == null ? DosageForm.OTHER : ProductCsvImporter.dosageForm(dosageForm);
        // nameAr falls back to nameEn, so the request always carries a name in that field.
        ProductDtos.ProductRequest productRequest = new ProductDtos.ProductRequest(
                nameAr != null ? nameAr : nameEn, nameEn, activeIngredient, strength, normalizedForm,
                manufacturer, null, prescription, controlled, null, null, null, location, unitRequests, true,
                null, null, null, null, null, null,
                null, null, color, material, season, madeIn, modelNumber, null);
        return new Parsed(productRequest, barcode, category);
    }

    /** Dedup keys: normalized name + strength + color for both language fields. */
    private static List<String> keys(String nameAr, String nameEn, String strength, String color) {
        // Strength and color form the variant part, so the same name with a different strength or
        // color is a different product. A name that normalizes to empty adds no key.
        String variant = MatchKeys.strength(strength) + "|" + MatchKeys.text(color);
        List<String> out = new ArrayList<>(2);
        for (String name : new String[]{nameAr, nameEn}) {
            String key = MatchKeys.text(name);
            if (!key.isEmpty()) {
                out.add(key + "|" + variant);
            }
        }
        return out;
    }

    /**
     * Entries beyond MAX_PROBLEMS are dropped without notice, but the counts still include their
     * rows.
     */
    private static void add(List<ImportDtos.RowProblem> problems, List<ImportDtos.RowProblem> more) {
        for (ImportDtos.RowProblem problem : more) {
            if (problems.size() < MAX_PROBLEMS) {
                problems.add(problem);
            }
        }
    }

    /**
     * Blank or whitespace-only values fall back just like null.
     */
    private static String orDefault(String value, String fallback) {
        String trimmed = TextNormalizer.blankToNull(value);
        return trimmed == null ? fallback : trimmed;
    }
}

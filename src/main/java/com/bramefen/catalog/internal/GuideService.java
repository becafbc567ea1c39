package com.bramefen.catalog.internal;

import com.bramefen.audit.AuditTrail;
import com.bramefen.catalog.DosageForm;
import com.bramefen.catalog.internal.GuideDtos.GuideClearResult;
import com.bramefen.catalog.internal.GuideDtos.GuideImportRequest;
import com.bramefen.catalog.internal.GuideDtos.GuideImportResult;
import com.bramefen.catalog.internal.GuideDtos.GuideItemResponse;
import com.bramefen.catalog.internal.GuideDtos.GuideRow;
import com.bramefen.catalog.internal.GuideDtos.GuideStatus;
import com.bramefen.catalog.internal.ImportDtos.RowProblem;
import com.bramefen.common.BaseEntity;
import com.bramefen.common.NotFoundException;
import com.bramefen.common.PageResult;
import com.bramefen.common.TextNormalizer;
import com.bramefen.currency.CurrencyApi;

import jakarta.persistence.EntityManager;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * Imports drug guide rows and price lists, links guide entries to products,
 * and reports how many linked products the guide would now change.
 */
@Service
@Transactional
@RequiredArgsConstructor
public class GuideService {

    /**
     * Rows per lookup query and per flush-and-clear.
     */
    private static final int CHUNK = 500;

    /**
     * Cap on reported problems, not on rejections.
     */
    private static final int MAX_PROBLEMS = 1000;

    private static final int MAX_PAGE = 1000;

    static final String LIST_CURRENCY = "SYP";

    private final GuideItemRepository items;
    private final ProductRepository products;
    private final PriceUpdateService priceUpdates;
    private final GuideLinker linker;
    private final CurrencyApi currency;
    private final AuditTrail audit;
    private final Clock clock;
    private final EntityManager entityManager;

    public GuideImportResult importRows(GuideImportRequest request) {
        if (request.dryRun()) {
            // A dry run still saves, flushes, links and previews, so every count is real. Only the
            // final commit is rolled back.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
        }
        String source = TextNormalizer.blankToNull(request.source());
        // A missing divisor leaves prices as given.
        BigDecimal divisor = request.priceDivisor() == null ? BigDecimal.ONE : request.priceDivisor();
        int decimals = currency.decimals(currency.baseCurrency());

        List<RowProblem> problems = new ArrayList<>();
        int rejected = 0;
        Map<String, GuideItemDetails> byKey = new LinkedHashMap<>();
        List<GuideRow> rows = request.rows();
        for (int i = 0; i < rows.size(); i++) {
            GuideRow row = rows.get(i);
            RowCells cells = new RowCells(row.line(), i + 2);
            GuideItemDetails details = read(row, cells, divisor, decimals);
            if (!cells.ok()) {
                rejected++;
                for (RowProblem problem : cells.problems()) {
                    // Only the first MAX_PROBLEMS problems are returned, but rejected counts every
                    // failed row.
                    if (problems.size() < MAX_PROBLEMS) {
                        problems.add(problem);
                    }
                }
                continue;
            }
            String key = MatchKeys.guideItem(details.nameAr(), details.nameEn(),
                    details.strength(), details.manufacturer(), details.pack(), details.packSize());
            // The second identical line overwrites the first: the file is the newest word.
            byKey.put(key, details);
        }

        // One instant stamps every entry touched by this import.
        Instant now = clock.instant();
        int added = 0;
        int updated = 0;
        int unchanged = 0;
        List<String> keys = new ArrayList<>(byKey.keySet());
        for (int start = 0; start < keys.size(); start += CHUNK) {
            List<String> chunk = keys.subList(start, Math.min(start + CHUNK, keys.size()));
            Map<String, GuideItem> existing = findExisting(chunk, byKey);
            for (String key : chunk) {
                GuideItem item = existing.get(key);
                if (item == null) {
                    items.save(new GuideItem(key, byKey.get(key), source, now));
                    added++;
                } else if (item.merge(byKey.get(key), source, now)) {
                    updated++;
                } else {
                    unchanged++;
                }
            }
            // Flushing and clearing per chunk keeps the persistence context small. Entries from
            // earlier chunks are detached afterwards.
            entityManager.flush();
            entityManager.clear();
        }

        // Link the new entries and count the price differences; a dry run is not audited.
        int linked = linker.linkAll();
        // The preview runs inside this transaction, so it sees the rows just written and linked.
        int differences = priceUpdates.preview(new PriceUpdateDtos.PriceUpdatePreviewRequest(true, null, null,
                List.of())).changes().size();

        if (!request.dryRun()) {
            audit.record("GUIDE_IMPORTED", "GuideItem", null, "source=" + source
                    + ", added=" + added + ", updated=" + updated
                    + ", unchanged=" + unchanged + ", rejected=" + rejected + ", linked=" + linked);
        }

        problems.sort(Comparator.comparingInt(RowProblem::line));
        return new GuideImportResult(added, updated, unchanged, rejected, problems, linked, differences);
    }

    /** One row of a price list with its code, source, category and service flag. */
    record ListedRow(String code, String source, String category, boolean service, GuideRow row) {}

    /** A validated list row with its match key and effective source. */
    private record Listed(String code, String key, GuideItemDetails details, String source, int line) {}

    /**
     * Applies one price list. Every row needs a code; an entry is matched by
     * its list code first and by its match key otherwise. Prices are kept only
     * when the base currency is the list currency. The import is always audited.
     */
    GuideImportResult importList(String listSource, List<ListedRow> rows) {
        String base = currency.baseCurrency();
        int decimals = currency.decimals(base);

        List<RowProblem> problems = new ArrayList<>();
        int rejected = 0;
        Map<String, Listed> byCode = new LinkedHashMap<>();
        Map<String, String> codeOfKey = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            ListedRow listed = rows.get(i);
            RowCells cells = new RowCells(listed.row().line(), i + 2);
            GuideItemDetails details = read(listed.row(), cells, BigDecimal.ONE, decimals)
                    .withCategory(TextNormalizer.blankToNull(listed.category()))
                    .withService(listed.service());
            // Prices are rounded to the base currency's decimals, then dropped when that base is
            // not the list currency.
            if (!LIST_CURRENCY.equals(base)) {
                // List prices are in the list currency; any other base currency drops them.
                details = details.withoutPrice();
            }
            String key = null;
            if (cells.ok()) {
                key = MatchKeys.guideItem(details.nameAr(), details.nameEn(),
                        details.strength(), details.manufacturer(), details.pack(), details.packSize());
                if (listed.code() == null || listed.code().isBlank()) {
                    cells.problem("CODE_REQUIRED", "code", null, null);
                } else if (byCode.containsKey(listed.code())) {
                    cells.problem("CODE_TWICE", "code", listed.code(), null);
                } else {
                    // A key is reserved by the first valid code that reaches it. A later code with
                    // the same medicine is rejected and names the first code.
                    String sameKey = codeOfKey.putIfAbsent(key, listed.code());
                    if (sameKey != null) {
                        cells.problem("SAME_MEDICINE", "code", listed.code(), sameKey);
                    }
                }
            }
            if (!cells.ok()) {
                rejected++;
                for (RowProblem problem : cells.problems()) {
                    if (problems.size() < MAX_PROBLEMS) {
                        problems.add(problem);
                    }
                }
                continue;
            }
            // The row's own source wins over the list's.
            String source = TextNormalizer.blankToNull(listed.source());
            // A null code never reaches byCode, so byCode.containsKey(holder.getListCode()) is
            // false for an entry without a code.
            byCode.put(listed.code(), new Listed(listed.code(), key, details,
                    source != null ? source : TextNormalizer.blankToNull(listSource), cells.line()));
        }

        Instant now = clock.instant();
        int added = 0;
        int updated = 0;
        int unchanged = 0;
        List<Listed> listed = new ArrayList<>(byCode.values());
        Set<Listed> deferred = new HashSet<>();
        for (int start = 0, end; start < listed.size(); start = end) {
            end = Math.min(start + CHUNK, listed.size());
            // The chunk is copied because deferred rows are appended to listed while the chunk is
            // walked; a subList view would then fail on its next access.
            List<Listed> chunk = List.copyOf(listed.subList(start, end));
            // Entries matched by code and by key, fetched for the whole chunk.
            Map<String, GuideItem> coded = new HashMap<>();
            for (GuideItem item : items.findByListCodeIn(chunk.stream().map(Listed::code).toList())) {
                coded.put(item.getListCode(), item);
            }
            Map<String, GuideItem> keyed = new HashMap<>();
            for (GuideItem item : items.findByMatchKeyIn(chunk.stream().map(Listed::key).toList())) {
                keyed.put(item.getMatchKey(), item);
            }
            for (Listed row : chunk) {
                GuideItem item = coded.get(row.code());
                GuideItem holder = keyed.get(row.key());
                // Identity comparison holds because both maps were filled in the same persistence
                // context, which returns one instance per entry.
                if (holder != null && holder != item && byCode.containsKey(holder.getListCode())) {
                    // Another code of this list holds the key: the row waits until that
                    // code's row has moved the entry to its own key.
                    if (deferred.add(row)) {
                        // The loop bound rereads listed.size(), so the appended row comes back in
                        // a later chunk, after the holder's row has run. The set lets each row be
                        // deferred only once.
                        listed.add(row);
                        continue;
                    }
                    // Still held after that: the row is set aside, the rest of the file still lands.
                    rejected++;
                    if (problems.size() < MAX_PROBLEMS) {
                        problems.add(new RowProblem(row.line(), "SAME_MEDICINE", "code",
                                row.code(), holder.getListCode()));
                    }
                    continue;
                }
                if (item == null && holder == null) {
                    GuideItem created = new GuideItem(row.key(), row.details(), row.source(), now);
                    created.giveCode(row.code());
                    created.priceFromList(row.details().price() != null);
                    items.save(created);
                    added++;
                } else if (item == null) {
                    // An entry without this code holds the key: it takes the code and the row.
                    holder.giveCode(row.code());
                    take(holder, row, now);
                    updated++;
                } else {
                    // The code wins over the key: the entry is rekeyed to the
                    // row's key. An entry already holding that key is merged in
                    // and deleted; its product link passes on when this entry
                    // has none.
                    boolean changed = false;
                    if (!item.getMatchKey().equals(row.key())) {
                        if (holder != null) {
                            item.takeOver(holder);
                            // The product is read before the delete. It passes on only when this
                            // entry has no link of its own.
                            UUID product = item.getProductId() == null
                                    ? holder.getProductId() : null;
                            items.delete(holder);
                            // JPA does not promise to write a delete before an update in the same
                            // flush. Flushing here removes the holder before this entry takes its
                            // key and product.
                            entityManager.flush();
                            if (product != null) {
                                item.linkTo(product);
                            }
                        }
                        // The maps are updated so later rows of this chunk see the entry under its
                        // new key and no longer find it under the old one.
                        keyed.remove(item.getMatchKey());
                        item.rekey(row.key());
                        keyed.put(row.key(), item);
                        // A later row of this chunk may create a new entry under the key just
                        // given up. Flushing the rekey now writes the old key away before that
                        // insert.
                        entityManager.flush();
                        changed = true;
                    }
                    if (take(item, row, now) || changed) {
                        updated++;
                    } else {
                        unchanged++;
                    }
                }
            }
            entityManager.flush();
            entityManager.clear();
        }

        int linked = linker.linkAll();
        int differences = priceUpdates.preview(new PriceUpdateDtos.PriceUpdatePreviewRequest(true, null, null,
                List.of())).changes().size();

        audit.record("GUIDE_IMPORTED", "GuideItem", null, "source=" + listSource
                + ", added=" + added + ", updated=" + updated
                + ", unchanged=" + unchanged + ", rejected=" + rejected + ", linked=" + linked);

        problems.sort(Comparator.comparingInt(RowProblem::line));
        return new GuideImportResult(added, updated, unchanged, rejected, problems, linked, differences);
    }

    /**
     * Merges a list row into an existing entry. A merged price marks the entry
     * as priced from the list.
     */
    private static boolean take(GuideItem entry, Listed row, Instant now) {
        boolean theirs = entry.pricedByThePharmacy();
        // For a pharmacy-priced entry, the row's price is dropped and a null source keeps the
        // entry's own source.
        GuideItemDetails details = theirs ? row.details().withoutPrice() : row.details();
        // An entry the pharmacy prices keeps its price and its source.
        boolean changed = entry.merge(details, theirs ? null : row.source(), now);
        // The list-price mark is only ever set here, never cleared. A row without a price leaves
        // it as it was.
        if (details.price() != null) {
            entry.priceFromList(true);
        }
        return changed;
    }

    /**
     * Resolves chunk rows to their existing entries in up to three batched
     * queries. A row not found by its own key that carries both names also
     * tries the key built from its Arabic name alone, so the same medicine is
     * not added twice. A row still unplaced finds its entry by barcode, when
     * exactly one entry not yet taken carries that barcode with a compatible
     * strength. Every entry found is rekeyed to its row's key.
     */
    private Map<String, GuideItem> findExisting(List<String> chunk, Map<String, GuideItemDetails> byKey) {
        Map<String, GuideItem> found = new HashMap<>();
        for (GuideItem item : items.findByMatchKeyIn(chunk)) {
            found.put(item.getMatchKey(), item);
        }
        // Entries found by their own key are taken, so a fallback lookup cannot hand them to a
        // second row.
        Set<UUID> taken = found.values().stream().map(BaseEntity::getId)
                .collect(Collectors.toCollection(HashSet::new));
        Map<String, String> arabicKeys = new HashMap<>(); // Arabic-keyed lookup → the row's own key
        for (String key : chunk) {
            var row = byKey.get(key);
            if (!found.containsKey(key) && row.nameAr() != null && row.nameEn() != null) {
                // Two rows that yield the same Arabic-only key share one lookup slot. The later
                // row overwrites the earlier one.
                arabicKeys.put(MatchKeys.guideItem(row.nameAr(), null,
                        row.strength(), row.manufacturer(), row.pack(), row.packSize()), key);
            }
        }
        if (!arabicKeys.isEmpty()) {
            for (GuideItem item : items.findByMatchKeyIn(arabicKeys.keySet())) {
                if (taken.add(item.getId())) { // one entry, one row of this upload
                    found.put(arabicKeys.get(item.getMatchKey()), item);
                }
            }
        }
        Map<String, List<String>> byBarcode = new HashMap<>();
        for (String key : chunk) {
            var row = byKey.get(key);
            if (!found.containsKey(key) && row.barcode() != null) {
                byBarcode.computeIfAbsent(row.barcode(), code -> new ArrayList<>()).add(key);
            }
        }
        if (!byBarcode.isEmpty()) {
            var withBarcode = items.findByBarcodeIn(byBarcode.keySet()).stream()
                    .collect(Collectors.groupingBy(GuideItem::getBarcode));
            for (Map.Entry<String, List<String>> entry : byBarcode.entrySet()) {
                for (String key : entry.getValue()) {
                    String strength = MatchKeys.strength(byKey.get(key).strength());
                    var candidates = withBarcode.getOrDefault(entry.getKey(), List.of()).stream()
                            .filter(candidate -> !taken.contains(candidate.getId()))
                            .filter(candidate -> sameStrength(strength, MatchKeys.strength(candidate.getStrength())))
                            .toList();
                    // A match needs exactly one candidate. Claiming it removes it from the
                    // candidates of later rows with the same barcode.
                    if (candidates.size() == 1) {
                        found.put(key, candidates.get(0));
                        taken.add(candidates.get(0).getId());
                    }
                    // No match or several: the row becomes a new entry.
                }
            }
        }
        // Whatever an entry answered to during this upload, it stays there:
        // a later row of the same file must find it by the key it now carries.
        found.forEach((mapKey, mapItem) -> {
            // The target key is free in this chunk, because a row reaches a fallback only when no
            // entry carries its own key.
            if (!mapItem.getMatchKey().equals(mapKey)) {
                mapItem.rekey(mapKey);
            }
        });
        return found;
    }

    /**
     * An empty normalized strength on either side counts as compatible.
     */
    private static boolean sameStrength(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b);
    }

    private static GuideItemDetails read(GuideRow row, RowCells cells, BigDecimal divisor, int decimals) {
        String nameAr = cells.text("nameAr", row.nameAr(), 200);
        String nameEn = cells.text("nameEn", row.nameEn(), 200);
        String ingredient = cells.text("activeIngredient", row.activeIngredient(), 300);
        String strength = cells.text("strength", row.strength(), 100);
        String form = cells.text("dosageForm", row.dosageForm(), 100);
        String manufacturer = cells.text("manufacturer", row.manufacturer(), 150);
        String pack = cells.text("pack", row.pack(), 200);
        Long packSize = cells.count("packSize", row.packSize());
        BigDecimal price = cells.price("price", row.price(), divisor, decimals);
        String barcode = cells.barcode("barcode", row.barcode());
        // A missing name is reported only when the other cells passed, so a broken row does not
        // list it as well.
        if (cells.ok() && nameAr == null && nameEn == null) {
            cells.problem("NAME_REQUIRED", "name", null, null);
        }
        // A blank dosage form becomes OTHER rather than a problem.
        DosageForm dosageForm = form == null ? DosageForm.OTHER : ProductCsvImporter.dosageForm(form);
        return new GuideItemDetails(nameAr, nameEn, ingredient, strength, dosageForm, manufacturer, pack,
                packSize, price, barcode, null, null);
    }

    @Transactional(readOnly = true)
    public PageResult<GuideItemResponse> search(String query, int page, int size) {
        // A negative page becomes 0, size is held to 1..MAX_PAGE, and sorting by id keeps paging
        // stable.
        var pageable = PageRequest.of(Math.max(page, 0), Math.min(Math.max(size, 1), MAX_PAGE),
                Sort.by("id"));
        // A null or blank query lists the whole guide.
        String trimmed = query == null ? "" : query.trim();
        Page<GuideItem> result = trimmed.isEmpty()
                ? items.findAll(pageable)
                : items.search(TextNormalizer.containsPattern(trimmed), TextNormalizer.normalizeDigits(trimmed),
                pageable);
        return PageResult.of(result, GuideItemResponse::of);
    }

    @Transactional(readOnly = true)
    public GuideStatus status() {
        // An empty guide reports null for the last update time and source.
        GuideItem latest = items.findFirstByOrderByUpdatedAtDesc().orElse(null);
        return new GuideStatus(items.count(), items.countByProductIdIsNotNull(),
                latest == null ? null : latest.getUpdatedAt(),
                latest == null ? null : latest.getSource(),
                items.sumOfVersions());
    }

    /** Joins an entry to a product — the one the user says is the same medicine. */
    public GuideItemResponse link(UUID itemId, UUID productId) {
        var product = products.findById(productId)
                .orElseThrow(() -> new NotFoundException("Product", productId));
        GuideItem item = linker.link(itemId, product);
        audit.record("GUIDE_ITEM_LINKED", "GuideItem", item.getId(), product.getNameAr());
        return GuideItemResponse.of(item);
    }

    /** Discards the guide itself. Catalogue rows it already enriched are left alone. */
    public GuideClearResult clear() {
        // The count is read before the delete. deleteAllInBatch issues one bulk delete without
        // entity callbacks.
        int count = (int) items.count();
        items.deleteAllInBatch();
        audit.record("GUIDE_CLEARED", "GuideItem", null, "removed=" + count);
        return new GuideClearResult(count);
    }
}

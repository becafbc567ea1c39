/*
 * Answers inventory read queries by summing stock_movement quantities per batch in SQL and rolling
 * them up per product, with "today" taken from the injected clock to decide which batches count as
 * expired. The stock and stockOf paths share STOCK_SELECT, stockFrom and stockRow to build
 * StockRow values, then pass them through withDisplay, which runs one unitSizes query for all rows
 * and formats on-hand quantity with QuantityFormatter. batches, expiring, movements and
 * alternatives each run their own query. movements carries a running balance across mapped rows,
 * and alternatives merges catalog alternatives with sellable sums. stockOf, batches and movements
 * call catalog.getProduct before querying, and timestamp and instant convert between bound UTC
 * values and Instant.
 */
package com.bramefen.inventory.internal;

import com.bramefen.catalog.CatalogApi;
import com.bramefen.catalog.ProductInfo;
import com.bramefen.catalog.SerialTracking;
import com.bramefen.common.DateRange;
import com.bramefen.common.PageResult;
import com.bramefen.common.Paging;
import com.bramefen.common.TextNormalizer;
import com.bramefen.inventory.internal.InventoryDtos.AlternativeRow;
import com.bramefen.inventory.internal.InventoryDtos.BatchRow;
import com.bramefen.inventory.internal.InventoryDtos.ExpiringRow;
import com.bramefen.inventory.internal.InventoryDtos.MovementRow;
import com.bramefen.inventory.internal.InventoryDtos.ProductMovements;
import com.bramefen.inventory.internal.InventoryDtos.StockRow;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Read models over the {@code batch} / {@code stock_movement} ledger: current stock levels,
 * batch breakdowns, expiry tracking, movement history and alternatives. Stock is always
 * {@code SUM(stock_movement.quantity)}; "sellable" excludes expired batches.
 *
 * <p><b>N+1 avoidance:</b> {@link #stock} aggregates stock once in a query over the
 * (batch-filtered) movement ledger, then enriches returned rows with one unit-size lookup for
 * the whole page — never a query per product.
 */
@Service
@Transactional(readOnly = true)
public class InventoryQueryService {

    private final JdbcClient jdbc;
    private final CatalogApi catalog;
    /**
     * Every notion of "today" and the zone for range boundaries comes from this clock, so expiry
     * and range decisions follow its date rather than the machine's.
     */
    private final Clock clock;

    public InventoryQueryService(JdbcClient jdbc, CatalogApi catalog, Clock clock) {
        this.jdbc = jdbc;
        this.catalog = catalog;
        this.clock = clock;
    }

    /** Paged stock overview, optionally restricted to below-reorder-level products. */
    public PageResult<StockRow> stock(String query, boolean lowStockOnly, int page, int size) {
        // The offset below is pageIndex * pageSize, so a pageIndex of 2 with pageSize 20 skips 40
        // rows.
        int pageIndex = Paging.page(page);
        int pageSize = Paging.size(size);

        Map<String, Object> params = new HashMap<>();
        // Bound up front because the SQL built by stockFrom refers to :today in its sellable and
        // nearest_expiry columns.
        params.put("today", LocalDate.now(clock));

        StringBuilder where = new StringBuilder(" WHERE p.active = TRUE AND p.service = FALSE");
        // A null or blank query adds no text condition, so every active, non-service product is
        // listed.
        if (query != null && !query.isBlank()) {
            // Barcode and serial/IMEI are matched exactly, alongside the search_text LIKE.
            where.append(" AND (p.search_text LIKE :pattern")
                    .append(" OR p.id IN (SELECT u.product_id FROM product_unit u WHERE u.barcode = :barcode)")
                    .append(" OR p.id IN (SELECT n.product_id FROM batch n WHERE n.serial_number IN (:imei, :serial)))");
            // The same raw query is normalized separately for each column it is matched against,
            // so one input can hit by name text, barcode or batch serial number.
            params.put("pattern", TextNormalizer.containsPattern(query));
            params.put("barcode", TextNormalizer.normalizeDigits(query));
            params.put("imei", SerialTracking.IMEI.normalize(query));
            params.put("serial", SerialTracking.SERIAL.normalize(query));
        }
        params.put("limit", pageSize);
        params.put("offset", pageIndex * pageSize);

        // The low-stock filter compares the stock aggregate, so counting and paging run over
        // the full stock join. Without the filter, counting and paging run over product only,
        // and the stock aggregate is computed just for the ids of the page.
        if (lowStockOnly) {
            where.append(" AND COALESCE(s.sellable, 0) <= p.reorder_level");
            // stockFrom(false) aggregates over the whole ledger, because the page's ids are not
            // known before filtering on the aggregate.
            long total = jdbc.sql("SELECT COUNT(*) " + stockFrom(false) + where)
                    .params(params).query(Long.class).single();
            // The id tiebreak keeps paging deterministic when several products share the same
            // Arabic name.
            List<StockRow> rows = jdbc.sql(STOCK_SELECT + stockFrom(false) + where
                            + " ORDER BY p.name_ar, p.id LIMIT :limit OFFSET :offset")
                    .params(params)
                    .query(InventoryQueryService::stockRow)
                    .list();
            return PageResult.of(withDisplay(rows), pageIndex, pageSize, total);
        }

        // On this path the where clause touches only product columns, so counting needs no stock
        // join.
        long total = jdbc.sql("SELECT COUNT(*) FROM product p" + where)
                .params(params).query(Long.class).single();
        List<UUID> ids = jdbc.sql("SELECT p.id FROM product p" + where
                        + " ORDER BY p.name_ar, p.id LIMIT :limit OFFSET :offset")
                .params(params)
                .query(UUID.class)
                .list();
        // An empty page returns without a query, avoiding an IN list with no values. Only today
        // and ids are bound because this statement has no pattern or limit, and the ORDER BY is
        // repeated because IN does not keep the order of the id list.
        List<StockRow> rows = ids.isEmpty() ? List.of()
                : jdbc.sql(STOCK_SELECT + stockFrom(true)
                                + " WHERE p.id IN (:ids) ORDER BY p.name_ar, p.id")
                .param("today", params.get("today"))
                .param("ids", ids)
                .query(InventoryQueryService::stockRow).list();
        return PageResult.of(withDisplay(rows), pageIndex, pageSize, total);
    }

    /** A single product's stock roll-up. */
    public StockRow stockOf(UUID productId) {
        catalog.getProduct(productId); // existence check through the catalog
        // stockFrom(true) adds no active or service filter and the product is LEFT JOINed, so an
        // existing product yields exactly one row even without any batches, which getFirst relies
        // on.
        List<StockRow> rows = jdbc.sql(STOCK_SELECT + stockFrom(true) + " WHERE p.id IN (:ids)")
                .param("today", LocalDate.now(clock))
                .param("ids", List.of(productId))
                .query(InventoryQueryService::stockRow).list();
        return withDisplay(rows).getFirst();
    }

    /**
     * Pairs with stockFrom, which defines aliases p and s. COALESCE turns a product without
     * movements into 0 on_hand and 0 sellable, while nearest_expiry and serial_numbers stay null.
     */
    private static final String STOCK_SELECT = """
            SELECT p.id, p.name_ar, p.name_en, p.color, p.strength, p.reorder_level,
                   COALESCE(s.on_hand, 0) AS on_hand, COALESCE(s.sellable, 0) AS sellable, s.nearest_expiry,
                   s.serial_numbers
            """;

    /**
     * The first placeholder filters the movement sums and the second the batches. Example: batch A
     * has 10 left and expired yesterday, batch B has 4 left and no expiry date, giving on_hand 14,
     * sellable 4 and nearest_expiry null, since A is excluded and MIN ignores B's null date. A
     * batch expiring today still counts as sellable because the test is >= today.
     */
    private static String stockFrom(boolean among) {
        // Per-product stock aggregate; with among, both the movement sums and the batches are
        // restricted to :ids. Serial numbers are collected only for batches still in stock.
        return """
                FROM product p
                LEFT JOIN (
                    SELECT b.product_id,
                           SUM(q.qty) AS on_hand,
                           SUM(CASE WHEN b.expiry_date IS NULL OR b.expiry_date >= :today THEN q.qty ELSE 0 END) AS sellable,
                           MIN(CASE WHEN q.qty > 0 AND (b.expiry_date IS NULL OR b.expiry_date >= :today)
                                    THEN b.expiry_date END) AS nearest_expiry,
                           ARRAY_AGG(b.serial_number ORDER BY b.received_at, b.serial_number)
                               FILTER (WHERE q.qty > 0 AND b.serial_number IS NOT NULL) AS serial_numbers
                      FROM batch b
                      JOIN (SELECT batch_id, SUM(quantity) AS qty FROM stock_movement %s GROUP BY batch_id) q
                        ON q.batch_id = b.id
                     %s
                     GROUP BY b.product_id
                ) s ON s.product_id = p.id
                """.formatted(among ? "WHERE product_id IN (:ids)" : "", among ? "WHERE b.product_id IN (:ids)" : "");
    }

    /**
     * lowStock repeats the SQL filter's rule in Java, sellable <= reorder_level, so sellable 3
     * with reorder level 5 is low and so is 5 with 5. The display field is left null for
     * withDisplay to fill.
     */
    private static StockRow stockRow(ResultSet rs, int n) throws SQLException {
        return new StockRow(
                rs.getObject("id", UUID.class),
                rs.getString("name_ar"),
                rs.getString("name_en"),
                rs.getString("color"),
                rs.getString("strength"),
                rs.getLong("reorder_level"),
                rs.getLong("on_hand"),
                rs.getLong("sellable"),
                rs.getObject("nearest_expiry", LocalDate.class),
                rs.getLong("sellable") <= rs.getLong("reorder_level"),
                null,
                serialNumbers(rs.getArray("serial_numbers")));
    }

    /**
     * ARRAY_AGG with FILTER yields SQL NULL when no batch qualifies, and the LEFT JOIN yields NULL
     * for products without batches. Both cases become an empty list.
     */
    private static List<String> serialNumbers(Array array) throws SQLException {
        return array == null ? List.of() : List.of((String[]) array.getArray());
    }

    /** One batched unit-size lookup for the page, then per-row display strings. */
    private List<StockRow> withDisplay(List<StockRow> rows) {
        // Rows are rebuilt with the formatted quantity in place of the null display. Products
        // without any product_unit rows are described with an empty size list.
        Map<UUID, List<QuantityFormatter.UnitSize>> units = unitSizes(rows.stream()
                .map(StockRow::productId).toList());
        return rows.stream()
                .map(row -> new StockRow(row.productId(), row.nameAr(), row.nameEn(), row.color(),
                        row.strength(), row.reorderLevel(), row.onHand(), row.sellable(),
                        row.nearestExpiry(), row.lowStock(),
                        QuantityFormatter.describe(row.onHand(), units.getOrDefault(row.productId(), List.of())),
                        row.serialNumbers()))
                .toList();
    }

    /** Batch breakdown for a product; {@code includeEmpty} keeps batches with nothing remaining. */
    public List<BatchRow> batches(UUID productId, boolean includeEmpty) {
        catalog.getProduct(productId);
        LocalDate today = LocalDate.now(clock);
        // Reuses the batched lookup with a single id, so batch rows are described with the same
        // unit sizes as the stock overview.
        Map<UUID, List<QuantityFormatter.UnitSize>> units = unitSizes(List.of(productId));
        List<QuantityFormatter.UnitSize> sizes = units.getOrDefault(productId, List.of());
        // The LEFT JOIN gives batches with no movements a remaining of 0. With includeEmpty false,
        // HAVING drops only batches whose sum is exactly zero, so a negative remainder is still
        // listed. Undated batches sort after dated ones.
        return jdbc.sql("""
                        SELECT b.id, b.batch_number, b.expiry_date, b.unit_cost, b.received_at, b.supplier_id, b.serial_number,
                               COALESCE(SUM(m.quantity), 0) AS remaining
                          FROM batch b
                          LEFT JOIN stock_movement m ON m.batch_id = b.id
                         WHERE b.product_id = :productId
                         GROUP BY b.id
                        HAVING :includeEmpty OR COALESCE(SUM(m.quantity), 0) <> 0
                         ORDER BY b.expiry_date NULLS LAST, b.received_at
                        """)
                .param("productId", productId)
                .param("includeEmpty", includeEmpty)
                .query((rs, n) -> {
                    // A batch is flagged expired only when its date is strictly before today,
                    // matching the sellable rule in stockFrom, where a batch expiring today is
                    // still sellable.
                    LocalDate expiry = rs.getObject("expiry_date", LocalDate.class);
                    long remaining = rs.getLong("remaining");
                    return new BatchRow(
                            rs.getObject("id", UUID.class),
                            rs.getString("batch_number"),
                            expiry,
                            expiry != null && expiry.isBefore(today),
                            rs.getBigDecimal("unit_cost"),
                            instant(rs.getObject("received_at", OffsetDateTime.class)),
                            rs.getObject("supplier_id", UUID.class),
                            remaining,
                            QuantityFormatter.describe(remaining, sizes),
                            rs.getString("serial_number"));
                })
                .list();
    }

    /**
     * Batches expiring within {@code windowDays} (inclusive), nearest first. With
     * {@code includeExpired}, already-expired batches with remaining stock are included too.
     * Zero-stock batches are skipped. {@code value} is remaining qty × unit cost.
     */
    public List<ExpiringRow> expiring(int windowDays, boolean includeExpired) {
        // The window is inclusive at both ends: with windowDays 30, a batch expiring exactly 30
        // days from today is listed.
        LocalDate today = LocalDate.now(clock);
        // Without includeExpired the lower bound is today, so only batches expiring from today up
        // to the window end remain. The inner HAVING SUM > 0 already drops zero and negative
        // remainders.
        String expiredFilter = includeExpired ? "" : " AND b.expiry_date >= :today";
        return jdbc.sql("""
                        SELECT b.id AS batch_id, p.id AS product_id, p.name_ar, p.strength, b.batch_number, b.expiry_date,
                               q.remaining, b.unit_cost
                          FROM batch b
                          JOIN product p ON p.id = b.product_id
                          JOIN (SELECT batch_id, SUM(quantity) AS remaining
                                  FROM stock_movement GROUP BY batch_id HAVING SUM(quantity) > 0) q ON q.batch_id = b.id
                         WHERE b.expiry_date IS NOT NULL AND b.expiry_date <= :until
                        """ + expiredFilter + " ORDER BY b.expiry_date, p.name_ar")
                .param("until", today.plusDays(windowDays))
                .param("today", today)
                .query((rs, n) -> {
                    // Days left is negative for expired batches, so a batch that expired three
                    // days ago reports -3. The value rounds half up to two places: 3 remaining at
                    // unit cost 0.335 gives 1.005, which becomes 1.01.
                    LocalDate expiry = rs.getObject("expiry_date", LocalDate.class);
                    long remaining = rs.getLong("remaining");
                    BigDecimal unitCost = rs.getBigDecimal("unit_cost");
                    return new ExpiringRow(
                            rs.getObject("batch_id", UUID.class),
                            rs.getObject("product_id", UUID.class),
                            rs.getString("name_ar"),
                            rs.getString("strength"),
                            rs.getString("batch_number"),
                            expiry,
                            ChronoUnit.DAYS.between(today, expiry),
                            remaining,
                            unitCost.multiply(BigDecimal.valueOf(remaining)).setScale(2, RoundingMode.HALF_UP));
                })
                .list();
    }

    /**
     * Full movement history for a product over {@code range}, with the quantity on hand before
     * the range start as opening balance and a running balance on every movement. The opening
     * balance is the sum of all movements before the range start.
     */
    public ProductMovements movements(UUID productId, DateRange range) {
        catalog.getProduct(productId);
        // Range boundaries are resolved in the clock's zone, then bound as UTC timestamps through
        // timestamp().
        Instant start = range.startInclusive(clock.getZone());
        Instant end = range.endExclusive(clock.getZone());

        // Movements strictly before the start form the opening balance; one exactly at the start
        // belongs to the listed range instead.
        long opening = jdbc.sql("""
                        SELECT COALESCE(SUM(quantity), 0) FROM stock_movement
                         WHERE product_id = :productId AND occurred_at < :from
                        """)
                .param("productId", productId)
                .param("from", timestamp(start))
                .query(Long.class).single();

        List<MovementRow> rows = new ArrayList<>();
        // A one-element array lets the row-mapping lambda update the balance, since a local long
        // cannot be reassigned inside it. Example: opening 10, then movements +5 and -3, give
        // running balances 15 and 12 and a closing balance of 12. The m.id tiebreak fixes the
        // order of movements that share a timestamp.
        long[] running = {opening};
        // Rows are mapped in the query's ORDER BY order, so running[0] carries the balance forward.
        jdbc.sql("""
                        SELECT m.occurred_at, m.movement_type, m.quantity, m.unit_cost, m.reference_type, m.reference_id, m.note,
                               b.batch_number, b.expiry_date, b.serial_number
                          FROM stock_movement m
                          JOIN batch b ON b.id = m.batch_id
                         WHERE m.product_id = :productId AND m.occurred_at >= :from AND m.occurred_at < :to
                         ORDER BY m.occurred_at, m.id
                        """)
                .param("productId", productId)
                .param("from", timestamp(start))
                .param("to", timestamp(end))
                .query((rs, n) -> {
                    long quantity = rs.getLong("quantity");
                    running[0] += quantity;
                    return new MovementRow(
                            instant(rs.getObject("occurred_at", OffsetDateTime.class)),
                            rs.getString("movement_type"),
                            quantity,
                            running[0],
                            rs.getBigDecimal("unit_cost"),
                            rs.getString("batch_number"),
                            rs.getObject("expiry_date", LocalDate.class),
                            rs.getString("reference_type"),
                            rs.getObject("reference_id", UUID.class),
                            rs.getString("note"),
                            rs.getString("serial_number"));
                })
                .list()
                .forEach(rows::add);

        // With no movements in the range, the closing balance equals the opening balance.
        return new ProductMovements(productId, opening, rows, running[0]);
    }

    /** In-stock alternatives first, then by Arabic name. */
    public List<AlternativeRow> alternatives(UUID productId) {
        List<ProductInfo> alternatives = catalog.findAlternatives(productId);
        // Returning early avoids querying with an empty id list.
        if (alternatives.isEmpty()) {
            return List.of();
        }
        Map<UUID, Long> sellable = new HashMap<>();
        // The inner join with stock_movement gives no row to alternatives without movements, so
        // getOrDefault below reports them as 0.
        jdbc.sql("""
                        SELECT b.product_id,
                               COALESCE(SUM(CASE WHEN b.expiry_date IS NULL OR b.expiry_date >= :today THEN m.quantity ELSE 0 END), 0)
                                   AS sellable
                          FROM batch b
                          JOIN stock_movement m ON m.batch_id = b.id
                         WHERE b.product_id IN (:ids)
                         GROUP BY b.product_id
                        """)
                .param("today", LocalDate.now(clock))
                .param("ids", alternatives.stream().map(ProductInfo::id).toList())
                .query((rs, n) -> Map.entry(rs.getObject("product_id", UUID.class), rs.getLong("sellable")))
                .list()
                .forEach(entry -> sellable.put(entry.getKey(), entry.getValue()));
        // Reversing the boolean key puts in-stock alternatives (sellable > 0) before the rest,
        // since false sorts before true. A zero or negative sellable counts as not in stock.
        return alternatives.stream()
                .map(p -> new AlternativeRow(p.id(), p.nameAr(), p.nameEn(), p.strength(),
                        p.manufacturer(), sellable.getOrDefault(p.id(), 0L)))
                .sorted(Comparator.comparing((AlternativeRow a) -> a.sellable() > 0).reversed()
                        .thenComparing(AlternativeRow::nameAr))
                .toList();
    }

    /** Unit sizes for many products in one query (no N+1), largest factor first per product. */
    private Map<UUID, List<QuantityFormatter.UnitSize>> unitSizes(Collection<UUID> productIds) {
        // An empty id collection returns an empty map without querying. Callers read it with
        // getOrDefault, so a product without units gets an empty list.
        Map<UUID, List<QuantityFormatter.UnitSize>> result = new HashMap<>();
        if (productIds.isEmpty()) {
            return result;
        }
        // Rows arrive ordered by factor descending across all products and are appended in that
        // order, so each product's list stays largest-first for QuantityFormatter.
        jdbc.sql("""
                        SELECT product_id, name, factor FROM product_unit
                         WHERE product_id IN (:ids) ORDER BY factor DESC
                        """)
                .param("ids", List.copyOf(productIds))
                .query((rs, n) -> Map.entry(rs.getObject("product_id", UUID.class),
                        new QuantityFormatter.UnitSize(rs.getString("name"), rs.getLong("factor"))))
                .list()
                .forEach(entry -> result.computeIfAbsent(entry.getKey(), k -> new ArrayList<>())
                        .add(entry.getValue()));
        return result;
    }

    /**
     * Fixing the offset to UTC makes the bound value independent of the JVM's default zone.
     */
    static OffsetDateTime timestamp(Instant instant) {
        return OffsetDateTime.ofInstant(instant, ZoneOffset.UTC);
    }

    /**
     * Null passes through, so a nullable timestamp column maps to a null Instant instead of
     * throwing.
     */
    static Instant instant(OffsetDateTime value) {
        return value == null ? null : value.toInstant();
    }
}

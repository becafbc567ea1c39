/*
 * Builds read-only business reports from the sales, returns, stock, shift and ledger tables. Each
 * public method runs one or more SQL queries through the shared JdbcClient and then derives
 * totals, profits and percentages in Java. Report days become a half-open UTC instant window
 * through start and end, using the injected clock's zone, while the profit-and-loss report filters
 * journal entries by plain dates instead. The dashboard reuses salesSummary for today and adds
 * stock, ledger and shift counts. Commissions run two line queries through teamParts and merge
 * them per member with TeamPart.
 */
package com.bramefen.reports.internal;

import com.bramefen.common.Amounts;
import com.bramefen.common.DateRange;
import com.bramefen.currency.CurrencyApi;
import com.bramefen.ledger.Accounts;
import com.bramefen.ledger.LedgerApi;
import com.bramefen.reports.internal.ReportDtos.AmountLine;
import com.bramefen.reports.internal.ReportDtos.CashierRow;
import com.bramefen.reports.internal.ReportDtos.CategoryPerformanceRow;
import com.bramefen.reports.internal.ReportDtos.CommissionReport;
import com.bramefen.reports.internal.ReportDtos.CommissionRow;
import com.bramefen.reports.internal.ReportDtos.Dashboard;
import com.bramefen.reports.internal.ReportDtos.DayRow;
import com.bramefen.reports.internal.ReportDtos.DrawerAlert;
import com.bramefen.reports.internal.ReportDtos.PaymentRow;
import com.bramefen.reports.internal.ReportDtos.ProductPerformanceRow;
import com.bramefen.reports.internal.ReportDtos.ProfitAndLoss;
import com.bramefen.reports.internal.ReportDtos.SalesSummary;
import com.bramefen.reports.internal.ReportDtos.SlowMoverRow;
import com.bramefen.reports.internal.ReportDtos.StockValuation;
import com.bramefen.reports.internal.ReportDtos.ValuationRow;
import com.bramefen.settings.SettingsApi;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public report runs inside one transaction marked read-only, so the several queries a
 * single report issues share that transaction.
 */
@Service
@Transactional(readOnly = true)
public class ReportService {

    /**
     * Derived table of the net quantity per batch, summed over all stock movements regardless of
     * date; it keeps batches whose sum is zero or negative, so each query that splices it in
     * through formatted applies its own filter.
     */
    private static final String BATCH_QUANTITIES = """
            (SELECT batch_id, SUM(quantity) AS qty FROM stock_movement GROUP BY batch_id)""";

    private final JdbcClient jdbc;
    private final LedgerApi ledger;
    private final CurrencyApi currency;
    private final SettingsApi settings;
    /**
     * Supplies the zone that turns report days into instants and local dates, and the current time
     * for the dashboard, slow movers and drawer alerts.
     */
    private final Clock clock;

    public ReportService(JdbcClient jdbc, LedgerApi ledger, CurrencyApi currency,
                         SettingsApi settings, Clock clock) {
        this.jdbc = jdbc;
        this.ledger = ledger;
        this.currency = currency;
        this.settings = settings;
        this.clock = clock;
    }

    // ---------------------------------------------------------------------------------------
    // Sales summary
    // ---------------------------------------------------------------------------------------

    public SalesSummary salesSummary(DateRange range) {
        // The window is half-open: from is the start of range.from in the clock's zone and to is
        // the end of range.to, so a one-day range covers that whole local day.
        OffsetDateTime from = start(range);
        OffsetDateTime to = end(range);

        // COUNT(*) without GROUP BY always yields exactly one row, so single() holds, and the
        // COALESCE calls turn an empty window into zeros, so the subtractions below never see
        // null.
        SaleTotals s = jdbc.sql("""
                SELECT COUNT(*) AS sales_count,
                       COALESCE(SUM(subtotal), 0) AS gross_sales,
                       COALESCE(SUM(discount_total), 0) AS discounts,
                       COALESCE(SUM(total), 0) AS net_sales,
                       COALESCE(SUM(cost_total), 0) AS cost,
                       COALESCE(SUM(vat_amount), 0) AS vat,
                       COALESCE(SUM(change_amount), 0) AS change_given,
                       COALESCE(SUM(on_account_amount), 0) AS on_account
                  FROM sale
                 WHERE sold_at >= :from AND sold_at < :to
                """)
                .param("from", from).param("to", to)
                .query((rs, i) -> new SaleTotals(
                        rs.getLong("sales_count"), rs.getBigDecimal("gross_sales"),
                        rs.getBigDecimal("discounts"), rs.getBigDecimal("net_sales"),
                        rs.getBigDecimal("cost"), rs.getBigDecimal("vat"),
                        rs.getBigDecimal("change_given"), rs.getBigDecimal("on_account")))
                .single();

        // Returns are selected by when they happened, not by the date of their sale, so a return
        // made in this window reduces this period even when the sale was earlier.
        ReturnTotals r = jdbc.sql("""
                SELECT COUNT(*) AS returns_count, COALESCE(SUM(refund_total), 0) AS refunds,
                       COALESCE(SUM(cost_total), 0) AS returned_cost, COALESCE(SUM(vat_amount), 0) AS returned_vat
                  FROM sale_return
                 WHERE returned_at >= :from AND returned_at < :to
                """)
                .param("from", from).param("to", to)
                .query((rs, i) -> new ReturnTotals(
                        rs.getLong("returns_count"), rs.getBigDecimal("refunds"),
                        rs.getBigDecimal("returned_cost"), rs.getBigDecimal("returned_vat")))
                .single();

        // Payments are filtered by the sale's time and are not reduced by refunds; amount is in
        // the payment's own currency and base_amount in the base currency.
        List<PaymentRow> payments = jdbc.sql("""
                SELECT p.method, p.currency, SUM(p.amount) AS amount, SUM(p.base_amount) AS base_amount
                  FROM sale_payment p
                  JOIN sale s ON s.id = p.sale_id
                 WHERE s.sold_at >= :from AND s.sold_at < :to
                 GROUP BY p.method, p.currency
                 ORDER BY p.method, p.currency
                """)
                .param("from", from).param("to", to)
                .query((rs, i) -> new PaymentRow(rs.getString("method"), rs.getString("currency"),
                        rs.getBigDecimal("amount"), rs.getBigDecimal("base_amount")))
                .list();

        // Cashier figures exclude VAT but are not reduced by returns, so when there are returns
        // these rows can sum to more than netRevenue.
        List<CashierRow> cashiers = jdbc.sql("""
                SELECT s.cashier_id, s.cashier_username, COUNT(*) AS sales_count,
                       SUM(s.total - s.vat_amount) AS net_sales,
                       SUM(s.total - s.vat_amount - s.cost_total) AS gross_profit
                  FROM sale s
                 WHERE s.sold_at >= :from AND s.sold_at < :to
                 GROUP BY s.cashier_id, s.cashier_username
                 ORDER BY net_sales DESC
                """)
                .param("from", from).param("to", to)
                .query((rs, i) -> new CashierRow(rs.getObject("cashier_id", UUID.class),
                        rs.getString("cashier_username"), rs.getLong("sales_count"),
                        rs.getBigDecimal("net_sales"), rs.getBigDecimal("gross_profit")))
                .list();

        // total and refund_total include VAT, so VAT is removed once, net of returned VAT.
        // Example: totals 1150 with VAT 150, refunds 115 with VAT 15, cost 600, returned cost 60
        // give vatCollected 135, netRevenue 900, costOfSales 540, grossProfit 360 and a margin of
        // 40.00.
        BigDecimal vatCollected = s.vat().subtract(r.vat());
        BigDecimal netRevenue = s.netSales().subtract(r.refunds()).subtract(vatCollected);
        BigDecimal costOfSales = s.costOfSales().subtract(r.cost());
        BigDecimal grossProfit = netRevenue.subtract(costOfSales);
        // Both the VAT-inclusive sale total (s.netSales) and the derived netRevenue are returned.
        return new SalesSummary(range.from(), range.to(), s.salesCount(), s.grossSales(),
                s.discounts(), s.netSales(), r.count(), r.refunds(), netRevenue, costOfSales,
                grossProfit, percent(grossProfit, netRevenue), s.changeGiven(), s.onAccountSales(),
                payments, cashiers, vatCollected);
    }

    /**
     * generate_series yields every calendar day from range.from to range.to inclusive, so days
     * without activity still appear with zeros. Sales and returns are bucketed by their local date
     * in the clock's zone, and both sides exclude VAT.
     */
    public List<DayRow> salesByDay(DateRange range) {
        return jdbc.sql("""
                SELECT CAST(d.day AS date) AS day,
                       COALESCE(s.sales_count, 0) AS sales_count,
                       COALESCE(s.net_sales, 0) - COALESCE(r.refunds, 0) AS net_revenue,
                       COALESCE(s.cost, 0) - COALESCE(r.returned_cost, 0) AS cost
                  FROM generate_series(CAST(:fromDay AS date), CAST(:toDay AS date), INTERVAL '1 day') AS d(day)
                  LEFT JOIN (SELECT CAST(sold_at AT TIME ZONE :zone AS date) AS day, COUNT(*) AS sales_count,
                                    SUM(total - vat_amount) AS net_sales, SUM(cost_total) AS cost
                               FROM sale
                              WHERE sold_at >= :from AND sold_at < :to
                              GROUP BY 1) s ON s.day = CAST(d.day AS date)
                  LEFT JOIN (SELECT CAST(returned_at AT TIME ZONE :zone AS date) AS day,
                                    SUM(refund_total - vat_amount) AS refunds, SUM(cost_total) AS returned_cost
                               FROM sale_return
                              WHERE returned_at >= :from AND returned_at < :to
                              GROUP BY 1) r ON r.day = CAST(d.day AS date)
                 ORDER BY 1
                """)
                .param("fromDay", range.from()).param("toDay", range.to())
                .param("zone", clock.getZone().getId())
                .param("from", start(range)).param("to", end(range))
                .query((rs, i) -> {
                    // COALESCE in the query makes revenue and cost non-null, so the profit
                    // subtraction is safe even on empty days.
                    BigDecimal revenue = rs.getBigDecimal("net_revenue");
                    BigDecimal cost = rs.getBigDecimal("cost");
                    return new DayRow(rs.getObject("day", LocalDate.class), rs.getLong("sales_count"),
                            revenue, cost, revenue.subtract(cost));
                })
                .list();
    }

    /**
     * Per-product quantity, revenue, cost and profit, net of returns, sorted descending.
     * sortBy: PROFIT (default), REVENUE, QUANTITY.
     */
    public List<ProductPerformanceRow> productPerformance(DateRange range, String sortBy, int limit) {
        // A product appears when it was sold or returned in the window. A product that was only
        // returned shows negative quantity, revenue and cost. Quantities are summed in base units.
        List<ProductPerformanceRow> rows = new ArrayList<>(jdbc.sql("""
                WITH sold AS (
                    SELECT l.product_id, SUM(l.base_quantity) AS base_qty, SUM(l.line_total - l.vat_amount) AS revenue,
                           SUM(l.cost_total) AS cost
                      FROM sale_line l
                      JOIN sale s ON s.id = l.sale_id
                     WHERE s.sold_at >= :from AND s.sold_at < :to
                     GROUP BY l.product_id
                ), returned AS (
                    SELECT rl.product_id, SUM(rl.base_quantity) AS base_qty,
                           SUM(rl.refund_amount - rl.vat_amount) AS refunds, SUM(rl.cost_amount) AS cost
                      FROM sale_return_line rl
                      JOIN sale_return r ON r.id = rl.sale_return_id
                     WHERE r.returned_at >= :from AND r.returned_at < :to
                     GROUP BY rl.product_id
                )
                SELECT p.id, p.name_ar, p.color, p.strength,
                       COALESCE(sold.base_qty, 0) - COALESCE(returned.base_qty, 0) AS quantity,
                       COALESCE(sold.revenue, 0) - COALESCE(returned.refunds, 0) AS revenue,
                       COALESCE(sold.cost, 0) - COALESCE(returned.cost, 0) AS cost
                  FROM product p
                  LEFT JOIN sold ON sold.product_id = p.id
                  LEFT JOIN returned ON returned.product_id = p.id
                 WHERE sold.product_id IS NOT NULL OR returned.product_id IS NOT NULL
                """)
                .param("from", start(range)).param("to", end(range))
                .query((rs, i) -> {
                    BigDecimal revenue = rs.getBigDecimal("revenue");
                    BigDecimal cost = rs.getBigDecimal("cost");
                    BigDecimal profit = revenue.subtract(cost);
                    return new ProductPerformanceRow(rs.getObject("id", UUID.class), rs.getString("name_ar"),
                            rs.getString("color"), rs.getString("strength"), rs.getLong("quantity"),
                            revenue, cost, profit, percent(profit, revenue));
                })
                .list());

        // sortBy is matched without regard to case; null or any unknown value sorts by profit.
        Comparator<ProductPerformanceRow> order = switch (sortBy == null ? "PROFIT" : sortBy.toUpperCase(Locale.ROOT)) {
            case "REVENUE" -> Comparator.comparing(ProductPerformanceRow::revenue);
            case "QUANTITY" -> Comparator.comparingLong(ProductPerformanceRow::quantity);
            default -> Comparator.comparing(ProductPerformanceRow::profit);
        };
        // Rows are sorted descending by the chosen key, and ties are broken by Arabic name
        // ascending.
        rows.sort(order.reversed().thenComparing(ProductPerformanceRow::nameAr));
        // limit is clamped to at least one. With five rows, a limit of 0 returns one row and a
        // limit of 50 returns all five; with no rows the result is empty. The result is a subList
        // view of the sorted list.
        return rows.subList(0, Math.min(Math.max(limit, 1), rows.size()));
    }

    public List<CategoryPerformanceRow> categoryPerformance(DateRange range) {
        // The LEFT JOIN to category groups all uncategorised products into one row with null id
        // and name. products counts only products that had sales in the window, so products that
        // were only returned add money but not count.
        List<Totals> totals = jdbc.sql("""
                WITH sold AS (
                    SELECT l.product_id, SUM(l.line_total - l.vat_amount) AS revenue, SUM(l.cost_total) AS cost
                      FROM sale_line l
                      JOIN sale s ON s.id = l.sale_id
                     WHERE s.sold_at >= :from AND s.sold_at < :to
                     GROUP BY l.product_id
                ), returned AS (
                    SELECT rl.product_id, SUM(rl.refund_amount - rl.vat_amount) AS refunds, SUM(rl.cost_amount) AS cost
                      FROM sale_return_line rl
                      JOIN sale_return r ON r.id = rl.sale_return_id
                     WHERE r.returned_at >= :from AND r.returned_at < :to
                     GROUP BY rl.product_id
                )
                SELECT c.id, c.name, COUNT(sold.product_id) AS products,
                       SUM(COALESCE(sold.revenue, 0) - COALESCE(returned.refunds, 0)) AS revenue,
                       SUM(COALESCE(sold.cost, 0) - COALESCE(returned.cost, 0)) AS cost
                  FROM product p
                  LEFT JOIN category c ON c.id = p.category_id
                  LEFT JOIN sold ON sold.product_id = p.id
                  LEFT JOIN returned ON returned.product_id = p.id
                 WHERE sold.product_id IS NOT NULL OR returned.product_id IS NOT NULL
                 GROUP BY c.id, c.name
                """)
                .param("from", start(range)).param("to", end(range))
                .query((rs, i) -> new Totals(rs.getObject("id", UUID.class), rs.getString("name"),
                        rs.getLong("products"), rs.getBigDecimal("revenue"), rs.getBigDecimal("cost")))
                .list();
        // Shares are taken against the sum of positive values only, so loss-making categories do
        // not shrink the whole. Example: revenues 300, 100 and -50 give a whole of 400, so the
        // first category's share is 75.00.
        BigDecimal revenue = positiveSum(totals.stream().map(Totals::revenue).toList());
        BigDecimal profit = positiveSum(totals.stream().map(t -> t.revenue().subtract(t.cost())).toList());
        return totals.stream()
                .map(t -> {
                    BigDecimal p = t.revenue().subtract(t.cost());
                    // The margin and revenue share are null unless revenue is positive, and the
                    // profit share is null unless profit is positive.
                    boolean sold = t.revenue().signum() > 0;
                    return new CategoryPerformanceRow(t.id(), t.name(), t.products(), t.revenue(), t.cost(), p,
                            sold ? percent(p, t.revenue()) : null,
                            sold ? percent(t.revenue(), revenue) : null,
                            p.signum() > 0 ? percent(p, profit) : null);
                })
                .sorted(Comparator.comparing((CategoryPerformanceRow r) -> r.categoryId() == null)
                        .thenComparing(CategoryPerformanceRow::revenue, Comparator.reverseOrder())
                        .thenComparing(r -> r.name() == null ? "" : r.name()))
                .toList();
    }

    // ---------------------------------------------------------------------------------------
    // Commissions
    // ---------------------------------------------------------------------------------------

    /**
     * Commission per team member, net of returns. A return takes back commission at the percentage
     * stored on the sale line it came from.
     *
     * <p>Clawback is cumulative per line: the rounded commission on everything the line has had
     * refunded so far, minus the rounded commission on what had been refunded before this return.
     */
    public CommissionReport commissions(DateRange range) {
        // Commission is rounded per sale line to the base currency's decimals before summing, so
        // the total matches the sum of the rounded line amounts.
        Map<UUID, TeamPart> sold = teamParts("""
                SELECT l.id AS line_id, l.team_member_id, l.line_total - l.vat_amount AS net,
                       ROUND((l.line_total - l.vat_amount) * l.commission_percent / 100, :scale) AS commission
                  FROM sale_line l
                  JOIN sale s ON s.id = l.sale_id
                 WHERE s.sold_at >= :from AND s.sold_at < :to
                """, range);
        // The inner query reads every return of any sale line returned in the window, earlier ones
        // included, so the running sum refunded counts prior refunds; the outer WHERE keeps only
        // this window's returns. Example at 10% and 2 decimals, with two returns of 0.05 each: the
        // first takes back 0.01 - 0.00 = 0.01, the second 0.01 - 0.01 = 0. The total matches the
        // 0.01 rounded commission on 0.10.
        Map<UUID, TeamPart> returned = teamParts("""
                SELECT line_id, team_member_id, net,
                       ROUND(refunded * commission_percent / 100, :scale)
                           - ROUND((refunded - net) * commission_percent / 100, :scale) AS commission
                  FROM (SELECT l.id AS line_id, l.team_member_id, l.commission_percent, r.returned_at,
                               rl.refund_amount - rl.vat_amount AS net,
                               SUM(rl.refund_amount - rl.vat_amount) OVER (PARTITION BY l.id
                                   ORDER BY r.returned_at, r.id, rl.id) AS refunded
                          FROM sale_return_line rl
                          JOIN sale_return r ON r.id = rl.sale_return_id
                          JOIN sale_line l ON l.id = rl.sale_line_id
                         WHERE l.id IN (SELECT pl.sale_line_id
                                          FROM sale_return_line pl
                                          JOIN sale_return pr ON pr.id = pl.sale_return_id
                                         WHERE pr.returned_at >= :from AND pr.returned_at < :to)) every_return
                 WHERE returned_at >= :from AND returned_at < :to
                """, range);

        // Team members are listed by name, then id, so members with the same name keep a stable
        // order.
        List<CommissionRow> members = new ArrayList<>();
        TeamPart total = TeamPart.NONE;
        for (Member member : jdbc.sql("SELECT id, name, active FROM team_member ORDER BY name, id")
                .query((rs, i) -> new Member(rs.getObject("id", UUID.class), rs.getString("name"),
                        rs.getBoolean("active")))
                .list()) {
            // An inactive member is left out only when they have neither sales nor returns in the
            // window.
            if (!member.active() && !sold.containsKey(member.id()) && !returned.containsKey(member.id())) continue;
            TeamPart part = TeamPart.of(sold, returned, member.id());
            members.add(part.row(member.id(), member.name(), member.active()));
            total = total.plus(part);
        }
        // Lines without a team member are grouped under a null key, which HashMap allows. They
        // form their own row and are added into the grand total.
        TeamPart nobody = TeamPart.of(sold, returned, null);
        return new CommissionReport(range.from(), range.to(), members,
                nobody.row(null, null, false), total.plus(nobody).row(null, null, false));
    }

    /** Sums the given lines per team member; a line without stock allocations counts as a service. */
    private Map<UUID, TeamPart> teamParts(String lines, DateRange range) {
        // The given SQL becomes the CTE line. It must select line_id, team_member_id, net and
        // commission, and it may use :from, :to and :scale. Because line_id is always a sale line
        // id, a return is classed as service or goods by the allocations of the line it came from.
        Map<UUID, TeamPart> parts = new HashMap<>();
        jdbc.sql("""
                WITH line AS (%s)
                SELECT team_member_id,
                       COUNT(*) FILTER (WHERE service) AS service_lines,
                       COALESCE(SUM(net) FILTER (WHERE service), 0) AS services,
                       COALESCE(SUM(net) FILTER (WHERE NOT service), 0) AS goods,
                       COALESCE(SUM(commission), 0) AS commission
                  FROM (SELECT line.*, NOT EXISTS (SELECT 1 FROM sale_line_allocation a
                                                    WHERE a.sale_line_id = line.line_id) AS service
                          FROM line) classified
                 GROUP BY team_member_id
                """.formatted(lines))
                .param("from", start(range)).param("to", end(range))
                .param("scale", currency.baseDecimals())
                .query((rs, i) -> new Keyed(rs.getObject("team_member_id", UUID.class), new TeamPart(
                        rs.getLong("service_lines"), rs.getBigDecimal("services"),
                        rs.getBigDecimal("goods"), rs.getBigDecimal("commission"))))
                .list()
                .forEach(k -> parts.put(k.memberId(), k.part()));
        return parts;
    }

    /**
     * Holds one member's totals: service line count, net-of-VAT services and goods, and
     * commission.
     */
    record TeamPart(long serviceLines, BigDecimal services, BigDecimal goods, BigDecimal commission) {

        static final TeamPart NONE = new TeamPart(0, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);

        /**
         * A member missing from either map counts as NONE. serviceLines comes only from the sold
         * side, so returns never lower the count of service lines.
         */
        static TeamPart of(Map<UUID, TeamPart> sold, Map<UUID, TeamPart> returned, UUID memberId) {
            TeamPart done = sold.getOrDefault(memberId, NONE);
            TeamPart back = returned.getOrDefault(memberId, NONE);
            return new TeamPart(done.serviceLines, done.services.subtract(back.services),
                    done.goods.subtract(back.goods), done.commission.subtract(back.commission));
        }

        /**
         * Adds the parts field by field; used for the running total across members.
         */
        TeamPart plus(TeamPart other) {
            return new TeamPart(serviceLines + other.serviceLines, services.add(other.services),
                    goods.add(other.goods), commission.add(other.commission));
        }

        CommissionRow row(UUID memberId, String name, boolean active) {
            return new CommissionRow(memberId, name, active, serviceLines, services, goods, commission);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Stock intelligence
    // ---------------------------------------------------------------------------------------

    /** Active products holding stock that have not sold within the given number of days. */
    public List<SlowMoverRow> slowMovers(int days) {
        // days below 1 are treated as 1. Example: 30 days steps back 2,592,000 seconds from now.
        // The last sale date is taken over all time, products never sold come first, and the list
        // stops at 500 rows.
        Instant since = clock.instant().minusSeconds(86400L * Math.max(days, 1));
        return jdbc.sql("""
                SELECT p.id, p.name_ar, p.color, p.strength, q.on_hand, ls.last_sold_at
                  FROM product p
                  JOIN (SELECT product_id, SUM(quantity) AS on_hand
                          FROM stock_movement GROUP BY product_id HAVING SUM(quantity) > 0) q ON q.product_id = p.id
                  LEFT JOIN (SELECT l.product_id, MAX(s.sold_at) AS last_sold_at
                               FROM sale_line l JOIN sale s ON s.id = l.sale_id
                              GROUP BY l.product_id) ls ON ls.product_id = p.id
                 WHERE p.active = TRUE AND (ls.last_sold_at IS NULL OR ls.last_sold_at < :since)
                 ORDER BY ls.last_sold_at NULLS FIRST, p.name_ar
                 LIMIT 500
                """)
                .param("since", OffsetDateTime.ofInstant(since, ZoneOffset.UTC))
                .query((rs, i) -> {
                    OffsetDateTime lastSold = rs.getObject("last_sold_at", OffsetDateTime.class);
                    return new SlowMoverRow(rs.getObject("id", UUID.class), rs.getString("name_ar"),
                            rs.getString("color"), rs.getString("strength"), rs.getLong("on_hand"),
                            lastSold == null ? null : lastSold.toInstant());
                })
                .list();
    }

    /** Stock on hand valued at each batch's unit cost, alongside the ledger balance of account 1300. */
    public StockValuation stockValuation() {
        // Each product's value is rounded to the base currency's decimals and the total adds the
        // rounded values. Only batches with a positive net quantity count, so a negative batch
        // never offsets another batch.
        int scale = currency.baseDecimals();
        List<ValuationRow> rows = jdbc.sql("""
                SELECT p.id, p.name_ar, p.color, p.strength, SUM(q.qty) AS quantity, SUM(q.qty * b.unit_cost) AS value
                  FROM batch b
                  JOIN product p ON p.id = b.product_id
                  JOIN (SELECT batch_id, SUM(quantity) AS qty
                          FROM stock_movement GROUP BY batch_id HAVING SUM(quantity) > 0) q ON q.batch_id = b.id
                 GROUP BY p.id, p.name_ar, p.color, p.strength
                 ORDER BY value DESC, p.name_ar
                """)
                .query((rs, i) -> new ValuationRow(rs.getObject("id", UUID.class), rs.getString("name_ar"),
                        rs.getString("color"), rs.getString("strength"), rs.getLong("quantity"),
                        Amounts.round(rs.getBigDecimal("value"), scale)))
                .list();
        BigDecimal total = rows.stream().map(ValuationRow::value).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The ledger inventory balance is returned next to the computed total and is not
        // reconciled with it.
        return new StockValuation(rows, total, ledger.accountBalance(Accounts.INVENTORY));
    }

    // ---------------------------------------------------------------------------------------
    // Profit & loss
    // ---------------------------------------------------------------------------------------

    public ProfitAndLoss profitAndLoss(DateRange range) {
        // BETWEEN includes both end dates, and the dates are compared directly rather than through
        // the instant window. The inner joins list only accounts with at least one journal line in
        // the range.
        List<AccountTotal> totals = jdbc.sql("""
                SELECT a.code, a.name_ar, a.name_en, a.type,
                       COALESCE(SUM(l.debit), 0) AS debit, COALESCE(SUM(l.credit), 0) AS credit
                  FROM account a
                  JOIN journal_line l ON l.account_code = a.code
                  JOIN journal_entry e ON e.id = l.entry_id
                 WHERE e.entry_date BETWEEN :from AND :to AND a.type IN ('REVENUE', 'EXPENSE')
                 GROUP BY a.code, a.name_ar, a.name_en, a.type
                 ORDER BY a.code
                """)
                .param("from", range.from()).param("to", range.to())
                .query((rs, i) -> new AccountTotal(rs.getString("code"), rs.getString("name_ar"),
                        rs.getString("name_en"), rs.getString("type"),
                        rs.getBigDecimal("debit"), rs.getBigDecimal("credit")))
                .list();

        BigDecimal sales = BigDecimal.ZERO, returns = BigDecimal.ZERO, otherRevenue = BigDecimal.ZERO,
                cogs = BigDecimal.ZERO;
        List<AmountLine> expenses = new ArrayList<>();
        for (AccountTotal t : totals) {
            BigDecimal net = t.credit().subtract(t.debit()); // revenue side; negated for debit-side accounts
            // Rows are grouped by account code, so each code occurs once and plain assignment is
            // enough. Debit-side accounts are negated, so an expense with a 200 debit becomes 200.
            switch (t.code()) {
                case Accounts.SALES -> sales = net;
                case Accounts.SALES_RETURNS -> returns = net.negate();
                case Accounts.COST_OF_GOODS_SOLD -> cogs = net.negate();
                default -> {
                    if ("REVENUE".equals(t.type())) otherRevenue = otherRevenue.add(net);
                    else expenses.add(new AmountLine(t.code(), t.nameAr(), t.nameEn(), net.negate()));
                }
            }
        }
        // Example: sales 980, returns 50, other revenue 20, cost of goods 600 and expenses 200
        // give net revenue 950, gross profit 350 and a final result of 150.
        BigDecimal netRevenue = sales.subtract(returns).add(otherRevenue);
        BigDecimal grossProfit = netRevenue.subtract(cogs);
        BigDecimal expenseTotal = expenses.stream().map(AmountLine::amount).reduce(BigDecimal.ZERO, BigDecimal::add);
        return new ProfitAndLoss(range.from(), range.to(), sales, returns, netRevenue, cogs, grossProfit,
                expenses, expenseTotal, grossProfit.subtract(expenseTotal));
    }

    // ---------------------------------------------------------------------------------------
    // Dashboard
    // ---------------------------------------------------------------------------------------

    public Dashboard dashboard() {
        // Today is the local date in the clock's zone; the one-day range reuses salesSummary for
        // today's figures.
        LocalDate today = LocalDate.now(clock);
        SalesSummary todays = salesSummary(new DateRange(today, today));

        // Sellable stock counts only batches with no expiry or an expiry today or later. An
        // active, non-service product with a positive reorder level counts as low when that stock
        // is at or below the level. A product with no batches counts as zero.
        long lowStock = jdbc.sql("""
                SELECT COUNT(*)
                  FROM product p
                  LEFT JOIN (SELECT b.product_id,
                                    SUM(CASE WHEN b.expiry_date IS NULL OR b.expiry_date >= :today THEN q.qty ELSE 0 END)
                                        AS sellable
                               FROM batch b
                               JOIN %s q ON q.batch_id = b.id
                              GROUP BY b.product_id) s ON s.product_id = p.id
                 WHERE p.active = TRUE AND p.service = FALSE AND p.reorder_level > 0
                   AND COALESCE(s.sellable, 0) <= p.reorder_level
                """.formatted(BATCH_QUANTITIES))
                .param("today", today).query(Long.class).single();

        // Counts batches, not products, that still hold stock and expire between today and today
        // plus the configured warning days, both ends included.
        long expiringSoon = jdbc.sql("""
                SELECT COUNT(*)
                  FROM batch b
                  JOIN %s q ON q.batch_id = b.id
                 WHERE q.qty > 0 AND b.expiry_date >= :today AND b.expiry_date <= :until
                """.formatted(BATCH_QUANTITIES))
                .param("today", today)
                .param("until", today.plusDays(settings.current().expiryWarningDays()))
                .query(Long.class).single();

        // Batches without an expiry date never match this comparison, so only dated, stocked
        // batches past their expiry are counted.
        long expired = jdbc.sql("""
                SELECT COUNT(*)
                  FROM batch b
                  JOIN %s q ON q.batch_id = b.id
                 WHERE q.qty > 0 AND b.expiry_date < :today
                """.formatted(BATCH_QUANTITIES))
                .param("today", today).query(Long.class).single();

        long openShifts = jdbc.sql("SELECT COUNT(*) FROM shift WHERE status = 'OPEN'")
                .query(Long.class).single();

        return new Dashboard(today, todays.salesCount(), todays.netRevenue(), todays.grossProfit(),
                lowStock, expiringSoon, expired,
                ledger.accountBalance(Accounts.RECEIVABLES), ledger.accountBalance(Accounts.PAYABLES),
                ledger.accountBalance(Accounts.CASH), openShifts, drawerAlerts());
    }

    /**
     * Drawer discrepancies from the last seven days, newest ten: shifts closed with a shortage, and
     * shifts that opened with less than the previous closing left behind, each with the cashier's note.
     */
    private List<DrawerAlert> drawerAlerts() {
        // Shortages are in the base currency and negated so they read as positive amounts. Opening
        // gaps are per currency, from the shift's balance rows. ORDER BY and LIMIT apply to the
        // whole UNION, and since is exactly 168 hours before now, not a calendar-day boundary.
        return jdbc.sql("""
                SELECT 'CLOSED_SHORT' AS kind, s.cashier_username, s.closed_at AS at, :base AS currency,
                       -s.difference_base AS amount, s.closing_note AS note
                  FROM shift s
                 WHERE s.status = 'CLOSED' AND s.difference_base < 0 AND s.closed_at >= :since
                UNION ALL
                SELECT 'OPENED_BELOW_LEFT', s.cashier_username, s.opened_at, b.currency,
                       b.left_by_last_closing - b.opening_amount, s.opening_note
                  FROM shift s
                  JOIN shift_currency_balance b ON b.shift_id = s.id
                 WHERE b.left_by_last_closing > b.opening_amount AND s.opened_at >= :since
                 ORDER BY at DESC
                 LIMIT 10
                """)
                .param("base", currency.baseCurrency())
                .param("since", OffsetDateTime.ofInstant(clock.instant().minus(Duration.ofDays(7)), ZoneOffset.UTC))
                .query((rs, i) -> new DrawerAlert(rs.getString("kind"), rs.getString("cashier_username"),
                        rs.getTimestamp("at").toInstant(), rs.getString("currency"),
                        rs.getBigDecimal("amount"), rs.getString("note")))
                .list();
    }

    // ---------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------

    private OffsetDateTime start(DateRange range) {
        // Converts the zone-local start of range.from to a UTC offset for the query parameter.
        return OffsetDateTime.ofInstant(range.startInclusive(clock.getZone()), ZoneOffset.UTC);
    }

    /**
     * Converts the zone-local exclusive end of range.to the same way, so queries compare with <
     * against it.
     */
    private OffsetDateTime end(DateRange range) {
        return OffsetDateTime.ofInstant(range.endExclusive(clock.getZone()), ZoneOffset.UTC);
    }

    /**
     * Zero and negative amounts are ignored; an empty list sums to zero.
     */
    private static BigDecimal positiveSum(List<BigDecimal> amounts) {
        return amounts.stream().filter(a -> a.signum() > 0).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** part / whole as a percentage, rounded to two places; zero when there is nothing to divide by. */
    static BigDecimal percent(BigDecimal part, BigDecimal whole) {
        // Example: percent(360, 900) is 360 × 100 / 900 = 40.00. A negative whole is divided
        // normally, so the sign of the result follows both arguments.
        if (whole == null || whole.signum() == 0) return BigDecimal.ZERO;
        return part.multiply(Amounts.HUNDRED).divide(whole, 2, RoundingMode.HALF_UP);
    }
}

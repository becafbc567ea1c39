/*
 * Serves the owner's reporting endpoints under /api/reports. Each GET handler reads optional ISO
 * dates or simple parameters, fills in a default start date from the injected clock, wraps the
 * dates in a DateRange and returns whatever ReportService gives back, unchanged. The class-level
 * rule admits only OWNER. Four handlers widen that to PHARMACIST with their own rule: sales
 * summary, sales by day, commissions and slow movers.
 */
package com.bramefen.reports.internal;

import com.bramefen.common.DateRange;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.Clock;
import java.time.LocalDate;
import java.util.List;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.format.annotation.DateTimeFormat.ISO;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Reports", description = "Sales, products, stock value, profit and loss, and the dashboard.")
@RestController
@RequestMapping("/api/reports")
@PreAuthorize("hasRole('OWNER')")
public class ReportController {

    /**
     * Every handler delegates here; the controller computes nothing but default start dates.
     */
    private final ReportService reports;
    /**
     * Gives each request its today. LocalDate.now(clock) takes the day in the clock's zone, so the
     * defaults follow that zone and not the JVM default.
     */
    private final Clock clock;

    public ReportController(ReportService reports, Clock clock) {
        this.reports = reports;
        this.clock = clock;
    }

    @Operation(operationId = "getSalesSummary", summary = "Sales totals by payment method and cashier (default: today)")
    @GetMapping("/sales-summary")
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public ReportDtos.SalesSummary salesSummary(
            @RequestParam(required = false) @DateTimeFormat(iso = ISO.DATE) LocalDate from,
            @RequestParam(required = false) @DateTimeFormat(iso = ISO.DATE) LocalDate to) {
        // No default start is filled in here, so a missing from goes to DateRange.of as null, with
        // today beside it.
        return reports.salesSummary(DateRange.of(from, to, LocalDate.now(clock)));
    }

    @Operation(operationId = "getSalesByDay", summary = "Revenue, cost and gross profit per day (default: last 30 days)")
    @GetMapping("/sales-by-day")
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public List<ReportDtos.DayRow> salesByDay(
            @RequestParam(required = false) @DateTimeFormat(iso = ISO.DATE) LocalDate from,
            @RequestParam(required = false) @DateTimeFormat(iso = ISO.DATE) LocalDate to) {
        // Today is read once, so the default start and the reference day passed to DateRange.of
        // always come from the same instant, even across midnight.
        LocalDate today = LocalDate.now(clock);
        // minusDays(29) makes a 30-day window that counts today: on day 30 of a month the default
        // from is day 1.
        return reports.salesByDay(DateRange.of(from == null ? today.minusDays(29) : from, to, today));
    }

    /**
     * This has no method-level rule, so only owners reach it.
     */
    @Operation(operationId = "getProductPerformance",
            summary = "Best-selling or most profitable products (default: this month)",
            description = "`sortBy`: `PROFIT` (default), `REVENUE` or `QUANTITY`.")
    @GetMapping("/products")
    public List<ReportDtos.ProductPerformanceRow> products(
            @RequestParam(required = false) @DateTimeFormat(iso = ISO.DATE) LocalDate from,
            @RequestParam(required = false) @DateTimeFormat(iso = ISO.DATE) LocalDate to,
            @RequestParam(defaultValue = "PROFIT") String sortBy,
            @RequestParam(defaultValue = "50") int limit) {
        LocalDate today = LocalDate.now(clock);
        // withDayOfMonth(1) moves to the first of the current month, so day 17 gives day 1 of that
        // month. sortBy and limit reach the service exactly as received; nothing here parses or
        // bounds them.
        return reports.productPerformance(
                DateRange.of(from == null ? today.withDayOfMonth(1) : from, to, today), sortBy, limit);
    }

    @Operation(operationId = "getCategoryPerformance", summary = "Revenue, cost and profit per product category, and each one's share (default: this month)",
            description = "Medicines next to cosmetics, supplements and the rest: what each category brought, net of returns, with its part of the period's revenue and profit. Products without a category are one row, with `categoryId` and `name` empty, last. A category that gave back more than it sold in the period (returns of earlier sales) has no margin and no parts; the parts of the others add up to 100.")
    @GetMapping("/categories")
    public List<ReportDtos.CategoryPerformanceRow> categories(
            @RequestParam(required = false) @DateTimeFormat(iso = ISO.DATE) LocalDate from,
            @RequestParam(required = false) @DateTimeFormat(iso = ISO.DATE) LocalDate to) {
        LocalDate today = LocalDate.now(clock);
        // This uses the same month-start default as products, so category and product figures
        // cover the same days when both are called without dates.
        return reports.categoryPerformance(
                DateRange.of(from == null ? today.withDayOfMonth(1) : from, to, today));
    }

    @Operation(operationId = "getCommissions", summary = "What each team member did and earned in a period (default: the last 7 days, today included)",
            description = "For a shop whose team does the work it sells: per member who did a line or works here still, how many services they did, what their services and the goods they sold brought without VAT, and their commission, net of returns. A line counts by when its sale was recorded, a return by when it was made. Each line earns its net times the percent kept with it when its sale was recorded, rounded to the currency on its own; a return takes off its part of its line's commission, so a line returned in parts gives back exactly what it earned. `withoutMember` is the lines nobody was named for, with no commission; `total` adds up every row.")
    @GetMapping("/commissions")
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public ReportDtos.CommissionReport commissions(
            @RequestParam(required = false) @DateTimeFormat(iso = ISO.DATE) LocalDate from,
            @RequestParam(required = false) @DateTimeFormat(iso = ISO.DATE) LocalDate to) {
        LocalDate today = LocalDate.now(clock);
        // minusDays(6) gives seven days that include today: on day 10 the default from is day 4.
        return reports.commissions(DateRange.of(from == null ? today.minusDays(6) : from, to, today));
    }

    @Operation(operationId = "getSlowMovers", summary = "Products in stock that have not sold for some days (default: 60)")
    @GetMapping("/slow-movers")
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public List<ReportDtos.SlowMoverRow> slowMovers(@RequestParam(defaultValue = "60") int days) {
        // days is passed on unchanged; a request without it asks for 60.
        return reports.slowMovers(days);
    }

    @Operation(operationId = "getStockValuation", summary = "The stock's value at cost, checked against the books")
    @GetMapping("/stock-valuation")
    public ReportDtos.StockValuation stockValuation() {
        // This takes no date or range, and only the class-level OWNER rule applies.
        return reports.stockValuation();
    }

    @Operation(operationId = "getProfitAndLoss", summary = "Profit and loss (default: this month)")
    @GetMapping("/profit-and-loss")
    public ReportDtos.ProfitAndLoss profitAndLoss(
            @RequestParam(required = false) @DateTimeFormat(iso = ISO.DATE) LocalDate from,
            @RequestParam(required = false) @DateTimeFormat(iso = ISO.DATE) LocalDate to) {
        LocalDate today = LocalDate.now(clock);
        // This uses the same month-start default as products and categories.
        return reports.profitAndLoss(DateRange.of(from == null ? today.withDayOfMonth(1) : from, to, today));
    }

    @Operation(operationId = "getDashboard", summary = "Today at a glance: sales, profit, stock warnings, debts and cash")
    @GetMapping("/dashboard")
    public ReportDtos.Dashboard dashboard() {
        // Unlike the ranged reports, no clock value is passed, so the dashboard's day is not
        // chosen here.
        return reports.dashboard();
    }
}

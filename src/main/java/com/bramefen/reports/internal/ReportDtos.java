/*
 * Groups, as nested records, the response shapes that the report endpoints return as JSON. Money
 * is always BigDecimal, and counts and quantities in these rows are long, while the sale events
 * carry quantities as BigDecimal. Ranged reports carry from and to with their figures. Nested row
 * records carry the breakdowns of the summary records.
 */
package com.bramefen.reports.internal;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

public final class ReportDtos {

    /**
     * The constructor is private and nothing here calls it, so the class only namespaces records
     * and is never instantiated.
     */
    private ReportDtos() {
    }

    /**
     * Sale-side figures and return-side ones (returnsCount, refunds) sit in one flat record. The
     * two lists break the period down by payment method and by cashier.
     */
    public record SalesSummary(LocalDate from, LocalDate to,
                               long salesCount, BigDecimal grossSales, BigDecimal discounts, BigDecimal netSales,
                               long returnsCount, BigDecimal refunds,
                               BigDecimal netRevenue, BigDecimal costOfSales, BigDecimal grossProfit,
                               BigDecimal grossMarginPercent, BigDecimal changeGiven, BigDecimal onAccountSales,
                               List<PaymentRow> payments, List<CashierRow> cashiers,
                               BigDecimal vat) {
    }

    /**
     * method is a plain String here, whereas SaleCompleted.Payment carries a PaymentMethod enum;
     * amount and baseAmount are kept side by side as there.
     */
    public record PaymentRow(String method, String currency, BigDecimal amount, BigDecimal baseAmount) {
    }

    public record CashierRow(UUID cashierId, String username, long salesCount,
                             BigDecimal netSales, BigDecimal grossProfit) {
    }

    public record DayRow(LocalDate day, long salesCount,
                         BigDecimal netRevenue, BigDecimal costOfSales, BigDecimal grossProfit) {
    }

    /**
     * This row, SlowMoverRow and ValuationRow share the same identifying fields: productId,
     * nameAr, color and strength.
     */
    public record ProductPerformanceRow(UUID productId, String nameAr, String color, String strength,
                                        long quantity, BigDecimal revenue, BigDecimal cost,
                                        BigDecimal profit, BigDecimal marginPercent) {
    }

    /**
     * products is a count, not a list. In the row for products without a category, categoryId and
     * name are empty, as the categories endpoint describes.
     */
    public record CategoryPerformanceRow(UUID categoryId, String name,
                                         long products, BigDecimal revenue, BigDecimal cost,
                                         BigDecimal profit, BigDecimal marginPercent,
                                         BigDecimal revenueSharePercent, BigDecimal profitSharePercent) {
    }

    /**
     * lastSoldAt is an Instant, a point in time rather than a day.
     */
    public record SlowMoverRow(UUID productId, String nameAr, String color, String strength,
                               long onHand, Instant lastSoldAt) {
    }

    /** What `getCommissions` answers with: one row per team member, the work no one was named for
     *  apart, and the total of every row. */
    public record CommissionReport(LocalDate from, LocalDate to,
                                   List<CommissionRow> members, CommissionRow withoutMember,
                                   CommissionRow total) {
    }

    /** One line of the commissions report, net of returns. */
    public record CommissionRow(UUID memberId, String name, boolean active,
                                long serviceLines, BigDecimal servicesNet, BigDecimal goodsNet,
                                BigDecimal commission) {
    }

    public record ValuationRow(UUID productId, String nameAr, String color, String strength,
                               long quantity, BigDecimal value) {
    }

    /**
     * ledgerInventoryBalance stands next to totalValue, so a caller can set stock counted at cost
     * against the books' balance.
     */
    public record StockValuation(List<ValuationRow> products, BigDecimal totalValue,
                                 BigDecimal ledgerInventoryBalance) {
    }

    /**
     * Holds one expense line: a code with its two names and its amount.
     */
    public record AmountLine(String code, String nameAr, String nameEn, BigDecimal amount) {
    }

    /**
     * totalExpenses comes as its own field beside the expenses list, so clients need not add the
     * lines up.
     */
    public record ProfitAndLoss(LocalDate from, LocalDate to,
                                BigDecimal sales, BigDecimal salesReturns, BigDecimal netRevenue,
                                BigDecimal costOfGoodsSold, BigDecimal grossProfit,
                                List<AmountLine> expenses, BigDecimal totalExpenses, BigDecimal netProfit) {
    }

    /**
     * Holds counts of today's sales and stock warnings next to balances and drawer alerts. day
     * names the day that the today figures belong to.
     */
    public record Dashboard(LocalDate day, long salesToday, BigDecimal revenueToday,
                            BigDecimal grossProfitToday,
                            long lowStockProducts, long batchesExpiringSoon, long expiredBatchesWithStock,
                            BigDecimal receivables, BigDecimal payables, BigDecimal cashInBooks,
                            long openShifts, List<DrawerAlert> drawerAlerts) {
    }

    /**
     * kind is a free String, not an enum, and at marks the moment of the alert.
     */
    public record DrawerAlert(String kind, String cashierUsername, Instant at,
                              String currency, BigDecimal amount, String note) {
    }
}

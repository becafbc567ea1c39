/*
 * A package-private value that holds a sales count and seven money amounts, from gross sales
 * through on-account sales.
 */
package com.bramefen.reports.internal;

import java.math.BigDecimal;

record SaleTotals(long salesCount, BigDecimal grossSales, BigDecimal discounts, BigDecimal netSales,
                  BigDecimal costOfSales, BigDecimal vat, BigDecimal changeGiven,
                  BigDecimal onAccountSales) {
}

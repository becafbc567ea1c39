/*
 * A package-private value that holds a return count with refund, cost and VAT amounts.
 */
package com.bramefen.reports.internal;

import java.math.BigDecimal;

record ReturnTotals(long count, BigDecimal refunds, BigDecimal cost, BigDecimal vat) {
}

/*
 * A package-private value that pairs an id and name with a product count, revenue and cost.
 */
package com.bramefen.reports.internal;

import java.math.BigDecimal;
import java.util.UUID;

record Totals(UUID id, String name, long products, BigDecimal revenue, BigDecimal cost) {
}

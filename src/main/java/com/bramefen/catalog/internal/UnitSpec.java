package com.bramefen.catalog.internal;

import java.math.BigDecimal;

/**
 * One packing to write: its name, factor, barcode, sell price and whether it is the default for sale.
 */
public record UnitSpec(String name, long factor, String barcode, BigDecimal sellPrice, boolean defaultForSale) {
}

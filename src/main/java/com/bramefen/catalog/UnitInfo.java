package com.bramefen.catalog;

import java.math.BigDecimal;
import java.util.UUID;

/** A unit a product is sold in, with how many base units it holds. */
public record UnitInfo(UUID id, String name, long factor, String barcode, BigDecimal sellPrice,
                       boolean defaultForSale) {
}

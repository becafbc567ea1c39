package com.bramefen.catalog;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * The only way any other module may read the catalogue, or add a product to it.
 */
public interface CatalogApi {

    /**
     * One product with its units.
     *
     * @throws com.bramefen.common.NotFoundException when there is no such product
     */
    ProductInfo getProduct(UUID productId);

    /** Every product and unit carrying the barcode, active products first. */
    List<BarcodeMatch> findByBarcode(String barcode);

    /** The other active products with the same active ingredient. */
    List<ProductInfo> findAlternatives(UUID productId);

    /**
     * The sell prices of a unit from some instant on, in the order they applied: the one
     * standing at that moment first, then every later one.
     */
    List<UnitPrice> pricesSince(UUID unitId, Instant since);

    /** Adds a product with one unit; returns its id. */
    UUID createProduct(NewProduct product);

    /**
     * A sell price and the instant it applies from; {@code clockBehind} marks a price set while
     * the clock stood behind the previous one.
     */
    record UnitPrice(Instant from, BigDecimal sellPrice, String currency, boolean clockBehind) {
    }

    /** A product with a single unit, as another module adds one. */
    record NewProduct(String nameAr, String nameEn, String strength, String unitName,
                      BigDecimal sellPrice, SerialTracking serialTracking, String warrantyPeriod) {
    }

    /** A product and the unit of it that carries a barcode. */
    record BarcodeMatch(ProductInfo product, UnitInfo unit) {
    }
}

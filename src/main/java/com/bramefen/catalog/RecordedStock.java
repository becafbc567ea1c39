package com.bramefen.catalog;

import java.util.UUID;

/** The stock recorded for products, as the catalogue needs it to guard changes. */
public interface RecordedStock {

    /** Whether any stock movement was ever recorded for the product. */
    boolean existsFor(UUID productId);

    /** The product's quantity on hand, in base units. */
    long onHand(UUID productId);
}

package com.bramefen.catalog;

import java.util.UUID;

/**
 * A module's record of products it has used: a product that any of them names can't be
 * deleted.
 */
public interface ProductHistory {

    /** Whether this module has recorded anything about the product. */
    boolean existsFor(UUID productId);
}

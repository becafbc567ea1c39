/*
 * Stores purchase invoice lines keyed by UUID and checks whether any line references a product.
 */
package com.bramefen.purchasing.internal;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PurchaseInvoiceLineRepository extends JpaRepository<PurchaseInvoiceLine, UUID> {

    /**
     * Spring Data derives this query from the method name: true when at least one line has the
     * given product id.
     */
    boolean existsByProductId(UUID productId);
}

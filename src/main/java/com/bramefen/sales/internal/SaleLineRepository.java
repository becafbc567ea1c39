/*
 * Spring Data repository for sale lines; existsByProductId reports whether any stored line refers
 * to the given product.
 */
package com.bramefen.sales.internal;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SaleLineRepository extends JpaRepository<SaleLine, UUID> {

    boolean existsByProductId(UUID productId);
}

/*
 * Loads and saves product photos, keyed by the photo's own UUID.
 */
package com.bramefen.catalog.internal;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ProductPhotoRepository extends JpaRepository<ProductPhoto, UUID> {

  /**
   * Returns empty when the product has no photo row.
   */
  Optional<ProductPhoto> findByProductId(UUID productId);
}

/*
 * Stores shop logos and fetches the newest by creation time, or empty when none exist.
 */
package com.bramefen.settings.internal;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ShopLogoRepository extends JpaRepository<ShopLogo, UUID> {

    Optional<ShopLogo> findFirstByOrderByCreatedAtDesc();
}

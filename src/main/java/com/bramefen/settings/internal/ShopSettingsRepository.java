package com.bramefen.settings.internal;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ShopSettingsRepository extends JpaRepository<ShopSettings, UUID> {

    /** The shop's settings row; empty before setup. */
    Optional<ShopSettings> findFirstByOrderByCreatedAtAsc();
}

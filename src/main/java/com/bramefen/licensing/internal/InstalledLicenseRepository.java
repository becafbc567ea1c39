package com.bramefen.licensing.internal;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface InstalledLicenseRepository extends JpaRepository<InstalledLicense, UUID> {

    /** The newest installed license; ties on the creation time break on the id. */
    Optional<InstalledLicense> findFirstByOrderByCreatedAtDescIdDesc();
}

/*
 * Spring Data builds both queries from the method names: one returns a target's mappings sorted by
 * updatedAt descending, and the other returns the mapping, if any, for one target and signature
 * pair.
 */
package com.bramefen.catalog.internal;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ImportMappingRepository extends JpaRepository<ImportMapping, UUID> {

    List<ImportMapping> findByTargetOrderByUpdatedAtDesc(ImportDtos.ImportTarget target);

    Optional<ImportMapping> findByTargetAndSignature(ImportDtos.ImportTarget target, String signature);
}

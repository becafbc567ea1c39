/*
 * Spring Data repository for AuditEntry rows, keyed by UUID.
 */
package com.bramefen.audit.internal;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

interface AuditEntryRepository extends JpaRepository<AuditEntry, UUID> {
}

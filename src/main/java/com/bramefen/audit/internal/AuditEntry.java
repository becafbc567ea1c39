/*
 * Every column is marked updatable=false, so JPA never writes a change to a saved entry. Only
 * action and entityType are required, each at most 50 characters. AuditService cuts the username
 * and details to the two length constants before it saves.
 */
package com.bramefen.audit.internal;

import com.bramefen.common.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.util.UUID;

/** One line of the audit log. Written once, never changed. */
@Entity
@Table(name = "audit_log")
class AuditEntry extends BaseEntity {

    static final int USERNAME_LENGTH = 50;
    static final int DETAILS_LENGTH = 1000;

    /**
     * Null when there was no current user, for example for actions with nobody logged in.
     */
    @Column(name = "user_id", updatable = false)
    private UUID userId;

    @Column(name = "username", length = USERNAME_LENGTH, updatable = false)
    private String username;

    @Column(name = "action", nullable = false, length = 50, updatable = false)
    private String action;

    @Column(name = "entity_type", nullable = false, length = 50, updatable = false)
    private String entityType;

    @Column(name = "entity_id", updatable = false)
    private UUID entityId;

    @Column(name = "details", length = DETAILS_LENGTH, updatable = false)
    private String details;

    protected AuditEntry() {
    }

    AuditEntry(UUID userId, String username, String action, String entityType, UUID entityId, String details) {
        this.userId = userId;
        this.username = username;
        this.action = action;
        this.entityType = entityType;
        this.entityId = entityId;
        this.details = details;
    }
}

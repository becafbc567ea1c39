package com.bramefen.catalog.internal;

import com.bramefen.common.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import java.time.Instant;

/**
 * The way a file's columns were matched to fields the last time that kind of file came in,
 * kept per import target and file signature.
 */
@Entity
@Table(name = "import_mapping")
public class ImportMapping extends BaseEntity {

    @Enumerated(EnumType.STRING)
    @Column(name = "target", nullable = false, length = 20)
    private ImportDtos.ImportTarget target;

    /** The kind of file, as the client identifies it. */
    @Column(name = "signature", nullable = false, length = 64)
    private String signature;

    /** The matching, as the client keeps it. */
    @Column(name = "mapping", nullable = false, length = 4000)
    private String mapping;

    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

    protected ImportMapping() {}

    ImportMapping(ImportDtos.ImportTarget target, String signature, String mapping, Instant now) {
        this.target = target;
        this.signature = signature;
        change(mapping, now);
    }

    void change(String newMapping, Instant now) {
        this.mapping = newMapping;
        this.updatedAt = now;
    }

    public Instant getUpdatedAt() {
        return updatedAt;
    }

    public ImportDtos.ImportTarget getTarget() {
        return target;
    }

    public String getSignature() {
        return signature;
    }

    public String getMapping() {
        return mapping;
    }
}

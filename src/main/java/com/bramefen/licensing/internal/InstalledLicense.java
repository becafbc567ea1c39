/*
 * JPA entity for the installed_license table, holding one license string and the ID of the user
 * who installed it. Both are set only by the public constructor, since there are no setters, and
 * the protected no-argument constructor is there for JPA.
 */
package com.bramefen.licensing.internal;

import com.bramefen.common.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.util.UUID;

/**
 * The installed license. Append-only: installing a new key adds a row, and the
 * newest key governs.
 */
@Entity
@Table(name = "installed_license")
public class InstalledLicense extends BaseEntity {

    @Column(name = "license_text", nullable = false, columnDefinition = "text")
    private String licenseText;

    @Column(name = "installed_by")
    private UUID installedBy;

    protected InstalledLicense() {
    }

    public InstalledLicense(String licenseText, UUID installedBy) {
        this.licenseText = licenseText;
        this.installedBy = installedBy;
    }

    public String getLicenseText() {
        return licenseText;
    }

    public UUID getInstalledBy() {
        return installedBy;
    }
}

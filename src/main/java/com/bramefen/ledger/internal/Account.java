/*
 * Read-only mapping of one account of the chart. There is no public constructor and no setter, so
 * accounts are only loaded, never made or changed through this class.
 */
package com.bramefen.ledger.internal;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * An account of the chart, known by its code. The chart comes with the database; journal
 * lines point at accounts by code.
 */
@Entity
@Table(name = "account")
public class Account {

    /**
     * The code is the primary key itself, not a generated id.
     */
    @Id
    @Column(name = "code", nullable = false, updatable = false, length = 10)
    private String code;

    @Column(name = "name_ar", nullable = false, length = 100)
    private String nameAr;

    @Column(name = "name_en", nullable = false, length = 100)
    private String nameEn;

    /**
     * Stored as the AccountType constant's name, at most 10 characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "type", nullable = false, length = 10)
    private AccountType type;

    /**
     * Loaded as stored; this class does nothing with it.
     */
    @Column(name = "active", nullable = false)
    private boolean active;

    protected Account() {}

    public String getCode() {
        return code;
    }

    public String getNameAr() {
        return nameAr;
    }

    public String getNameEn() {
        return nameEn;
    }

    public AccountType getType() {
        return type;
    }

    public boolean isActive() {
        return active;
    }
}

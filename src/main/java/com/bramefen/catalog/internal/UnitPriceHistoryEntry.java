/*
 * Read-only JPA entity mapped to the unit_price_history table, recording the sell price and
 * currency a unit carried from an effective instant, plus a clock-behind flag. The class is marked
 * @Immutable and every column is non-updatable, so Hibernate issues no UPDATE for loaded rows. It
 * exposes getters only, and the id has none.
 */
package com.bramefen.catalog.internal;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

import org.hibernate.annotations.Immutable;

/**
 * One immutable record of the sell price a packing carried from a given instant on.
 */
@Entity
@Immutable
@Table(name = "unit_price_history")
public class UnitPriceHistoryEntry {

    @Id
    @Column(name = "id", nullable = false, updatable = false)
    private Long id;

    @Column(name = "unit_id", nullable = false, updatable = false)
    private UUID unitId;

    @Column(name = "sell_price", nullable = false, updatable = false)
    private BigDecimal sellPrice;

    /**
     * Length 3 caps the stored currency code at three characters.
     */
    @Column(name = "currency", nullable = false, updatable = false, length = 3)
    private String currency;

    @Column(name = "effective_at", nullable = false, updatable = false)
    private Instant effectiveAt;

    @Column(name = "clock_behind", nullable = false, updatable = false)
    private boolean clockBehind;

    /**
     * JPA needs this no-arg constructor to build instances when loading rows. No other constructor
     * exists, so instances here come only from the persistence provider.
     */
    protected UnitPriceHistoryEntry() {
    }

    public UUID getUnitId() {
        return unitId;
    }

    public BigDecimal getSellPrice() {
        return sellPrice;
    }

    public String getCurrency() {
        return currency;
    }

    public Instant getEffectiveAt() {
        return effectiveAt;
    }

    public boolean isClockBehind() {
        return clockBehind;
    }
}

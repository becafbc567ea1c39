package com.bramefen.settings.internal;

import com.bramefen.common.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;

/**
 * A VAT rate and the instant it applies from; the latest one is in force.
 */
@Entity
@Table(name = "vat_rate")
public class VatRate extends BaseEntity {

    /** {@code null} when no VAT is charged. */
    @Column(name = "percent")
    private BigDecimal percent;

    @Column(name = "effective_at", nullable = false)
    private Instant effectiveAt;

    /**
     * Whether the rate was set while the clock stood behind the previous rate's effective time.
     */
    @Column(name = "clock_behind", nullable = false)
    private boolean clockBehind;

    protected VatRate() {
    }

    public VatRate(BigDecimal percent, Instant effectiveAt, boolean clockBehind) {
        this.percent = percent;
        this.effectiveAt = effectiveAt;
        this.clockBehind = clockBehind;
    }

    public BigDecimal getPercent() {
        return percent;
    }

    public Instant getEffectiveAt() {
        return effectiveAt;
    }

    public boolean isClockBehind() {
        return clockBehind;
    }
}

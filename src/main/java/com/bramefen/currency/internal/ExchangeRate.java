/*
 * JPA entity for one row of the exchange_rate table: a currency's rate from an effective time on,
 * who entered it, and whether the clock stood behind. The class offers no setters, so fields are
 * set only through the constructor.
 */
package com.bramefen.currency.internal;

import com.bramefen.common.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

@Entity
@Table(name = "exchange_rate")
public class ExchangeRate extends BaseEntity {

	@Column(name = "currency_code", nullable = false, length = 3)
	private String currencyCode;

	@Column(name = "rate", nullable = false)
	private BigDecimal rate;

	@Column(name = "effective_at", nullable = false)
	private Instant effectiveAt;

	/**
	 * Null when the rate was entered without a signed-in user.
	 */
	@Column(name = "created_by")
	private UUID createdBy;

	/**
	 * Whether the rate was entered while the clock stood behind the previous rate's effective time.
	 */
	@Column(name = "clock_behind", nullable = false)
	private boolean clockBehind;

	/**
	 * No-argument constructor for JPA to instantiate loaded rows.
	 */
	protected ExchangeRate() {
	}

	public ExchangeRate(String currencyCode, BigDecimal rate, Instant effectiveAt, UUID createdBy, boolean clockBehind) {
		this.currencyCode = currencyCode;
		this.rate = rate;
		this.effectiveAt = effectiveAt;
		this.createdBy = createdBy;
		this.clockBehind = clockBehind;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public BigDecimal getRate() {
		return rate;
	}

	public Instant getEffectiveAt() {
		return effectiveAt;
	}

	public UUID getCreatedBy() {
		return createdBy;
	}

	public boolean isClockBehind() {
		return clockBehind;
	}

}

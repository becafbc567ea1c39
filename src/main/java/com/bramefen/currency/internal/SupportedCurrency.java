/*
 * JPA entity for a currency the shop accepts, keyed by its three-letter code, which cannot change
 * after insert. The constructor sets the names, symbol and decimals and leaves base false and
 * active true. update rewrites those fields and the active flag but neither the code nor the base
 * flag, so nothing here makes a currency the base.
 */
package com.bramefen.currency.internal;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A currency the shop takes, known by its ISO code. One of them is the base; a new one starts
 * active and not the base.
 */
@Entity
@Table(name = "supported_currency")
public class SupportedCurrency {

	/**
	 * The code itself is the id, so unlike BaseEntity entities there is no generated UUID and no
	 * version column for optimistic locking.
	 */
	@Id
	@Column(name = "code", nullable = false, updatable = false, length = 3)
	private String code;

	@Column(name = "name_ar", nullable = false, length = 100)
	private String nameAr;

	@Column(name = "name_en", nullable = false, length = 100)
	private String nameEn;

	@Column(name = "symbol", nullable = false, length = 10)
	private String symbol;

	@Column(name = "decimals", nullable = false)
	private int decimals;

	@Column(name = "base", nullable = false)
	private boolean base;

	@Column(name = "active", nullable = false)
	private boolean active = true;

	protected SupportedCurrency() {
	}

	public SupportedCurrency(String code, String nameAr, String nameEn, String symbol, int decimals) {
		this.code = code;
		this.nameAr = nameAr;
		this.nameEn = nameEn;
		this.symbol = symbol;
		this.decimals = decimals;
	}

	/**
	 * Overwrites every editable field at once, so callers must pass the current values of the
	 * fields they mean to keep.
	 */
	public void update(String nameAr, String nameEn, String symbol, int decimals, boolean active) {
		this.nameAr = nameAr;
		this.nameEn = nameEn;
		this.symbol = symbol;
		this.decimals = decimals;
		this.active = active;
	}

	public String getCode() {
		return code;
	}

	public String getNameAr() {
		return nameAr;
	}

	public String getNameEn() {
		return nameEn;
	}

	public String getSymbol() {
		return symbol;
	}

	public int getDecimals() {
		return decimals;
	}

	public boolean isBase() {
		return base;
	}

	public boolean isActive() {
		return active;
	}

}

package com.bramefen.currency;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Money in more than one currency.
 *
 * <p>One currency is the <em>base</em>. Any other currency carries an exchange rate – how many
 * base-currency units one unit of it is worth.
 */
public interface CurrencyApi {

	String baseCurrency();

	/** How many decimal places the base currency uses. */
	int baseDecimals();

	int decimals(String code);

	/**
	 * Fails unless the currency is known and active.
	 */
	void requireActive(String code);

	/** Whether the currency is known and active; false for a null code. */
	boolean isActive(String code);

	/** Current rate: how many base-currency units one unit of {@code code} is worth (1 for base). */
	BigDecimal currentRate(String code);

	/**
	 * Express an amount in the base currency at the current rate; fails when no rate has been
	 * entered for the currency.
	 */
	Conversion toBase(BigDecimal amount, String code);

	/** {@link #toBase} or nothing when no rate has been entered for the currency. */
	Optional<Conversion> toBaseIfRated(BigDecimal amount, String code);

	/**
	 * Express an amount in the base currency at a given rate.
	 */
	Conversion toBase(BigDecimal amount, String code, BigDecimal rate);

	/**
	 * The rates of a currency from some instant on, in the order they applied: the one standing at
	 * that moment first, then every later one. Empty for a null, unknown or base currency.
	 */
	List<HistoricRate> ratesSince(String code, Instant since);

	/**
	 * A rate and the instant it applies from; {@code clockBehind} marks a rate entered while the
	 * clock stood behind the previous rate.
	 */
	record HistoricRate(Instant from, BigDecimal rate, boolean clockBehind) {
	}

	/**
	 * Make a currency the base.
	 */
	void setBaseCurrency(String code);

	/** Keep only these currencies (and the base) active. */
	void keepActive(Collection<String> codes);

	/**
	 * An amount in some currency, the rate used and its value in the base currency.
	 */
	record Conversion(String currency, BigDecimal amount, BigDecimal rate, BigDecimal baseAmount) {
	}

}

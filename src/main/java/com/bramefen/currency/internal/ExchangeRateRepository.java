package com.bramefen.currency.internal;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ExchangeRateRepository extends JpaRepository<ExchangeRate, UUID> {

	Optional<ExchangeRate> findFirstByCurrencyCodeOrderByEffectiveAtDescIdDesc(String currencyCode);

	List<ExchangeRate> findTop100ByCurrencyCodeOrderByEffectiveAtDescIdDesc(String currencyCode);

	/** The rate standing at a moment of the past. */
	Optional<ExchangeRate> findFirstByCurrencyCodeAndEffectiveAtLessThanEqualOrderByEffectiveAtDescIdDesc(
			String currencyCode, Instant at);

	/** Rates set after a moment of the past, in the order they came to apply. */
	List<ExchangeRate> findByCurrencyCodeAndEffectiveAtGreaterThanOrderByEffectiveAtAscIdAsc(
			String currencyCode, Instant after);

}

/*
 * Manages supported currencies and their exchange rates and converts amounts into the base
 * currency, serving both the CurrencyApi contract and the controller's endpoints. The base
 * currency is the row flagged base and its rate is always taken as one. Any other currency takes
 * its rate from the newest ExchangeRate row, ordered by effective time and then id. Rates are
 * appended rather than edited, so ratesSince and rateHistory can read them back over time. Each
 * public call runs in a transaction; create, update and setRate also record an audit entry.
 */
package com.bramefen.currency.internal;

import com.bramefen.audit.AuditTrail;
import com.bramefen.common.Amounts;
import com.bramefen.common.BusinessException;
import com.bramefen.common.CurrentUser;
import com.bramefen.common.CurrentUserProvider;
import com.bramefen.common.NotFoundException;
import com.bramefen.currency.CurrencyApi;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * {@link #toBase} can take the rate as an argument so the caller picks it: the current one
 * ({@link #currentRate}), or a rate stored earlier.
 */
@Service
@Transactional
public class CurrencyService implements CurrencyApi {

	/**
	 * How far the clock must stand behind the latest rate's effective time before a new rate is
	 * marked as entered with the clock behind.
	 */
	private static final Duration CLOCK_SET_BACK = Duration.ofSeconds(1);

	/** A rate moving more than 5 % in one step needs confirmation. */
	private static final BigDecimal LARGE_CHANGE = new BigDecimal("0.05");

	private final SupportedCurrencyRepository currencies;
	private final ExchangeRateRepository rates;
	private final CurrentUserProvider currentUser;
	private final AuditTrail audit;
	private final Clock clock;

	public CurrencyService(SupportedCurrencyRepository currencies, ExchangeRateRepository rates,
			CurrentUserProvider currentUser, AuditTrail audit, Clock clock) {
		this.currencies = currencies;
		this.rates = rates;
		this.currentUser = currentUser;
		this.audit = audit;
		this.clock = clock;
	}

	@Override
	@Transactional(readOnly = true)
	public String baseCurrency() {
		return base().getCode();
	}

	@Override
	@Transactional(readOnly = true)
	public int baseDecimals() {
		return base().getDecimals();
	}

	@Override
	@Transactional(readOnly = true)
	public int decimals(String code) {
		return find(code).getDecimals();
	}

	@Override
	@Transactional(readOnly = true)
	public void requireActive(String code) {
		// Unlike isActive, an unknown code is an error here rather than false.
		SupportedCurrency currency = currencies.findById(code)
			.orElseThrow(() -> new BusinessException("UNKNOWN_CURRENCY", "Unknown currency: " + code));
		if (!currency.isActive()) {
			throw new BusinessException("CURRENCY_INACTIVE", "Currency is not active: " + code);
		}
	}

	@Override
	@Transactional(readOnly = true)
	public boolean isActive(String code) {
		// Null or unknown codes report inactive instead of throwing.
		return code != null && currencies.findById(code).map(SupportedCurrency::isActive).orElse(false);
	}

	@Override
	@Transactional(readOnly = true)
	public BigDecimal currentRate(String code) {
		SupportedCurrency currency = find(code);
		// The base currency needs no stored rate; any other currency without a rate fails with
		// EXCHANGE_RATE_MISSING.
		if (currency.isBase()) {
			return BigDecimal.ONE;
		}
		return rates.findFirstByCurrencyCodeOrderByEffectiveAtDescIdDesc(code)
			.map(ExchangeRate::getRate)
			.orElseThrow(() -> new BusinessException("EXCHANGE_RATE_MISSING",
					"No exchange rate has been entered for " + code + " yet"));
	}

	@Override
	@Transactional(readOnly = true)
	public Conversion toBase(BigDecimal amount, String code) {
		return toBase(amount, code, currentRate(code));
	}

	@Override
	@Transactional(readOnly = true)
	public Optional<Conversion> toBaseIfRated(BigDecimal amount, String code) {
		// Same lookup as currentRate, but a non-base currency without any rate yields empty
		// instead of an error; an unknown code still throws from find.
		Optional<BigDecimal> rate = find(code).isBase() ? Optional.of(BigDecimal.ONE)
				: rates.findFirstByCurrencyCodeOrderByEffectiveAtDescIdDesc(code).map(ExchangeRate::getRate);
		return rate.map((known) -> toBase(amount, code, known));
	}

	@Override
	@Transactional(readOnly = true)
	public Conversion toBase(BigDecimal amount, String code, BigDecimal rate) {
		// Multiplies and rounds to the base currency's decimals with Amounts.round: 12.5 units at
		// rate 3.1 give 38.75, kept as is with two base decimals. baseDecimals reads the base row
		// on every call.
		BigDecimal baseAmount = Amounts.round(amount.multiply(rate), baseDecimals());
		return new Conversion(code, amount, rate, baseAmount);
	}

	@Override
	@Transactional(readOnly = true)
	public List<HistoricRate> ratesSince(String code, Instant since) {
		// Null, unknown and base codes all return an empty list, since a missing row maps to true.
		if (code == null || currencies.findById(code).map(SupportedCurrency::isBase).orElse(true)) {
			return List.of();
		}
		// The result starts with the rate already in effect at since, if any, followed by every
		// later rate oldest first, so a caller can find the rate for any instant from since on.
		var history = new ArrayList<HistoricRate>(2);
		rates.findFirstByCurrencyCodeAndEffectiveAtLessThanEqualOrderByEffectiveAtDescIdDesc(code, since)
			.ifPresent((rate) -> history.add(historic(rate)));
		rates.findByCurrencyCodeAndEffectiveAtGreaterThanOrderByEffectiveAtAscIdAsc(code, since)
			.forEach((rate) -> history.add(historic(rate)));
		return history;
	}

	private static HistoricRate historic(ExchangeRate rate) {
		return new HistoricRate(rate.getEffectiveAt(), rate.getRate(), rate.isClockBehind());
	}

	@Override
	public void setBaseCurrency(String code) {
		// find runs first so an unknown code fails before the current base flag is cleared.
		find(code);
		currencies.clearBase();
		currencies.markBase(code);
	}

	@Override
	public void keepActive(Collection<String> codes) {
		for (SupportedCurrency currency : currencies.findAllByOrderByCodeAsc()) {
			// The base currency stays active even when absent from codes; only currencies whose
			// flag actually changes are updated, keeping their other fields.
			boolean active = currency.isBase() || codes.contains(currency.getCode());
			if (active != currency.isActive()) {
				currency.update(currency.getNameAr(), currency.getNameEn(), currency.getSymbol(), currency.getDecimals(), active);
			}
		}
	}

	@Transactional(readOnly = true)
	public List<CurrencyResponse> list() {
		return currencies.findAllByOrderByCodeAsc().stream().map(this::toResponse).toList();
	}

	public CurrencyResponse create(CurrencyController.CreateCurrencyRequest request) {
		// Trim and upper-case before the duplicate check, so ' usd ' and 'USD' collide.
		String code = request.code().trim().toUpperCase();
		if (currencies.existsById(code)) {
			throw BusinessException.conflict("CURRENCY_EXISTS", "Currency already exists: " + code);
		}
		SupportedCurrency currency = currencies.save(new SupportedCurrency(code, request.nameAr().trim(),
				request.nameEn().trim(), request.symbol().trim(), request.decimals()));
		audit.record("CURRENCY_CREATED", "Currency", null, code);
		return toResponse(currency);
	}

	public CurrencyResponse update(String code, CurrencyController.UpdateCurrencyRequest request) {
		SupportedCurrency currency = find(code);
		// Other fields of the base currency may still change; only deactivating it is refused.
		if (currency.isBase() && !request.active()) {
			throw new BusinessException("BASE_CURRENCY_REQUIRED", "The base currency cannot be deactivated");
		}
		currency.update(request.nameAr().trim(), request.nameEn().trim(), request.symbol().trim(), request.decimals(), request.active());
		audit.record("CURRENCY_UPDATED", "Currency", null, code + " active=" + request.active());
		return toResponse(currency);
	}

	public ExchangeRateResponse setRate(String code, BigDecimal rate, boolean confirmLargeChange) {
		SupportedCurrency currency = find(code);
		if (currency.isBase()) {
			throw new BusinessException("BASE_CURRENCY_RATE", "The base currency always has rate 1");
		}
		if (rate == null || rate.signum() <= 0) {
			throw new BusinessException("INVALID_RATE", "The exchange rate must be positive");
		}
		Optional<ExchangeRate> previous = rates.findFirstByCurrencyCodeOrderByEffectiveAtDescIdDesc(code);
		BigDecimal before = previous.map(ExchangeRate::getRate).orElse(null);
		// Large means the move exceeds 5 % of the previous rate: from 100, a new rate of 106
		// differs by 6 > 5 and needs confirmation, while 105 does not. The first rate of a
		// currency is never large.
		boolean large = before != null && rate.subtract(before).abs().compareTo(before.multiply(LARGE_CHANGE)) > 0;
		if (large && !confirmLargeChange) {
			throw BusinessException.conflict("RATE_CHANGE_UNCONFIRMED", "1 " + code + " was " + before.stripTrailingZeros().toPlainString()
					+ " and would be " + rate.toPlainString() + ", more than 5 % away: send it with confirmLargeChange if it is right");
		}
		// Without a signed-in user the rate is stored with no creator.
		UUID userId = currentUser.find().map(CurrentUser::id).orElse(null);
		Instant now = clock.instant();
		Optional<Instant> last = previous.map(ExchangeRate::getEffectiveAt);
		// A new rate never takes effect before the latest one.
		Instant from = last.filter((at) -> !at.isBefore(now)).map((at) -> at.plus(1, ChronoUnit.MICROS)).orElse(now);
		// Flagged only when now is more than one second before the latest effective time, so a
		// clock equal to it or slightly behind it is not marked.
		boolean clockBehind = last.isPresent() && now.isBefore(last.get().minus(CLOCK_SET_BACK));
		// The rate is stored at six decimal places using Amounts.ROUNDING; the audit text below
		// shows the rate as entered.
		ExchangeRate saved = rates.save(new ExchangeRate(code, rate.setScale(6, Amounts.ROUNDING), from, userId, clockBehind));
		audit.record("EXCHANGE_RATE_SET", "Currency", null, "1 " + code + " = " + rate + " " + baseCurrency()
				+ (large ? ", confirmed although it was " + before.stripTrailingZeros().toPlainString() : ""));
		return ExchangeRateResponse.of(saved);
	}

	@Transactional(readOnly = true)
	public List<ExchangeRateResponse> rateHistory(String code) {
		find(code);
		// At most the 100 newest rates are returned, newest first; find makes an unknown code a
		// not-found error rather than an empty list.
		return rates.findTop100ByCurrencyCodeOrderByEffectiveAtDescIdDesc(code).stream().map(ExchangeRateResponse::of).toList();
	}

	private CurrencyResponse toResponse(SupportedCurrency currency) {
		// Base currencies report rate one and no update time; a currency without rates reports
		// null for both.
		Optional<ExchangeRate> latest = currency.isBase()
			? Optional.empty()
			: rates.findFirstByCurrencyCodeOrderByEffectiveAtDescIdDesc(currency.getCode());
		return new CurrencyResponse(currency.getCode(), currency.getNameAr(), currency.getNameEn(), currency.getSymbol(),
				currency.getDecimals(), currency.isBase(), currency.isActive(),
				currency.isBase() ? BigDecimal.ONE : latest.map(ExchangeRate::getRate).orElse(null),
				latest.map(ExchangeRate::getEffectiveAt).orElse(null));
	}

	private SupportedCurrency base() {
		return currencies.findByBaseTrue()
			.orElseThrow(() -> new BusinessException("BASE_CURRENCY_MISSING", "No base currency is configured"));
	}

	private SupportedCurrency find(String code) {
		// A null code is a business error, while an unknown one raises NotFoundException.
		if (code == null) {
			throw new BusinessException("UNKNOWN_CURRENCY", "A currency code is required");
		}
		return currencies.findById(code).orElseThrow(() -> new NotFoundException("Currency", code));
	}

	public record CurrencyResponse(String code, String nameAr, String nameEn, String symbol, int decimals, boolean base,
			boolean active, BigDecimal currentRate, Instant rateUpdatedAt) {
	}

	public record ExchangeRateResponse(String currency, BigDecimal rate, Instant effectiveAt, UUID createdBy) {
		static ExchangeRateResponse of(ExchangeRate rate) {
			return new ExchangeRateResponse(rate.getCurrencyCode(), rate.getRate(), rate.getEffectiveAt(), rate.getCreatedBy());
		}
	}

}

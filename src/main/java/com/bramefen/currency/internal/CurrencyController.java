/*
 * REST endpoints under /api/currencies that validate request bodies and pass every call to
 * CurrencyService, which does the storage, auditing and rate checks. Reads have no method-level
 * role check. Creating and updating currencies needs OWNER, and setting a rate needs OWNER or
 * PHARMACIST. Path codes are upper-cased before the service sees them, so lookups match the
 * upper-case codes the service stores on create.
 */
package com.bramefen.currency.internal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;
import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Currencies", description = "Currencies and exchange rates; the books are kept in the base currency.")
@RestController
@RequestMapping("/api/currencies")
public class CurrencyController {

	private final CurrencyService currencies;

	public CurrencyController(CurrencyService currencies) {
		this.currencies = currencies;
	}

	@Operation(operationId = "listCurrencies", summary = "All currencies with their current rate")
	@GetMapping
	public List<CurrencyService.CurrencyResponse> list() {
		return currencies.list();
	}

	@Operation(operationId = "createCurrency", summary = "Add a currency")
	@PostMapping
	@ResponseStatus(HttpStatus.CREATED)
	@PreAuthorize("hasRole('OWNER')")
	public CurrencyService.CurrencyResponse create(@Valid @RequestBody CreateCurrencyRequest request) {
		return currencies.create(request);
	}

	@Operation(operationId = "updateCurrency", summary = "Change a currency's names, symbol, decimals or active flag")
	@PutMapping("/{code}")
	@PreAuthorize("hasRole('OWNER')")
	public CurrencyService.CurrencyResponse update(@PathVariable String code,
			@Valid @RequestBody UpdateCurrencyRequest request) {
		// Upper-casing lets a client write usd or USD; the body's code on create is normalised in
		// the service instead.
		return currencies.update(code.toUpperCase(), request);
	}

	@Operation(operationId = "setExchangeRate", summary = "Set the current rate: what one unit is worth in the base currency")
	@PostMapping("/{code}/rates")
	@ResponseStatus(HttpStatus.CREATED)
	@PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
	public CurrencyService.ExchangeRateResponse setRate(@PathVariable String code,
			@Valid @RequestBody SetRateRequest request) {
		// A missing confirmLargeChange arrives as null and counts as false, so a rate more than 5
		// % off the previous one is refused unless the client sends true.
		return currencies.setRate(code.toUpperCase(), request.rate(), Boolean.TRUE.equals(request.confirmLargeChange()));
	}

	@Operation(operationId = "listExchangeRates", summary = "Rate history of a currency")
	@GetMapping("/{code}/rates")
	public List<CurrencyService.ExchangeRateResponse> rates(@PathVariable String code) {
		return currencies.rateHistory(code.toUpperCase());
	}

	/**
	 * The pattern accepts three letters in either case; the service trims and upper-cases the code
	 * before checking for a duplicate.
	 */
	public record CreateCurrencyRequest(
			@NotBlank @Pattern(regexp = "[A-Za-z]{3}") String code,
			@NotBlank @Size(max = 100) String nameAr,
			@NotBlank @Size(max = 100) String nameEn,
			@NotBlank @Size(max = 10) String symbol,
			@Min(0) @Max(4) int decimals) {
	}

	/**
	 * Replaces all editable fields at once, so a client must resend unchanged values; the code
	 * comes from the path and cannot be changed here.
	 */
	public record UpdateCurrencyRequest(
			@NotBlank @Size(max = 100) String nameAr,
			@NotBlank @Size(max = 100) String nameEn,
			@NotBlank @Size(max = 10) String symbol,
			@Min(0) @Max(4) int decimals,
			boolean active) {
	}

	/**
	 * The rate is the base-currency value of one unit and must be above zero; the service checks
	 * positivity again.
	 */
	public record SetRateRequest(@NotNull @DecimalMin(value = "0", inclusive = false) BigDecimal rate, Boolean confirmLargeChange) {
	}

}

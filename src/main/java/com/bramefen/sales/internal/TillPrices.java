package com.bramefen.sales.internal;

import com.bramefen.common.BusinessException;
import com.bramefen.common.TextNormalizer;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a sale kept offline brings with it for its prices: when it was sold, the rates the till
 * held, and the VAT percent used.
 *
 * {@link #of} checks that every rate the lines and payments need is there.
 * The rate of the base currency, if given, must be exactly 1.
 */
record TillPrices(Instant soldAt, Map<String, BigDecimal> rates, BigDecimal vatPercent) {

    static final Duration MARGIN = Duration.ofMinutes(15);

    /** The prices of a sale kept offline; null for any other sale. */
    static TillPrices of(SaleDtos.CheckoutRequest request, String base) {
        if (request.offline() == null) {
            boolean linePrices = request.lines().stream()
                    .anyMatch(line -> line.sellPrice() != null || line.priceCurrency() != null);
            if (request.tillRates() != null || !linePrices) {
                return null;
            }
            throw invalid("A line's own price comes with the till's rates,"
                    + " or with a sale kept offline");
        }
        if (request.tillRates() != null) {
            throw invalid("A sale kept offline brings its rates with it, in offline");
        }
        return new TillPrices(
                request.offline().soldAt(),
                rates(request, request.offline().rates(), base,
                        "Every line of a sale kept offline needs the price the till had for it"),
                request.offline().vatPercent());
    }

    /**
     * The rates the till showed for an online sale that sends them; null when the sale is kept
     * offline or sends no rates.
     */
    static Map<String, BigDecimal> shown(SaleDtos.CheckoutRequest request, String base) {
        if (request.offline() != null || request.tillRates() == null) {
            return null;
        }
        return rates(request, request.tillRates(), base,
                "Every line needs the price the till had for it, with its rates");
    }

    private static Map<String, BigDecimal> rates(
            SaleDtos.CheckoutRequest request, List<SaleDtos.TillRate> given, String base, String linePriceMissing) {
        Map<String, BigDecimal> rates = new LinkedHashMap<>();
        for (SaleDtos.TillRate rate : given) {
            String code = TextNormalizer.upper(rate.currency());
            if (rates.put(code, rate.rate()) != null) {
                throw invalid("Two rates for " + code);
            }
        }
        BigDecimal baseRate = rates.remove(base);
        if (baseRate != null && baseRate.compareTo(BigDecimal.ONE) != 0) {
            throw invalid("The rate of the base currency " + base + " is 1");
        }
        // Every line needs its own price and currency, and a rate for that currency.
        for (SaleDtos.CheckoutLine line : request.lines()) {
            if (line.sellPrice() != null && line.priceCurrency() != null) {
                requireRate(rates, base, TextNormalizer.upper(line.priceCurrency()));
                continue;
            }
            throw invalid(linePriceMissing);
        }
        for (SaleDtos.CheckoutPayment payment : payments(request)) {
            requireRate(rates, base, paymentCurrency(payment, base));
        }
        return Map.copyOf(rates);
    }

    BigDecimal rate(String code, String base) {
        return code.equals(base) ? BigDecimal.ONE : rates.get(code);
    }

    static List<SaleDtos.CheckoutPayment> payments(SaleDtos.CheckoutRequest request) {
        return request.payments() == null ? List.of() : request.payments();
    }

    static String paymentCurrency(SaleDtos.CheckoutPayment payment, String base) {
        return payment.currency() == null || payment.currency().isBlank()
                ? base
                : TextNormalizer.upper(payment.currency());
    }

    private static void requireRate(Map<String, BigDecimal> rates, String base, String code) {
        if (!code.equals(base) && !rates.containsKey(code)) {
            throw invalid("The rate the till used for " + code + " is missing");
        }
    }

    private static BusinessException invalid(String message) {
        return BusinessException.badRequest("TILL_PRICES_INVALID", message);
    }
}

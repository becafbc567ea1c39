package com.bramefen.settings;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

/**
 * The shop's settings: its name and details, its kind and country, and the VAT it charges.
 */
public interface SettingsApi {

    /** The settings in force; before setup, the defaults (a pharmacy in Syria). */
    ShopSettingsView current();

    /** The shop's name; empty until the shop is set up. */
    Optional<String> shopName();

    /**
     * The VAT rates from some instant on, in the order they applied: the one standing at that moment
     * first, then every later one.
     */
    List<HistoricVat> vatSince(Instant since);

    /**
     * A VAT rate and the instant it applies from; {@code percent} is {@code null} when no VAT was
     * charged, and {@code clockBehind} marks a rate set while the clock stood behind the previous one.
     */
    record HistoricVat(Instant from, BigDecimal percent, boolean clockBehind) {
    }

    /** Names the shop at setup; announces {@link ShopSetUp} once. */
    void initialize(String shopName, String address, String phone, BusinessKind kind, Country country);
}

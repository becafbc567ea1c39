package com.bramefen.settings;

import java.util.List;

/**
 * The country the shop is in; chosen at setup.
 */
public enum Country {
    SY("SYP", "USD");

    private final List<String> currencies;

    Country(String... currencies) {
        this.currencies = List.of(currencies);
    }

    /** The currency codes in use there, which stay active next to the base currency. */
    public List<String> currencies() {
        return currencies;
    }
}

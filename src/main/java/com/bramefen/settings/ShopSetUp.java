package com.bramefen.settings;

/**
 * The shop has been set up: it has a name, a kind and a country.
 */
public record ShopSetUp() {
}

package com.bramefen.settings;

import java.util.Optional;

/**
 * The shop's logo.
 */
public interface ShopLogoApi {

    /** The logo; empty when the shop has none. */
    Optional<Logo> logo();

    /** The logo's version; empty when the shop has none. */
    Optional<String> version();

    /**
     * A logo as a data URL, with a version that changes with its content.
     */
    record Logo(String version, String dataUrl) {
    }
}

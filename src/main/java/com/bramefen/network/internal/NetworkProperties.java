package com.bramefen.network.internal;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Where the choice lives, and whether something configured elsewhere decides it.
 *
 * @param settingsFile where the app writes the choice
 * @param managed whether a configuration fixes the listening address, so that the app has no say
 */
@ConfigurationProperties("pharmacy.network")
record NetworkProperties(String settingsFile, boolean managed) {}

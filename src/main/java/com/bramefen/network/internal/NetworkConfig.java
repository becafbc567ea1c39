/*
 * Builds the LocalNetworkFilter from NetworkAccess and registers it for every request path, placed
 * ahead of all other servlet filters.
 */
package com.bramefen.network.internal;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;

@Configuration
class NetworkConfig {

    @Bean
    LocalNetworkFilter localNetworkFilter(NetworkAccess access) {
        return new LocalNetworkFilter(access);
    }

    /** Runs before every other filter, Spring Security included. */
    @Bean
    FilterRegistrationBean<LocalNetworkFilter> localNetworkFilterRegistration(LocalNetworkFilter filter) {
        FilterRegistrationBean<LocalNetworkFilter> registration = new FilterRegistrationBean<>(filter);
        registration.setOrder(Ordered.HIGHEST_PRECEDENCE);
        registration.addUrlPatterns("/*");
        return registration;
    }
}

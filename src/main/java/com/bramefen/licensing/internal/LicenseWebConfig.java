package com.bramefen.licensing.internal;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Registers {@link LicenseEnforcementInterceptor} on the REST API.
 *
 * <p>Only {@code /api/**} is gated; pages and static assets are served regardless of the license.
 */
@Configuration
public class LicenseWebConfig implements WebMvcConfigurer {

    private final LicenseEnforcementInterceptor interceptor;

    public LicenseWebConfig(LicenseEnforcementInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(interceptor).addPathPatterns("/api/**");
    }
}

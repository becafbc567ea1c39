package com.bramefen.licensing.internal;

import com.bramefen.common.BusinessException;
import com.bramefen.licensing.LicenseStatus;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * The write guard: while licensing is enforced, writes are refused unless the
 * license state allows them.
 *
 * <p>Reads always pass, as do signing in and out, changing the password, setup,
 * licensing, backups, sync, network, updates and closing a shift.</p>
 */
@Component
public class LicenseEnforcementInterceptor implements HandlerInterceptor {

    private static final Set<String> READ_METHODS = Set.of("GET", "HEAD", "OPTIONS");

    private static final Set<String> ALWAYS_ALLOWED_PATHS = Set.of(
            "/api/auth/login", "/api/auth/logout", "/api/auth/change-password");

    private static final List<String> ALWAYS_ALLOWED_PREFIXES = List.of(
            "/api/setup",
            "/api/license",
            "/api/sync/",
            "/api/network",
            "/api/backups",
            "/api/updates");

    /** Closing a shift is always allowed. */
    private static final Pattern SHIFT_CLOSE = Pattern.compile("^/api/shifts/[^/]+/close$");

    private final LicenseService licenses;

    public LicenseEnforcementInterceptor(LicenseService licenses) {
        this.licenses = licenses;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        if (!licenses.isEnforced() || READ_METHODS.contains(request.getMethod())) {
            return true;
        }
        String path = request.getRequestURI().substring(request.getContextPath().length());
        if (ALWAYS_ALLOWED_PATHS.contains(path)
                || ALWAYS_ALLOWED_PREFIXES.stream().anyMatch(path::startsWith)
                || SHIFT_CLOSE.matcher(path).matches()) {
            return true;
        }
        LicenseStatus status = licenses.status();
        if (status.allowsWrites()) {
            return true;
        }
        throw BusinessException.forbidden("LICENSE_INVALID",
                "The system is read-only until a valid license is installed: " + status.message());
    }
}

package com.bramefen.network.internal;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Keeps devices outside the shop's network out, refuses requests that do not name this computer
 * by address (a DNS rebinding defence), and refuses other devices while they are switched off.
 *
 * <p>Requests under {@code /api/} are refused with a problem+json body; anything else gets a plain
 * text message in Arabic and English.
 */
public final class LocalNetworkFilter extends OncePerRequestFilter {

    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

    private final NetworkAccess access;

    LocalNetworkFilter(NetworkAccess access) {
        this.access = access;
    }

    /** Error dispatches are filtered too, so a forward to the error page is held to the same rules. */
    @Override
    protected boolean shouldNotFilterErrorDispatch() {
        return false;
    }

    @Override
    protected void doFilterInternal(
            HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        if (!access.isAvailable()) {
            // Nothing to check against: let the request through.
            chain.doFilter(request, response);
            return;
        }
        var admission = access.admit(request.getRemoteAddr());
        if (admission == NetworkAccess.Admission.OUTSIDE_NETWORK) {
            refuse(
                    request,
                    response,
                    HttpServletResponse.SC_FORBIDDEN,
                    "OUTSIDE_NETWORK",
                    "This shop computer only serves devices on the shop's own network.",
                    "حاسوب المحل هذا يخدم أجهزة شبكة المحل فقط.");
        } else if (!namesThisComputer(request.getServerName())) {
            refuse(
                    request,
                    response,
                    HttpServletResponse.SC_FORBIDDEN,
                    "UNKNOWN_HOST",
                    "Open the app with this computer's address (an IP address such as 192.168.1.10, or localhost).",
                    "افتح البرنامج بعنوان هذا الحاسوب (عنوان رقمي مثل 192.168.1.10، أو localhost).");
        } else if (admission == NetworkAccess.Admission.OTHER_DEVICES_OFF) {
            refuse(
                    request,
                    response,
                    HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                    "OTHER_DEVICES_OFF",
                    "This shop computer does not accept other devices now; the owner allows them in Settings > Network on the shop computer.",
                    "لا يقبل حاسوب المحل الأجهزة الأخرى الآن؛ يسمح بها المالك من الإعدادات ← الشبكة على حاسوب المحل.");
        } else {
            chain.doFilter(request, response);
        }
    }

    /**
     * Whether a host name names this computer by address: an IPv4 literal, an IPv6 literal
     * (bracketed or containing a colon), or {@code localhost} and its subdomains. Any other name
     * could be a rebound domain.
     */
    static boolean namesThisComputer(String host) {
        if (host == null || host.isBlank()) {
            // No host given: nothing to check.
            return true;
        }
        String name = host.strip().toLowerCase(Locale.ROOT);
        if (name.endsWith(".")) {
            name = name.substring(0, name.length() - 1);
        }
        if (name.startsWith("[") || name.indexOf(':') >= 0 || IPV4.matcher(name).matches()) {
            return true;
        }
        return name.equals("localhost") || name.endsWith(".localhost");
    }

    private static void refuse(HttpServletRequest request, HttpServletResponse response, int status,
            String code, String english, String arabic) throws IOException {
        response.setStatus(status);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setHeader("Cache-Control", "no-store");
        String path = request.getRequestURI().substring(request.getContextPath().length());
        if (path.startsWith("/api/")) {
            // A problem detail like the API's other errors, with a code the UI can translate.
            response.setContentType("application/problem+json");
            response.getWriter()
                    .write("{\"type\":\"about:blank\",\"title\":\""
                            + (status == HttpServletResponse.SC_SERVICE_UNAVAILABLE
                                            ? "Service Unavailable"
                                            : "Forbidden")
                            + "\",\"status\":" + status + ",\"code\":\"" + code + "\""
                            + ",\"detail\":\"" + english + "\"}");
        } else {
            response.setContentType("text/plain");
            response.getWriter().write(arabic + "\n" + english + "\n");
        }
    }
}

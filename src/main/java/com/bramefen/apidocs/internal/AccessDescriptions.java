/*
 * Builds the access note from two facts read off a handler: whether a SecurityRequirements marker
 * with no entries makes it public, and its PreAuthorize expression. Both are looked up on the
 * method first and on the controller class only when the method has none. describe then picks the
 * wording from those two facts alone.
 */
package com.bramefen.apidocs.internal;

import io.swagger.v3.oas.annotations.security.SecurityRequirements;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.method.HandlerMethod;

/**
 * Turns the {@code @PreAuthorize} guard on an operation (or, failing that, on its controller) into
 * the access line added to every operation's documentation.
 */
final class AccessDescriptions {

    static final String PUBLIC = "**Access:** no login needed";
    static final String ANY_USER = "**Access:** any logged-in user";

    // Roles are read from the quoted upper-case words of a guard.
    private static final Pattern ROLE = Pattern.compile("'([A-Z_]+)'");

    private AccessDescriptions() {}

    static String of(HandlerMethod handlerMethod) {
        return describe(isPublic(handlerMethod), preAuthorize(handlerMethod));
    }

    /**
     * Public outranks any guard. A missing or blank guard means any logged-in user. Otherwise the
     * quoted role names are listed, e.g. "hasAnyRole('ADMIN','OWNER')" gives "**Access:** ADMIN,
     * OWNER".
     */
    static String describe(boolean isPublic, String preAuthorize) {
        if (isPublic) {
            return PUBLIC;
        }
        if (preAuthorize == null || preAuthorize.isBlank()) {
            return ANY_USER;
        }

        List<String> roles = new ArrayList<>();
        Matcher matcher = ROLE.matcher(preAuthorize);
        while (matcher.find()) {
            roles.add(matcher.group(1));
        }

        // A guard with no quoted upper-case word, such as "isAuthenticated()" or one naming
        // 'admin' in lower case, is shown whole in a code span. Repeated roles are listed each
        // time they appear.
        return roles.isEmpty()
                ? "**Access:** `" + preAuthorize + "`"
                : "**Access:** " + String.join(", ", roles);
    }

    private static boolean isPublic(HandlerMethod handlerMethod) {
        SecurityRequirements marker = handlerMethod.getMethodAnnotation(SecurityRequirements.class);
        if (marker == null) {
            marker = AnnotatedElementUtils.findMergedAnnotation(handlerMethod.getBeanType(), SecurityRequirements.class);
        }
        // A marker that lists any requirement counts as not public. A method-level marker keeps
        // the class-level one from being read at all.
        return marker != null && marker.value().length == 0;
    }

    private static String preAuthorize(HandlerMethod handlerMethod) {
        PreAuthorize guard = handlerMethod.getMethodAnnotation(PreAuthorize.class);
        if (guard == null) {
            guard = AnnotatedElementUtils.findMergedAnnotation(handlerMethod.getBeanType(), PreAuthorize.class);
        }
        // Null when neither the method nor the class has a guard; describe treats that like a
        // blank guard.
        return guard == null ? null : guard.value();
    }
}

/*
 * Gives code that only knows CurrentUserProvider the user that BearerTokenFilter put in the
 * thread's security context.
 */
package com.bramefen.identity.internal;

import com.bramefen.common.CurrentUser;
import com.bramefen.common.CurrentUserProvider;

import java.util.Optional;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/** The user signed in by the bearer token; empty for anonymous requests and outside requests. */
@Component
class SecurityCurrentUserProvider implements CurrentUserProvider {

    @Override
    public Optional<CurrentUser> find() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // An anonymous request's principal is not a CurrentUser, and neither is a missing
        // authentication, so both give empty.
        return authentication != null && authentication.getPrincipal() instanceof CurrentUser user
                ? Optional.of(user)
                : Optional.empty();
    }
}

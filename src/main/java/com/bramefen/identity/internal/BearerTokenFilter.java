/*
 * Reads the bearer token from each request and asks TokenService to authenticate it. When that
 * gives a user, it puts a fresh security context holding that user on the thread. The request
 * always goes on down the chain.
 */
package com.bramefen.identity.internal;

import com.bramefen.common.CurrentUser;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Signs the request in when it carries {@code Authorization: Bearer <token>} of a valid
 * session. A missing or unknown token leaves it anonymous; the paths that need a user
 * then answer 401.
 */
class BearerTokenFilter extends OncePerRequestFilter {

    private static final String PREFIX = "Bearer ";

    private final TokenService tokens;

    BearerTokenFilter(TokenService tokens) {
        this.tokens = tokens;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        // The prefix match is case-sensitive, so a header starting with "bearer " is ignored and
        // the request stays anonymous.
        if (header != null && header.startsWith(PREFIX)) {
            tokens.authenticate(header.substring(PREFIX.length()).trim()).ifPresent(this::signIn);
        }
        // Runs whether or not a user was signed in; a 401 for a path that needs one comes later in
        // the chain.
        chain.doFilter(request, response);
    }

    private void signIn(CurrentUser user) {
        // The authority is "ROLE_" plus the role's constant name, so a constant X gives ROLE_X,
        // the form that hasRole checks look for; no credentials are kept.
        var authentication = UsernamePasswordAuthenticationToken.authenticated(
                user, null, List.of(new SimpleGrantedAuthority("ROLE_" + user.role().name())));
        // Builds a new context instead of changing the one already on the thread.
        var context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(authentication);
        SecurityContextHolder.setContext(context);
    }
}

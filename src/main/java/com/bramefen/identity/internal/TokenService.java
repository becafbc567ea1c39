/*
 * Issues, checks and revokes opaque bearer tokens backed by AuthSession rows. The issue method
 * returns a random token once and stores only its SHA-256 hex hash with an expiry. The methods
 * that accept a token hash it again to find the session. The authenticate method then turns a
 * valid session of an active user into a CurrentUser. The otherSessions method lists the user's
 * other live sessions. Revoking works on a single token or on every session of a user. All times
 * come from the injected Clock, so expiry checks can be driven by a fixed clock.
 */
package com.bramefen.identity.internal;

import com.bramefen.common.CurrentUser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Tokens are random, and only their hash is stored.
 */
@Service
public class TokenService {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final AuthSessionRepository sessions;
    private final UserAccountRepository users;
    private final Clock clock;
    private final Duration sessionDuration;

    public TokenService(AuthSessionRepository sessions,
                        UserAccountRepository users,
                        Clock clock,
                        @Value("${pharmacy.security.session-hours:12}") long sessionHours) {
        this.sessions = sessions;
        this.users = users;
        this.clock = clock;
        // The default is 12 hours when pharmacy.security.session-hours is unset, so a token issued
        // at 08:00 expires at 20:00.
        this.sessionDuration = Duration.ofHours(sessionHours);
    }

    /** Returns the token itself; only its hash is stored. */
    @Transactional
    public IssuedToken issue(UserAccount user) {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        // 32 random bytes give 43 URL-safe Base64 characters without padding, which is safe to put
        // in a header.
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);

        Instant now = clock.instant();
        Instant expiresAt = now.plus(sessionDuration);
        sessions.save(new AuthSession(user.getId(), hash(token), expiresAt));
        // The plain token exists only in this return value; the stored row cannot reproduce it.
        return new IssuedToken(token, now, expiresAt);
    }

    /** A user who has been deactivated since they logged in stops working immediately. */
    @Transactional(readOnly = true)
    public Optional<CurrentUser> authenticate(String token) {
        // Null and blank tokens return empty here, before hash() would dereference them.
        if (token == null || token.isBlank()) return Optional.empty();
        Instant now = clock.instant();
        // Access is granted only if the session is found, is still valid at this instant, belongs
        // to an existing user, and that user is still active.
        return sessions.findByTokenHash(hash(token))
                .filter(session -> session.isValidAt(now))
                .flatMap(session -> users.findById(session.getUserId()))
                .filter(UserAccount::isActive)
                .map(user -> new CurrentUser(user.getId(), user.getUsername(), user.getFullName(), user.getRole()));
    }

    /**
     * The other valid sessions of the token's user, newest first; empty if the token
     * itself is not valid.
     */
    @Transactional(readOnly = true)
    public List<AuthSession> otherSessions(String token) {
        // Unlike authenticate, there is no null guard here, so the token must be non-null for
        // hash() to work.
        Instant now = clock.instant();
        return sessions.findByTokenHash(hash(token))
                .filter(session -> session.isValidAt(now))
                .map(session -> sessions.findOtherValid(session.getUserId(), session.getId(), now))
                .orElse(List.of());
    }

    @Transactional
    public void revoke(String token) {
        // An unknown token does nothing. Any change the session makes to itself is written when
        // the transaction commits.
        sessions.findByTokenHash(hash(token)).ifPresent(AuthSession::revoke);
    }

    /** Revokes every session of the user. */
    @Transactional
    public void revokeAll(UUID userId) {
        sessions.revokeAllForUser(userId);
    }


    /**
     * Returns 64 lower-case hex characters. The method is package-private and static, so the hash
     * can be computed the same way without an instance.
     */
    static String hash(String token) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(token.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this would only happen in a
            // broken runtime.
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    public record IssuedToken(String token, Instant issuedAt, Instant expiresAt) {
    }
}

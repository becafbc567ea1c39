/*
 * Spring Data JPA access to stored login sessions, which are keyed by a UUID and found by the hash
 * of their token. It also has queries for a user's other live sessions and for revoking all of a
 * user's sessions in bulk.
 */
package com.bramefen.identity.internal;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface AuthSessionRepository extends JpaRepository<AuthSession, UUID> {

    Optional<AuthSession> findByTokenHash(String tokenHash);

    /** The user's other valid sessions, newest first. */
    @Query("select s from AuthSession s where s.userId = :userId and s.id <> :except and s.revoked = false "
            + "and s.expiresAt > :now order by s.createdAt desc")
    List<AuthSession> findOtherValid(@Param("userId") UUID userId, @Param("except") UUID except, @Param("now") Instant now);

    /**
     * The bulk update bypasses loaded entities. Flushing first writes pending changes before it
     * runs, and clearing afterwards stops already-loaded sessions from still showing revoked as
     * false. The returned count covers only sessions that were not already revoked.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update AuthSession s set s.revoked = true where s.userId = :userId and s.revoked = false")
    int revokeAllForUser(@Param("userId") UUID userId);
}

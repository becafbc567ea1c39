/*
 * Spring Data JPA access to user accounts. Its queries are derived from method names: lookup and
 * existence by username, a count of active users with a given role, and all accounts sorted by
 * username.
 */
package com.bramefen.identity.internal;

import com.bramefen.common.Role;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserAccountRepository extends JpaRepository<UserAccount, UUID> {

    Optional<UserAccount> findByUsername(String username);

    boolean existsByUsername(String username);

    long countByRoleAndActiveTrue(Role role);

    List<UserAccount> findAllByOrderByUsernameAsc();
}

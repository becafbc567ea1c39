/*
 * Identity operations: whether any user exists yet, creating the initial owner, and looking up an
 * account with its role and active flag.
 */
package com.bramefen.identity;

import com.bramefen.common.Role;

import java.util.Optional;
import java.util.UUID;

public interface IdentityApi {

    boolean hasUsers();

    /**
     * Creates the very first account.
     */
    UUID createInitialOwner(String username, String password, String fullName);

    Optional<Account> findAccount(UUID userId);

    record Account(UUID id, String username, String fullName, Role role, boolean active) {
    }
}

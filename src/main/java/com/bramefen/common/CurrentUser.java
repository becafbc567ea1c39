package com.bramefen.common;

import java.util.UUID;

/** The authenticated system user behind the current request. */
public record CurrentUser(UUID id, String username, String fullName, Role role) {

    public boolean hasRole(Role... allowed) {
        for (Role r : allowed) {
            if (r == role) {
                return true;
            }
        }
        return false;
    }
}

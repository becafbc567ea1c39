package com.bramefen.common;

import java.util.Optional;

/**
 * Provides the authenticated user for the current request.
 *
 * <p>{@link #get()} fails with 401 when there is no authenticated user.
 */
public interface CurrentUserProvider {

    Optional<CurrentUser> find();

    default CurrentUser get() {
        return find().orElseThrow(() ->
                new BusinessException(401, "UNAUTHORIZED", "Authentication is required"));
    }
}

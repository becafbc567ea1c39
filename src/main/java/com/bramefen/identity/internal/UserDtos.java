/*
 * Groups the JSON bodies of the log-in and staff-account calls as nested records, and their
 * bean-validation constraints are checked when a handler marks a body @Valid. Responses are built
 * from a UserAccount through UserResponse.of, which copies only the fields listed on that record.
 */
package com.bramefen.identity.internal;

import com.bramefen.common.Role;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Request and response bodies of the log-in and account calls.
 */
public final class UserDtos {

    /**
     * Private, so the holder class is never instantiated.
     */
    private UserDtos() {
    }

    /**
     * The size caps bound both fields before any password check runs.
     */
    public record LoginRequest(
            @NotBlank @Size(max = 100) String username,
            @NotBlank @Size(max = 200) String password) {
    }

    public record LoginResponse(String token, Instant issuedAt, Instant expiresAt, UserResponse user) {
    }

    public record OtherLoginsResponse(int count, Instant lastLoginAt) {
    }

    public record UserResponse(UUID id, String username, String fullName, Role role, boolean active,
                               Instant lastLoginAt,
                               AvatarColor avatarColor, AvatarIcon avatarIcon) {
        /**
         * The password hash is not among the copied fields, so it never leaves in a response.
         */
        static UserResponse of(UserAccount account) {
            return new UserResponse(account.getId(), account.getUsername(), account.getFullName(),
                    account.getRole(), account.isActive(), account.getLastLoginAt(),
                    account.getAvatarColor(), account.getAvatarIcon());
        }
    }

    /**
     * The pattern rejects spaces, so a valid username never needs trimming, but the service still
     * lowercases it, storing "Ann.B" as "ann.b"; the password minimum of 6 matches the service's
     * own length check.
     */
    public record CreateUserRequest(
            @NotBlank @Size(min = 3, max = 50) @Pattern(regexp = "[A-Za-z0-9._-]+",
                    message = "may only contain letters, digits, dot, underscore and hyphen") String username,
            @NotBlank @Size(min = 6, max = 100) String password,
            @NotBlank @Size(max = 150) String fullName,
            @NotNull Role role) {
    }

    /**
     * Active is a boxed Boolean under NotNull, so a body without it is rejected instead of
     * silently meaning false.
     */
    public record UpdateUserRequest(
            @NotBlank @Size(max = 150) String fullName,
            @NotNull Role role,
            @NotNull Boolean active) {
    }

    /** The colour is required; {@code icon} may be {@code null}. */
    public record AvatarRequest(@NotNull AvatarColor color, AvatarIcon icon) {
    }

    /**
     * One account being refused a log-in because of too many failed attempts, until {@code lockedUntil},
     * with the devices the tries came from.
     */
    public record LoginLockResponse(UUID userId, String username, Instant lockedUntil,
                                    List<String> devices, boolean otherDevices) {
    }

    /**
     * Same length rule as on account creation.
     */
    public record ResetPasswordRequest(
            @NotBlank @Size(min = 6, max = 100) String newPassword) {
    }

    /**
     * The current password has no size rule because it is only compared against the stored hash.
     */
    public record ChangePasswordRequest(
            @NotBlank String currentPassword,
            @NotBlank @Size(min = 6, max = 100) String newPassword) {
    }
}

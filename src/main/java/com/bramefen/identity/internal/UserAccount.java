/*
 * Maps one user row. The public constructor sets what a new user needs, and later changes go
 * through a few methods that each replace a group of fields together. Username is fixed once
 * inserted, while name, role, active flag, avatar, password hash and last login can change.
 */
package com.bramefen.identity.internal;

import com.bramefen.common.BaseEntity;
import com.bramefen.common.Role;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import java.time.Instant;

/**
 * A person who signs in. The username is stored lower-case; only the password's
 * hash is kept, in the form of the delegating password encoder ({@code {bcrypt}...}).
 */
@Entity
@Table(name = "app_user")
public class UserAccount extends BaseEntity {

    /**
     * Not updatable, so a rename needs a new row. This class does not lower-case it; the caller
     * must do so before the constructor.
     */
    @Column(name = "username", nullable = false, length = 50, unique = true, updatable = false)
    private String username;

    /**
     * Stored as given; hashing is done before this class sees it.
     */
    @Column(name = "password_hash", nullable = false)
    private String passwordHash;

    @Column(name = "full_name", nullable = false, length = 150)
    private String fullName;

    @Enumerated(EnumType.STRING)
    @Column(name = "role", nullable = false, length = 20)
    private Role role;

    /**
     * Defaults to true, so a newly made user can sign in until update turns the flag off.
     */
    @Column(name = "active", nullable = false)
    private boolean active = true;

    /**
     * Null until recordLogin is first called.
     */
    @Column(name = "last_login_at")
    private Instant lastLoginAt;

    @Column(name = "password_changed_at", nullable = false)
    private Instant passwordChangedAt;

    @Enumerated(EnumType.STRING)
    @Column(name = "avatar_color", nullable = false, length = 20)
    private AvatarColor avatarColor;

    @Enumerated(EnumType.STRING)
    @Column(name = "avatar_icon", length = 20)
    private AvatarIcon avatarIcon;

    protected UserAccount() {
    }

    public UserAccount(String username, String passwordHash, String fullName, Role role, AvatarColor avatarColor,
                       Instant now) {
        this.username = username;
        this.passwordHash = passwordHash;
        this.fullName = fullName;
        this.role = role;
        this.avatarColor = avatarColor;
        // Sets the password time at creation, so this column is never null for a new user.
        this.passwordChangedAt = now;
    }

    public String getUsername() {
        return username;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public String getFullName() {
        return fullName;
    }

    public Role getRole() {
        return role;
    }

    public boolean isActive() {
        return active;
    }

    public Instant getLastLoginAt() {
        return lastLoginAt;
    }

    public Instant getPasswordChangedAt() {
        return passwordChangedAt;
    }

    public AvatarColor getAvatarColor() {
        return avatarColor;
    }

    public AvatarIcon getAvatarIcon() {
        return avatarIcon;
    }

    public void recordLogin(Instant at) {
        this.lastLoginAt = at;
    }

    /**
     * Replaces all three fields at once; a caller changing only the role must pass the current
     * name and active flag back in.
     */
    public void update(String fullName, Role role, boolean active) {
        this.fullName = fullName;
        this.role = role;
        this.active = active;
    }

    /** A null icon shows the initial instead. */
    public void changeAvatar(AvatarColor color, AvatarIcon icon) {
        this.avatarColor = color;
        this.avatarIcon = icon;
    }

    /** The time also tells the login throttle which failed attempts came before this password. */
    public void changePassword(String passwordHash, Instant at) {
        // Both values are set together, so the time always matches the current hash.
        this.passwordHash = passwordHash;
        this.passwordChangedAt = at;
    }
}

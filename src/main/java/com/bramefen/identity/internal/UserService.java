/*
 * Manages staff accounts and implements IdentityApi in one transactional service, with read-only
 * transactions on the read methods. Usernames are trimmed and lowercased before they are checked
 * and stored, and passwords must have at least six characters before they are hashed. Resetting or
 * changing a password, or deactivating an account, revokes that account's tokens through
 * TokenService, and each changing command writes an audit record. An update that would leave no
 * active owner is refused. Login locks come from LoginThrottle, keyed by username and the time the
 * password was last set.
 */
package com.bramefen.identity.internal;

import com.bramefen.audit.AuditTrail;
import com.bramefen.common.BusinessException;
import com.bramefen.common.CurrentUser;
import com.bramefen.common.NotFoundException;
import com.bramefen.common.Role;
import com.bramefen.identity.IdentityApi;

import java.time.Clock;
import java.time.Instant;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class UserService implements IdentityApi {

    /**
     * Repeats the DTO minimum so that createInitialOwner, which gets no bean validation, is held
     * to the same rule.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;

    private final UserAccountRepository users;
    private final PasswordEncoder passwordEncoder;
    private final TokenService tokens;
    private final AuditTrail audit;
    private final LoginThrottle throttle;
    /**
     * Account creation and password-change times are taken from this clock.
     */
    private final Clock clock;

    public UserService(UserAccountRepository users, PasswordEncoder passwordEncoder, TokenService tokens,
                AuditTrail audit, LoginThrottle throttle, Clock clock) {
        this.users = users;
        this.passwordEncoder = passwordEncoder;
        this.tokens = tokens;
        this.audit = audit;
        this.throttle = throttle;
        this.clock = clock;
    }

    // ------------------------------------------------------------- IdentityApi

    @Override
    @Transactional(readOnly = true)
    public boolean hasUsers() {
        // True as soon as one account exists, active or not.
        return users.count() > 0;
    }

    /**
     * Refused once any account exists, so this can only ever create the first owner.
     */
    @Override
    public UUID createInitialOwner(String username, String rawPassword, String fullName) {
        // Any existing account, even an inactive one, counts, so a second setup call always fails
        // with a conflict.
        if (users.count() > 0) {
            throw BusinessException.conflict("SETUP_ALREADY_DONE", "The shop has already been set up");
        }
        // Goes through the same normalization, uniqueness and password checks as a normal create.
        return createAccount(username, rawPassword, fullName, Role.OWNER).getId();
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Account> findAccount(UUID id) {
        // Exposes the account to other modules without its password hash or avatar.
        return users.findById(id).map(account -> new Account(account.getId(), account.getUsername(),
                account.getFullName(), account.getRole(), account.isActive()));
    }

    // --------------------------------------------------------------- commands

    public UserDtos.UserResponse create(UserDtos.CreateUserRequest request) {
        UserAccount account = createAccount(request.username(), request.password(),
                request.fullName(), request.role());
        // The detail reads like "ann.b as CASHIER", using the normalized username.
        audit.record("USER_CREATED", "User", account.getId(),
                account.getUsername() + " as " + account.getRole());
        return UserDtos.UserResponse.of(account);
    }

    @Transactional(readOnly = true)
    public List<UserDtos.UserResponse> list() {
        // Inactive accounts are included, in username order.
        return users.findAllByOrderByUsernameAsc().stream().map(UserDtos.UserResponse::of).toList();
    }

    @Transactional(readOnly = true)
    public UserDtos.UserResponse get(UUID id) {
        return UserDtos.UserResponse.of(find(id));
    }

    public UserDtos.UserResponse update(UUID id, UserDtos.UpdateUserRequest request) {
        UserAccount account = find(id);
        // Only an account that is now an active owner can lose ownership, by becoming a non-owner
        // or inactive; reactivating or promoting never trips the check.
        boolean losesTheirOwnership = account.getRole() == Role.OWNER && account.isActive()
                && (request.role() != Role.OWNER || !request.active());
        // The count includes this account, so a value of 1 means it is the last active owner; with
        // two active owners the count is 2 and one may step down.
        if (losesTheirOwnership && users.countByRoleAndActiveTrue(Role.OWNER) <= 1) {
            throw new BusinessException("LAST_OWNER", "At least one active owner account must remain");
        }
        // The full name is trimmed before storage.
        account.update(request.fullName().trim(), request.role(), request.active());
        if (!request.active()) {
            // Deactivation also revokes the account's tokens; reactivation leaves them as they
            // are.
            tokens.revokeAll(account.getId());
        }
        audit.record("USER_UPDATED", "User", account.getId(),
                "role=" + request.role() + ", active=" + request.active());
        return UserDtos.UserResponse.of(account);
    }

    public UserDtos.UserResponse changeAvatar(UUID id, UserDtos.AvatarRequest request) {
        UserAccount account = find(id);
        // A null icon is stored as given, and the audit line shows it as "initial".
        account.changeAvatar(request.color(), request.icon());
        audit.record("AVATAR_CHANGED", "User", account.getId(), account.getUsername() + ": color=" + request.color()
                + ", icon=" + (request.icon() == null ? "initial" : request.icon()));
        return UserDtos.UserResponse.of(account);
    }

    public void resetPassword(UUID id, UserDtos.ResetPasswordRequest request) {
        UserAccount account = find(id);
        // Also moves the password-changed time to now, the value loginLocks and unlock later pass
        // to LoginThrottle.
        account.changePassword(encode(request.newPassword()), clock.instant());
        // Runs after the new hash is set, within the same transaction.
        tokens.revokeAll(account.getId());
        audit.record("PASSWORD_RESET", "User", account.getId(), account.getUsername());
    }

    public void changeOwnPassword(CurrentUser current, UserDtos.ChangePasswordRequest request) {
        UserAccount account = find(current.id());
        // The old password must match the stored hash before anything changes.
        if (!passwordEncoder.matches(request.currentPassword(), account.getPasswordHash())) {
            throw new BusinessException("WRONG_PASSWORD", "The current password is not correct");
        }
        account.changePassword(encode(request.newPassword()), clock.instant());
        // revokeAll is called with the caller's own account id.
        tokens.revokeAll(account.getId());
        audit.record("PASSWORD_CHANGED", "User", account.getId(), account.getUsername());
    }

    // ----------------------------------------------------------- login locks

    /**
     * Active accounts the throttle is currently refusing log-ins to, with the devices the failed
     * tries came from.
     */
    @Transactional(readOnly = true)
    public List<UserDtos.LoginLockResponse> loginLocks() {
        // Only active accounts are considered, and sorting by username fixes the order of the
        // result.
        List<UserAccount> accounts = users.findAllByOrderByUsernameAsc().stream()
                .filter(UserAccount::isActive).toList();
        // When each account's password was last set, keyed by username.
        Map<String, Instant> passwordSetAt = new HashMap<>();
        // Each active account's password-set time goes to the throttle under its username.
        accounts.forEach(account -> passwordSetAt.put(account.getUsername(), account.getPasswordChangedAt()));
        // Usernames missing from the returned map have no lock and are filtered out below.
        Map<String, LoginThrottle.Lock> locks = throttle.locksOf(passwordSetAt);
        return accounts.stream()
                .filter(account -> locks.containsKey(account.getUsername()))
                .map(account -> {
                    LoginThrottle.Lock lock = locks.get(account.getUsername());
                    return new UserDtos.LoginLockResponse(account.getId(), account.getUsername(), lock.until(),
                            lock.devices(), lock.otherDevices());
                })
                .toList();
    }

    /**
     * Lets a staff member log in again at once after too many wrong passwords; audited only when
     * there was a lock to release.
     */
    public void unlock(UUID id) {
        // An unknown id throws NotFoundException before the throttle is asked.
        UserAccount account = find(id);
        // release returns an empty Optional when there was nothing to release, and then no audit
        // record is written.
        throttle.release(account.getUsername(), account.getPasswordChangedAt()).ifPresent(lock -> audit.record("LOGIN_UNLOCKED",
                "User", account.getId(), account.getUsername() + ": " + where(lock)));
    }

    /** Where the failed tries came from, for the audit line. */
    private static String where(LoginThrottle.Lock lock) {
        // With devices [a, b] and other devices also seen, the result is "on a, b and from other
        // devices"; with only one of the two it is that part alone, and with neither it is empty.
        String onDevices = lock.devices().isEmpty() ? "" : "on " + String.join(", ", lock.devices());
        String others = lock.otherDevices() ? "from other devices" : "";
        if (onDevices.isEmpty() || others.isEmpty()) {
            return onDevices + others;
        }
        return onDevices + " and " + others;
    }

    // ---------------------------------------------------------------- helpers

    static String normalizeUsername(String username) {
        // Locale.ROOT keeps case mapping the same on every server, so "  Ann.B " always becomes
        // "ann.b".
        return username.trim().toLowerCase(Locale.ROOT);
    }

    private UserAccount createAccount(String username, String rawPassword, String fullName, Role role) {
        String normalized = normalizeUsername(username);
        // Uniqueness is checked on the normalized name, so "Ann" and "ann" clash.
        if (users.existsByUsername(normalized)) {
            throw BusinessException.conflict("USERNAME_TAKEN", "The username is already taken: " + normalized);
        }
        // The new account gets the least-used colour and the current instant from the clock.
        return users.save(new UserAccount(normalized, encode(rawPassword), fullName.trim(), role,
                freshColor(), clock.instant()));
    }

    /**
     * Of the colours offered to new accounts, the one least in use among active accounts.
     */
    private AvatarColor freshColor() {
        // Counts how many active accounts use each colour; colours outside the offered set are
        // counted but never chosen.
        Map<AvatarColor, Integer> inUse = new EnumMap<>(AvatarColor.class);
        users.findAll().stream().filter(UserAccount::isActive)
                .forEach(account -> inUse.merge(account.getAvatarColor(), 1, Integer::sum));
        // If the offered colours are used 2, 0 and 1 times, the second is returned; orElseThrow
        // fails only if no colour is offered to new accounts.
        return AvatarColor.FOR_NEW_ACCOUNTS.stream()
                .min(Comparator.comparingInt(color -> inUse.getOrDefault(color, 0)))
                .orElseThrow();
    }

    private String encode(String rawPassword) {
        // A null or short password fails with WEAK_PASSWORD before any hashing.
        if (rawPassword == null || rawPassword.length() < MIN_PASSWORD_LENGTH) {
            throw new BusinessException("WEAK_PASSWORD", "Passwords need at least " + MIN_PASSWORD_LENGTH + " characters");
        }
        return passwordEncoder.encode(rawPassword);
    }

    private UserAccount find(UUID id) {
        // A missing id throws NotFoundException naming the User type and the id.
        return users.findById(id).orElseThrow(() -> new NotFoundException("User", id));
    }
}

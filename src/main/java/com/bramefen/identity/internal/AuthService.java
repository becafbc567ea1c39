package com.bramefen.identity.internal;

import com.bramefen.audit.AuditTrail;
import com.bramefen.common.BusinessException;

import java.time.Clock;
import java.time.Instant;
import java.util.List;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class AuthService {

    private static final String INVALID_CREDENTIALS_MESSAGE = "Wrong username or password";

    private final UserAccountRepository users;
    private final PasswordEncoder passwordEncoder;
    private final TokenService tokens;
    private final AuditTrail audit;
    private final Clock clock;
    private final LoginThrottle throttle;

    public AuthService(UserAccountRepository users,
                       PasswordEncoder passwordEncoder,
                       TokenService tokens,
                       AuditTrail audit,
                       Clock clock,
                       LoginThrottle throttle) {
        this.users = users;
        this.passwordEncoder = passwordEncoder;
        this.tokens = tokens;
        this.audit = audit;
        this.clock = clock;
        this.throttle = throttle;
    }

    public UserDtos.LoginResponse login(UserDtos.LoginRequest request, String device) {
        String username = UserService.normalizeUsername(request.username());

        // Count the attempt before checking the password. The time the password was last
        // changed is looked up at most once, and only when a limit has been reached.
        throttle.attempt(device, username,
                () -> users.findByUsername(username).map(UserAccount::getPasswordChangedAt).orElse(null));

        UserAccount user = users.findByUsername(username)
                .filter(UserAccount::isActive)
                .filter(candidate -> passwordEncoder.matches(request.password(), candidate.getPasswordHash()))
                // One message for bad credentials whether the username exists or not.
                .orElseThrow(() -> new BusinessException(
                        401, "INVALID_CREDENTIALS", INVALID_CREDENTIALS_MESSAGE));

        // Only a correct password clears the counts and marks this device as known.
        throttle.succeeded(device, username);

        user.recordLogin(clock.instant());
        TokenService.IssuedToken token = tokens.issue(user);
        audit.recordAs(user.getId(), user.getUsername(), "LOGIN", "User", user.getId(), null);
        return new UserDtos.LoginResponse(token.token(), token.issuedAt(), token.expiresAt(), UserDtos.UserResponse.of(user));
    }

    /**
     * How many other logins of the token's user are still valid, and when the newest of
     * them began.
     */
    public UserDtos.OtherLoginsResponse otherLogins(String token) {
        List<AuthSession> others = tokens.otherSessions(token);
        return new UserDtos.OtherLoginsResponse(others.size(), others.isEmpty() ? null : others.getFirst().getCreatedAt());
    }

    public void logout(String token) {
        // Works even after the token has expired.
        tokens.revoke(token);
    }
}

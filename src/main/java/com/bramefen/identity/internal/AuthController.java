/*
 * Serves the HTTP endpoints under /api/auth for logging in and out, reading the caller's own
 * account, listing their other live logins, and changing their own avatar and password. The
 * controller holds no logic of its own: login and the token-based calls go to AuthService, and
 * account reads and changes go to UserService. Endpoints that act on the caller take their
 * identity from CurrentUserProvider. Logout and other-logins instead need the raw token, so they
 * read it straight from the Authorization header.
 */
package com.bramefen.identity.internal;

import com.bramefen.common.CurrentUserProvider;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Login", description = "Log in to get a token; in Swagger UI click Authorize and paste it.")
@RestController
@RequestMapping("/api/auth")
public class AuthController {

    private final AuthService auth;
    private final UserService users;
    private final CurrentUserProvider currentUser;

    public AuthController(AuthService auth, UserService users, CurrentUserProvider currentUser) {
        this.auth = auth;
        this.users = users;
        this.currentUser = currentUser;
    }

    /**
     * Login is the only endpoint whose OpenAPI entry clears the security requirement, so Swagger
     * UI sends no token for it.
     */
    @Operation(operationId = "login", summary = "Log in with username and password; returns the token")
    @SecurityRequirements // no token needed to reach this
    @PostMapping("/login")
    public UserDtos.LoginResponse login(@Valid @RequestBody UserDtos.LoginRequest request,
                                        HttpServletRequest httpRequest) {
        // The remote address is the device that login attempts are counted against.
        return auth.login(request, httpRequest.getRemoteAddr());
    }

    @Operation(operationId = "logout", summary = "Log out: the token stops working")
    @PostMapping("/logout")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void logout(@Parameter(hidden = true) @RequestHeader("Authorization") String authorization) {
        // The anchored, case-sensitive pattern strips only a leading "Bearer ", so "Bearer abc "
        // becomes "abc". A header without that prefix is passed on whole, only trimmed. A missing
        // header is rejected by Spring before this method runs, because the header is required by
        // default.
        auth.logout(authorization.replaceFirst("^Bearer ", "").trim());
    }

    @Operation(operationId = "getCurrentUser", summary = "The logged-in user")
    @GetMapping("/me")
    public UserDtos.UserResponse me() {
        return users.get(currentUser.get().id());
    }

    /**
     * This needs the token itself, not just the user id, so the session making the request can be
     * left out of the list.
     */
    @Operation(operationId = "getOwnOtherLogins", summary = "Your other logins that still work, on other devices: one may keep sales of yours the server doesn't have yet (asked before closing a shift)")
    @GetMapping("/me/other-logins")
    public UserDtos.OtherLoginsResponse otherLogins(@Parameter(hidden = true) @RequestHeader("Authorization") String authorization) {
        return auth.otherLogins(authorization.replaceFirst("^Bearer ", "").trim());
    }

    @Operation(operationId = "changeOwnAvatar", summary = "Choose the colour and picture of your own account")
    @PutMapping("/me/avatar")
    public UserDtos.UserResponse changeAvatar(@Valid @RequestBody UserDtos.AvatarRequest request) {
        return users.changeAvatar(currentUser.get().id(), request);
    }

    @Operation(operationId = "changeOwnPassword", summary = "Change your own password")
    @PostMapping("/change-password")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void changePassword(@Valid @RequestBody UserDtos.ChangePasswordRequest request) {
        // Unlike changeAvatar, this passes the whole CurrentUser rather than only its id.
        users.changeOwnPassword(currentUser.get(), request);
    }
}

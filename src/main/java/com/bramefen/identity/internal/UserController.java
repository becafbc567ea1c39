/*
 * Serves staff-account management over HTTP under /api/users, and the class-level PreAuthorize
 * limits every endpoint to callers with the OWNER role. Each handler passes its path id and body
 * to UserService and returns the result unchanged. Bodies marked @Valid are checked by bean
 * validation before the handler runs, so a constraint failure never reaches the service.
 */
package com.bramefen.identity.internal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * PreAuthorize sits on the class, so it guards each handler below; none adds or loosens its own
 * rule.
 */
@Tag(name = "Users", description = "Staff accounts and their roles: OWNER, PHARMACIST, CASHIER.")
@RestController
@RequestMapping("/api/users")
@PreAuthorize("hasRole('OWNER')") // managing staff is owner-only
public class UserController {

    private final UserService users;

    public UserController(UserService users) {
        this.users = users;
    }

    /**
     * Answers 201 with the stored account, whose username the service has already trimmed and
     * lowercased.
     */
    @Operation(operationId = "createUser", summary = "Add a staff account")
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public UserDtos.UserResponse create(@Valid @RequestBody UserDtos.CreateUserRequest request) {
        return users.create(request);
    }

    @Operation(operationId = "listUsers", summary = "All staff accounts")
    @GetMapping
    public List<UserDtos.UserResponse> list() {
        return users.list();
    }

    /**
     * The literal login-locks segment is matched ahead of the /{id} pattern, so it is never read
     * as a user id.
     */
    @Operation(operationId = "listLoginLocks",
            summary = "Accounts refused for a while after too many wrong passwords, and where")
    @GetMapping("/login-locks")
    public List<UserDtos.LoginLockResponse> loginLocks() {
        return users.loginLocks();
    }

    /**
     * Answers 204 whether or not a lock was in place; the service writes an audit record only when
     * one was released.
     */
    @Operation(operationId = "unlockLogin",
            summary = "Let a staff member log in again at once after too many wrong passwords")
    @DeleteMapping("/{id}/login-lock")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void unlock(@PathVariable UUID id) {
        users.unlock(id);
    }

    @Operation(operationId = "getUser", summary = "One staff account")
    @GetMapping("/{id}")
    public UserDtos.UserResponse get(@PathVariable UUID id) {
        return users.get(id);
    }

    /**
     * The service refuses this with LAST_OWNER when it would leave no active owner.
     */
    @Operation(operationId = "updateUser", summary = "Change a staff member's name, role or active flag")
    @PutMapping("/{id}")
    public UserDtos.UserResponse update(@PathVariable UUID id, @Valid @RequestBody UserDtos.UpdateUserRequest request) {
        return users.update(id, request);
    }

    @Operation(operationId = "changeUserAvatar",
            summary = "Choose the colour and picture of a staff member's account")
    @PutMapping("/{id}/avatar")
    public UserDtos.UserResponse changeAvatar(@PathVariable UUID id,
            @Valid @RequestBody UserDtos.AvatarRequest request) {
        return users.changeAvatar(id, request);
    }

    /**
     * Also revokes the member's tokens, so they must log in again with the new password.
     */
    @Operation(operationId = "resetUserPassword", summary = "Give a staff member a new password")
    @PostMapping("/{id}/reset-password")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void resetPassword(@PathVariable UUID id, @Valid @RequestBody UserDtos.ResetPasswordRequest request) {
        users.resetPassword(id, request);
    }
}

/*
 * Tests the owner's management of users. It covers creating a user, refusing a taken username,
 * listing, editing role and avatar, and reading one user. It also covers lifting a login lock that
 * repeated wrong passwords set, and resetting the password. A second test checks that the only
 * active owner cannot demote themselves.
 */
package com.bramefen.identity;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bramefen.ApiTestBase;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import tools.jackson.databind.JsonNode;

class UsersApiTest extends ApiTestBase {

    @Test
    void theOwnerManagesUsersAndUnlocksThem() throws Exception {
        String owner = ownerToken();
        String username = "user-" + unique();
        // The same body is reused below, so the second create must clash on the username.
        var create = Map.of("username", username, "password", "secret-pass-1", "fullName", "U " + username,
                "role", "CASHIER");
        String id = read(send(HttpMethod.POST, "/api/users", owner, create).andExpect(status().isCreated()))
                .get("id").asString();
        // A second create with the same username is refused with 409 and USERNAME_TAKEN.
        send(HttpMethod.POST, "/api/users", owner, create)
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("USERNAME_TAKEN"));
        send(HttpMethod.GET, "/api/users", owner, null).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.username == '" + username + "')]").exists());
        // The update sends fullName, role and active together. The role moves from CASHIER to
        // PHARMACIST.
        send(HttpMethod.PUT, "/api/users/" + id, owner, Map.of("fullName", "Renamed", "role", "PHARMACIST",
                "active", true)).andExpect(status().isOk()).andExpect(jsonPath("$.role").value("PHARMACIST"));
        send(HttpMethod.PUT, "/api/users/" + id + "/avatar", owner, Map.of("color", "OLIVE"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.avatarColor").value("OLIVE"));
        send(HttpMethod.GET, "/api/users/" + id, owner, null).andExpect(status().isOk())
                .andExpect(jsonPath("$.fullName").value("Renamed"));

        // The sixth wrong password in a row locks the account.
        for (int i = 0; i < 6; i++) {
            // The login responses are not checked. Only the lock they leave behind is checked
            // below.
            send(HttpMethod.POST, "/api/auth/login", null, Map.of("username", username, "password", "bad-pass"));
        }
        // The locked account must appear in the owner's list of login locks.
        send(HttpMethod.GET, "/api/users/login-locks", owner, null).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.username == '" + username + "')]").exists());
        // The owner lifts the lock (204) and then sets a new password (204).
        send(HttpMethod.DELETE, "/api/users/" + id + "/login-lock", owner, null).andExpect(status().isNoContent());
        send(HttpMethod.POST, "/api/users/" + id + "/reset-password", owner, Map.of("newPassword", "new-pass-22"))
                .andExpect(status().isNoContent());
        // Signs in with the reset password after the lock was lifted.
        tokenFor(username, "new-pass-22");
    }

    @Test
    void theLastActiveOwnerKeepsOwnership() throws Exception {
        String owner = ownerToken();
        JsonNode me = read(send(HttpMethod.GET, "/api/auth/me", owner, null));
        // The owner tries to change their own role to PHARMACIST while staying active, with the
        // full name unchanged.
        send(HttpMethod.PUT, "/api/users/" + me.get("id").asString(), owner,
                Map.of("fullName", me.get("fullName").asString(), "role", "PHARMACIST", "active", true))
                .andExpect(status().isUnprocessableContent()).andExpect(jsonPath("$.code").value("LAST_OWNER"));
    }
}

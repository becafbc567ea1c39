/*
 * Tests signing in, reading one's own account, and changing a password, which ends every session
 * of the user. It also tests that repeated wrong passwords lead to throttling. The users endpoint
 * creates each user with the owner's token, and the new user's credentials are then used on the
 * auth endpoints.
 */
package com.bramefen.identity;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bramefen.ApiTestBase;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class AuthApiTest extends ApiTestBase {

    @Test
    void aUserSignsInLooksAtThemselvesAndChangesTheirPassword() throws Exception {
        String username = "pharmacist-" + unique();
        send(HttpMethod.POST, "/api/users", ownerToken(), Map.of("username", username, "password", "first-pass-1",
                "fullName", "Ph " + username, "role", "PHARMACIST")).andExpect(status().isCreated());
        // Two sign-ins with the same password give two separate sessions. Only the second is used
        // until the password changes.
        String first = tokenFor(username, "first-pass-1");
        String second = tokenFor(username, "first-pass-1");

        send(HttpMethod.GET, "/api/auth/me", second, null).andExpect(status().isOk())
                .andExpect(jsonPath("$.username").value(username));
        // From the second session, the other-logins count is 1, which is the first session.
        send(HttpMethod.GET, "/api/auth/me/other-logins", second, null).andExpect(status().isOk())
                .andExpect(jsonPath("$.count").value(1));
        // Setting the avatar color returns the updated account with avatarColor PLUM.
        send(HttpMethod.PUT, "/api/auth/me/avatar", second, Map.of("color", "PLUM")).andExpect(status().isOk())
                .andExpect(jsonPath("$.avatarColor").value("PLUM"));

        // A wrong current password is refused with 422 and WRONG_PASSWORD. The password stays
        // first-pass-1, so the next request can still use it.
        send(HttpMethod.POST, "/api/auth/change-password", second, Map.of("currentPassword", "wrong-pass",
                "newPassword", "second-pass-2"))
                .andExpect(status().isUnprocessableContent()).andExpect(jsonPath("$.code").value("WRONG_PASSWORD"));
        // The right current password changes it, and the reply is 204 with no body.
        send(HttpMethod.POST, "/api/auth/change-password", second, Map.of("currentPassword", "first-pass-1",
                "newPassword", "second-pass-2")).andExpect(status().isNoContent());
        // Every session of the user ends, this one too.
        send(HttpMethod.GET, "/api/auth/me", first, null).andExpect(status().isUnauthorized());
        send(HttpMethod.GET, "/api/auth/me", second, null).andExpect(status().isUnauthorized());
        // The new password signs in, and logging out with that fresh token returns 204.
        send(HttpMethod.POST, "/api/auth/logout", tokenFor(username, "second-pass-2"), null)
                .andExpect(status().isNoContent());
    }

    @Test
    void wrongPasswordsAreRefusedAndThenThrottled() throws Exception {
        String username = "cashier-" + unique();
        send(HttpMethod.POST, "/api/users", ownerToken(), Map.of("username", username, "password", "right-pass-1",
                "fullName", "C " + username, "role", "CASHIER")).andExpect(status().isCreated());
        var wrong = Map.of("username", username, "password", "wrong-pass");
        // Five wrong passwords in a row are each refused with 401 and INVALID_CREDENTIALS.
        for (int i = 0; i < 5; i++) {
            send(HttpMethod.POST, "/api/auth/login", null, wrong).andExpect(status().isUnauthorized())
                    .andExpect(jsonPath("$.code").value("INVALID_CREDENTIALS"));
        }
        // After those five failures, even the right password gets 429 with TOO_MANY_ATTEMPTS. The
        // response has a Retry-After header.
        send(HttpMethod.POST, "/api/auth/login", null, Map.of("username", username, "password", "right-pass-1"))
                .andExpect(status().isTooManyRequests())
                .andExpect(header().exists("Retry-After"))
                .andExpect(jsonPath("$.code").value("TOO_MANY_ATTEMPTS"));
    }
}

/*
 * Tests how the API treats requests without a valid token, with the wrong role, and after logout.
 * A missing or malformed token gets a 401 problem+json body. Open paths answer without a token,
 * and a cashier is refused the users list with 403. A logged-out token stops working.
 */
package com.bramefen.identity;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bramefen.ApiTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

class SecurityApiTest extends ApiTestBase {

    @Test
    void theApiNeedsAValidTokenOutsideItsOpenPaths() throws Exception {
        // A missing token and a malformed token are both refused the same way. The body is
        // problem+json with code UNAUTHORIZED.
        for (String token : new String[] {null, "not-a-token"}) {
            send(HttpMethod.GET, "/api/auth/me", token, null)
                    .andExpect(status().isUnauthorized())
                    .andExpect(content().contentTypeCompatibleWith(MediaType.APPLICATION_PROBLEM_JSON))
                    .andExpect(jsonPath("$.code").value("UNAUTHORIZED"));
        }
        // Each of these paths must answer 200 with no token at all.
        for (String open : new String[] {"/api/license", "/api/setup/status", "/", "/v3/api-docs"}) {
            send(HttpMethod.GET, open, null, null).andExpect(status().isOk());
        }
    }

    @Test
    void theRoleDecidesAndLogoutEndsTheToken() throws Exception {
        String cashier = newUserToken("CASHIER");
        send(HttpMethod.GET, "/api/auth/me", cashier, null)
                .andExpect(status().isOk()).andExpect(jsonPath("$.role").value("CASHIER"));
        // A valid token with too low a role gets 403 FORBIDDEN, not 401.
        send(HttpMethod.GET, "/api/users", cashier, null)
                .andExpect(status().isForbidden()).andExpect(jsonPath("$.code").value("FORBIDDEN"));

        // After logout, the same token is refused with 401.
        send(HttpMethod.POST, "/api/auth/logout", cashier, null).andExpect(status().isNoContent());
        send(HttpMethod.GET, "/api/auth/me", cashier, null).andExpect(status().isUnauthorized());
    }
}

/*
 * Checks that setup runs only once. With an owner in place, the public status reports that no
 * setup is needed and gives the pharmacy kind and the country. A second full setup request is
 * refused with 409.
 */
package com.bramefen.setup;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bramefen.ApiTestBase;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class SetupApiTest extends ApiTestBase {

    @Test
    void theShopIsSetUpOnlyOnce() throws Exception {
        ownerToken();
        send(HttpMethod.GET, "/api/setup/status", null, null).andExpect(status().isOk())
                .andExpect(jsonPath("$.setupRequired").value(false))
                .andExpect(jsonPath("$.businessKind").value("PHARMACY"))
                .andExpect(jsonPath("$.country").value("SY"));
        // The request is otherwise complete, yet it is still refused because the shop is already
        // set up.
        send(HttpMethod.POST, "/api/setup", null, Map.of("pharmacyName", "Another", "baseCurrency", "USD",
                "ownerUsername", "owner-" + unique(), "ownerPassword", "secret-pass-1", "ownerFullName", "Other"))
                .andExpect(status().isConflict())
                .andExpect(jsonPath("$.code").value("SETUP_ALREADY_DONE"));
        send(HttpMethod.GET, "/api/setup/logo", null, null).andExpect(status().isNotFound());
    }
}

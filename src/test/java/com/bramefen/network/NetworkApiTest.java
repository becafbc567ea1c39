/*
 * Checks the network-access setting as seen from the test's own requests: it reads as unavailable
 * but coming from this computer, the owner's attempt to change it is refused with 409, and a
 * pharmacist may not even read it.
 */
package com.bramefen.network;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bramefen.ApiTestBase;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class NetworkApiTest extends ApiTestBase {

    @Test
    void onlyTheDesktopProgramLetsOtherDevicesIn() throws Exception {
        String owner = ownerToken();
        send(HttpMethod.GET, "/api/network", owner, null).andExpect(status().isOk())
                .andExpect(jsonPath("$.available").value(false))
                .andExpect(jsonPath("$.fromThisComputer").value(true));
        send(HttpMethod.PUT, "/api/network", owner, Map.of("allowOtherDevices", false))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("NETWORK_SETTING_UNAVAILABLE"));
        send(HttpMethod.GET, "/api/network", newUserToken("PHARMACIST"), null).andExpect(status().isForbidden());
    }
}

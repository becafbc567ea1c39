/*
 * Walks the license endpoint through its access rules: reading needs no token and reports
 * NOT_CONFIGURED here, while installing is refused without a token (401) and to a cashier (403),
 * and reaches validation only for the owner, where it fails with 422 LICENSE_KEY_NOT_CONFIGURED.
 */
package com.bramefen.licensing;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bramefen.ApiTestBase;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class LicenseApiTest extends ApiTestBase {

    @Test
    void anyoneReadsTheLicenseAndOnlyTheOwnerInstallsOne() throws Exception {
        send(HttpMethod.GET, "/api/license", null, null).andExpect(status().isOk())
                .andExpect(jsonPath("$.state").value("NOT_CONFIGURED"));
        var license = Map.of("license", "NOT-A-LICENSE");
        send(HttpMethod.POST, "/api/license", null, license).andExpect(status().isUnauthorized());
        send(HttpMethod.POST, "/api/license", newUserToken("CASHIER"), license).andExpect(status().isForbidden());
        send(HttpMethod.POST, "/api/license", ownerToken(), license)
                .andExpect(status().isUnprocessableContent())
                .andExpect(jsonPath("$.code").value("LICENSE_KEY_NOT_CONFIGURED"));
    }
}

/*
 * Checks that the generated OpenAPI document says, in each operation's description, which callers
 * may use it, and that the Swagger UI page is served. Both requests go without a token, which
 * works only because the security chain leaves paths outside /api open.
 */
package com.bramefen.apidocs;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bramefen.ApiTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class ApiDocsTest extends ApiTestBase {

    @Test
    void theDocsTellWhoMayCallEachOperation() throws Exception {
        // Three operations cover the three kinds of access: owner only, no login, and any
        // logged-in user.
        send(HttpMethod.GET, "/v3/api-docs", null, null).andExpect(status().isOk())
                .andExpect(jsonPath("$.paths['/api/users'].get.description").value("**Access:** OWNER"))
                .andExpect(jsonPath("$.paths['/api/setup'].post.description").value("**Access:** no login needed"))
                .andExpect(jsonPath("$.paths['/api/team-members'].get.description")
                        .value("**Access:** any logged-in user"));
        send(HttpMethod.GET, "/swagger-ui/index.html", null, null).andExpect(status().isOk());
    }
}

/*
 * Checks team members through the API. An add can be repeated safely under the same request id.
 * Names are tidied and must be unique regardless of case. A switched-off member still shows to
 * cashiers, who may list members but not add them.
 */
package com.bramefen.team;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bramefen.ApiTestBase;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class TeamApiTest extends ApiTestBase {

    @Test
    void membersAreAddedOnceByNameAndSwitchedOff() throws Exception {
        String owner = ownerToken();
        String name = "Member " + unique();
        // The random requestId marks this add, so sending to the same path again answers the
        // member already made instead of creating a second one.
        String path = "/api/team-members?requestId=" + UUID.randomUUID();
        // The name is padded and each space widened to three, yet the answer must carry the plain
        // name, so spaces are trimmed and collapsed.
        var body = Map.of("name", "  " + name.replace(" ", "   "), "serviceCommissionPercent", 10,
                "goodsCommissionPercent", 2.5);
        String id = read(send(HttpMethod.POST, path, owner, body).andExpect(status().isCreated())
                .andExpect(jsonPath("$.name").value(name))).get("id").asString();
        // The same request again answers the same member.
        send(HttpMethod.POST, path, owner, body).andExpect(status().isCreated()).andExpect(jsonPath("$.id").value(id));
        // This add has no requestId, and the upper-cased name clashes with the existing member, so
        // names are compared ignoring case.
        send(HttpMethod.POST, "/api/team-members", owner, Map.of("name", name.toUpperCase(),
                "serviceCommissionPercent", 0, "goodsCommissionPercent", 0))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("TEAM_MEMBER_NAME_TAKEN"));

        send(HttpMethod.PUT, "/api/team-members/" + id, owner, Map.of("name", name, "serviceCommissionPercent", 12,
                "goodsCommissionPercent", 2.5, "active", false))
                .andExpect(status().isOk()).andExpect(jsonPath("$.active").value(false));
        String cashier = newUserToken("CASHIER");
        // The inactive member is still listed for a cashier, with the updated commission of 12.
        send(HttpMethod.GET, "/api/team-members", cashier, null).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.id == '" + id + "')].serviceCommissionPercent").value(12.0));
        send(HttpMethod.POST, "/api/team-members", cashier, body).andExpect(status().isForbidden());
    }
}

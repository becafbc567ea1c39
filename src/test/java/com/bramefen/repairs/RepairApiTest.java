/*
 * Takes a device in for repair as a cashier and follows the ticket through search and status
 * changes. The reply is expected to carry an RP- number and the phone without its spaces.
 */
package com.bramefen.repairs;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bramefen.ApiTestBase;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import tools.jackson.databind.JsonNode;

class RepairApiTest extends ApiTestBase {

    @Test
    void aDeviceIsTakenInFoundAndMovedThroughItsStates() throws Exception {
        String cashier = newUserToken("CASHIER");
        String serial = "SN-" + unique();
        JsonNode ticket = read(send(HttpMethod.POST, "/api/repairs", cashier, Map.of("customerName", "Omar",
                "customerPhone", "0944 123 456", "device", "Glucose meter", "serialNumber", serial,
                "problem", "Does not turn on", "estimate", 15000)).andExpect(status().isCreated()));
        String id = ticket.get("id").asString();
        assertThat(ticket.get("number").asString()).startsWith("RP-");
        assertThat(ticket.get("customerPhone").asString()).isEqualTo("0944123456");

        // Found by the serial as typed with other separators, and not among other states.
        assertThat(read(send(HttpMethod.GET, "/api/repairs?q=" + serial.replace("-", "/").toLowerCase(), cashier, null)
                .andExpect(status().isOk())).get("content").toString()).contains(id);
        // Filtered to READY, the search leaves out the ticket while it is still in its first
        // state.
        assertThat(read(send(HttpMethod.GET, "/api/repairs?status=READY&q=" + serial, cashier, null))
                .get("content").toString()).doesNotContain(id);

        send(HttpMethod.POST, "/api/repairs/" + id + "/status", cashier, Map.of("status", "IN_PROGRESS"))
                .andExpect(status().isOk());
        // Moving to READY stamps readyAt.
        send(HttpMethod.POST, "/api/repairs/" + id + "/status", cashier, Map.of("status", "READY", "note", "new battery"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.readyAt").exists());
        // Going from READY to DELIVERED is refused with 409, and the ticket stays at READY.
        send(HttpMethod.POST, "/api/repairs/" + id + "/status", cashier, Map.of("status", "DELIVERED"))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("REPAIR_STATUS_INVALID"));
        // The ticket holds three events, and the last is the READY change with its note.
        send(HttpMethod.GET, "/api/repairs/" + id, cashier, null).andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("READY"))
                .andExpect(jsonPath("$.events.length()").value(3))
                .andExpect(jsonPath("$.events[2].note").value("new battery"));
    }
}

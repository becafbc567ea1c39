/*
 * Tests that a cash expense is paid from an open shift's drawer and returned when it is undone. It
 * covers the refusal without a shift and the repeated request answered once. It also covers who
 * may undo and a second undo. The movements helper reads the first drawer balance of the shift
 * after each step.
 */
package com.bramefen.expenses;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bramefen.ApiTestBase;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import tools.jackson.databind.JsonNode;

class ExpenseApiTest extends ApiTestBase {

    @Test
    void aCashExpenseComesOutOfTheDrawerAndGoesBackWhenUndone() throws Exception {
        String pharmacist = newUserToken("PHARMACIST");
        Map<String, Object> expense = Map.of("category", "ELECTRICITY", "amount", 250, "method", "CASH",
                "description", "Bill " + unique());
        // A cash expense with no open shift is refused with 422 and CASH_NEEDS_SHIFT.
        send(HttpMethod.POST, "/api/expenses", pharmacist, expense)
                .andExpect(status().is(422)).andExpect(jsonPath("$.code").value("CASH_NEEDS_SHIFT"));

        // Opens a shift for the same pharmacist with 1000 SYP in the drawer. The opening cash does
        // not count as a movement.
        String shift = read(send(HttpMethod.POST, "/api/shifts/open", pharmacist,
                Map.of("openingCash", List.of(Map.of("currency", "SYP", "amount", 1000))))).get("id").asString();
        // One requestId is sent on both posts below, so the second post returns the first post's
        // record.
        UUID requestId = UUID.randomUUID();
        JsonNode recorded = read(send(HttpMethod.POST, "/api/expenses?requestId=" + requestId, pharmacist, expense)
                .andExpect(status().isCreated()));
        String id = recorded.get("id").asString();
        assertThat(recorded.get("number").asString()).startsWith("E-");
        // The same request again is answered, not recorded twice.
        assertThat(read(send(HttpMethod.POST, "/api/expenses?requestId=" + requestId, pharmacist, expense))
                .get("id").asString()).isEqualTo(id);
        // Movements show -250, the expense amount, once, although it was posted twice.
        assertThat(movements(shift)).isEqualByComparingTo("-250");
        // size=200 makes a large page so the new expense can be found in the list's content.
        assertThat(read(send(HttpMethod.GET, "/api/expenses?size=200", pharmacist, null).andExpect(status().isOk()))
                .get("content").toString()).contains(id);

        // A pharmacist may not undo, and gets 403.
        send(HttpMethod.POST, "/api/expenses/" + id + "/undo", pharmacist, Map.of("reason", "twice"))
                .andExpect(status().isForbidden());
        // The owner's undo returns the expense with undoneAt set and the given reason.
        JsonNode undone = read(send(HttpMethod.POST, "/api/expenses/" + id + "/undo", ownerToken(),
                Map.of("reason", "entered twice")).andExpect(status().isOk()));
        assertThat(undone.get("undoneAt").isNull()).isFalse();
        assertThat(undone.get("undoneReason").asString()).isEqualTo("entered twice");
        // Undoing returns the 250 to the drawer, and the movements come back to 0.
        assertThat(movements(shift)).isEqualByComparingTo("0");
        // A second undo is refused with 409 and ALREADY_UNDONE.
        send(HttpMethod.POST, "/api/expenses/" + id + "/undo", ownerToken(), Map.of("reason", "again"))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("ALREADY_UNDONE"));
    }

    /** What moved through the shift's drawer, as the owner sees it. */
    private BigDecimal movements(String shift) throws Exception {
        // Takes the first entry of balances. This shift opened with SYP only, so that entry is the
        // SYP drawer.
        return read(send(HttpMethod.GET, "/api/shifts/" + shift, ownerToken(), null).andExpect(status().isOk()))
                .get("balances").get(0).get("movements").decimalValue();
    }
}

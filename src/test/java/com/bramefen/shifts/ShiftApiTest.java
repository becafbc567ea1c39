/*
 * Runs cashier drawer shifts through the API: opening with cash per currency, the blind view of
 * the current shift, who may see which shifts, and closing with counted and taken-out cash. No
 * sales are made, so the expected cash is the opening cash and each difference is counted minus
 * opened. A closing leaves an amount in the drawer, and the next opening is compared with it.
 */
package com.bramefen.shifts;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bramefen.ApiTestBase;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import tools.jackson.databind.JsonNode;

class ShiftApiTest extends ApiTestBase {

    @Test
    void aCashierOpensCountsAndClosesTheDrawer() throws Exception {
        String cashier = newUserToken("CASHIER");
        // The lowercase "usd" later comes back as "USD" in what is left in the drawer, so currency
        // codes are upper-cased.
        JsonNode opened = read(send(HttpMethod.POST, "/api/shifts/open", cashier, Map.of("openingCash", List.of(
                Map.of("currency", "SYP", "amount", 1000), Map.of("currency", "usd", "amount", 10))))
                .andExpect(status().isCreated()));
        String id = opened.get("id").asString();
        // A second open is refused as already open, even with no body.
        send(HttpMethod.POST, "/api/shifts/open", cashier, null)
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("SHIFT_ALREADY_OPEN"));

        // Blind: the cashier sees the opening cash but not what is expected.
        send(HttpMethod.GET, "/api/shifts/current", cashier, null).andExpect(status().isOk())
                .andExpect(jsonPath("$.id").value(id))
                .andExpect(jsonPath("$.balances.length()").value(2))
                .andExpect(jsonPath("$.balances[0].expected").doesNotExist());
        // Another cashier may not view this shift, and a cashier may not list shifts at all.
        send(HttpMethod.GET, "/api/shifts/" + id, newUserToken("CASHIER"), null)
                .andExpect(status().isForbidden()).andExpect(jsonPath("$.code").value("NOT_SHIFT_OWNER"));
        send(HttpMethod.GET, "/api/shifts", cashier, null).andExpect(status().isForbidden());

        // SYP expected is the opening 1000, so a count of 1100 is 100 over. USD counts 10 against
        // the 10 opened. The base difference is therefore 100 whatever the dollar rate.
        JsonNode closed = read(send(HttpMethod.POST, "/api/shifts/" + id + "/close", cashier, Map.of(
                "countedCash", List.of(Map.of("currency", "SYP", "amount", 1100), Map.of("currency", "USD", "amount", 10)),
                "takenOutCash", List.of(Map.of("currency", "SYP", "amount", 600))))
                .andExpect(status().isOk()));
        assertThat(closed.get("status").asString()).isEqualTo("CLOSED");
        assertThat(closed.get("differenceBase").decimalValue()).isEqualByComparingTo("100");

        send(HttpMethod.GET, "/api/shifts/current", cashier, null).andExpect(status().isNoContent());
        // What is left is counted minus taken out, 1100 − 600 = 500 SYP, and the USD stays as
        // well.
        JsonNode left = read(send(HttpMethod.GET, "/api/shifts/left-in-drawer", cashier, null).andExpect(status().isOk()));
        assertThat(left.get("amounts").toString()).contains("\"SYP\"", "\"USD\"");
        assertThat(amountOf(left.get("amounts"), "SYP")).isEqualByComparingTo("500");

        // The owner sees the closed shift in the list, and the 100 over in the cash account.
        assertThat(read(send(HttpMethod.GET, "/api/shifts?size=200", ownerToken(), null)
                .andExpect(status().isOk())).get("content").toString()).contains(id);
        // The statement of this ledger account must contain a line naming the closed shift's id.
        JsonNode statement = read(send(HttpMethod.GET, "/api/ledger/accounts/5300/statement", ownerToken(), null)
                .andExpect(status().isOk()));
        assertThat(statement.get("lines").toString()).contains(id);
    }

    @Test
    void openingWithLessThanWasLeftNeedsANote() throws Exception {
        String cashier = newUserToken("CASHIER");
        String id = read(send(HttpMethod.POST, "/api/shifts/open", cashier,
                Map.of("openingCash", List.of(Map.of("currency", "SYP", "amount", 800))))).get("id").asString();
        // Opening with 800 and counting 750 is 50 short, and 750 is left in the drawer.
        assertThat(read(send(HttpMethod.POST, "/api/shifts/" + id + "/close", cashier,
                Map.of("countedCash", List.of(Map.of("currency", "SYP", "amount", 750)))).andExpect(status().isOk()))
                .get("differenceBase").decimalValue()).isEqualByComparingTo("-50");

        // Opening with 700, below the 750 left, is refused without a note and accepted with one.
        // The reopened balance records the 750 left by the last closing.
        send(HttpMethod.POST, "/api/shifts/open", cashier, Map.of("openingCash", List.of(Map.of("currency", "SYP", "amount", 700))))
                .andExpect(status().is(422)).andExpect(jsonPath("$.code").value("OPENING_BELOW_LEFT"));
        JsonNode reopened = read(send(HttpMethod.POST, "/api/shifts/open", cashier, Map.of("openingCash",
                List.of(Map.of("currency", "SYP", "amount", 700)), "note", "50 paid to the courier"))
                .andExpect(status().isCreated()));
        assertThat(reopened.get("balances").get(0).get("leftByLastClosing").decimalValue()).isEqualByComparingTo("750");
        assertThat(reopened.get("openingNote").asString()).isEqualTo("50 paid to the courier");
    }

    /**
     * Scans the amounts for the currency and answers null when it is absent, so a comparison on
     * that result fails.
     */
    private static BigDecimal amountOf(JsonNode amounts, String currency) {
        for (JsonNode amount : amounts) {
            if (currency.equals(amount.get("currency").asString())) {
                return amount.get("amount").decimalValue();
            }
        }
        return null;
    }
}

/*
 * Drives a customer account over HTTP: create, edit and search, then an opening debt, a refused
 * overpayment, a payment and its undo, and finally the undo of the opening entry itself. The
 * balance is checked after each step through the balance helper. A second test shows what a
 * cashier is held back from.
 */
package com.bramefen.parties;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bramefen.ApiTestBase;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import tools.jackson.databind.JsonNode;

class CustomerApiTest extends ApiTestBase {

    @Test
    void aCustomersDebtIsOpenedPaidAndUndone() throws Exception {
        String owner = ownerToken();
        // The phone differs from run to run, so the search below can find this customer by it.
        String phone = "09" + (System.nanoTime() % 100_000_000);
        String id = read(send(HttpMethod.POST, "/api/customers", owner,
                Map.of("name", "Rana " + unique(), "phone", phone)).andExpect(status().isCreated())).get("id").asString();
        String name = "Rana Haddad " + unique();
        send(HttpMethod.PUT, "/api/customers/" + id, owner, Map.of("name", name, "phone", phone, "creditLimit", 5000))
                .andExpect(status().isOk()).andExpect(jsonPath("$.name").value(name));
        assertThat(read(send(HttpMethod.GET, "/api/customers?q=" + phone, owner, null)).get("content").toString())
                .contains(id);

        send(HttpMethod.POST, "/api/customers/" + id + "/opening-balance", owner, Map.of("amount", 500, "note", "notebook"))
                .andExpect(status().isOk());
        assertThat(balance(id)).isEqualByComparingTo("500");
        assertThat(read(send(HttpMethod.GET, "/api/customers/debtors", owner, null)).toString()).contains(id);

        String path = "/api/customers/" + id + "/payments";
        // Paying 900 against a 500 debt without confirmOverpayment is refused with 409; nothing is
        // booked, since the next payment still starts from 500.
        send(HttpMethod.POST, path, owner, Map.of("amount", 900, "method", "CARD"))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("OVERPAYMENT_UNCONFIRMED"));
        JsonNode paid = read(send(HttpMethod.POST, path, owner, Map.of("amount", 200, "method", "CARD"))
                .andExpect(status().isCreated()));
        assertThat(paid.get("number").asString()).startsWith("CP-");
        // 500 owed minus 200 paid leaves 300.
        assertThat(paid.get("balanceAfter").decimalValue()).isEqualByComparingTo("300");
        send(HttpMethod.POST, path + "/" + paid.get("id").asString() + "/undo", owner, Map.of("reason", "card declined"))
                .andExpect(status().isOk());
        // Undoing the payment brings the balance back to the 500 of the opening entry.
        assertThat(balance(id)).isEqualByComparingTo("500");
        assertThat(read(send(HttpMethod.GET, path, owner, null)).get(0).get("undoneReason").asString())
                .isEqualTo("card declined");

        JsonNode statement = read(send(HttpMethod.GET, "/api/customers/" + id + "/statement", owner, null)
                .andExpect(status().isOk()));
        // The opening balance, the payment and its undo give three statement entries, and the
        // first is taken as the opening entry.
        assertThat(statement.size()).isEqualTo(3);
        String opening = statement.get(0).get("entryNumber").asString();
        send(HttpMethod.POST, "/api/customers/" + id + "/opening-balances/" + opening + "/undo", owner,
                Map.of("reason", "typed wrong")).andExpect(status().isOk());
        // With the opening entry undone as well, the balance returns to 0.
        assertThat(balance(id)).isEqualByComparingTo("0");
    }

    @Test
    void aCashierGivesNoCreditAndTakesCashOnlyIntoAnOpenDrawer() throws Exception {
        String cashier = newUserToken("CASHIER");
        // A mutable copy, sent again unchanged in the refused edit below.
        Map<String, Object> request = new HashMap<>(Map.of("name", "Walk-in " + unique(), "creditLimit", 1000));
        JsonNode created = read(send(HttpMethod.POST, "/api/customers", cashier, request).andExpect(status().isCreated()));
        // The customer is saved with a credit limit of 0, although the cashier asked for 1000.
        assertThat(created.get("creditLimit").decimalValue()).isEqualByComparingTo("0");
        // Overpayment is confirmed up front, and the refusal expected is 422 CASH_NEEDS_SHIFT,
        // since this cashier has opened no shift.
        send(HttpMethod.POST, "/api/customers/" + created.get("id").asString() + "/payments", cashier,
                Map.of("amount", 100, "method", "CASH", "confirmOverpayment", true))
                .andExpect(status().is(422)).andExpect(jsonPath("$.code").value("CASH_NEEDS_SHIFT"));
        send(HttpMethod.PUT, "/api/customers/" + created.get("id").asString(), cashier, request)
                .andExpect(status().isForbidden());
    }

    /**
     * Reads the balance with the owner's token, whichever user made the changes.
     */
    private BigDecimal balance(String id) throws Exception {
        return read(send(HttpMethod.GET, "/api/customers/" + id, ownerToken(), null).andExpect(status().isOk()))
                .get("balance").decimalValue();
    }
}

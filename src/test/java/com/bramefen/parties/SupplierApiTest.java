/*
 * Tests a supplier account over HTTP and through the ledger directly. A debt in dollars is posted
 * as a journal entry and then paid at a higher rate, and the gap between the two rates must land
 * on account 5400. The dollar rate is shared state, set through the currency endpoint before each
 * step, so the order of rate changes and postings matters. A second test checks who may undo an
 * opening balance and that the entry must belong to the supplier named in the path.
 */
package com.bramefen.parties;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bramefen.ApiTestBase;
import com.bramefen.ledger.JournalDraft;
import com.bramefen.ledger.LedgerApi;
import com.bramefen.ledger.PartyType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import tools.jackson.databind.JsonNode;

class SupplierApiTest extends ApiTestBase {

    @Autowired
    LedgerApi ledger;

    @Test
    void aDollarDebtPaidAtANewRateBooksTheDifferenceTo5400() throws Exception {
        String owner = ownerToken();
        setDollarRate(10_000);
        String tag = unique();
        String name = "Medico " + tag;
        String id = read(send(HttpMethod.POST, "/api/suppliers", owner, Map.of("name", name, "phone", "011 222"))
                .andExpect(status().isCreated())).get("id").asString();
        send(HttpMethod.PUT, "/api/suppliers/" + id, owner, Map.of("name", name, "phone", "011 333"))
                .andExpect(status().isOk());
        assertThat(read(send(HttpMethod.GET, "/api/suppliers?q=" + tag, owner, null))
                .get("content").toString()).contains(id);

        // A purchase of 10 USD on credit, booked at 10,000.
        ledger.post(JournalDraft.of(LocalDate.now(), "Invoice " + name, "MANUAL", null)
                .debit("1300", BigDecimal.valueOf(100_000))
                .credit("2000", BigDecimal.valueOf(100_000), PartyType.SUPPLIER, UUID.fromString(id),
                        "USD", BigDecimal.TEN));
        JsonNode supplier = read(send(HttpMethod.GET, "/api/suppliers/" + id, owner, null).andExpect(status().isOk()));
        // 10 USD at 10,000 gives a base balance of 100,000, while the foreign amount is kept as a
        // USD line in balances.
        assertThat(supplier.get("balance").decimalValue()).isEqualByComparingTo("100000");
        assertThat(supplier.get("balances").get(0).get("currency").asString()).isEqualTo("USD");
        assertThat(read(send(HttpMethod.GET, "/api/suppliers/creditors", owner, null)).toString()).contains(id);

        // The rate rises before the payment, so the same 10 USD now costs 110,000 in base money.
        setDollarRate(11_000);
        JsonNode paid = read(send(HttpMethod.POST, "/api/suppliers/" + id + "/payments", owner,
                Map.of("amount", 10, "currency", "USD", "method", "CARD")).andExpect(status().isCreated()));
        assertThat(paid.get("baseAmount").decimalValue()).isEqualByComparingTo("110000");
        // The dollar debt is settled in full, so the balance after is 0 even though the base
        // amounts differ.
        assertThat(paid.get("balanceAfter").decimalValue()).isEqualByComparingTo("0");
        JsonNode difference = read(send(HttpMethod.GET, "/api/ledger/accounts/5400/statement", owner, null));
        // 110,000 paid minus the 100,000 booked leaves 10,000, found on account 5400 under the
        // payment's number.
        assertThat(difference.get("lines").toString()).contains(paid.get("number").asString(), "10000");
        // Two statement entries: the invoice posted above and the payment.
        assertThat(read(send(HttpMethod.GET, "/api/suppliers/" + id + "/statement", owner, null)).size()).isEqualTo(2);

        send(HttpMethod.POST, "/api/suppliers/" + id + "/payments/" + paid.get("id").asString() + "/undo", owner,
                Map.of("reason", "bank sent it back")).andExpect(status().isOk());
        // After the undo the supplier is owed the 10 USD again.
        assertThat(read(send(HttpMethod.GET, "/api/suppliers/" + id, owner, null)).get("balances").get(0)
                .get("amount").decimalValue()).isEqualByComparingTo("10");
    }

    @Test
    void anOpeningBalanceIsUndoneOnlyByTheOwnerAndForItsOwnSupplier() throws Exception {
        String owner = ownerToken();
        String id = read(send(HttpMethod.POST, "/api/suppliers", owner, Map.of("name", "Old " + unique())))
                .get("id").asString();
        send(HttpMethod.POST, "/api/suppliers/" + id + "/opening-balance", owner, Map.of("amount", 750))
                .andExpect(status().isOk());
        String entry = read(send(HttpMethod.GET, "/api/suppliers/" + id + "/statement", owner, null))
                .get(0).get("entryNumber").asString();
        // A pharmacist is refused the undo with 403.
        send(HttpMethod.POST, "/api/suppliers/" + id + "/opening-balances/" + entry + "/undo",
                newUserToken("PHARMACIST"), Map.of("reason", "wrong")).andExpect(status().isForbidden());
        // A real entry number under a random supplier id gives 404, so an entry is reached only
        // through its own supplier.
        send(HttpMethod.POST, "/api/suppliers/" + UUID.randomUUID() + "/opening-balances/" + entry + "/undo", owner,
                Map.of("reason", "wrong supplier")).andExpect(status().isNotFound());
    }

    /**
     * Posts a new USD rate with confirmLargeChange set and expects 201 for each change the tests
     * make.
     */
    private void setDollarRate(long rate) throws Exception {
        send(HttpMethod.POST, "/api/currencies/USD/rates", ownerToken(), Map.of("rate", rate, "confirmLargeChange", true))
                .andExpect(status().isCreated());
    }
}

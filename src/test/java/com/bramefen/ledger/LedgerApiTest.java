/*
 * Tests manual journal entries and the reports built on them. It covers posting a balanced entry,
 * reading it back and finding it in a dated list. It also covers the chart of accounts, the trial
 * balance and one account's statement, and that a pharmacist may not read accounts. A second test
 * sends three faulty entries, each failing one rule with its own error code.
 */
package com.bramefen.ledger;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bramefen.ApiTestBase;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import tools.jackson.databind.JsonNode;

class LedgerApiTest extends ApiTestBase {

    @Test
    void theOwnerPostsAManualEntryAndReadsTheBooks() throws Exception {
        String owner = ownerToken();
        String description = "Capital brought in " + unique();
        // Debits account 1100 and credits account 3000 with 1000 each, dated today, so the entry
        // balances.
        JsonNode entry = read(send(HttpMethod.POST, "/api/ledger/journal-entries", owner, Map.of(
                "date", LocalDate.now().toString(), "description", description, "lines", List.of(
                        Map.of("accountCode", "1100", "debit", 1000), Map.of("accountCode", "3000", "credit", 1000))))
                .andExpect(status().isCreated()));
        String id = entry.get("id").asString();
        assertThat(entry.get("number").asString()).startsWith("J-");
        // Reading the entry back gives its two lines in the order posted, with account 3000
        // second.
        send(HttpMethod.GET, "/api/ledger/journal-entries/" + id, owner, null).andExpect(status().isOk())
                .andExpect(jsonPath("$.lines.length()").value(2))
                .andExpect(jsonPath("$.lines[1].accountCode").value("3000"));
        // A window from yesterday to tomorrow includes today's entry, and size=200 makes a large
        // page to find it.
        assertThat(read(send(HttpMethod.GET, "/api/ledger/journal-entries?size=200&from=" + LocalDate.now().minusDays(1)
                + "&to=" + LocalDate.now().plusDays(1), owner, null).andExpect(status().isOk()))
                .get("content").toString()).contains(description);

        JsonNode accounts = read(send(HttpMethod.GET, "/api/ledger/accounts", owner, null).andExpect(status().isOk()));
        // The chart of accounts must hold exactly 23 accounts.
        assertThat(accounts.size()).isEqualTo(23);
        JsonNode trial = read(send(HttpMethod.GET, "/api/ledger/trial-balance", owner, null).andExpect(status().isOk()));
        // The trial balance reports itself balanced, and its total debits equal its total credits.
        assertThat(trial.get("balanced").asBoolean()).isTrue();
        assertThat(trial.get("totalDebit").decimalValue()).isEqualByComparingTo(trial.get("totalCredit").decimalValue());
        assertThat(read(send(HttpMethod.GET, "/api/ledger/accounts/3000/statement", owner, null).andExpect(status().isOk()))
                .get("lines").toString()).contains(description);

        // A pharmacist's token is refused the accounts with 403.
        send(HttpMethod.GET, "/api/ledger/accounts", newUserToken("PHARMACIST"), null).andExpect(status().isForbidden());
    }

    @Test
    void aManualEntryIsRefusedWhenALineIsBothSidesOrTheAccountIsUnknown() throws Exception {
        String owner = ownerToken();
        // Debits are 5 and credits 5 + 0 = 5, so the totals match. The refusal with
        // INVALID_JOURNAL comes only from the first line having both a debit and a credit.
        send(HttpMethod.POST, "/api/ledger/journal-entries", owner, Map.of("date", LocalDate.now().toString(),
                "description", "Both sides", "lines", List.of(
                        Map.of("accountCode", "1100", "debit", 5, "credit", 5), Map.of("accountCode", "3000", "credit", 0))))
                .andExpect(status().is(422)).andExpect(jsonPath("$.code").value("INVALID_JOURNAL"));
        // Balanced at 5 each, but account 9999 does not exist, so the entry is refused with
        // UNKNOWN_ACCOUNT.
        send(HttpMethod.POST, "/api/ledger/journal-entries", owner, Map.of("date", LocalDate.now().toString(),
                "description", "Unknown", "lines", List.of(
                        Map.of("accountCode", "1100", "debit", 5), Map.of("accountCode", "9999", "credit", 5))))
                .andExpect(status().is(422)).andExpect(jsonPath("$.code").value("UNKNOWN_ACCOUNT"));
        // A debit of 5 against a credit of 4 leaves a gap of 1, refused with UNBALANCED_JOURNAL.
        send(HttpMethod.POST, "/api/ledger/journal-entries", owner, Map.of("date", LocalDate.now().toString(),
                "description", "Unbalanced", "lines", List.of(
                        Map.of("accountCode", "1100", "debit", 5), Map.of("accountCode", "3000", "credit", 4))))
                .andExpect(status().is(422)).andExpect(jsonPath("$.code").value("UNBALANCED_JOURNAL"));
    }
}

/*
 * Tests the currency API end to end. It lists currencies, adds one with a random three-letter
 * code, refuses a duplicate, edits it, and records rates. A large rate change is refused unless it
 * is confirmed. The currency's rates are all recorded on its rates path, and the service bean is
 * called directly to set an unknown base currency.
 */
package com.bramefen.currency;

import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bramefen.ApiTestBase;
import com.bramefen.common.NotFoundException;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

class CurrencyApiTest extends ApiTestBase {

    @Autowired
    CurrencyApi currencies;

    @Test
    void aCurrencyIsAddedAndItsRateMovesBySmallStepsUnlessConfirmed() throws Exception {
        String owner = ownerToken();
        // The list must already hold SYP, marked as the base currency.
        send(HttpMethod.GET, "/api/currencies", owner, null).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.code == 'SYP')].base").value(true));

        // "Q" plus two random capitals gives 26 × 26 = 676 possible codes for the new currency.
        String code = "Q" + letter() + letter();
        // The code is sent in lower case, and the creation below expects it back in upper case.
        var names = Map.of("code", code.toLowerCase(), "nameAr", "عملة", "nameEn", "Test money", "symbol", "T",
                "decimals", 2);
        send(HttpMethod.POST, "/api/currencies", owner, names).andExpect(status().isCreated())
                .andExpect(jsonPath("$.code").value(code)).andExpect(jsonPath("$.active").value(true));
        // Posting the same body again is refused with 409, since the code now exists.
        send(HttpMethod.POST, "/api/currencies", owner, names).andExpect(status().isConflict());
        // The update goes by code and needs every editable field. Decimals move from 2 to 3.
        send(HttpMethod.PUT, "/api/currencies/" + code, owner, Map.of("nameAr", "عملة", "nameEn", "Test money",
                "symbol", "TM", "decimals", 3, "active", true)).andExpect(status().isOk())
                .andExpect(jsonPath("$.decimals").value(3));

        String rates = "/api/currencies/" + code + "/rates";
        // The first rate has nothing to compare against and is accepted.
        send(HttpMethod.POST, rates, owner, Map.of("rate", 100)).andExpect(status().isCreated());
        // From 100 to 104 is a 4% move and passes without confirmation.
        send(HttpMethod.POST, rates, owner, Map.of("rate", 104)).andExpect(status().isCreated());
        // From 104 to 120 is about a 15.4% move, refused with RATE_CHANGE_UNCONFIRMED while no
        // confirmation is sent.
        send(HttpMethod.POST, rates, owner, Map.of("rate", 120))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("RATE_CHANGE_UNCONFIRMED"));
        // The same rate with confirmLargeChange set to true is recorded.
        send(HttpMethod.POST, rates, owner, Map.of("rate", 120, "confirmLargeChange", true))
                .andExpect(status().isCreated());
        // Only three rates exist, because the refused post stored nothing. The newest, 120, comes
        // first.
        send(HttpMethod.GET, rates, owner, null).andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(3)).andExpect(jsonPath("$[0].rate").value(120.0));

        // No currency is created with a "ZZ" code here, so making one the base must throw
        // NotFoundException.
        assertThatThrownBy(() -> currencies.setBaseCurrency("ZZ" + letter())).isInstanceOf(NotFoundException.class);
    }

    /**
     * Returns one upper-case letter from A to Z, each equally likely.
     */
    private static char letter() {
        return (char) ('A' + ThreadLocalRandom.current().nextInt(26));
    }
}

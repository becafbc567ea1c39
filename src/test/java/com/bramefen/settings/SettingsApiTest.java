/*
 * Checks the shop settings written by setup and changed by the owner: the VAT history, the VAT,
 * tax number and footer printed on a receipt, and the validation and versioning of the logo. Tests
 * that change settings do so through changeSettings and put the earlier values back in a finally
 * block, so later tests still see no VAT.
 */
package com.bramefen.settings;

import static org.assertj.core.api.Assertions.assertThat;

import com.bramefen.sales.TradeTestBase;

import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import tools.jackson.databind.JsonNode;

class SettingsApiTest extends TradeTestBase {

    @Autowired
    SettingsApi settings;

    @Test
    void setupNamesTheShopAndStartsTheVatHistoryWithNoVat() throws Exception {
        ownerToken();
        ShopSettingsView shop = settings.current();
        assertThat(settings.shopName()).contains(shop.pharmacyName());
        assertThat(shop.businessKind()).isEqualTo(BusinessKind.PHARMACY);
        assertThat(shop.vatPercent()).isNull();
        // The VAT history up to now already holds an entry, and its first entry has no percent.
        assertThat(settings.vatSince(Instant.now())).isNotEmpty()
                .first().satisfies(vat -> assertThat(vat.percent()).isNull());
    }

    @Test
    void theOwnersVatTaxNumberAndFooterGoOnTheReceipt() throws Exception {
        String token = ownerToken();
        JsonNode first = product("NONE", 1050);
        JsonNode second = product("NONE", 2100);
        stock(1, first, second);
        // changeSettings answers the settings as they were before the change, and the finally
        // block puts them back even if the sale fails.
        Map<String, Object> before = changeSettings(Map.of("vatPercent", 5, "taxNumber", "TRN-" + unique(),
                "receiptFooter", "Get well soon"));
        JsonNode receipt;
        try {
            // The two prices, 1050 + 2100 = 3150, are paid exactly.
            JsonNode sale = call(HttpMethod.POST, "/api/sales", token, Map.of("lines", List.of(
                    Map.of("productId", first.get("id").asString(), "unitId", unitOf(first), "quantity", 1),
                    Map.of("productId", second.get("id").asString(), "unitId", unitOf(second), "quantity", 1)),
                    "payments", List.of(Map.of("method", "CASH", "amount", 3150))), 201);
            receipt = call(HttpMethod.GET, "/api/sales/" + sale.get("id").asString() + "/receipt", token, null, 200);
            // A cashier may not change settings. This check runs inside the try, so the restore
            // still follows.
            call(HttpMethod.PUT, "/api/settings", newUserToken("CASHIER"), before, 403);
        } finally {
            changeSettings(before);
        }
        assertThat(receipt.get("vatPercent").decimalValue()).isEqualByComparingTo("5");
        // 150 is the VAT contained in the 3150 total: 3150 × 5 / 105 = 150. So prices are taken as
        // already including VAT.
        assertThat(receipt.get("vatAmount").decimalValue()).isEqualByComparingTo("150");
        assertThat(receipt.get("taxNumber").asString()).startsWith("TRN-");
        assertThat(receipt.get("footer").asString()).isEqualTo("Get well soon");
        // After the restore the shop is back to no VAT.
        assertThat(settings.current().vatPercent()).isNull();
    }

    @Test
    void aBadVatOrPictureIsRefusedAndTheLogoShowsInTheStatus() throws Exception {
        String token = ownerToken();
        Map<String, Object> shop = json.convertValue(call(HttpMethod.GET, "/api/settings", token, null, 200),
                Map.class);
        // A negative VAT fails request validation with 400, not with a business error code.
        shop.put("vatPercent", -1);
        call(HttpMethod.PUT, "/api/settings", token, shop, 400);
        // The data URL claims PNG but holds GIF bytes, so the content itself is checked and
        // refused with 422.
        assertThat(call(HttpMethod.PUT, "/api/settings/logo", token, Map.of("dataUrl", "data:image/png;base64,"
                + Base64.getEncoder().encodeToString("GIF89a".getBytes())), 422).get("code").asString())
                .isEqualTo("LOGO_INVALID");

        // Each saved logo gets a version that the public status shows without a token, and a
        // different picture gives a different version.
        String version = call(HttpMethod.PUT, "/api/settings/logo", token, Map.of("dataUrl", png(1)), 200)
                .get("version").asString();
        assertThat(call(HttpMethod.GET, "/api/setup/status", null, null, 200).get("logoVersion").asString())
                .isEqualTo(version);
        assertThat(call(HttpMethod.GET, "/api/setup/logo", null, null, 200).get("dataUrl").asString())
                .isEqualTo(png(1));
        call(HttpMethod.PUT, "/api/settings/logo", token, Map.of("dataUrl", png(2)), 200);
        assertThat(call(HttpMethod.GET, "/api/setup/status", null, null, 200).get("logoVersion").asString())
                .isNotEqualTo(version);
        // Deleting answers 204, after which the public logo endpoint answers 404.
        call(HttpMethod.DELETE, "/api/settings/logo", token, null, 204);
        call(HttpMethod.GET, "/api/setup/logo", null, null, 404);
    }

    /** A PNG data URL: the PNG signature and one byte more. */
    private static String png(int last) {
        // Only the last byte differs between png(1) and png(2), which gives two logos of different
        // content.
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(new byte[] {(byte) 0x89, 'P', 'N', 'G',
                (byte) last});
    }
}

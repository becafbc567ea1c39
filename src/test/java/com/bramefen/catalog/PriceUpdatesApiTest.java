/*
 * Creates products, then sends price rows to the preview. The preview matches them by barcode and
 * reports changes, conflicts and unchanged counts without storing anything. Chosen changes are
 * then sent to apply. The first test follows one barcode through preview and apply. The second
 * builds over 200 conflicting products to check the counts past the listed conflicts.
 */
package com.bramefen.catalog;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bramefen.ApiTestBase;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import tools.jackson.databind.JsonNode;

/** A price list previewed against the products, then the chosen prices applied. */
class PriceUpdatesApiTest extends ApiTestBase {

    @Test
    void previewsAListAndAppliesTheChosenPrice() throws Exception {
        String token = ownerToken();
        String barcode = ProductsApiTest.barcode();
        String id = read(send(HttpMethod.POST, "/api/catalog/products", token,
                ProductsApiTest.product("أوغمنتين " + unique(), barcode, 1800)).andExpect(status().isCreated()))
                .get("id").asString();

        // Matched by barcode at 2000 against a box price of 1800. The factor-1 unit is offered at
        // the same ratio: 100 × 2000 / 1800 = 111.11.
        JsonNode change = read(send(HttpMethod.POST, "/api/catalog/price-updates/preview", token,
                Map.of("fromGuide", false, "rows", List.of(Map.of("line", 2, "barcode", barcode, "price", "2000"))))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.changes.length()").value(1))
                .andExpect(jsonPath("$.changes[0].match").value("BARCODE"))
                .andExpect(jsonPath("$.changes[0].otherUnits[0].newPrice").value(111.11)))
                .get("changes").get(0);

        // Only the box's change is sent, yet two units are expected updated, so the other unit
        // moves with it.
        send(HttpMethod.POST, "/api/catalog/price-updates/apply", token, Map.of("source", "Supplier list",
                "changes", List.of(Map.of("productId", id, "unitId", change.get("unitId").asString(),
                        "newPrice", 2000))))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.productsUpdated").value(1))
                .andExpect(jsonPath("$.unitsUpdated").value(2));
        // units[1] is the box, the second unit product() sends.
        send(HttpMethod.GET, "/api/catalog/products/" + id, token, null)
                .andExpect(jsonPath("$.units[1].sellPrice").value(2000));
    }

    /** Past 200 conflicts, a product priced three ways still takes back its one "unchanged". */
    @Test
    void countsAProductInConflictOnceBeyondTheListedConflicts() throws Exception {
        String token = ownerToken();
        // Each CSV product has a single unit priced 1000 with its own barcode.
        StringBuilder csv = new StringBuilder("name_ar,unit1_name,unit1_price,unit1_barcode\n");
        List<Map<String, Object>> rows = new ArrayList<>();
        String batch = unique();
        for (int i = 0; i < 201; i++) {
            String barcode = ProductsApiTest.barcode();
            csv.append("Conflict ").append(batch).append(' ').append(i).append(",علبة,1000,").append(barcode).append('\n');
            // The 1000 row equals the current price and alone would be unchanged; the two others
            // disagree with it, so every barcode is in conflict.
            for (String price : List.of("1000", "1100", "1200")) {
                rows.add(Map.of("line", rows.size() + 2, "barcode", barcode, "price", price));
            }
        }
        mvc.perform(post("/api/catalog/products/import").header("Authorization", "Bearer " + token)
                        .contentType("text/csv").content(csv.toString().getBytes(StandardCharsets.UTF_8)))
                .andExpect(jsonPath("$.created").value(201));

        // Only 200 of the 201 conflicts are listed; no change and no unchanged row may come out of
        // any of them.
        send(HttpMethod.POST, "/api/catalog/price-updates/preview", token, Map.of("fromGuide", false, "rows", rows))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.conflicts.length()").value(200))
                .andExpect(jsonPath("$.unchanged").value(0))
                .andExpect(jsonPath("$.changes.length()").value(0));
    }
}

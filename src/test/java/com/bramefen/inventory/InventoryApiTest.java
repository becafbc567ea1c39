/*
 * Follows one product's stock from opening stock through a damage adjustment, a count, the lists
 * and the expired write-off. Values are checked at each step. A second test takes in an
 * IMEI-tracked phone and accepts only a valid serial. The product helper creates products with a
 * single base unit and a box of 20. The opening helper builds one opening-stock line, and a
 * JdbcClient moves the batch's expiry date into the past.
 */
package com.bramefen.inventory;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bramefen.sales.TradeTestBase;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.simple.JdbcClient;

import tools.jackson.databind.JsonNode;

/** Stock: opening stock, the lists, corrections, a count and the write-off of expired stock. */
class InventoryApiTest extends TradeTestBase {

    /**
     * Ten days ahead satisfies the required expiry date and still falls in the 30-day expiring
     * window checked below.
     */
    private final LocalDate inTenDays = LocalDate.now().plusDays(10);

    @Autowired
    JdbcClient jdbc;

    @Test
    void keepsTheStockOfAProductFromOpeningToWriteOff() throws Exception {
        String token = ownerToken();
        String ingredient = "Ingredient " + unique();
        String name = "مسكن " + unique();
        // The reorder level of 100 makes a stock of 30 count as low.
        JsonNode product = product(token, name, ingredient, "TABLET", 100);
        // This second product shares the active ingredient and has reorder level 0. Its
        // alternatives list should name the first product.
        JsonNode other = product(token, "بديل " + unique(), ingredient, "TABLET", 0);
        String id = product.get("id").asString();
        // Units come back in request order, so index 1 is the box of 20 base units.
        String box = product.get("units").get(1).get("id").asString();

        // Opening stock without an expiry date is refused with 422 and EXPIRY_DATE_REQUIRED.
        send(HttpMethod.POST, "/api/inventory/opening-stock", token, opening(id, box, 2, null))
                .andExpect(status().is(422))
                .andExpect(jsonPath("$.code").value("EXPIRY_DATE_REQUIRED"));
        // Two boxes at 1000 each record a value of 2000.
        send(HttpMethod.POST, "/api/inventory/opening-stock", token, opening(id, box, 2, inTenDays))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.kind").value("OPENING_STOCK"))
                .andExpect(jsonPath("$.valueDelta").value(2000));
        // The batch holds 2 × 20 = 40 base units at 1000 / 20 = 50 each.
        String batch = read(send(HttpMethod.GET, "/api/inventory/products/" + id + "/batches", token, null)
                .andExpect(jsonPath("$[0].remaining").value(40))
                .andExpect(jsonPath("$[0].unitCost").value(50))).get(0).get("batchId").asString();

        // A DAMAGED adjustment must lower stock, so +5 is refused with WRONG_DIRECTION.
        send(HttpMethod.POST, "/api/inventory/adjustments", token,
                Map.of("batchId", batch, "quantityDelta", 5, "reason", "DAMAGED"))
                .andExpect(status().is(422))
                .andExpect(jsonPath("$.code").value("WRONG_DIRECTION"));
        // Removing 5 units at 50 each changes the value by -250, leaving 35.
        send(HttpMethod.POST, "/api/inventory/adjustments", token,
                Map.of("batchId", batch, "quantityDelta", -5, "reason", "DAMAGED", "note", "dropped"))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.valueDelta").value(-250));
        // Counting 30 against the 35 on record changes one line.
        send(HttpMethod.POST, "/api/inventory/stock-counts", token,
                Map.of("lines", List.of(Map.of("batchId", batch, "countedQuantity", 30))))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.linesChanged").value(1));

        JsonNode movements = read(send(HttpMethod.GET, "/api/inventory/products/" + id + "/movements", token, null)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.closingBalance").value(30)));
        // The movements list in order: opening at 40, adjustment to 35, count to 30.
        assertThat(movements.get("movements").findValuesAsString("type"))
                .containsExactly("OPENING_BALANCE", "ADJUSTMENT", "STOCK_COUNT");
        assertThat(movements.get("movements").findValues("balanceAfter")).extracting(JsonNode::asInt)
                .containsExactly(40, 35, 30);
        // The 30 sellable units are below the reorder level of 100, so the stock is flagged low.
        send(HttpMethod.GET, "/api/inventory/products/" + id + "/stock", token, null)
                .andExpect(jsonPath("$.sellable").value(30))
                .andExpect(jsonPath("$.lowStock").value(true));
        // Searching by the product's name with lowStockOnly finds this product first.
        send(HttpMethod.GET, "/api/inventory/stock?lowStockOnly=true&q=" + name, token, null)
                .andExpect(jsonPath("$.content[0].productId").value(id));
        // The alternatives of the other product list this one, with its 30 sellable units.
        send(HttpMethod.GET, "/api/inventory/products/" + other.get("id").asString() + "/alternatives", token, null)
                .andExpect(jsonPath("$[0].productId").value(id))
                .andExpect(jsonPath("$[0].sellable").value(30));
        // The batch expires in ten days, so it is within the 30-day window with 30 remaining.
        send(HttpMethod.GET, "/api/inventory/expiring?days=30", token, null)
                .andExpect(jsonPath("$[?(@.batchId == '" + batch + "')].remaining").value(30));

        // Once the batch is past its date, the write-off takes all of it.
        jdbc.sql("UPDATE batch SET expiry_date = :day WHERE id = :id::uuid")
                .param("day", LocalDate.now().minusDays(1)).param("id", batch).update();
        // The write-off request has no body and covers every expired batch. So only a positive
        // line count is required, not an exact one.
        JsonNode writeOff = read(send(HttpMethod.POST, "/api/inventory/expired/write-off", token, null)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.kind").value("EXPIRED_WRITE_OFF")));
        assertThat(writeOff.get("linesChanged").asInt()).isPositive();
        // After the write-off, nothing of this product is on hand.
        send(HttpMethod.GET, "/api/inventory/products/" + id + "/stock", token, null)
                .andExpect(jsonPath("$.onHand").value(0));
    }

    @Test
    void takesAPhoneInByAValidImeiOnly() throws Exception {
        String token = ownerToken();
        // A serial-tracked device has one unit of factor 1, so each unit carries one serial
        // number.
        Map<String, Object> request = new HashMap<>(Map.of("nameAr", "هاتف " + unique(), "serialTracking", "IMEI",
                "dosageForm", "DEVICE",
                "units", List.of(Map.of("name", "قطعة", "factor", 1, "sellPrice", 900_000))));
        JsonNode phone = read(send(HttpMethod.POST, "/api/catalog/products", token, request)
                .andExpect(status().isCreated()));
        String id = phone.get("id").asString();
        String unit = phone.get("units").get(0).get("id").asString();
        String imei = imei();
        // Keeps the first 14 digits and replaces the 15th digit d with (d + 1) % 10, so 9 becomes
        // 0. The serial then differs from imei in that digit only.
        String wrong = imei.substring(0, 14) + (char) ('0' + (imei.charAt(14) - '0' + 1) % 10);

        Map<String, Object> line = new HashMap<>(Map.of("productId", id, "unitId", unit, "quantity", 1,
                "unitCost", 700_000, "serialNumber", wrong));
        // Opening stock with the altered serial is refused with 422 and SERIAL_NUMBER_INVALID.
        send(HttpMethod.POST, "/api/inventory/opening-stock", token, Map.of("lines", List.of(line)))
                .andExpect(status().is(422))
                .andExpect(jsonPath("$.code").value("SERIAL_NUMBER_INVALID"));
        // The valid IMEI with a dash after the eighth digit is accepted.
        line.put("serialNumber", imei.substring(0, 8) + "-" + imei.substring(8));
        send(HttpMethod.POST, "/api/inventory/opening-stock", token, Map.of("lines", List.of(line)))
                .andExpect(status().isCreated());
        // The stock search by plain digits finds the phone, and its stored serial is the IMEI
        // without the dash.
        send(HttpMethod.GET, "/api/inventory/stock?q=" + imei, token, null)
                .andExpect(jsonPath("$.content[0].serialNumbers[0]").value(imei));
    }

    /**
     * Creates a product with a base unit (factor 1, price 100) and a box of 20 base units (price
     * 1800).
     */
    private JsonNode product(String token, String name, String ingredient, String form, int reorderLevel)
            throws Exception {
        Map<String, Object> request = Map.of("nameAr", name, "activeIngredient", ingredient, "dosageForm", form,
                "reorderLevel", reorderLevel,
                "units", List.of(Map.of("name", "ظرف", "factor", 1, "sellPrice", 100),
                        Map.of("name", "علبة", "factor", 20, "sellPrice", 1800)));
        return read(send(HttpMethod.POST, "/api/catalog/products", token, request).andExpect(status().isCreated()));
    }

    /**
     * Builds one opening-stock line at cost 1000 per unit given. The expiry date is left out when
     * it is null, so the missing-date refusal can be tested.
     */
    private static Map<String, Object> opening(String product, String unit, int boxes, LocalDate expiry) {
        Map<String, Object> line = new HashMap<>(Map.of("productId", product, "unitId", unit, "quantity", boxes,
                "unitCost", 1000));
        if (expiry != null) {
            line.put("expiryDate", expiry.toString());
        }
        return Map.of("lines", List.of(line));
    }
}

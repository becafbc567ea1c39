package com.bramefen.sales;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bramefen.ApiTestBase;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.http.HttpMethod;

import tools.jackson.databind.JsonNode;

/** What the buying and selling tests need: products, a supplier, stock and an open drawer. */
public abstract class TradeTestBase extends ApiTestBase {

    /** Sends a request and answers its JSON body, expecting {@code expected} as the status. */
    protected JsonNode call(HttpMethod method, String path, String token, Object body, int expected)
            throws Exception {
        String text = send(method, path, token, body).andExpect(status().is(expected))
                .andReturn().getResponse().getContentAsString();
        // An empty body, as from a 204, answers null, so read fields only after a status that
        // carries a body.
        return text.isEmpty() ? null : json.readTree(text);
    }

    /** A product of one unit, "Box", at {@code price} SYP; {@code tracking} NONE, IMEI or SERIAL. */
    protected JsonNode product(String tracking, int price) throws Exception {
        Map<String, Object> unit = Map.of("name", "Box", "factor", 1, "sellPrice", price, "defaultForSale", true);
        return call(HttpMethod.POST, "/api/catalog/products", ownerToken(), Map.of(
                "nameAr", "صنف " + unique(), "units", List.of(unit), "serialTracking", tracking), 201);
    }

    protected String supplier() throws Exception {
        return call(HttpMethod.POST, "/api/suppliers", ownerToken(),
                Map.of("name", "Supplier " + unique()), 201).get("id").asString();
    }

    /** A purchase invoice of one line per product, each {@code quantity} boxes at 600, with batch and expiry. */
    protected Map<String, Object> invoice(String supplierId, String number, int quantity, JsonNode... products) {
        List<Map<String, Object>> lines = new ArrayList<>();
        for (JsonNode product : products) {
            // Each line is a mutable copy, because Map.of is immutable and a test may want to
            // change or add keys.
            lines.add(new HashMap<>(Map.of("productId", product.get("id").asString(),
                    "unitId", unitOf(product), "quantity", quantity, "unitPrice", 600,
                    "batchNumber", "B-" + unique(), "expiryDate", LocalDate.now().plusYears(2).toString())));
        }
        Map<String, Object> invoice = new HashMap<>(Map.of("supplierId", supplierId, "lines", lines));
        // A null number leaves supplierInvoiceNumber out of the body altogether.
        if (number != null) {
            invoice.put("supplierInvoiceNumber", number);
        }
        return invoice;
    }

    /** Receives {@code quantity} boxes of each product on a posted invoice. */
    protected JsonNode stock(int quantity, JsonNode... products) throws Exception {
        // openDrawer does nothing if the owner's drawer is already open, so this can be called
        // repeatedly.
        openDrawer(ownerToken());
        return call(HttpMethod.POST, "/api/purchases?post=true", ownerToken(),
                invoice(supplier(), null, quantity, products), 201);
    }

    /** Changes some of the shop's settings as the owner, and answers all of them as they were before. */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> changeSettings(Map<String, Object> changes) throws Exception {
        Map<String, Object> before = json.convertValue(call(HttpMethod.GET, "/api/settings", ownerToken(), null,
                200), Map.class);
        // Working on a copy keeps before as it was, so it can be handed back to restore the
        // settings. Keys in changes replace those of the same name.
        Map<String, Object> after = new HashMap<>(before);
        after.putAll(changes);
        call(HttpMethod.PUT, "/api/settings", ownerToken(), after, 200);
        return before;
    }

    /** Opens the user's drawer with plenty of cash, unless it is open. */
    protected void openDrawer(String token) throws Exception {
        // A 204 means no open shift. Any other status leaves the drawer as it is.
        if (send(HttpMethod.GET, "/api/shifts/current", token, null).andReturn().getResponse().getStatus() == 204) {
            call(HttpMethod.POST, "/api/shifts/open", token, Map.of("openingCash", List.of(
                    Map.of("currency", "SYP", "amount", 10_000_000))), 201);
        }
    }

    /**
     * The first unit's id. Products made by product() have exactly one unit.
     */
    protected static String unitOf(JsonNode product) {
        return product.get("units").get(0).get("id").asString();
    }

    /** A fresh valid IMEI: fourteen random digits and the Luhn check digit. */
    protected static String imei() {
        // The prefix "35" plus twelve random digits make the fourteen body digits.
        StringBuilder digits = new StringBuilder("35");
        while (digits.length() < 14) {
            digits.append(ThreadLocalRandom.current().nextInt(10));
        }
        int sum = 0;
        // Luhn counts from the rightmost body digit and doubles every other one starting there
        // (even i), because the check digit will sit to its right. A doubled value above 9 loses
        // 9, so 7 gives 14 and then 5.
        for (int i = 0; i < 14; i++) {
            int digit = digits.charAt(13 - i) - '0';
            if (i % 2 == 0) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        // The check digit lifts the sum to a multiple of ten. A sum of 47 gives 3. A sum of 50
        // gives 0 because of the outer % 10.
        return digits.append((10 - sum % 10) % 10).toString();
    }
}

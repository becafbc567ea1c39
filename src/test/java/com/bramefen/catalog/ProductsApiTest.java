/*
 * Exercises the product endpoints with requests built by the static helpers, which are also used
 * by the other catalog tests. One long test follows a single product through creation and the rest
 * of its life. It covers an idempotent repeat, its photo, a price change checked in CatalogApi's
 * price history, search, a shared barcode, deactivation, deletion of a twin, and a refused delete
 * once stock exists. Two short tests cover percent repricing and an invalid warranty.
 */
package com.bramefen.catalog;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bramefen.ApiTestBase;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import tools.jackson.databind.JsonNode;

/** Products: their units, barcodes, photo, search, deletion and repricing. */
class ProductsApiTest extends ApiTestBase {

    private static final String PRODUCTS = "/api/catalog/products";

    /**
     * Used directly to read a unit's price history.
     */
    @Autowired
    CatalogApi catalog;

    @Test
    void createsUpdatesFindsAndDeletesAProduct() throws Exception {
        String token = ownerToken();
        String name = "بنادول " + unique();
        String barcode = barcode();
        // Five digits from 10000 to 99998, since nextInt excludes its upper bound.
        String itemCode = String.valueOf(ThreadLocalRandom.current().nextInt(10_000, 99_999));
        // A tiny data URL; the photo endpoint is expected to return this exact string with the
        // version given on create.
        String photo = "data:image/png;base64," + Base64.getEncoder().encodeToString(
                new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        Map<String, Object> request = product(name, barcode, 1800);
        request.put("itemCode", itemCode);
        request.put("photo", photo);

        String requestId = UUID.randomUUID().toString();
        // A second POST with the same requestId is expected to answer 201 with the first product's
        // id, not make another product.
        JsonNode created = read(send(HttpMethod.POST, PRODUCTS + "?requestId=" + requestId, token, request)
                .andExpect(status().isCreated()));
        String id = created.get("id").asString();
        assertThat(created.get("units")).hasSize(2);
        send(HttpMethod.POST, PRODUCTS + "?requestId=" + requestId, token, request)
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.id").value(id));
        send(HttpMethod.GET, PRODUCTS + "/" + id + "/photo", token, null)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.image").value(photo))
                .andExpect(jsonPath("$.version").value(created.get("photoVersion").asString()));

        // A changed price is kept in the unit's price history.
        request.remove("photo");
        request.put("units", units(barcode, 2000));
        // The photo is left out here, and photoVersion is expected to stay as it was on create.
        send(HttpMethod.PUT, PRODUCTS + "/" + id, token, request)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.units[1].sellPrice").value(2000))
                .andExpect(jsonPath("$.photoVersion").value(created.get("photoVersion").asString()));
        // units[1] is the box, since units() lists the factor-1 unit first.
        UUID box = UUID.fromString(created.get("units").get(1).get("id").asString());
        // Reading from the epoch returns the box's whole history; containsExactly expects 1800
        // then 2000 in that order.
        List<CatalogApi.UnitPrice> prices = catalog.pricesSince(box, Instant.EPOCH);
        // compareTo ignores scale, so 1800 and 1800.00 count as equal.
        assertThat(prices).extracting(CatalogApi.UnitPrice::sellPrice)
                .usingElementComparator(BigDecimal::compareTo)
                .containsExactly(new BigDecimal("1800"), new BigDecimal("2000"));
        assertThat(prices).extracting(CatalogApi.UnitPrice::currency).containsOnly("SYP");

        // Found by name, barcode and item code in turn; filtered on the id since other products
        // may match the same query.
        for (String q : List.of(name, barcode, itemCode)) {
            send(HttpMethod.GET, PRODUCTS + "?q=" + q, token, null)
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.content[?(@.id == '" + id + "')]").exists());
        }

        // A second product may carry the same barcode only when asked to.
        Map<String, Object> twin = product("بنادول اكسترا " + unique(), barcode, 2500);
        send(HttpMethod.POST, PRODUCTS, token, twin)
                .andExpect(status().isConflict())
                .andExpect(jsonPath("$.code").value("BARCODE_TAKEN"));
        // With allowSharedBarcodes the second product keeps the taken barcode, and the barcode
        // lookup then returns both.
        twin.put("allowSharedBarcodes", true);
        String twinId = read(send(HttpMethod.POST, PRODUCTS, token, twin).andExpect(status().isCreated()))
                .get("id").asString();
        send(HttpMethod.GET, PRODUCTS + "/barcode/" + barcode, token, null)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(2));

        send(HttpMethod.POST, PRODUCTS + "/" + id + "/deactivate", token, null)
                .andExpect(status().isOk()).andExpect(jsonPath("$.active").value(false));
        // Once the first product is deactivated, the lookup's first hit is expected to be the
        // twin.
        send(HttpMethod.GET, PRODUCTS + "/barcode/" + barcode, token, null)
                .andExpect(jsonPath("$[0].product.id").value(twinId));
        send(HttpMethod.POST, PRODUCTS + "/" + id + "/activate", token, null)
                .andExpect(status().isOk()).andExpect(jsonPath("$.active").value(true));

        // The twin has no stock, so it is deletable; after the 204 delete, reading it gives 404.
        send(HttpMethod.GET, PRODUCTS + "/" + twinId + "/deletable", token, null)
                .andExpect(jsonPath("$.deletable").value(true));
        send(HttpMethod.DELETE, PRODUCTS + "/" + twinId, token, null).andExpect(status().isNoContent());
        send(HttpMethod.GET, PRODUCTS + "/" + twinId, token, null).andExpect(status().isNotFound());

        // Once stock names it, it can only be deactivated.
        send(HttpMethod.POST, "/api/inventory/opening-stock", token, Map.of("lines", List.of(Map.of(
                "productId", id, "unitId", box.toString(), "quantity", 2, "unitCost", 1000,
                "expiryDate", LocalDate.now().plusYears(1).toString()))))
                .andExpect(status().isCreated());
        // Stock now names the product, so it is not deletable and DELETE answers 409
        // PRODUCT_IN_USE.
        send(HttpMethod.GET, PRODUCTS + "/" + id + "/deletable", token, null)
                .andExpect(jsonPath("$.deletable").value(false));
        send(HttpMethod.DELETE, PRODUCTS + "/" + id, token, null)
                .andExpect(status().isConflict())
                .andExpect(jsonPath("$.code").value("PRODUCT_IN_USE"));
    }

    @Test
    void repricesTheProductsOfACategoryByAPercent() throws Exception {
        String token = ownerToken();
        String category = read(send(HttpMethod.POST, "/api/catalog/categories", token,
                Map.of("name", "Reprice " + unique())).andExpect(status().isCreated())).get("id").asString();
        Map<String, Object> request = product("فيتامين " + unique(), barcode(), 1800);
        request.put("categoryId", category);
        String id = read(send(HttpMethod.POST, PRODUCTS, token, request).andExpect(status().isCreated()))
                .get("id").asString();

        // 10 percent on every unit of the category: 100 becomes 110 and 1800 becomes 1980.
        send(HttpMethod.POST, PRODUCTS + "/reprice", token, Map.of("percent", 10, "categoryId", category))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.productsUpdated").value(1))
                .andExpect(jsonPath("$.unitsUpdated").value(2));
        send(HttpMethod.GET, PRODUCTS + "/" + id, token, null)
                .andExpect(jsonPath("$.units[0].sellPrice").value(110))
                .andExpect(jsonPath("$.units[1].sellPrice").value(1980));
    }

    @Test
    void refusesAWarrantyThatIsNoPeriod() throws Exception {
        Map<String, Object> request = product("هاتف " + unique(), null, 1800);
        // Free text instead of a period, expected to be refused with 422 INVALID_WARRANTY.
        request.put("warrantyPeriod", "a year");
        send(HttpMethod.POST, PRODUCTS, ownerToken(), request)
                .andExpect(status().is(422))
                .andExpect(jsonPath("$.code").value("INVALID_WARRANTY"));
    }

    /**
     * Returns a mutable HashMap so callers can add or remove fields before sending.
     */
    static Map<String, Object> product(String nameAr, String barcode, int boxPrice) {
        Map<String, Object> request = new HashMap<>();
        request.put("nameAr", nameAr);
        request.put("activeIngredient", "Paracetamol");
        request.put("strength", "500 mg");
        request.put("dosageForm", "TABLET");
        request.put("units", units(barcode, boxPrice));
        return request;
    }

    /**
     * Builds two units: a factor-1 unit at 100, then a factor-20 box at boxPrice that is the
     * default for sale. Only the box gets the barcode, and none when it is null. The returned list
     * is immutable, so callers replace it whole.
     */
    static List<Map<String, Object>> units(String barcode, int boxPrice) {
        Map<String, Object> box = new HashMap<>(Map.of("name", "علبة", "factor", 20, "sellPrice", boxPrice,
                "defaultForSale", true));
        if (barcode != null) {
            box.put("barcode", barcode);
        }
        return List.of(Map.of("name", "ظرف", "factor", 1, "sellPrice", 100), box);
    }

    static String barcode() {
        // "62" followed by a random 12-digit number, 14 digits in all.
        return "62" + ThreadLocalRandom.current().nextLong(100_000_000_000L, 999_999_999_999L);
    }
}

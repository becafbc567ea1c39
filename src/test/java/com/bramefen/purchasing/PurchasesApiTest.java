/*
 * Drives purchasing through the TradeTestBase helpers: drafts that move no stock, an invoice
 * posted with part paid in cash, a repeated supplier invoice number that needs receiveAgain, and a
 * correction allowed only while the batch is untouched. It also covers supplier returns tied to
 * the batch's supplier and used devices bought by serial number. Stock is checked after each step
 * through onHand.
 */
package com.bramefen.purchasing;

import static org.assertj.core.api.Assertions.assertThat;

import com.bramefen.sales.TradeTestBase;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import tools.jackson.databind.JsonNode;

/** Purchase invoices, returns to suppliers and used devices bought from customers. */
class PurchasesApiTest extends TradeTestBase {

    @Test
    void draftsArePostedCorrectedAndListed() throws Exception {
        String token = ownerToken();
        // A drawer is opened first because the posted invoice pays 2500 in cash.
        openDrawer(token);
        JsonNode product = product("NONE", 1000);
        String supplier = supplier();
        String number = "INV-" + unique();

        // A draft is changed and deleted; it moves no stock.
        JsonNode draft = call(HttpMethod.POST, "/api/purchases", token, invoice(supplier, null, 5, product), 201);
        assertThat(draft.get("status").asString()).isEqualTo("DRAFT");
        Map<String, Object> changed = invoice(supplier, null, 7, product);
        // 4200 for 7 boxes means the invoice helper prices each box at 600.
        assertThat(call(HttpMethod.PUT, "/api/purchases/" + draft.get("id").asString(), token, changed, 200)
                .get("total").decimalValue()).isEqualByComparingTo("4200");
        call(HttpMethod.DELETE, "/api/purchases/" + draft.get("id").asString(), token, null, 204);

        // Posted at once: 10 boxes in by batch and expiry, 2500 paid in cash, 3500 owed.
        Map<String, Object> request = invoice(supplier, number, 10, product);
        // invoice returns a mutable map, so the payment fields can be added to it.
        request.putAll(Map.of("paidAmount", 2500, "paymentMethod", "CASH"));
        // post=true creates and posts in one call, so the reply already carries a number and a
        // batch for its line.
        JsonNode posted = call(HttpMethod.POST, "/api/purchases?post=true", token, request, 201);
        assertThat(posted.get("number").asString()).isNotBlank();
        assertThat(posted.at("/lines/0/batchId").isNull()).isFalse();
        assertThat(onHand(product)).isEqualTo(10);
        // 10 boxes at 600 make 6000, and 6000 minus the 2500 paid leaves 3500 owed.
        assertThat(call(HttpMethod.GET, "/api/suppliers/" + supplier, token, null, 200)
                .get("balance").decimalValue()).isEqualByComparingTo("3500");

        // The same supplier invoice again is refused unless meant, and is found by its number.
        JsonNode again = call(HttpMethod.POST, "/api/purchases", token, invoice(supplier, "inv " + number.substring(4), 1,
                product), 201);
        // The second draft writes the number in lower case after a space, yet posting it is
        // refused with 409 as the same invoice already received.
        assertThat(call(HttpMethod.POST, "/api/purchases/" + again.get("id").asString() + "/post", token, null, 409)
                .get("code").asString()).isEqualTo("INVOICE_ALREADY_RECEIVED");
        // Only the posted invoice is found; the unposted draft does not count as received.
        assertThat(call(HttpMethod.GET, "/api/purchases/received?supplierId=" + supplier + "&supplierInvoiceNumber="
                + number, token, null, 200)).hasSize(1);
        // receiveAgain=true posts it anyway and adds 1 box: 10 + 1 = 11.
        call(HttpMethod.POST, "/api/purchases/" + again.get("id").asString() + "/post?receiveAgain=true", token, null,
                200);
        assertThat(onHand(product)).isEqualTo(11);

        // Corrected while its stock has not moved, refused once it has.
        String id = posted.get("id").asString();
        assertThat(call(HttpMethod.GET, "/api/purchases/" + id, token, null, 200).get("correctable").asBoolean())
                .isTrue();
        JsonNode corrected = call(HttpMethod.POST, "/api/purchases/" + id + "/correct", token,
                invoice(supplier, number, 8, product), 200);
        // The correction keeps the invoice's number.
        assertThat(corrected.get("number").asString()).isEqualTo(posted.get("number").asString());
        // Going from 10 to 8 boxes takes 2 off: 11 − 2 = 9.
        assertThat(onHand(product)).isEqualTo(9);
        // Returning 1 box from the corrected batch moves its stock, after which the next
        // correction is refused with 409.
        call(HttpMethod.POST, "/api/supplier-returns", token, Map.of("supplierId", supplier, "lines", List.of(Map.of(
                "batchId", corrected.at("/lines/0/batchId").asString(), "unitId", unitOf(product), "quantity", 1))), 201);
        assertThat(call(HttpMethod.POST, "/api/purchases/" + id + "/correct", token,
                invoice(supplier, number, 9, product), 409).get("code").asString()).isEqualTo("INVOICE_STOCK_MOVED");

        // Both invoices posted above appear in the POSTED list.
        assertThat(call(HttpMethod.GET, "/api/purchases?status=POSTED", token, null, 200).get("content").findValuesAsString("id"))
                .contains(id, again.get("id").asString());
    }

    @Test
    void partOfABatchGoesBackToItsSupplier() throws Exception {
        String token = ownerToken();
        JsonNode product = product("NONE", 1000);
        // stock posts an invoice of 10 boxes, and the batch of its first line is the one partly
        // returned below.
        JsonNode posted = stock(10, product);
        String batch = posted.at("/lines/0/batchId").asString();

        JsonNode returned = call(HttpMethod.POST, "/api/supplier-returns", token, Map.of(
                "supplierId", posted.get("supplierId").asString(), "reason", "Damaged boxes",
                "lines", List.of(Map.of("batchId", batch, "unitId", unitOf(product), "quantity", 4))), 201);
        // 4 boxes at 600 make 2400 in base money, and 10 − 4 leaves 6 on hand.
        assertThat(returned.get("totalBase").decimalValue()).isEqualByComparingTo("2400");
        assertThat(onHand(product)).isEqualTo(6);
        assertThat(call(HttpMethod.GET, "/api/supplier-returns/" + returned.get("id").asString(), token, null, 200)
                .at("/lines/0/baseQuantity").asLong()).isEqualTo(4);
        assertThat(call(HttpMethod.GET, "/api/supplier-returns", token, null, 200).get("content").findValuesAsString("id"))
                .contains(returned.get("id").asString());

        // A batch is returned only to the supplier it came from.
        assertThat(call(HttpMethod.POST, "/api/supplier-returns", token, Map.of("supplierId", supplier(),
                "lines", List.of(Map.of("batchId", batch, "unitId", unitOf(product), "quantity", 1))), 422)
                .get("code").asString()).isEqualTo("BATCH_NOT_FROM_SUPPLIER");
    }

    @Test
    void aUsedDeviceIsBoughtByItsImei() throws Exception {
        String token = ownerToken();
        // A drawer is opened because the used purchase is expected to be paid in CASH, though no
        // method is sent.
        openDrawer(token);
        JsonNode phone = product("IMEI", 900_000);
        String imei = imei();
        Map<String, Object> seller = Map.of("name", "Seller " + unique(), "idType", "NATIONAL_ID",
                "idNumber", "ID-" + unique());

        JsonNode bought = call(HttpMethod.POST, "/api/used-purchases", token, Map.of("productId",
                phone.get("id").asString(), "serialNumber", imei, "price", 400_000, "seller", seller), 201);
        assertThat(bought.get("paymentMethod").asString()).isEqualTo("CASH");
        assertThat(bought.get("sellerName").asString()).isEqualTo(seller.get("name"));
        // The bought device adds one unit to stock.
        assertThat(onHand(phone)).isEqualTo(1);
        assertThat(call(HttpMethod.GET, "/api/used-purchases?q=" + imei, token, null, 200).get("content"))
                .hasSize(1);
        assertThat(call(HttpMethod.GET, "/api/used-purchases/" + bought.get("id").asString(), token, null, 200)
                .get("serialNumber").asString()).isEqualTo(imei);

        // A product not numbered piece by piece can't be bought as a used device.
        assertThat(call(HttpMethod.POST, "/api/used-purchases", token, Map.of("productId",
                product("NONE", 1000).get("id").asString(), "serialNumber", imei(), "price", 1000, "seller", seller),
                422).get("code").asString()).isEqualTo("USED_PRODUCT_NOT_NUMBERED");
    }

    /**
     * Reads onHand with the owner's token and expects 200.
     */
    private long onHand(JsonNode product) throws Exception {
        return call(HttpMethod.GET, "/api/inventory/products/" + product.get("id").asString() + "/stock",
                ownerToken(), null, 200).get("onHand").asLong();
    }
}

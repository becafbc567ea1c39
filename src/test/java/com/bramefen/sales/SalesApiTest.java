/*
 * Drives the sales endpoints end to end, as the owner or as a fresh cashier, with JSON requests
 * built as maps, and checks totals, change, stock levels and error codes in the answers. Each test
 * makes and stocks its own products through the inherited helpers, so on-hand counts start from
 * the number that test stocked. An offline sale carries a random client request id, and resending
 * that same map is how the tests check that a sale is recorded only once, even when the two sends
 * run at the same time. The line and offline helpers return maps that callers can still change, to
 * add a serial number or a till price.
 */
package com.bramefen.sales;

import static org.assertj.core.api.Assertions.assertThat;

import com.bramefen.currency.CurrencyApi;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import tools.jackson.databind.JsonNode;

/** The till: sales, offline sales, discarded ones and returns. */
class SalesApiTest extends TradeTestBase {

    @Autowired
    CurrencyApi currency;

    @Test
    void aSaleInTwoCurrenciesGivesChangeAndIsFoundAgain() throws Exception {
        String token = ownerToken();
        // The USD rate is posted only when none is set yet. The test then reads whatever rate is
        // current instead of assuming 10,000.
        if (currency.toBaseIfRated(BigDecimal.ONE, "USD").isEmpty()) {
            call(HttpMethod.POST, "/api/currencies/USD/rates", token, Map.of("rate", 10_000), 201);
        }
        BigDecimal dollar = currency.currentRate("USD");
        JsonNode a = product("NONE", 1000);
        JsonNode b = product("NONE", 1500);
        stock(5, a, b);

        // Two boxes of a at 1000 and one of b at 1500 make 3500. The customer pays 1000 in cash
        // with no currency plus one dollar at the current rate. With a rate of 10,000 the change
        // is 1000 + 10,000 − 3500 = 7500, which is the rate minus 2500 asserted below.
        JsonNode sale = call(HttpMethod.POST, "/api/sales", token, Map.of(
                "lines", List.of(line(a, 2), line(b, 1)),
                "payments", List.of(Map.of("method", "CASH", "amount", 1000),
                        Map.of("method", "CASH", "currency", "USD", "amount", 1))), 201);
        assertThat(sale.get("total").decimalValue()).isEqualByComparingTo("3500");
        assertThat(sale.get("changeAmount").decimalValue()).isEqualByComparingTo(dollar.subtract(new BigDecimal(2500)));
        assertThat(sale.get("payments")).hasSize(2);
        // Both boxes of a come from one purchase batch, and with a unit factor of 1 the base
        // quantity equals the two boxes sold.
        assertThat(sale.at("/lines/0/batches/0/baseQuantity").asLong()).isEqualTo(2);

        String id = sale.get("id").asString();
        String number = sale.get("number").asString();
        assertThat(call(HttpMethod.GET, "/api/sales/" + id, token, null, 200).get("lines")).hasSize(2);
        // The number is sent in lower case, so the lookup must ignore case to find the sale.
        assertThat(call(HttpMethod.GET, "/api/sales/by-number/" + number.toLowerCase(), token, null, 200)
                .get("id").asString()).isEqualTo(id);
        // A large page size keeps the new sale on the first page, despite sales made by other
        // tests.
        assertThat(call(HttpMethod.GET, "/api/sales?size=500", token, null, 200).get("content")
                .findValuesAsString("id")).contains(id);
        // The receipt must repeat the sale's change amount and both of its lines, and must carry a
        // shop name.
        JsonNode receipt = call(HttpMethod.GET, "/api/sales/" + id + "/receipt", token, null, 200);
        assertThat(receipt.get("pharmacyName").asString()).isNotBlank();
        assertThat(receipt.get("lines")).hasSize(2);
        assertThat(receipt.get("changeAmount").decimalValue()).isEqualByComparingTo(sale.get("changeAmount").decimalValue());
    }

    @Test
    void aCustomerBuysOnAccountUpToTheirLimit() throws Exception {
        String token = ownerToken();
        JsonNode product = product("NONE", 3000);
        stock(3, product);
        String customer = call(HttpMethod.POST, "/api/customers", token,
                Map.of("name", "Customer " + unique(), "creditLimit", 5000), 201).get("id").asString();
        Map<String, Object> request = Map.of("customerId", customer, "lines", List.of(line(product, 1)));

        // No payment is given, so the whole 3000 goes on account. A second sale would raise the
        // balance to 6000, past the 5000 limit, and is refused. The balance staying at 3000 shows
        // that the refused sale left nothing behind.
        assertThat(call(HttpMethod.POST, "/api/sales", token, request, 201).get("onAccountAmount").decimalValue())
                .isEqualByComparingTo("3000");
        assertThat(call(HttpMethod.POST, "/api/sales", token, request, 422).get("code").asString())
                .isEqualTo("CREDIT_LIMIT_EXCEEDED");
        assertThat(call(HttpMethod.GET, "/api/customers/" + customer, token, null, 200).get("balance").decimalValue())
                .isEqualByComparingTo("3000");
    }

    @Test
    void aNumberedPhoneIsSoldByItsImei() throws Exception {
        String token = ownerToken();
        JsonNode phone = product("IMEI", 900_000);
        String imei = imei();
        // As stock() does, the drawer is opened before the purchase is posted, because this test
        // posts its own invoice to carry the serial number.
        openDrawer(token);
        Map<String, Object> invoice = invoice(supplier(), null, 1, phone);
        // The invoice's lines are mutable maps, so the first line can take the IMEI before it is
        // posted.
        @SuppressWarnings("unchecked")
        Map<String, Object> bought = ((List<Map<String, Object>>) invoice.get("lines")).get(0);
        bought.put("serialNumber", imei);
        call(HttpMethod.POST, "/api/purchases?post=true", token, invoice, 201);

        Map<String, Object> line = line(phone, 1);
        // A sale of an IMEI-tracked product without a serial is refused. The same mutable line map
        // is then given the IMEI and sent again.
        assertThat(call(HttpMethod.POST, "/api/sales", token, Map.of("lines", List.of(line),
                "payments", List.of(Map.of("method", "CARD", "amount", 900_000))), 422).get("code").asString())
                .isEqualTo("SERIAL_NUMBER_REQUIRED");
        line.put("serialNumber", imei);
        JsonNode sale = call(HttpMethod.POST, "/api/sales", token, Map.of("lines", List.of(line),
                "payments", List.of(Map.of("method", "CARD", "amount", 900_000))), 201);
        assertThat(sale.at("/lines/0/serialNumber").asString()).isEqualTo(imei);
        assertThat(call(HttpMethod.GET, "/api/sales/by-serial/" + imei, token, null, 200).get("id").asString())
                .isEqualTo(sale.get("id").asString());
    }

    @Test
    void aCashierSeesOnlyTheirOwnSales() throws Exception {
        JsonNode product = product("NONE", 1000);
        stock(5, product);
        String cashier = newUserToken("CASHIER");
        // A new cashier has no open shift, so one is opened before selling. The owner's drawer was
        // already opened by stock().
        openDrawer(cashier);
        Map<String, Object> request = Map.of("lines", List.of(line(product, 1)),
                "payments", List.of(Map.of("method", "CASH", "amount", 1000)));
        String own = call(HttpMethod.POST, "/api/sales", cashier, request, 201).get("id").asString();
        String owners = call(HttpMethod.POST, "/api/sales", ownerToken(), request, 201).get("id").asString();

        // containsExactly holds only because this cashier was created in this test and made one
        // sale. The owner's sale is left out of the list and is refused by id with 403.
        assertThat(call(HttpMethod.GET, "/api/sales?size=500", cashier, null, 200).get("content")
                .findValuesAsString("id")).containsExactly(own);
        assertThat(call(HttpMethod.GET, "/api/sales/" + owners, cashier, null, 403).get("code").asString())
                .isEqualTo("NOT_YOUR_SALE");
    }

    @Test
    void anOfflineSaleIsKeptAtTillPricesOnceAndCanBeDiscarded() throws Exception {
        String token = ownerToken();
        JsonNode product = product("NONE", 1000);
        stock(5, product);
        // The owner's shift, opened by stock(), supplies the shift id and cashier id that the
        // offline sale and its discard refer to.
        JsonNode shift = call(HttpMethod.GET, "/api/shifts/current", token, null, 200);

        // The till price of 1000 matches the product's price, so the sale is kept and flagged as
        // offline.
        Map<String, Object> request = offline(product, 1000, shift);
        JsonNode kept = call(HttpMethod.POST, "/api/sales", token, request, 201);
        assertThat(kept.get("keptOffline").asBoolean()).isTrue();
        // Resending the same map, with the same client request id, answers the first sale's id,
        // and stock falls only once, from 5 to 4.
        assertThat(call(HttpMethod.POST, "/api/sales", token, request, 201).get("id").asString())
                .isEqualTo(kept.get("id").asString());
        assertThat(call(HttpMethod.GET, "/api/inventory/products/" + product.get("id").asString() + "/stock",
                token, null, 200).get("onHand").asLong()).isEqualTo(4);

        // A price the shop never had is refused; the sale is then discarded, and can't come in after.
        Map<String, Object> refused = offline(product, 700, shift);
        assertThat(call(HttpMethod.POST, "/api/sales", token, refused, 409).get("code").asString())
                .isEqualTo("OFFLINE_PRICE_NOT_CONFIRMED");
        // The discard reuses the refused request's client request id. That is why the later resend
        // answers SALE_DISCARDED instead of the price refusal.
        JsonNode discarded = call(HttpMethod.POST, "/api/sales/offline-discards", token, Map.of(
                "clientRequestId", refused.get("clientRequestId"), "cashierId", shift.get("cashierId").asString(),
                "cashierUsername", OWNER, "soldAt", Instant.now().toString(), "currency", "SYP", "total", 700,
                "lines", List.of(Map.of("productId", product.get("id").asString(), "productName", "X",
                        "unitName", "Box", "quantity", 1, "lineTotal", 700)),
                "payments", List.of(Map.of("method", "CASH", "currency", "SYP", "amount", 700, "baseAmount", 700)),
                "refusalCode", "OFFLINE_PRICE_NOT_CONFIRMED", "reason", "Rung up again"), 201);
        assertThat(discarded.at("/payments/0/amount").decimalValue()).isEqualByComparingTo("700");
        assertThat(call(HttpMethod.POST, "/api/sales", token, refused, 409).get("code").asString())
                .isEqualTo("SALE_DISCARDED");
        assertThat(call(HttpMethod.GET, "/api/sales/offline-discards", token, null, 200).get("content")
                .findValuesAsString("id")).contains(discarded.get("id").asString());
    }

    @Test
    void oneRequestSentTwiceAtOnceIsRecordedOnce() throws Exception {
        String token = ownerToken();
        JsonNode product = product("NONE", 1000);
        stock(5, product);
        // Both threads share one offline request, and so one client request id.
        Map<String, Object> request = offline(product, 1000,
                call(HttpMethod.GET, "/api/shifts/current", token, null, 200));
        Callable<String> send = () -> call(HttpMethod.POST, "/api/sales", token, request, 201).get("id").asString();

        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            // invokeAll waits until both sends finish. Each send must get 201, and both must
            // answer the same sale id.
            List<Future<String>> sent = pool.invokeAll(List.of(send, send));
            assertThat(sent.get(0).get()).isEqualTo(sent.get(1).get());
        } finally {
            // The pool is shut down even if a send or an assertion fails.
            pool.shutdown();
        }
        // Stock falling from 5 to 4 shows that only one of the two concurrent sends deducted it.
        assertThat(call(HttpMethod.GET, "/api/inventory/products/" + product.get("id").asString() + "/stock",
                token, null, 200).get("onHand").asLong()).isEqualTo(4);
    }

    @Test
    void theOwnerSendsTheOfflineSaleOfACashierSwitchedOff() throws Exception {
        String token = ownerToken();
        JsonNode product = product("NONE", 1000);
        stock(5, product);
        String cashier = newUserToken("CASHIER");
        openDrawer(cashier);
        JsonNode shift = call(HttpMethod.GET, "/api/shifts/current", cashier, null, 200);
        String cashierId = shift.get("cashierId").asString();
        // The cashier is switched off after their shift is open. The owner then sends the sale on
        // that cashier's behalf, naming the cashier and the shift.
        call(HttpMethod.PUT, "/api/users/" + cashierId, token, Map.of("fullName", "Gone", "role", "CASHIER",
                "active", false), 200);

        JsonNode sale = call(HttpMethod.POST, "/api/sales/for-cashier", token, Map.of("cashierId", cashierId,
                "shiftId", shift.get("id").asString(), "soldAt", Instant.now().toString(),
                "sale", offline(product, 1000, shift)), 201);
        // The sale is recorded under the cashier, while the owner who sent it is recorded
        // separately.
        assertThat(sale.get("cashierId").asString()).isEqualTo(cashierId);
        assertThat(sale.get("sentByUsername").asString()).isEqualTo(OWNER);
    }

    @Test
    void partOfASaleIsReturnedForCashAndRestocked() throws Exception {
        String token = ownerToken();
        JsonNode product = product("NONE", 1000);
        stock(5, product);
        // Three boxes at 1000 are sold and paid exactly, which leaves two in stock.
        JsonNode sale = call(HttpMethod.POST, "/api/sales", token, Map.of("lines", List.of(line(product, 3)),
                "payments", List.of(Map.of("method", "CASH", "amount", 3000))), 201);
        Map<String, Object> request = Map.of("refundMethod", "CASH", "reason", "Not needed",
                "lines", List.of(Map.of("saleLineId", sale.at("/lines/0/id").asString(), "quantity", 2)));

        // Returning two of the three refunds 2 × 1000 = 2000 and restocks them, so on-hand goes 5
        // − 3 + 2 = 4.
        JsonNode returned = call(HttpMethod.POST, "/api/sales/" + sale.get("id").asString() + "/returns", token,
                request, 201);
        assertThat(returned.get("refundTotal").decimalValue()).isEqualByComparingTo("2000");
        assertThat(call(HttpMethod.GET, "/api/inventory/products/" + product.get("id").asString() + "/stock",
                token, null, 200).get("onHand").asLong()).isEqualTo(4);
        assertThat(call(HttpMethod.GET, "/api/sales/" + sale.get("id").asString() + "/returns", token, null, 200))
                .hasSize(1);
        assertThat(call(HttpMethod.GET, "/api/sales/returns?size=500", token, null, 200).get("content")
                .findValuesAsString("id")).contains(returned.get("id").asString());
        // Only one more piece is left to return.
        assertThat(call(HttpMethod.POST, "/api/sales/" + sale.get("id").asString() + "/returns", token, request, 422)
                .get("code").asString()).isEqualTo("RETURN_EXCEEDS_SOLD");
    }

    /**
     * A HashMap is returned instead of the immutable Map.of result, because callers add a serial
     * number or a till price to the line.
     */
    private static Map<String, Object> line(JsonNode product, int quantity) {
        return new HashMap<>(Map.of("productId", product.get("id").asString(), "unitId", unitOf(product),
                "quantity", quantity));
    }

    /** A one-box sale kept offline in {@code shift}, at the till's {@code price}, paid in cash. */
    private static Map<String, Object> offline(JsonNode product, int price, JsonNode shift) {
        Map<String, Object> line = line(product, 1);
        // sellPrice and priceCurrency state the price seen at the till, which the server compares
        // with the shop's prices.
        line.putAll(Map.of("sellPrice", price, "priceCurrency", "SYP"));
        // A fresh UUID on each call makes every built sale distinct, so a test repeats a request
        // by resending the same returned map. The rates list is empty and the cash payment equals
        // the price.
        return Map.of("clientRequestId", UUID.randomUUID().toString(), "lines", List.of(line),
                "payments", List.of(Map.of("method", "CASH", "amount", price)),
                "offline", Map.of("soldAt", Instant.now().toString(), "rates", List.of(),
                        "shiftId", shift.get("id").asString()));
    }
}

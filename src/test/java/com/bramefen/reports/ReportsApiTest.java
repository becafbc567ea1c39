/*
 * Checks each report by difference. Snapshots are taken before the test records opening stock, one
 * sale and one expense, and each figure is compared as after minus before, so data left by other
 * tests does not change the result. The products sit in a category unique to this run, so the
 * category row holds only them. A pharmacist reads the sales, commission and slow-mover reports,
 * while profit and loss stays with the owner.
 */
package com.bramefen.reports;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bramefen.ApiTestBase;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import tools.jackson.databind.JsonNode;

/** Each report on stock, a sale and an expense the test records itself. */
class ReportsApiTest extends ApiTestBase {

    @Test
    void reportsTheStockTheSaleAndTheExpense() throws Exception {
        String owner = ownerToken();
        String seller = newUserToken("PHARMACIST");
        String group = "Group " + unique();
        // A goods item at 1000, a service at 5000, and an item that is stocked but never sold.
        JsonNode goods = product(owner, false, 1000, group);
        JsonNode haircut = product(owner, true, 5000, group);
        JsonNode idle = product(owner, false, 700, group);
        // A team member earning 10% on services and nothing on goods.
        String member = read(send(HttpMethod.POST, "/api/team-members", owner, Map.of("name", "Barber " + unique(),
                "serviceCommissionPercent", 10, "goodsCommissionPercent", 0)).andExpect(status().isCreated()))
                .get("id").asString();

        JsonNode valuationBefore = report(owner, "/api/reports/stock-valuation");
        JsonNode plBefore = report(owner, "/api/reports/profit-and-loss");
        JsonNode dashboardBefore = report(owner, "/api/reports/dashboard");
        JsonNode byDayBefore = report(seller, "/api/reports/sales-by-day");
        send(HttpMethod.POST, "/api/inventory/opening-stock", owner, Map.of("lines", List.of(Map.of(
                "productId", id(goods), "unitId", unit(goods), "quantity", 10, "unitCost", 400), Map.of(
                "productId", id(idle), "unitId", unit(idle), "quantity", 3, "unitCost", 100))))
                .andExpect(status().isCreated());
        // Opening stock of 10 × 400 plus 3 × 100 adds 4300 at cost.
        JsonNode valuation = report(owner, "/api/reports/stock-valuation");
        // The stock at cost moves with account 1300.
        assertThat(delta(valuation, valuationBefore, "totalValue")).isEqualByComparingTo("4300");
        assertThat(delta(valuation, valuationBefore, "ledgerInventoryBalance")).isEqualByComparingTo("4300");

        // The seller's shift supplies the cashier id used to pick the seller's row in the sales
        // summary, and the sale below is taken in it.
        String sellerId = read(send(HttpMethod.POST, "/api/shifts/open", seller, null)
                .andExpect(status().isCreated())).get("cashierId").asString();
        // 2 goods at 1000 plus one haircut at 5000 come to 7000, and the 100,000 paid in cash is
        // more than that.
        send(HttpMethod.POST, "/api/sales", seller, Map.of(
                "lines", List.of(Map.of("productId", id(goods), "unitId", unit(goods), "quantity", 2),
                        Map.of("productId", id(haircut), "unitId", unit(haircut), "quantity", 1, "teamMemberId", member)),
                "payments", List.of(Map.of("method", "CASH", "amount", 100000))))
                .andExpect(status().isCreated());
        send(HttpMethod.POST, "/api/expenses", owner, Map.of("category", "RENT", "amount", 300, "method", "CARD"))
                .andExpect(status().isCreated());

        JsonNode summary = report(seller, "/api/reports/sales-summary");
        JsonNode cashier = row(summary.get("cashiers"), "cashierId", sellerId);
        assertThat(cashier.get("salesCount").asLong()).isEqualTo(1);
        assertThat(cashier.get("netSales").decimalValue()).isEqualByComparingTo("7000");
        // The summary's end day serves as today's key in the sales-by-day report.
        String today = summary.get("to").asString();
        JsonNode day = row(report(seller, "/api/reports/sales-by-day"), "day", today);
        // Subtracting the count read before keeps other tests' sales out, and countOn gives 0 when
        // there was no row for today.
        assertThat(day.get("salesCount").asLong() - countOn(byDayBefore, today)).isEqualTo(1);
        JsonNode sold = row(report(owner, "/api/reports/products?sortBy=QUANTITY&limit=1000"), "productId", id(goods));
        assertThat(sold.get("quantity").asLong()).isEqualTo(2);
        // Two goods at a cost of 400 each make 800.
        assertThat(sold.get("cost").decimalValue()).isEqualByComparingTo("800");
        JsonNode category = row(report(owner, "/api/reports/categories"), "name", group);
        assertThat(category.get("revenue").decimalValue()).isEqualByComparingTo("7000");
        assertThat(category.get("cost").decimalValue()).isEqualByComparingTo("800");
        JsonNode barber = row(report(seller, "/api/reports/commissions").get("members"), "memberId", member);
        assertThat(barber.get("serviceLines").asLong()).isEqualTo(1);
        // 10% of the 5000 haircut is 500, and the goods earn nothing.
        assertThat(barber.get("commission").decimalValue()).isEqualByComparingTo("500");
        JsonNode slow = report(seller, "/api/reports/slow-movers?days=30");
        // The idle product keeps its 3 units and is listed as slow, while the goods sold today are
        // not.
        assertThat(row(slow, "productId", id(idle)).get("onHand").asLong()).isEqualTo(3);
        assertThat(slow.findValuesAsString("productId")).doesNotContain(id(goods));
        JsonNode dashboard = report(owner, "/api/reports/dashboard");
        assertThat(dashboard.get("salesToday").asLong() - dashboardBefore.get("salesToday").asLong()).isEqualTo(1);
        assertThat(delta(dashboard, dashboardBefore, "revenueToday")).isEqualByComparingTo("7000");

        JsonNode pl = report(owner, "/api/reports/profit-and-loss");
        // The profit and loss figures grow by the same 800 cost, 300 rent and 7000 of sales
        // recorded above.
        assertThat(delta(pl, plBefore, "costOfGoodsSold")).isEqualByComparingTo("800");
        assertThat(delta(pl, plBefore, "totalExpenses")).isEqualByComparingTo("300");
        assertThat(delta(pl, plBefore, "sales")).isEqualByComparingTo("7000");
    }

    @Test
    void aPharmacistIsRefusedTheOwnersReports() throws Exception {
        send(HttpMethod.GET, "/api/reports/profit-and-loss", newUserToken("PHARMACIST"), null)
                .andExpect(status().isForbidden());
    }

    /**
     * Sends a GET with the given token, expects 200 and returns the parsed body.
     */
    private JsonNode report(String token, String path) throws Exception {
        return read(send(HttpMethod.GET, path, token, null).andExpect(status().isOk()));
    }

    /**
     * Creates a product with a single unit of factor 1 at the given sell price, flagged as a
     * service or not, in the named category.
     */
    private JsonNode product(String token, boolean service, int price, String category) throws Exception {
        return read(send(HttpMethod.POST, "/api/catalog/products", token, Map.of("nameAr", "Item " + unique(),
                "service", service, "categoryName", category, "units", List.of(Map.of("name", "Piece", "factor", 1, "sellPrice", price,
                        "defaultForSale", true)))).andExpect(status().isCreated()));
    }

    private static String id(JsonNode product) {
        return product.get("id").asString();
    }

    private static String unit(JsonNode product) {
        return product.get("units").get(0).get("id").asString();
    }

    /**
     * Returns the first row whose key holds the value, and fails the test with an AssertionError
     * naming both when no row does.
     */
    private static JsonNode row(JsonNode rows, String key, String value) {
        for (JsonNode row : rows) {
            if (value.equals(row.get(key).asString())) {
                return row;
            }
        }
        throw new AssertionError("No row with " + key + " " + value + " in " + rows);
    }

    /** The count of sales on {@code day} in a sales-by-day report; 0 without a row. */
    private static long countOn(JsonNode days, String day) {
        for (JsonNode row : days) {
            if (day.equals(row.get("day").asString())) {
                return row.get("salesCount").asLong();
            }
        }
        return 0;
    }

    /**
     * After minus before for a decimal field; for example, revenueToday grows by 7000.
     */
    private static BigDecimal delta(JsonNode after, JsonNode before, String field) {
        return after.get(field).decimalValue().subtract(before.get(field).decimalValue());
    }
}

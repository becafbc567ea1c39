/*
 * Imports one guide row as a dry run and then for real, and searches for it. It links the row to a
 * new product and checks that the guide price is offered for that product. It then clears the
 * whole guide. A second test polls the database until the bundled starting list, keyed by the hash
 * of its bytes, is recorded as taken in.
 */
package com.bramefen.catalog;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bramefen.ApiTestBase;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.simple.JdbcClient;

import tools.jackson.databind.JsonNode;

/** The drug guide: rows imported, searched, linked to a product and cleared; the starting list. */
class GuideApiTest extends ApiTestBase {

    @Autowired
    JdbcClient jdbc;

    @Test
    void importsSearchesLinksAndClearsTheGuide() throws Exception {
        String token = ownerToken();
        String name = "Guide " + unique();
        // Values go in as text, price included; the Arabic dosage form is expected back as SYRUP
        // once stored.
        Map<String, Object> row = Map.of("line", 2, "nameEn", name, "strength", "250 mg", "dosageForm", "شراب",
                "packSize", "1", "price", "3000");
        // A dry run reports one row added but stores nothing, which the search that follows
        // confirms with zero results.
        send(HttpMethod.POST, "/api/catalog/guide/import-rows", token,
                Map.of("dryRun", true, "source", "Test list", "rows", List.of(row)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.added").value(1));
        send(HttpMethod.GET, "/api/catalog/guide/items?q=" + name, token, null)
                .andExpect(jsonPath("$.content.length()").value(0));

        send(HttpMethod.POST, "/api/catalog/guide/import-rows", token,
                Map.of("dryRun", false, "source", "Test list", "rows", List.of(row)))
                .andExpect(jsonPath("$.added").value(1));
        // The stored entry's id is kept for the link call below.
        JsonNode item = read(send(HttpMethod.GET, "/api/catalog/guide/items?q=" + name, token, null)
                .andExpect(jsonPath("$.content.length()").value(1))
                .andExpect(jsonPath("$.content[0].dosageForm").value("SYRUP"))).get("content").get(0);
        send(HttpMethod.GET, "/api/catalog/guide/status", token, null)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.source").value("Test list"));

        String product = read(send(HttpMethod.POST, "/api/catalog/products", token,
                ProductsApiTest.product("دواء " + unique(), null, 1800))).get("id").asString();
        // The product and guide entry are joined by query parameter. From then on, the preview
        // with fromGuide true and no rows is expected to offer the guide price of 3000 for this
        // product.
        send(HttpMethod.POST, "/api/catalog/guide/items/" + item.get("id").asString() + "/link?productId=" + product,
                token, null)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.productId").value(product));
        // The linked entry's price is offered for the product.
        send(HttpMethod.POST, "/api/catalog/price-updates/preview", token, Map.of("fromGuide", true, "rows", List.of()))
                .andExpect(jsonPath("$.changes[?(@.productId == '" + product + "')].newPrice").value(3000.0));

        // Clears the whole guide, not only this test's entry, which is why the status then counts
        // zero items.
        send(HttpMethod.DELETE, "/api/catalog/guide", token, null)
                .andExpect(status().isOk());
        send(HttpMethod.GET, "/api/catalog/guide/status", token, null)
                .andExpect(jsonPath("$.items").value(0));
    }

    @Test
    void takesTheStartingListInOnceTheShopIsSetUp() throws Exception {
        // Called only for its side effect; the test name ties taking in the list to the shop being
        // set up.
        ownerToken();
        byte[] list = new ClassPathResource("guide/starting-list.tsv").getContentAsByteArray();
        // The version is the hex SHA-256 of the file's bytes, so the query only matches a row
        // recorded for exactly this content.
        String version = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(list));
        // Taken in right after the setup, or at the latest on the pass half a minute after start.
        long deadline = System.nanoTime() + Duration.ofSeconds(90).toNanos();
        // Polls every half second until the row appears or 90 seconds pass; on timeout added stays
        // null and the assertion fails.
        Integer added = null;
        while (added == null && System.nanoTime() < deadline) {
            added = jdbc.sql("SELECT added FROM starting_guide_list WHERE version = :version")
                    .param("version", version).query(Integer.class).optional().orElse(null);
            if (added == null) {
                Thread.sleep(500);
            }
        }
        // 9 is the count of entries this test expects to be added from the file.
        assertThat(added).isEqualTo(9);
    }
}

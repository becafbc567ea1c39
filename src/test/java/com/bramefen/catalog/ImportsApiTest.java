/*
 * Covers three ways of loading catalog data. Raw CSV bytes go in with a BOM and CRLF endings.
 * Parsed rows go in first as a dry run, then stored, then repeated. A column matching is saved
 * twice under one signature. Each check reads results back through the products search or the
 * mappings list.
 */
package com.bramefen.catalog;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bramefen.ApiTestBase;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** The CSV import, the import of matched spreadsheet rows, and saved column matchings. */
class ImportsApiTest extends ApiTestBase {

    @Test
    void importsACsvFileSavedByExcel() throws Exception {
        String token = ownerToken();
        String name = "سيتامول " + unique();
        String csv = "\uFEFFname_ar,strength,category,unit1_name,unit1_price,unit1_barcode\r\n"
                + name + ",500 mg,Imported " + unique() + ",علبة,1500," + ProductsApiTest.barcode() + "\r\n"
                + "ناقص,,,علبة,,\r\n";
        mvc.perform(post("/api/catalog/products/import").header("Authorization", "Bearer " + token)
                        .contentType("text/csv").content(csv.getBytes(StandardCharsets.UTF_8)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.created").value(1))
                .andExpect(jsonPath("$.skipped").value(1))
                .andExpect(jsonPath("$.errors[0].line").value(3));
        // The category named in the file is expected to be set on the new product.
        send(HttpMethod.GET, "/api/catalog/products?q=" + name, token, null)
                .andExpect(jsonPath("$.content[0].categoryId").isNotEmpty());
    }

    @Test
    void importsRowsAfterADryRun() throws Exception {
        String token = ownerToken();
        String name = "Rows " + unique();
        // The price "2,500" carries a thousands separator and is expected to be stored as 2500.
        Map<String, Object> row = new HashMap<>(Map.of("line", 2, "nameAr", name, "strength", "10 mg",
                "price", "2,500", "category", "Rows " + unique()));
        // "cheap" cannot be read as a number, so this row is expected to be rejected with
        // NOT_A_NUMBER.
        Map<String, Object> bad = Map.of("line", 3, "nameAr", "Bad " + unique(), "price", "cheap");
        // A HashMap so dryRun can be switched below; Map.of would throw on put.
        Map<String, Object> request = new HashMap<>(Map.of("dryRun", true, "rows", List.of(row, bad)));

        // The dry run counts the good row as created and the bad one as rejected, yet the search
        // right after finds nothing stored.
        send(HttpMethod.POST, "/api/catalog/products/import-rows", token, request)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.created").value(1))
                .andExpect(jsonPath("$.rejected").value(1))
                .andExpect(jsonPath("$.problems[0].code").value("NOT_A_NUMBER"));
        send(HttpMethod.GET, "/api/catalog/products?q=" + name, token, null)
                .andExpect(jsonPath("$.content.length()").value(0));

        request.put("dryRun", false);
        send(HttpMethod.POST, "/api/catalog/products/import-rows", token, request)
                .andExpect(jsonPath("$.created").value(1));
        send(HttpMethod.GET, "/api/catalog/products?q=" + name, token, null)
                .andExpect(jsonPath("$.content[0].units[0].sellPrice").value(2500));
        // The same rows again: the product now exists, so it counts as existing and nothing is
        // created.
        send(HttpMethod.POST, "/api/catalog/products/import-rows", token, request)
                .andExpect(jsonPath("$.created").value(0))
                .andExpect(jsonPath("$.existing").value(1));
    }

    @Test
    void savesAndReplacesAColumnMatching() throws Exception {
        String token = ownerToken();
        String signature = "sig-" + unique();
        // Two saves with the same target and signature; the second is expected to replace the
        // first mapping rather than add one.
        send(HttpMethod.PUT, "/api/catalog/import-mappings", token,
                Map.of("target", "PRICES", "signature", signature, "mapping", "{\"A\":\"nameAr\"}"))
                .andExpect(status().isOk());
        send(HttpMethod.PUT, "/api/catalog/import-mappings", token,
                Map.of("target", "PRICES", "signature", signature, "mapping", "{\"B\":\"nameAr\"}"))
                .andExpect(status().isOk());
        // Filtered on the signature because the list returns every saved PRICES mapping.
        send(HttpMethod.GET, "/api/catalog/import-mappings?target=PRICES", token, null)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.signature == '" + signature + "')].mapping").value("{\"B\":\"nameAr\"}"));
    }
}

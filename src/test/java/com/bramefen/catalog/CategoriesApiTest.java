/*
 * Each step reuses the id returned when the category is created. The list is filtered on that id,
 * and a product created with the category's name instead of its id must report that same id as its
 * categoryId.
 */
package com.bramefen.catalog;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bramefen.ApiTestBase;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** Categories created, listed, refused twice, and a product filed under one by its name. */
class CategoriesApiTest extends ApiTestBase {

    @Test
    void createsListsAndFilesAProductInACategory() throws Exception {
        String token = ownerToken();
        String name = "مكملات غذائية " + unique();
        String id = read(send(HttpMethod.POST, "/api/catalog/categories", token, Map.of("name", name))
                .andExpect(status().isCreated())).get("id").asString();
        // Surrounding spaces and upper case are still expected to clash, so names are compared
        // after trimming and without regard to case.
        send(HttpMethod.POST, "/api/catalog/categories", token, Map.of("name", "  " + name.toUpperCase() + " "))
                .andExpect(status().isConflict())
                .andExpect(jsonPath("$.code").value("CATEGORY_EXISTS"));
        // Filtered on the id because the list may also hold categories made elsewhere.
        send(HttpMethod.GET, "/api/catalog/categories", token, null)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.id == '" + id + "')].name").value(name));

        Map<String, Object> product = ProductsApiTest.product("أوميغا " + unique(), null, 1800);
        // Given by name, not id; the product's categoryId is expected to equal the id returned
        // above.
        product.put("categoryName", name);
        send(HttpMethod.POST, "/api/catalog/products", token, product)
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.categoryId").value(id));
    }
}

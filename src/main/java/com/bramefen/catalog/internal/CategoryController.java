/*
 * Exposes category listing and creation under /api/catalog/categories. Each handler passes its
 * input straight to CategoryService, which does the duplicate check, saving and auditing. Listing
 * carries no role check of its own. Creating needs the OWNER or PHARMACIST role and answers 201
 * with the saved category.
 */
package com.bramefen.catalog.internal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Categories", description = "The groups products are filed in: medicines, cosmetics, vegetables.")
@RestController
@RequestMapping("/api/catalog/categories")
public class CategoryController {

    /**
     * The only collaborator; all behaviour lives in the service.
     */
    private final CategoryService categories;

    public CategoryController(CategoryService categories) {
        this.categories = categories;
    }

    @Operation(operationId = "listCategories", summary = "Every category, by name")
    @GetMapping
    public List<ProductDtos.CategoryResponse> list() {
        return categories.list();
    }

    /**
     * The body is bean-validated before the service sees it. A name whose normalized key matches
     * an existing category makes the service throw a 409 conflict instead of saving.
     */
    @Operation(operationId = "createCategory",
            summary = "Add a category; a name already there, written any way, is refused with `409 CATEGORY_EXISTS`")
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public ProductDtos.CategoryResponse create(@Valid @RequestBody ProductDtos.CategoryRequest request) {
        return categories.create(request);
    }
}

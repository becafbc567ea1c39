package com.bramefen.catalog.internal;

import com.bramefen.audit.AuditTrail;
import com.bramefen.catalog.internal.ProductDtos.CategoryRequest;
import com.bramefen.catalog.internal.ProductDtos.CategoryResponse;
import com.bramefen.common.BusinessException;
import com.bramefen.common.TextNormalizer;

import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** The shop's product categories, each name once however it is written. */
@Service
@Transactional
public class CategoryService {

    private final CategoryRepository categories;
    private final AuditTrail audit;

    public CategoryService(CategoryRepository categories, AuditTrail audit) {
        this.categories = categories;
        this.audit = audit;
    }

    @Transactional(readOnly = true)
    public List<CategoryResponse> list() {
        return categories.findAllByOrderByNameAsc().stream().map(CategoryResponse::of).toList();
    }

    /** Adds a category; a name the shop already has, written any way, is refused. */
    public CategoryResponse create(CategoryRequest request) {
        String key = TextNormalizer.normalize(request.name());
        categories.findByNameKey(key).ifPresent(existing -> {
            throw BusinessException.conflict("CATEGORY_EXISTS",
                    "The category " + existing.getName() + " is there already");
        });
        Category category = categories.save(new Category(request.name()));
        audit.record("CATEGORY_CREATED", "Category", category.getId(), category.getName());
        return CategoryResponse.of(category);
    }

    /** The id of the category of that name, made when the shop has none. */
    UUID findOrCreate(String name) {
        return categories.findByNameKey(TextNormalizer.normalize(name))
                .orElseGet(() -> categories.save(new Category(name)))
                .getId();
    }

    @Transactional(readOnly = true)
    boolean exists(UUID id) {
        return categories.existsById(id);
    }
}

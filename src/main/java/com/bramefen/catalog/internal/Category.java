package com.bramefen.catalog.internal;

import com.bramefen.common.BaseEntity;
import com.bramefen.common.TextNormalizer;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A group of products (medicines, cosmetics, vegetables), found by its name written any
 * way: the key folds case, spacing and Arabic spelling variants.
 */
@Entity
@Table(name = "category")
public class Category extends BaseEntity {

    @Column(name = "name", nullable = false, length = 100)
    private String name;

    @Column(name = "name_key", nullable = false, unique = true, length = 100)
    private String nameKey;

    protected Category() {
    }

    Category(String name) {
        this.name = TextNormalizer.tidy(name);
        this.nameKey = TextNormalizer.normalize(name);
    }

    public String getName() {
        return name;
    }
}

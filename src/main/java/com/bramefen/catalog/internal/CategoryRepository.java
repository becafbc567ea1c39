/*
 * Spring Data repository for categories: lookups go by the folded name key, and the listing sorts
 * by the displayed name.
 */
package com.bramefen.catalog.internal;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CategoryRepository extends JpaRepository<Category, UUID> {

    Optional<Category> findByNameKey(String nameKey);

    List<Category> findAllByOrderByNameAsc();
}

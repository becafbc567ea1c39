package com.bramefen.catalog.internal;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ProductRepository extends JpaRepository<Product, UUID> {

  Page<Product> findByActiveTrue(Pageable pageable);

  List<Product> findByActiveTrue();

  /** The active products of one category. */
  List<Product> findByCategoryIdAndActiveTrue(UUID categoryId);

  /** Products whose search text matches the pattern, or with the item code, or with a unit of the barcode;
   * inactive ones too when asked. */
  @Query(value = """
      select p from Product p
       where (p.active = true or :includeInactive = true)
         and (p.searchText like :pattern or p.itemCode = :itemCode
              or p.id in (select u.product.id from ProductUnit u where u.barcode = :barcode))
      """,
      countQuery = """
      select count(p) from Product p
       where (p.active = true or :includeInactive = true)
         and (p.searchText like :pattern or p.itemCode = :itemCode
              or p.id in (select u.product.id from ProductUnit u where u.barcode = :barcode))
      """)
  Page<Product> search(@Param("pattern") String pattern, @Param("barcode") String barcode,
      @Param("itemCode") String itemCode, @Param("includeInactive") boolean includeInactive, Pageable pageable);

  /** A product by its item code. */
  Optional<Product> findByItemCode(String itemCode);

  /**
   * The other active products with the given active ingredient (compared in lower case), ordered by Arabic name.
   */
  @Query("""
      select p from Product p
       where p.active = true and p.id <> :productId
         and lower(p.activeIngredient) = :ingredient
       order by p.nameAr
      """)
  List<Product> findAlternatives(@Param("productId") UUID productId, @Param("ingredient") String ingredient);
}

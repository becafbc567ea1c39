/*
 * A Spring Data JPA repository for GuideItem entities keyed by UUID. Derived finders fetch entries
 * by match key, list code, barcode or product link. JPQL queries report link state, duplicate
 * barcodes, a version total and paged text search.
 */
package com.bramefen.catalog.internal;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface GuideItemRepository extends JpaRepository<GuideItem, UUID> {

    List<GuideItem> findByMatchKeyIn(Collection<String> matchKeys);

    List<GuideItem> findByListCodeIn(Collection<String> listCodes);

    Optional<GuideItem> findByProductId(UUID productId);

    /**
     * Returns every entry already linked to a product; the count method below gives just the size.
     */
    List<GuideItem> findByProductIdIsNotNull();

    long countByProductIdIsNotNull();

    /**
     * Coalesce turns the null sum of an empty table into 0, so unboxing to long does not fail.
     */
    @Query("select coalesce(sum(g.version), 0) from GuideItem g")
    long sumOfVersions();

    List<GuideItem> findByBarcodeIn(Collection<String> barcodes);

    /** Unlinked entries carrying a barcode — the linker's candidates. */
    List<GuideItem> findByProductIdIsNullAndBarcodeIsNotNull();

    /** The same, narrowed to a batch's barcodes. */
    List<GuideItem> findByProductIdIsNullAndBarcodeIn(Collection<String> barcodes);

    /** Among these products, the ones a guide entry points at already. */
    @Query("select g.productId from GuideItem g where g.productId in :productIds")
    List<UUID> findLinkedProductIdsIn(@Param("productIds") Collection<UUID> productIds);

    /** Of these barcodes, the ones more than one guide entry carries. */
    @Query("select g.barcode from GuideItem g where g.barcode in :barcodes group by g.barcode having count(g) > 1")
    List<String> findBarcodesOnSeveralEntries(@Param("barcodes") Collection<String> barcodes);

    /**
     * Returns the entry with the latest updatedAt, or an empty Optional when the table has no
     * rows.
     */
    Optional<GuideItem> findFirstByOrderByUpdatedAtDesc();

    /**
     * The pattern is used exactly as given, so callers must add any % wildcards themselves, while
     * the barcode must match exactly. The countQuery applies the same filter to compute the page
     * total.
     */
    @Query(value = """
            select g from GuideItem g
             where g.searchText like :pattern or g.barcode = :barcode
            """,
            countQuery = """
            select count(g) from GuideItem g
             where g.searchText like :pattern or g.barcode = :barcode
            """)
    Page<GuideItem> search(@Param("pattern") String pattern, @Param("barcode") String barcode, Pageable pageable);

}

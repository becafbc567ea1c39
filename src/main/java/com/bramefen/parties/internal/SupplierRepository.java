/*
 * Stores suppliers by UUID and pages them by a LIKE match on searchText, with a count query giving
 * the total.
 */
package com.bramefen.parties.internal;

import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SupplierRepository extends JpaRepository<Supplier, UUID> {
    /**
     * The pattern is bound as given, so the caller supplies any % wildcards; "%ab%" matches text
     * containing "ab".
     */
    @Query(value = "select s from Supplier s where s.searchText like :pattern",
            countQuery = "select count(s) from Supplier s where s.searchText like :pattern")
    Page<Supplier> search(@Param("pattern") String pattern, Pageable pageable);
}

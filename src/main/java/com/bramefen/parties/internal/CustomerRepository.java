/*
 * Spring Data repository for Customer entities, adding a paged text search, a list of active
 * customers and a row-locking load by id.
 */
package com.bramefen.parties.internal;

import jakarta.persistence.LockModeType;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface CustomerRepository extends JpaRepository<Customer, UUID> {

    /**
     * Matches the stored searchText against a LIKE pattern built by the caller. The separate count
     * query gives Spring the total it needs for page numbers.
     */
    @Query(
            value = "select c from Customer c where c.searchText like :pattern",
            countQuery = "select count(c) from Customer c where c.searchText like :pattern")
    Page<Customer> search(@Param("pattern") String pattern, Pageable pageable);

    List<Customer> findByActiveTrue();

    /** Row-locks the customer so two simultaneous sales cannot both squeeze under the credit limit. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select c from Customer c where c.id = :id")
    Optional<Customer> lockById(@Param("id") UUID id);
}

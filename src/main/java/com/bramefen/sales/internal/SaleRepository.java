/*
 * Spring Data queries for sales, looked up by number, by client request id, by time range
 * (optionally for one cashier), by customer, and by serial number.
 */
package com.bramefen.sales.internal;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SaleRepository extends JpaRepository<Sale, UUID> {

    Optional<Sale> findByNumber(String number);

    Optional<Sale> findByClientRequestId(UUID clientRequestId);

    /**
     * The range is half-open, with from inclusive and to exclusive. Back-to-back ranges such as
     * one day and then the next therefore never count a sale twice.
     */
    Page<Sale> findBySoldAtGreaterThanEqualAndSoldAtLessThan(Instant from, Instant to, Pageable pageable);

    /**
     * Uses the same half-open soldAt range, limited to the given cashier.
     */
    Page<Sale> findByCashierIdAndSoldAtGreaterThanEqualAndSoldAtLessThan(UUID cashierId, Instant from, Instant to, Pageable pageable);

    /** Customer card: the client's purchase history, newest first. */
    Page<Sale> findByCustomerIdOrderBySoldAtDesc(UUID customerId, Pageable pageable);

    /** Sales containing a line with any of the given serials, newest first. */
    @Query("select s from Sale s where exists "
            + "(select l from SaleLine l where l.sale = s and l.serialNumber in :serials) "
            + "order by s.soldAt desc, s.id desc")
    List<Sale> findBySerialNumber(@Param("serials") Collection<String> serials,
                                  Pageable pageable);
}

/*
 * Spring Data repository for purchase invoices. Derived finders page invoices by an inclusive
 * invoice-date range, optionally filtered by status, and list a supplier's invoices. Two JPQL
 * queries lock one invoice for update or find the invoice that received a given batch.
 */
package com.bramefen.purchasing.internal;

import jakarta.persistence.LockModeType;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PurchaseInvoiceRepository extends JpaRepository<PurchaseInvoice, UUID> {

    /**
     * Between is inclusive at both ends, so passing the same date as from and to returns that
     * day's invoices.
     */
    Page<PurchaseInvoice> findByInvoiceDateBetween(LocalDate from, LocalDate to, Pageable pageable);

    Page<PurchaseInvoice> findByStatusAndInvoiceDateBetween(PurchaseInvoice.Status status, LocalDate from,
                                                            LocalDate to, Pageable pageable);

    /**
     * Keeps only invoices with the given status that have a supplier invoice number set, ordered
     * with the oldest postedAt first.
     */
    List<PurchaseInvoice> findBySupplierIdAndStatusAndSupplierInvoiceNumberNotNullOrderByPostedAt(
            UUID supplierId, PurchaseInvoice.Status status);

    /** Reads the invoice with a write lock. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select i from PurchaseInvoice i where i.id = :id")
    Optional<PurchaseInvoice> lockById(@Param("id") UUID id);

    /** The purchase invoice that received the given batch (batch → invoice). */
    @Query("select i from PurchaseInvoice i join i.lines l where l.batchId = :batchId")
    Optional<PurchaseInvoice> findByReceivedBatch(@Param("batchId") UUID batchId);
}

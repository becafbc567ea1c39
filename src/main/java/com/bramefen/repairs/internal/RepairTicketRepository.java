package com.bramefen.repairs.internal;

import jakarta.persistence.LockModeType;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface RepairTicketRepository extends JpaRepository<RepairTicket, UUID> {

    /** The row is locked before it is judged, so two changes to one ticket run one after the other. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select t from RepairTicket t where t.id = :id")
    Optional<RepairTicket> lockById(@Param("id") UUID id);

    /**
     * Tickets in the given states, newest first. When a number is given, only those whose ticket
     * number, serial or customer's phone equals what was typed, or whose customer and device match
     * the pattern.
     */
    @Query("""
            select t from RepairTicket t
             where t.status in :statuses
               and (:number is null or t.number = :number or t.serialNumber = :serial or t.customerPhone = :digits
                    or t.searchText like :pattern)
             order by t.receivedAt desc, t.id desc
            """)
    Page<RepairTicket> search(@Param("statuses") Collection<RepairTicket.Status> statuses,
                              @Param("number") String number, @Param("serial") String serial,
                              @Param("digits") String digits, @Param("pattern") String pattern,
                              Pageable pageable);
}

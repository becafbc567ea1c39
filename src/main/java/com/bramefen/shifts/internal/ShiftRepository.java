package com.bramefen.shifts.internal;

import jakarta.persistence.LockModeType;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ShiftRepository extends JpaRepository<Shift, UUID> {

    Optional<Shift> findByCashierIdAndStatus(UUID cashierId, Shift.Status status);

    /** The shift this cashier closed last — the drawer they left. */
    Optional<Shift> findFirstByCashierIdAndStatusOrderByClosedAtDesc(UUID cashierId, Shift.Status status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select s from Shift s where s.id = :id")
    Optional<Shift> lockById(@Param("id") UUID id);

    Page<Shift> findByOpenedAtGreaterThanEqualAndOpenedAtLessThan(Instant from, Instant to, Pageable pageable);

    long countByStatus(Shift.Status status);

    /**
     * A cashier's shifts that were open at an instant, newest first.
     * Used to book offline sales to the shift they were rung on.
     */
    @Query("""
            select s.id from Shift s
             where s.cashierId = :cashierId and s.openedAt <= :at and (s.closedAt is null or s.closedAt > :at)
             order by s.openedAt desc
            """)
    List<UUID> findOpenAt(@Param("cashierId") UUID cashierId, @Param("at") Instant at, Pageable pageable);
}

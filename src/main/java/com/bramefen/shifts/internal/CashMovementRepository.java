/*
 * Spring Data JPA repository for cash movements that can sum the amounts per currency, either for
 * one shift or for one reference across shifts, and return the results as interface projections.
 */
package com.bramefen.shifts.internal;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface CashMovementRepository extends JpaRepository<CashMovement, UUID> {

    /**
     * Spring Data fills this projection by matching its getter names to the query aliases currency
     * and amount, so those aliases and getters must change together.
     */
    interface CurrencyAmount {
        String getCurrency();

        BigDecimal getAmount();
    }

    /**
     * Row type for totalsOf, which adds the shift because a single reference can move cash in more
     * than one shift.
     */
    interface ShiftCurrencyAmount {
        UUID getShiftId();

        String getCurrency();

        BigDecimal getAmount();
    }

    /** The shift's movement totals per currency. */
    @Query(
            """
            select m.currency as currency, sum(m.amount) as amount
              from CashMovement m
             where m.shiftId = :shiftId
             group by m.currency
            """)
    List<CurrencyAmount> totalsByCurrency(@Param("shiftId") UUID shiftId);

    /**
     * Derived query that returns one shift's movements with the earliest occurredAt first.
     */
    List<CashMovement> findByShiftIdOrderByOccurredAtAsc(UUID shiftId);

    /** What a reference moved, per shift and currency, in the order the
     *  drawer saw it. */
    @Query(
            """
            select m.shiftId as shiftId, m.currency as currency, sum(m.amount) as amount
              from CashMovement m
             where m.referenceType = :referenceType and m.referenceId = :referenceId
             group by m.shiftId, m.currency
             order by min(m.occurredAt)
            """)
    List<ShiftCurrencyAmount> totalsOf(
            @Param("referenceType") String referenceType, @Param("referenceId") UUID referenceId);
}

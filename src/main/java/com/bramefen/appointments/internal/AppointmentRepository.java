package com.bramefen.appointments.internal;

import jakarta.persistence.LockModeType;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface AppointmentRepository extends JpaRepository<Appointment, UUID> {

    // Reads the appointment with a write lock held for the rest of the transaction.
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select a from Appointment a where a.id = :id")
    Optional<Appointment> lockById(@Param("id") UUID id);

    // Appointments of any status starting in [from, to), by start.
    @Query(
            "select a from Appointment a where a.startsAt >= :from and a.startsAt < :to"
                    + " order by a.startsAt, a.id")
    List<Appointment> starting(@Param("from") Instant from, @Param("to") Instant to);

    /** Appointments whose search text matches the pattern, newest first. */
    @Query("select a from Appointment a where a.searchText like :pattern"
            + " order by a.startsAt desc, a.id desc")
    List<Appointment> search(@Param("pattern") String pattern, Pageable page);

    /**
     * The same barber's other appointments, in the given statuses, that overlap
     * [startsAt, endsAt); only starts after {@code earliest} are looked at, and {@code self} is left out.
     */
    @Query("""
            select a from Appointment a
             where a.teamMemberId = :member and a.status in :holding and a.id <> :self
               and a.startsAt > :earliest and a.startsAt < :endsAt and a.endsAt > :startsAt
             order by a.startsAt
            """)
    List<Appointment> overlapping(
            @Param("member") UUID member,
            @Param("holding") Collection<Appointment.Status> holding,
            @Param("earliest") Instant earliest,
            @Param("startsAt") Instant startsAt,
            @Param("endsAt") Instant endsAt,
            @Param("self") UUID self);
}

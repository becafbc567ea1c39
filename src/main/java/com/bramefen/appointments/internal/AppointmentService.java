package com.bramefen.appointments.internal;

import com.bramefen.appointments.AppointmentApi;
import com.bramefen.audit.AuditTrail;
import com.bramefen.catalog.CatalogApi;
import com.bramefen.catalog.ProductInfo;
import com.bramefen.common.BusinessException;
import com.bramefen.common.CurrentUserProvider;
import com.bramefen.common.DateRange;
import com.bramefen.common.NotFoundException;
import com.bramefen.common.TextNormalizer;
import com.bramefen.parties.PartiesApi;
import com.bramefen.team.TeamApi;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.data.domain.PageRequest;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Booking and keeping the diary of appointments, and marking them paid by the sales that pay
 * them.
 */
@Service
@Transactional
public class AppointmentService implements AppointmentApi {

    /** Statuses that hold the team member's chair. */
    private static final Set<Appointment.Status> HOLDING =
            Arrays.stream(Appointment.Status.values())
                    .filter(Appointment.Status::holdsTheChair)
                    .collect(Collectors.toCollection(
                            () -> EnumSet.noneOf(Appointment.Status.class)));

    /**
     * Caps search results only; a day's listing has no cap.
     */
    private static final int MAX_FOUND = 100;
    /** The longest text handed to the audit trail. */
    private static final int AUDIT_LENGTH = 1000;

    private final AppointmentRepository appointments;
    private final TeamApi team;
    private final CatalogApi catalog;
    private final PartiesApi parties;
    private final CurrentUserProvider currentUser;
    private final AuditTrail audit;
    private final Clock clock;
    private final JdbcClient jdbc;

    public AppointmentService(AppointmentRepository appointments, TeamApi team, CatalogApi catalog,
            PartiesApi parties, CurrentUserProvider currentUser, AuditTrail audit, Clock clock,
            JdbcClient jdbc) {
        this.appointments = appointments;
        this.team = team;
        this.catalog = catalog;
        this.parties = parties;
        this.currentUser = currentUser;
        this.audit = audit;
        this.clock = clock;
        this.jdbc = jdbc;
    }

    /** A request cleaned and placed in time. */
    private record Fields(String name, String phone, String email, String note,
                          Instant startsAt, Instant endsAt) {}

    // --- Booking ----------------------------------------------------------------------

    public AppointmentDtos.AppointmentResponse book(AppointmentDtos.AppointmentRequest r) {
        Fields f = fields(r);
        // Only the day is compared, in the shop's zone, so an hour that has already passed today
        // is still accepted.
        if (r.day().isBefore(LocalDate.now(clock))) {
            throw dayPast(r.day());
        }

        TeamApi.MemberInfo member = working(r.teamMemberId());
        List<Appointment.Booked> services = booked(r.serviceIds(), Map.of());
        // Who the customer is, in the shop's customer file.
        UUID customerId = parties.customerFor(r.customerId(), f.name(), f.phone(), f.email());

        Appointment a = new Appointment(member.id(), f.startsAt(), f.endsAt(), customerId,
                f.name(), f.phone(), f.email(), f.note(), services, currentUser.get().username());
        // The new appointment's own id is passed as self, so it never counts as overlapping
        // itself.
        List<Appointment> over = askFirst(member.id(), member.name(), f.startsAt(), f.endsAt(),
                a.getId(), r.confirmOverlap());
        // Saved only after askFirst, so the row is written while this member's lock is still held.
        // A second booking that is waiting on the lock then finds this one.
        appointments.save(a);
        audit.record("APPOINTMENT_BOOKED", "Appointment", a.getId(),
                limit(describe(a, member.name()) + bookedOver(over)));
        return AppointmentDtos.AppointmentResponse.of(a, clock.getZone(), member);
    }

    // --- Changing ---------------------------------------------------------------------

    public AppointmentDtos.AppointmentResponse update(UUID id, AppointmentDtos.AppointmentRequest r) {
        Appointment a = appointments.lockById(id)
                .orElseThrow(() -> new NotFoundException("Appointment", id));
        // Cancelled, not-come or paid appointments are refused here. Only their status is moved,
        // through move or paidBy.
        if (a.getStatus() != Appointment.Status.BOOKED) {
            throw BusinessException.conflict("APPOINTMENT_STATUS_INVALID",
                    a.getCustomerName() + "'s appointment is " + a.getStatus()
                            + ": only a booked one is changed");
        }

        Fields f = fields(r);
        boolean memberChanged = !r.teamMemberId().equals(a.getTeamMemberId());
        boolean startChanged = !f.startsAt().equals(a.getStartsAt());
        boolean slotChanged = memberChanged || startChanged || !f.endsAt().equals(a.getEndsAt());
        // The member already on the appointment is not checked again; only a newly chosen one
        // must be working.
        TeamApi.MemberInfo before = team.find(a.getTeamMemberId()).orElse(null);
        // The current member may have left the team, so this can be null; nameOf covers that.
        TeamApi.MemberInfo member = memberChanged ? working(r.teamMemberId()) : before;
        // A past appointment may be edited; moving it into the past is not allowed.
        if (startChanged && r.day().isBefore(LocalDate.now(clock))) {
            throw dayPast(r.day());
        }

        // The same services leave the row's own untouched; otherwise names already on the row
        // are kept and only new ones are looked up.
        List<UUID> ids = r.serviceIds() == null ? List.of() : r.serviceIds();
        // List.equals counts order and repeats, so the same services in another order count as
        // changed. Their names then come from the row without a catalogue lookup. A null list
        // means the row's own services are left as they are.
        List<Appointment.Booked> services =
                ids.equals(a.serviceIds()) ? null : booked(ids, a.bookedNames());
        // An unchanged member, start and end skip both the lock and the overlap check. A longer
        // duration alone still counts as a changed slot.
        List<Appointment> over = slotChanged
                ? askFirst(r.teamMemberId(), nameOf(member), f.startsAt(), f.endsAt(),
                a.getId(), r.confirmOverlap())
                : List.of();

        // Taken before change() alters the appointment, so the audit shows both the old and the
        // new state.
        String was = describe(a, nameOf(before));
        // The audit is written only when change reports that something differs; an unchanged
        // request leaves no entry.
        if (a.change(r.teamMemberId(), f.startsAt(), f.endsAt(), f.name(), f.phone(), f.email(),
                f.note(), services)) {
            audit.record("APPOINTMENT_CHANGED", "Appointment", a.getId(),
                    limit(was + " → " + describe(a, nameOf(member)) + bookedOver(over)));
        }
        return AppointmentDtos.AppointmentResponse.of(a, clock.getZone(), member);
    }

    // --- Status -----------------------------------------------------------------------

    public AppointmentDtos.AppointmentResponse move(UUID id,
                                                     AppointmentDtos.AppointmentStatusRequest r) {
        Appointment a = appointments.lockById(id)
                .orElseThrow(() -> new NotFoundException("Appointment", id));
        TeamApi.MemberInfo member = team.find(a.getTeamMemberId()).orElse(null);
        // Nothing is audited when moveTo reports no move. The event name is built from the
        // requested status.
        if (a.moveTo(r.status(), clock.instant(), currentUser.get().username())) {
            audit.record("APPOINTMENT_" + r.status(), "Appointment", a.getId(),
                    limit(describe(a, nameOf(member))));
        }
        return AppointmentDtos.AppointmentResponse.of(a, clock.getZone(), member);
    }

    // --- Reading ----------------------------------------------------------------------

    @Transactional(readOnly = true)
    public AppointmentDtos.AppointmentResponse get(UUID id) {
        Appointment a = appointments.findById(id)
                .orElseThrow(() -> new NotFoundException("Appointment", id));
        return AppointmentDtos.AppointmentResponse.of(a, clock.getZone(),
                team.find(a.getTeamMemberId()).orElse(null));
    }

    /**
     * A day's appointments; a search instead looks through the whole book, returning at most
     * {@link #MAX_FOUND}.
     */
    @Transactional(readOnly = true)
    public List<AppointmentDtos.AppointmentResponse> list(LocalDate day, String q) {
        String text = TextNormalizer.blankToNull(q);
        ZoneId zone = clock.getZone();
        List<Appointment> found;
        if (text != null) {
            String pattern = searchPattern(text);
            // A search with nothing to look for returns an empty list without querying.
            found = pattern == null
                    ? List.of()
                    : appointments.search(pattern, PageRequest.of(0, MAX_FOUND));
        } else {
            // The shop's local day, in instants.
            DateRange range = DateRange.of(day, day, LocalDate.now(clock));
            found = appointments.starting(range.startInclusive(zone), range.endExclusive(zone));
        }

        // Caches each member once per listing. An empty Optional is cached too, so a member
        // missing from the team is looked up only once.
        Map<UUID, Optional<TeamApi.MemberInfo>> members = new HashMap<>();
        return found.stream()
                .map(a -> AppointmentDtos.AppointmentResponse.of(a, zone,
                        members.computeIfAbsent(a.getTeamMemberId(), team::find).orElse(null)))
                .toList();
    }

    // --- The sale that pays ------------------------------------------------------------

    /**
     * Marks the appointment paid by a sale and records in the audit trail how the appointment
     * stood when it was paid.
     */
    @Override
    public void paidBy(UUID appointmentId, UUID saleId, String saleNumber, boolean keptOffline) {
        Optional<Appointment> found = appointments.lockById(appointmentId);
        // When the appointment is unknown and the sale was kept offline, this returns without
        // throwing, so the sale itself still goes through.
        if (found.isEmpty()) {
            // An unknown appointment is refused, unless the sale was kept offline: then the sale
            // is recorded without it and the audit trail says so.
            if (!keptOffline) {
                throw new BusinessException("APPOINTMENT_NOT_FOUND",
                        "Appointment " + appointmentId + " is not among the shop's appointments");
            }
            audit.record("APPOINTMENT_UNKNOWN", "Sale", saleId,
                    limit("Sale " + saleNumber + ", kept offline or sent for its cashier, named"
                            + " appointment " + appointmentId + ", which this server doesn't"
                            + " have: recorded without it"));
            return;
        }
        Appointment a = found.get();
        // Read before a.paidBy runs, so the PAID_BEFORE message names the earlier sale and not the
        // one arriving now.
        String firstSale = a.getSaleNumber();
        ZoneId zone = clock.getZone();
        String what = a.getCustomerName() + "'s appointment of "
                + AppointmentTimes.dayOf(a.getStartsAt(), zone) + " "
                + AppointmentTimes.clockOf(a.getStartsAt(), zone);

        switch (a.paidBy(saleId, saleNumber, clock.instant(), currentUser.get().username(),
                keptOffline)) {
            case PAID -> audit.record("APPOINTMENT_DONE", "Appointment", a.getId(),
                    limit(what + " paid by " + saleNumber));
            case PAID_ALTHOUGH_CANCELLED -> audit.record("APPOINTMENT_DONE", "Appointment",
                    a.getId(), limit(what + " paid by " + saleNumber
                            + ", which was cancelled: the customer came after all"));
            case PAID_ALTHOUGH_NOT_COME -> audit.record("APPOINTMENT_DONE", "Appointment",
                    a.getId(), limit(what + " paid by " + saleNumber
                            + ", which was marked not come: the customer came after all"));
            // Already paid by another sale: the owner is asked to check for a double charge.
            case PAID_BEFORE -> audit.record("APPOINTMENT_PAID_AGAIN", "Appointment", a.getId(),
                    limit("Sale " + saleNumber + ", kept offline or sent for its cashier, paid for "
                            + what + ", paid already by " + firstSale
                            + ": check whether the customer paid twice"));
            default -> {
                // Nothing is recorded for any other outcome.
            }
        }
    }

    // --- Turning the request into a diary entry ----------------------------------------

    private Fields fields(AppointmentDtos.AppointmentRequest r) {
        String name = TextNormalizer.tidy(r.customerName());
        if (name == null) {
            throw new BusinessException(400, "VALIDATION_FAILED",
                    "An appointment needs the customer's name");
        }
        // The end is the start plus the duration, for example 10:30 and 45 minutes ends at 11:15.
        Instant startsAt = AppointmentTimes.startOf(r.day(), r.startTime(), clock.getZone());
        return new Fields(name, phone(r.customerPhone()),
                TextNormalizer.blankToNull(r.customerEmail()),
                TextNormalizer.blankToNull(TextNormalizer.tidy(r.note())),
                startsAt, startsAt.plus(r.durationMinutes(), ChronoUnit.MINUTES));
    }

    /** Keeps only the digits and the plus; null when nothing is left. */
    static String phone(String raw) {
        // For example, "+31 (6) 12-34" becomes "+3161234". Text with no digit or plus, such as
        // "n/a", is left empty and becomes null.
        return raw == null
                ? null
                : TextNormalizer.blankToNull(TextNormalizer.normalizeDigits(raw)
                        .replaceAll("[^0-9+]", ""));
    }

    /**
     * What a search looks for: the digits when a phone number of at least three digits is typed,
     * otherwise the text, for a name; null when there is nothing to look for.
     */
    static String searchPattern(String text) {
        String tidied = TextNormalizer.tidy(text);
        if (tidied == null) {
            return null;
        }
        String typed = TextNormalizer.normalizeDigits(tidied);
        String digits = typed.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
        // For example, "0612 345" becomes digits "612345" and is searched as a phone number. "007"
        // keeps only "7" and "+44" only "44", so both fall back to a name search on the typed
        // text.
        if (typed.matches("[0-9+ ()./-]+") && digits.length() >= 3) {
            return TextNormalizer.containsPattern(digits);
        }
        // A pattern of wildcards alone looks for nothing.
        String name = TextNormalizer.containsPattern(tidied);
        return name.replace("%", "").isBlank() ? null : name;
    }

    // --- The member working ------------------------------------------------------------

    /** The member whose chair the appointment sits in; one switched off is refused. */
    private TeamApi.MemberInfo working(UUID id) {
        TeamApi.MemberInfo member = team.find(id)
                .orElseThrow(() -> new BusinessException("APPOINTMENT_MEMBER_NOT_FOUND",
                        "Team member " + id + " is not in the shop's team"));
        if (!member.active()) {
            throw new BusinessException("APPOINTMENT_MEMBER_INACTIVE",
                    member.name() + " is switched off in the team, so no appointment is booked"
                            + " with them");
        }
        return member;
    }

    // --- The services an appointment names ----------------------------------------------

    /**
     * The product ids an appointment names, each looked up in the catalogue: a missing one, goods
     * or one no longer sold is refused. A name already on the row is kept without a lookup. The
     * same id twice is listed twice.
     */
    private List<Appointment.Booked> booked(List<UUID> ids, Map<UUID, String> kept) {
        List<Appointment.Booked> services = new ArrayList<>();
        if (ids == null) {
            return services;
        }
        for (UUID id : ids) {
            // book passes an empty map, so every id it receives goes to the catalogue.
            String name = kept.get(id);
            services.add(name != null ? new Appointment.Booked(id, name) : service(id));
        }
        return services;
    }

    /**
     * The checks run in this order: not in the catalogue, goods rather than a service, no longer
     * sold.
     */
    private Appointment.Booked service(UUID id) {
        ProductInfo product;
        try {
            product = catalog.getProduct(id);
        } catch (NotFoundException e) {
            throw new BusinessException("APPOINTMENT_SERVICE_INVALID",
                    "Product " + id + " is not among the shop's products");
        }
        if (!product.service()) {
            throw new BusinessException("APPOINTMENT_SERVICE_INVALID",
                    product.displayName() + " is goods, not a service: an appointment names"
                            + " only services");
        }
        if (!product.active()) {
            throw new BusinessException("APPOINTMENT_SERVICE_INVALID",
                    product.displayName() + " is no longer sold");
        }
        return new Appointment.Booked(id, product.displayName());
    }

    // --- Two appointments in one chair -------------------------------------------------

    /**
     * The member's other chair-holding appointments that overlap the slot; any found refuse the
     * booking unless the overlap is confirmed. A transaction-scoped advisory lock per member
     * serializes these checks, so two bookings of one member cannot both miss each other.
     */
    private List<Appointment> askFirst(UUID memberId, String memberName, Instant startsAt,
                                        Instant endsAt, UUID self, Boolean confirm) {
        // The statement has no useful result. Mapping the row to 1 and calling single() only makes
        // it run. The lock is held until this transaction commits or rolls back, so it has to be
        // taken before the overlap query. Two members whose keys hash alike only wait on each
        // other; that costs time, not correctness.
        jdbc.sql("SELECT pg_advisory_xact_lock(hashtext(:key))")
                .param("key", "appointment:" + memberId)
                .query((rs, rowNum) -> 1)
                .single();
        // Appointments starting up to eight hours before this one are looked at.
        List<Appointment> over = appointments.overlapping(memberId, HOLDING,
                startsAt.minus(AppointmentDtos.MAX_MINUTES, ChronoUnit.MINUTES), startsAt, endsAt,
                self);
        // A null confirmOverlap counts as not confirmed.
        if (!over.isEmpty() && !Boolean.TRUE.equals(confirm)) {
            Appointment first = over.get(0);
            ZoneId zone = clock.getZone();
            throw BusinessException.conflict("APPOINTMENT_OVERLAP_UNCONFIRMED",
                    memberName + " has " + first.getCustomerName() + " at "
                            + AppointmentTimes.clockOf(first.getStartsAt(), zone) + "–"
                            + AppointmentTimes.clockOf(first.getEndsAt(), zone) + " then"
                            + (over.size() > 1 ? " and " + (over.size() - 1) + " more" : "")
                            + "; send confirmOverlap to book this one too");
        }
        return over;
    }

    // --- What an appointment is, for the audit -----------------------------------------

    private String describe(Appointment a, String memberName) {
        ZoneId zone = clock.getZone();
        String services = a.getItems().stream()
                .map(AppointmentItem::getProductName)
                .collect(Collectors.joining(", "));
        return a.getCustomerName()
                + (a.getCustomerPhone() == null ? "" : " (" + a.getCustomerPhone() + ")")
                + (a.getCustomerEmail() == null ? "" : " <" + a.getCustomerEmail() + ">")
                + " with " + memberName + ", "
                + AppointmentTimes.dayOf(a.getStartsAt(), zone) + " "
                + AppointmentTimes.clockOf(a.getStartsAt(), zone) + "–"
                + AppointmentTimes.clockOf(a.getEndsAt(), zone)
                + (services.isEmpty() ? "" : ": " + services)
                + (a.getNote() == null ? "" : "; note: " + a.getNote());
    }

    private String bookedOver(List<Appointment> over) {
        if (over.isEmpty()) {
            return "";
        }
        ZoneId zone = clock.getZone();
        return " (booked over "
                + over.stream()
                        .map(o -> o.getCustomerName() + " "
                                + AppointmentTimes.clockOf(o.getStartsAt(), zone))
                        .collect(Collectors.joining(", "))
                + ")";
    }

    /**
     * Used in audit text and messages, where a member missing from the team must not break the
     * sentence.
     */
    private static String nameOf(TeamApi.MemberInfo member) {
        return member == null ? "someone not in the team" : member.name();
    }

    private static BusinessException dayPast(LocalDate day) {
        return new BusinessException("APPOINTMENT_DAY_PAST",
                day + " has gone by: appointments are booked from the shop's today on");
    }

    /** Cuts the text to the audit trail's length, marking the cut with an ellipsis. */
    private static String limit(String text) {
        // For example, 1005 characters become the first 999 plus "…", exactly 1000.
        return text.length() <= AUDIT_LENGTH ? text : text.substring(0, AUDIT_LENGTH - 1) + "…";
    }
}

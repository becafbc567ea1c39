/*
 * Holds the JSON shapes of the appointment book. AppointmentRequest carries what a caller sends,
 * and its Jakarta constraints reject bad values before any service code runs.
 * AppointmentStatusRequest carries a status change. AppointmentResponse.of turns a stored
 * Appointment into what goes back, reading its instants against the shop's zone through
 * AppointmentTimes and flattening booked items into BookedServiceResponse pairs. The records share
 * no state, and the caller supplies the zone and the barber's info.
 */
package com.bramefen.appointments.internal;

import com.bramefen.team.TeamApi;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.UUID;

/** Wire shapes of the appointment book, with the few things a caller sends. */
public final class AppointmentDtos {

    /** Longest appointment the book accepts, in minutes. */
    public static final int MAX_MINUTES = 480;

    /**
     * A holder for nested records and one constant, so it is never instantiated.
     */
    private AppointmentDtos() {}

    /** What a caller sends to book or change an appointment. */
    public record AppointmentRequest(
            @Schema(description = "The barber: one of the team who works here") @NotNull UUID teamMemberId,
            @Schema(description = "The shop's day, by its own calendar") @NotNull LocalDate day,
            @Schema(description = "When it starts by the shop's clock, 24 hours, Latin digits", example = "17:30")
                    @NotNull @Pattern(regexp = "([01][0-9]|2[0-3]):[0-5][0-9]") String startTime,
            @Schema(description = "How long it takes, in minutes") @NotNull @Min(5) @Max(MAX_MINUTES)
                    Integer durationMinutes,
            @Schema(description = "The shop's customer picked for it when booking; without one the customer "
                    + "is found by phone or name, or added. Changes nothing on a change")
                    UUID customerId,
            @NotBlank @Size(max = 100) String customerName,
            @Schema(description = "Kept as Latin digits and a leading plus") @Size(max = 50) String customerPhone,
            @Schema(description = "For the reminder the server emails when the owner set that up, and the "
                    + "screens' Send by email; a change of it, or of the start, is reminded afresh")
                    @Email @Size(max = 254) String customerEmail,
            @Schema(description = "The services asked for, in order, one twice for two; none when decided in "
                    + "the chair") @Size(max = 10) List<@NotNull UUID> serviceIds,
            @Size(max = 200) String note,
            @Schema(description = "Book it although the barber has another appointment then (without it: 409 "
                    + "APPOINTMENT_OVERLAP_UNCONFIRMED); asked again only when the barber, start or length "
                    + "changes") Boolean confirmOverlap) {}

    public record AppointmentStatusRequest(@NotNull Appointment.Status status) {}

    /**
     * One entry per booked item, with the product name copied from the item rather than looked up
     * afresh.
     */
    public record BookedServiceResponse(UUID productId, String productName) {}

    /**
     * Gives each time twice: as shop-local day and clock strings for display, and as instants for
     * exact comparison.
     */
    public record AppointmentResponse(
            UUID id,
            @Schema(description = "The shop's day it starts on") LocalDate day,
            @Schema(description = "When it starts by the shop's clock, HH:mm") String startTime,
            @Schema(description = "When it ends by the shop's clock, HH:mm; after midnight for one that "
                    + "runs past it") String endTime,
            int durationMinutes,
            Instant startsAt,
            Instant endsAt,
            UUID teamMemberId,
            String teamMemberName,
            boolean teamMemberActive,
            @Schema(description = "The shop's customer it was booked for; empty on one booked before that "
                    + "was kept") UUID customerId,
            String customerName, String customerPhone, String customerEmail,
            List<BookedServiceResponse> services,
            String note,
            Appointment.Status status,
            String bookedByUsername,
            Instant bookedAt,
            @Schema(description = "When it was paid, cancelled or marked not come; empty while booked") Instant closedAt,
            String closedByUsername,
            @Schema(description = "The sale that paid for it; empty until then") UUID saleId,
            String saleNumber,
            @Schema(description = "When the server emailed the customer its reminder; empty until then") Instant reminderSentAt,
            @Schema(description = "Why the last try to email the reminder failed, while none went out") String reminderError) {

        /** Reads an appointment against the given zone, with its barber when known. */
        static AppointmentResponse of(Appointment a, ZoneId zone, TeamApi.MemberInfo member) {
            // durationMinutes is derived from the two instants rather than stored, and toMinutes
            // truncates any seconds. For example, a booking from 23:30 to 00:30 gives day as the
            // start's date, endTime "00:30" and 60 minutes. A null member yields a null name and
            // teamMemberActive false, so an unknown barber reads the same as an inactive one.
            // Services keep the order of getItems, and bookedAt is taken from the entity's
            // createdAt.
            return new AppointmentResponse(
                    a.getId(),
                    AppointmentTimes.dayOf(a.getStartsAt(), zone),
                    AppointmentTimes.clockOf(a.getStartsAt(), zone),
                    AppointmentTimes.clockOf(a.getEndsAt(), zone),
                    (int) Duration.between(a.getStartsAt(), a.getEndsAt()).toMinutes(),
                    a.getStartsAt(),
                    a.getEndsAt(),
                    a.getTeamMemberId(),
                    member == null ? null : member.name(),
                    member != null && member.active(),
                    a.getCustomerId(),
                    a.getCustomerName(),
                    a.getCustomerPhone(),
                    a.getCustomerEmail(),
                    a.getItems().stream()
                            .map(i -> new BookedServiceResponse(i.getProductId(), i.getProductName()))
                            .toList(),
                    a.getNote(),
                    a.getStatus(),
                    a.getBookedByUsername(),
                    a.getCreatedAt(),
                    a.getClosedAt(),
                    a.getClosedByUsername(),
                    a.getSaleId(),
                    a.getSaleNumber(),
                    a.getReminderSentAt(),
                    a.getReminderError());
        }
    }
}

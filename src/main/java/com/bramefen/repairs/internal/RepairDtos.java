/*
 * Holds the request and response shapes of the repairs API as records, with bean validation on
 * what comes in. RepairResponse.of flattens a ticket and its events into one response, so every
 * endpoint returns the same full ticket with its history.
 */
package com.bramefen.repairs.internal;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

public final class RepairDtos {

    private RepairDtos() {
    }

    /**
     * Name, phone, device and problem are required. Serial, accessories, estimate and promised
     * date may be left out, and the service trims or normalizes the text before storing it.
     */
    public record RepairRequest(
            @NotBlank @Size(max = 200) String customerName,
            @NotBlank @Size(max = 50) String customerPhone,
            @NotBlank @Size(max = 200) String device,
            @Size(max = 60) String serialNumber,
            @NotBlank @Size(max = 500) String problem,
            @Schema(description = "What it was left with: a charger, a case, a memory card")
            @Size(max = 300) String accessories,
            @Schema(description = "What the repair may cost, in the base currency, as told to the customer")
            @DecimalMin("0") BigDecimal estimate,
            LocalDate promisedOn) {}

    /**
     * Any status passes validation here; which moves are allowed is decided by
     * RepairTicket.moveTo.
     */
    public record StatusRequest(@NotNull RepairTicket.Status status, @Size(max = 300) String note) {}

    public record EventResponse(Instant at, RepairTicket.Status status, String note, String byUsername) {}

    public record RepairResponse(
            UUID id, String number, Instant receivedAt,
            String customerName, String customerPhone, String device, String serialNumber,
            String problem, String accessories, BigDecimal estimate, LocalDate promisedOn,
            RepairTicket.Status status, String receivedByUsername, Instant readyAt,
            Instant deliveredAt, UUID saleId, String saleNumber,
            List<EventResponse> events) {

        /**
         * Reads the ticket's events collection, which has no eager fetch, so it is called while
         * the service's transaction is open. Events come out in seq order because of the entity's
         * OrderBy.
         */
        static RepairResponse of(RepairTicket t) {
            return new RepairResponse(t.getId(), t.getNumber(), t.getReceivedAt(),
                    t.getCustomerName(), t.getCustomerPhone(), t.getDevice(), t.getSerialNumber(),
                    t.getProblem(), t.getAccessories(), t.getEstimate(), t.getPromisedOn(),
                    t.getStatus(), t.getReceivedByUsername(), t.getReadyAt(),
                    t.getDeliveredAt(), t.getSaleId(), t.getSaleNumber(),
                    t.getEvents().stream().map(e -> new EventResponse(e.getOccurredAt(), e.getStatus(),
                            e.getNote(), e.getByUsername())).toList());
        }
    }
}

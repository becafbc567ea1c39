/*
 * REST endpoints under /api/appointments hand each request to AppointmentService; the email action
 * first goes through AppointmentReminders. Booking runs through RequestOnce with the caller's
 * optional requestId, an "APPOINTMENT" label and the request body, while updates and status
 * changes call the service directly. Request bodies are validated with @Valid before the service
 * sees them. Every write returns the resulting appointment as a response DTO.
 */
package com.bramefen.appointments.internal;

import com.bramefen.common.RequestOnce;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Appointments",
        description = "A barber shop's appointments: a customer booked with one of the team at the shop's "
                + "day and time, paid by the sale at the till that names them.")
@RestController
@RequestMapping("/api/appointments")
public class AppointmentController {

    /**
     * Set once by the constructor and never reassigned; the controller keeps no other state.
     */
    private final AppointmentService appointments;
    private final AppointmentReminders reminders;
    private final RequestOnce once;

    public AppointmentController(AppointmentService appointments, AppointmentReminders reminders, RequestOnce once) {
        this.appointments = appointments;
        this.reminders = reminders;
        this.once = once;
    }

    @Operation(operationId = "bookAppointment",
            summary = "Book a customer with one of the team at the shop's day and time; asked first when "
                    + "they are booked then")
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public AppointmentDtos.AppointmentResponse book(@Valid @RequestBody AppointmentDtos.AppointmentRequest request,
            @RequestParam(required = false) UUID requestId) {
        // requestId may be null because it is optional. The booking is passed as a supplier, so
        // RequestOnce decides whether appointments.book actually runs.
        return once.run(requestId, "APPOINTMENT", request, AppointmentDtos.AppointmentResponse.class,
                () -> appointments.book(request));
    }

    @Operation(operationId = "listAppointments",
            summary = "A day's appointments by start (today without one), or, with q, the latest 100 of "
                    + "any day whose name or phone has it")
    @GetMapping
    public List<AppointmentDtos.AppointmentResponse> list(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate day,
            @RequestParam(required = false) String q) {
        // Both parameters may be null and are passed on unchanged; the service chooses between
        // listing one day and searching by q.
        return appointments.list(day, q);
    }

    @Operation(operationId = "getAppointment",
            summary = "One appointment")
    @GetMapping("/{id}")
    public AppointmentDtos.AppointmentResponse get(@PathVariable UUID id) {
        // What an unknown id produces is decided by the service, not here.
        return appointments.get(id);
    }

    @Operation(operationId = "updateAppointment",
            summary = "Change a booked appointment: its barber, day, time, length, services, customer or note")
    @PutMapping("/{id}")
    public AppointmentDtos.AppointmentResponse update(@PathVariable UUID id,
            @Valid @RequestBody AppointmentDtos.AppointmentRequest request) {
        // Unlike booking, an update takes no requestId and is not wrapped in RequestOnce, so each
        // repeated PUT reaches the service.
        return appointments.update(id, request);
    }

    @Operation(operationId = "emailAppointment",
            summary = "Email a booked appointment's reminder to its customer now, from the shop's account; "
                    + "refused with the email server's answer when it fails")
    @PostMapping("/{id}/email")
    public AppointmentDtos.AppointmentResponse email(@PathVariable UUID id) {
        // The send runs before the reload, so the returned appointment is read after sending. If
        // sendNow throws, get is never reached.
        reminders.sendNow(id);
        return appointments.get(id);
    }

    @Operation(operationId = "moveAppointment",
            summary = "Cancel a booked appointment, or mark it not come once its time has come (paid only by its sale)")
    @PostMapping("/{id}/status")
    public AppointmentDtos.AppointmentResponse move(@PathVariable UUID id,
            @Valid @RequestBody AppointmentDtos.AppointmentStatusRequest request) {
        // Which moves are allowed, and when a no-show may be marked, is checked by the service
        // after the body passes validation.
        return appointments.move(id, request);
    }
}

/*
 * REST controller under /api/shifts that maps HTTP requests to ShiftService for opening, closing,
 * reading and listing shifts. Each handler delegates to the service and only shapes the HTTP
 * response. The current-shift call answers 204 when no shift is open. The list call fills in a
 * default start date from the injected clock and is the only handler here with a role check.
 */
package com.bramefen.shifts.internal;

import com.bramefen.common.DateRange;
import com.bramefen.common.PageResult;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.time.Clock;
import java.time.LocalDate;
import java.util.UUID;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Shifts", description = "Cash-drawer shifts; a cashier needs an open shift to sell.")
@RestController
@RequestMapping("/api/shifts")
public class ShiftController {

    private final ShiftService shifts;
    /**
     * Supplies today for the list defaults, so the default date window follows the injected clock
     * and not the system clock directly.
     */
    private final Clock clock;

    public ShiftController(ShiftService shifts, Clock clock) {
        this.shifts = shifts;
        this.clock = clock;
    }

    @Operation(operationId = "openShift", summary = "Open your cash drawer with the starting cash")
    @PostMapping("/open")
    @ResponseStatus(HttpStatus.CREATED)
    public ShiftDtos.ShiftResponse open(
            @Valid @RequestBody(required = false) ShiftDtos.OpenShiftRequest request) {
        // The body is optional (required = false), so the service can receive null. @Valid only
        // applies when a body is sent.
        return shifts.open(request);
    }

    @Operation(
            operationId = "closeShift",
            summary = "Close a shift with the counted cash per currency; differences are booked")
    @PostMapping("/{id}/close")
    public ShiftDtos.ShiftResponse close(
            @PathVariable UUID id, @Valid @RequestBody ShiftDtos.CloseShiftRequest request) {
        // The id comes from the path. The counted amounts are in the validated body, which must be
        // present for this endpoint.
        return shifts.close(id, request);
    }

    @Operation(
            operationId = "getCurrentShift",
            summary = "Your open shift, without the cash it should hold until it is counted; "
                    + "204 if none is open")
    @GetMapping("/current")
    public ResponseEntity<ShiftDtos.ShiftResponse> current() {
        // If the service returns a shift, the response is 200 with that shift. If it returns
        // empty, the response is 204 with no body.
        return shifts.current()
                .map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.noContent().build());
    }

    @Operation(
            operationId = "getLeftInDrawer",
            summary = "What your last closing left in the drawer")
    @GetMapping("/left-in-drawer")
    public ShiftDtos.LeftInDrawerResponse leftInDrawer() {
        return shifts.leftInDrawer();
    }

    @Operation(operationId = "getShift", summary = "One shift")
    @GetMapping("/{id}")
    public ShiftDtos.ShiftResponse get(@PathVariable UUID id) {
        return shifts.get(id);
    }

    /**
     * Only this handler carries a method-level role check here. The other endpoints rely on
     * whatever security is applied outside this class.
     */
    @Operation(operationId = "listShifts", summary = "Shifts in a period (default: last 7 days)")
    @GetMapping
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public PageResult<ShiftDtos.ShiftResponse> list(
            @RequestParam(required = false)
                    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
                    LocalDate from,
            @RequestParam(required = false)
                    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
                    LocalDate to,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "50") int size) {
        // Today is taken in the clock's zone, so the default window depends on the zone the clock
        // is configured with.
        LocalDate today = LocalDate.now(clock);
        // If from is missing, it becomes today minus 7 days, so on the 10th it becomes the 3rd. To
        // can stay null and is passed with today for DateRange.of to resolve. Page defaults to 0
        // and size to 50.
        return shifts.list(DateRange.of(from == null ? today.minusDays(7) : from, to, today), page, size);
    }
}

/*
 * Exposes repair tickets over HTTP under /api/repairs: taking a device in, listing and searching,
 * reading one ticket, and moving its status. Each handler only binds and validates the request,
 * then passes it to RepairService, which does the numbering, normalizing, locking and auditing.
 * Taking in is the one call wrapped by RequestOnce, keyed by the caller's optional requestId.
 * Delivery has no endpoint here; it reaches the service through RepairService.deliver instead.
 */
package com.bramefen.repairs.internal;

import com.bramefen.common.PageResult;
import com.bramefen.common.RequestOnce;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/** Devices left with the shop: taken in, fixed, delivered, or given back. */
@Tag(name = "Repairs", description = "Devices left with the shop for repair, delivered by the sale that pays for them.")
@RestController
@RequestMapping("/api/repairs")
public class RepairController {

    private final RepairService repairs;
    private final RequestOnce once;

    public RepairController(RepairService repairs, RequestOnce once) {
        this.repairs = repairs;
        this.once = once;
    }

    /**
     * Answers 201 with the new ticket. The work goes to once.run as a supplier, together with
     * requestId, the "REPAIR" label, the request and the response type, so the service is called
     * from inside once.run rather than directly. requestId is null when not sent.
     */
    @Operation(operationId = "receiveRepair", summary = "Take a device in for repair: its ticket, for the slip")
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public RepairDtos.RepairResponse create(@Valid @RequestBody RepairDtos.RepairRequest request,
            @RequestParam(required = false) UUID requestId) {
        return once.run(requestId, "REPAIR", request, RepairDtos.RepairResponse.class,
                () -> repairs.create(request));
    }

    /**
     * An absent or empty status list means every status. Page and size default to 0 and 50 and are
     * passed on as sent, so their limits are left to the service.
     */
    @Operation(operationId = "listRepairs",
            summary = "Repairs in these states (all without any); q a ticket's number, a phone, a name or a device")
    @GetMapping
    public PageResult<RepairDtos.RepairResponse> list(
            @RequestParam(required = false) List<RepairTicket.Status> status, @RequestParam(required = false) String q,
            @RequestParam(defaultValue = "0") int page, @RequestParam(defaultValue = "50") int size) {
        return repairs.list(status, q, page, size);
    }

    @Operation(operationId = "getRepair", summary = "One repair with its history")
    @GetMapping("/{id}")
    public RepairDtos.RepairResponse get(@PathVariable UUID id) {
        return repairs.get(id);
    }

    /**
     * Only the moves allowed by RepairTicket.Status.next pass; asking for DELIVERED here is
     * refused with a conflict.
     */
    @Operation(operationId = "moveRepair",
            summary = "Move a repair on: being repaired, ready, or given back unrepaired (delivered by its sale only)")
    @PostMapping("/{id}/status")
    public RepairDtos.RepairResponse move(@PathVariable UUID id,
            @Valid @RequestBody RepairDtos.StatusRequest request) {
        return repairs.move(id, request);
    }
}

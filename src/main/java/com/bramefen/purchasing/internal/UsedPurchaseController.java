/*
 * REST endpoints under /api/used-purchases for buying a used device, listing purchases and
 * fetching one purchase. The class-level PreAuthorize restricts every endpoint to the OWNER or
 * PHARMACIST role. Each method hands its work to UsedPurchaseService, and buy runs that work
 * inside RequestOnce.
 */
package com.bramefen.purchasing.internal;

import com.bramefen.common.DateRange;
import com.bramefen.common.PageResult;
import com.bramefen.common.RequestOnce;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.time.Clock;
import java.time.LocalDate;
import java.util.UUID;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Used devices", description = "Used phones and devices bought from customers: the second-hand register.")
@RestController
@RequestMapping("/api/used-purchases")
@PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
public class UsedPurchaseController {

    /**
     * The service that performs the purchase, the list and the lookup.
     */
    private final UsedPurchaseService purchases;
    /**
     * Wraps the buy call together with its optional request id.
     */
    private final RequestOnce once;
    /**
     * Source of today's date when the list request gives no dates.
     */
    private final Clock clock;

    public UsedPurchaseController(UsedPurchaseService purchases, RequestOnce once, Clock clock) {
        this.purchases = purchases;
        this.once = once;
        this.clock = clock;
    }

    @Operation(operationId = "buyUsedDevice", summary = "Buy a used phone or device from a customer: it comes in by its number, paid from the drawer")
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public UsedPurchaseDtos.UsedPurchaseResponse buy(@Valid @RequestBody UsedPurchaseDtos.UsedPurchaseRequest request,
                                    @RequestParam(required = false) UUID requestId) {
        // The purchase is passed as a supplier, so whether and when purchases.buy runs is left to
        // once.run. The call also passes the request id, the label USED_PURCHASE, the request and
        // the response type.
        return once.run(requestId, "USED_PURCHASE", request, UsedPurchaseDtos.UsedPurchaseResponse.class,
                () -> purchases.buy(request));
    }

    @Operation(operationId = "listUsedPurchases", summary = "The used devices bought in a period (default: today); q an IMEI, an ID number or a seller's name")
    @GetMapping
    public PageResult<UsedPurchaseDtos.UsedPurchaseResponse> list(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(required = false) String q,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "50") int size) {
        // Today is read from the injected Clock in its zone rather than from the system default.
        // DateRange.of receives it with the optional from and to, and the page and size values, 0
        // and 50 by default, pass through unchanged.
        return purchases.list(DateRange.of(from, to, LocalDate.now(clock)), q, page, size);
    }

    @Operation(operationId = "getUsedPurchase", summary = "One used device bought, to print its declaration again")
    @GetMapping("/{id}")
    public UsedPurchaseDtos.UsedPurchaseResponse get(@PathVariable UUID id) {
        // Returns one purchase by id, as the service builds it.
        return purchases.get(id);
    }
}

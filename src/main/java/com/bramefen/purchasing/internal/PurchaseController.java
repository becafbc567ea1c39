/*
 * Exposes purchase invoice and supplier return operations over HTTP under /api and hands each call
 * to PurchaseService or SupplierReturnService. Creating, posting and correcting an invoice run
 * through RequestOnce.run, keyed by an optional requestId, an operation label and the list of call
 * arguments, with the service call supplied as a lambda. Both list endpoints take their default
 * start date from the injected Clock. Every endpoint requires the OWNER or PHARMACIST role.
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
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * The class-level PreAuthorize applies to every handler below, and none adds a rule of its own.
 */
@Tag(name = "Purchases", description = "Purchase invoices from suppliers and returns to suppliers.")
@RestController
@RequestMapping("/api")
@PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
public class PurchaseController {

    private final PurchaseService purchases;
    private final SupplierReturnService supplierReturns;
    /**
     * Wraps the three invoice write paths that accept a requestId; update, delete and the return
     * endpoints call their services directly.
     */
    private final RequestOnce once;
    /**
     * Supplies today's date, in the clock's zone, for the default ranges of both list endpoints.
     */
    private final Clock clock;

    public PurchaseController(PurchaseService purchases, SupplierReturnService supplierReturns,
                              RequestOnce once, Clock clock) {
        this.purchases = purchases;
        this.supplierReturns = supplierReturns;
        this.once = once;
        this.clock = clock;
    }

    @Operation(operationId = "createPurchase",
            summary = "Save a purchase invoice as draft; with post=true it is received and booked at once")
    @PostMapping("/purchases")
    @ResponseStatus(HttpStatus.CREATED)
    public PurchaseDtos.PurchaseInvoiceResponse create(@Valid @RequestBody PurchaseDtos.PurchaseInvoiceRequest request,
                                                       @RequestParam(defaultValue = "false") boolean post,
                                                       @RequestParam(defaultValue = "false") boolean receiveAgain,
                                                       @RequestParam(required = false) UUID requestId) {
        // The label PURCHASE and the argument list go to RequestOnce together with requestId,
        // which may be absent because the parameter is optional.
        return once.run(requestId, "PURCHASE", Arrays.asList(request, post, receiveAgain),
                PurchaseDtos.PurchaseInvoiceResponse.class,
                () -> post ? purchases.createAndPost(request, receiveAgain) : purchases.createDraft(request));
    }

    @Operation(operationId = "updatePurchase", summary = "Change a draft purchase invoice")
    @PutMapping("/purchases/{id}")
    public PurchaseDtos.PurchaseInvoiceResponse update(@PathVariable UUID id,
                                                       @Valid @RequestBody PurchaseDtos.PurchaseInvoiceRequest request) {
        // Unlike create, post and correct, this write is not routed through RequestOnce and takes
        // no requestId.
        return purchases.updateDraft(id, request);
    }

    @Operation(operationId = "deletePurchase", summary = "Delete a draft purchase invoice")
    @DeleteMapping("/purchases/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void delete(@PathVariable UUID id) {
        // Answers 204 No Content with an empty body when the service returns normally.
        purchases.deleteDraft(id);
    }

    @Operation(operationId = "postPurchase",
            summary = "Receive a draft: stock in, supplier balance and payment booked")
    @PostMapping("/purchases/{id}/post")
    public PurchaseDtos.PurchaseInvoiceResponse post(@PathVariable UUID id,
                                                     @RequestParam(defaultValue = "false") boolean receiveAgain,
                                                     @RequestParam(required = false) UUID requestId) {
        // Only the invoice id and receiveAgain form the argument list here, under the
        // PURCHASE_RECEIPT label.
        return once.run(requestId, "PURCHASE_RECEIPT", Arrays.asList(id, receiveAgain),
                PurchaseDtos.PurchaseInvoiceResponse.class, () -> purchases.post(id, receiveAgain));
    }

    @Operation(operationId = "correctPurchase",
            summary = "Correct a received purchase invoice while none of its goods has moved since")
    @PostMapping("/purchases/{id}/correct")
    public PurchaseDtos.PurchaseInvoiceResponse correct(@PathVariable UUID id,
                                                        @Valid @RequestBody PurchaseDtos.PurchaseInvoiceRequest request,
                                                        @RequestParam(defaultValue = "false") boolean receiveAgain,
                                                        @RequestParam(required = false) UUID requestId) {
        // The correction body joins the id and receiveAgain in the argument list, under its own
        // PURCHASE_CORRECTION label.
        return once.run(requestId, "PURCHASE_CORRECTION", Arrays.asList(id, request, receiveAgain),
                PurchaseDtos.PurchaseInvoiceResponse.class, () -> purchases.correct(id, request, receiveAgain));
    }

    @Operation(operationId = "listReceivedWithInvoiceNumber",
            summary = "The supplier's received invoices with this invoice number, to catch one entered twice")
    @GetMapping("/purchases/received")
    public List<PurchaseDtos.PurchaseInvoiceResponse> received(@RequestParam UUID supplierId,
                                                               @RequestParam String supplierInvoiceNumber) {
        // Both query parameters are required by the binding; the matching itself is left to
        // PurchaseService.received.
        return purchases.received(supplierId, supplierInvoiceNumber);
    }

    @Operation(operationId = "getPurchase", summary = "One purchase invoice")
    @GetMapping("/purchases/{id}")
    public PurchaseDtos.PurchaseInvoiceResponse get(@PathVariable UUID id) {
        return purchases.get(id);
    }

    @Operation(operationId = "listPurchases", summary = "Purchase invoices (default: last 30 days), optionally by status")
    @GetMapping("/purchases")
    public PageResult<PurchaseDtos.PurchaseInvoiceResponse> list(
            @RequestParam(required = false) PurchaseInvoice.Status status,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "50") int size) {
        // Today is read from the injected clock rather than the system default. It serves both as
        // the base for the default start and as the third DateRange.of argument.
        LocalDate today = LocalDate.now(clock);
        // Without from, the range starts 30 days before today. The to value is passed as received,
        // possibly null, so DateRange.of settles the end with today in hand, and a null status is
        // passed through unchanged.
        return purchases.list(status, DateRange.of(from == null ? today.minusDays(30) : from, to, today), page, size);
    }

    @Operation(operationId = "createSupplierReturn", summary = "Send goods back to a supplier")
    @PostMapping("/supplier-returns")
    @ResponseStatus(HttpStatus.CREATED)
    public PurchaseDtos.SupplierReturnResponse createReturn(@Valid @RequestBody PurchaseDtos.SupplierReturnRequest request) {
        // Returns are created directly, without RequestOnce, so this endpoint accepts no
        // requestId.
        return supplierReturns.create(request);
    }

    @Operation(operationId = "getSupplierReturn", summary = "One return to a supplier")
    @GetMapping("/supplier-returns/{id}")
    public PurchaseDtos.SupplierReturnResponse getReturn(@PathVariable UUID id) {
        return supplierReturns.get(id);
    }

    @Operation(operationId = "listSupplierReturns", summary = "Returns to suppliers (default: last 30 days)")
    @GetMapping("/supplier-returns")
    public PageResult<PurchaseDtos.SupplierReturnResponse> listReturns(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "50") int size) {
        LocalDate today = LocalDate.now(clock);
        // Uses the same date defaults as the invoice list, with no status parameter.
        return supplierReturns.list(DateRange.of(from == null ? today.minusDays(30) : from, to, today), page, size);
    }
}

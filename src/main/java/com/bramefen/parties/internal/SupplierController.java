/*
 * Exposes supplier endpoints under /api/suppliers, and each one hands its inputs to
 * SupplierService and returns the result unchanged. Adding a supplier and paying one go through
 * RequestOnce.run with an optional requestId, a kind label, a payload and the response class, and
 * the service call is passed as a lambda so run decides whether and when it happens. Other
 * endpoints call the service directly. Access is OWNER or PHARMACIST by default, and OWNER only
 * for setting or undoing opening balances and undoing payments.
 */
package com.bramefen.parties.internal;

import com.bramefen.common.PageResult;
import com.bramefen.common.RequestOnce;
import com.bramefen.common.UndoRequest;
import com.bramefen.ledger.LedgerApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Suppliers", description = "Suppliers, what the shop owes them and payments to them.")
@RestController
@RequestMapping("/api/suppliers")
@PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
public class SupplierController {
    private final SupplierService suppliers;
    private final RequestOnce once;

    public SupplierController(SupplierService suppliers, RequestOnce once) {
        this.suppliers = suppliers;
        this.once = once;
    }

    @Operation(operationId = "createSupplier", summary = "Add a supplier")
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public PartyDtos.SupplierResponse create(@RequestParam(required = false) UUID requestId, @Valid @RequestBody PartyDtos.SupplierRequest request) {
        // The request body alone is the payload given to run, and suppliers.create executes only
        // if run invokes the lambda.
        return once.run(requestId, "SUPPLIER", request, PartyDtos.SupplierResponse.class, () -> suppliers.create(request));
    }

    @Operation(operationId = "updateSupplier", summary = "Change a supplier's details")
    @PutMapping("/{id}")
    public PartyDtos.SupplierResponse update(@PathVariable UUID id, @Valid @RequestBody PartyDtos.SupplierRequest request) {
        // Unlike create, update takes no requestId and calls the service on every request.
        return suppliers.update(id, request);
    }

    @Operation(operationId = "searchSuppliers", summary = "Search suppliers by name or phone")
    @GetMapping
    public PageResult<PartyDtos.SupplierResponse> search(@RequestParam(required = false) String q,
                                               @RequestParam(defaultValue = "0") int page,
                                               @RequestParam(defaultValue = "50") int size) {
        // q is optional and reaches the service as null when absent; page and size default to 0
        // and 50 and are not range-checked here.
        return suppliers.search(q, page, size);
    }

    @Operation(operationId = "listCreditors", summary = "Suppliers the shop owes money")
    @GetMapping("/creditors")
    public List<PartyDtos.SupplierResponse> creditors() {
        // A plain list with no paging parameters, unlike search.
        return suppliers.creditors();
    }

    @Operation(operationId = "getSupplier", summary = "One supplier with the balance owed")
    @GetMapping("/{id}")
    public PartyDtos.SupplierResponse get(@PathVariable UUID id) {
        return suppliers.get(id);
    }

    @Operation(operationId = "getSupplierStatement", summary = "Account statement: purchases, returns and payments")
    @GetMapping("/{id}/statement")
    public List<LedgerApi.StatementLine> statement(@PathVariable UUID id) {
        // Ledger StatementLine records go back exactly as the service returns them, with no
        // shaping or paging here.
        return suppliers.statement(id);
    }

    @Operation(operationId = "paySupplier", summary = "Pay a supplier")
    @PostMapping("/{id}/payments")
    @ResponseStatus(HttpStatus.CREATED)
    public PartyDtos.PaymentResponse pay(@PathVariable UUID id, @RequestParam(required = false) UUID requestId,
                               @Valid @RequestBody PartyDtos.PaymentRequest request) {
        // The payload is List.of(id, request) rather than the body alone, so run receives the
        // supplier id from the path together with the payment details.
        return once.run(requestId, "SUPPLIER_PAYMENT", List.of(id, request), PartyDtos.PaymentResponse.class,
                () -> suppliers.pay(id, request));
    }

    /**
     * The method-level PreAuthorize takes precedence over the class rule, so only OWNER may undo,
     * and only the reason text from the validated UndoRequest reaches the service.
     */
    @Operation(operationId = "undoSupplierPayment", summary = "Take back a payment entered by mistake")
    @PostMapping("/{id}/payments/{paymentId}/undo")
    @PreAuthorize("hasRole('OWNER')")
    public PartyDtos.PaymentResponse undoPayment(@PathVariable UUID id, @PathVariable UUID paymentId,
                                       @Valid @RequestBody UndoRequest request) {
        return suppliers.undoPayment(id, paymentId, request.reason());
    }

    @Operation(operationId = "listSupplierPayments", summary = "Payments made to a supplier")
    @GetMapping("/{id}/payments")
    public List<PartyDtos.PaymentResponse> payments(@PathVariable UUID id) {
        // This payment list is also unpaged.
        return suppliers.paymentHistory(id);
    }

    /**
     * Setting an opening balance is OWNER only and returns the supplier, not a ledger entry.
     */
    @Operation(operationId = "setSupplierOpeningBalance", summary = "What the shop owed the supplier before the system")
    @PostMapping("/{id}/opening-balance")
    @PreAuthorize("hasRole('OWNER')")
    public PartyDtos.SupplierResponse openingBalance(@PathVariable UUID id, @Valid @RequestBody PartyDtos.OpeningBalanceRequest request) {
        return suppliers.openingBalance(id, request);
    }

    /**
     * The entry to reverse is named by a String entryNumber rather than a UUID, under the plural
     * path opening-balances.
     */
    @Operation(operationId = "undoSupplierOpeningBalance", summary = "Take back an opening balance entered by mistake")
    @PostMapping("/{id}/opening-balances/{entryNumber}/undo")
    @PreAuthorize("hasRole('OWNER')")
    public PartyDtos.SupplierResponse undoOpeningBalance(@PathVariable UUID id, @PathVariable String entryNumber,
                                               @Valid @RequestBody UndoRequest request) {
        return suppliers.undoOpeningBalance(id, entryNumber, request.reason());
    }
}

/*
 * REST endpoints under /api/customers for customer details, balances, statements, debt payments
 * and opening balances, each handing the work to CustomerService. Creating a customer and
 * receiving a payment go through RequestOnce with an optional requestId; the other writes call the
 * service directly. Changing details or the limit and listing debtors need OWNER or PHARMACIST,
 * while undoing a payment and setting or undoing an opening balance need OWNER. The remaining
 * reads and the two RequestOnce writes carry no role annotation here.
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

@Tag(name = "Customers", description = "Customers, what they owe the shop and their payments.")
@RestController
@RequestMapping("/api/customers")
public class CustomerController {

    private final CustomerService customers;
    private final RequestOnce once;

    public CustomerController(CustomerService customers, RequestOnce once) {
        this.customers = customers;
        this.once = once;
    }

    @Operation(operationId = "createCustomer", summary = "Add a customer")
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public PartyDtos.CustomerResponse create(
            @RequestParam(required = false) UUID requestId, @Valid @RequestBody PartyDtos.CustomerRequest request) {
        // There is no role check here, because the service itself sets the credit limit to zero
        // when the caller is a cashier. The optional requestId, a CUSTOMER label, the body and the
        // response type go to once, and customers.create runs inside the supplied lambda.
        return once.run(requestId, "CUSTOMER", request, PartyDtos.CustomerResponse.class, () -> customers.create(request));
    }

    @Operation(operationId = "updateCustomer", summary = "Change a customer's details or credit limit")
    @PutMapping("/{id}")
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public PartyDtos.CustomerResponse update(
            @PathVariable UUID id, @Valid @RequestBody PartyDtos.CustomerRequest request) {
        // Cashiers are kept out by the role check above, since the service applies the requested
        // limit whatever the caller's role, unlike in create.
        return customers.update(id, request);
    }

    @Operation(operationId = "searchCustomers", summary = "Search customers by name or phone")
    @GetMapping
    public PageResult<PartyDtos.CustomerResponse> search(
            @RequestParam(required = false) String q,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "50") int size) {
        // A missing or blank q lists all customers. page starts at 0, size defaults to 50, and
        // both are passed on to the service's paging.
        return customers.search(q, page, size);
    }

    @Operation(operationId = "listDebtors", summary = "Customers who owe the shop money")
    @GetMapping("/debtors")
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public List<PartyDtos.CustomerResponse> debtors() {
        // Returns only customers with a positive balance, largest debt first.
        return customers.debtors();
    }

    @Operation(operationId = "getCustomer", summary = "One customer with their balance")
    @GetMapping("/{id}")
    public PartyDtos.CustomerResponse get(@PathVariable UUID id) {
        return customers.get(id);
    }

    @Operation(operationId = "getCustomerStatement", summary = "Account statement: sales on credit, returns and payments")
    @GetMapping("/{id}/statement")
    public List<LedgerApi.StatementLine> statement(@PathVariable UUID id) {
        // The service confirms the customer exists before asking the ledger for the lines.
        return customers.statement(id);
    }

    @Operation(operationId = "receiveCustomerPayment", summary = "The customer pays off part or all of the debt")
    @PostMapping("/{id}/payments")
    @ResponseStatus(HttpStatus.CREATED)
    public PartyDtos.PaymentResponse receivePayment(
            @PathVariable UUID id, @RequestParam(required = false) UUID requestId, @Valid @RequestBody PartyDtos.PaymentRequest request) {
        // Unlike create, the payload handed to once is the path id together with the body, not the
        // body alone.
        return once.run(requestId, "CUSTOMER_PAYMENT", List.of(id, request), PartyDtos.PaymentResponse.class, () -> customers.receivePayment(id, request));
    }

    @Operation(operationId = "undoCustomerPayment", summary = "Take back a payment entered by mistake")
    @PostMapping("/{id}/payments/{paymentId}/undo")
    @PreAuthorize("hasRole('OWNER')")
    public PartyDtos.PaymentResponse undoPayment(
            @PathVariable UUID id, @PathVariable UUID paymentId, @Valid @RequestBody UndoRequest request) {
        // The UndoRequest body is validated and only its reason is passed on, along with both the
        // customer id and the paymentId.
        return customers.undoPayment(id, paymentId, request.reason());
    }

    @Operation(operationId = "listCustomerPayments", summary = "Payments received from a customer")
    @GetMapping("/{id}/payments")
    public List<PartyDtos.PaymentResponse> payments(@PathVariable UUID id) {
        return customers.paymentHistory(id);
    }

    @Operation(operationId = "setCustomerOpeningBalance", summary = "Debt from before the system, e.g. from the notebook")
    @PostMapping("/{id}/opening-balance")
    @PreAuthorize("hasRole('OWNER')")
    public PartyDtos.CustomerResponse openingBalance(
            @PathVariable UUID id, @Valid @RequestBody PartyDtos.OpeningBalanceRequest request) {
        // The response carries the balance read back from the ledger after the entry is made.
        return customers.openingBalance(id, request);
    }

    @Operation(operationId = "undoCustomerOpeningBalance", summary = "Take back an opening balance entered by mistake")
    @PostMapping("/{id}/opening-balances/{entryNumber}/undo")
    @PreAuthorize("hasRole('OWNER')")
    public PartyDtos.CustomerResponse undoOpeningBalance(
            @PathVariable UUID id, @PathVariable String entryNumber, @Valid @RequestBody UndoRequest request) {
        // entryNumber is a string taken from the path, not a UUID like paymentId.
        return customers.undoOpeningBalance(id, entryNumber, request.reason());
    }
}

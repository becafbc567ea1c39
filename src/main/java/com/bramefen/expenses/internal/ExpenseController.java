/*
 * REST endpoints under /api/expenses for recording, undoing and listing expenses, all delegating
 * to ExpenseService. The class-level rule admits OWNER and PHARMACIST, while undo narrows it to
 * OWNER alone. Recording passes through RequestOnce with an optional client request id, and
 * listing fills in a default start date from the injected clock.
 */
package com.bramefen.expenses.internal;

import com.bramefen.common.DateRange;
import com.bramefen.common.PageResult;
import com.bramefen.common.RequestOnce;
import com.bramefen.common.UndoRequest;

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

@Tag(name = "Expenses", description = "Running costs such as rent, electricity and salaries.")
@RestController
@RequestMapping("/api/expenses")
@PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
public class ExpenseController {

    private final ExpenseService expenses;
    private final RequestOnce once;
    private final Clock clock;

    public ExpenseController(ExpenseService expenses, RequestOnce once, Clock clock) {
        this.expenses = expenses;
        this.once = once;
        this.clock = clock;
    }

    @Operation(operationId = "recordExpense",
            summary = "Record an expense: rent, electricity, salaries, owner withdrawal and so on")
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public ExpenseService.ExpenseResponse record(
            @RequestParam(required = false) UUID requestId,
            @Valid @RequestBody ExpenseService.ExpenseRequest request) {
        // The service call is deferred in a lambda so that once.run decides when to run it;
        // requestId may be null, and the "EXPENSE" label, the body and the response class go along
        // with it.
        return once.run(requestId, "EXPENSE", request, ExpenseService.ExpenseResponse.class,
                () -> expenses.record(request));
    }

    @Operation(operationId = "undoExpense", summary = "Take back an expense entered by mistake")
    @PostMapping("/{id}/undo")
    @PreAuthorize("hasRole('OWNER')")
    public ExpenseService.ExpenseResponse undo(@PathVariable UUID id,
                                               @Valid @RequestBody UndoRequest request) {
        // The reason goes through untrimmed; ExpenseService trims it before use.
        return expenses.undo(id, request.reason());
    }

    @Operation(operationId = "listExpenses", summary = "Expenses (default: this month)")
    @GetMapping
    public PageResult<ExpenseService.ExpenseResponse> list(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "50") int size) {
        // Today comes from the injected Clock, not the system default, so the default month
        // follows that clock.
        LocalDate today = LocalDate.now(clock);
        // Only from gets a default here: with today on the 17th of a month, from becomes the 1st
        // of that month. The to bound, possibly null, is handed to DateRange.of along with today.
        return expenses.list(
                DateRange.of(from == null ? today.withDayOfMonth(1) : from, to, today), page, size);
    }
}

/*
 * Exposes the ledger over HTTP under /api/ledger, and the class-level role check limits every
 * endpoint to owners. Each handler passes its work to LedgerQueryService, and the only logic kept
 * here is filling in missing dates from the injected clock. Manual entries pass Bean Validation on
 * the request record and on each nested line before they reach the service.
 */
package com.bramefen.ledger.internal;

import com.bramefen.common.DateRange;
import com.bramefen.common.PageResult;
import com.bramefen.ledger.PartyType;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.LocalDate;
import java.util.List;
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

@Tag(name = "Accounting", description = "The double-entry books; sales, purchases, payments and expenses post automatically.")
@RestController
@RequestMapping("/api/ledger")
@PreAuthorize("hasRole('OWNER')")
public class LedgerController {

    private final LedgerQueryService ledger;
    /**
     * Every "today" default is read from this clock rather than the system time, so the dates
     * follow whatever clock is configured.
     */
    private final Clock clock;

    public LedgerController(LedgerQueryService ledger, Clock clock) {
        this.ledger = ledger;
        this.clock = clock;
    }

    @GetMapping("/accounts")
    @Operation(operationId = "listAccounts", summary = "The chart of accounts with balances")
    public List<LedgerQueryService.AccountBalance> accounts() {
        return ledger.accountsWithBalances();
    }

    @GetMapping("/trial-balance")
    @Operation(operationId = "getTrialBalance", summary = "Trial balance on a date (default: today): debits equal credits")
    public LedgerQueryService.TrialBalance trialBalance(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate asOf) {
        // A missing asOf becomes today's date in the clock's zone.
        return ledger.trialBalance(asOf == null ? LocalDate.now(clock) : asOf);
    }

    @GetMapping("/journal-entries")
    @Operation(operationId = "listJournalEntries", summary = "Accounting entries in a period (default: today)")
    public PageResult<LedgerQueryService.JournalEntryResponse> journal(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "50") int size) {
        // from and to are forwarded as given, possibly null, together with today, and DateRange.of
        // resolves them; page and size are forwarded without any range check here, and they
        // default to 0 and 50.
        return ledger.journal(DateRange.of(from, to, LocalDate.now(clock)), page, size);
    }

    @GetMapping("/journal-entries/{id}")
    @Operation(operationId = "getJournalEntry", summary = "One accounting entry with its lines")
    public LedgerQueryService.JournalEntryResponse entry(@PathVariable UUID id) {
        return ledger.entry(id);
    }

    /**
     * A successful post answers 201 Created with the stored entry.
     */
    @PostMapping("/journal-entries")
    @ResponseStatus(HttpStatus.CREATED)
    @Operation(operationId = "postManualJournalEntry", summary = "Post a manual entry, e.g. a correction by an accountant")
    public LedgerQueryService.JournalEntryResponse postManual(
            @Valid @RequestBody ManualEntryRequest request) {
        // @Valid rejects the request before this call if the date is missing, the description is
        // blank or longer than 300 characters, or the lines list is empty; it also checks each
        // line. Debit and credit amounts are not checked here.
        return ledger.postManual(request);
    }

    @GetMapping("/accounts/{code}/statement")
    @Operation(operationId = "getAccountStatement", summary = "Movements of one account (default: this month)")
    public LedgerQueryService.AccountStatement statement(
            @PathVariable String code,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {
        // Today is read only once, so the default start date and the range use the same day.
        LocalDate today = LocalDate.now(clock);
        // A missing start date becomes the first day of the current month, so a request made on
        // the 17th covers the 1st through the end date that DateRange.of settles on.
        return ledger.accountStatement(code, DateRange.of(
                from == null ? today.withDayOfMonth(1) : from, to, today));
    }

    /**
     * Request body for a manual entry; the date must be present and at least one line is required.
     */
    public record ManualEntryRequest(@NotNull LocalDate date,
                                     @NotBlank @Size(max = 300) String description,
                                     @NotEmpty @Valid List<ManualLine> lines) {}

    /**
     * Only the account code is required. Debit, credit, party type and party id all carry no
     * constraint and may be null.
     */
    public record ManualLine(@NotBlank String accountCode,
                             BigDecimal debit, BigDecimal credit,
                             PartyType partyType, UUID partyId) {}
}

/*
 * REST endpoints under /api/inventory for reading stock and booking corrections. Reads go to
 * InventoryQueryService and writes to StockAdjustmentService. The controller itself only fills in
 * defaults (date ranges reckoned from the injected clock, the expiry window from SettingsApi) and
 * applies role checks. Every write, plus the batch, movement, expiry and adjustment reads,
 * requires OWNER or PHARMACIST; the stock list, single-product stock and alternatives carry no
 * role annotation. Adjustments and opening stock go through RequestOnce with an optional
 * requestId, while counts and the expired write-off call the service directly.
 */
package com.bramefen.inventory.internal;

import com.bramefen.common.DateRange;
import com.bramefen.common.PageResult;
import com.bramefen.common.RequestOnce;
import com.bramefen.settings.SettingsApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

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

@Tag(name = "Stock", description = "Batches with expiry dates and every stock movement; sales take the batch that expires first.")
@RestController
@RequestMapping("/api/inventory")
public class InventoryController {

    private final InventoryQueryService queries;
    private final StockAdjustmentService adjustments;
    private final SettingsApi settings;
    /**
     * Wraps the writes that accept a requestId.
     */
    private final RequestOnce once;
    /**
     * The only source of today in this class, so default ranges follow the injected clock and its
     * zone rather than the host default.
     */
    private final Clock clock;

    /**
     * All collaborators come in by constructor injection and are stored without checks.
     */
    public InventoryController(InventoryQueryService queries, StockAdjustmentService adjustments,
                               SettingsApi settings, RequestOnce once, Clock clock) {
        this.queries = queries;
        this.adjustments = adjustments;
        this.settings = settings;
        this.once = once;
        this.clock = clock;
    }

    // ----- reads -----

    @Operation(operationId = "listStock",
            summary = "Stock on hand per product; lowStockOnly=true for what needs reordering")
    @GetMapping("/stock")
    public PageResult<InventoryDtos.StockRow> stock(@RequestParam(required = false) String q,
                                                    @RequestParam(defaultValue = "false") boolean lowStockOnly,
                                                    @RequestParam(defaultValue = "0") int page,
                                                    @RequestParam(defaultValue = "50") int size) {
        // Paging and filter values pass through unchecked: page defaults to 0, size to 50, and q
        // may be null.
        return queries.stock(q, lowStockOnly, page, size);
    }

    /**
     * The stock of one product, as in the stock list. The row carries no batch cost,
     * so it has no role restriction.
     */
    @Operation(operationId = "getProductStock",
            summary = "The stock of one product, as in the stock list, without costs")
    @GetMapping("/products/{productId}/stock")
    public InventoryDtos.StockRow productStock(@PathVariable UUID productId) {
        return queries.stockOf(productId);
    }

    @Operation(operationId = "listBatches",
            summary = "The batches of a product with expiry dates, costs and quantities")
    @GetMapping("/products/{productId}/batches")
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public List<InventoryDtos.BatchRow> batches(@PathVariable UUID productId,
                                                @RequestParam(defaultValue = "false") boolean includeEmpty) {
        return queries.batches(productId, includeEmpty);
    }

    @Operation(operationId = "listStockMovements",
            summary = "Every stock movement of a product (default: last 30 days)")
    @GetMapping("/products/{productId}/movements")
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public InventoryDtos.ProductMovements movements(
            @PathVariable UUID productId,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {
        // Today is read once, so the default start and the bound handed to DateRange.of agree even
        // across midnight.
        LocalDate today = LocalDate.now(clock);
        // Without from, the range starts 30 days back: if today is day D, from becomes D−30. The
        // to value is passed on as given, possibly null, with today alongside.
        return queries.movements(productId, DateRange.of(from == null ? today.minusDays(30) : from, to, today));
    }

    @Operation(operationId = "listAlternatives",
            summary = "Products with the same active ingredient, in-stock ones first")
    @GetMapping("/products/{productId}/alternatives")
    public List<InventoryDtos.AlternativeRow> alternatives(@PathVariable UUID productId) {
        return queries.alternatives(productId);
    }

    @Operation(operationId = "listExpiringBatches",
            summary = "Batches that expire soon (default window from the settings)")
    @GetMapping("/expiring")
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public List<InventoryDtos.ExpiringRow> expiring(@RequestParam(required = false) Integer days,
                                                    @RequestParam(defaultValue = "false") boolean includeExpired) {
        // A missing days falls back to the configured warning window. A given value is clamped at
        // zero, so days=-5 gives 0 and days=14 gives 14.
        int window = days == null ? settings.current().expiryWarningDays() : Math.max(days, 0);
        return queries.expiring(window, includeExpired);
    }

    // ----- corrective writes: OWNER + PHARMACIST -----

    @Operation(operationId = "adjustStock",
            summary = "Correct the stock of a batch: damaged, lost, found and so on")
    @PostMapping("/adjustments")
    @ResponseStatus(HttpStatus.CREATED)
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public InventoryDtos.AdjustmentResult adjust(
            @RequestParam(required = false) UUID requestId,
            @Valid @RequestBody InventoryDtos.AdjustmentRequest request) {
        // The service call sits in a lambda, so it runs only if once.run invokes it. once.run also
        // gets the requestId (possibly null), the tag STOCK_ADJUSTMENT, the request and the result
        // class. Its return value is what the client receives with 201.
        return once.run(requestId, "STOCK_ADJUSTMENT", request,
                InventoryDtos.AdjustmentResult.class, () -> adjustments.adjust(request));
    }

    @Operation(operationId = "listAdjustments", summary = "Stock corrections (default: last 30 days)")
    @GetMapping("/adjustments")
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public PageResult<InventoryDtos.AdjustmentResponse> listAdjustments(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "50") int size) {
        LocalDate today = LocalDate.now(clock);
        // Same default as the movements endpoint: a missing from means 30 days before today, and
        // page and size pass through unchanged.
        return adjustments.list(DateRange.of(from == null ? today.minusDays(30) : from, to, today), page, size);
    }

    @Operation(operationId = "recordStockCount",
            summary = "Enter a physical count; differences are corrected and booked")
    @PostMapping("/stock-counts")
    @ResponseStatus(HttpStatus.CREATED)
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public InventoryDtos.AdjustmentResult count(@Valid @RequestBody InventoryDtos.StockCountRequest request) {
        // Unlike adjust and openingStock, this takes no requestId and is not routed through
        // once.run.
        return adjustments.count(request);
    }

    @Operation(operationId = "writeOffExpiredStock",
            summary = "Write off all expired stock and book the loss")
    @PostMapping("/expired/write-off")
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public InventoryDtos.AdjustmentResult writeOffExpired() {
        // Takes no body. With no @ResponseStatus, a successful call answers 200 rather than the
        // 201 of the other writes.
        return adjustments.writeOffExpired();
    }

    @Operation(operationId = "recordOpeningStock",
            summary = "Enter the stock already on the shelves when starting with the system")
    @PostMapping("/opening-stock")
    @ResponseStatus(HttpStatus.CREATED)
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public InventoryDtos.AdjustmentResult openingStock(
            @RequestParam(required = false) UUID requestId,
            @Valid @RequestBody InventoryDtos.OpeningStockRequest request) {
        // Routed through once.run like adjust, but under its own tag OPENING_STOCK.
        return once.run(requestId, "OPENING_STOCK", request,
                InventoryDtos.AdjustmentResult.class, () -> adjustments.openingStock(request));
    }
}

/*
 * Exposes the till over HTTP under /api/sales, mapping each endpoint to SaleService,
 * SaleReturnService or OfflineDiscardService and returning their results unchanged. The three
 * period listings resolve optional from/to dates through DateRange.of, passing today from the
 * injected Clock as the fallback. Item returns alone go through RequestOnce, keyed by an optional
 * client request id. Role limits are declared with @PreAuthorize on single endpoints; endpoints
 * without it carry no role check in this class.
 */
package com.bramefen.sales.internal;

import com.bramefen.common.DateRange;
import com.bramefen.common.PageResult;
import com.bramefen.common.RequestOnce;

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

@Tag(name = "Sales", description = "The till: selling, receipts and customer returns.")
@RestController
@RequestMapping("/api/sales")
public class SaleController {

    private final SaleService sales;
    private final SaleReturnService returns;
    private final OfflineDiscardService discards;
    /**
     * Used only by returnItems, so a resent return request can be recognised by its requestId.
     */
    private final RequestOnce once;
    /**
     * Today's date for the default period comes from this clock rather than the system clock
     * directly.
     */
    private final Clock clock;

    public SaleController(SaleService sales, SaleReturnService returns, OfflineDiscardService discards,
                          RequestOnce once, Clock clock) {
        this.sales = sales;
        this.returns = returns;
        this.discards = discards;
        this.once = once;
        this.clock = clock;
    }

    @Operation(operationId = "createSale", summary = "Sell: price the lines, take the payment and take stock from the batches that expire first")
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public SaleDtos.SaleResponse checkout(@Valid @RequestBody SaleDtos.CheckoutRequest request) {
        // Replies 201 Created with whatever SaleService.checkout returns. There is no role
        // annotation and no RequestOnce wrapping here.
        return sales.checkout(request);
    }

    @Operation(operationId = "createSaleForCashier", summary = "Send a waiting offline sale of someone switched off: recorded as theirs, in their open shift")
    @PostMapping("/for-cashier")
    @ResponseStatus(HttpStatus.CREATED)
    @PreAuthorize("hasRole('OWNER')")
    public SaleDtos.SaleResponse checkoutFor(@Valid @RequestBody SaleDtos.CheckoutForCashierRequest request) {
        // Limited to the OWNER role; Spring evaluates @PreAuthorize before the method body runs.
        return sales.checkoutFor(request);
    }

    @Operation(operationId = "listSales", summary = "Sales in a period (default: today)")
    @GetMapping
    public PageResult<SaleDtos.SaleSummary> list(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "50") int size) {
        // Both dates are optional and today from the clock is handed to DateRange.of. page
        // defaults to 0 and size to 50, and neither is bounded in this method.
        return sales.list(DateRange.of(from, to, LocalDate.now(clock)), page, size);
    }

    @Operation(operationId = "getSale", summary = "One sale with its lines, batches and payments")
    @GetMapping("/{id}")
    public SaleDtos.SaleResponse get(@PathVariable UUID id) {
        return sales.get(id);
    }

    @Operation(operationId = "findSaleByNumber", summary = "Find a sale by the number printed on the receipt")
    @GetMapping("/by-number/{number}")
    public SaleDtos.SaleResponse byNumber(@PathVariable String number) {
        return sales.getByNumber(number);
    }

    @Operation(operationId = "findSaleBySerialNumber", summary = "Find the last sale of a numbered piece by its IMEI or serial number")
    @GetMapping("/by-serial/{serialNumber}")
    public SaleDtos.SaleResponse bySerialNumber(@PathVariable String serialNumber) {
        // The serial number comes straight from the path and is handed to the service unchanged.
        return sales.getBySerialNumber(serialNumber);
    }

    @Operation(operationId = "getReceipt", summary = "Everything needed to print the receipt")
    @GetMapping("/{id}/receipt")
    public SaleDtos.ReceiptResponse receipt(@PathVariable UUID id) {
        return sales.receipt(id);
    }

    @Operation(operationId = "returnSaleItems", summary = "Take items back from a customer: refund, restock and correct the books")
    @PostMapping("/{id}/returns")
    @ResponseStatus(HttpStatus.CREATED)
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public SaleDtos.ReturnResponse returnItems(@PathVariable UUID id,
                                              @RequestParam(required = false) UUID requestId,
                                              @Valid @RequestBody SaleDtos.ReturnRequest request) {
        // RequestOnce gets the optional requestId, the operation name SALE_RETURN, the sale id
        // together with the request body, and the response type. returns.returnItems is passed in
        // as a lambda, so it runs only when once.run invokes it.
        return once.run(requestId, "SALE_RETURN", List.of(id, request), SaleDtos.ReturnResponse.class,
                () -> returns.returnItems(id, request));
    }

    @Operation(operationId = "listReturnsOfSale", summary = "The returns made against one sale")
    @GetMapping("/{id}/returns")
    public List<SaleDtos.ReturnResponse> returnsOfSale(@PathVariable UUID id) {
        // Carries no @PreAuthorize, while the period listing below is limited to OWNER and
        // PHARMACIST.
        return returns.forSale(id);
    }

    @Operation(operationId = "listSaleReturns", summary = "Customer returns in a period (default: today)")
    @GetMapping("/returns")
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public PageResult<SaleDtos.ReturnResponse> listReturns(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "50") int size) {
        // Same date handling and paging defaults as list, applied to customer returns.
        return returns.list(DateRange.of(from, to, LocalDate.now(clock)), page, size);
    }

    // -- offline discards -----

    @Operation(operationId = "discardOfflineSale", summary = "Record that a refused offline sale is discarded: what it was, whose it was, who discards it and why")
    @PostMapping("/offline-discards")
    @ResponseStatus(HttpStatus.CREATED)
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public SaleDtos.DiscardedOfflineSaleResponse discardOffline(
            @Valid @RequestBody SaleDtos.DiscardOfflineSaleRequest request) {
        // Limited to OWNER and PHARMACIST; the body is validated before OfflineDiscardService
        // records the discard.
        return discards.discard(request);
    }

    @Operation(operationId = "listDiscardedOfflineSales", summary = "Offline sales discarded in a period (default: today), or in one shift; cashiers see their own")
    @GetMapping("/offline-discards")
    public PageResult<SaleDtos.DiscardedOfflineSaleResponse> listDiscardedOffline(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(required = false) UUID shiftId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "50") int size) {
        // shiftId is optional and passed through with the period. Any narrowing by the caller's
        // role is left to OfflineDiscardService.list.
        return discards.list(DateRange.of(from, to, LocalDate.now(clock)), shiftId, page, size);
    }
}

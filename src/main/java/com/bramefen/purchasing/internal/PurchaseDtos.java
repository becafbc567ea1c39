/*
 * Records that carry purchase invoices and supplier returns across the API boundary. The request
 * records hold Jakarta Bean Validation constraints that are checked once validation is triggered
 * on them, and the response records are plain carriers with no rules of their own. An invoice
 * request nests its line requests, and @Valid on the list makes each line's constraints run along
 * with the header's.
 */
package com.bramefen.purchasing.internal;

import com.bramefen.common.PaymentMethod;

import jakarta.validation.Valid;
import jakarta.validation.constraints.DecimalMax;
import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.Digits;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/** The request and response records. */
public final class PurchaseDtos {
    /**
     * Private constructor: the class only groups the nested records and is never instantiated.
     */
    private PurchaseDtos() {}

    public record PurchaseInvoiceRequest(
            @NotNull UUID supplierId,
            @Size(max = 50) String supplierInvoiceNumber,
            LocalDate invoiceDate,
            @Pattern(regexp = "[A-Za-z]{3}") String currency,
            @PositiveOrZero BigDecimal paidAmount,
            PaymentMethod paymentMethod,
            @Size(max = 300) String note,
            @NotEmpty @Size(max = 500) @Valid List<PurchaseLineRequest> lines) {}

    /**
     * quantity must be above zero with at most 16 integer and 3 fraction digits, so 2.125 passes
     * and 2.1255 fails. bonusQuantity and discountPercent may be null, and a given discount must
     * lie in 0..100 inclusive.
     */
    public record PurchaseLineRequest(
            @NotNull UUID productId,
            @NotNull UUID unitId,
            @NotNull @Positive @Digits(integer = 16, fraction = 3) BigDecimal quantity,
            @PositiveOrZero @Digits(integer = 16, fraction = 3) BigDecimal bonusQuantity,
            @NotNull @DecimalMin("0") BigDecimal unitPrice,
            @DecimalMin("0") @DecimalMax("100") BigDecimal discountPercent,
            @Size(max = 50) String batchNumber,
            LocalDate expiryDate,
            @Size(max = 60) String serialNumber) {}

    /**
     * correctable is a boxed Boolean, so a response can carry null for it, unlike the primitive
     * lineNo of its lines.
     */
    public record PurchaseInvoiceResponse(
            UUID id, String number, String status,
            UUID supplierId, String supplierName, String supplierInvoiceNumber,
            LocalDate invoiceDate, String currency, BigDecimal exchangeRate,
            BigDecimal total, BigDecimal totalBase, BigDecimal paidAmount,
            PaymentMethod paymentMethod, String note,
            Instant postedAt, Instant correctedAt, Boolean correctable,
            List<PurchaseLineResponse> lines) {}

    /**
     * batchId and unitCostBase carry a line's receipt data; on the entity they stay null until the
     * line is marked received.
     */
    public record PurchaseLineResponse(
            UUID id, int lineNo,
            UUID productId, String productName,
            UUID unitId, String unitName,
            BigDecimal quantity, BigDecimal bonusQuantity,
            BigDecimal unitPrice, BigDecimal discountPercent, BigDecimal lineTotal,
            String batchNumber, LocalDate expiryDate,
            UUID batchId, BigDecimal unitCostBase,
            String serialNumber) {}

    // ===== Returns to suppliers =====

    public record SupplierReturnRequest(
            @NotNull UUID supplierId,
            @Size(max = 300) String reason,
            @NotEmpty @Valid List<SupplierReturnLineRequest> lines) {}

    /**
     * A return line names the batch to take stock from, not a product; the quantity is counted in
     * the given unit, above zero, with at most 3 fraction digits.
     */
    public record SupplierReturnLineRequest(
            @NotNull UUID batchId,
            @NotNull UUID unitId,
            @NotNull @Positive @Digits(integer = 16, fraction = 3) BigDecimal quantity) {}

    public record SupplierReturnResponse(
            UUID id, String number, UUID supplierId, Instant returnedAt, String reason,
            BigDecimal totalBase, List<SupplierReturnLineResponse> lines) {}

    /**
     * baseQuantity is a whole number (long), unlike the decimal quantity of the request line.
     */
    public record SupplierReturnLineResponse(
            UUID batchId, UUID productId, long baseQuantity,
            BigDecimal unitCost, BigDecimal lineValue) {}
}

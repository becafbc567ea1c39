/*
 * Request, result and read-model records for the inventory endpoints, grouped in one holder that
 * cannot be instantiated. Bean Validation annotations set the input rules, and @Valid on list
 * fields carries the checks into each line. AdjustmentRequest.quantityDelta has no constraint, so
 * zero and either sign pass validation. The result and read-model records are plain carriers with
 * no checks or logic.
 */
package com.bramefen.inventory.internal;

import jakarta.validation.Valid;
import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.Digits;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

public final class InventoryDtos {

    /**
     * The private constructor keeps the holder from being instantiated.
     */
    private InventoryDtos() {}

    /** A single-batch correction; the quantity delta is in base units and signed. */
    public record AdjustmentRequest(
            @NotNull UUID batchId,
            long quantityDelta,
            @NotNull StockAdjustment.Reason reason,
            @Size(max = 300) String note) {}

    public record StockCountRequest(
            @NotEmpty @Valid List<CountLine> lines,
            @Size(max = 300) String note) {}

    /**
     * A count of zero is accepted; a negative one is rejected.
     */
    public record CountLine(@NotNull UUID batchId, @PositiveOrZero long countedQuantity) {}

    /**
     * The stock already on the shelves when the business starts with the system. Each
     * line carries its own unit, so the stock can be entered in whatever unit the shelf
     * is counted in.
     */
    public record OpeningStockRequest(
            @NotEmpty @Valid List<OpeningStockLine> lines,
            @Size(max = 300) String note) {}

    /**
     * Quantity must be above zero, with at most 16 integer and 3 fraction digits, so 12.5 passes
     * and 0.0005 fails. unitCost may be zero but not negative. Batch number, expiry and serial are
     * optional.
     */
    public record OpeningStockLine(
            @NotNull UUID productId,
            @NotNull UUID unitId,
            @NotNull @Positive @Digits(integer = 16, fraction = 3) BigDecimal quantity,
            @NotNull @DecimalMin("0") BigDecimal unitCost,
            @Size(max = 50) String batchNumber,
            LocalDate expiryDate,
            @Size(max = 60) String serialNumber) {}

    // ----- results -----

    public record AdjustmentResult(UUID id, String number, String kind, int linesChanged,
                                   BigDecimal valueDelta) {}

    /**
     * Listing row returned by listAdjustments.
     */
    public record AdjustmentResponse(
            UUID id, String number, String kind, String reason, String note,
            UUID userId, BigDecimal valueDelta, Instant createdAt) {}

    // ----- read models -----

    public record StockRow(
            UUID productId, String nameAr, String nameEn, String color,
            String strength, long reorderLevel, long onHand, long sellable,
            LocalDate nearestExpiry, boolean lowStock, String display,
            List<String> serialNumbers) {}

    /**
     * Row of the role-checked batches endpoint; unlike StockRow, it carries unitCost.
     */
    public record BatchRow(
            UUID batchId, String batchNumber, LocalDate expiryDate, boolean expired,
            BigDecimal unitCost, Instant receivedAt, UUID supplierId,
            long remaining, String display, String serialNumber) {}

    /**
     * Row of the expiring endpoint, which is role-checked and whose rows carry valueAtCost.
     */
    public record ExpiringRow(
            UUID batchId, UUID productId, String nameAr, String strength,
            String batchNumber, LocalDate expiryDate, long daysLeft, long remaining,
            BigDecimal valueAtCost) {}

    public record MovementRow(
            Instant occurredAt, String type, long quantity, long balanceAfter,
            BigDecimal unitCost, String batchNumber, LocalDate expiryDate,
            String referenceType, UUID referenceId, String note, String serialNumber) {}

    /**
     * Wraps a product's movement rows between an opening and a closing balance.
     */
    public record ProductMovements(
            UUID productId, long openingBalance, List<MovementRow> movements,
            long closingBalance) {}

    public record AlternativeRow(
            UUID productId, String nameAr, String nameEn, String strength,
            String manufacturer, long sellable) {}
}

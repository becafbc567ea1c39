package com.bramefen.catalog.internal;

import jakarta.validation.Valid;
import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

/** The shapes the price-list update accepts. */
public final class PriceUpdateDtos {

    private PriceUpdateDtos() {}

    /** A price-list row, as it appears in the sheet. */
    public record PriceRow(
            Integer line,
            String nameAr,
            String nameEn,
            String strength,
            String manufacturer,
            String pack,
            String packSize,
            String price,
            String barcode) {}

    /**
     * The rows whose prices to preview.
     *
     * @param fromGuide whether the rows come from the drug guide rather than a price list
     */
    public record PriceUpdatePreviewRequest(
            boolean fromGuide,
            @DecimalMin("1") BigDecimal priceDivisor,
            @DecimalMin(value = "0", inclusive = false) BigDecimal roundingStep,
            @NotNull @Size(max = ImportDtos.MAX_ROWS) List<PriceRow> rows) {}

    /** A unit whose price the list would change. */
    public record PriceChange(
            UUID productId,
            String nameAr,
            String nameEn,
            String strength,
            String manufacturer,
            UUID unitId,
            String unitName,
            long unitFactor,
            BigDecimal oldPrice,
            BigDecimal newPrice,
            BigDecimal changePercent,
            String match,
            boolean uncertain,
            boolean large,
            Integer line,
            String source,
            List<UnitPriceChange> otherUnits) {}

    /** Another unit of the same product, with its price before and after the change. */
    public record UnitPriceChange(
            UUID unitId, String name, long factor, BigDecimal oldPrice, BigDecimal newPrice) {}

    /** A row that fits more than one product. */
    public record AmbiguousRow(int line, String name, String strength, List<String> candidates) {}

    public record UnmatchedRow(int line, String name, String strength) {}

    /** A product that several rows of the list price differently. */
    public record PriceConflict(
            UUID productId,
            String name,
            String strength,
            List<Integer> lines,
            List<BigDecimal> prices) {}

    public record PriceUpdatePreview(
            List<PriceChange> changes,
            int unchanged,
            int unmatched,
            List<UnmatchedRow> unmatchedRows,
            List<AmbiguousRow> ambiguous,
            int otherCurrency,
            int duplicates,
            List<PriceConflict> conflicts,
            int rejected,
            List<ImportDtos.RowProblem> problems) {}

    /** The chosen prices to write. */
    public record PriceUpdateApplyRequest(
            @NotBlank @Size(max = 150) String source,
            @DecimalMin(value = "0", inclusive = false) BigDecimal roundingStep,
            @NotEmpty @Size(max = ImportDtos.MAX_ROWS) List<@Valid ApplyChange> changes) {}

    /** One price to write; the unit is the one the preview offered. */
    public record ApplyChange(@NotNull UUID productId, @NotNull UUID unitId, @NotNull @DecimalMin(value = "0", inclusive = false) BigDecimal newPrice) {}

    public record PriceUpdateResult(int productsUpdated, int unitsUpdated) {}
}

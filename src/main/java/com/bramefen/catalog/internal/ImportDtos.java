package com.bramefen.catalog.internal;

import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

/** The shapes the spreadsheet importers accept. */
public final class ImportDtos {

    /** The most rows one import takes. */
    static final int MAX_ROWS = 50_000;

    private ImportDtos() {}

    /** One row the importer could not use: where it is and what is wrong with it. */
    public record RowProblem(int line, String code, String field, String value, String detail) {}

    /** The things a saved column matching can apply to. */
    public enum ImportTarget {
        PRODUCTS,
        GUIDE,
        PRICES
    }

    /** A column matching to remember for one kind of file. */
    public record ImportMappingRequest(
            @NotNull ImportTarget target,
            @NotBlank @Size(max = 64) String signature,
            @NotBlank @Size(max = 4000) String mapping) {}

    /** A saved matching as the controller answers it. */
    public record ImportMappingResponse(ImportTarget target, String signature, String mapping, Instant updatedAt) {}

    /** The fields of one spreadsheet row, each read from the column matched to it. */
    public record ProductRow(
            Integer line,
            String nameAr,
            String nameEn,
            String activeIngredient,
            String strength,
            String dosageForm,
            String manufacturer,
            String category,
            String location,
            String prescriptionRequired,
            String controlledSubstance,
            String barcode,
            String price,
            String unitName,
            String smallUnitName,
            String smallUnitsPerPack,
            String smallUnitPrice,
            String color,
            String material,
            String season,
            String madeIn,
            String modelNumber) {}

    public record ProductRowsRequest(
            boolean dryRun,
            @DecimalMin("1") BigDecimal priceDivisor,
            @DecimalMin(value = "0", inclusive = false) BigDecimal roundingStep,
            @Size(max = 50) String unitName,
            @Size(max = 50) String smallUnitName,
            @NotNull @Size(max = MAX_ROWS) List<ProductRow> rows) {}

    public record ProductRowsResult(int created, int existing, int rejected, List<RowProblem> problems) {}
}

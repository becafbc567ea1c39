package com.bramefen.catalog.internal;

import com.bramefen.catalog.DosageForm;
import com.bramefen.catalog.internal.ImportDtos.RowProblem;

import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/** The shapes of the drug guide's import, search and links. */
public final class GuideDtos {

    private GuideDtos() {}

    /** The fields of one guide row, each read from the column matched to it. */
    public record GuideRow(
            Integer line,
            String nameAr,
            String nameEn,
            String activeIngredient,
            String strength,
            String dosageForm,
            String manufacturer,
            String pack,
            String packSize,
            String price,
            String barcode) {}

    public record GuideImportRequest(
            boolean dryRun,
            @Size(max = 150) String source,
            @DecimalMin("1") BigDecimal priceDivisor,
            @NotNull @Size(max = ImportDtos.MAX_ROWS) List<GuideRow> rows) {}

    /**
     * What an import did: entries added, updated and left as they were, rows not read, entries
     * newly linked to products, and how many linked products the guide would now reprice.
     */
    public record GuideImportResult(int added, int updated, int unchanged, int rejected,
            List<RowProblem> problems, int linked, int differences) {}

    /** The guide as it stands: its entries, those linked, its latest change, and a mark of its content. */
    public record GuideStatus(long items, long linked, Instant updatedAt, String source, long version) {}

    public record GuideClearResult(int removed) {}

    public record GuideItemResponse(UUID id, String nameAr, String nameEn, String activeIngredient,
            String strength, DosageForm dosageForm, String manufacturer, String pack, Long packSize,
            BigDecimal price, String barcode, String category, Boolean service, UUID productId,
            String source, Instant updatedAt) {

        static GuideItemResponse of(GuideItem item) {
            return new GuideItemResponse(item.getId(), item.getNameAr(), item.getNameEn(),
                    item.getActiveIngredient(), item.getStrength(), item.getDosageForm(),
                    item.getManufacturer(), item.getPack(), item.getPackSize(), item.getPrice(),
                    item.getBarcode(), item.getCategory(), item.getService(), item.getProductId(),
                    item.getSource(), item.getUpdatedAt());
        }
    }
}

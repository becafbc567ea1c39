/*
 * Exposes the catalogue's spreadsheet endpoints under /api/catalog: one adds product rows, two
 * preview and apply price-list changes, and two read and store column matchings. Each handler
 * checks that the caller holds the OWNER or PHARMACIST role, validates its body where it takes
 * one, and hands the request to a single service call whose result becomes the response. The
 * controller keeps no state of its own, so nothing links a preview to a later apply beyond what
 * the two requests carry.
 */
package com.bramefen.catalog.internal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Fills the catalogue from spreadsheets of products and prices. */
@Tag(
        name = "Lists and prices",
        description = "Product lists and price lists from any spreadsheet: the frontend reads the file"
                + " and matches its columns to fields, the backend checks and imports the rows."
                + " New prices are previewed before they apply.")
@RestController
@RequestMapping("/api/catalog")
public class ImportController {

    /**
     * Each service is injected through the constructor and used only by its own endpoints: product
     * rows by the import, price updates by preview and apply, and mappings by list and save.
     */
    private final ProductRowsImporter productRows;
    private final PriceUpdateService priceUpdates;
    private final ImportMappingService mappings;

    public ImportController(ProductRowsImporter productRows, PriceUpdateService priceUpdates,
            ImportMappingService mappings) {
        this.productRows = productRows;
        this.priceUpdates = priceUpdates;
        this.mappings = mappings;
    }

    /**
     * A body that fails bean validation, or a caller holding neither role, is turned away before
     * the importer is reached.
     */
    @Operation(
            operationId = "importProductRows",
            summary = "Add products from the rows of a spreadsheet, with the columns already matched to fields",
            description = "A product that is already there (same name and strength) is skipped. Rows"
                    + " with problems are reported by line and skipped. With `dryRun` nothing is saved.")
    @PostMapping("/products/import-rows")
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public ImportDtos.ProductRowsResult importProductRows(@Valid @RequestBody ImportDtos.ProductRowsRequest request) {
        return productRows.importRows(request);
    }

    @Operation(
            operationId = "previewPriceUpdate",
            summary = "Find the products of a price list (or of the drug guide) and show their old and new prices",
            description = "Nothing changes. Products are found by barcode, by the guide entry they were"
                    + " added from, or by name and strength.")
    @PostMapping("/price-updates/preview")
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public PriceUpdateDtos.PriceUpdatePreview previewPriceUpdate(
            @Valid @RequestBody PriceUpdateDtos.PriceUpdatePreviewRequest request) {
        return priceUpdates.preview(request);
    }

    @Operation(
            operationId = "applyPriceUpdate",
            summary = "Apply the chosen new prices; each product's other units keep their ratio to the changed one")
    @PostMapping("/price-updates/apply")
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public PriceUpdateDtos.PriceUpdateResult applyPriceUpdate(
            @Valid @RequestBody PriceUpdateDtos.PriceUpdateApplyRequest request) {
        // Apply is its own request, separate from preview, and the price service works from
        // whatever this body lists.
        return priceUpdates.apply(request);
    }

    /**
     * target is a required query parameter bound to the ImportTarget enum by constant name, so a
     * missing or unknown value fails before the service runs, while a target with nothing saved
     * yields an empty list.
     */
    @Operation(
            operationId = "listImportMappings",
            summary = "The saved column matchings for one kind of import, newest first")
    @GetMapping("/import-mappings")
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public List<ImportDtos.ImportMappingResponse> listMappings(
            @RequestParam ImportDtos.ImportTarget target) {
        return mappings.list(target);
    }

    /**
     * It is a PUT because saving replaces in place: the service overwrites the stored matching
     * with the same target and signature instead of adding a second one, then returns what is
     * stored.
     */
    @Operation(
            operationId = "saveImportMapping",
            summary = "Remember how the columns of this kind of file were matched, for the next file like it")
    @PutMapping("/import-mappings")
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public ImportDtos.ImportMappingResponse saveMapping(
            @Valid @RequestBody ImportDtos.ImportMappingRequest request) {
        return mappings.save(request);
    }
}

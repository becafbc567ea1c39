/*
 * Thin HTTP layer over GuideService for the drug guide: importing spreadsheet rows, searching,
 * reading the guide's status, linking an entry to a product, and clearing the guide. Each handler
 * passes its inputs straight through and returns the service's answer unchanged. Every endpoint
 * requires the OWNER or PHARMACIST role.
 */
package com.bramefen.catalog.internal;

import com.bramefen.common.PageResult;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.UUID;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** The drug guide: medicines as lists and spreadsheets describe them, ready to become products. */
@Tag(
        name = "Drug guide",
        description = "Medicines and items from a guide or price list, which products are added from"
                + " and whose prices the catalogue can follow.")
@RestController
@RequestMapping("/api/catalog/guide")
public class GuideController {

    /**
     * The only collaborator; all behaviour lives in the service.
     */
    private final GuideService guide;

    public GuideController(GuideService guide) {
        this.guide = guide;
    }

    /**
     * Rows arrive already matched to fields. The request is bean-validated first, so more than
     * ImportDtos.MAX_ROWS rows, a price divisor below 1 or a source longer than 150 characters is
     * refused before any row is read.
     */
    @Operation(
            operationId = "importGuideRows",
            summary = "Add or update guide entries from the rows of a spreadsheet, with the columns already matched to fields",
            description = "An entry already there (same name, strength, manufacturer and pack) is updated. Rows"
                    + " with problems are reported by line and skipped. With `dryRun` nothing is saved.")
    @PostMapping("/import-rows")
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public GuideDtos.GuideImportResult importRows(@Valid @RequestBody GuideDtos.GuideImportRequest request) {
        return guide.importRows(request);
    }

    @Operation(
            operationId = "searchGuide",
            summary = "Search the guide by name, active ingredient, manufacturer or barcode")
    @GetMapping("/items")
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public PageResult<GuideDtos.GuideItemResponse> search(
            @RequestParam(required = false) String q,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "50") int size) {
        // q is optional. page and size default to 0 and 50 and go to the service exactly as given,
        // because the controller does not bound them.
        return guide.search(q, page, size);
    }

    @Operation(
            operationId = "getGuideStatus",
            summary = "How many entries the guide holds, how many are linked to products, and its latest change")
    @GetMapping("/status")
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public GuideDtos.GuideStatus status() {
        return guide.status();
    }

    @Operation(
            operationId = "linkGuideItem",
            summary = "Join a guide entry to the product that is the same medicine",
            description = "A product joined to another entry is released from it. An entry already joined to"
                    + " another product is refused with `409 GUIDE_ITEM_LINKED`.")
    @PostMapping("/items/{id}/link")
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public GuideDtos.GuideItemResponse link(@PathVariable UUID id, @RequestParam UUID productId) {
        // The entry id comes from the path, while productId is a required query parameter rather
        // than part of the body.
        return guide.link(id, productId);
    }

    @Operation(
            operationId = "clearGuide",
            summary = "Discard the whole guide; the products added from it stay as they are")
    @DeleteMapping
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public GuideDtos.GuideClearResult clear() {
        // Takes no confirmation: a single DELETE on the collection path asks the service to
        // discard the whole guide, and the result reports how many entries were removed.
        return guide.clear();
    }
}

/*
 * Exposes the product catalogue over HTTP under /api/catalog/products, turning each request into
 * one call on ProductService and returning what the service gives back. Every write endpoint
 * carries a role check: repricing is limited to OWNER, and the other writes are open to OWNER or
 * PHARMACIST. Of the reads, only the deletable check has a role check here. Only product creation
 * is routed through RequestOnce with an optional requestId, while every other handler calls the
 * service directly.
 */
package com.bramefen.catalog.internal;

import com.bramefen.common.PageResult;
import com.bramefen.common.RequestOnce;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * The tag groups every operation below under one heading in the generated OpenAPI document, and
 * each operationId names its operation there.
 */
@Tag(name = "Products", description = "The catalogue: products with their sale units (pill, strip, box), prices and barcodes.")
@RestController
@RequestMapping("/api/catalog/products")
public class ProductController {

    private final ProductService products;
    /**
     * Used by create alone; no other handler passes through it.
     */
    private final RequestOnce once;

    /**
     * Both collaborators arrive through the constructor and are held in final fields, so they are
     * set once and never swapped.
     */
    public ProductController(ProductService products, RequestOnce once) {
        this.products = products;
        this.once = once;
    }

    @Operation(operationId = "createProduct",
            summary = "Add a product with its sale units, prices and barcodes")
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public ProductDtos.ProductResponse create(
            @RequestParam(required = false) UUID requestId,
            @Valid @RequestBody ProductDtos.ProductRequest request) {
        // The requestId is optional, so once.run may receive null; the label "PRODUCT", the
        // request body and the expected response class go with it, and products.create is passed
        // as a lambda so it runs only when once.run calls it, not before.
        return once.run(requestId, "PRODUCT", request, ProductDtos.ProductResponse.class,
                () -> products.create(request));
    }

    @Operation(operationId = "updateProduct", summary = "Change a product and its sale units")
    @PutMapping("/{id}")
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public ProductDtos.ProductResponse update(@PathVariable UUID id,
            @Valid @RequestBody ProductDtos.ProductRequest request) {
        // Unlike create, update takes no requestId and does not go through once, so each repeated
        // PUT reaches the service.
        return products.update(id, request);
    }

    @Operation(operationId = "getProduct", summary = "One product with its sale units")
    @GetMapping("/{id}")
    public ProductDtos.ProductResponse get(@PathVariable UUID id) {
        // No role check is declared on this handler.
        return products.get(id);
    }

    @Operation(operationId = "getProductPhoto",
            summary = "A product's own photo, as a data URL, with its version",
            description = "What a till keeps on the device, to show the photo offline too: it fetches it again only when the product's "
                    + "`photoVersion` is no longer the one it kept. A product without a photo answers 404.")
    @GetMapping("/{id}/photo")
    public ProductDtos.ProductPhotoResponse photo(@PathVariable UUID id) {
        // The 404 for a product without a photo is not produced here, since this handler only
        // forwards the id; it has to come from the service.
        return products.photo(id);
    }

    @Operation(operationId = "searchProducts",
            summary = "Search by name, active ingredient, manufacturer or barcode")
    @GetMapping
    public PageResult<ProductDtos.ProductResponse> search(
            @RequestParam(required = false) String q,
            @RequestParam(defaultValue = "false") boolean includeInactive,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "50") int size) {
        // With no parameters the call asks for page 0 with 50 results and active products only,
        // and q arrives as null. Page and size are not bounded here, so values such as a negative
        // page reach the service unchanged.
        return products.search(q, includeInactive, page, size);
    }

    @Operation(operationId = "findProductByBarcode",
            summary = "Look up a scanned barcode: every product and sale unit it belongs to",
            description = "Usually one match; some makers print the same code on several products, then the till asks which one it is. "
                    + "Active products come first. An unknown barcode gives an empty list.")
    @GetMapping("/barcode/{barcode}")
    public List<ProductDtos.BarcodeLookupResponse> byBarcode(@PathVariable String barcode) {
        // An unknown barcode yields an empty list rather than a 404, and the order of the matches
        // is whatever the service returns.
        return products.lookupBarcode(barcode);
    }

    @Operation(operationId = "deactivateProduct", summary = "Stop selling a product (it stays in the history)")
    @PostMapping("/{id}/deactivate")
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public ProductDtos.ProductResponse deactivate(@PathVariable UUID id) {
        // Deactivate and activate are the same service call with the flag fixed, and both return
        // the product in its new state.
        return products.setActive(id, false);
    }

    @Operation(operationId = "activateProduct", summary = "Sell a deactivated product again")
    @PostMapping("/{id}/activate")
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public ProductDtos.ProductResponse activate(@PathVariable UUID id) {
        // Passing true undoes a deactivation through the same setActive path.
        return products.setActive(id, true);
    }

    @Operation(operationId = "deleteProduct",
            summary = "Delete a product that no stock, sale, purchase or appointment names (made by mistake, or twice)",
            description = "Its units, barcodes, item code and photo go with it, and the drug guide entry it was added from can be "
                    + "added again. A product with a batch, a stock movement, a sale, a purchase (a draft too) or an appointment "
                    + "(a cancelled one too) is refused with `409 PRODUCT_IN_USE`: it can only stop being sold (`deactivate`), "
                    + "so its receipts, stock and books stay whole.")
    @DeleteMapping("/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public void delete(@PathVariable UUID id) {
        // The handler itself returns nothing, so a success answers 204 with no body; the 409
        // PRODUCT_IN_USE refusal has to be raised from products.delete.
        products.delete(id);
    }

    @Operation(operationId = "getProductDeletable",
            summary = "Whether a product can be deleted: no stock, sale, purchase or appointment names it",
            description = "What the product's page asks before it offers to delete it.")
    @GetMapping("/{id}/deletable")
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public ProductDtos.ProductDeletableResponse deletable(@PathVariable UUID id) {
        // This check carries the same roles as delete, so a user allowed to ask is also allowed to
        // delete.
        return products.deletable(id);
    }

    @Operation(operationId = "repriceProducts",
            summary = "Change all prices by a percentage, optionally for one category only")
    @PostMapping("/reprice")
    @PreAuthorize("hasRole('OWNER')")
    public ProductDtos.RepriceResult reprice(@Valid @RequestBody ProductDtos.RepriceRequest request) {
        // This is the only endpoint restricted to OWNER alone, and its body is validated before
        // the service sees it.
        return products.reprice(request);
    }

    @Operation(operationId = "importProducts",
            summary = "Import products from a CSV file (in Excel: save as CSV UTF-8)",
            description = "The body is the CSV file itself. Only `name_ar`, `unit1_name` and `unit1_price` are required; all columns: "
                    + "`name_ar, name_en, active_ingredient, strength, dosage_form, manufacturer, category, prescription_required, "
                    + "controlled_substance, price_currency, reorder_level, location, unit1_name, unit1_price, unit1_barcode, "
                    + "unit2_name, unit2_factor, unit2_price, unit2_barcode, unit3_name, unit3_factor, unit3_price, unit3_barcode`. "
                    + "Example: `products-example.csv`.")
    @PostMapping(path = "/import", consumes = {"text/csv", "text/plain", "application/octet-stream"})
    @PreAuthorize("hasAnyRole('OWNER', 'PHARMACIST')")
    public ProductDtos.ImportResult importCsv(@RequestBody byte[] content) {
        // The body is bound as raw bytes with no @Valid, so character decoding, column parsing and
        // checks for required columns are all left to importCsv.
        return products.importCsv(content);
    }
}

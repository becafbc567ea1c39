/*
 * Holds the records that the catalog's web API reads and writes. Request records carry Bean
 * Validation constraints, which are checked when a request is bound, and ProductRequest cascades
 * into each UnitRequest through @Valid. A UnitRequest becomes a UnitSpec through toSpec. Response
 * records are built from the entities by their static of factories: ProductResponse.of maps each
 * unit through UnitResponse.of and spreads the product's attributes into flat fields, and
 * CategoryResponse.of copies a category's id and name.
 */
package com.bramefen.catalog.internal;

import com.bramefen.catalog.DosageForm;
import com.bramefen.catalog.SerialTracking;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.DecimalMax;
import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

/**
 * Only a namespace for the records, so it is final and its constructor is private.
 */
public final class ProductDtos {

  private ProductDtos() {
  }

  public record ProductRequest(
      @NotBlank @Size(max = 200) String nameAr,
      @Size(max = 200) String nameEn,
      @Size(max = 200) String activeIngredient,
      @Size(max = 50) String strength,
      DosageForm dosageForm,
      @Size(max = 150) String manufacturer,
      UUID categoryId,
      Boolean prescriptionRequired,
      Boolean controlledSubstance,
      @Pattern(regexp = "[A-Za-z]{3}") String priceCurrency,
      @PositiveOrZero Long reorderLevel,
      @Size(max = 500) String notes,
      @Size(max = 100) String location,
      @NotEmpty @Size(max = ProductUnitsValidator.MAX_UNITS) @Valid List<UnitRequest> units,
      Boolean allowSharedBarcodes,
      UUID guideItemId,
      @Schema(description = "A service, sold without stock (a car screen's apps installed, a repair's labour); "
          + "left out, a new product is goods and an existing one stays as it is")
      Boolean service,
      @Schema(description = "Whether each piece is numbered, a phone by its IMEI, and so received and sold one by "
          + "one; left out, a new product is counted and an existing one stays as it is. It can't change while "
          + "stock is on hand (409 SERIAL_TRACKING_HAS_STOCK)")
      SerialTracking serialTracking,
      @Schema(description = "Its warranty from the day it is sold, an ISO 8601 period: P1Y a year, P6M six "
          + "months, P7D a week. Empty removes it; left out, a new product has none and an existing one keeps its "
          + "own")
      @Size(max = 10) String warrantyPeriod,
      @Schema(description = "Sold by the kilo (fruit, vegetables, cheese): its one unit is the kilo, factor "
          + "1000, priced per kilo, and stock is counted in grams. Left out, a new product is counted and an "
          + "existing one stays as it is. It can't change once stock is recorded (409 SOLD_BY_WEIGHT_HAS_STOCK)")
      Boolean soldByWeight,
      @Schema(description = "A short number, 1 to 99999, for an item without a barcode: typed at the till, and "
          + "the item's number on a scale's labels. Empty removes it; left out, an existing product keeps its "
          + "own. Another product's is refused (409 ITEM_CODE_TAKEN)")
      @Size(max = 10) String itemCode,
      @Schema(description = "The picture on its tile in the till's panel of items without a barcode, one of "
          + "the program's own (a ProductPicture: TOMATO, BREAD…). Empty removes it; left out, an existing "
          + "product keeps its own. Another name is refused (422 INVALID_PRODUCT)")
      @Size(max = 20) String picture,
      @Schema(description = "A category by its name, when categoryId is left out: the shop's of that name, "
          + "made if it has none. An item added from the guide goes into its group («خضار», «فواكه») this way")
      @Size(max = 100) String categoryName,
      @Schema(description = "A clothes shop's colour of it, shown after its name at the till, on receipts and "
          + "in every list («قميص كلاسيك» in «أبيض»: «قميص كلاسيك أبيض»), and searched with it. Empty removes it; "
          + "left out, an existing product keeps its own. So for the four after it")
      @Size(max = 50) String color,
      @Schema(description = "What it is made of («قطن 100%»)") @Size(max = 100) String material,
      @Schema(description = "Its season («صيفي», «شتوي»)") @Size(max = 50) String season,
      @Schema(description = "The country it was made in («تركيا»)") @Size(max = 100) String madeIn,
      @Schema(description = "The maker's model number, which its sizes and colours share; searched with its name")
      @Size(max = 50) String modelNumber,
      @Schema(description = "Its own photo, which the shop took of it, shown on its tile in the till's panel of "
          + "items without a barcode in place of the program's picture: a PNG, JPEG or WebP picture of at most "
          + "150 KB, as a data URL (data:image/jpeg;base64,…). Empty removes it; left out, an existing product "
          + "keeps its own. Anything else is refused (422 PHOTO_INVALID, 422 PHOTO_TOO_LARGE)")
      @Size(max = 300_000) String photo
  ) {}

  public record UnitRequest(
      @NotBlank @Size(max = 50) String name,
      @Positive long factor,
      @Size(max = 64) String barcode,
      @NotNull @DecimalMin(value = "0", inclusive = false) BigDecimal sellPrice,
      Boolean defaultForSale) {

    /**
     * Only an explicit true marks the unit as the default for sale; null and false both become
     * false in the spec.
     */
    UnitSpec toSpec() {
      return new UnitSpec(name, factor, barcode, sellPrice, Boolean.TRUE.equals(defaultForSale));
    }
  }

  /**
   * Exposes photoVersion instead of the photo itself, so a listing does not carry the image data
   * URLs.
   */
  public record ProductResponse(UUID id, String nameAr, String nameEn, String activeIngredient,
      String strength, DosageForm dosageForm, String manufacturer, UUID categoryId,
      boolean prescriptionRequired, boolean controlledSubstance, String priceCurrency,
      long reorderLevel, boolean active, String notes, String location, List<UnitResponse> units,
      boolean service, SerialTracking serialTracking, String warrantyPeriod, boolean soldByWeight,
      String itemCode, ProductPicture picture, String color, String material, String season,
      String madeIn, String modelNumber,
      @Schema(description = "The mark of its own photo, which changes whenever the photo does; none without one. "
          + "The photo itself is fetched apart (GET /api/catalog/products/{id}/photo)")
      String photoVersion) {

    /**
     * Maps a loaded product into its response. It needs the product's units and attributes to be
     * readable at the time of the call.
     */
    static ProductResponse of(Product product) {
      // The attributes are read once, then their five parts fill color, material, season, madeIn
      // and modelNumber.
      var attributes = product.getAttributes();
      // Units keep the order in which the product returns them. Stream.toList gives an
      // unmodifiable list, so callers cannot add units to a response.
      return new ProductResponse(product.getId(), product.getNameAr(), product.getNameEn(),
          product.getActiveIngredient(), product.getStrength(), product.getDosageForm(),
          product.getManufacturer(), product.getCategoryId(), product.isPrescriptionRequired(),
          product.isControlledSubstance(), product.getPriceCurrency(), product.getReorderLevel(),
          product.isActive(), product.getNotes(), product.getLocation(),
          product.getUnits().stream().map(UnitResponse::of).toList(), product.isService(),
          product.getSerialTracking(), product.getWarrantyPeriod(), product.isSoldByWeight(),
          product.getItemCode(), product.getPicture(), attributes.color(), attributes.material(),
          attributes.season(), attributes.madeIn(), attributes.modelNumber(),
          product.getPhotoVersion());
    }
  }

  /**
   * A product's own photo: its image and the mark ({@code version}) that changes whenever the photo does.
   */
  public record ProductPhotoResponse(String version, String image) {}

  /**
   * Whether a product may be permanently deleted.
   */
  public record ProductDeletableResponse(boolean deletable) {}

  /**
   * Mirrors one ProductUnit, including its id, which UnitRequest does not carry.
   */
  public record UnitResponse(UUID id, String name, long factor, String barcode,
      BigDecimal sellPrice, boolean defaultForSale) {

    /**
     * Copies each of the unit's fields one for one, with no conversion.
     */
    static UnitResponse of(ProductUnit unit) {
      return new UnitResponse(unit.getId(), unit.getName(), unit.getFactor(), unit.getBarcode(),
          unit.getSellPrice(), unit.isDefaultForSale());
    }
  }

  /**
   * Pairs a product's response with one unit's response, so a caller gets both the product and the
   * particular unit in a single result.
   */
  public record BarcodeLookupResponse(ProductResponse product, UnitResponse unit) {}

  /** A change of prices by a percentage, optionally limited to a category or currency and rounded to a step. */
  public record RepriceRequest(
      @NotNull @DecimalMin("-90") @DecimalMax("1000") BigDecimal percent,
      UUID categoryId,
      @Pattern(regexp = "[A-Za-z]{3}") String priceCurrency,
      @DecimalMin(value = "0", inclusive = false) BigDecimal roundingStep) {}

  /**
   * Counts the products and, separately, the units whose prices were changed. For example, two
   * products with three units each give 2 and 6.
   */
  public record RepriceResult(int productsUpdated, int unitsUpdated) {}

  /**
   * A category name must be non-blank and at most 100 characters.
   */
  public record CategoryRequest(@NotBlank @Size(max = 100) String name) {}

  /**
   * Carries only the category's id and name.
   */
  public record CategoryResponse(UUID id, String name) {
    static CategoryResponse of(Category category) {
      return new CategoryResponse(category.getId(), category.getName());
    }
  }

  /**
   * created and skipped count the rows handled, and errors lists each failed row. A file with no
   * errors has an empty list here.
   */
  public record ImportResult(int created, int skipped, List<ImportError> errors) {}

  /**
   * Ties a message to the line of the imported input that failed.
   */
  public record ImportError(int line, String message) {}
}

/*
 * Holds a product's descriptive fields as an immutable value, with copy methods that each rebuild
 * the whole record with exactly one component replaced. Callers change a field by using the
 * returned copy, since the record itself never changes. Every copy method passes all twenty
 * components by position in declaration order, so adding, removing or reordering a component means
 * editing each of these constructor calls.
 */
package com.bramefen.catalog.internal;

import com.bramefen.catalog.DosageForm;
import com.bramefen.catalog.SerialTracking;

import java.util.UUID;

/**
 * One product's own details, with copies that change a single one of them.
 */
record ProductDetails(String nameAr, String nameEn, String activeIngredient, String strength,
    DosageForm dosageForm, String manufacturer, UUID categoryId, boolean prescriptionRequired,
    boolean controlledSubstance, String priceCurrency, long reorderLevel, String notes, String location,
    boolean service, SerialTracking serialTracking, String warrantyPeriod, boolean soldByWeight,
    String itemCode, ProductPicture picture, ProductAttributes attributes) {

  /**
   * Arguments are matched only by position, and notes and location are both strings, so swapping
   * them here would still compile while quietly putting the value in the wrong field.
   */
  ProductDetails withLocation(String newLocation) {
    return new ProductDetails(nameAr, nameEn, activeIngredient, strength, dosageForm, manufacturer, categoryId,
        prescriptionRequired, controlledSubstance, priceCurrency, reorderLevel, notes, newLocation, service,
        serialTracking, warrantyPeriod, soldByWeight, itemCode, picture, attributes);
  }

  ProductDetails withService(boolean newService) {
    return new ProductDetails(nameAr, nameEn, activeIngredient, strength, dosageForm, manufacturer, categoryId,
        prescriptionRequired, controlledSubstance, priceCurrency, reorderLevel, notes, location, newService,
        serialTracking, warrantyPeriod, soldByWeight, itemCode, picture, attributes);
  }

  /**
   * No compact constructor is declared, so these copies check nothing, and a null argument is
   * stored as given.
   */
  ProductDetails withSerialTracking(SerialTracking newTracking) {
    return new ProductDetails(nameAr, nameEn, activeIngredient, strength, dosageForm, manufacturer, categoryId,
        prescriptionRequired, controlledSubstance, priceCurrency, reorderLevel, notes, location, service,
        newTracking, warrantyPeriod, soldByWeight, itemCode, picture, attributes);
  }

  ProductDetails withWarrantyPeriod(String newPeriod) {
    return new ProductDetails(nameAr, nameEn, activeIngredient, strength, dosageForm, manufacturer, categoryId,
        prescriptionRequired, controlledSubstance, priceCurrency, reorderLevel, notes, location, service,
        serialTracking, newPeriod, soldByWeight, itemCode, picture, attributes);
  }

  /**
   * The service and soldByWeight flags sit among other booleans and strings, so a flag in the
   * wrong slot still compiles; keep each new value in its own position.
   */
  ProductDetails withSoldByWeight(boolean newSoldByWeight) {
    return new ProductDetails(nameAr, nameEn, activeIngredient, strength, dosageForm, manufacturer, categoryId,
        prescriptionRequired, controlledSubstance, priceCurrency, reorderLevel, notes, location, service,
        serialTracking, warrantyPeriod, newSoldByWeight, itemCode, picture, attributes);
  }

  ProductDetails withPicture(ProductPicture newPicture) {
    return new ProductDetails(nameAr, nameEn, activeIngredient, strength, dosageForm, manufacturer, categoryId,
        prescriptionRequired, controlledSubstance, priceCurrency, reorderLevel, notes, location, service,
        serialTracking, warrantyPeriod, soldByWeight, itemCode, newPicture, attributes);
  }

  ProductDetails withItemCode(String newItemCode) {
    return new ProductDetails(nameAr, nameEn, activeIngredient, strength, dosageForm, manufacturer, categoryId,
        prescriptionRequired, controlledSubstance, priceCurrency, reorderLevel, notes, location, service,
        serialTracking, warrantyPeriod, soldByWeight, newItemCode, picture, attributes);
  }

  /**
   * The picture and attributes components are passed as references, so the copy shares those
   * objects with the original.
   */
  ProductDetails withAttributes(ProductAttributes newAttributes) {
    return new ProductDetails(nameAr, nameEn, activeIngredient, strength, dosageForm, manufacturer, categoryId,
        prescriptionRequired, controlledSubstance, priceCurrency, reorderLevel, notes, location, service,
        serialTracking, warrantyPeriod, soldByWeight, itemCode, picture, newAttributes);
  }
}

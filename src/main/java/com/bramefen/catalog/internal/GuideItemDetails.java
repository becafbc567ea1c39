/*
 * An immutable record of a guide entry's descriptive fields. Each with-method builds a new record
 * that differs in a single component and leaves the receiver untouched, so callers can adjust a
 * copy safely.
 */
package com.bramefen.catalog.internal;

import com.bramefen.catalog.DosageForm;

import java.math.BigDecimal;

record GuideItemDetails(String nameAr, String nameEn, String activeIngredient, String strength, DosageForm dosageForm,
                        String manufacturer, String pack, Long packSize, BigDecimal price, String barcode,
                        String category, Boolean service) {

    /**
     * The copy has a null price, which is allowed because price is a boxed BigDecimal.
     */
    GuideItemDetails withoutPrice() {
        return new GuideItemDetails(nameAr, nameEn, activeIngredient, strength, dosageForm, manufacturer, pack,
                packSize, null, barcode, category, service);
    }

    GuideItemDetails withCategory(String newCategory) {
        return new GuideItemDetails(nameAr, nameEn, activeIngredient, strength, dosageForm, manufacturer, pack,
                packSize, price, barcode, newCategory, service);
    }

    /**
     * The primitive argument is autoboxed, so the copy's service is never null, even when the
     * original's was.
     */
    GuideItemDetails withService(boolean isService) {
        return new GuideItemDetails(nameAr, nameEn, activeIngredient, strength, dosageForm, manufacturer, pack,
                packSize, price, barcode, category, isService);
    }
}

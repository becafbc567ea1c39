package com.bramefen.catalog.internal;

import com.bramefen.common.BusinessException;
import com.bramefen.common.TextNormalizer;

/**
 * The plain-text attributes of a product: colour, material, season, the
 * country it was made in and its model number.
 *
 * <p>On an update, an attribute left out of the request keeps the value it had.
 */
record ProductAttributes(String color, String material, String season, String madeIn, String modelNumber) {

    static final ProductAttributes NONE = new ProductAttributes(null, null, null, null, null);

    static ProductAttributes of(ProductDtos.ProductRequest request) {
        return new ProductAttributes(
                tidy(request.color(), 50, "colour"),
                tidy(request.material(), 100, "material"),
                tidy(request.season(), 50, "season"),
                tidy(request.madeIn(), 100, "country it was made in"),
                tidy(request.modelNumber(), 50, "model number"));
    }

    /**
     * The values to keep for a product updated without saying something new: the
     * ones of this request where there are any, and the ones it had otherwise.
     */
    ProductAttributes keepingLeftOut(ProductDtos.ProductRequest request, ProductAttributes own) {
        return new ProductAttributes(
                request.color() == null ? own.color : color,
                request.material() == null ? own.material : material,
                request.season() == null ? own.season : season,
                request.madeIn() == null ? own.madeIn : madeIn,
                request.modelNumber() == null ? own.modelNumber : modelNumber);
    }

    private static String tidy(String value, int max, String field) {
        String tidied = TextNormalizer.tidy(value);
        if (tidied != null && tidied.length() > max) {
            throw new BusinessException("INVALID_PRODUCT",
                    "The " + field + " can have at most " + max + " characters");
        }
        return tidied;
    }
}

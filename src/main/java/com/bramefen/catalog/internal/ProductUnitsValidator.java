package com.bramefen.catalog.internal;

import com.bramefen.common.BusinessException;
import com.bramefen.common.TextNormalizer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Validates a product's unit ladder before anything is stored and fills in the default unit for
 * sale when none is marked.
 *
 * <p>A failure means the catalog could not represent the product (a box holding two and a half
 * pills), not that a UI field was mis-filled.
 */
public final class ProductUnitsValidator {

    static final int MAX_UNITS = 5;

    /** Grams in a kilo, the base units of a weighed product. */
    public static final long GRAMS_PER_KILO = 1000;

    private ProductUnitsValidator() {
    }

    /**
     * Validates a packaged product's units; the largest unit sells by default unless another is
     * marked.
     */
    public static List<UnitSpec> validate(List<UnitSpec> units) {
        return validate(units, false);
    }

    /**
     * Validates against the product's kind: a weighed product can only carry the kilo unit, a
     * packaged one a ladder of units whose factors divide each other.
     */
    public static List<UnitSpec> validate(List<UnitSpec> units, boolean soldByWeight) {
        if (soldByWeight) {
            return validateWeighed(units);
        }
        if (units == null || units.isEmpty()) {
            throw invalid("A product needs at least one unit");
        }
        if (units.size() > MAX_UNITS) {
            throw invalid("A product can have at most " + MAX_UNITS + " units");
        }
        Set<Long> factors = new HashSet<>();
        Set<String> names = new HashSet<>();
        Set<String> barcodes = new HashSet<>();
        int defaultsMarked = 0;
        List<UnitSpec> normalized = new ArrayList<>();
        for (UnitSpec unit : units) {
            String name = unit.name() == null ? "" : unit.name().trim();
            if (name.isEmpty()) {
                throw invalid("Every unit needs a name");
            }
            if (unit.factor() < 1) {
                throw invalid("Unit factors must be 1 or more (" + name + ")");
            }
            if (!factors.add(unit.factor())) {
                throw invalid("Two units have the same factor " + unit.factor());
            }
            if (!names.add(TextNormalizer.normalize(name))) {
                throw invalid("Two units are called " + name);
            }
            if (unit.sellPrice() == null || unit.sellPrice().signum() <= 0) {
                throw invalid("The sell price of " + name + " must be positive");
            }
            String barcode = TextNormalizer.blankToNull(TextNormalizer.normalizeDigits(unit.barcode()));
            if (barcode != null && !barcodes.add(barcode)) {
                throw invalid("Barcode " + barcode + " is used twice");
            }
            if (unit.defaultForSale()) {
                defaultsMarked++;
            }
            normalized.add(new UnitSpec(name, unit.factor(), barcode, unit.sellPrice(), unit.defaultForSale()));
        }

        if (!factors.contains(1L)) {
            // Stock is counted in base units; with no base unit there is no base to count.
            throw invalid("One unit must be the base unit with factor 1 (for example a pill)");
        }
        if (defaultsMarked > 1) {
            throw invalid("Only one unit can be the default for sale");
        }
        if (defaultsMarked == 0) {
            // Nothing marked: the largest unit becomes the default for sale.
            UnitSpec largest = normalized.stream().max(Comparator.comparingLong(UnitSpec::factor)).orElseThrow();
            normalized.replaceAll(u -> u == largest
                    ? new UnitSpec(u.name(), u.factor(), u.barcode(), u.sellPrice(), true) : u);
        }

        // Each unit must hold a whole number of the next smaller unit.
        normalized.sort(Comparator.comparingLong(UnitSpec::factor));
        for (int i = 1; i < normalized.size(); i++) {
            UnitSpec smaller = normalized.get(i - 1);
            UnitSpec bigger = normalized.get(i);
            if (bigger.factor() % smaller.factor() != 0) {
                throw new BusinessException("UNITS_NOT_WHOLE",
                        bigger.name() + " (" + bigger.factor() + ") doesn't hold a whole number of "
                        + smaller.name() + " (" + smaller.factor() + ")");
            }
        }
        return normalized;
    }

    /** A weighed product is one unit: the kilo, holding {@value #GRAMS_PER_KILO} base units. */
    private static List<UnitSpec> validateWeighed(List<UnitSpec> units) {
        // Anything not exactly the kilo is rejected, not repaired.
        if (units == null || units.size() != 1 || units.get(0).factor() != GRAMS_PER_KILO) {
            throw invalid("A product sold by weight has one unit, the kilo, holding 1000 grams");
        }
        UnitSpec kilo = units.get(0);
        String name = kilo.name() == null ? "" : kilo.name().trim();
        if (name.isEmpty()) {
            throw invalid("Every unit needs a name");
        }
        if (kilo.sellPrice() == null || kilo.sellPrice().signum() <= 0) {
            throw invalid("The sell price of " + name + " must be positive");
        }
        String barcode = TextNormalizer.blankToNull(TextNormalizer.normalizeDigits(kilo.barcode()));
        return List.of(new UnitSpec(name, GRAMS_PER_KILO, barcode, kilo.sellPrice(), true));
    }

    private static BusinessException invalid(String message) {
        return new BusinessException("INVALID_UNITS", message);
    }
}

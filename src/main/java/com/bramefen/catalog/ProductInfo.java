package com.bramefen.catalog;

import com.bramefen.common.BusinessException;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

/** A product as other modules see it, with its units smallest first. */
public record ProductInfo(
        UUID id,
        String nameAr,
        String nameEn,
        String activeIngredient,
        String strength,
        DosageForm dosageForm,
        String manufacturer,
        UUID categoryId,
        boolean prescriptionRequired,
        boolean controlledSubstance,
        String priceCurrency,
        long reorderLevel,
        boolean active,
        List<UnitInfo> units,
        boolean service,
        SerialTracking serialTracking,
        String warrantyPeriod,
        boolean soldByWeight,
        String color
) {

    /** The name shown at the till, on receipts and in lists: the Arabic name, then its colour. */
    public String displayName() {
        return color == null ? nameAr : nameAr + " " + color;
    }

    /** The unit of this product with that id. */
    public UnitInfo unit(UUID unitId) {
        return units.stream()
                .filter(unit -> unit.id().equals(unitId))
                .findFirst()
                .orElseThrow(() -> new BusinessException("UNKNOWN_UNIT",
                        displayName() + " has no unit " + unitId));
    }

    /**
     * A quantity of the unit in base units; it must come to a whole number of them. Only the
     * unit's factor counts, so a unit removed since still converts.
     */
    public long baseQuantity(UnitInfo unit, BigDecimal quantity) {
        BigDecimal base = quantity.multiply(BigDecimal.valueOf(unit.factor()));
        try {
            return base.stripTrailingZeros().longValueExact();
        } catch (ArithmeticException e) {
            throw new BusinessException("INVALID_QUANTITY", quantity.stripTrailingZeros().toPlainString()
                    + " " + unit.name() + " of " + displayName()
                    + " is not a whole number of its smallest unit");
        }
    }
}

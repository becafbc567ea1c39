package com.bramefen.settings;

import java.math.BigDecimal;

/**
 * The shop's settings as other modules read them.
 *
 * @param vatPercent                  the VAT charged on sales; {@code null} when none is charged
 * @param maxCashierDiscountPercent   the largest discount a cashier may give
 * @param expiryWarningDays           how many days ahead an expiry counts as near
 * @param showLegacyCurrencyOnReceipt whether the receipt also shows the total in the old currency
 * @param legacyCurrencyFactor        old-currency units per unit of the base currency
 */
public record ShopSettingsView(
        String pharmacyName,
        String address,
        String phone,
        String taxNumber,
        String licenseNumber,
        String receiptFooter,
        BusinessKind businessKind,
        Country country,
        BigDecimal vatPercent,
        BigDecimal maxCashierDiscountPercent,
        int expiryWarningDays,
        boolean showLegacyCurrencyOnReceipt,
        BigDecimal legacyCurrencyFactor) {
}

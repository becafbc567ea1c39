/*
 * Persists the shop's profile and sales rules as one JPA entity: field initializers hold the
 * defaults, the public constructor fills the fields chosen at setup, update replaces every
 * owner-editable value in one call, and view copies the stored state into a ShopSettingsView. The
 * VAT percent is not stored here; the caller passes it to view, which places it between the
 * country and the discount limit.
 */
package com.bramefen.settings.internal;

import com.bramefen.common.BaseEntity;
import com.bramefen.settings.BusinessKind;
import com.bramefen.settings.Country;
import com.bramefen.settings.ShopSettingsView;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import java.math.BigDecimal;

/**
 * The shop's settings: one row, written at setup and changed by the owner. Before it exists the
 * defaults apply.
 */
@Entity
@Table(name = "shop_settings")
public class ShopSettings extends BaseEntity {

    @Column(name = "pharmacy_name", length = 200)
    private String pharmacyName;

    @Column(name = "address", length = 300)
    private String address;

    @Column(name = "phone", length = 50)
    private String phone;

    @Column(name = "tax_number", length = 50)
    private String taxNumber;

    @Column(name = "license_number", length = 50)
    private String licenseNumber;

    @Column(name = "receipt_footer", length = 500)
    private String receiptFooter;

    /**
     * Stored as the enum constant's name, so renaming a BusinessKind constant leaves existing rows
     * unreadable; a new instance starts as PHARMACY.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "business_kind", nullable = false, length = 20)
    private BusinessKind businessKind = BusinessKind.PHARMACY;

    /**
     * Stored by name in a two-character column, so each Country constant's name must fit in two
     * characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "country", nullable = false, length = 2)
    private Country country = Country.SY;

    /**
     * Upper limit on a cashier's discount, in percent; ten when not changed.
     */
    @Column(name = "max_cashier_discount_percent", nullable = false)
    private BigDecimal maxCashierDiscountPercent = new BigDecimal("10.00");

    @Column(name = "expiry_warning_days", nullable = false)
    private int expiryWarningDays = 90;

    /**
     * A primitive, so it starts false and receipts omit the old currency until the owner turns it
     * on.
     */
    @Column(name = "show_legacy_currency_on_receipt", nullable = false)
    private boolean showLegacyCurrencyOnReceipt;

    /** Old-currency units per unit of the base currency (100 old Syrian pounds make a new one). */
    @Column(name = "legacy_currency_factor", nullable = false)
    private BigDecimal legacyCurrencyFactor = new BigDecimal("100.000000");

    /**
     * Used by JPA and by defaults, so an instance built here carries only the initializer values.
     */
    protected ShopSettings() {
    }

    /** The defaults: a pharmacy in Syria with no name yet. */
    static ShopSettings defaults() {
        // Returns a new unsaved instance: name, address, phone, tax number, licence number and
        // footer are null, the discount limit is 10.00, the warning period is 90 days, and the
        // legacy factor is 100.000000.
        return new ShopSettings();
    }

    /**
     * Leaves the tax number, licence number and footer null and keeps the numeric defaults; a null
     * kind or country replaces the default with null, even though those columns are non-null.
     */
    public ShopSettings(String pharmacyName, String address, String phone, BusinessKind businessKind,
                        Country country) {
        this.pharmacyName = pharmacyName;
        this.address = address;
        this.phone = phone;
        this.businessKind = businessKind;
        this.country = country;
    }

    /** Changes what the owner may change; the kind and the country stay as set at setup. */
    void update(String pharmacyName, String address, String phone, String taxNumber, String licenseNumber,
                String receiptFooter, BigDecimal maxCashierDiscountPercent, int expiryWarningDays,
                boolean showLegacyCurrencyOnReceipt, BigDecimal legacyCurrencyFactor) {
        // Every argument overwrites its field, nulls included, so a caller changing one value must
        // pass the others as they currently are.
        this.pharmacyName = pharmacyName;
        this.address = address;
        this.phone = phone;
        this.taxNumber = taxNumber;
        this.licenseNumber = licenseNumber;
        this.receiptFooter = receiptFooter;
        this.maxCashierDiscountPercent = maxCashierDiscountPercent;
        this.expiryWarningDays = expiryWarningDays;
        this.showLegacyCurrencyOnReceipt = showLegacyCurrencyOnReceipt;
        this.legacyCurrencyFactor = legacyCurrencyFactor;
    }

    public String getPharmacyName() {
        return pharmacyName;
    }

    /**
     * Combines the stored fields with a VAT percent taken from outside this entity.
     */
    ShopSettingsView view(BigDecimal vatPercent) {
        return new ShopSettingsView(pharmacyName, address, phone, taxNumber, licenseNumber, receiptFooter,
                businessKind, country, vatPercent, maxCashierDiscountPercent, expiryWarningDays,
                showLegacyCurrencyOnReceipt, legacyCurrencyFactor);
    }
}

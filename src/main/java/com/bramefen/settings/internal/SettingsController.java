/*
 * Exposes the shop settings under /api/settings. GET returns the settings in force, PUT replaces
 * them, and PUT and DELETE on /logo set and remove the logo. Each handler passes straight to
 * SettingsService. The three writing endpoints need the OWNER role through method security, while
 * GET has no role check of its own here. The settings body is bean-validated before the service
 * sees it; the logo body has no constraints, so whether it is accepted is decided when the service
 * parses the data URL.
 */
package com.bramefen.settings.internal;

import com.bramefen.settings.ShopLogoApi;
import com.bramefen.settings.ShopSettingsView;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;
import jakarta.validation.constraints.DecimalMax;
import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * The shop's settings and its logo. Anyone signed in reads them; only the owner changes them.
 */
@Tag(name = "Settings", description = "The shop's details, its VAT, the receipt and its logo; the kind of shop "
        + "and its country stay as set at setup.")
@RestController
@RequestMapping("/api/settings")
public class SettingsController {

    private final SettingsService settings;

    public SettingsController(SettingsService settings) {
        this.settings = settings;
    }

    /**
     * Returns defaults when no settings row exists yet, because the service falls back to them.
     */
    @Operation(operationId = "getSettings", summary = "The shop's settings in force")
    @GetMapping
    public ShopSettingsView get() {
        return settings.current();
    }

    /**
     * Returns the settings as re-read after the change, including any new VAT rate.
     */
    @Operation(operationId = "updateSettings", summary = "Change the shop's details, VAT and receipt; a new VAT "
            + "percent applies from now")
    @PutMapping
    @PreAuthorize("hasRole('OWNER')")
    public ShopSettingsView update(@Valid @RequestBody SettingsRequest request) {
        return settings.update(request);
    }

    @Operation(operationId = "changeShopLogo", summary = "Set the shop's logo from a data URL")
    @PutMapping("/logo")
    @PreAuthorize("hasRole('OWNER')")
    public ShopLogoApi.Logo changeLogo(@RequestBody LogoRequest request) {
        // Returns the stored logo's version and data URL, built from the picture the service
        // parsed.
        return settings.changeLogo(request.dataUrl());
    }

    @Operation(operationId = "removeShopLogo", summary = "Remove the shop's logo")
    @DeleteMapping("/logo")
    @PreAuthorize("hasRole('OWNER')")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void removeLogo() {
        settings.removeLogo();
    }

    /** What the owner may change; see {@link ShopSettingsView}. */
    public record SettingsRequest(
            @NotBlank @Size(max = 200) String pharmacyName,
            @Size(max = 300) String address,
            @Size(max = 50) String phone,
            @Size(max = 50) String taxNumber,
            @Size(max = 50) String licenseNumber,
            @Size(max = 500) String receiptFooter,
            @Schema(description = "Left out (null): no VAT is charged")
            @DecimalMin("0") @DecimalMax("100") BigDecimal vatPercent,
            @NotNull @DecimalMin("0") @DecimalMax("100") BigDecimal maxCashierDiscountPercent,
            @Min(0) int expiryWarningDays,
            boolean showLegacyCurrencyOnReceipt,
            @NotNull @DecimalMin(value = "0", inclusive = false) BigDecimal legacyCurrencyFactor) {}

    /**
     * The data URL in the example has the data:<type>;base64 form; input that does not parse gets
     * a LOGO_INVALID error from the service.
     */
    public record LogoRequest(@Schema(example = "data:image/png;base64,...") String dataUrl) {}
}

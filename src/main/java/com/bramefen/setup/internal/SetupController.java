/*
 * Serves first-run setup over HTTP with three endpoints: a status read, a logo read and a one-time
 * setup POST. Each endpoint hands its work to SetupService or ShopLogoApi. The hosted flag comes
 * from configuration and is only passed through into the status. The POST body is checked against
 * SetupRequest's constraints before the service runs. The new owner's id comes back wrapped in
 * SetupResult with status 201.
 */
package com.bramefen.setup.internal;

import com.bramefen.common.NotFoundException;
import com.bramefen.settings.BusinessKind;
import com.bramefen.settings.Country;
import com.bramefen.settings.ShopLogoApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * First-run setup: its status, the shop's logo and the one-time setup call.
 * These endpoints require no authentication.
 */
@Tag(name = "Setup", description = "First-run setup of a new installation.")
@SecurityRequirements
@RestController
@RequestMapping("/api/setup")
public class SetupController {

    private final SetupService setup;
    private final ShopLogoApi logos;
    /**
     * Read once at construction from pharmacy.hosted; when the property is absent it is false.
     */
    private final boolean hosted;

    public SetupController(
            SetupService setup,
            ShopLogoApi logos,
            @Value("${pharmacy.hosted:false}") boolean hosted) {
        this.setup = setup;
        this.logos = logos;
        this.hosted = hosted;
    }

    @Operation(
            operationId = "getSetupStatus",
            summary = "Is the first-run setup still needed? "
                    + "What kind of shop is this, where, and is it served online?")
    @GetMapping("/status")
    public SetupStatus status() {
        return setup.status(hosted);
    }

    @Operation(
            operationId = "getShopLogo",
            summary = "The shop's logo, as a data URL with its version")
    @GetMapping("/logo")
    public ShopLogoApi.Logo logo() {
        // With no stored logo this fails with NotFoundException rather than answering with an
        // empty body.
        return logos.logo().orElseThrow(() -> new NotFoundException("Logo", "shop"));
    }

    @Operation(
            operationId = "runSetup",
            summary = "First-run setup: the kind of shop and its country, its details, "
                    + "base currency and owner account (works only once)")
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public SetupResult setUp(@Valid @RequestBody SetupRequest request) {
        // @Valid rejects a body that breaks SetupRequest's constraints before this runs.
        // businessKind and country carry no constraint and may arrive null; SetupService fills in
        // their defaults.
        return new SetupResult(setup.setUp(request));
    }

    /**
     * While setup is still required, businessKind, country and logoVersion are all null, and only
     * setupRequired and hosted carry meaning.
     */
    public record SetupStatus(
            boolean setupRequired,
            boolean hosted,
            BusinessKind businessKind,
            Country country,
            /** The logo's version; {@code null} when there is none. */
            String logoVersion) {}

    public record SetupResult(UUID ownerId) {}

    /**
     * baseCurrency must be exactly three ASCII letters in either case, and SetupService
     * upper-cases it. ownerUsername allows letters, digits, dot, underscore and hyphen, 3 to 50
     * characters. address and phone may be null.
     */
    public record SetupRequest(
            BusinessKind businessKind,
            Country country,
            @NotBlank @Size(max = 200) String pharmacyName,
            @Size(max = 300) String address,
            @Size(max = 50) String phone,
            @NotBlank @Pattern(regexp = "[A-Za-z]{3}") String baseCurrency,
            @NotBlank @Size(min = 3, max = 50)
                    @Pattern(regexp = "[A-Za-z0-9._-]+") String ownerUsername,
            @NotBlank @Size(min = 6, max = 100) String ownerPassword,
            @NotBlank @Size(max = 150) String ownerFullName) {}
}

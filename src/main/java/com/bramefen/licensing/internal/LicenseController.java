/*
 * REST endpoints under /api/license that hand work to LicenseService: GET returns the current
 * status, and POST installs a license string and returns the resulting status. Installing requires
 * the OWNER role and a request body that passes validation before the method runs.
 */
package com.bramefen.licensing.internal;

import com.bramefen.licensing.LicenseStatus;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "License", description = "The installed license.")
@RestController
@RequestMapping("/api/license")
public class LicenseController {

    private final LicenseService licenses;

    public LicenseController(LicenseService licenses) {
        this.licenses = licenses;
    }

    /** Documented as open without sign-in. */
    @Operation(operationId = "getLicenseStatus", summary = "The license state: valid, grace period, expired and so on")
    @io.swagger.v3.oas.annotations.security.SecurityRequirements
    @GetMapping
    public LicenseStatus status() {
        return licenses.status();
    }

    @Operation(operationId = "installLicense", summary = "Install a license key")
    @PostMapping
    @PreAuthorize("hasRole('OWNER')")
    public LicenseStatus install(@Valid @RequestBody InstallLicenseRequest request) {
        // The license text is passed on unchanged; nothing beyond the request constraints is
        // checked here.
        return licenses.install(request.license());
    }

    /**
     * NotBlank rejects a null, empty or whitespace-only license, and Size caps it at 20000
     * characters.
     */
    public record InstallLicenseRequest(@NotBlank @Size(max = 20000) String license) {
    }
}

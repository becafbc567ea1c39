package com.bramefen.licensing.internal;

import com.bramefen.audit.AuditTrail;
import com.bramefen.common.BusinessException;
import com.bramefen.common.CurrentUser;
import com.bramefen.common.CurrentUserProvider;
import com.bramefen.licensing.LicenseState;
import com.bramefen.licensing.LicenseStatus;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Checks and installs this installation's license.
 *
 * <p>The check itself is {@link LicenseVerifier}. What this class owns is the state around that
 * check:
 *
 * <ul>
 *   <li><b>Trial</b> - counted from the installation date of {@link Installations};</li>
 *   <li><b>"Last seen"</b> - the newest date the installation has seen, used instead of today when
 *       the clock is behind it;</li>
 *   <li><b>Bind</b> - the installation a license names versus the one it is installed on;</li>
 *   <li><b>Persistence</b> - the installed license is stored in the repository;</li>
 *   <li><b>Audit</b> - installing a license is recorded in the audit trail.</li>
 * </ul>
 *
 * <p>{@link #status()} is cached for the configured interval so it can be asked on every request.
 */
@Service
public class LicenseService {

    private final InstalledLicenseRepository repository;
    private final Installations installations;
    private final LicenseProperties properties;
    private final AuditTrail audit;
    private final CurrentUserProvider currentUser;
    private final Clock clock;

    private volatile Cached cached;

    public LicenseService(
            InstalledLicenseRepository repository,
            Installations installations,
            LicenseProperties properties,
            AuditTrail audit,
            CurrentUserProvider currentUser,
            Clock clock) {
        this.repository = repository;
        this.installations = installations;
        this.properties = properties;
        this.audit = audit;
        this.currentUser = currentUser;
        this.clock = clock;
    }

    /** Whether license enforcement is switched on. */
    public boolean isEnforced() {
        return properties.enforce();
    }

    /** The installation's current license status, recomputed at most once per check interval. */
    public LicenseStatus status() {
        Instant now = clock.instant();
        Cached current = cached;
        if (current != null && now.isBefore(current.validUntil())) {
            return current.status();
        }

        // The newest installed license is the one that counts.
        String licenseText =
                repository.findFirstByOrderByCreatedAtDescIdDesc()
                        .map(InstalledLicense::getLicenseText)
                        .orElse(null);

        LicenseStatus status = check(licenseText, installations.current(), /* withTrial= */ true);
        cached = new Cached(status, now.plus(properties.checkEvery()));
        return status;
    }

    /**
     * Installs a license after checking it against this installation and today's date.
     *
     * @throws BusinessException if there is no key to check against, or the license is not valid
     *     for this installation (another installation's license, or a bad one)
     */
    @Transactional
    public LicenseStatus install(String licenseText) {
        String text = licenseText == null ? "" : licenseText.strip();
        Installations.Installation installation = installations.current();

        LicenseStatus status = check(text, installation, /* withTrial= */ false);
        if (status.state() == LicenseState.NOT_CONFIGURED) {
            throw new BusinessException(
                    "LICENSE_KEY_NOT_CONFIGURED",
                    "This installation has no license public key configured"
                            + " (pharmacy.license.public-key)");
        }
        if (status.state() != LicenseState.VALID) {
            if (namesAnotherInstallation(text, installation.code())) {
                throw new BusinessException("LICENSE_OTHER_INSTALLATION", status.message());
            }
            throw new BusinessException("LICENSE_REJECTED", "The license was not accepted: " + status.message());
        }

        InstalledLicense installed =
                repository.save(new InstalledLicense(
                        text, currentUser.find().map(CurrentUser::id).orElse(null)));

        audit.record(
                "LICENSE_INSTALLED",
                "License",
                installed.getId(),
                "licenseId=" + status.licenseId()
                        + ", licensee=" + status.licensee()
                        + ", expires=" + status.expiresOn());

        // The next call must see the new license, not a cached verdict about the old one.
        cached = null;
        return status;
    }

    private LicenseStatus check(String licenseText, Installations.Installation installation, boolean withTrial) {
        LocalDate today = LocalDate.now(clock);

        // A clock set back behind the last seen date must not extend a license: the later of the
        // two dates is used.
        LocalDate checkedOn =
                installation.lastSeenOn().isAfter(today) ? installation.lastSeenOn() : today;

        LocalDate trialEndsOn =
                withTrial && properties.trialDays() > 0
                        ? installation.installedOn().plusDays(properties.trialDays())
                        : null;

        LicenseStatus status = LicenseVerifier.verify(
                        licenseText,
                        properties.publicKey(),
                        checkedOn,
                        properties.graceDays(),
                        installation.code(),
                        trialEndsOn)
                .withInstallation(installation.code(), checkedOn, checkedOn.isAfter(today));

        return status.withEnforced(properties.enforce());
    }

    /** Whether a correctly signed license names some other installation. */
    private boolean namesAnotherInstallation(String licenseText, String installationCode) {
        try {
            String named = LicenseCodec.verify(
                            licenseText, LicenseCodec.publicKey(properties.publicKey()))
                    .get("installation");
            return named != null && !named.equalsIgnoreCase(installationCode);
        } catch (InvalidLicenseException | RuntimeException e) {
            // This only picks the error code; the full check has already reported the problem.
            return false;
        }
    }

    /**
     * The last computed status and when to look again.
     *
     * @param status the status
     * @param validUntil when it stops being good enough
     */
    private record Cached(LicenseStatus status, Instant validUntil) {}
}

/*
 * Treats setup as needed while no user exists, builds the status view and performs the one-time
 * setup. setUp first takes a PostgreSQL transaction-scoped advisory lock and only then checks for
 * users. Under that order, a concurrent second call waits until the first transaction ends before
 * it checks. The setup then sets the base currency, keeps the country's currencies active,
 * initializes shop settings, creates the owner and writes an audit entry, all inside one
 * @Transactional method.
 */
package com.bramefen.setup.internal;

import com.bramefen.audit.AuditTrail;
import com.bramefen.common.BusinessException;
import com.bramefen.currency.CurrencyApi;
import com.bramefen.identity.IdentityApi;
import com.bramefen.settings.BusinessKind;
import com.bramefen.settings.Country;
import com.bramefen.settings.SettingsApi;
import com.bramefen.settings.ShopLogoApi;
import com.bramefen.settings.ShopSettingsView;

import java.util.Locale;
import java.util.UUID;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SetupService {

    /** Advisory lock key that serializes concurrent first-run setups. */
    private static final long SETUP_LOCK = 7_241_001L;

    private final IdentityApi identity;
    private final SettingsApi settings;
    private final CurrencyApi currency;
    private final AuditTrail audit;
    private final JdbcClient jdbc;
    private final ShopLogoApi logos;

    public SetupService(
            IdentityApi identity,
            SettingsApi settings,
            CurrencyApi currency,
            AuditTrail audit,
            JdbcClient jdbc,
            ShopLogoApi logos) {
        this.identity = identity;
        this.settings = settings;
        this.currency = currency;
        this.audit = audit;
        this.jdbc = jdbc;
        this.logos = logos;
    }

    @Transactional(readOnly = true)
    public boolean setupRequired() {
        // Creating the owner in setUp is what turns this to false.
        return !identity.hasUsers();
    }

    @Transactional(readOnly = true)
    public SetupController.SetupStatus status(boolean hosted) {
        if (setupRequired()) {
            // Shop settings are not read before setup, so kind, country and logo version stay
            // null.
            return new SetupController.SetupStatus(true, hosted, null, null, null);
        }
        ShopSettingsView shop = settings.current();
        return new SetupController.SetupStatus(
                false, hosted, shop.businessKind(), shop.country(), logos.version().orElse(null));
    }

    /**
     * Runs only once: the advisory lock serializes concurrent calls, and a
     * call after users exist fails with {@code SETUP_ALREADY_DONE}.
     */
    @Transactional
    public UUID setUp(SetupController.SetupRequest request) {
        // pg_advisory_xact_lock blocks until the key is free and holds it until this transaction
        // ends. The row mapper just returns 1, because only the wait matters, and single() makes
        // the query run.
        jdbc.sql("SELECT pg_advisory_xact_lock(:lock)")
                .param("lock", SETUP_LOCK)
                .query((rs, n) -> 1)
                .single();
        // The check comes after the lock, so a caller that waited sees the users the first setup
        // created.
        if (identity.hasUsers()) {
            throw BusinessException.conflict("SETUP_ALREADY_DONE", "The shop has already been set up");
        }
        // A missing kind defaults to PHARMACY, and a missing country below defaults to SY.
        BusinessKind kind = request.businessKind() == null ? BusinessKind.PHARMACY : request.businessKind();
        Country country = request.country() == null ? Country.SY : request.country();

        // Normalizes the code, so "usd" is stored as "USD".
        currency.setBaseCurrency(request.baseCurrency().trim().toUpperCase());
        // The country's own currencies stay active alongside the base currency.
        currency.keepActive(country.currencies());
        settings.initialize(request.pharmacyName(), request.address(), request.phone(), kind, country);
        UUID ownerId = identity.createInitialOwner(
                request.ownerUsername(), request.ownerPassword(), request.ownerFullName());
        // The actor name is the username trimmed and lower-cased with Locale.ROOT, so " Admin"
        // becomes "admin". The detail text uses baseCurrency as sent, not upper-cased.
        audit.recordAs(
                ownerId,
                request.ownerUsername().trim().toLowerCase(Locale.ROOT),
                "SETUP_COMPLETED",
                "Pharmacy",
                null,
                request.pharmacyName() + ", " + kind + " in " + country
                        + ", base currency " + request.baseCurrency());
        return ownerId;
    }
}

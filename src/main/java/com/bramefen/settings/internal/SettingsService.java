/*
 * Keeps the shop's settings row, a history of VAT rates that only grows, and the logo, and serves
 * reads for other modules through SettingsApi and ShopLogoApi. The settings in force are the
 * earliest created row, the VAT in force is the rate with the latest effective time (ties go to
 * the highest id), and the logo is the most recently created one. initialize writes the first row
 * and a no-VAT rate at setup. update changes the row and adds a rate only when the percent
 * differs. Each public method runs in a transaction, and the reads are marked read-only.
 */
package com.bramefen.settings.internal;

import static com.bramefen.common.TextNormalizer.blankToNull;

import com.bramefen.audit.AuditTrail;
import com.bramefen.common.BusinessException;
import com.bramefen.common.NotFoundException;
import com.bramefen.common.Picture;
import com.bramefen.settings.BusinessKind;
import com.bramefen.settings.Country;
import com.bramefen.settings.SettingsApi;
import com.bramefen.settings.ShopLogoApi;
import com.bramefen.settings.ShopSettingsView;
import com.bramefen.settings.ShopSetUp;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The shop's settings, its VAT history and its logo.
 */
@Service
@Transactional
public class SettingsService implements SettingsApi, ShopLogoApi {

    /**
     * How far the clock must stand behind the latest rate's effective time before a new rate is
     * marked as entered with the clock behind.
     */
    private static final Duration CLOCK_SET_BACK = Duration.ofSeconds(1);

    private final ShopSettingsRepository settings;
    private final VatRateRepository vat;
    private final ShopLogoRepository logos;
    private final ApplicationEventPublisher events;
    private final AuditTrail audit;
    /**
     * Every "now" in this class comes from this Clock.
     */
    private final Clock clock;

    public SettingsService(ShopSettingsRepository settings, VatRateRepository vat, ShopLogoRepository logos,
                           ApplicationEventPublisher events, AuditTrail audit, Clock clock) {
        this.settings = settings;
        this.vat = vat;
        this.logos = logos;
        this.events = events;
        this.audit = audit;
        this.clock = clock;
    }

    @Override
    @Transactional(readOnly = true)
    public ShopSettingsView current() {
        // Null when there is no rate, and also when the latest rate means no VAT. A missing
        // settings row falls back to ShopSettings.defaults instead of failing.
        BigDecimal percent = vat.findFirstByOrderByEffectiveAtDescIdDesc().map(VatRate::getPercent).orElse(null);
        return settings.findFirstByOrderByCreatedAtAsc().orElseGet(ShopSettings::defaults).view(percent);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<String> shopName() {
        return settings.findFirstByOrderByCreatedAtAsc().map(ShopSettings::getPharmacyName);
    }

    @Override
    @Transactional(readOnly = true)
    public List<HistoricVat> vatSince(Instant since) {
        // Puts the rate in force at since first, then each later rate in ascending order. For
        // example, with 5% from 09:00 and 10% from 12:00, since 10:00 gives [09:00 5%, 12:00 10%].
        // When since comes before every rate, the list starts with the earliest later one.
        var history = new ArrayList<HistoricVat>(2);
        vat.findFirstByEffectiveAtLessThanEqualOrderByEffectiveAtDescIdDesc(since)
                .ifPresent(rate -> history.add(historic(rate)));
        vat.findByEffectiveAtGreaterThanOrderByEffectiveAtAscIdAsc(since)
                .forEach(rate -> history.add(historic(rate)));
        return history;
    }

    private static HistoricVat historic(VatRate rate) {
        return new HistoricVat(rate.getEffectiveAt(), rate.getPercent(), rate.isClockBehind());
    }

    /**
     * Writes the settings row with the shop's details, starts the VAT history with no VAT, and
     * announces {@link ShopSetUp}; the listeners run once the setup has committed.
     */
    @Override
    public void initialize(String shopName, String address, String phone, BusinessKind kind, Country country) {
        // Trims the shop name, and stores a blank address or phone as null.
        String name = shopName.trim();
        settings.save(new ShopSettings(name, blankToNull(address), blankToNull(phone), kind, country));
        // The no-VAT rate is written only while the history is empty, so it is never added in
        // front of existing rates.
        if (vat.findFirstByOrderByEffectiveAtDescIdDesc().isEmpty()) {
            vat.save(new VatRate(null, clock.instant(), false));
        }
        events.publishEvent(new ShopSetUp());
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Logo> logo() {
        return logos.findFirstByOrderByCreatedAtDesc()
                .map(ShopLogo::picture)
                .map(picture -> new Logo(picture.version(), picture.dataUrl()));
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<String> version() {
        return logos.findFirstByOrderByCreatedAtDesc().map(ShopLogo::picture).map(Picture::version);
    }

    /**
     * Changes the shop's details; a VAT percent other than the one in force starts a new rate now,
     * never before the latest one.
     */
    public ShopSettingsView update(SettingsController.SettingsRequest request) {
        // Fails with NotFoundException when setup has not written the row yet, unlike current,
        // which falls back to defaults.
        ShopSettings shop = settings.findFirstByOrderByCreatedAtAsc()
                .orElseThrow(() -> new NotFoundException("Settings", "shop"));
        shop.update(request.pharmacyName().trim(), blankToNull(request.address()), blankToNull(request.phone()),
                blankToNull(request.taxNumber()), blankToNull(request.licenseNumber()),
                blankToNull(request.receiptFooter()), request.maxCashierDiscountPercent(),
                request.expiryWarningDays(), request.showLegacyCurrencyOnReceipt(), request.legacyCurrencyFactor());
        audit.record("SETTINGS_UPDATED", "Pharmacy", shop.getId(), shop.getPharmacyName());
        Optional<VatRate> previous = vat.findFirstByOrderByEffectiveAtDescIdDesc();
        BigDecimal percent = request.vatPercent();
        BigDecimal before = previous.map(VatRate::getPercent).orElse(null);
        // A new rate is needed when exactly one side is null, or when both are set and compareTo
        // differs. compareTo ignores scale, so 5 against 5.00 adds nothing, while 5 against null
        // adds a no-VAT rate.
        if (percent == null ? before != null : before == null || percent.compareTo(before) != 0) {
            Instant now = clock.instant();
            Optional<Instant> last = previous.map(VatRate::getEffectiveAt);
            // If the latest rate starts now or later, the new one starts one microsecond after it
            // so that it sorts as the latest. For example, a last rate at 10:00:00 and a clock at
            // 09:59:59.5 give 10:00:00.000001.
            Instant from = last.filter(at -> !at.isBefore(now)).map(at -> at.plus(1, ChronoUnit.MICROS)).orElse(now);
            // Flags the rate only when the clock stands more than CLOCK_SET_BACK before the last
            // rate. A last rate at 10:00:00 and a clock at 09:59:59.5 are not flagged; a clock at
            // 09:59:58 is.
            boolean clockBehind = last.isPresent() && now.isBefore(last.get().minus(CLOCK_SET_BACK));
            VatRate rate = vat.save(new VatRate(percent, from, clockBehind));
            audit.record("VAT_RATE_SET", "Pharmacy", rate.getId(),
                    (percent == null ? "no VAT" : percent.toPlainString() + " %") + " from " + from);
        }
        // Re-reads within the same transaction, so the returned view shows the row and any rate
        // just added.
        return current();
    }

    /** Keeps the picture in a data URL as the shop's logo, in place of the one before. */
    public Logo changeLogo(String dataUrl) {
        // An empty result from Picture.parse becomes a LOGO_INVALID business error, and nothing is
        // stored.
        Picture picture = Picture.parse(dataUrl)
                .orElseThrow(() -> new BusinessException("LOGO_INVALID",
                        "The shop's logo is a PNG, JPEG or WebP picture, sent as a data URL"));
        // Overwrites the existing row in place, or inserts one when there is none, so this path
        // keeps at most one logo row.
        logos.findFirstByOrderByCreatedAtDesc()
                .ifPresentOrElse(kept -> kept.replace(picture), () -> logos.save(new ShopLogo(picture)));
        audit.record("SHOP_LOGO_CHANGED", "Pharmacy", null,
                picture.contentType() + ", " + picture.bytes().length + " bytes");
        return new Logo(picture.version(), picture.dataUrl());
    }

    /** Removes the shop's logo, if it has one. */
    public void removeLogo() {
        // With no logo, nothing is deleted and no audit record is written.
        logos.findFirstByOrderByCreatedAtDesc().ifPresent(logo -> {
            logos.delete(logo);
            audit.record("SHOP_LOGO_REMOVED", "Pharmacy", null, null);
        });
    }
}

package com.bramefen.settings.internal;

import static com.bramefen.common.TextNormalizer.blankToNull;

import com.bramefen.common.Picture;
import com.bramefen.settings.BusinessKind;
import com.bramefen.settings.Country;
import com.bramefen.settings.SettingsApi;
import com.bramefen.settings.ShopLogoApi;
import com.bramefen.settings.ShopSettingsView;
import com.bramefen.settings.ShopSetUp;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Instant;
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

    private final ShopSettingsRepository settings;
    private final VatRateRepository vat;
    private final ShopLogoRepository logos;
    private final ApplicationEventPublisher events;
    private final Clock clock;

    public SettingsService(ShopSettingsRepository settings, VatRateRepository vat, ShopLogoRepository logos,
                           ApplicationEventPublisher events, Clock clock) {
        this.settings = settings;
        this.vat = vat;
        this.logos = logos;
        this.events = events;
        this.clock = clock;
    }

    @Override
    @Transactional(readOnly = true)
    public ShopSettingsView current() {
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
        String name = shopName.trim();
        settings.save(new ShopSettings(name, blankToNull(address), blankToNull(phone), kind, country));
        if (vat.findFirstByOrderByEffectiveAtDescIdDesc().isEmpty()) {
            vat.save(new VatRate(null, clock.instant(), false));
        }
        events.publishEvent(new ShopSetUp(name, kind, country));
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
}

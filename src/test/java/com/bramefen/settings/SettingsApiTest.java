package com.bramefen.settings;

import static org.assertj.core.api.Assertions.assertThat;

import com.bramefen.ApiTestBase;

import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class SettingsApiTest extends ApiTestBase {

    @Autowired
    SettingsApi settings;

    @Test
    void setupNamesTheShopAndStartsTheVatHistoryWithNoVat() throws Exception {
        ownerToken();
        ShopSettingsView shop = settings.current();
        assertThat(settings.shopName()).contains(shop.pharmacyName());
        assertThat(shop.businessKind()).isEqualTo(BusinessKind.PHARMACY);
        assertThat(shop.vatPercent()).isNull();
        assertThat(settings.vatSince(Instant.now())).isNotEmpty()
                .first().satisfies(vat -> assertThat(vat.percent()).isNull());
        assertThat(Country.SY.currencies()).contains("SYP", "USD");
    }
}

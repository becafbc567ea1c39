/*
 * Checks that the web app manifest uses the shop name from settings for both its full and short
 * name, and is served with the manifest media type and a no-cache header.
 */
package com.bramefen.webapp;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bramefen.ApiTestBase;
import com.bramefen.settings.SettingsApi;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

class WebAppManifestTest extends ApiTestBase {

    @Autowired
    SettingsApi settings;

    @Test
    void theManifestCarriesTheShopsName() throws Exception {
        ownerToken();
        // orElseThrow fails the test outright when no shop name is set, instead of comparing
        // against a missing value.
        String name = settings.shopName().orElseThrow();
        // contentTypeCompatibleWith still passes when parameters such as a charset follow the
        // media type.
        send(HttpMethod.GET, "/manifest.webmanifest", null, null).andExpect(status().isOk())
                .andExpect(content().contentTypeCompatibleWith(MediaType.parseMediaType("application/manifest+json")))
                .andExpect(header().string("Cache-Control", "no-cache"))
                .andExpect(jsonPath("$.name").value(name))
                .andExpect(jsonPath("$.short_name").value(name));
    }
}

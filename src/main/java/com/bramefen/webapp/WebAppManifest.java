package com.bramefen.webapp;

import com.bramefen.settings.BusinessKind;
import com.bramefen.settings.SettingsApi;

import java.io.IOException;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Serves {@code GET /manifest.webmanifest}, chosen by the shop's business kind.
 * A kind other than PHARMACY gets {@code manifest.<kind in lower case>.webmanifest}
 * from the same location when that file exists; otherwise the plain
 * {@code manifest.webmanifest} is served.
 *
 * <p>The only substitution made at request time is the shop name from the
 * settings, which, when present, replaces both {@code name} and {@code short_name}.
 */
@RestController
class WebAppManifest {

    /** Media type of the served manifest, always UTF-8. */
    static final MediaType MANIFEST = MediaType.parseMediaType("application/manifest+json;charset=UTF-8");

    private final Resource file;
    private final SettingsApi settings;
    private final ObjectMapper json;

    WebAppManifest(@Value("${pharmacy.webapp.location:classpath:/static/}") String location,
                   ResourceLoader resources, SettingsApi settings, ObjectMapper json) {
        file = resources.getResource((location.endsWith("/") ? location : location + "/") + "manifest.webmanifest");
        this.settings = settings;
        this.json = json;
    }

    @GetMapping("/manifest.webmanifest")
    ResponseEntity<byte[]> manifest() throws IOException {
        var source = fileFor(settings.current().businessKind());
        if (!source.exists()) return ResponseEntity.notFound().build();

        ObjectNode manifest;
        try (var in = source.getInputStream()) {
            manifest = (ObjectNode) json.readTree(in);
        }

        // The shop's own name, when set, replaces both name and short_name.
        settings.shopName().ifPresent(name ->
                manifest.put("name", name).put("short_name", name));

        return ResponseEntity.ok()
                .contentType(MANIFEST)
                .cacheControl(CacheControl.noCache())
                .body(json.writeValueAsBytes(manifest));
    }

    private Resource fileFor(BusinessKind kind) throws IOException {
        if (kind != BusinessKind.PHARMACY) {
            var own = file.createRelative("manifest." + kind.name().toLowerCase(Locale.ROOT) + ".webmanifest");
            if (own.exists()) return own;
        }
        return file;
    }
}

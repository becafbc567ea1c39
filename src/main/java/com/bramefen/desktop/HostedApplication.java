package com.bramefen.desktop;

import com.bramefen.licensing.InstalledLicensing;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;

/**
 * Runs the POS served online, behind a web server on the same machine, against a database
 * named by the environment. Licensing is set up the same way as on the desktop.
 */
public final class HostedApplication {

    /** The environment variable that turns the hosted mode on when it is {@code true}. */
    static final String SWITCH = "PHARMACY_HOSTED";

    private HostedApplication() {
    }

    public static boolean isConfigured() {
        return isConfigured(System.getenv());
    }

    /** Takes the environment as a parameter so that it can be tested. */
    static boolean isConfigured(Map<String, String> environment) {
        return "true".equalsIgnoreCase(environment.getOrDefault(SWITCH, "").strip());
    }

    /**
     * The settings of the hosted mode.
     */
    static Map<String, Object> properties() {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("pharmacy.hosted", "true");
        // Loopback only: the web server in front is the way in.
        properties.put("server.address", "127.0.0.1");
        // Trusts the forwarded headers of the web server in front.
        properties.put("server.forward-headers-strategy", "native");
        // No API documentation online.
        properties.put("springdoc.api-docs.enabled", "false");
        properties.put("springdoc.swagger-ui.enabled", "false");
        properties.put("pharmacy.backup.enabled", "true");
        return properties;
    }

    /**
     * The hosted settings go first, and the licensing keys above them.
     */
    static void addSettings(MutablePropertySources sources, Map<String, Object> licensing) {
        sources.addFirst(new MapPropertySource("shopHosted", properties()));
        DesktopApplication.addLicensing(sources, licensing);
    }

    /**
     * Starts the POS in the hosted mode.
     */
    public static void run(Class<?> application, String[] args) {
        Map<String, Object> licensing = InstalledLicensing.properties();
        LocalDatabase.info("A pharmacy served online, behind the web server at its address"
                + (licensing.isEmpty()
                ? "; this build carries no vendor key: no license is checked"
                : "; licenses are checked: 30 days of trial, then a license for this installation"));
        SpringApplication springApplication = new SpringApplication(application);
        springApplication.addInitializers(ctx ->
                addSettings(ctx.getEnvironment().getPropertySources(), licensing));
        springApplication.run(args);
    }
}

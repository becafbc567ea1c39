package com.bramefen.desktop;

import com.bramefen.licensing.InstalledLicensing;
import com.bramefen.network.NetworkAccessFile;
import com.bramefen.updates.ProgramFolder;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.StandardEnvironment;

/**
 * Runs the POS on a computer of its own, with its own database server ({@link LocalDatabase})
 * started in this process before the Spring context is built, and stopped after it.
 */
public final class DesktopApplication {

    private DesktopApplication() {
    }

    /** Whether the environment describes a local database server to run. */
    public static boolean isConfigured() {
        return LocalDatabase.fromEnvironment(System.getenv()).isPresent();
    }

    /**
     * The network settings read before the context is built. The listen address follows
     * the saved network settings file; {@code pharmacy.network.managed} says whether the
     * address is fixed from outside (environment, system property or command line).
     */
    static Map<String, Object> networkProperties(Path dataDirectory, Map<String, String> environment,
                                                 String[] arguments) {
        Path file = dataDirectory.resolve(NetworkAccessFile.FILE_NAME);
        // Only the "--server.address=value" form of the argument is recognised here.
        boolean fixed = environment.containsKey("SERVER_ADDRESS")
                || System.getProperty("server.address") != null
                || Arrays.stream(arguments).anyMatch(arg -> arg.startsWith("--server.address="));
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("server.address",
                NetworkAccessFile.listenAddress(NetworkAccessFile.allowsOtherDevices(file)));
        properties.put("pharmacy.network.settings-file", file.toString());
        properties.put("pharmacy.network.managed", String.valueOf(fixed));
        return properties;
    }

    /**
     * Starts the local database, then the POS against it.
     */
    public static void run(Class<?> application, String[] args) {
        Map<String, String> environment = System.getenv();
        // Callers check isConfigured first. Without a configured server this throws.
        LocalDatabase database = LocalDatabase.fromEnvironment(environment).orElseThrow();

        Instant databaseStarted;
        Map<String, Object> properties;
        try {
            database.start();
            // Only a restore marker written after this moment makes the server restart.
            databaseStarted = Instant.now();
            properties = new LinkedHashMap<>(database.springProperties(environment));
            properties.putAll(networkProperties(database.dataDirectory(), environment, args));
        } catch (LocalDatabase.AlreadyRunningException e) {
            // The POS already runs; a second start simply ends.
            LocalDatabase.info(e.getMessage() + "; this second start ends here.");
            return;
        } catch (IOException | RuntimeException e) {
            System.err.println("Pharmacy POS could not start its database: " + e.getMessage());
            // The start may have got partway, so the server is stopped before exiting.
            database.stop();
            System.exit(1);
            // System.exit does not end the method as far as the language knows. This return keeps
            // properties definitely assigned for the initializer below.
            return;
        }

        // The keys of a paid build, read before the context exists.
        Map<String, Object> licensing = InstalledLicensing.properties();
        LocalDatabase.info(licensing.isEmpty()
                ? "This build carries no vendor key: no license is checked"
                : "Licenses are checked: 30 days of trial from the installation, then a"
                        + " license for this installation");
        Map<String, Object> updates = updateProperties(database.dataDirectory(), InstalledLicensing.vendorKey(),
                System.getProperty("os.name", ""));

        SpringApplication springApplication = new SpringApplication(application);
        // The database server has to stay up through the context's shutdown, so the
        // program registers its own shutdown hook below.
        springApplication.setRegisterShutdownHook(false);
        springApplication.addInitializers(ctx -> {
            MutablePropertySources sources = ctx.getEnvironment().getPropertySources();
            // After the operating system variables, so those can still override these.
            MapPropertySource ours = new MapPropertySource("shopLocalDatabase", properties);
            // The system environment and everything ahead of it, such as command-line arguments
            // and system properties, override these values. This is why "managed" is set whenever
            // one of them names the address.
            if (sources.contains(StandardEnvironment.SYSTEM_ENVIRONMENT_PROPERTY_SOURCE_NAME)) {
                sources.addAfter(StandardEnvironment.SYSTEM_ENVIRONMENT_PROPERTY_SOURCE_NAME, ours);
            } else {
                sources.addLast(ours);
            }
            addLicensing(sources, licensing);
            if (!updates.isEmpty()) {
                // Added after the licensing source, so this source ends up ahead of it and first
                // of all.
                sources.addFirst(new MapPropertySource("shopUpdates", updates));
            }
        });

        ConfigurableApplicationContext context;
        try {
            // The database server is already running here, so a failed start must stop it itself.
            // The error is rethrown unchanged.
            context = springApplication.run(args);
        } catch (RuntimeException | Error e) {
            // No context means no shutdown hook yet to stop the database server.
            database.stop();
            throw e;
        }

        // The context closes while the database server can still be reached; the server stops after.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                // If closing the context throws, finally still stops the server.
                context.close();
            } finally {
                database.stop();
            }
        }, "pharmacy-pos-shutdown"));

        // An empty file that tells the launcher the program has started.
        markStarted(environment.get("PHARMACY_PROGRAM_READY_FILE"));

        restartForRestore(DatabaseRestore.pendingFile(database.dataDirectory()), databaseStarted);
    }

    /**
     * Where program updates are taken from, when the build carries a vendor key. Outside
     * Windows the folder is made here; on Windows it has to exist already.
     */
    static Map<String, Object> updateProperties(Path dataDirectory, Optional<String> vendorKey, String osName) {
        if (vendorKey.isEmpty()) {
            return Map.of();
        }
        Path folder = ProgramFolder.in(dataDirectory).directory();
        try {
            // Locale.ROOT keeps the test independent of the default locale. In Turkish, "WINDOWS"
            // would lower-case with a dotless i and not match.
            if (!osName.toLowerCase(Locale.ROOT).startsWith("windows")) {
                Files.createDirectories(folder);
            }
        } catch (IOException e) {
            LocalDatabase.warn("Could not make " + folder + ": " + e.getMessage());
        }
        // This also covers Windows, where nothing is created, and a failed creation, which was
        // only warned about.
        if (!Files.isDirectory(folder)) {
            LocalDatabase.warn("There is no " + folder
                    + ": this computer takes program updates once the installer has made it");
            return Map.of();
        }
        return Map.of("pharmacy.updates.directory", folder.toString(), "pharmacy.updates.public-key", vendorKey.get());
    }

    private static void markStarted(String markerFile) {
        if (markerFile == null || markerFile.isBlank()) {
            // Not started by a launcher: nobody waits for the file.
            return;
        }
        try {
            // createFile fails if the file exists, so a second run does not rewrite it.
            Files.createFile(Path.of(markerFile));
        } catch (FileAlreadyExistsException e) {
            // Already marked.
        } catch (IOException e) {
            LocalDatabase.warn("Could not write " + markerFile + ": " + e.getMessage());
        }
    }

    /**
     * The keys of a paid build are placed <b>first</b>, so that no other source can
     * override them.
     */
    static void addLicensing(MutablePropertySources sources, Map<String, Object> licensing) {
        if (!licensing.isEmpty()) {
            sources.addFirst(new MapPropertySource("shopLicensing", licensing));
        }
    }

    /**
     * Watches for a restore marker written after the start; once one appears, the program
     * exits with {@link DatabaseRestore#RESTART} so the restore is put in place on the next start.
     */
    private static void restartForRestore(Path marker, Instant since) {
        Thread watch = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(2_000);
                } catch (InterruptedException stopped) {
                    return;
                }
                // The marker has to be strictly newer than the database start, checked every two
                // seconds. A marker from an earlier run, or stamped at the same instant, is
                // ignored.
                if (readySince(marker, since)) {
                    break;
                }
            }
            LocalDatabase.info("A restored backup is ready: the server restarts to put it in"
                    + " place");
            // System.exit runs the shutdown hook registered above: the context closes, then the
            // database server stops, before the process ends with RESTART.
            System.exit(DatabaseRestore.RESTART);
        }, "pharmacy-pos-restore-watch");
        // A daemon thread does not keep the process alive by itself. An interrupt ends the watch
        // without a restart.
        watch.setDaemon(true);
        watch.start();
    }

    private static boolean readySince(Path marker, Instant since) {
        try {
            return Files.exists(marker)
                    && Files.getLastModifiedTime(marker).toInstant().isAfter(since);
        } catch (IOException e) {
            // A marker that cannot be read says nothing the watch could act on.
            return false;
        }
    }
}

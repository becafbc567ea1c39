package com.bramefen.network;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * The file that decides whether other devices may open the app.
 *
 * <p>It is read when the server starts, to choose the address to listen on, and written from
 * Settings > Network (or by hand). A missing or unreadable file means "not allowed", so the
 * server listens on this computer only.
 */
public final class NetworkAccessFile {

    /** The file name. */
    public static final String FILE_NAME = "network.properties";

    /** The key that decides the listen address. */
    static final String KEY = "allow-other-devices";

    /** Every address of this computer: other devices can reach it. */
    public static final String ALL_ADDRESSES = "0.0.0.0";

    /** This computer only. */
    public static final String THIS_COMPUTER_ONLY = "127.0.0.1";

    private NetworkAccessFile() {}

    /**
     * Whether other devices may open the app, per {@code file}.
     *
     * @param file the file, absolute or relative to the working directory
     * @return {@code true} only when the file exists and the key is {@code true}; a missing file, a
     *     missing key, a non-boolean value, or an unreadable file all answer {@code false}
     */
    public static boolean allowsOtherDevices(Path file) {
        var properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (NoSuchFileException e) {
            // No file yet is the normal first-run state; answer quietly.
            return false;
        } catch (IOException | IllegalArgumentException e) {
            // A damaged file keeps other devices out, and says so.
            System.err.println(
                    "Pharmacy POS could not read " + file + " (" + e.getMessage() + "); other devices stay disconnected");
            return false;
        }
        // strip(): a trailing space from a hand-edit must not turn a "true" into a silent no.
        return Boolean.parseBoolean(properties.getProperty(KEY, "false").strip());
    }

    /**
     * The address to listen on for the answer.
     *
     * @param allowOtherDevices the answer from {@link #allowsOtherDevices}
     * @return {@code 0.0.0.0} (every address) or {@code 127.0.0.1} (this computer only)
     */
    public static String listenAddress(boolean allowOtherDevices) {
        return allowOtherDevices ? ALL_ADDRESSES : THIS_COMPUTER_ONLY;
    }

    /**
     * Writes the file through a temporary file that replaces it, atomically where supported.
     *
     * @param file the destination
     * @param allowOtherDevices the new answer
     * @throws UncheckedIOException if the file cannot be written
     */
    public static void write(Path file, boolean allowOtherDevices) {
        var folder = file.toAbsolutePath().getParent();
        try {
            Files.createDirectories(folder);
            var temporary = Files.createTempFile(folder, FILE_NAME, ".tmp");
            try {
                Files.writeString(
                        temporary,
                        """
                        # Pharmacy POS: may other devices on the shop's network (a second till, a tablet) open the
                        # app on this computer? Changed in Settings > Network and read when the server starts.
                        %s=%s
                        """
                                .formatted(KEY, allowOtherDevices),
                        StandardCharsets.UTF_8);
                try {
                    Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    // The folder is on a filesystem without atomic moves: replace in place.
                    Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                Files.deleteIfExists(temporary);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save " + file, e);
        }
    }
}

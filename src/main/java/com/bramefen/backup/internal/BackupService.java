package com.bramefen.backup.internal;

import com.bramefen.audit.AuditTrail;
import com.bramefen.backup.BackupApi;
import com.bramefen.backup.BackupEncryptor;
import com.bramefen.common.BusinessException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Writes and lists encrypted backups.
 *
 * <p>A backup is {@code pg_dump --format=custom} piped through {@link BackupEncryptor}
 * (passphrase mode). {@code pg_dump} is given the datasource's own host, port, database, and
 * username with {@code --no-password}; its password travels via {@code PGPASSWORD} in the child's
 * environment and is never logged or placed in the program's arguments. The dump is written to a
 * {@code .part} file, renamed into place only after {@code pg_dump} exits successfully, then the
 * oldest backups beyond {@code keep} are deleted.</p>
 *
 * <p>Every backup is recorded in the audit trail.</p>
 */
@Service
public class BackupService implements BackupApi {

    private static final Logger log = LoggerFactory.getLogger(BackupService.class);

    private static final int MIN_PASSPHRASE_LENGTH = 12;

    private static final long PG_DUMP_TIMEOUT_MINUTES = 30;

    private final BackupProperties properties;
    private final String jdbcUrl;
    private final String username;
    private final String password;
    private final AuditTrail audit;
    private final Clock clock;
    private final boolean hosted;
    private final BackupEncryptor encryptor = new BackupEncryptor();

    public BackupService(BackupProperties properties,
                         @Value("${spring.datasource.url}") String jdbcUrl,
                         @Value("${spring.datasource.username:}") String username,
                         @Value("${spring.datasource.password:}") String password,
                         AuditTrail audit,
                         Clock clock,
                         @Value("${pharmacy.hosted:false}") boolean hosted) {
        this.properties = properties;
        this.jdbcUrl = jdbcUrl;
        this.username = username;
        this.password = password;
        this.audit = audit;
        this.clock = clock;
        this.hosted = hosted;
    }

    public record BackupFile(String fileName, long sizeBytes, Instant createdAt) {
    }

    /** The passphrase backups are encrypted with — shown only on the shop computer itself. */
    public record BackupPassphrase(String passphrase) {
    }

    /** Runs {@code pg_dump} and writes an encrypted backup file into the backup folder. */
    public synchronized BackupFile create() {
        // Checked before anything touches the disk, so a missing passphrase creates no folder and
        // no file.
        String passphrase = passphrase().orElseThrow(this::notConfigured);
        Path directory = directory();
        Path target = null;
        Path partial = null;
        try {
            Files.createDirectories(directory);
            // A backup is never written over an existing one: a second one in the same second gets
            // the next free name.
            target = nextTarget(directory);
            // Ends in .backup.enc.part, so isBackupFile never lists it and isLeftover removes it
            // at the next start. With create synchronized, nextTarget's check and this write
            // cannot interleave within this instance.
            partial = directory.resolve(target.getFileName() + BackupRetention.PARTIAL);
            dumpEncrypted(partial, passphrase.toCharArray());
            // No replace option: an existing target makes the move fail, and that failure is
            // reported as BACKUP_FAILED.
            Files.move(partial, target);
        } catch (IOException exception) {
            throw new BusinessException(500, "BACKUP_FAILED",
                    "The backup could not be written to " + directory + ": "
                            + exception.getClass().getSimpleName()
                            + (exception.getMessage() == null ? "" : " (" + exception.getMessage() + ")"));
        } finally {
            // After a successful move the partial file is gone; on any failure it is deleted here.
            deleteQuietly(partial);
        }
        BackupFile created = describe(target);
        // Reached only after a successful move, so target is set. The backup is audited before
        // retention runs, which may fail without undoing it.
        audit.record("BACKUP_CREATED", "Backup", null, created.fileName() + " (" + created.sizeBytes() + " bytes)");
        // Passing the new name keeps retention from ever deleting the backup just made.
        applyRetention(directory, created.fileName());
        log.info("Backup written to {}", target);
        return created;
    }

    @Override
    public String backUpNow() {
        return create().fileName();
    }

    /** The backups on disk, newest first, by the timestamp and number in the name. */
    public List<BackupFile> list() {
        Path directory = directory();
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(directory)) {
            return files
                    .filter(path -> BackupRetention.isBackupFile(path.getFileName().toString()))
                    .map(this::describe)
                    .sorted(Comparator.comparing(BackupFile::fileName, BackupRetention.NEWEST_FIRST))
                    .toList();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * The passphrase the backups are encrypted with, only ever handed over on this computer itself
     * and never for a shop served online. Every showing is recorded in the audit log.
     *
     * @param remoteAddress who is asking — only a loopback address gets the passphrase
     */
    public BackupPassphrase showPassphrase(String remoteAddress) {
        // Checked before the address, so a hosted shop refuses even a loopback request.
        if (hosted) {
            throw BusinessException.forbidden("BACKUP_PASSPHRASE_HOSTED",
                    "This shop is served online: whoever runs the server keeps its backups and their passphrase");
        }
        if (!isThisComputer(remoteAddress)) {
            throw BusinessException.forbidden("BACKUP_PASSPHRASE_THIS_COMPUTER",
                    "The backup passphrase is shown on the shop computer itself, at http://localhost");
        }
        String passphrase = passphrase().orElseThrow(this::notConfigured);

        // Recorded before the passphrase is returned.
        audit.record("BACKUP_PASSPHRASE_SHOWN", "Backup", null, null);
        return new BackupPassphrase(passphrase);
    }

    /** Automatic backups are on but there is no passphrase to encrypt them with. */
    public boolean passphraseMissing() {
        // Only reported when automatic backups are on, so a disabled service raises no warning.
        return properties.enabled() && passphrase().isEmpty();
    }

    /**
     * The passphrase backups are encrypted with — the configured value, or, when that is empty,
     * the contents of the passphrase file, re-read on every use. Empty when there is none or it is
     * shorter than {@link #MIN_PASSPHRASE_LENGTH}; it is never replaced by a generated one.
     */
    private Optional<String> passphrase() {
        String passphrase = properties.passphrase();
        // A non-blank configured value always wins over the file.
        if ((passphrase == null || passphrase.isBlank()) && passphraseFile() != null) {
            try {
                // The contents are stripped, so a trailing newline in the file is not part of the
                // passphrase.
                passphrase = Files.isRegularFile(passphraseFile())
                        ? Files.readString(passphraseFile(), StandardCharsets.UTF_8).strip() : null;
            } catch (IOException exception) {
                log.warn("Could not read the backup passphrase in {}: {}", passphraseFile(), exception.getMessage());
                passphrase = null;
            }
        }
        // An 11-character passphrase counts as none. The result is the same as a missing one:
        // backups refuse to run.
        return passphrase == null || passphrase.length() < MIN_PASSPHRASE_LENGTH
                ? Optional.empty() : Optional.of(passphrase);
    }

    private Path passphraseFile() {
        String file = properties.passphraseFile();
        return file == null || file.isBlank() ? null : Path.of(file);
    }

    private BusinessException notConfigured() {
        return new BusinessException("BACKUP_NOT_CONFIGURED", passphraseFile() != null
                ? "The backup passphrase is missing: put " + passphraseFile()
                + " back from the copy of the secrets folder made after installing."
                + " A new one is not made, as the passphrase written down would no longer open the backups"
                : "Set PHARMACY_BACKUP_PASSPHRASE (at least " + MIN_PASSPHRASE_LENGTH
                + " characters) to enable encrypted backups");
    }

    /** Whether the request comes from this computer (a loopback address). */
    private static boolean isThisComputer(String remoteAddress) {
        // Any 127.x address counts, plus both spellings of IPv6 loopback. A null address is
        // refused.
        return remoteAddress != null && (remoteAddress.startsWith("127.")
                || remoteAddress.equals("0:0:0:0:0:0:0:1") || remoteAddress.equals("::1"));
    }

    /** Instant of the newest backup, {@code null} when there is none — drives the "overdue" warning. */
    public Instant newest() {
        // Uses last-modified time, not the time in the name.
        return list().stream().map(BackupFile::createdAt).max(Comparator.naturalOrder()).orElse(null);
    }

    /** Computer's clock behind a backup (see {@link BackupRetention#clockBehind}). */
    public boolean clockBehind() {
        return BackupRetention.clockBehind(
                list().stream().map(BackupFile::fileName).toList(), LocalDateTime.now(clock));
    }

    private Path directory() {
        // Made absolute so error messages and logs name the real folder whatever the working
        // directory.
        return Path.of(properties.directory()).toAbsolutePath().normalize();
    }

    /** The first free name for right now: {@code pharmacy-…-HHmmss.backup.enc}, then {@code -2}, {@code -3}… */
    private Path nextTarget(Path directory) {
        // Second resolution, from the injected clock's local time. A second backup in the same
        // second needs the numbered name below.
        String stamp = LocalDateTime.now(clock).format(BackupRetention.NAME_TIME);
        Path target = directory.resolve(BackupRetention.PREFIX + stamp + BackupRetention.SUFFIX);
        // Numbering starts at 2; the unnumbered name is the first backup of that second.
        for (int i = 2; Files.exists(target); i++) {
            target = directory.resolve(BackupRetention.PREFIX + stamp + "-" + i + BackupRetention.SUFFIX);
        }
        return target;
    }

    private void dumpEncrypted(Path partial, char[] passphrase) throws IOException {
        List<String> command = PgDumpCommand.build(
                properties.pgDumpPath(), PgDumpCommand.parseJdbcUrl(jdbcUrl), username);

        // The dump's messages go to a file, not a pipe, so an unread, full pipe cannot stall pg_dump.
        Path messages = Files.createTempFile("pharmacy-pg_dump-", ".log");
        ProcessBuilder builder = new ProcessBuilder(command).redirectError(messages.toFile());
        // The environment map does not accept null values, hence the empty string. A child's
        // environment is not among the arguments visible in a process list.
        builder.environment().put("PGPASSWORD", password == null ? "" : password);
        Process process;
        try {
            process = builder.start();
        } catch (IOException notFound) {
            // Deleted here because the finally below is never entered when the start fails.
            deleteQuietly(messages);
            throw new IOException("could not start " + command.getFirst()
                    + " (install the PostgreSQL client tools or set pharmacy.backup.pg-dump-path)", notFound);
        }
        // Kills pg_dump when it runs past the timeout; a daemon thread, so it never keeps the
        // program from shutting down.
        AtomicBoolean timedOut = new AtomicBoolean();
        Thread watchdog = Thread.ofPlatform().daemon().name("pg_dump watchdog").start(() -> {
            try {
                if (!process.waitFor(PG_DUMP_TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                    timedOut.set(true);
                    // Killing pg_dump closes its output, so encrypt sees the end of the stream and
                    // returns rather than hanging.
                    process.destroyForcibly();
                }
            } catch (InterruptedException interrupted) {
                // The dump finished first and the watchdog was asked to stop — nothing left to watch.
            }
        });
        try {
            // The output is read to the end before waitFor. Waiting first could stall pg_dump on a
            // full pipe. CREATE_NEW refuses to reuse an existing partial file.
            try (InputStream dump = process.getInputStream();
                    OutputStream out = new BufferedOutputStream(Files.newOutputStream(partial, StandardOpenOption.CREATE_NEW))) {
                encryptor.encrypt(dump, out, passphrase);
            }
            int exit = process.waitFor();
            // Checked before the exit code, because a killed pg_dump also exits non-zero and this
            // message says why.
            if (timedOut.get()) {
                throw new IOException("pg_dump did not finish within " + PG_DUMP_TIMEOUT_MINUTES + " minutes");
            }
            if (exit != 0) {
                // Error output is capped at 1000 characters so the exception message stays
                // bounded.
                String text = Files.readString(messages, StandardCharsets.UTF_8).strip();
                throw new IOException("pg_dump exited with " + exit
                        + (text.isEmpty() ? "" : ": " + text.substring(0, Math.min(text.length(), 1000))));
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while waiting for pg_dump", interrupted);
        } finally {
            // Lets the watchdog end now rather than stay blocked in waitFor.
            watchdog.interrupt();
            // Reached when encrypting or writing failed while pg_dump was still producing output.
            if (process.isAlive()) {
                // No pg_dump is left running after a failure.
                process.destroyForcibly();
            }
            deleteQuietly(messages);
        }
    }

    /**
     * Deletes the leftovers of a backup that died mid-dump — at startup, while nothing can be
     * writing into the folder. Only files this service writes go — {@link BackupRetention}. Best
     * effort: a failure here must not prevent the program starting.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void removeLeftovers() {
        Path directory = directory();
        if (!Files.isDirectory(directory)) {
            return;
        }
        try (Stream<Path> files = Files.list(directory)) {
            // Collected first, so no file is deleted while the folder listing is still open. One
            // failed delete stops the rest and is logged below.
            for (Path file : files
                    .filter(path -> BackupRetention.isLeftover(path.getFileName().toString()))
                    .toList()) {
                Files.deleteIfExists(file);
                log.warn("Deleted {}, left by a backup that never finished", file.getFileName());
            }
        } catch (IOException exception) {
            log.warn("Could not clean up the backup folder {}: {}", directory, exception.getMessage());
        }
    }

    /** Deletes all but the {@code pharmacy.backup.keep} newest backups. Best effort. */
    private void applyRetention(Path directory, String justMade) {
        try (Stream<Path> files = Files.list(directory)) {
            List<String> names = files.map(path -> path.getFileName().toString()).toList();
            LocalDateTime now = LocalDateTime.now(clock);
            // Checked here only to log the reason; toDelete would also return nothing.
            if (BackupRetention.clockBehind(names, now)) {
                log.warn("A backup in {} is named after now ({}): the computer's clock is behind."
                        + " No backup is deleted until it is right.", directory, now);
                return;
            }
            // keep 0 or below deletes nothing.
            for (String name : BackupRetention.toDelete(names, properties.keep(), justMade, now)) {
                Files.deleteIfExists(directory.resolve(name));
                log.info("Deleted old backup {}", name);
            }
        } catch (IOException exception) {
            log.warn("Could not clean up old backups in {}: {}", directory, exception.getMessage());
        }
    }

    /**
     * createdAt is the file's last-modified time, which can differ from the time in its name.
     */
    private BackupFile describe(Path file) {
        try {
            return new BackupFile(file.getFileName().toString(), Files.size(file),
                    Files.getLastModifiedTime(file).toInstant());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Accepts null, so create can call it before a partial path has been chosen.
     */
    private static void deleteQuietly(Path file) {
        if (file == null) {
            return;
        }
        try {
            Files.deleteIfExists(file);
        } catch (IOException exception) {
            log.warn("Could not delete temporary file {}: {}", file, exception.getMessage());
        }
    }
}

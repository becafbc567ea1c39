package com.bramefen.desktop;

import com.bramefen.backup.BackupEncryptor;
import com.bramefen.backup.InvalidBackupException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.MigrationState;
import org.flywaydb.core.api.MigrationVersion;

/**
 * Restores a backup in two halves. While the server runs, the backup is decrypted,
 * restored into a separate database and brought up to the migrations of the running code;
 * a marker then says it is ready. At the next start, {@link #applyPending} sets the
 * pharmacy's database aside under a new name and renames the restored one into its place.
 */
final class DatabaseRestore {

    /** The local database server a restore works against. */
    record Server(int port, String user, String password) {

        String jdbcUrl(String database) {
            return "jdbc:postgresql://127.0.0.1:" + port + "/" + database;
        }

        /** One administrative login, as the restore and the clean-up need it. */
        Connection connect(String database) throws SQLException {
            Properties login = new Properties();
            login.setProperty("user", user);
            login.setProperty("password", password);
            login.setProperty("connectTimeout", "10");
            return DriverManager.getConnection(jdbcUrl(database), login);
        }

        @Override
        public String toString() {
            // No secrets in a log line.
            return "Server[127.0.0.1:" + port + ", user " + user + "]";
        }
    }

    /** The database a restore goes into. */
    static final String RESTORED = "pharmacy_restore";

    /** Name of the marker file of a restore that waits to be put in place. */
    static final String PENDING = "restore-pending";

    /** Why the last restore has not taken the place of the pharmacy's data. */
    static final String FAILED = "restore-failed";

    /** The marker key naming the database that holds the finished restore. */
    private static final String MARKER_KEY = "database";

    /** The exit status with which the server ends so that a waiting restore is put in place. */
    static final int RESTART = 3;

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    /** A database name the marker can be trusted with — never one that could steer the SQL. */
    private static final Pattern DATABASE_NAME = Pattern.compile("[a-z][a-z0-9_]{0,62}");

    /** How long pg_restore may run before the restore counts as failed. */
    private static final long PG_RESTORE_TIMEOUT_MINUTES = 60;

    private final Server server;
    private final Path pgRestore;
    private final Path dataDir;

    DatabaseRestore(Server server, Path pgRestore, Path dataDir) {
        this.server = server;
        this.pgRestore = pgRestore;
        this.dataDir = dataDir;
    }

    /**
     * Reads and checks a backup while the POS runs, without touching the pharmacy's data.
     *
     * <p>On success the finished restore is left in its own database and the marker is set,
     * so that the next start puts it in place. A refused backup (a wrong passphrase, a file
     * that is none, a database of some other system, one out of the future) throws
     * {@link Refused}, and the database made for it is dropped again.
     */
    Prepared prepare(Path file, char[] passphrase, Consumer<String> step) throws Refused {
        Path work = null;
        try {
            // A marker left over from an earlier restore is gone before anything else happens.
            Files.deleteIfExists(pendingFile(dataDir));
            work = Files.createTempDirectory("pharmacy-restore-");

            Path dump = work.resolve("backup.dump");
            step.accept("decrypt");
            decrypt(file, dump, passphrase);
            step.accept("restore");
            recreate(RESTORED);
            restore(dump);
            // The upgrade runs on the restored database, never on the data in use.
            step.accept("upgrade");
            Prepared prepared = upgrade();
            markPending(file);
            return prepared;
        } catch (Refused e) {
            dropQuietly(RESTORED);
            throw e;
        } catch (IOException | SQLException | FlywayException e) {
            // Any other failure drops the half-restored database as well.
            dropQuietly(RESTORED);
            throw new Refused(Problem.FAILED, Objects.requireNonNullElse(e.getMessage(), e.toString()), e);
        } finally {
            deleteQuietly(work);
        }
    }

    /**
     * Decrypts the backup into a dump. A wrong passphrase is told apart from a file that is
     * not a backup by the message of the {@link InvalidBackupException}.
     */
    private static void decrypt(Path backup, Path dump, char[] passphrase) throws Refused, IOException {
        try {
            new BackupEncryptor().decrypt(backup, dump, passphrase);
        } catch (InvalidBackupException e) {
            boolean wrongPassphrase = e.getMessage() != null && e.getMessage().startsWith("Wrong passphrase");
            throw new Refused(wrongPassphrase ? Problem.WRONG_PASSPHRASE : Problem.NOT_A_BACKUP, e.getMessage(), e);
        }
    }

    /** An empty database to write into, next to the one in use. */
    private void recreate(String database) throws SQLException {
        try (Connection admin = server.connect("postgres"); Statement statement = admin.createStatement()) {
            statement.execute("drop database if exists " + database + " with (force)");
            statement.execute("create database " + database);
        }
    }

    /** Writes the dump into the empty database — never into the one in use. */
    private void restore(Path dump) throws IOException, Refused {
        List<String> command = List.of(
                pgRestore.toString(),
                "--host=127.0.0.1",
                "--port=" + server.port(),
                "--username=" + server.user(),
                "--no-password",
                "--dbname=" + RESTORED,
                "--no-owner",
                "--no-privileges",
                "--exit-on-error",
                dump.toString());
        Path diagnostic = dump.resolveSibling("pg_restore.log");
        ProcessBuilder process = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(diagnostic.toFile());
        // Inherited PG* variables could steer pg_restore elsewhere; only this install's
        // password is passed on.
        process.environment().keySet().removeIf(variable -> variable.toUpperCase(Locale.ROOT).startsWith("PG"));
        process.environment().put("PGPASSWORD", server.password());

        Process running;
        try {
            running = process.start();
        } catch (IOException e) {
            throw new Refused(Problem.FAILED,
                    "could not start " + pgRestore + ": " + e.getMessage(), e);
        }
        try {
            if (!running.waitFor(PG_RESTORE_TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                running.destroyForcibly();
                throw new Refused(Problem.FAILED,
                        "pg_restore did not finish within an hour", null);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            running.destroyForcibly();
            throw new Refused(Problem.FAILED, "interrupted while restoring", e);
        }
        if (running.exitValue() != 0) {
            String output = Files.exists(diagnostic)
                    ? Files.readString(diagnostic, StandardCharsets.UTF_8).strip() : "";
            throw new Refused(Problem.FAILED,
                    "pg_restore exited with " + running.exitValue()
                            + (output.isEmpty() ? "" : ": " + output.substring(0, Math.min(output.length(), 1000))),
                    null);
        }
    }

    /**
     * Brings the restored database to the migrations of the running code. A newer backup is
     * refused with both versions named; a backup with no applied migrations, or with one
     * this code doesn't know, is not pharmacy data.
     */
    private Prepared upgrade() throws Refused {
        Flyway flyway = Flyway.configure()
                .dataSource(server.jdbcUrl(RESTORED), server.user(), server.password())
                .locations("classpath:db/migration")
                .load();

        MigrationInfo[] known = flyway.info().all();
        MigrationInfo[] applied = flyway.info().applied();
        MigrationVersion codeVersion = highest(Arrays.stream(known)
                .filter(migration -> migration.getState().isResolved())
                .toList());
        MigrationVersion backupVersion = highest(Arrays.asList(applied));

        if (applied.length == 0 || backupVersion == null) {
            throw new Refused(Problem.NOT_PHARMACY_DATA,
                    "the backup holds no Pharmacy POS database", null);
        }
        for (MigrationInfo migration : applied) {
            MigrationState state = migration.getState();
            if (state == MigrationState.FUTURE_SUCCESS || state == MigrationState.FUTURE_FAILED) {
                throw Refused.newer(backupVersion.getVersion(),
                        codeVersion == null ? "?" : codeVersion.getVersion());
            }
            // A failed or unknown migration in the backup cannot be brought up to date.
            if (state.isFailed() || !state.isResolved()) {
                throw new Refused(Problem.NOT_PHARMACY_DATA,
                        "the backup's database has a change this Pharmacy POS doesn't know: "
                                + migration.getVersion() + " " + migration.getDescription(), null);
            }
        }
        flyway.migrate();
        return new Prepared(backupVersion.getVersion(),
                codeVersion == null ? "?" : codeVersion.getVersion());
    }

    private static MigrationVersion highest(List<MigrationInfo> migrations) {
        return migrations.stream()
                .map(MigrationInfo::getVersion)
                .filter(Objects::nonNull)
                .max(Comparator.naturalOrder())
                .orElse(null);
    }

    /** Writes the marker that a finished restore waits for the next start. */
    private void markPending(Path backup) throws IOException {
        Properties marker = new Properties();
        marker.setProperty(MARKER_KEY, RESTORED);
        marker.setProperty("backup", backup.getFileName().toString());
        marker.setProperty("prepared", Instant.now().toString());
        Path target = pendingFile(dataDir);
        Path staging = target.resolveSibling(PENDING + ".tmp");
        // Written whole and moved into place: a crash while writing leaves no file that
        // could be taken for a finished restore.
        try (Writer writer = Files.newBufferedWriter(staging, StandardCharsets.UTF_8)) {
            marker.store(writer, "A restored backup waits to take the place of the pharmacy's data at the next start");
        }
        Files.move(staging, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        // The record of an earlier failed restore no longer applies.
        Files.deleteIfExists(failedFile(dataDir));
    }

    /**
     * Puts a waiting restore in place: the database in use is renamed aside and the
     * restored one takes its name, both in one transaction. A marker that cannot be met
     * leaves the data as it was and leaves a {@link #failedFile(Path)} behind.
     *
     * @return whether the restored database is now in the place the pharmacy's data is used from
     */
    static boolean applyPending(Path dataDir, Connector admin, String usedDatabase) {
        Path marker = pendingFile(dataDir);
        if (!Files.exists(marker)) {
            return false;
        }
        String backup = "?";
        try {
            Properties read = new Properties();
            try (Reader reader = Files.newBufferedReader(marker, StandardCharsets.UTF_8)) {
                read.load(reader);
            }
            backup = read.getProperty("backup", "?");
            String restored = read.getProperty(MARKER_KEY, RESTORED);
            if (!DATABASE_NAME.matcher(restored).matches()) {
                throw new IllegalStateException("not a database name: " + restored);
            }

            String keeping = usedDatabase + "_before_restore_" + LocalDateTime.now().format(STAMP);
            try (Connection connection = admin.connect("postgres")) {
                if (!exists(connection, restored)) {
                    throw new IllegalStateException("the restored database " + restored + " is not there any more");
                }
                // Nothing may hold either database open while they are renamed.
                try (PreparedStatement terminate = connection.prepareStatement(
                        "select pg_terminate_backend(pid) from pg_stat_activity"
                                + " where datname in (?, ?) and pid <> pg_backend_pid()")) {
                    terminate.setString(1, usedDatabase);
                    terminate.setString(2, restored);
                    terminate.execute();
                }
                // The old data is set aside under a new name, never dropped.
                boolean usedDatabaseExists = exists(connection, usedDatabase);
                connection.setAutoCommit(false);
                try (Statement statement = connection.createStatement()) {
                    if (usedDatabaseExists) {
                        statement.execute("alter database " + usedDatabase + " rename to " + keeping);
                    }
                    statement.execute("alter database " + restored + " rename to " + usedDatabase);
                    connection.commit();
                } catch (SQLException e) {
                    connection.rollback();
                    throw e;
                }
                Files.delete(marker);
                LocalDatabase.info("Restored the backup " + backup
                        + (usedDatabaseExists ? "; the data from before is kept in the database " + keeping : ""));
                return true;
            }
        } catch (IOException | SQLException | RuntimeException e) {
            // The pharmacy keeps working on the data it had; the reason is recorded.
            LocalDatabase.warn("The restored backup " + backup
                    + " could not be put in place, so the pharmacy's data stays as it was: " + e.getMessage());
            try {
                Files.writeString(failedFile(dataDir),
                        "backup=" + backup + System.lineSeparator()
                                + "reason=" + e.getMessage() + System.lineSeparator(),
                        StandardCharsets.UTF_8);
                Files.deleteIfExists(marker);
            } catch (IOException cleanup) {
                // Nothing more can be done; a marker left behind is met again at the next start.
            }
            return false;
        }
    }

    /** What re-pointing needs: a login to the database server, and nothing more. */
    interface Connector {
        Connection connect(String database) throws SQLException;
    }

    static boolean exists(Connection connection, String database) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "select 1 from pg_database where datname = ?")) {
            statement.setString(1, database);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next();
            }
        }
    }

    private void dropQuietly(String database) {
        try (Connection admin = server.connect("postgres"); Statement statement = admin.createStatement()) {
            statement.execute("drop database if exists " + database + " with (force)");
        } catch (SQLException e) {
            // The next preparation drops and recreates it anyway.
            LocalDatabase.warn("Could not drop the database " + database + ": " + e.getMessage());
        }
    }

    private static void deleteQuietly(Path directory) {
        if (directory == null) {
            return;
        }
        try (Stream<Path> walk = Files.walk(directory)) {
            for (Path item : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(item);
            }
        } catch (IOException e) {
            LocalDatabase.warn("Could not delete the temporary folder " + directory + ": " + e.getMessage());
        }
    }

    /** Where the marker and the record of a refused restore live, next to the data. */
    static Path pendingFile(Path dataDir) {
        return dataDir.resolve("secrets").resolve(PENDING);
    }

    static Path failedFile(Path dataDir) {
        return dataDir.resolve("secrets").resolve(FAILED);
    }

    /** A backup that is good, ready to take the place in use from the next start. */
    record Prepared(String backupVersion, String version) {
    }

    /** Why a backup is refused — each one says something different to someone reading it. */
    enum Problem {
        WRONG_PASSPHRASE,
        NOT_A_BACKUP,
        NOT_PHARMACY_DATA,
        NEWER,
        FAILED
    }

    /**
     * A restore that stops here instead of becoming the pharmacy's data, with the
     * {@link #problem}, a {@link #detail} and, for a newer backup, both versions.
     */
    static final class Refused extends Exception {
        final Problem problem;
        final String detail;
        /** Only for {@link Problem#NEWER} — shown against the version the code knows. */
        final String backupVersion;
        final String knownVersion;

        Refused(Problem problem, String detail, Throwable cause) {
            this(problem, detail, cause, null, null);
        }

        private Refused(Problem problem, String detail, Throwable cause,
                        String backupVersion, String knownVersion) {
            super(problem + ": " + detail, cause);
            this.problem = problem;
            this.detail = detail;
            this.backupVersion = backupVersion;
            this.knownVersion = knownVersion;
        }

        static Refused newer(String backupVersion, String knownVersion) {
            return new Refused(Problem.NEWER,
                    "the backup's database is version " + backupVersion
                            + ", this Pharmacy POS knows up to version " + knownVersion,
                    null, backupVersion, knownVersion);
        }
    }
}

package com.bramefen.desktop;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The shop's own PostgreSQL server, kept in the data folder named by {@code PHARMACY_DATA_DIR}:
 * {@code database/} holds the server's files, {@code secrets/} the password of its superuser
 * {@code pharmacy}, {@code backups/} the encrypted backups. The programs come from
 * {@code PHARMACY_PG_HOME/bin}, else from the {@code postgresql/bin} folder beside the program's
 * folder.
 *
 * <p>The server listens on a free port of the loopback address only, with its socket in its own
 * folder; the tools find the port in {@code postmaster.pid}. A lock file makes sure only one
 * Pharmacy POS runs on a data folder.
 */
final class LocalDatabase {

    private static final Logger log = LoggerFactory.getLogger(LocalDatabase.class);

    /** The superuser the server is made with, and the database the pharmacy's data lives in. */
    static final String USER = "pharmacy";
    static final String DATABASE = "pharmacy";

    private static final boolean WINDOWS =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");

    /** A Unix socket path is at most 107 bytes long. */
    private static final int SOCKET_PATH_MAX = 100;

    private final Path dataDirectory;
    private final Path programs;

    private FileChannel lockChannel;
    private FileLock lock;
    private boolean serverStarted;
    private int port;
    private String password;

    private LocalDatabase(Path dataDirectory, Path programs) {
        this.dataDirectory = dataDirectory;
        this.programs = programs;
    }

    /**
     * The local database server the environment describes, when {@code PHARMACY_DATA_DIR} is set.
     * Has no side effects.
     */
    static Optional<LocalDatabase> fromEnvironment(Map<String, String> env) {
        String data = env.get("PHARMACY_DATA_DIR");
        if (data == null || data.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(new LocalDatabase(Path.of(data.strip()).toAbsolutePath().normalize(), programs(env)));
    }

    /** {@code PHARMACY_PG_HOME/bin}, else {@code postgresql/bin} beside the jar's folder; null when neither. */
    private static Path programs(Map<String, String> env) {
        String home = env.get("PHARMACY_PG_HOME");
        if (home != null && !home.isBlank()) {
            return Path.of(home.strip(), "bin");
        }
        String jar = System.getProperty("java.class.path", "");
        if (jar.endsWith(".jar") && !jar.contains(File.pathSeparator)) {
            Path app = Path.of(jar).toAbsolutePath().getParent();
            if (app != null && app.getParent() != null) {
                return app.getParent().resolve("postgresql").resolve("bin");
            }
        }
        return null;
    }

    Path dataDirectory() {
        return dataDirectory;
    }

    private Path database() {
        return dataDirectory.resolve("database");
    }

    private Path secrets() {
        return dataDirectory.resolve("secrets");
    }

    /**
     * Makes the folders, the server on first use, starts it, makes the pharmacy's database when
     * it is missing, and puts a restored backup in place when one waits.
     *
     * @throws AlreadyRunningException when a Pharmacy POS already runs on this data folder
     */
    void start() throws IOException {
        Files.createDirectories(database());
        Files.createDirectories(dataDirectory.resolve("backups"));
        if (!Files.isDirectory(secrets())) {
            Files.createDirectories(secrets());
            ownerOnly(secrets(), "rwx------");
        }
        lock();
        if (programs == null || !Files.isRegularFile(program("pg_ctl"))) {
            throw new IOException("There are no PostgreSQL programs in "
                    + (programs == null ? "the postgresql folder beside the program" : programs)
                    + ": set PHARMACY_PG_HOME to the PostgreSQL folder holding bin/pg_ctl");
        }
        boolean made = Files.isRegularFile(database().resolve("PG_VERSION"));
        password = password(made);
        if (!made) {
            info("Making the database server in " + database());
            run(List.of(program("initdb").toString(), "-D", database().toString(), "-U", USER,
                    "--pwfile=" + secrets().resolve("database-password"), "-A", "scram-sha-256",
                    "-E", "UTF8", "--locale=C"), 300);
        }
        if (run(List.of(program("pg_ctl").toString(), "status", "-D", database().toString()), 60, false) == 0) {
            // The lock is ours, so this server was left by a Pharmacy POS that ended without stopping it.
            warn("A database server left running on " + database() + " is stopped first");
            run(List.of(program("pg_ctl").toString(), "stop", "-D", database().toString(), "-m", "fast", "-w"), 120);
        }
        port = freePort();
        String options = "-p " + port + " -c listen_addresses=127.0.0.1";
        if (!WINDOWS) {
            String socket = database().toString();
            options += " -k \"" + (socket.length() <= SOCKET_PATH_MAX ? socket : "") + "\"";
        }
        run(List.of(program("pg_ctl").toString(), "start", "-D", database().toString(), "-w", "-t", "120",
                "-l", dataDirectory.resolve("database.log").toString(), "-o", options), 180);
        serverStarted = true;
        info("The database server listens on 127.0.0.1:" + port);
        try (Connection admin = connect("postgres")) {
            if (!DatabaseRestore.exists(admin, DATABASE)) {
                try (Statement statement = admin.createStatement()) {
                    statement.execute("create database " + DATABASE);
                }
            }
        } catch (SQLException e) {
            throw new IOException("Could not make the database " + DATABASE + ": " + e.getMessage(), e);
        }
        DatabaseRestore.applyPending(dataDirectory, this::connect, DATABASE);
    }

    /** Stops the server this instance started, then lets go of the data folder. Safe to call at any time. */
    synchronized void stop() {
        if (serverStarted) {
            serverStarted = false;
            try {
                run(List.of(program("pg_ctl").toString(), "stop", "-D", database().toString(),
                        "-m", "fast", "-w", "-t", "60"), 90);
                info("The database server has stopped");
            } catch (IOException | RuntimeException e) {
                warn("Could not stop the database server: " + e.getMessage());
            }
        }
        try {
            if (lock != null) {
                lock.release();
            }
            if (lockChannel != null) {
                lockChannel.close();
            }
        } catch (IOException e) {
            warn("Could not release " + lockFile() + ": " + e.getMessage());
        } finally {
            lock = null;
            lockChannel = null;
        }
    }

    /**
     * The settings that point the program at this server: the datasource, the port the program
     * serves on ({@code PHARMACY_PORT}, else 8780) and the backups into the data folder.
     */
    Map<String, String> springProperties(Map<String, String> env) {
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("spring.datasource.url", "jdbc:postgresql://127.0.0.1:" + port + "/" + DATABASE);
        properties.put("spring.datasource.username", USER);
        properties.put("spring.datasource.password", password);
        String serverPort = env.get("PHARMACY_PORT");
        properties.put("server.port", serverPort == null || serverPort.isBlank() ? "8780" : serverPort.strip());
        properties.put("pharmacy.backup.enabled", "true");
        properties.put("pharmacy.backup.directory", dataDirectory.resolve("backups").toString());
        properties.put("pharmacy.backup.passphrase-file", secrets().resolve("backup-passphrase").toString());
        properties.put("pharmacy.backup.pg-dump-path", program("pg_dump").toString());
        return properties;
    }

    private Connection connect(String database) throws SQLException {
        Properties login = new Properties();
        login.setProperty("user", USER);
        login.setProperty("password", password);
        login.setProperty("connectTimeout", "10");
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + port + "/" + database, login);
    }

    private Path lockFile() {
        return dataDirectory.resolve("pharmacy-pos.lock");
    }

    /** Holds the data folder's lock for as long as this program runs. */
    private void lock() throws IOException {
        FileChannel channel = new RandomAccessFile(lockFile().toFile(), "rw").getChannel();
        FileLock held;
        try {
            held = channel.tryLock();
        } catch (OverlappingFileLockException e) {
            held = null;
        }
        if (held == null) {
            channel.close();
            throw new AlreadyRunningException("Pharmacy POS already runs on " + dataDirectory);
        }
        lockChannel = channel;
        lock = held;
    }

    /** The superuser's password: made before the server is, read after. */
    private String password(boolean serverMade) throws IOException {
        Path file = secrets().resolve("database-password");
        try {
            String saved = Files.readString(file, StandardCharsets.UTF_8).strip();
            if (!saved.isEmpty()) {
                return saved;
            }
        } catch (NoSuchFileException e) {
            // Made below for a new server.
        }
        if (serverMade) {
            throw new IOException("The database password is missing from " + file
                    + ": put the file back from the copy of the secrets folder");
        }
        byte[] random = new byte[24];
        new SecureRandom().nextBytes(random);
        String made = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        Files.deleteIfExists(file);
        Files.createFile(file);
        ownerOnly(file, "rw-------");
        Files.writeString(file, made, StandardCharsets.UTF_8);
        return made;
    }

    private static void ownerOnly(Path path, String permissions) throws IOException {
        if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(permissions));
        }
    }

    private Path program(String name) {
        return programs.resolve(WINDOWS ? name + ".exe" : name);
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static void run(List<String> command, long timeoutSeconds) throws IOException {
        run(command, timeoutSeconds, true);
    }

    /**
     * Runs a PostgreSQL program with no PG* variables of its own, its output in a temporary file
     * (a server it starts keeps no pipe of this program open).
     *
     * @return the exit code; a failure throws when {@code check}
     */
    private static int run(List<String> command, long timeoutSeconds, boolean check) throws IOException {
        Path output = Files.createTempFile("pharmacy-postgres-", ".log");
        try {
            ProcessBuilder builder = new ProcessBuilder(new ArrayList<>(command))
                    .redirectErrorStream(true)
                    .redirectOutput(output.toFile())
                    .redirectInput(ProcessBuilder.Redirect.from(new File(WINDOWS ? "NUL" : "/dev/null")));
            builder.environment().keySet().removeIf(name -> name.toUpperCase(Locale.ROOT).startsWith("PG"));
            Process process = builder.start();
            try {
                if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                    throw new IOException(Path.of(command.getFirst()).getFileName() + " did not finish within "
                            + timeoutSeconds + " seconds");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                process.destroyForcibly();
                throw new IOException("Interrupted while running " + command.getFirst(), e);
            }
            if (check && process.exitValue() != 0) {
                String text = Files.readString(output, StandardCharsets.UTF_8).strip();
                throw new IOException(Path.of(command.getFirst()).getFileName() + " " + command.get(1)
                        + " exited with " + process.exitValue()
                        + (text.isEmpty() ? "" : ": " + text.substring(Math.max(0, text.length() - 1000))));
            }
            return process.exitValue();
        } finally {
            Files.deleteIfExists(output);
        }
    }

    static void info(String message) {
        log.info(message);
    }

    static void warn(String message) {
        log.warn(message);
    }

    /** Read from the {@code postmaster.pid} of a running server: the port is on its fourth line. */
    record PidFile(int port) {

        /** Empty when there is no such file, or it holds no port. */
        static Optional<PidFile> read(Path file) throws IOException {
            List<String> lines;
            try {
                lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            } catch (NoSuchFileException e) {
                return Optional.empty();
            }
            if (lines.size() < 4) {
                return Optional.empty();
            }
            try {
                return Optional.of(new PidFile(Integer.parseInt(lines.get(3).strip())));
            } catch (NumberFormatException e) {
                return Optional.empty();
            }
        }
    }

    /** A Pharmacy POS already runs on the data folder. */
    static final class AlreadyRunningException extends IOException {

        AlreadyRunningException(String message) {
            super(message);
        }
    }
}

package com.bramefen.desktop;

import com.bramefen.licensing.InstalledLicensing;
import com.bramefen.updates.ProgramFolder;
import com.bramefen.updates.ProgramManifest;
import com.bramefen.updates.ProgramVersion;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Runs a staged update of the program from the data folder as a child process: the
 * newest staged jar that is intact, newer than the installed program, runnable on this
 * Java and not set aside after failed starts. The installed program waits for it and
 * exits with its code. A server child watches its standard input and stops when the
 * installed program closes it. With no usable update the installed program runs in
 * this JVM.
 */
public final class ProgramLauncher {

    static final String CHILD = "PHARMACY_PROGRAM_CHILD";
    static final String READY_FILE = "PHARMACY_PROGRAM_READY_FILE";

    /** How long a stopping child is waited for before it is destroyed. */
    private static final long STOP_WAIT_SECONDS = 55;

    private static final boolean WINDOWS =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");

    /**
     * Jars, partial .part jars and the update, ready, starts and failed markers all carry a
     * twelve-digit build.
     */
    private static final Pattern BUILD_FILE = Pattern.compile(
            "(?:pharmacy-pos-[0-9.]+-([0-9]{12})\\.jar(?:\\.part)?|([0-9]{12})\\.(?:update|ready|starts|failed))");

    /** JVM options of this launch that are not passed on to the child. */
    private static final List<String> NOT_PASSED_ON = List.of(
            "-Djava.class.path=", "-Dsun.java.command=", "-Dsun.java.launcher", "-agentlib:jdwp");

    private ProgramLauncher() {}

    /** What to run: a staged manifest and its jar, or the installed program ({@code manifest}
        null) - with the reason. */
    record Choice(ProgramManifest manifest, Path jar, String reason) {
        static Choice installed(String reason) {
            return new Choice(null, null, reason);
        }
    }

    /**
     * Run the newest usable staged update for {@code command} and {@code args} in a child
     * process and exit with its code. Completes normally when the installed program is to
     * run in this JVM. In a child, a server command only starts watching its stdin.
     */
    public static void runNewerProgram(String command, String[] args) {
        Map<String, String> env = System.getenv();
        // An empty command is the server.
        boolean server = command.isEmpty();
        // The child gets CHILD set to "1" by childEnvironment, so it returns here instead of
        // launching an update of its own; a server child only starts watching its stdin.
        if ("1".equals(env.get(CHILD))) {
            if (server) {
                stopWithTheInstalledProgram();
            }
            return;
        }
        ProgramFolder folder;
        Choice choice;
        try {
            Path dataDir = dataDirectory(command, args, env);
            ProgramVersion installed = ProgramVersion.ofThisJar();
            Optional<String> key = InstalledLicensing.vendorKey();
            // Development builds, a missing vendor key or an unknown data directory always leave
            // the installed program running.
            if (dataDir == null || installed.isDevelopment() || key.isEmpty()) {
                return;
            }
            folder = ProgramFolder.in(dataDir);
            if (!Files.isDirectory(folder.directory())) {
                return;
            }
            choice = choose(folder, installed, key.get(), Runtime.version().feature());
            LocalDatabase.info("Program " + installed + ": " + choice.reason());
        } catch (RuntimeException | Error e) {
            // A failure while looking for an update leaves the installed program running.
            LocalDatabase.warn("Could not look for a program update (" + e
                    + "); the installed program runs");
            return;
        }
        if (choice.manifest() != null) {
            // Reached only with a chosen update. This JVM exits with the child's code and never
            // runs the installed program.
            System.exit(run(folder, choice, server, args, env));
        }
    }

    /**
     * The first of the current and previous update that is newer than this program,
     * runs on this Java, was not set aside after failed starts and has an intact jar -
     * or the installed program, with the reasons the updates were skipped. Leftover
     * files are cleaned up first.
     */
    static Choice choose(ProgramFolder folder, ProgramVersion installed, String key, int javaFeature) {
        Optional<ProgramManifest> current = ProgramFolder.read(folder.current(), key);
        Optional<ProgramManifest> previous = ProgramFolder.read(folder.previous(), key);
        // The manifests are read before tidying, because cleanUp needs their builds to know what
        // to keep.
        cleanUp(folder, installed, current, previous);
        if (current.isEmpty() && previous.isEmpty()) {
            return Choice.installed("no update installed");
        }
        List<String> skipped = new ArrayList<>();
        // current is preferred to previous
        for (Optional<ProgramManifest> candidate : List.of(current, previous)) {
            if (candidate.isEmpty()) {
                continue;
            }
            ProgramManifest update = candidate.get();
            Path jar = folder.jar(update);
            if (!update.isNewerThan(installed)) {
                skipped.add(update + " is not newer");
            } else if (!update.runsOn(javaFeature)) {
                skipped.add(update + " needs Java " + update.java());
            } else if (Files.exists(folder.failed(update.build()))) {
                skipped.add(update + " was set aside after failing to start");
            } else if (!ProgramFolder.matches(jar, update)) {
                skipped.add(update + " has no intact jar");
            } else {
                return new Choice(update, jar, "runs the update " + update + " from " + folder.directory()
                        + (skipped.isEmpty() ? "" : " (" + String.join("; ", skipped) + ")"));
            }
        }
        // At least one manifest was present, so skipped is never empty here.
        return Choice.installed("runs itself (" + String.join("; ", skipped) + ")");
    }

    /**
     * Delete the build files (jars, partial jars and markers) of builds not newer than
     * this program, and of builds older than the current manifest's other than the
     * previous one; then delete a manifest whose build is not newer than this program.
     */
    static void cleanUp(ProgramFolder folder, ProgramVersion installed,
                        Optional<ProgramManifest> current, Optional<ProgramManifest> previous) {
        long currentBuild = current.map(ProgramManifest::build).orElse(0L);
        long previousBuild = previous.map(ProgramManifest::build).orElse(0L);
        try (Stream<Path> files = Files.list(folder.directory())) {
            for (Path file : files.toList()) {
                Matcher name = BUILD_FILE.matcher(file.getFileName().toString());
                if (!name.matches()) {
                    continue;
                }
                // The pattern has two alternatives: group 1 holds the build of a jar or partial
                // jar, group 2 the build of a marker. A match fills exactly one, and twelve digits
                // always fit in a long.
                long build = Long.parseLong(name.group(1) != null ? name.group(1) : name.group(2));
                // Builds newer than this program are kept when they are the current build or above
                // it, or the previous build. With installed 100, current 300 and previous 200,
                // builds 300 and up and 200 stay, while 250 and 100 go. With no current manifest,
                // currentBuild is 0 and every newer build stays.
                if (build > installed.build()
                        && (build >= currentBuild || build == previousBuild)) {
                    continue;
                }
                Files.deleteIfExists(file);
            }
            // A build of 0 stands for a missing or unreadable manifest, which is left alone.
            if (currentBuild != 0 && currentBuild <= installed.build()) {
                Files.deleteIfExists(folder.current());
            }
            if (previousBuild != 0 && previousBuild <= installed.build()) {
                Files.deleteIfExists(folder.previous());
            }
        } catch (IOException e) {
            LocalDatabase.warn("Could not tidy " + folder.directory() + ": " + e.getMessage());
        }
    }

    /** Start the child, stop it when this JVM shuts down, and return its exit code - for
        the server after counting a failed start. */
    static int run(
            ProgramFolder folder, Choice choice, boolean server,
            String[] args, Map<String, String> env) {
        Process child;
        try {
            child = start(folder, choice, server, args, env,
                    javaExecutable(), ManagementFactory.getRuntimeMXBean().getInputArguments());
        } catch (IOException e) {
            LocalDatabase.warn("Could not start the update " + choice.manifest() + ": " + e.getMessage());
            // When the child cannot be started, the installed program exits with 1 rather than
            // running itself.
            return 1;
        }
        // A stopping JVM stops its update too.
        Runtime.getRuntime().addShutdownHook(
                new Thread(() -> stop(child, server), "pharmacy-pos-program-stop"));
        int code;
        try {
            code = child.waitFor();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            // An interrupted wait skips the failed-start count.
            return 1;
        }
        // Failed starts are counted only for the server. Other commands can exit non-zero for
        // their own reasons.
        if (server) {
            afterExit(folder, choice.manifest(), code);
        }
        return code;
    }

    /**
     * Run the child: the same arguments and this JVM's options minus
     * {@link #NOT_PASSED_ON}, output inherited; stdin piped for the server, so it can be
     * closed to stop it, and inherited otherwise.
     */
    static Process start(
            ProgramFolder folder, Choice choice, boolean server, String[] args,
            Map<String, String> env, String java, List<String> jvmOptions) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(childCommand(choice.jar(), args, java, jvmOptions));
        childEnvironment(builder.environment(), env,
                server ? folder.ready(choice.manifest().build()) : null, installedPostgres());
        builder.redirectOutput(ProcessBuilder.Redirect.INHERIT)
                .redirectError(ProcessBuilder.Redirect.INHERIT);
        // The installed program holds the server child's stdin. When this JVM ends, even without
        // its shutdown hook, the pipe closes and the child's watcher sees end of input.
        builder.redirectInput(server ? ProcessBuilder.Redirect.PIPE : ProcessBuilder.Redirect.INHERIT);
        return builder.start();
    }

    /**
     * After the child exits: a non-zero exit without a readiness marker is a failed
     * start, counted in the starts marker; at 3 failed starts the update is set aside.
     */
    static void afterExit(ProgramFolder folder, ProgramManifest update, int code) {
        // A readiness file means the child got as far as starting, so a later non-zero exit does
        // not count against the update.
        if (code == 0 || Files.exists(folder.ready(update.build()))) {
            return;
        }
        // After MAX_FAILED_STARTS failed starts, the failed marker makes choose skip this build
        // from the next launch on.
        int starts = folder.failedStarts(update.build()) + 1;
        try {
            ProgramFolder.writeAtomically(folder.starts(update.build()), starts + "\n");
            if (starts >= ProgramFolder.MAX_FAILED_STARTS) {
                ProgramFolder.writeAtomically(folder.failed(update.build()),
                        Instant.now() + "\n");
                LocalDatabase.warn("The update " + update + " failed to start " + starts
                        + " times: it is set aside, and the program before it runs from the next start");
            } else {
                LocalDatabase.warn("The update " + update + " stopped with code " + code
                        + " before it started (" + starts + " of " + ProgramFolder.MAX_FAILED_STARTS + ")");
            }
        } catch (IOException e) {
            LocalDatabase.warn("Could not count the failed start of " + update + ": " + e.getMessage());
        }
    }

    /**
     * For the server, close the child's stdin to ask it to stop; then wait for the child,
     * and destroy it when it does not stop in time.
     */
    static void stop(Process child, boolean server) {
        if (!child.isAlive()) {
            return;
        }
        if (server) {
            try {
                // The child's watcher reads end of input and exits with code 0.
                child.getOutputStream().close();
            } catch (IOException ignored) {
                // the child is still waited for, and destroyed if need be
            }
        }
        try {
            if (!child.waitFor(STOP_WAIT_SECONDS, TimeUnit.SECONDS)) {
                LocalDatabase.warn("The update did not stop within " + STOP_WAIT_SECONDS + " seconds");
                child.destroy();
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /** Java, then this JVM's options minus {@link #NOT_PASSED_ON}, then the jar and its arguments. */
    static List<String> childCommand(Path jar, String[] args, String java, List<String> jvmOptions) {
        List<String> line = new ArrayList<>();
        line.add(java);
        // Options are matched by prefix, so any jdwp agent setting and any class path value are
        // dropped. The child gets its class path from -jar.
        jvmOptions.stream().filter(option -> NOT_PASSED_ON.stream().noneMatch(option::startsWith))
                .forEach(line::add);
        line.add("-jar");
        line.add(jar.toString());
        line.addAll(Arrays.asList(args));
        return line;
    }

    /**
     * The child's environment: the child mark, the readiness file when one is given, and
     * the installed postgres folder as {@code PHARMACY_PG_HOME} unless that is already set.
     */
    static void childEnvironment(
            Map<String, String> child, Map<String, String> env,
            Path readyFile, Optional<Path> installedPostgres) {
        child.put(CHILD, "1");
        if (readyFile != null) {
            // Only the server child is given a readiness file, matching the counting in run.
            child.put(READY_FILE, readyFile.toString());
        }
        String pgHome = env.get("PHARMACY_PG_HOME");
        // A blank PHARMACY_PG_HOME counts as unset.
        if (pgHome == null || pgHome.isBlank()) {
            installedPostgres.ifPresent(folder -> child.put("PHARMACY_PG_HOME", folder.toString()));
        }
        // Java options from the environment are not passed down to the child.
        child.remove("JAVA_TOOL_OPTIONS");
        child.remove("JDK_JAVA_OPTIONS");
    }

    /** The executable of this JVM, or {@code java} under {@code java.home} when that is unknown. */
    private static String javaExecutable() {
        // The command of this process may be unknown on some platforms.
        return ProcessHandle.current().info().command().orElse(
                Path.of(System.getProperty("java.home"), "bin",
                        WINDOWS ? "java.exe" : "java").toString());
    }

    /** The {@code postgresql} folder beside the installed program's app folder, when this
        JVM runs a single jar. */
    private static Optional<Path> installedPostgres() {
        String jar = System.getProperty("java.class.path", "");
        // A class path that is not a single jar gives no postgres folder.
        if (!jar.endsWith(".jar") || jar.contains(File.pathSeparator)) {
            return Optional.empty();
        }
        Path app = Path.of(jar).toAbsolutePath().getParent();
        // A jar at or just below a file system root has no folder above its app folder.
        Path postgres = app == null || app.getParent() == null ? null : app.getParent().resolve("postgresql");
        return postgres != null && Files.isDirectory(postgres) ? Optional.of(postgres) : Optional.empty();
    }

    /**
     * The data directory the command would use, or null for other commands and for
     * invalid arguments.
     */
    static Path dataDirectory(String command, String[] args, Map<String, String> env) {
        String osName = System.getProperty("os.name", "");
        String userHome = System.getProperty("user.home");
        // The first argument is dropped; Math.min keeps an empty array from failing.
        List<String> options = Arrays.asList(args).subList(Math.min(1, args.length), args.length);
        try {
            return switch (command) {
                case "" -> LocalDatabase.fromEnvironment(env).map(LocalDatabase::dataDirectory).orElse(null);
                case "restore-backup" ->
                        RestoreBackupCommand.options(options, env, osName, userHome).dataDir();
                case "reset-owner-password" ->
                        ResetOwnerPasswordCommand.dataDirectory(options, env, osName, userHome);
                default -> null;
            };
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    /** In the update's child: exit once stdin, which the installed program holds, ends. */
    private static void stopWithTheInstalledProgram() {
        Thread watch = new Thread(() -> {
            try {
                // Input is only drained. Only end of input or a read error stops the loop.
                while (System.in.read() != -1) {
                    // read until end of input
                }
            } catch (IOException quitting) {
                // taken as the install going away
            }
            LocalDatabase.info("The installed program is stopping: so is this update");
            System.exit(0);
        }, "pharmacy-pos-installed-program");
        // Daemon, so the watcher does not keep the child's JVM alive after its main work ends.
        watch.setDaemon(true);
        watch.start();
    }
}

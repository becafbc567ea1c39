/*
 * Restores an encrypted backup over the local Pharmacy POS database from the command line. run
 * parses the arguments into Options, picks a window or terminal Screen, and hands both to restore.
 * restore first reads the running server's password and port and finds pg_restore. It then gets a
 * backup and a confirmation through the Screen, and calls DatabaseRestore.prepare again and again
 * until the passphrase opens the backup or the shop walks away. After that it polls the data
 * folder's pending and failed markers and the server's status URI until the backup is in place,
 * has failed, or the wait runs out. Every message is a two-language Text, built by the static
 * factories at the end of the class.
 */
package com.bramefen.desktop;

import com.bramefen.backup.internal.BackupRetention;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileFilter;

import org.slf4j.LoggerFactory;

/// The `restore-backup` command: puts a backup in the place of the shop's data, asking
/// in a window or in the terminal, and saying in two languages what it is doing.
/// `DatabaseRestore` checks and prepares the backup; Pharmacy POS puts it in place when
/// it restarts, and this command waits for that.
public final class RestoreBackupCommand {

    public static final String NAME = "restore-backup";

    // Exit codes: 0 the backup is in place, or ready for the next start; 1 a mishap the
    // text names; 2 the shop walked away; 64 a wrong command line.
    static final int DONE = 0;

    static final int FAILED = 1;

    static final int CANCELLED = 2;

    static final int USAGE = 64;

    private static final String USAGE_TEXT = """
            Usage: java -jar pharmacy-pos.jar restore-backup [BACKUP] [--data-dir DIR] [--pg-home DIR] [--console] [--yes]
            Puts a backup in the place of the shop's data. Run it on the shop computer, while Pharmacy POS runs,
            as an administrator of the computer (on a Mac: as the user Pharmacy POS runs for). Pharmacy POS restarts by
            itself to put the backup in place; the data from before is kept aside.
              BACKUP          the backup file (pharmacy-....backup.enc); asked for when not given
              --data-dir DIR  the Pharmacy POS data folder, if not the installed one
              --pg-home DIR   the PostgreSQL folder with bin/pg_restore, if not the installed one
              --console       ask in this terminal instead of a window
              --yes           don't ask for a confirmation
            The passphrase is this computer's, or PHARMACY_BACKUP_PASSPHRASE, or asked for.""";

    /**
     * Finds the timestamp in a backup's name: eight digits and six digits joined by a dash.
     * NAME_TIME reads it as yyyyMMdd-HHmmss, and SHOWN_TIME shows it as day/month/year
     * hours:minutes.
     */
    private static final Pattern BACKUP_TIME = Pattern.compile("pharmacy-(\\d{8}-\\d{6})");

    private static final DateTimeFormatter NAME_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private static final DateTimeFormatter SHOWN_TIME = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    /// How long to wait for Pharmacy POS to restart with the backup before saying where
    /// things stand.
    static Duration restartWait = Duration.ofMinutes(4);

    private final String osName;

    private final Map<String, String> env;

    /**
     * Called with the status URI on every poll of waitUntilInPlace; true counts as Pharmacy POS
     * having started.
     */
    private final Predicate<URI> serverAnswers;

    /// What the command asks and tells the shop: in a window or in the terminal.
    interface Screen {

        /// The backup to restore, empty for walking away.
        Optional<Path> chooseBackup(Path backups);

        /// The warning before restoring; true to go on.
        boolean confirm(ResetOwnerPasswordCommand.Text question);

        /// The backup's own passphrase when this computer's doesn't open it —
        /// `ASK_PASSPHRASE` for the first ask, `WRONG_PASSPHRASE` after a wrong one — or walking away.
        Optional<char[]> askPassphrase(ResetOwnerPasswordCommand.Text problem);

        /// A step of the job, as it starts.
        void working(ResetOwnerPasswordCommand.Text step);

        /// The message that ends everything.
        void done(ResetOwnerPasswordCommand.Text message);

        /// The mishap, said everywhere the shop can see it.
        void fail(ResetOwnerPasswordCommand.Text message);
    }

    /**
     * backup and pgHome may be null, meaning ask for the file and search for pg_restore; options
     * always fills dataDir.
     */
    record Options(Path backup, Path dataDir, Path pgHome, boolean console, boolean yes) {
    }

    RestoreBackupCommand(String osName, Map<String, String> env) {
        // The real check comes from OpenAppCommand.RealEnvironment, bound as a method reference on
        // a new instance.
        this(osName, env, new OpenAppCommand.RealEnvironment()::serverAnswers);
    }

    /// The check whether the server answers at a URI can be given, for tests.
    RestoreBackupCommand(String osName, Map<String, String> env, Predicate<URI> serverAnswers) {
        // Lower-cased once, so pgRestore and needsAdministrator can test with startsWith and match
        // names such as "Windows 11" or "Mac OS X".
        this.osName = osName.toLowerCase(Locale.ROOT);
        this.env = env;
        this.serverAnswers = serverAnswers;
    }

    public static int run(String[] args) {
        // Drops args[0], the command's own name. Math.min makes an empty array give an empty list
        // instead of throwing. For example, restore-backup b.backup.enc --yes leaves b.backup.enc
        // and --yes.
        List<String> arguments = Arrays.asList(args).subList(Math.min(1, args.length), args.length);
        // Help is checked before parsing, so --help or -h anywhere wins, even beside arguments
        // that would not parse.
        if (arguments.contains("--help") || arguments.contains("-h")) {
            System.out.println(USAGE_TEXT);
            return DONE;
        }
        Options options;
        try {
            options = options(arguments, System.getenv(), System.getProperty("os.name", ""),
                    System.getProperty("user.home"));
        } catch (IllegalArgumentException e) {
            // A parse error carries its own message, printed above the usage on standard error,
            // with the USAGE exit code.
            System.err.println(e.getMessage() + "\n\n" + USAGE_TEXT);
            return USAGE;
        }
        // Everything this command does is told on the screen; the log keeps only warnings.
        if (LoggerFactory.getILoggerFactory() instanceof LoggerContext logging) {
            // This branch is taken only when SLF4J is bound to Logback; with another binding the
            // log level stays as configured.
            logging.getLogger("ROOT").setLevel(Level.WARN);
        }
        // The terminal is used when --console is given or no display exists. System.console() is
        // null when the process has no terminal, and ConsoleScreen handles that case.
        Screen screen = options.console() || GraphicsEnvironment.isHeadless()
                ? new ConsoleScreen(System.console(), System.out) : new RestoreWindow();
        // The command object reads os.name and the environment again here, separately from the
        // values given to options.
        return new RestoreBackupCommand(System.getProperty("os.name", ""), System.getenv()).restore(options, screen);
    }

    /**
     * Parses the arguments left after the command name. Flags can come in any order, and folders
     * come as --data-dir DIR or --data-dir=DIR. The first argument not starting with a dash
     * becomes the backup. A second such argument, or any other dashed word, throws
     * IllegalArgumentException, which run turns into the usage text.
     */
    static Options options(List<String> arguments, Map<String, String> env, String osName, String userHome) {
        Path backup = null;
        Path dataDir = null;
        Path pgHome = null;
        boolean console = false;
        boolean yes = false;
        for (int i = 0; i < arguments.size(); i++) {
            String argument = arguments.get(i);
            switch (argument) {
                case "--console" -> console = true;
                case "--yes" -> yes = true;
                case "--data-dir", "--pg-home" -> {
                    // A missing or blank value is refused. Otherwise ++i consumes the next
                    // argument, so it is not parsed again as a backup.
                    if (i + 1 >= arguments.size() || arguments.get(i + 1).isBlank()) {
                        throw new IllegalArgumentException(argument + " needs a folder");
                    }
                    Path folder = Path.of(arguments.get(++i));
                    if (argument.equals("--data-dir")) {
                        dataDir = folder;
                    } else {
                        pgHome = folder;
                    }
                }
                default -> {
                    if (argument.startsWith("--data-dir=")) {
                        dataDir = Path.of(argument.substring("--data-dir=".length()));
                    } else if (argument.startsWith("--pg-home=")) {
                        pgHome = Path.of(argument.substring("--pg-home=".length()));
                    } else if (argument.startsWith("-") || backup != null) {
                        throw new IllegalArgumentException("Unknown option: " + argument);
                    } else {
                        backup = Path.of(argument);
                    }
                }
            }
        }
        if (dataDir == null) {
            // Without --data-dir, the installed data folder is looked up the way
            // ResetOwnerPasswordCommand does it, with an empty list in place of command-line
            // folders.
            dataDir = ResetOwnerPasswordCommand.dataDirectory(List.of(), env, osName, userHome);
        }
        return new Options(backup, dataDir, pgHome, console, yes);
    }

    /**
     * Runs the whole restore and returns its exit code. Every FAILED return is preceded by a fail
     * call on the screen; CANCELLED returns show nothing more.
     */
    int restore(Options options, Screen screen) {
        Path dataDir = options.dataDir();
        // What this command needs from the running app, before asking the shop anything.
        DatabaseRestore.Server server;
        Path pgRestore;
        try {
            // The server and pg_restore are looked up first, so the command stops before anyone
            // chooses a file or types a passphrase when there is no running installation or no
            // pg_restore.
            server = server(dataDir);
            pgRestore = pgRestore(options.pgHome());
        } catch (ResetOwnerPasswordCommand.Stop stop) {
            screen.fail(stop.text);
            return FAILED;
        }

        Path backup = options.backup();
        if (backup == null) {
            // The chooser starts in the data folder's backups folder.
            Optional<Path> chosen = screen.chooseBackup(dataDir.resolve("backups"));
            if (chosen.isEmpty()) {
                return CANCELLED;
            }
            backup = chosen.get();
        }
        // Applies to a path typed in the terminal or given on the command line as well as to a
        // chosen one; folders and missing paths both fail here.
        if (!Files.isRegularFile(backup)) {
            screen.fail(notFound(backup));
            return FAILED;
        }
        // --yes skips the question. A refusal, or a ConsoleScreen without a terminal, returns
        // CANCELLED with nothing changed.
        if (!options.yes() && !screen.confirm(confirm(backup))) {
            return CANCELLED;
        }

        DatabaseRestore restore = new DatabaseRestore(server, pgRestore, dataDir);
        // Null when neither the environment nor the secrets folder gives one; the first pass then
        // asks at once with ASK_PASSPHRASE.
        char[] passphrase = passphrase(dataDir);
        ResetOwnerPasswordCommand.Text problem = passphrase == null ? ASK_PASSPHRASE : null;
        // Each pass tries prepare once. When a passphrase is known, problem is null on the first
        // pass and nothing is asked. After a wrong passphrase it becomes ASK_PASSPHRASE the first
        // time and WRONG_PASSPHRASE after that. When none was known it starts as ASK_PASSPHRASE,
        // so the first miss already shows WRONG_PASSPHRASE.
        for (;;) {
            if (problem != null) {
                Optional<char[]> typed = screen.askPassphrase(problem);
                if (typed.isEmpty()) {
                    return CANCELLED;
                }
                passphrase = typed.get();
            }
            try {
                // step turns the step names that prepare reports into the shop's words, shown as
                // they arrive.
                restore.prepare(backup, passphrase, step -> screen.working(step(step)));
                break;
            } catch (DatabaseRestore.Refused refused) {
                // Only a wrong passphrase is worth asking about again; the passphrase
                // is wiped after every try.
                if (refused.problem != DatabaseRestore.Problem.WRONG_PASSPHRASE) {
                    screen.fail(text(refused));
                    return FAILED;
                }
                problem = problem == null ? ASK_PASSPHRASE : WRONG_PASSPHRASE;
            } finally {
                // Wiping in finally covers success, refusal and any other exception. A retry
                // always takes a newly typed array from the screen, so a wiped array is never
                // tried again.
                Arrays.fill(passphrase, '\0');
            }
        }

        // The backup is prepared; from here the running app is expected to restart and swap in the
        // data, which waitUntilInPlace watches for.
        screen.working(RESTARTING);

        return waitUntilInPlace(dataDir, backup, screen);
    }

    /// Watches the pending marker until Pharmacy POS answers: the marker gone and the
    /// server answering means the backup is in place; a failed file means it was not put
    /// in place; at the deadline, what is known is said.
    int waitUntilInPlace(Path dataDir, Path backup, Screen screen) {
        Path pending = DatabaseRestore.pendingFile(dataDir);
        Path failed = DatabaseRestore.failedFile(dataDir);
        // The port comes from PHARMACY_PORT, else 8780, and only the loopback address is asked.
        URI status = URI.create("http://127.0.0.1:" + env.getOrDefault("PHARMACY_PORT", "8780") + "/api/setup/status");
        // The deadline is fixed once; with the default four minutes and one-second sleeps, that is
        // about 240 polls.
        Instant end = Instant.now().plus(restartWait);
        boolean inPlace = false;
        while (Instant.now().isBefore(end)) {
            // The failed marker is checked first on each pass, so a failure is reported even when
            // the pending marker is already gone.
            if (Files.exists(failed)) {
                screen.fail(notPutInPlace(reason(failed)));
                return FAILED;
            }
            // Once the pending marker has been seen missing, inPlace stays true for the rest of
            // the wait. For example, the marker gone at 40 seconds and the server answering at 70
            // gives DONE at about 70 seconds; a marker still present at the deadline gives
            // READY_AT_NEXT_START.
            inPlace = inPlace || !Files.exists(pending);
            if (inPlace && serverAnswers.test(status)) {
                screen.done(done(backup));
                return DONE;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt sets the thread's flag again and leaves the loop, which then ends
                // as if the deadline had passed.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Past the deadline: the backup is either in place and Pharmacy POS still
        // starting, or waiting for the next start; neither is a failure.
        screen.done(inPlace ? STILL_STARTING : READY_AT_NEXT_START);
        // Both outcomes after the deadline return DONE, in line with the exit code meaning ready
        // for the next start.
        return DONE;
    }

    /// The database of the Pharmacy POS running here: its password from the secrets
    /// folder, its port from PostgreSQL's PID file.
    DatabaseRestore.Server server(Path dataDir) throws ResetOwnerPasswordCommand.Stop {
        String password;
        try {
            // The password is stripped of surrounding whitespace, so a trailing newline in the
            // file is not part of it.
            password = Files.readString(dataDir.resolve("secrets").resolve("database-password"),
                    StandardCharsets.UTF_8).strip();
        } catch (AccessDeniedException e) {
            // AccessDeniedException and NoSuchFileException are also IOExceptions, so they must be
            // caught before the general case to get their own messages.
            throw new ResetOwnerPasswordCommand.Stop(needsAdministrator());
        } catch (NoSuchFileException e) {
            throw new ResetOwnerPasswordCommand.Stop(ResetOwnerPasswordCommand.noInstallation(dataDir));
        } catch (IOException e) {
            throw new ResetOwnerPasswordCommand.Stop(failed(e.getMessage()));
        }
        // An empty password file counts as no installation, like a missing one.
        if (password.isEmpty()) {
            throw new ResetOwnerPasswordCommand.Stop(ResetOwnerPasswordCommand.noInstallation(dataDir));
        }
        Optional<LocalDatabase.PidFile> pid;
        try {
            // Access denied on the PID file gets the administrator message; any other read error
            // counts as a stopped server.
            pid = LocalDatabase.PidFile.read(dataDir.resolve("database").resolve("postmaster.pid"));
        } catch (AccessDeniedException e) {
            throw new ResetOwnerPasswordCommand.Stop(needsAdministrator());
        } catch (IOException e) {
            throw new ResetOwnerPasswordCommand.Stop(ResetOwnerPasswordCommand.notRunning());
        }
        // An empty result, or a port of zero or less, means there is no server to restore into.
        if (pid.isEmpty() || pid.get().port() <= 0) {
            throw new ResetOwnerPasswordCommand.Stop(ResetOwnerPasswordCommand.notRunning());
        }
        // Connects as the database user pharmacy with the stored password.
        return new DatabaseRestore.Server(pid.get().port(), "pharmacy", password);
    }

    /// The `pg_restore` to use: in `--pg-home` if given; else in PHARMACY_PG_HOME, in the
    /// PostgreSQL folder beside the app's jar, or on the PATH.
    Path pgRestore(Path pgHome) throws ResetOwnerPasswordCommand.Stop {
        String program = osName.startsWith("windows") ? "pg_restore.exe" : "pg_restore";
        List<Path> candidates = new ArrayList<>();
        // An explicit --pg-home is the only candidate: if it has no bin/pg_restore, nothing else
        // is searched.
        if (pgHome != null) {
            candidates.add(pgHome.resolve("bin").resolve(program));
        } else {
            String fromEnv = env.get("PHARMACY_PG_HOME");
            if (fromEnv != null && !fromEnv.isBlank()) {
                candidates.add(Path.of(fromEnv, "bin", program));
            }
            String jar = System.getProperty("java.class.path", "");
            // Only a class path of exactly one jar is used; a class path with several entries is
            // skipped. For /x/app/pharmacy-pos.jar the candidate is /x/postgresql/bin/pg_restore.
            if (jar.endsWith(".jar") && !jar.contains(File.pathSeparator)) {
                Path app = Path.of(jar).toAbsolutePath().getParent();
                // getParent is null for a jar at or just below the file system root, and that
                // candidate is then left out.
                if (app != null && app.getParent() != null) {
                    candidates.add(app.getParent().resolve("postgresql").resolve("bin").resolve(program));
                }
            }
            String path = env.get("PATH");
            if (path != null) {
                // PATH entries are added in their own order, after the other candidates, so
                // PHARMACY_PG_HOME and the folder beside the jar are tried before any pg_restore
                // on the PATH.
                Stream.of(path.split(File.pathSeparator)).map(dir -> Path.of(dir, program)).forEach(candidates::add);
            }
        }
        // The first candidate that is a regular file wins; if none is, a Stop carries the
        // noPgRestore message.
        return candidates.stream().filter(Files::isRegularFile).findFirst()
                .orElseThrow(() -> new ResetOwnerPasswordCommand.Stop(noPgRestore()));
    }

    /// The passphrase to try first: PHARMACY_BACKUP_PASSPHRASE, else this computer's own;
    /// null when there is none.
    private char[] passphrase(Path dataDir) {
        String fromEnv = env.get("PHARMACY_BACKUP_PASSPHRASE");
        // A non-blank PHARMACY_BACKUP_PASSPHRASE is taken as it is, without stripping, and comes
        // before the computer's own.
        if (fromEnv != null && !fromEnv.isBlank()) {
            return fromEnv.toCharArray();
        }
        try {
            String own = Files.readString(dataDir.resolve("secrets").resolve("backup-passphrase"),
                    StandardCharsets.UTF_8).strip();
            // An empty file, a missing file or any read error all give null, so restore asks for
            // the passphrase instead of failing.
            return own.isEmpty() ? null : own.toCharArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads the failed marker as a properties file and returns its reason entry, or "?" when it
     * has none. If the file can't be read, it returns the read error's message, so
     * waitUntilInPlace always has some text to show.
     */
    private static String reason(Path failed) {
        Properties properties = new Properties();
        try (var in = Files.newBufferedReader(failed, StandardCharsets.UTF_8)) {
            properties.load(in);
        } catch (IOException e) {
            return e.getMessage();
        }
        return properties.getProperty("reason", "?");
    }

    /// When a backup was made, for the shop's eyes: from the file name, else from the
    /// file's modification time, else the file name itself.
    static String madeAt(Path backup) {
        // find, not matches, so the timestamp can sit anywhere in the name, with text before and
        // after it.
        Matcher matcher = BACKUP_TIME.matcher(backup.getFileName().toString());
        if (matcher.find()) {
            try {
                // Eight digits that are not a real date or time, such as a thirteenth month, make
                // parse throw, and the code falls through.
                return LocalDateTime.parse(matcher.group(1), NAME_TIME).format(SHOWN_TIME);
            } catch (DateTimeParseException e) {
                // An oddly named backup: fall through to the file's own date.
            }
        }
        try {
            // The modification time is shown in the computer's own time zone.
            return LocalDateTime.ofInstant(Files.getLastModifiedTime(backup).toInstant(), ZoneId.systemDefault())
                    .format(SHOWN_TIME);
        } catch (IOException e) {
            // The last resort, when even the file's time can't be read.
            return backup.getFileName().toString();
        }
    }

    /// The backups to offer, newest first, by the timestamp and number in their names.
    static List<Path> backups(Path folder) {
        // A missing folder gives an empty list instead of an error, so both screens simply offer
        // no backups.
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(folder)) {
            // Only names ending in .backup.enc are offered, sorted by BackupRetention.NEWEST_FIRST
            // applied to the file names, so the first element is the newest. The
            // try-with-resources closes the directory stream that Files.list opens.
            return files.filter(file -> file.getFileName().toString().endsWith(".backup.enc"))
                    .sorted(Comparator.comparing((Path file) -> file.getFileName().toString(), BackupRetention.NEWEST_FIRST))
                    .toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    /**
     * Shows each question as a Swing dialog and the job's steps in a single non-modal progress
     * window. The two fields hold that window and its label. working sets them and closeProgress
     * clears them, both on the event thread, and AtomicReference lets the lambdas share them.
     */
    static final class RestoreWindow implements Screen {

        private final AtomicReference<JDialog> progress = new AtomicReference<>();

        private final AtomicReference<JLabel> progressText = new AtomicReference<>();

        RestoreWindow() {
            try {
                // Uses the platform's own look and feel; any failure keeps Swing's default.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (ReflectiveOperationException | UnsupportedLookAndFeelException e) {
                // Default toolkit look.
            }
        }

        @Override
        public Optional<Path> chooseBackup(Path backups) {
            // Stays empty unless the shop approves a file, so closing or cancelling the chooser
            // means walking away.
            AtomicReference<Optional<Path>> result = new AtomicReference<>(Optional.empty());
            ResetOwnerPasswordCommand.WindowScreen.onScreen(() -> {
                // When the backups folder is missing, null is passed, which starts the chooser in
                // Swing's default folder.
                JFileChooser chooser = new JFileChooser(Files.isDirectory(backups) ? backups.toFile() : null);
                chooser.setDialogTitle("Pharmacy POS: " + TITLE.en() + " / " + TITLE.ar());
                chooser.setFileFilter(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        // Folders stay visible so the shop can browse elsewhere, for example to a
                        // USB drive.
                        return file.isDirectory() || file.getName().endsWith(".backup.enc");
                    }

                    @Override
                    public String getDescription() {
                        return "Pharmacy POS backups / نسخ احتياطية (*.backup.enc)";
                    }
                });
                // The newest is preselected.
                List<Path> newest = RestoreBackupCommand.backups(backups);
                if (!newest.isEmpty()) {
                    // Preselects the first entry of backups, the newest by its name.
                    chooser.setSelectedFile(newest.getFirst().toFile());
                }
                chooser.setApproveButtonText(RESTORE.en() + " / " + RESTORE.ar());
                // A null parent centres the dialog on the screen, with no owner window.
                if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                    result.set(Optional.of(chooser.getSelectedFile().toPath()));
                }
            });
            return result.get();
        }

        @Override
        public boolean confirm(ResetOwnerPasswordCommand.Text question) {
            AtomicBoolean yes = new AtomicBoolean();
            ResetOwnerPasswordCommand.WindowScreen.onScreen(() -> {
                // Rows 0 to 3 stack the introduction and then the question, English above Arabic,
                // with the Arabic ones laid out right to left. The larger bottom inset of row 1
                // separates the introduction from the question.
                JPanel panel = new JPanel(new GridBagLayout());
                GridBagConstraints at = new GridBagConstraints();
                at.gridx = 0;
                at.fill = GridBagConstraints.HORIZONTAL;
                at.insets = new Insets(0, 0, 8, 0);
                panel.add(ResetOwnerPasswordCommand.WindowScreen.paragraph(INTRO.en(), false), at);
                at.gridy = 1;
                at.insets = new Insets(0, 0, 14, 0);
                panel.add(ResetOwnerPasswordCommand.WindowScreen.paragraph(INTRO.ar(), true), at);
                at.gridy = 2;
                at.insets = new Insets(0, 0, 8, 0);
                panel.add(ResetOwnerPasswordCommand.WindowScreen.paragraph(question.en(), false), at);
                at.gridy = 3;
                panel.add(ResetOwnerPasswordCommand.WindowScreen.paragraph(question.ar(), true), at);

                String restore = RESTORE.en() + " / " + RESTORE.ar();
                String cancel = CANCEL.en() + " / " + CANCEL.ar();
                // With DEFAULT_OPTION and custom buttons, the result is the index of the clicked
                // button, so Restore at index 0 equals YES_OPTION. Cancel is the initial, default
                // button, and closing the dialog returns CLOSED_OPTION, which counts as no.
                int choice = JOptionPane.showOptionDialog(null, panel,
                        "Pharmacy POS: " + TITLE.en() + " / " + TITLE.ar(),
                        JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                        ResetOwnerPasswordCommand.WindowScreen.icon(), new Object[]{restore, cancel}, cancel);
                yes.set(choice == JOptionPane.YES_OPTION);
            });
            return yes.get();
        }

        @Override
        public Optional<char[]> askPassphrase(ResetOwnerPasswordCommand.Text problem) {
            // The progress window is closed before asking, because a retry comes after prepare may
            // already have shown steps.
            closeProgress();
            AtomicReference<Optional<char[]>> result = new AtomicReference<>(Optional.empty());
            ResetOwnerPasswordCommand.WindowScreen.onScreen(() -> {
                JPasswordField field = new JPasswordField(24);
                // Puts the cursor in the field as soon as the dialog appears.
                ResetOwnerPasswordCommand.WindowScreen.focusWhenShown(field);
                JPanel panel = new JPanel(new GridBagLayout());
                GridBagConstraints at = new GridBagConstraints();
                at.gridx = 0;
                at.gridwidth = 2;
                at.fill = GridBagConstraints.HORIZONTAL;
                at.insets = new Insets(0, 0, 6, 0);
                // The problem text takes the ALERT colour only for WRONG_PASSPHRASE, through
                // colored.
                panel.add(colored(ResetOwnerPasswordCommand.WindowScreen.paragraph(problem.en(), false), problem), at);
                at.gridy = 1;
                at.insets = new Insets(0, 0, 14, 0);
                panel.add(colored(ResetOwnerPasswordCommand.WindowScreen.paragraph(problem.ar(), true), problem), at);
                // Row 2 holds the passphrase label and field; the two problem rows above span both
                // columns through gridwidth 2.
                ResetOwnerPasswordCommand.WindowScreen.row(panel, 2, PASSPHRASE, field);

                String next = RESTORE.en() + " / " + RESTORE.ar();
                String cancel = CANCEL.en() + " / " + CANCEL.ar();
                int choice = JOptionPane.showOptionDialog(null, panel,
                        "Pharmacy POS: " + TITLE.en() + " / " + TITLE.ar(),
                        JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
                        ResetOwnerPasswordCommand.WindowScreen.icon(), new Object[]{next, cancel}, next);
                // Index 0, the Restore button, equals OK_OPTION. An empty field counts as walking
                // away, which ends the command with CANCELLED. JPasswordField.getPassword returns
                // a new array on each call, so the array handed back is separate from the field's
                // contents.
                if (choice == JOptionPane.OK_OPTION && field.getPassword().length > 0) {
                    result.set(Optional.of(field.getPassword()));
                }
                // The field's text is cleared once the answer has been taken.
                field.setText("");
            });
            return result.get();
        }

        private static JComponent colored(JComponent text, ResetOwnerPasswordCommand.Text problem) {
            // Compared by identity with the constant, so only the WRONG_PASSPHRASE Text itself is
            // coloured.
            if (problem == WRONG_PASSPHRASE) {
                text.setForeground(ResetOwnerPasswordCommand.WindowScreen.ALERT);
            }
            return text;
        }

        @Override
        public void working(ResetOwnerPasswordCommand.Text step) {
            // One progress window, its text swapped per step. The steps arrive from the
            // job's own thread, so the window is handled on the event thread.
            SwingUtilities.invokeLater(() -> {
                JDialog dialog = progress.get();
                if (dialog == null) {
                    // Non-modal and without an owner, so it stays up while the job carries on.
                    // DO_NOTHING_ON_CLOSE keeps the shop from closing it during the restore.
                    dialog = new JDialog((Dialog) null, "Pharmacy POS: " + TITLE.en() + " / " + TITLE.ar(), false);
                    dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                    // A label shows the step's HTML, in both languages.
                    JLabel label = new JLabel();
                    label.setBorder(BorderFactory.createEmptyBorder(18, 24, 18, 24));
                    dialog.add(label);
                    progress.set(dialog);
                    progressText.set(label);
                }
                // Escaping keeps characters such as < in a step name or message from being read as
                // HTML.
                progressText.get().setText("<html>" + escape(step.en()) + "<br><div dir='rtl'>"
                        + escape(step.ar()) + "</div></html>");
                // Packed and centred again on every step, because a longer text changes the
                // window's size.
                dialog.pack();
                dialog.setLocationRelativeTo(null);
                dialog.setVisible(true);
            });
        }

        @Override
        public void done(ResetOwnerPasswordCommand.Text message) {
            // The final message takes the place of the progress window, so that window is not left
            // open behind the dialog.
            closeProgress();
            ResetOwnerPasswordCommand.WindowScreen.onScreen(() -> JOptionPane.showMessageDialog(null,
                    ResetOwnerPasswordCommand.WindowScreen.panelOf(message), "Pharmacy POS",
                    JOptionPane.INFORMATION_MESSAGE, ResetOwnerPasswordCommand.WindowScreen.icon()));
        }

        @Override
        public void fail(ResetOwnerPasswordCommand.Text message) {
            closeProgress();
            ResetOwnerPasswordCommand.WindowScreen.onScreen(() -> JOptionPane.showMessageDialog(null,
                    ResetOwnerPasswordCommand.WindowScreen.panelOf(message), "Pharmacy POS",
                    JOptionPane.ERROR_MESSAGE));
        }

        /// Closes the progress window before a dialog that waits for the shop.
        private void closeProgress() {
            ResetOwnerPasswordCommand.WindowScreen.onScreen(() -> {
                // getAndSet clears the reference, so a later working call builds a new window, and
                // a second close finds nothing to dispose.
                JDialog dialog = progress.getAndSet(null);
                if (dialog != null) {
                    dialog.dispose();
                }
            });
        }

        private static String escape(String text) {
            // & is replaced first; replacing it later would turn the &lt; and &gt; just written
            // into &amp;lt; and &amp;gt;.
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
    }

    /// The terminal screens: for `--console`, and where no window can be shown.
    static final class ConsoleScreen implements Screen {

        /**
         * Null when the process has no terminal; each question method then prints what to do
         * instead and answers no or empty.
         */
        private final Console console;

        private final PrintStream out;

        ConsoleScreen(Console console, PrintStream out) {
            this.console = console;
            this.out = out;
        }

        @Override
        public Optional<Path> chooseBackup(Path backups) {
            List<Path> files = RestoreBackupCommand.backups(backups);
            if (console == null) {
                // No terminal to ask at: the backup must be named on the command line.
                out.println("Name the backup file: " + USAGE_TEXT);
                return Optional.empty();
            }
            // Questions in the terminal are printed in English only, while done and fail print
            // both languages.
            out.printf("%n%s%n%s%n%n", TITLE.en(), INTRO.en());
            for (int i = 0; i < files.size(); i++) {
                // Numbers start at 1 and follow the newest-first order of backups; each line shows
                // the file name and the date from madeAt.
                out.printf("  %d. %s  (%s)%n", i + 1, files.get(i).getFileName(), RestoreBackupCommand.madeAt(files.get(i)));
            }
            for (;;) {
                String line = console.readLine(files.isEmpty() ? "Backup file: "
                        : "Which backup? The number, or a file: ");
                // A blank line, or end of input (null), means walking away.
                if (line == null || line.isBlank()) {
                    return Optional.empty();
                }
                try {
                    int number = Integer.parseInt(line.strip());
                    // An out-of-range number asks again. With three backups, 2 picks the second,
                    // while 0 or 5 repeat the question; with no backups listed, every number
                    // repeats it.
                    if (number < 1 || number > files.size()) {
                        continue;
                    }
                    return Optional.of(files.get(number - 1));
                } catch (NumberFormatException notANumber) {
                    // Anything that is not a number is taken as a path; restore then checks that
                    // it is a regular file.
                    return Optional.of(Path.of(line.strip()));
                }
            }
        }

        @Override
        public boolean confirm(ResetOwnerPasswordCommand.Text question) {
            if (console == null) {
                out.println(question.en() + "\nAdd --yes to restore without a terminal.");
                return false;
            }
            String answer = console.readLine("%n%s%nType yes to restore: ", question.en());
            // Only the word yes confirms, in any case and with surrounding spaces allowed; y or
            // end of input counts as no.
            return answer != null && answer.strip().equalsIgnoreCase("yes");
        }

        @Override
        public Optional<char[]> askPassphrase(ResetOwnerPasswordCommand.Text problem) {
            if (console == null) {
                out.println(problem.en() + "\nSet PHARMACY_BACKUP_PASSPHRASE to restore without a terminal.");
                return Optional.empty();
            }
            out.printf("%n%s%n", problem.en());
            // readPassword does not echo the typed characters; end of input gives null.
            char[] typed = console.readPassword("%s: ", PASSPHRASE.en());
            return typed == null || typed.length == 0 ? Optional.empty() : Optional.of(typed);
        }

        @Override
        public void working(ResetOwnerPasswordCommand.Text step) {
            // Steps are printed in English only, one per line.
            out.println(step.en());
        }

        @Override
        public void done(ResetOwnerPasswordCommand.Text message) {
            // both() holds the two languages, so done and fail print the same way.
            out.printf("%n%s%n", message.both());
        }

        @Override
        public void fail(ResetOwnerPasswordCommand.Text message) {
            out.printf("%n%s%n", message.both());
        }
    }

    // — The shop's words, in English and Arabic.

    static final ResetOwnerPasswordCommand.Text TITLE = new ResetOwnerPasswordCommand.Text("Restore a backup",
            "استعادة نسخة احتياطية");

    /**
     * Shown above the question in the window, and in English above the list in the terminal.
     */
    static final ResetOwnerPasswordCommand.Text INTRO = new ResetOwnerPasswordCommand.Text(
            "Puts a backup in the place of the shop's data: after a mistake, or on a new computer after a disk failure. What was entered after the backup was made is set aside, not deleted.",
            "تضع نسخة احتياطية مكان بيانات المحل: بعد خطأ ما، أو على حاسوب جديد بعد تعطّل القرص. ما أُدخل بعد إنشاء النسخة يُنقل جانباً ولا يُحذف.");

    static final ResetOwnerPasswordCommand.Text RESTORE = new ResetOwnerPasswordCommand.Text("Restore",
            "استعادة");

    static final ResetOwnerPasswordCommand.Text CANCEL = new ResetOwnerPasswordCommand.Text("Cancel",
            "إلغاء");

    static final ResetOwnerPasswordCommand.Text PASSPHRASE = new ResetOwnerPasswordCommand.Text("Backup passphrase",
            "كلمة مرور النسخ الاحتياطية");

    /**
     * ASK_PASSPHRASE and WRONG_PASSPHRASE are the problems restore passes to askPassphrase;
     * colored tells them apart by identity.
     */
    static final ResetOwnerPasswordCommand.Text ASK_PASSPHRASE = new ResetOwnerPasswordCommand.Text(
            "This backup was made with another passphrase, on another computer say. Type the backup passphrase that was shown when Pharmacy POS was installed there.",
            "أُنشئت هذه النسخة بكلمة مرور أخرى، على حاسوب آخر مثلاً. اكتب كلمة مرور النسخ الاحتياطية التي عُرضت عند تثبيت البرنامج هناك.");

    static final ResetOwnerPasswordCommand.Text WRONG_PASSPHRASE = new ResetOwnerPasswordCommand.Text(
            "This passphrase doesn't open the backup (or the file is damaged).",
            "كلمة المرور هذه لا تفتح النسخة (أو أن الملف تالف).");

    /**
     * Sent through working, so it stays in the progress window while waitUntilInPlace polls.
     */
    static final ResetOwnerPasswordCommand.Text RESTARTING = new ResetOwnerPasswordCommand.Text(
            "Pharmacy POS restarts to put the backup in place, about a minute…",
            "يُعيد البرنامج تشغيل نفسه ليضع النسخة مكان البيانات، نحو دقيقة…");

    /**
     * READY_AT_NEXT_START ends a wait in which the pending marker never went away; STILL_STARTING
     * ends one in which it went but the server never answered.
     */
    static final ResetOwnerPasswordCommand.Text READY_AT_NEXT_START = new ResetOwnerPasswordCommand.Text(
            "The backup is ready and takes the place of the shop's data when Pharmacy POS starts next: restart the computer.",
            "النسخة جاهزة، وتحلّ محل بيانات المحل عندما يبدأ البرنامج في المرة القادمة: أعد تشغيل الحاسوب.");

    static final ResetOwnerPasswordCommand.Text STILL_STARTING = new ResetOwnerPasswordCommand.Text(
            "The backup is in place, but Pharmacy POS hasn't finished starting yet. Open it again in a few minutes; if it doesn't open, restart the computer.",
            "وُضعت النسخة مكان البيانات، لكن البرنامج لم ينتهِ من البدء بعد. افتحه من جديد بعد دقائق، وإن لم يُفتح فأعد تشغيل الحاسوب.");

    /// The question before restoring, naming the backup by its date and file.
    static ResetOwnerPasswordCommand.Text confirm(Path backup) {
        // Names the backup by the date from madeAt; only the English text adds the file name.
        String when = madeAt(backup);
        String file = backup.getFileName().toString();
        return new ResetOwnerPasswordCommand.Text(
                "Restore the backup of " + when + " (" + file + ")? Everything entered after it is set aside, and Pharmacy POS works with the backup's data. Don't sell while Pharmacy POS restarts, about a minute.",
                "هل تريد استعادة النسخة الاحتياطية المؤرّخة " + when
                        + "؟ كل ما أُدخل بعدها يُنقل جانباً، ويعمل البرنامج ببيانات النسخة. لا تبع أثناء إعادة تشغيل البرنامج، نحو دقيقة.");
    }

    /// What the job is doing now, in words; an unknown step is shown as it is named.
    static ResetOwnerPasswordCommand.Text step(String step) {
        // Maps the step names that prepare reports; any other name is shown unchanged in both
        // languages.
        return switch (step) {
            case "decrypt" -> new ResetOwnerPasswordCommand.Text("Opening the backup…", "فتح النسخة الاحتياطية…");
            case "restore" -> new ResetOwnerPasswordCommand.Text(
                    "Restoring the data, this can take a few minutes…", "استعادة البيانات، قد يستغرق ذلك بضع دقائق…");
            case "upgrade" -> new ResetOwnerPasswordCommand.Text(
                    "Bringing the data up to this version of Pharmacy POS…", "تحديث البيانات إلى هذا الإصدار من البرنامج…");
            default -> new ResetOwnerPasswordCommand.Text(step, step);
        };
    }

    /**
     * The success message, dated the same way as the confirmation.
     */
    static ResetOwnerPasswordCommand.Text done(Path backup) {
        String when = madeAt(backup);
        return new ResetOwnerPasswordCommand.Text(
                "Done: Pharmacy POS works with the data of the backup of " + when + ". The data from before is kept aside; ask for help if you need any of it. Devices may ask to log in again.",
                "تمّ: يعمل البرنامج الآن ببيانات النسخة المؤرّخة " + when
                        + ". البيانات السابقة محفوظة جانباً؛ اطلب المساعدة إن احتجت شيئاً منها. قد تطلب الأجهزة تسجيل الدخول من جديد.");
    }

    static ResetOwnerPasswordCommand.Text text(DatabaseRestore.Refused refused) {
        // WRONG_PASSPHRASE gets the same words as NOT_A_BACKUP here; restore itself never passes
        // it, asking again instead.
        return switch (refused.problem) {
            case WRONG_PASSPHRASE, NOT_A_BACKUP -> new ResetOwnerPasswordCommand.Text(
                    "This file isn't a Pharmacy POS backup, or it is damaged: " + refused.detail,
                    "هذا الملف ليس نسخة احتياطية من البرنامج، أو أنه تالف: " + refused.detail);
            case NOT_PHARMACY_DATA -> new ResetOwnerPasswordCommand.Text(
                    "This backup doesn't hold Pharmacy POS's data: " + refused.detail,
                    "لا تحتوي هذه النسخة على بيانات البرنامج: " + refused.detail);
            // NEWER states both versions, the backup's and the highest this build knows, and says
            // the shop's data is unchanged.
            case NEWER -> new ResetOwnerPasswordCommand.Text(
                    "This backup was made by a newer version of Pharmacy POS: its data is version "
                            + refused.backupVersion + ", this Pharmacy POS knows up to version "
                            + refused.knownVersion + ". Install the newer version first, then restore it. "
                            + "The shop's data is unchanged.",
                    "أُنشئت هذه النسخة بإصدار أحدث من البرنامج: بياناتها من الإصدار "
                            + refused.backupVersion + "، وهذا البرنامج يعرف حتى الإصدار "
                            + refused.knownVersion + ". ثبّت الإصدار الأحدث أولاً ثم استعدها. "
                            + "بيانات المحل لم تتغير.");
            case FAILED -> new ResetOwnerPasswordCommand.Text(
                    "The backup could not be restored; the shop's data is unchanged: " + refused.detail,
                    "تعذّرت استعادة النسخة، وبيانات المحل لم تتغير: " + refused.detail);
        };
    }

    /**
     * Wraps the reason read from the failed marker by reason.
     */
    static ResetOwnerPasswordCommand.Text notPutInPlace(String reason) {
        return new ResetOwnerPasswordCommand.Text(
                "The backup could not be put in place, so Pharmacy POS works with its data as before: " + reason,
                "تعذّر وضع النسخة مكان البيانات، فيعمل البرنامج ببياناته كما كانت: " + reason);
    }

    /**
     * Used when the path is missing or not a regular file, showing the path as it was given.
     */
    static ResetOwnerPasswordCommand.Text notFound(Path backup) {
        return new ResetOwnerPasswordCommand.Text("There is no backup file " + backup + ".",
                "لا يوجد ملف نسخة احتياطية " + backup + ".");
    }

    /**
     * Carries the message of an unexpected error while reading the database password in server.
     */
    static ResetOwnerPasswordCommand.Text failed(String detail) {
        return new ResetOwnerPasswordCommand.Text("The backup could not be restored: " + detail,
                "تعذّرت استعادة النسخة: " + detail);
    }

    /**
     * Used by pgRestore when no candidate exists.
     */
    ResetOwnerPasswordCommand.Text noPgRestore() {
        return new ResetOwnerPasswordCommand.Text(
                "pg_restore of Pharmacy POS's PostgreSQL wasn't found: use the shortcut that came with Pharmacy POS, or --pg-home.",
                "لم يُعثر على pg_restore الخاص بقاعدة بيانات البرنامج: استخدم الاختصار المرفق بالبرنامج، أو --pg-home.");
    }

    /**
     * Chosen by the lower-cased OS name: on Windows it points to Run as administrator, on a Mac to
     * logging in as the app's user, and any other system gets a general wording.
     */
    ResetOwnerPasswordCommand.Text needsAdministrator() {
        if (osName.startsWith("windows")) {
            return new ResetOwnerPasswordCommand.Text(
                    "Only an administrator of this computer can do this. Right-click \"Restore a backup\" and choose \"Run as administrator\".",
                    "لا يستطيع ذلك إلا مسؤول هذا الحاسوب. انقر بالزر الأيمن على «استعادة نسخة احتياطية» واختر «تشغيل كمسؤول».");
        }
        if (osName.startsWith("mac")) {
            return new ResetOwnerPasswordCommand.Text(
                    "Only the Mac user Pharmacy POS runs for can do this: log in to the Mac as that user.",
                    "لا يستطيع ذلك إلا مستخدم الماك الذي يعمل له البرنامج: سجّل الدخول إلى الماك بحسابه.");
        }
        return new ResetOwnerPasswordCommand.Text(
                "Only the computer user Pharmacy POS runs as (or an administrator) can do this.",
                "لا يستطيع ذلك إلا مستخدم الحاسوب الذي يعمل به البرنامج، أو مسؤول الحاسوب.");
    }
}

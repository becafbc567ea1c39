/*
 * Gets the local server answering and then opens the user interface, trying in turn a native
 * window program, a Chromium-family browser and the system's default browser. open probes the
 * status endpoint once, and otherwise polls it through waitForServer while a "starting" window is
 * shown. It then tries installationWindow, findBrowser and browse in that order, and the first one
 * that works ends the run. Every outside effect goes through the Environment interface: run wires
 * in RealEnvironment, and the package-private constructor accepts any other implementation along
 * with its own environment map and OS name.
 */
package com.bramefen.desktop;

import com.bramefen.updates.ProgramVersion;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * {@code open-app}: waits for the local server to answer, then opens the
 * application.
 *
 * <p>On Windows the installation's own window program
 * ({@code window/PharmacyPOS.exe}) is tried first. Otherwise, or when it exits
 * with an error right away, the application URL is opened in Chrome/Edge run in
 * {@code --app} mode with its own profile, and failing that in the default
 * browser.
 *
 * <p>The browser profile is stamped with the program version; a changed stamp
 * removes the stored service workers once, so pages of an older version cannot
 * keep serving themselves.
 */
public final class OpenAppCommand {

  public static final String NAME = "open-app";

  /**
   * waitForServer probes once per second, so this allows at most 180 probes. The error message
   * shows the same value through toMinutes, which gives 3.
   */
  static final Duration STARTUP_TIMEOUT = Duration.ofMinutes(3);
  /**
   * A window program still running after this long counts as started; one that
   * exits with an error before that is a failed launch.
   */
  static final Duration WINDOW_START = Duration.ofSeconds(5);

  /**
   * The starting window shows both lines; when headless, only the English one is printed to
   * standard output.
   */
  private static final String STARTING_EN = "Pharmacy POS is starting…";
  private static final String STARTING_AR = "جارٍ تشغيل البرنامج…";

  /** File in the browser profile that records the program version. */
  static final String PAGES_OF = "pharmacy-pos-program";

  /**
   * Every environment-variable lookup in this command reads this map, never System.getenv
   * directly.
   */
  private final Map<String, String> env;
  private final String osName;
  private final Environment system;
  /**
   * The program version: it is passed to the window program as --program and also serves as the
   * stamp compared in forgetOldPages.
   */
  private final String program;
  // The jar this command is running from (null when not started from a jar).
  // Windows uses it to find the installation's window program.
  private final Path installedJar;

  OpenAppCommand(Map<String, String> env, String osName, Environment system,
      String program, Path installedJar) {
    this.env = env;
    // Lowercased once, so every later startsWith("windows") or startsWith("mac") check matches
    // regardless of case; for example "Windows 11" becomes "windows 11".
    this.osName = osName.toLowerCase(Locale.ROOT);
    this.system = system;
    this.program = program;
    this.installedJar = installedJar;
  }

  public static int run(String[] args) {
    // A class path ending in .jar is taken as the installed jar. Anything else, such as a classes
    // folder, leaves installedJar null, which turns off the window-program attempt.
    String jar = System.getProperty("java.class.path", "");
    return new OpenAppCommand(
        System.getenv(),
        System.getProperty("os.name", ""),
        new RealEnvironment(),
        ProgramVersion.ofThisJar().toString(),
        jar.endsWith(".jar") ? Path.of(jar) : null)
        .open(Arrays.asList(args).contains("--kiosk-printing"));
  }

  /**
   * Returns the process exit code: 0 once some way of opening the application has started, and 1
   * after the server timeout or a browser that could not be opened.
   */
  int open(boolean kioskPrinting) {
    String port = env.getOrDefault("PHARMACY_PORT", "8780");
    URI status = URI.create("http://127.0.0.1:" + port + "/api/setup/status");
    String appUrl = "http://localhost:" + port + "/";

    // A first immediate probe means the starting window only appears when the server is not
    // answering yet.
    if (!system.serverAnswers(status) && !waitForServer(status)) {
      system.showError(
          "Pharmacy POS did not start within " + STARTUP_TIMEOUT.toMinutes() + " minutes.\n"
              + "Restart the computer and try again. If it happens again, send the files in\n"
              + logFolder()
              + "\nto your support contact.\n\n"
              + "لم يبدأ البرنامج خلال " + STARTUP_TIMEOUT.toMinutes()
              + " دقائق. أعد تشغيل الحاسوب وحاول مرة أخرى.");
      return 1;
    }

    // Prefer the installation's own window program; fall back to a browser
    // when it cannot be started or exits with an error within WINDOW_START.
    Optional<Path> window = installationWindow();
    if (window.isPresent()) {
      List<String> command = new ArrayList<>(List.of(
          window.get().toString(), "--url", appUrl, "--program", program));
      if (kioskPrinting) {
        command.add("--kiosk-printing");
      }
      try {
        Optional<Integer> exit = system.startAndWait(command, WINDOW_START);
        // An empty result means the program is still running after WINDOW_START, and an exit code
        // of 0 also counts as success. Any other code, such as 1 within five seconds, falls
        // through to the browser.
        if (exit.isEmpty() || exit.get() == 0) {
          return 0;
        }
      } catch (IOException ignored) {
        // Could not be started; the browser fallback below.
      }
    }

    try {
      Optional<Path> browser = findBrowser();
      if (browser.isPresent()) {
        // The profile is cleared before the browser starts, because a running browser would hold
        // it; forgetOldPages skips the profile when it is in use.
        system.forgetOldPages(browserProfile(), program);
        // --user-data-dir keeps this profile apart from the user's everyday browser profile, and
        // --app opens the page in its own window without the browser's address bar.
        List<String> command = new ArrayList<>(List.of(
            browser.get().toString(),
            "--app=" + appUrl,
            "--user-data-dir=" + browserProfile(),
            "--no-first-run",
            "--no-default-browser-check"));
        if (kioskPrinting) {
          command.add("--kiosk-printing");
        }
        system.start(command);
      } else {
        // Without a Chromium-family browser the default browser is used, and --kiosk-printing is
        // not passed on.
        system.browse(URI.create(appUrl));
      }
      return 0;
    } catch (IOException e) {
      system.showError(
          "The browser could not be opened: " + e.getMessage()
              + "\nOpen " + appUrl + " yourself.");
      return 1;
    }
  }

  /**
   * Sleeps before each probe, so a server that answers after 7 seconds is seen on the seventh
   * pass. A probe can take up to a further 5 seconds (2 to connect plus 3 for the request), so the
   * real wait can exceed STARTUP_TIMEOUT. The try-with-resources closes the starting window on
   * every path.
   */
  private boolean waitForServer(URI status) {
    try (AutoCloseable ignored = system.showStarting()) {
      for (long second = 0; second < STARTUP_TIMEOUT.toSeconds(); second++) {
        system.sleep(Duration.ofSeconds(1));
        if (system.serverAnswers(status)) {
          return true;
        }
      }
      return false;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    } catch (Exception e) {
      // Closing the window cannot turn a reached server into a failure.
      return system.serverAnswers(status);
    }
  }

  /**
   * Builds an ordered candidate list, and the first entry that exists as a regular file wins. On
   * Linux the PATH directory outranks the name: with PATH "/usr/bin:/bin", /usr/bin/chromium comes
   * before /bin/google-chrome.
   */
  Optional<Path> findBrowser() {
    List<Path> candidates = new ArrayList<>();
    String chosen = env.get("PHARMACY_BROWSER");
    if (chosen != null && !chosen.isBlank()) {
      candidates.add(Path.of(chosen));
    }
    if (osName.startsWith("windows")) {
      // Chrome first, then Edge; PHARMACY_BROWSER comes before both.
      for (String base : new String[] {"ProgramFiles", "ProgramFiles(x86)", "LOCALAPPDATA"}) {
        // A variable that is unset or blank adds no candidate, so a machine without LOCALAPPDATA
        // still checks both Program Files folders.
        inFolder(base, "Google\\Chrome\\Application\\chrome.exe").ifPresent(candidates::add);
      }
      for (String base : new String[] {"ProgramFiles(x86)", "ProgramFiles"}) {
        inFolder(base, "Microsoft\\Edge\\Application\\msedge.exe").ifPresent(candidates::add);
      }
    } else if (osName.startsWith("mac")) {
      candidates.add(Path.of("/Applications/Google Chrome.app/Contents/MacOS/Google Chrome"));
      candidates.add(Path.of("/Applications/Microsoft Edge.app/Contents/MacOS/Microsoft Edge"));
    } else {
      String path = env.getOrDefault("PATH", "");
      for (String dir : path.split(File.pathSeparator)) {
        for (String name : new String[] {
            "google-chrome", "chromium", "chromium-browser", "microsoft-edge"}) {
          // Skips empty PATH segments, such as those left by "::" or a trailing separator, which
          // would otherwise resolve against the working directory.
          if (!dir.isBlank()) {
            candidates.add(Path.of(dir, name));
          }
        }
      }
    }
    return candidates.stream().filter(system::exists).findFirst();
  }

  /**
   * The relative part is split on backslashes, so Path.of joins its pieces with the platform's
   * separator. "Google\Chrome\Application\chrome.exe" becomes four name elements under the folder
   * the variable names.
   */
  private Optional<Path> inFolder(String variable, String relative) {
    String base = env.get(variable);
    return (base == null || base.isBlank())
        ? Optional.empty()
        : Optional.of(Path.of(base, relative.split("\\\\")));
  }

  /**
   * The installation's own window program on Windows, two folders above the
   * jar, if it is there.
   */
  private Optional<Path> installationWindow() {
    // The jar needs a grandparent folder. For example, a jar at base\app\pos.jar leads to
    // base\window\PharmacyPOS.exe.
    if (!osName.startsWith("windows")
        || installedJar == null
        || installedJar.getParent() == null
        || installedJar.getParent().getParent() == null) {
      return Optional.empty();
    }
    Path window = installedJar.getParent().getParent()
        .resolve("window")
        .resolve("PharmacyPOS.exe");
    return system.exists(window) ? Optional.of(window) : Optional.empty();
  }

  Path browserProfile() {
    // USERPROFILE with a user.home fallback is used only on Windows, when LOCALAPPDATA is unset or
    // blank; macOS and other systems read user.home directly.
    String home = env.getOrDefault("USERPROFILE", System.getProperty("user.home"));
    if (osName.startsWith("windows")) {
      String local = env.get("LOCALAPPDATA");
      Path base = (local == null || local.isBlank())
          ? Path.of(home, "AppData", "Local")
          : Path.of(local);
      return base.resolve("Pharmacy POS").resolve("browser");
    }
    if (osName.startsWith("mac")) {
      return Path.of(System.getProperty("user.home"),
          "Library", "Application Support", "Pharmacy POS", "browser");
    }
    return Path.of(System.getProperty("user.home"), ".local", "share", "pharmacy-pos", "browser");
  }

  /**
   * PHARMACY_LOG_DIR comes first, then the ProgramData folder with "\Pharmacy POS\logs" appended.
   * Without either, a plain description is put into the error text instead of a path.
   */
  private String logFolder() {
    String logDir = env.get("PHARMACY_LOG_DIR");
    if (logDir != null && !logDir.isBlank()) {
      return logDir;
    }
    String programData = env.get("ProgramData");
    return programData == null ? "the Pharmacy POS logs folder" : programData + "\\Pharmacy POS\\logs";
  }

  /** Everything this command touches outside itself. */
  interface Environment {
    /**
     * True only when the status endpoint answers; it must not throw, because the polling loop
     * relies on a plain false.
     */
    boolean serverAnswers(URI status);

    void sleep(Duration duration) throws InterruptedException;

    boolean exists(Path file);

    void start(List<String> command) throws IOException;

    void browse(URI url) throws IOException;

    AutoCloseable showStarting();

    void showError(String message);

    /**
     * Best effort: it must not throw, because open carries on to start the browser whatever
     * happens here.
     */
    void forgetOldPages(Path profile, String program);

    /**
     * Starts a program and waits for it, up to the timeout. Empty when it is
     * still running at the timeout. The program's output is discarded, so an
     * unread pipe cannot block it.
     */
    Optional<Integer> startAndWait(List<String> command, Duration wait) throws IOException;
  }

  /** Default implementation backed by Java APIs and Swing. */
  static final class RealEnvironment implements Environment {
    /**
     * Shared by all probes; the 2-second connect timeout keeps a dead port from stalling a
     * one-second polling pass for long.
     */
    private final HttpClient http =
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build();

    @Override
    public boolean serverAnswers(URI status) {
      try {
        HttpResponse<Void> response = http.send(
            HttpRequest.newBuilder(status)
                .timeout(Duration.ofSeconds(3))
                .GET()
                .build(),
            HttpResponse.BodyHandlers.discarding());
        // Any other status, for example 503 while the server is still starting, counts as not
        // answering.
        return response.statusCode() == 200;
      } catch (IOException e) {
        return false;
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }

    @Override
    public void sleep(Duration duration) throws InterruptedException {
      Thread.sleep(duration.toMillis());
    }

    @Override
    public boolean exists(Path file) {
      // Directories and missing paths both give false, so a folder named like a browser executable
      // is never launched.
      return Files.isRegularFile(file);
    }

    @Override
    public void start(List<String> command) throws IOException {
      // Fire and forget: the started process is not waited on, and its output is discarded.
      new ProcessBuilder(command)
          .redirectOutput(ProcessBuilder.Redirect.DISCARD)
          .redirectError(ProcessBuilder.Redirect.DISCARD)
          .start();
    }

    @Override
    public Optional<Integer> startAndWait(List<String> command, Duration wait)
        throws IOException {
      Process process = new ProcessBuilder(command)
          .redirectOutput(ProcessBuilder.Redirect.DISCARD)
          .redirectError(ProcessBuilder.Redirect.DISCARD)
          .start();
      try {
        // waitFor returns false while the program is still running, which maps to an empty result.
        // An interrupt also gives empty, which open treats as a successful start.
        return process.waitFor(wait.toMillis(), TimeUnit.MILLISECONDS)
            ? Optional.of(process.exitValue())
            : Optional.empty();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return Optional.empty();
      }
    }

    @Override
    public void browse(URI url) throws IOException {
      // The Desktop API is used only when a screen exists and BROWSE is supported. Otherwise
      // Windows falls back to rundll32, and every other system to xdg-open.
      if (!GraphicsEnvironment.isHeadless()
          && Desktop.isDesktopSupported()
          && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(url);
        return;
      }
      String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
      if (os.startsWith("windows")) {
        start(List.of("rundll32", "url.dll,FileProtocolHandler", url.toString()));
      } else {
        start(List.of("xdg-open", url.toString()));
      }
    }

    @Override
    public AutoCloseable showStarting() {
      // Without a screen, the message goes to standard output and the returned closer does
      // nothing.
      if (GraphicsEnvironment.isHeadless()) {
        System.out.println(STARTING_EN);
        return () -> {};
      }
      // A one-element array lets the lambda running on the event thread hand the window back.
      // invokeAndWait has finished before it is read, and the closer still checks for null in case
      // building the window failed.
      JFrame[] frame = new JFrame[1];
      runOnScreen(() -> {
        JFrame window = new JFrame("Pharmacy POS");
        // Closing the starting window ends the whole JVM, which abandons the wait.
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        appIcon().ifPresent(window::setIconImage);
        JPanel panel = new JPanel(new BorderLayout(0, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(20, 28, 20, 28));
        JLabel text = new JLabel(
            "<html><div style='text-align:center'>" + STARTING_EN + "<br>" + STARTING_AR + "</div></html>",
            JLabel.CENTER);
        text.setFont(text.getFont().deriveFont(Font.PLAIN, 15f));
        JProgressBar progress = new JProgressBar();
        progress.setIndeterminate(true);
        panel.add(text, BorderLayout.CENTER);
        panel.add(progress, BorderLayout.SOUTH);
        window.setContentPane(panel);
        window.pack();
        window.setResizable(false);
        window.setLocationRelativeTo(null);
        window.setVisible(true);
        frame[0] = window;
      });
      return () -> runOnScreen(() -> {
        if (frame[0] != null) {
          frame[0].dispose();
        }
      });
    }

    @Override
    public void showError(String message) {
      if (GraphicsEnvironment.isHeadless()) {
        System.err.println(message);
        return;
      }
      // The message dialog is modal and invokeAndWait blocks, so open returns 1 only after the
      // user dismisses the dialog.
      runOnScreen(() -> JOptionPane.showMessageDialog(
          null, message, "Pharmacy POS", JOptionPane.ERROR_MESSAGE));
    }

    @Override
    public void forgetOldPages(Path profile, String program) {
      Path mark = profile.resolve(OpenAppCommand.PAGES_OF);
      try {
        // A stamp equal to the program version, ignoring surrounding whitespace, means this
        // version already cleared the profile.
        if (Files.isRegularFile(mark) && Files.readString(mark).strip().equals(program)) {
          return;
        }
        // Returning here leaves the stamp unwritten, so the next open tries the clearing again.
        if (Files.isSymbolicLink(profile.resolve("SingletonLock"))) {
          return; // the browser is using this profile right now
        }
        Path pages = profile.resolve("Default").resolve("Service Worker");
        if (Files.exists(pages)) {
          // Moved aside first, so the browser no longer finds it even if the
          // delete below does not get everything.
          Path aside = pages.resolveSibling("Service Worker.old");
          // Leftovers from an earlier, partly failed attempt are removed first, because Files.move
          // without REPLACE_EXISTING fails when the target already exists.
          deleteQuietly(aside);
          Files.move(pages, aside);
          deleteQuietly(aside);
        }
        // The stamp is written only after the clearing succeeds; any IOException before this point
        // leaves it missing, so the work is retried next time.
        Files.createDirectories(profile);
        Files.writeString(mark, program);
      } catch (IOException | UncheckedIOException ignored) {
        // Best effort; opening the program matters more.
      }
    }

    /**
     * Reverse path order visits children before their parents, so each folder is already empty
     * when its turn comes; a file that cannot be deleted is skipped.
     */
    private static void deleteQuietly(Path folder) {
      if (!Files.exists(folder)) {
        return;
      }
      try (Stream<Path> files = Files.walk(folder)) {
        files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
      } catch (IOException | UncheckedIOException ignored) {
        // Best effort.
      }
    }

    /**
     * A missing resource or an unreadable image gives empty, and the window then keeps the default
     * icon.
     */
    private static Optional<Image> appIcon() {
      try (InputStream in = OpenAppCommand.class.getResourceAsStream(
          "/desktop/program-icon.png")) {
        return in == null ? Optional.empty() : Optional.ofNullable(ImageIO.read(in));
      } catch (IOException e) {
        return Optional.empty();
      }
    }

    /**
     * Runs the action on the event thread and waits for it; invokeAndWait throws an Error if
     * called from that thread itself. A failure inside the action is printed, never rethrown.
     */
    private static void runOnScreen(Runnable action) {
      try {
        SwingUtilities.invokeAndWait(action);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      } catch (InvocationTargetException e) {
        System.err.println("Could not show a window: " + e.getCause());
      }
    }
  }
}

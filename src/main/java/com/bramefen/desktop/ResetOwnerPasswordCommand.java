package com.bramefen.desktop;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.font.TextAttribute;
import java.io.Console;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Gives an owner of the shop a new password, asked in a window or a terminal, or made
 * here and printed once with {@code --generate}. It works on the local database of the
 * installation, or on the database named by {@code PHARMACY_DB_URL} on a server.
 */
public final class ResetOwnerPasswordCommand {

  /** The command's name: {@code -jar pharmacy-pos.jar reset-owner-password}. */
  public static final String NAME = "reset-owner-password";

  /** The password was changed. */
  static final int DONE = 0;
  /** Nothing was changed; the reason was shown. */
  static final int FAILED = 1;
  /** The user cancelled; nothing was changed. */
  static final int CANCELLED = 2;
  /** The options were wrong; the usage was shown. */
  static final int USAGE = 64;

  /** How to call the command, printed for {@code --help} and after a wrong option. */
  private static final String USAGE_TEXT =
      "Usage: java -jar pharmacy-pos.jar " + NAME
          + " [--data-dir DIR] [--console] [--generate [--owner NAME]]\n"
          + "Gives an owner of the shop a new password. Run it on the shop computer, while "
          + "Pharmacy POS runs, as\n"
          + "an administrator of the computer (on a Mac: as the user Pharmacy POS runs for). "
          + "For a shop on a server, as\n"
          + "root, with the shop's settings: set -a; . /etc/pharmacy-pos/NAME.env; set +a; then "
          + "this command.\n"
          + "  --data-dir DIR  the Pharmacy POS data folder, if not the installed one\n"
          + "  --console       ask in this terminal instead of a window\n"
          + "  --generate      make the new password, print it once, ask nothing\n"
          + "  --owner NAME    with --generate: the owner's username, when there are several";

  /** The operating system, lower case, to pick the advice in {@link #needsAdministrator()}. */
  private final String osName;

  /** One message in English and in Arabic. */
  record Text(String en, String ar) {
    /** Both languages, one per line. */
    String both() {
      return en + "\n" + ar;
    }
  }

  /** Stops the command before anything was changed, with the message to show. */
  static final class Stop extends Exception {
    /**
     * Keeps both languages; the exception's own message is the English one.
     */
    final Text text;

    Stop(Text text) {
      super(text.en());
      this.text = text;
    }
  }

  /** Where the database is and how to log in to it. */
  record Database(String url, String user, String password) {
    /** A new connection to the database. */
    Connection open() throws SQLException {
      var login = new Properties();
      login.setProperty("user", user);
      login.setProperty("password", password);
      // In seconds for the PostgreSQL driver: a database that doesn't answer fails the connection
      // after 10 seconds.
      login.setProperty("connectTimeout", "10");
      return DriverManager.getConnection(url, login);
    }

    @Override
    public String toString() {
      // Leaves the password out.
      return "Database[" + url + ", user " + user + "]";
    }
  }

  /** The chosen owner and the new password, typed twice. */
  record Answer(OwnerPasswordReset.Owner owner, char[] password, char[] repeat) {}

  /** Where the command asks and tells: a window, a terminal, or printed output. */
  interface Screen {
    /**
     * Empty when the user cancelled. {@code chosen} is the owner of the previous answer, or
     * null at the first ask; {@code problem} is null at the first ask, and otherwise says why
     * the previous answer was refused.
     */
    Optional<Answer> ask(
        List<OwnerPasswordReset.Owner> owners, OwnerPasswordReset.Owner chosen, Text problem);

    /** Tells that the password was changed. */
    void done(Text text);

    /** Tells that nothing was changed, and why. */
    void fail(Text text);
  }

  ResetOwnerPasswordCommand(String osName) {
    // Locale.ROOT makes the lower-casing the same in every locale, so the "windows" and "mac"
    // checks hold everywhere.
    this.osName = osName.toLowerCase(Locale.ROOT);
  }

  /** Runs the command with the program's arguments, the command's name first; returns the exit code. */
  public static int run(String[] args) {
    // Drops the command's name; Math.min keeps an empty args array from making subList throw.
    var options = Arrays.asList(args).subList(Math.min(1, args.length), args.length);
    if (options.contains("--help") || options.contains("-h")) {
      System.out.println(USAGE_TEXT);
      return DONE;
    }
    final Path dataDir;
    final String ownerName;
    try {
      // Finding the data folder also rejects unknown options, so a wrong option gives the usage
      // before any database is opened, on a server too.
      dataDir =
          dataDirectory(
              options, System.getenv(), System.getProperty("os.name", ""), System.getProperty("user.home"));
      ownerName = ownerOption(options);
    } catch (IllegalArgumentException e) {
      System.err.println(e.getMessage() + "\n\n" + USAGE_TEXT);
      return USAGE;
    }
    final Screen screen;
    if (options.contains("--generate")) {
      screen = new GeneratedScreen(ownerName, System.out, System.err);
    } else if (options.contains("--console") || GraphicsEnvironment.isHeadless()) {
      var console = System.console();
      // System.console() is null when the program isn't attached to a terminal; readPassword needs
      // one to hide what is typed.
      if (console == null) {
        System.err.println(
            "Run this in a terminal window: it asks for the new password without showing it.");
        return FAILED;
      }
      screen = new ConsoleScreen(console);
    } else {
      screen = new WindowScreen();
    }
    var command = new ResetOwnerPasswordCommand(System.getProperty("os.name", ""));
    // On a server the database comes from the environment instead of the data folder.
    var online = onServer(System.getenv());
    try {
      // Only the chosen branch of the conditional runs, so on a server the data folder's secrets
      // file and postmaster.pid are never read.
      return command.reset(
          online.isPresent() ? online.get() : command.database(dataDir),
          screen,
          System.getProperty("user.name"),
          online.isPresent() ? OwnerPasswordReset.SERVER : OwnerPasswordReset.SHOP_COMPUTER);
    } catch (Stop stop) {
      screen.fail(stop.text);
      return FAILED;
    }
  }

  /**
   * The database named by {@code PHARMACY_DB_URL}, {@code PHARMACY_DB_USER} and
   * {@code PHARMACY_DB_PASSWORD}, or empty when no URL is set.
   */
  static Optional<Database> onServer(Map<String, String> env) {
    String url = env.get("PHARMACY_DB_URL");
    // A blank URL counts as unset, and the data folder's local database is used.
    if (url == null || url.isBlank()) {
      return Optional.empty();
    }
    return Optional.of(
        new Database(
            url,
            env.getOrDefault("PHARMACY_DB_USER", ""),
            env.getOrDefault("PHARMACY_DB_PASSWORD", "")));
  }

  /** The username given with {@code --owner}, or null when there is none. */
  static String ownerOption(List<String> options) {
    for (int i = 0; i < options.size(); i++) {
      var option = options.get(i);
      if (option.equals("--owner")) {
        // A missing or blank value is a usage error. Only the first --owner counts.
        if (i + 1 >= options.size() || options.get(i + 1).isBlank()) {
          throw new IllegalArgumentException("--owner needs a username");
        }
        return options.get(i + 1).strip();
      }
      if (option.startsWith("--owner=")) {
        return option.substring("--owner=".length()).strip();
      }
    }
    return null;
  }

  /**
   * The shop's data folder: {@code --data-dir}, else {@code PHARMACY_DATA_DIR}, else the
   * installed one for the operating system.
   *
   * @throws IllegalArgumentException for an unknown option or a {@code --data-dir} without a folder
   */
  static Path dataDirectory(
      List<String> options, Map<String, String> env, String osName, String userHome) {
    for (int i = 0; i < options.size(); i++) {
      var option = options.get(i);
      if (option.equals("--data-dir")) {
        if (i + 1 >= options.size() || options.get(i + 1).isBlank()) {
          throw new IllegalArgumentException("--data-dir needs a folder");
        }
        return Path.of(options.get(i + 1));
      }
      if (option.startsWith("--data-dir=")) {
        return Path.of(option.substring("--data-dir=".length()));
      }
      // The value after --owner is skipped so it isn't rejected as an unknown option, whatever it
      // looks like.
      if (option.equals("--owner")) {
        i++; // Skips the username.
      } else if (!option.equals("--console")
          && !option.equals("--generate")
          && !option.startsWith("--owner=")) {
        throw new IllegalArgumentException("Unknown option: " + option);
      }
    }
    // Order: --data-dir, then PHARMACY_DATA_DIR, then the operating system's default; a blank
    // variable counts as unset.
    var fromEnv = env.get("PHARMACY_DATA_DIR");
    if (fromEnv != null && !fromEnv.isBlank()) {
      return Path.of(fromEnv);
    }
    var os = osName.toLowerCase(Locale.ROOT);
    if (os.startsWith("windows")) {
      var programData = env.get("ProgramData");
      return Path.of(
          programData != null && !programData.isBlank() ? programData : "C:\\ProgramData",
          "Pharmacy POS");
    }
    if (os.startsWith("mac")) {
      return Path.of(userHome, "Library", "Application Support", "Pharmacy POS");
    }
    return Path.of(userHome, "PharmacyPOS");
  }

  /**
   * The local database: its password from the installation's secrets file, its port from
   * the running database's {@code postmaster.pid}.
   *
   * @throws Stop when the files can't be read or the database isn't running
   */
  Database database(Path dataDir) throws Stop {
    String password;
    try {
      // strip drops surrounding whitespace, such as a final line break, which is not part of the
      // password.
      password =
          Files.readString(
                  dataDir.resolve("secrets").resolve("database-password"), StandardCharsets.UTF_8)
              .strip();
    } catch (AccessDeniedException e) {
      // These two catches must stay before IOException; each gives its own advice, and the
      // administrator advice depends on the operating system.
      throw new Stop(needsAdministrator());
    } catch (NoSuchFileException e) {
      throw new Stop(noInstallation(dataDir));
    } catch (IOException e) {
      throw new Stop(failed(e.getMessage()));
    }
    // An empty secrets file counts as no installation, like a missing one.
    if (password.isEmpty()) {
      throw new Stop(noInstallation(dataDir));
    }
    Optional<LocalDatabase.PidFile> pid;
    try {
      pid = LocalDatabase.PidFile.read(dataDir.resolve("database").resolve("postmaster.pid"));
    } catch (AccessDeniedException e) {
      throw new Stop(needsAdministrator());
    } catch (IOException e) {
      throw new Stop(notRunning());
    }
    // No postmaster.pid, or one without a positive port, means the database isn't running.
    if (pid.isEmpty() || pid.get().port() <= 0) {
      throw new Stop(notRunning());
    }
    // Always the loopback address, so the local database is reached only on this computer.
    return new Database(
        "jdbc:postgresql://127.0.0.1:" + pid.get().port() + "/pharmacy", "pharmacy", password);
  }

  /** Resets a password on the pharmacy computer. */
  int reset(Database database, Screen screen, String computerUser) {
    // This overload always records the shop computer as the place.
    return reset(database, screen, computerUser, OwnerPasswordReset.SHOP_COMPUTER);
  }

  /**
   * Lists the owners, asks until the answer is acceptable or cancelled, and changes the chosen
   * owner's password; {@code place} says where it was done.
   */
  int reset(Database database, Screen screen, String computerUser, String place) {
    // Passes the open method, so a new connection is made each time OwnerPasswordReset asks for
    // one.
    var reset = new OwnerPasswordReset(database::open, place);
    final List<OwnerPasswordReset.Owner> owners;
    try {
      owners = reset.owners();
    } catch (SQLException e) {
      // A SQLSTATE of class 08 means no connection was made, shown as "not running"; other errors
      // show the database's message.
      screen.fail(isConnectionProblem(e) ? notRunning() : failed(e.getMessage()));
      return FAILED;
    }
    if (owners.isEmpty()) {
      screen.fail(noOwner());
      return FAILED;
    }
    OwnerPasswordReset.Owner chosen = null;
    Text problem = null;
    // chosen carries the last owner into the next ask so it stays selected; problem is null only
    // at the first ask.
    while (true) {
      var answer = screen.ask(owners, chosen, problem);
      if (answer.isEmpty()) {
        return CANCELLED;
      }
      chosen = answer.get().owner();
      var wrong = OwnerPasswordReset.problem(answer.get().password(), answer.get().repeat());
      if (wrong == null) {
        try {
          reset.reset(chosen, answer.get().password(), answer.get().repeat(), computerUser);
        } catch (SQLException | RuntimeException e) {
          screen.fail(failed(e.getMessage()));
          return FAILED;
        }
        screen.done(done(chosen));
        return DONE;
      }
      // Clears the refused passwords and asks again with the reason.
      Arrays.fill(answer.get().password(), '\0');
      Arrays.fill(answer.get().repeat(), '\0');
      problem = text(wrong);
    }
  }

  /** Whether the database couldn't be reached at all. */
  private static boolean isConnectionProblem(SQLException e) {
    // SQLSTATE class 08: connection exception.
    return e.getSQLState() != null && e.getSQLState().startsWith("08");
  }

  static final Text TITLE = new Text("Reset the owner's password", "إعادة تعيين كلمة مرور المالك");
  static final Text INTRO =
      new Text(
          "For an owner who forgot the password. The owner is logged out on every device and logs "
              + "in with the new password.",
          "للمالك الذي نسي كلمة المرور. يُسجَّل خروجه من كل الأجهزة، ثم يدخل بكلمة المرور الجديدة.");
  static final Text OWNER = new Text("Owner", "المالك");
  static final Text NEW_PASSWORD = new Text("New password", "كلمة المرور الجديدة");
  static final Text REPEAT = new Text("Repeat the new password", "أعد كتابة كلمة المرور الجديدة");
  static final Text RESET = new Text("Reset password", "إعادة التعيين");
  static final Text CANCEL = new Text("Cancel", "إلغاء");

  /** Why a new password was refused. */
  static Text text(OwnerPasswordReset.Problem problem) {
    // A switch expression over an enum must cover every constant, so a new Problem won't compile
    // until it has a message here.
    return switch (problem) {
      case MISSING ->
          new Text(
              "Type the new password twice.", "اكتب كلمة المرور الجديدة مرتين.");
      case TOO_SHORT ->
          new Text(
              "The password needs at least 6 characters.",
              "تحتاج كلمة المرور إلى 6 أحرف على الأقل.");
      case TOO_LONG ->
          new Text(
              "The password can have at most 100 characters.",
              "لا تزيد كلمة المرور على 100 حرف.");
      case MISMATCH ->
          new Text(
              "The two passwords don't match.", "كلمتا المرور غير متطابقتين.");
    };
  }

  /** The message after the change, naming the owner. */
  static Text done(OwnerPasswordReset.Owner owner) {
    return new Text(
        "The password of "
            + owner.label()
            + " is reset. Log in with it in Pharmacy POS now, also if it asked you to wait after "
            + "too many wrong passwords; every other device was logged out.",
        "أُعيد تعيين كلمة مرور "
            + owner.label()
            + ". سجّل الدخول بها في البرنامج الآن، حتى لو طلب منك الانتظار "
            + "بعد محاولات خاطئة كثيرة؛ وقد سُجّل الخروج "
            + "من كل الأجهزة الأخرى.");
  }

  Text needsAdministrator() {
    if (osName.startsWith("windows")) {
      return new Text(
          "Only an administrator of this computer can do this. Right-click \"Reset owner password\" "
              + "and choose \"Run as administrator\".",
          "لا يستطيع ذلك إلا مسؤول هذا الحاسوب. انقر بالزر الأيمن "
              + "على «إعادة تعيين كلمة مرور المالك» واختر «تشغيل كمسؤول».");
    }
    if (osName.startsWith("mac")) {
      return new Text(
          "Only the Mac user Pharmacy POS runs for can do this: log in to the Mac as that user.",
          "لا يستطيع ذلك إلا مستخدم الماك الذي يعمل له البرنامج: "
              + "سجّل الدخول إلى الماك بحسابه.");
    }
    return new Text(
        "Only the computer user Pharmacy POS runs as (or an administrator) can do this.",
        "لا يستطيع ذلك إلا مستخدم الحاسوب الذي يعمل به البرنامج، "
            + "أو مسؤول الحاسوب.");
  }

  static Text noInstallation(Path dataDir) {
    return new Text(
        "Pharmacy POS's data wasn't found in "
            + dataDir
            + ". Run this on the shop computer where Pharmacy POS is installed.",
        "لم تُوجد بيانات البرنامج في "
            + dataDir
            + ". شغّل هذا على حاسوب المحل المثبّت عليه البرنامج.");
  }

  static Text notRunning() {
    return new Text(
        "Pharmacy POS isn't running on this computer. Open it (or restart the computer), wait until the till opens, then try again.",
        "البرنامج لا يعمل على هذا الحاسوب. افتحه (أو أعد تشغيل الحاسوب)، وانتظر حتى تفتح شاشة البيع، ثم حاول مرة أخرى.");
  }

  static Text noOwner() {
    return new Text(
        "There is no owner account yet: open Pharmacy POS and finish the setup, which creates it.",
        "لا يوجد حساب مالك بعد: افتح البرنامج وأكمل الإعداد الذي ينشئه.");
  }

  static Text failed(String why) {
    return new Text("The password could not be reset: " + why, "تعذّرت إعادة تعيين كلمة المرور: " + why);
  }

  /** Asks in the terminal, without showing the typed passwords. */
  static final class ConsoleScreen implements Screen {
    private final Console console;

    ConsoleScreen(Console console) {
      this.console = console;
    }

    @Override
    public Optional<Answer> ask(
        List<OwnerPasswordReset.Owner> owners, OwnerPasswordReset.Owner chosen, Text problem) {
      // The first ask shows the title and intro; a later one shows only why the last answer was
      // refused.
      if (problem == null) {
        console.printf("%n%s%n%s%n%n", TITLE.en(), INTRO.en());
      } else {
        console.printf("%n%s%n", problem.en());
      }
      var owner = chosen;
      // With one owner there is nothing to choose, so no list is printed.
      if (owner == null && owners.size() == 1) {
        // Only one owner: no need to ask which.
        owner = owners.getFirst();
      }
      if (owner == null) {
        for (int i = 0; i < owners.size(); i++) {
          console.printf("  %d. %s%n", i + 1, owners.get(i).label());
        }
        // Asks until a number from 1 to the number of owners is typed; anything else asks again
        // without a message. readLine gives null at end of input, which cancels.
        while (owner == null) {
          var line = console.readLine("Which owner? Type the number: ");
          if (line == null) {
            return Optional.empty();
          }
          try {
            int choice = Integer.parseInt(line.strip());
            if (choice >= 1 && choice <= owners.size()) {
              owner = owners.get(choice - 1);
            }
          } catch (NumberFormatException ignored) {
            // Asks again.
          }
        }
      }
      // Echoes the owner, also when it was picked by itself or kept from the last ask.
      console.printf("%s: %s%n", OWNER.en(), owner.label());
      var password = console.readPassword("%s: ", NEW_PASSWORD.en());
      if (password == null) {
        return Optional.empty();
      }
      var repeat = console.readPassword("%s: ", REPEAT.en());
      if (repeat == null) {
        // The first password is cleared when the second prompt is cancelled, since no Answer
        // carries it.
        Arrays.fill(password, '\0');
        return Optional.empty();
      }
      return Optional.of(new Answer(owner, password, repeat));
    }

    @Override
    public void done(Text text) {
      console.printf("%n%s%n", text.both());
    }

    @Override
    public void fail(Text text) {
      console.printf("%n%s%n", text.both());
    }
  }

  /**
   * A new random password of 14 characters from letters and digits that can't be mistaken
   * for one another (no i, l, o, 0 or 1), with dashes at positions 4 and 9.
   */
  static char[] newPassword(SecureRandom random) {
    // 31 characters: 23 letters and 8 digits. The 12 random places give 31^12, about 7.9 × 10^17
    // passwords (about 59 bits), shaped like abcd-efgh-jkmn, within the 6 to 100 limit.
    var alphabet = "abcdefghjkmnpqrstuvwxyz23456789";
    var result = new char[14];
    for (int i = 0; i < result.length; i++) {
      result[i] = i == 4 || i == 9 ? '-' : alphabet.charAt(random.nextInt(alphabet.length()));
    }
    return result;
  }

  /**
   * Asks nothing: picks the owner given with {@code --owner} (or the only one), makes the new
   * password and prints it once after the change.
   */
  static final class GeneratedScreen implements Screen {
    private final String ownerName;
    private final PrintStream out;
    private final PrintStream err;
    private final SecureRandom random = new SecureRandom();
    private OwnerPasswordReset.Owner owner;
    private char[] made;

    GeneratedScreen(String ownerName, PrintStream out, PrintStream err) {
      this.ownerName = ownerName;
      this.out = out;
      this.err = err;
    }

    @Override
    public Optional<Answer> ask(
        List<OwnerPasswordReset.Owner> owners, OwnerPasswordReset.Owner chosen, Text problem) {
      // problem is set only after the loop in reset refused an answer; returning empty ends that
      // loop as a cancel instead of generating again.
      if (problem != null) {
        // A refused generated password is not tried again.
        return Optional.empty();
      }
      // Without --owner an owner passes only when the list has exactly one; with it the username
      // must match exactly, case included.
      owner =
          owners.stream()
              .filter(
                  o -> ownerName == null ? owners.size() == 1 : o.username().equals(ownerName))
              .findFirst()
              .orElse(null);
      if (owner == null) {
        err.println(
            (ownerName == null
                ? "There are several owners: name one with --owner. "
                : "There is no active owner " + ownerName + ". ")
                + "The owners: "
                + owners.stream()
                    .map(OwnerPasswordReset.Owner::username)
                    .collect(Collectors.joining(", "))
                + ". Nothing was changed.");
        return Optional.empty();
      }
      made = newPassword(random);
      // Two copies, so clearing the answer's arrays after a refusal leaves made whole for the one
      // print in done.
      return Optional.of(new Answer(owner, made.clone(), made.clone()));
    }

    @Override
    public void done(Text text) {
      out.println(text.en());
      out.println(
          "The owner logs in as "
              + owner.username()
              + " with the password "
              + new String(made));
      // Cleared after the one print.
      Arrays.fill(made, '\0');
    }

    @Override
    public void fail(Text text) {
      // Failures go to the error stream, so the output holds only the success and the password.
      err.println(text.en());
    }
  }

  /** Asks and tells in dialog windows, in English and Arabic. */
  static final class WindowScreen implements Screen {
    /** The colour of the problem text. */
    static final Color ALERT = new Color(0xB3261E);

    /** The width of a paragraph, in pixels. */
    static final int TEXT_WIDTH = 460;

    WindowScreen() {
      try {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch (ReflectiveOperationException | UnsupportedLookAndFeelException e) {
        // Keeps the default look and feel.
      }
    }

    @Override
    public Optional<Answer> ask(
        List<OwnerPasswordReset.Owner> owners, OwnerPasswordReset.Owner chosen, Text problem) {
      // Carries the answer out of the lambda; it stays empty, meaning cancelled, unless Reset is
      // pressed.
      AtomicReference<Optional<Answer>> result = new AtomicReference<>(Optional.empty());
      onScreen(
          () -> {
            var owner =
                new JComboBox<>(owners.stream().map(OwnerPasswordReset.Owner::label).toArray(String[]::new));
            // indexOf gives -1 for an owner not in the list; Math.max turns that into the first
            // entry.
            owner.setSelectedIndex(Math.max(0, chosen == null ? 0 : owners.indexOf(chosen)));
            JComponent ownerField = owners.size() > 1 ? owner : bold(owners.getFirst().label());
            var password = new JPasswordField(22);
            var repeat = new JPasswordField(22);
            focusWhenShown(password);

            var panel = new JPanel(new GridBagLayout());
            var at = new GridBagConstraints();
            at.gridx = 0;
            // The intro paragraphs span both columns of the label and field rows below.
            at.gridwidth = 2;
            at.fill = GridBagConstraints.HORIZONTAL;
            at.insets = new Insets(0, 0, 6, 0);
            at.gridy = 0;
            panel.add(paragraph(INTRO.en(), false), at);
            at.gridy = 1;
            at.insets = new Insets(0, 0, 14, 0);
            panel.add(paragraph(INTRO.ar(), true), at);
            row(panel, 2, OWNER, ownerField);
            row(panel, 3, NEW_PASSWORD, password);
            row(panel, 4, REPEAT, repeat);
            if (problem != null) {
              // Rows 5 and 6 come under the three field rows, 2 to 4.
              at.gridy = 5;
              at.insets = new Insets(10, 0, 0, 0);
              var en = paragraph(problem.en(), false);
              en.setForeground(ALERT);
              panel.add(en, at);
              at.gridy = 6;
              at.insets = new Insets(2, 0, 0, 0);
              var ar = paragraph(problem.ar(), true);
              ar.setForeground(ALERT);
              panel.add(ar, at);
            }

            var reset = RESET.en() + " / " + RESET.ar();
            var cancel = CANCEL.en() + " / " + CANCEL.ar();
            int choice =
                JOptionPane.showOptionDialog(
                    null,
                    panel,
                    "Pharmacy POS: " + TITLE.en() + " / " + TITLE.ar(),
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.PLAIN_MESSAGE,
                    icon(),
                    new Object[] {reset, cancel},
                    reset);
            // Reset gives 0; Cancel gives 1 and closing the window gives -1, both leaving the
            // empty result.
            if (choice == 0) {
              // The combo box is read even when only the bold label is shown; with one owner its
              // index is 0. Math.max guards against -1, no selection.
              result.set(
                  Optional.of(
                      new Answer(
                          owners.get(Math.max(0, owner.getSelectedIndex())),
                          password.getPassword(),
                          repeat.getPassword())));
            }
            password.setText(""); // Clears the fields.
            repeat.setText("");
          });
      return result.get();
    }

    @Override
    public void done(Text text) {
      onScreen(
          () ->
              JOptionPane.showMessageDialog(
                  null, panelOf(text), "Pharmacy POS", JOptionPane.INFORMATION_MESSAGE, icon()));
    }

    @Override
    public void fail(Text text) {
      // No icon is given, so the look and feel's error icon is shown.
      onScreen(
          () ->
              JOptionPane.showMessageDialog(
                  null, panelOf(text), "Pharmacy POS", JOptionPane.ERROR_MESSAGE));
    }

    static void row(JPanel panel, int y, Text label, JComponent field) {
      var at = new GridBagConstraints();
      at.gridy = y;
      at.gridx = 0;
      at.anchor = GridBagConstraints.LINE_START;
      at.insets = new Insets(4, 0, 4, 12);
      var text = new JLabel(label.en() + " / " + label.ar());
      // Ties the label to the field for assistive technology.
      text.setLabelFor(field);
      panel.add(text, at);
      at.gridx = 1;
      at.fill = GridBagConstraints.HORIZONTAL;
      at.weightx = 1;
      at.insets = new Insets(4, 0, 4, 0);
      panel.add(field, at);
    }

    /** The message as two paragraphs, English above Arabic. */
    static JPanel panelOf(Text text) {
      var panel = new JPanel(new GridBagLayout());
      var at = new GridBagConstraints();
      at.gridx = 0;
      at.fill = GridBagConstraints.HORIZONTAL;
      at.insets = new Insets(0, 0, 8, 0);
      panel.add(paragraph(text.en(), false), at);
      at.gridy = 1;
      panel.add(paragraph(text.ar(), true), at);
      return panel;
    }

    /**
     * A read-only, wrapping paragraph of {@link #TEXT_WIDTH}, written and aligned right to left
     * for Arabic and left to right otherwise.
     */
    static JComponent paragraph(String text, boolean arabic) {
      var direction =
          arabic ? ComponentOrientation.RIGHT_TO_LEFT : ComponentOrientation.LEFT_TO_RIGHT;
      // Keeps its own direction when the dialog applies its orientation to its components.
      var pane =
          new JTextPane() {
            @Override
            public void setComponentOrientation(ComponentOrientation ignored) {
              super.setComponentOrientation(direction);
            }
          };
      pane.setEditable(false);
      pane.setFocusable(false);
      pane.setOpaque(false);
      pane.setBorder(null);
      pane.setFont(new JLabel().getFont().deriveFont(Font.PLAIN, arabic ? 14f : 13f));
      pane.setComponentOrientation(direction);
      var document = pane.getStyledDocument();
      // Gives the document its base direction, so mixed Arabic and Latin text is ordered right to
      // left in the Arabic paragraph and left to right in the English one.
      document.putProperty(
          TextAttribute.RUN_DIRECTION,
          arabic
              ? TextAttribute.RUN_DIRECTION_RTL
              : TextAttribute.RUN_DIRECTION_LTR);
      pane.setText(text);
      var alignment = new SimpleAttributeSet();
      StyleConstants.setAlignment(
          alignment,
          arabic ? StyleConstants.ALIGN_RIGHT : StyleConstants.ALIGN_LEFT);
      // Set after setText and over the whole length, so it covers every paragraph of the text.
      document.setParagraphAttributes(0, document.getLength(), alignment, false);
      // Fixing the width first lets the preferred height follow the wrapped lines.
      pane.setSize(new Dimension(TEXT_WIDTH, Short.MAX_VALUE));
      pane.setPreferredSize(new Dimension(TEXT_WIDTH, pane.getPreferredSize().height));
      return pane;
    }

    static JComponent bold(String text) {
      var label = new JLabel(text);
      label.setFont(label.getFont().deriveFont(Font.BOLD));
      return label;
    }

    /** Gives the field the focus once its dialog is shown. */
    static void focusWhenShown(JComponent field) {
      field.addAncestorListener(
          new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
              // Deferred until the dialog is showing, so the field takes the focus from the
              // dialog's initial button.
              SwingUtilities.invokeLater(field::requestFocusInWindow);
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {}

            @Override
            public void ancestorMoved(AncestorEvent event) {}
          });
    }

    /** The program's icon at 48 pixels, or null when it can't be read. */
    static ImageIcon icon() {
      try (var in = ResetOwnerPasswordCommand.class.getResourceAsStream("/desktop/program-icon.png")) {
        var image = in == null ? null : ImageIO.read(in);
        // ImageIO.read gives null for an image it can't decode; a null icon leaves the dialog
        // without the program's icon.
        return image == null ? null : new ImageIcon(image.getScaledInstance(48, 48, Image.SCALE_SMOOTH));
      } catch (IOException e) {
        return null;
      }
    }

    /** Runs the action on the event dispatch thread and waits for it. */
    static void onScreen(Runnable action) {
      try {
        // invokeAndWait throws an Error when called on the event dispatch thread, so ask, done and
        // fail must be called from another thread, as run does.
        SwingUtilities.invokeAndWait(action);
      } catch (InterruptedException e) {
        // Restores the interrupt flag for the caller; whatever the action had set stays.
        Thread.currentThread().interrupt();
      } catch (InvocationTargetException e) {
        // The result of ask then stays empty, and the command ends as cancelled.
        System.err.println("Could not show the window: " + e.getCause());
      }
    }
  }
}

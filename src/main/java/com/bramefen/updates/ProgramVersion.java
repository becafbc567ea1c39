package com.bramefen.updates;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * The version of the running program, read from its build info: the version,
 * the build time as {@code build.number} (yyyyMMddHHmm UTC, {@code 0} when
 * missing) and the Java feature version.
 */
public record ProgramVersion(String version, long build, int java) {

  static final String RESOURCE = "META-INF/build-info.properties";

  private static final Pattern BUILD = Pattern.compile("[0-9]{12}");
  private static final DateTimeFormatter BUILD_TIME = DateTimeFormatter.ofPattern("uuuuMMddHHmm");

  /** The version of this jar - a development build when the build info is missing. */
  public static ProgramVersion ofThisJar() {
    var properties = new Properties();
    try (var in = ProgramVersion.class.getClassLoader().getResourceAsStream(RESOURCE)) {
      if (in != null) {
        properties.load(in);
      }
    } catch (IOException ignored) {
      // Unreadable build info: the version then simply counts as missing, not as a crash.
    }
    return of(properties);
  }

  static ProgramVersion of(Properties buildInfo) {
    var number = buildInfo.getProperty("build.number", "").strip();
    var build = BUILD.matcher(number).matches() ? Long.parseLong(number) : 0L;
    // Release builds take the version from the build number, development builds
    // from build.version without -SNAPSHOT.
    var version =
        build == 0
            ? buildInfo.getProperty("build.version", "0").strip().replace("-SNAPSHOT", "")
            : versionOf(build);
    var java = buildInfo.getProperty("build.java", "").strip();
    return new ProgramVersion(
        version, build, java.matches("[0-9]{1,2}") ? Integer.parseInt(java) : 0);
  }

  /** A short version number from the build time: year.month.day. */
  static String versionOf(long build) {
    var digits = String.valueOf(build);
    return digits.substring(0, 4) + "." + digits.substring(4, 6) + "." + digits.substring(6, 8);
  }

  public boolean isDevelopment() {
    return build == 0;
  }

  public Optional<Instant> builtAt() {
    return builtAt(build);
  }

  static Optional<Instant> builtAt(long build) {
    try {
      return Optional.of(LocalDateTime.parse(String.valueOf(build), BUILD_TIME).toInstant(ZoneOffset.UTC));
    } catch (DateTimeParseException e) {
      return Optional.empty();
    }
  }

  @Override
  public String toString() {
    return isDevelopment()
        ? version + " (development build)"
        : version + " (build " + build + ")";
  }
}

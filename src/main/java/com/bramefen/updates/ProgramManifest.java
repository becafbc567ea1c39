package com.bramefen.updates;

import com.bramefen.licensing.VendorSignature;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * The signed description of a program update: version, build time, size and
 * hash of the jar, and the Java feature version it needs, signed with the
 * vendor key as {@code kind=program-update}.
 */
public record ProgramManifest(
    String version, long build, long size, String sha256, int java, String text) {

  /** The kind that marks a signed bundle as a program update. */
  public static final String KIND = "program-update";

  /** The largest jar accepted: 512 MB. */
  public static final long MAX_SIZE = 512L * 1024 * 1024;

  private static final Pattern VERSION = Pattern.compile("[0-9]{1,4}(\\.[0-9]{1,4}){1,3}");
  private static final Pattern BUILD = Pattern.compile("[0-9]{12}");
  private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
  private static final Pattern NUMBER = Pattern.compile("[0-9]{1,12}");

  /** The update in this bundle - empty when the text is not a signed program update. */
  public static Optional<ProgramManifest> read(String text, String publicKey) {
    return VendorSignature.verify(text, publicKey)
        .flatMap(fields -> of(fields, text.strip()));
  }

  /** The fields to sign - the caller signs, this checks that they make a program update. */
  public static Map<String, String> fields(
      String version, long build, long size, String sha256, int javaFeatureVersion) {
    var fields =
        new TreeMap<>(
            Map.of(
                "kind", KIND,
                "version", version,
                "build", String.valueOf(build),
                "size", String.valueOf(size),
                "sha256", sha256.toLowerCase(Locale.ROOT),
                "java", String.valueOf(javaFeatureVersion)));
    if (of(fields, "").isEmpty()) {
      throw new IllegalArgumentException(
          "Not a program update: version "
              + version
              + ", build "
              + build
              + " (yyyyMMddHHmm), size "
              + size
              + " (1 byte to 512 MB), sha256 "
              + sha256
              + ", java "
              + javaFeatureVersion);
    }
    return fields;
  }

  static Optional<ProgramManifest> of(Map<String, String> fields, String text) {
    var version = fields.getOrDefault("version", "");
    var build = fields.getOrDefault("build", "");
    var size = fields.getOrDefault("size", "");
    var sha256 = fields.getOrDefault("sha256", "");
    var java = fields.getOrDefault("java", "");
    if (!KIND.equals(fields.get("kind"))
        // A licenseId belongs to a data update, not to a program update.
        || fields.containsKey("licenseId")
        || !VERSION.matcher(version).matches()
        || !BUILD.matcher(build).matches()
        || !NUMBER.matcher(size).matches()
        || !SHA256.matcher(sha256).matches()
        || !java.matches("[0-9]{1,2}")) {
      return Optional.empty();
    }
    var bytes = Long.parseLong(size);
    return bytes > 0 && bytes <= MAX_SIZE && Integer.parseInt(java) >= 8
        ? Optional.of(
            new ProgramManifest(
                version, Long.parseLong(build), bytes, sha256, Integer.parseInt(java), text))
        : Optional.empty();
  }

  /** The file name of the update's jar. */
  public String jarName() {
    return "pharmacy-pos-" + version + "-" + build + ".jar";
  }

  public boolean isNewerThan(ProgramVersion program) {
    return build > program.build();
  }

  public boolean runsOn(int javaFeatureVersion) {
    return java <= javaFeatureVersion;
  }

  public Optional<Instant> builtAt() {
    return ProgramVersion.builtAt(build);
  }

  @Override
  public String toString() {
    return version + " (build " + build + ")";
  }
}

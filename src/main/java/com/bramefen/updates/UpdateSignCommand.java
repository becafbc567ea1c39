/*
 * Turns command-line key=value pairs into the five required update fields, builds the manifest map
 * from them through ProgramManifest.fields and signs it with the private key file named by
 * args[1], printing the signed text to out. Checks run in a fixed order: argument count, each key
 * known, every field non-empty, numbers parseable, then signing. The first failure prints one
 * message to err and returns 2, or 1 if signing itself fails; 0 means success.
 */
package com.bramefen.updates;

import com.bramefen.licensing.VendorSignature;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Signs a program update bundle with the vendor key, as
 * {@code kind=program-update}, and prints it.
 *
 * <pre>
 *   update-sign &lt;private-key-file&gt; version=… build=yyyyMMddHHmm size=… sha256=… java=…
 * </pre>
 */
public final class UpdateSignCommand {

  public static final String NAME = "update-sign";

  /** The values to sign - all of them are required. */
  private static final List<String> FIELDS = List.of("version", "build", "size", "sha256", "java");

  private UpdateSignCommand() {}

  public static int run(String[] args) {
    return run(args, System.out, System.err);
  }

  /**
   * args[0] is never read; the key file is args[1] and fields start at index 2. Taking the streams
   * as parameters lets callers capture the output.
   */
  static int run(String[] args, PrintStream out, PrintStream err) {
    if (args.length < 2) {
      err.println(
          "Usage: " + NAME + " <private-key-file> version=... build=yyyyMMddHHmm size=... sha256=... java=...");
      return 2;
    }
    var given = new LinkedHashMap<String, String>();
    for (var i = 2; i < args.length; i++) {
      var equals = args[i].indexOf('=');
      // An argument with no '=' or with '=' first, such as "=5", gets an empty key, which no field
      // matches, so it is rejected.
      var key = equals > 0 ? args[i].substring(0, equals).strip() : "";
      if (!FIELDS.contains(key)) {
        err.println("Expected one of " + String.join(", ", FIELDS) + " as key=value, but got: " + args[i]);
        return 2;
      }
      // A repeated key keeps its last value; an empty value is accepted here and reported by the
      // check below.
      given.put(key, args[i].substring(equals + 1).strip());
    }
    for (var field : FIELDS) {
      if (given.getOrDefault(field, "").isEmpty()) {
        err.println("Missing " + field + "=...");
        return 2;
      }
    }
    final Map<String, String> fields;
    try {
      fields =
          ProgramManifest.fields(
              given.get("version"),
              Long.parseLong(given.get("build")),
              Long.parseLong(given.get("size")),
              given.get("sha256"),
              Integer.parseInt(given.get("java")));
    } catch (IllegalArgumentException e) {
      // NumberFormatException is a subclass of IllegalArgumentException, so one catch covers bad
      // numbers and any other rejection, with only the former getting a prefix.
      err.println(
          e instanceof NumberFormatException
              ? "Not a number: " + e.getMessage()
              : e.getMessage());
      return 2;
    }
    try {
      out.println(VendorSignature.sign(fields, Path.of(args[1])));
      return 0;
    } catch (IOException | IllegalArgumentException e) {
      err.println("Could not sign the update: " + e.getMessage());
      return 1;
    }
  }
}

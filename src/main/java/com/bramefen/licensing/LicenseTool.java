/*
 * Offline command-line tooling for creating the vendor's Ed25519 signing key and issuing signed
 * licenses. keygen writes the private key to a new file and prints the matching public key. issue
 * checks key=value arguments, derives the expiry and issue dates, reads the private key and prints
 * the string LicenseCodec.sign returns. Each command returns 0 on success, 2 for bad usage or
 * input, and 1 for file or key failures; the public overloads bind the standard streams and
 * today's date.
 */
package com.bramefen.licensing;

import com.bramefen.licensing.internal.InvalidLicenseException;
import com.bramefen.licensing.internal.LicenseCodec;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The vendor's offline license tooling. It needs no database and no network -
 * the keys it holds are the vendor's.
 */
public final class LicenseTool {

    public static final String KEYGEN = "license-keygen";
    public static final String ISSUE = "license-issue";

    private static final java.util.regex.Pattern INSTALLATION =
            java.util.regex.Pattern.compile("[A-HJ-NP-Z2-9]{4}(-[A-HJ-NP-Z2-9]{4}){3}");

    private LicenseTool() {
    }

    /** {@code license-keygen <private-key-file>}. */
    public static int keygen(String[] args) {
        return keygen(args, System.out, System.err);
    }

    /** {@code license-issue <private-key-file> licenseId=... months=... ...}. */
    public static int issue(String[] args) {
        return issue(args, LocalDate.now(), System.out, System.err);
    }

    static int keygen(String[] args, PrintStream out, PrintStream err) {
        if (args.length != 2) {
            err.println("Usage: license-keygen <private-key-file>");
            return 2;
        }
        Path privateKeyFile = Path.of(args[1]);
        // An existing file is not overwritten, so rerunning the command cannot replace an earlier
        // private key.
        if (Files.exists(privateKeyFile)) {
            err.println("Refusing to overwrite existing file " + privateKeyFile);
            return 2;
        }
        KeyPair keyPair = LicenseCodec.generateKeyPair();
        try {
            // Where POSIX permissions are supported, the file is first created empty with owner
            // read-write only, and writeString then fills it; elsewhere writeString creates it
            // with default permissions.
            if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
                Files.createFile(privateKeyFile,
                        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            }
            Files.writeString(privateKeyFile, LicenseCodec.encodeKey(keyPair.getPrivate()) + "\n",
                    StandardCharsets.US_ASCII);
        } catch (IOException e) {
            err.println("Could not write " + privateKeyFile + ": " + e.getMessage());
            return 1;
        }
        out.println("Private key written to " + privateKeyFile
                + " - keep it secret and backed up.");
        out.println("Public key, for backend/src/main/resources/" + InstalledLicensing.VENDOR_KEY_RESOURCE + ":");
        out.println(LicenseCodec.encodeKey(keyPair.getPublic()));
        return 0;
    }

    static int issue(String[] args, LocalDate today, PrintStream out, PrintStream err) {
        if (args.length < 3) {
            err.println("Usage: license-issue <private-key-file> "
                    + "licenseId=... licensee=... installation=XXXX-XXXX-XXXX-XXXX months=N | days=N | expiresAt=YYYY-MM-DD [edition=...] [maxUsers=...]");
            return 2;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        // Every argument from the third on must hold '=' after at least one character; key and
        // value are stripped, and a repeated key keeps its last value.
        for (int i = 2; i < args.length; i++) {
            int equals = args[i].indexOf('=');
            if (equals <= 0) {
                err.println("Expected key=value but got: " + args[i]);
                return 2;
            }
            fields.put(args[i].substring(0, equals).strip(), args[i].substring(equals + 1).strip());
        }
        for (String required : new String[]{"licenseId", "licensee", "installation"}) {
            if (fields.getOrDefault(required, "").isBlank()) {
                err.println("Missing required field " + required);
                return 2;
            }
        }
                // The code may be typed in any case; it is signed upper-case.
                String installation = fields.get("installation").toUpperCase(java.util.Locale.ROOT);
                // Checked after upper-casing, so k7qm-2xhd-9pwn-c4tr passes, but K7QM2XHD9PWNC4TR
                // fails for lack of hyphens.
                if (!INSTALLATION.matcher(installation).matches()) {
                        err.println("installation must be the code the pharmacy's settings page shows,"
                                        + " e.g. K7QM-2XHD-9PWN-C4TR");
                        return 2;
                }
                fields.put("installation", installation);
        try {
            // months and days are removed so they are not signed; only the derived or given
            // expiresAt goes into the payload.
            String months = fields.remove("months");
            String days = fields.remove("days");
            // Exactly one expiry form is allowed: months=12 together with expiresAt counts as two
            // and is rejected, and so is giving none.
            if ((months != null ? 1 : 0) + (days != null ? 1 : 0) + (fields.containsKey("expiresAt") ? 1 : 0) != 1) {
                err.println("Give one of months=N, days=N or expiresAt=YYYY-MM-DD");
                return 2;
            }
            if (months != null || days != null) {
                int count = Integer.parseInt(months != null ? months : days);
                if (count <= 0) {
                    err.println("months and days must be positive");
                    return 2;
                }
                // plusMonths clamps to the last valid day, so months=1 issued on a 31st expires on
                // the last day of a shorter next month.
                LocalDate expiresAt = months != null ? today.plusMonths(count) : today.plusDays(count);
                fields.put("expiresAt", expiresAt.toString());
            }
            // Parsing also validates an expiresAt given directly in ISO YYYY-MM-DD form; an expiry
            // equal to today passes, since only earlier days are rejected.
            LocalDate expiresAt = LocalDate.parse(fields.get("expiresAt"));
            if (expiresAt.isBefore(today)) {
                err.println("expiresAt lies in the past");
                return 2;
            }
            if (fields.containsKey("maxUsers") && Integer.parseInt(fields.get("maxUsers")) <= 0) {
                err.println("maxUsers must be positive");
                return 2;
            }
        } catch (java.time.format.DateTimeParseException | NumberFormatException e) {
            err.println("Invalid value: " + e.getMessage());
            return 2;
        }
        // An issuedAt given as an argument is kept as typed; otherwise today is recorded.
        fields.putIfAbsent("issuedAt", today.toString());

        // The key file is read only after every field check has passed; an unreadable file, a bad
        // key, or a field name or value that LicenseCodec rejects all end with code 1.
        try {
            PrivateKey privateKey = LicenseCodec.privateKey(
                    Files.readString(Path.of(args[1]), StandardCharsets.US_ASCII));
            out.println(LicenseCodec.sign(fields, privateKey));
            return 0;
        } catch (IOException | com.bramefen.licensing.internal.InvalidLicenseException
                               | IllegalArgumentException e) {
            err.println("Could not issue the license: " + e.getMessage());
            return 1;
        }
    }
}

/*
 * Runs the command-line keygen and issue steps in-process against a temporary folder, then checks
 * that the issued text verifies through the codec with the public key keygen printed. The issue
 * date is fixed, so the expiry can be predicted.
 */
package com.bramefen.licensing;

import static org.assertj.core.api.Assertions.assertThat;

import com.bramefen.licensing.internal.LicenseCodec;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseToolTest {

    @TempDir
    Path folder;

    @Test
    void aLicenseIssuedWithANewKeyVerifiesWithItsPublicKey() throws Exception {
        Path key = folder.resolve("vendor.key");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        assertThat(LicenseTool.keygen(new String[]{"license-keygen", key.toString()},
                new PrintStream(out, true), new PrintStream(err, true))).isZero();
        // The public key is taken as the last line keygen printed.
        String publicKey = out.toString().strip().lines().reduce((first, last) -> last).orElseThrow();
        // A second keygen on the same path is expected to exit with 2; the license below still
        // verifies with the first public key, so the key file was kept.
        assertThat(LicenseTool.keygen(new String[]{"license-keygen", key.toString()},
                new PrintStream(out, true), new PrintStream(err, true))).isEqualTo(2);

        // Cleared so that out holds only the license text printed by issue.
        out.reset();
        assertThat(LicenseTool.issue(new String[]{"license-issue", key.toString(), "licenseId=L-1",
                "licensee=Test Pharmacy", "installation=k7qm-2xhd-9pwn-c4tr", "months=12"},
                LocalDate.of(2026, 1, 15), new PrintStream(out, true), new PrintStream(err, true))).isZero();

        Map<String, String> fields = LicenseCodec.verify(out.toString().strip(), LicenseCodec.publicKey(publicKey));
        // The installation id comes back upper-cased, and 12 months from 2026-01-15 gives an
        // expiry of 2027-01-15.
        assertThat(fields).containsEntry("installation", "K7QM-2XHD-9PWN-C4TR")
                .containsEntry("licensee", "Test Pharmacy").containsEntry("expiresAt", "2027-01-15");
    }
}

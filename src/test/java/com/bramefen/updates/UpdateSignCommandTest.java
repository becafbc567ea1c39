/*
 * Checks that the update-sign command signs a manifest with a vendor private key read from a file,
 * and that its printed output verifies and parses with the matching public key; a call with too
 * few fields must fail with code 2.
 */
package com.bramefen.updates;

import static org.assertj.core.api.Assertions.assertThat;

import com.bramefen.licensing.internal.LicenseCodec;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateSignCommandTest {

    @TempDir
    Path folder;

    @Test
    void printsAManifestThatReadsBackWithTheVendorKey() throws Exception {
        KeyPair keys = LicenseCodec.generateKeyPair();
        // The command takes a key file path, so the private key is written to a temporary file in
        // its encoded text form.
        Path key = Files.writeString(folder.resolve("vendor.key"), LicenseCodec.encodeKey(keys.getPrivate()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();

        // Fields follow the command name and key path as name=value pairs; the hash is 64 hex
        // characters, the length of a SHA-256 digest.
        int code = UpdateSignCommand.run(new String[]{"update-sign", key.toString(), "version=1.2.0",
                "build=202601151200", "size=1048576", "sha256=" + "ab".repeat(32), "java=21"},
                new PrintStream(out, true), new PrintStream(err, true));

        assertThat(code).isZero();
        // Strip drops the printed newline; if the signature does not verify, read yields empty and
        // orElseThrow fails the test.
        ProgramManifest manifest = ProgramManifest.read(out.toString().strip(),
                LicenseCodec.encodeKey(keys.getPublic())).orElseThrow();
        assertThat(manifest.version()).isEqualTo("1.2.0");
        assertThat(manifest.build()).isEqualTo(202601151200L);
        // Only a version is given here, and the run must return 2; the streams are reused but not
        // checked.
        assertThat(UpdateSignCommand.run(new String[]{"update-sign", key.toString(), "version=1.2.0"},
                new PrintStream(out, true), new PrintStream(err, true))).isEqualTo(2);
    }
}

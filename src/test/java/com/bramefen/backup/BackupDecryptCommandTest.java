/*
 * Encrypts a short text into a temp file with BackupEncryptor. It then runs the decrypt-backup
 * command with the passphrase passed in an env map and checks each exit code: 0 on success, 2 for
 * an existing output file, 1 for a wrong passphrase and 2 for a missing argument.
 */
package com.bramefen.backup;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupDecryptCommandTest {

    @TempDir
    Path folder;

    @Test
    void decryptsWithThePassphraseFromTheEnvironmentAndNeverOverwrites() throws Exception {
        Path backup = folder.resolve("pharmacy-20260101-120000.backup.enc");
        try (OutputStream out = Files.newOutputStream(backup)) {
            new BackupEncryptor().encrypt(new ByteArrayInputStream("PGDMP dump".getBytes()), out,
                    "a-long-test-passphrase".toCharArray());
        }
        Map<String, String> env = Map.of("PHARMACY_BACKUP_PASSPHRASE", "a-long-test-passphrase");
        Path dump = folder.resolve("out.dump");
        ByteArrayOutputStream err = new ByteArrayOutputStream();

        assertThat(run(env, err, "decrypt-backup", backup.toString(), dump.toString())).isZero();
        assertThat(Files.readString(dump)).isEqualTo("PGDMP dump");

        // The output path now holds other content; a second run must exit 2 and leave that content
        // untouched.
        Files.writeString(dump, "kept");
        assertThat(run(env, err, "decrypt-backup", backup.toString(), dump.toString())).isEqualTo(2);
        assertThat(Files.readString(dump)).isEqualTo("kept");
        // err is shared by every run, so these contains checks see all error text written so far.
        assertThat(err.toString()).contains("Refusing to overwrite");

        // A fresh output path, so the exit code 1 here comes from the passphrase alone and not
        // from the overwrite refusal.
        Path other = folder.resolve("other.dump");
        assertThat(run(Map.of("PHARMACY_BACKUP_PASSPHRASE", "not-the-passphrase"), err,
                "decrypt-backup", backup.toString(), other.toString())).isEqualTo(1);
        assertThat(err.toString()).contains("Wrong passphrase");
        // With no output path the command exits 2, the same code as the overwrite refusal.
        assertThat(run(env, err, "decrypt-backup", backup.toString())).isEqualTo(2);
    }

    /**
     * Standard output is discarded. The error stream autoflushes, so its text is already in err
     * when the assertions read it.
     */
    private static int run(Map<String, String> env, ByteArrayOutputStream err, String... args) {
        return BackupDecryptCommand.run(args, env, null, new PrintStream(new ByteArrayOutputStream()),
                new PrintStream(err, true));
    }
}

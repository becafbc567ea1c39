/*
 * Encrypts data into a temp folder and decrypts it back. It checks that each failure raises
 * InvalidBackupException with its own message, kept apart for a wrong passphrase, a truncated file
 * and a file that is not a backup. In the cases checked, no output file is left behind.
 */
package com.bramefen.backup;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupEncryptorTest {

    private final BackupEncryptor encryptor = new BackupEncryptor();

    @TempDir
    Path folder;

    @Test
    void aDumpOfSeveralPartsComesBackOnlyWithItsPassphrase() throws Exception {
        byte[] dump = new byte[200_000];
        // Seed 7 makes the 200,000 bytes the same on every run, so a failure can be reproduced.
        new Random(7).nextBytes(dump);
        Path backup = folder.resolve("pharmacy-20260101-120000.backup.enc");
        try (OutputStream out = Files.newOutputStream(backup)) {
            encryptor.encrypt(new ByteArrayInputStream(dump), out, "the-right-passphrase".toCharArray());
        }

        encryptor.decrypt(backup, folder.resolve("out.dump"), "the-right-passphrase".toCharArray());
        assertThat(Files.readAllBytes(folder.resolve("out.dump"))).isEqualTo(dump);

        // The wrong passphrase must fail before any output is written; the next assertion checks
        // that wrong.dump was never created.
        assertThatThrownBy(() -> encryptor.decrypt(backup, folder.resolve("wrong.dump"),
                "another-passphrase".toCharArray()))
                .isInstanceOf(InvalidBackupException.class).hasMessageStartingWith("Wrong passphrase");
        assertThat(folder.resolve("wrong.dump")).doesNotExist();
    }

    @Test
    void aFileCutShortOrNoBackupAtAllIsNotTakenForAWrongPassphrase() throws Exception {
        Path backup = folder.resolve("cut.backup.enc");
        try (OutputStream out = Files.newOutputStream(backup)) {
            encryptor.encrypt(new ByteArrayInputStream(new byte[100_000]), out, "the-right-passphrase".toCharArray());
        }
        byte[] whole = Files.readAllBytes(backup);
        // Drops the last 100 bytes, so the file starts like a backup but ends early. Even with the
        // right passphrase, the message is expected to say cut short rather than wrong passphrase.
        Files.write(backup, Arrays.copyOf(whole, whole.length - 100));
        // Plain text under a backup-like name, expected to be rejected as no backup at all.
        Path other = Files.writeString(folder.resolve("notes.backup.enc"), "not a backup");

        assertThatThrownBy(() -> encryptor.decrypt(backup, folder.resolve("a.dump"), "the-right-passphrase".toCharArray()))
                .isInstanceOf(InvalidBackupException.class).hasMessageContaining("cut short");
        assertThatThrownBy(() -> encryptor.decrypt(other, folder.resolve("b.dump"), "the-right-passphrase".toCharArray()))
                .isInstanceOf(InvalidBackupException.class).hasMessageContaining("is not a Pharmacy POS backup");
        assertThat(folder.resolve("a.dump")).doesNotExist();
    }
}

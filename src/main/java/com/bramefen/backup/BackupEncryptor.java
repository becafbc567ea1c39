package com.bramefen.backup;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a database dump with a passphrase, and opens it again.
 *
 * <p>The key is derived from the passphrase with PBKDF2 (HMAC-SHA256) and a random salt. The dump
 * is cut into parts of 64 KiB, each sealed with AES-GCM on its own, so that a dump of any size is
 * streamed and never held in memory. Each part's nonce carries its number, and its associated
 * data the file's header, its number and whether it is the last one: a file cut short, or with
 * parts moved, does not open.
 *
 * <p>The file: the magic {@code PHARMBAK}, a format byte (1, passphrase mode), the PBKDF2
 * iterations (4 bytes), the salt (16 bytes) and a nonce prefix (8 bytes); then the parts, each a
 * last-part flag (1 byte), the length of the sealed part (4 bytes) and the sealed part.
 */
public class BackupEncryptor {

    private static final byte[] MAGIC = "PHARMBAK".getBytes(StandardCharsets.US_ASCII);
    private static final byte FORMAT_PASSPHRASE = 1;
    private static final int ITERATIONS = 600_000;
    private static final int MAX_ITERATIONS = 10_000_000;
    private static final int SALT_BYTES = 16;
    private static final int PREFIX_BYTES = 8;
    private static final int PART_BYTES = 64 * 1024;
    private static final int TAG_BITS = 128;
    private static final int SEALED_MAX = PART_BYTES + TAG_BITS / 8;

    private final SecureRandom random = new SecureRandom();

    /**
     * Reads the dump to its end and writes it encrypted. The output stream is left open.
     */
    public void encrypt(InputStream plain, OutputStream out, char[] passphrase) throws IOException {
        byte[] salt = new byte[SALT_BYTES];
        byte[] prefix = new byte[PREFIX_BYTES];
        random.nextBytes(salt);
        random.nextBytes(prefix);
        byte[] header = header(ITERATIONS, salt, prefix);
        SecretKey key = key(passphrase, salt, ITERATIONS);

        DataOutputStream data = new DataOutputStream(out);
        data.write(header);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            int part = 0;
            byte[] current = plain.readNBytes(PART_BYTES);
            while (true) {
                // A full part may be the last: only reading on tells.
                byte[] next = current.length < PART_BYTES ? new byte[0] : plain.readNBytes(PART_BYTES);
                boolean last = next.length == 0;
                cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce(prefix, part)));
                cipher.updateAAD(associated(header, part, last));
                byte[] sealed = cipher.doFinal(current);
                data.writeByte(last ? 1 : 0);
                data.writeInt(sealed.length);
                data.write(sealed);
                if (last) {
                    break;
                }
                current = next;
                part++;
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not encrypt the backup: " + e.getMessage(), e);
        }
        data.flush();
    }

    /**
     * Decrypts a backup into a new file, which must not exist yet. Nothing is left behind when
     * the backup does not open.
     *
     * @throws InvalidBackupException when the passphrase is wrong (the message starts with
     *                                {@code "Wrong passphrase"}), or the file is no backup or is damaged
     */
    public void decrypt(Path backup, Path dumpOut, char[] passphrase) throws IOException, InvalidBackupException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(backup)))) {
            byte[] magic = new byte[MAGIC.length];
            byte format;
            int iterations;
            byte[] salt = new byte[SALT_BYTES];
            byte[] prefix = new byte[PREFIX_BYTES];
            try {
                in.readFully(magic);
                if (!Arrays.equals(magic, MAGIC)) {
                    throw notABackup(backup);
                }
                format = in.readByte();
                iterations = in.readInt();
                in.readFully(salt);
                in.readFully(prefix);
            } catch (EOFException e) {
                throw notABackup(backup);
            }
            if (format != FORMAT_PASSPHRASE) {
                throw new InvalidBackupException(backup.getFileName()
                        + " is a backup this Pharmacy POS cannot read (format " + format + ")");
            }
            if (iterations <= 0 || iterations > MAX_ITERATIONS) {
                throw new InvalidBackupException(backup.getFileName() + " is damaged: its header does not hold");
            }
            byte[] header = header(iterations, salt, prefix);
            SecretKey key = key(passphrase, salt, iterations);

            boolean written = false;
            try (OutputStream out = Files.newOutputStream(dumpOut, StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE)) {
                written = true;
                openParts(in, out, key, header, prefix, backup);
            } catch (IOException | InvalidBackupException | RuntimeException e) {
                if (written) {
                    Files.deleteIfExists(dumpOut);
                }
                throw e;
            }
        }
    }

    private static void openParts(DataInputStream in, OutputStream out, SecretKey key, byte[] header,
                                  byte[] prefix, Path backup) throws IOException, InvalidBackupException {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not decrypt the backup: " + e.getMessage(), e);
        }
        for (int part = 0; ; part++) {
            boolean last;
            byte[] sealed;
            try {
                int flag = in.readUnsignedByte();
                int length = in.readInt();
                if (flag > 1 || length < TAG_BITS / 8 || length > SEALED_MAX) {
                    throw damaged(backup, part);
                }
                last = flag == 1;
                sealed = new byte[length];
                in.readFully(sealed);
            } catch (EOFException e) {
                throw new InvalidBackupException(backup.getFileName() + " is damaged: the file is cut short");
            }
            try {
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce(prefix, part)));
                cipher.updateAAD(associated(header, part, last));
                out.write(cipher.doFinal(sealed));
            } catch (AEADBadTagException e) {
                // The first part not opening is what a wrong passphrase looks like.
                if (part == 0) {
                    throw new InvalidBackupException("Wrong passphrase: it does not open " + backup.getFileName()
                            + " (or the file is damaged)", e);
                }
                throw damaged(backup, part);
            } catch (GeneralSecurityException e) {
                throw new IOException("Could not decrypt the backup: " + e.getMessage(), e);
            }
            if (last) {
                if (in.read() != -1) {
                    throw new InvalidBackupException(backup.getFileName() + " is damaged: there is more after its end");
                }
                return;
            }
        }
    }

    private static InvalidBackupException notABackup(Path backup) {
        return new InvalidBackupException(backup.getFileName() + " is not a Pharmacy POS backup");
    }

    private static InvalidBackupException damaged(Path backup, int part) {
        return new InvalidBackupException(backup.getFileName() + " is damaged from byte "
                + (long) part * PART_BYTES + " of the dump on");
    }

    private static byte[] header(int iterations, byte[] salt, byte[] prefix) {
        ByteBuffer header = ByteBuffer.allocate(MAGIC.length + 1 + 4 + SALT_BYTES + PREFIX_BYTES);
        header.put(MAGIC).put(FORMAT_PASSPHRASE).putInt(iterations).put(salt).put(prefix);
        return header.array();
    }

    private static byte[] nonce(byte[] prefix, int part) {
        return ByteBuffer.allocate(PREFIX_BYTES + 4).put(prefix).putInt(part).array();
    }

    private static byte[] associated(byte[] header, int part, boolean last) {
        ByteArrayOutputStream data = new ByteArrayOutputStream(header.length + 5);
        data.writeBytes(header);
        data.writeBytes(ByteBuffer.allocate(4).putInt(part).array());
        data.write(last ? 1 : 0);
        return data.toByteArray();
    }

    private static SecretKey key(char[] passphrase, byte[] salt, int iterations) throws IOException {
        PBEKeySpec spec = new PBEKeySpec(passphrase, salt, iterations, 256);
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            try {
                return new SecretKeySpec(key, "AES");
            } finally {
                Arrays.fill(key, (byte) 0);
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not derive the backup key: " + e.getMessage(), e);
        } finally {
            spec.clearPassword();
        }
    }
}

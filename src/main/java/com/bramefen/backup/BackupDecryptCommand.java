/*
 * run(String[]) reads the real environment, console and streams, then passes them to the overload
 * that takes them as parameters. That overload checks the arguments and refuses an existing output
 * file. It then gets the passphrase and hands the work to BackupEncryptor.decrypt, turning each
 * failure into a message and an exit code. The passphrase array is wiped once decryption ends,
 * whatever the outcome.
 */
package com.bramefen.backup;

import java.io.Console;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

/**
 * The {@code decrypt-backup} command: turns an encrypted backup back into the
 * {@code pg_dump} custom-format file it was made from, without a database or a running program.
 *
 * <pre>
 *   decrypt-backup &lt;backup.enc&gt; &lt;out.dump&gt;
 * </pre>
 */
public final class BackupDecryptCommand {

    public static final String NAME = "decrypt-backup";

    private static final String USAGE = """
            Usage: java -jar pharmacy-pos.jar decrypt-backup <backup.enc> <out.dump>
            Decrypts a backup (pharmacy-....backup.enc) into a pg_dump file for pg_restore.
            The passphrase is PHARMACY_BACKUP_PASSPHRASE, or asked for. An existing file is never overwritten.""";

    private BackupDecryptCommand() {
    }

    public static int run(String[] args) {
        return run(args, System.getenv(), System.console(), System.out, System.err);
    }

    /** Exit codes as the other tools: 0 done, 1 the backup could not be decrypted, 2 a wrong command line. */
    static int run(String[] args, Map<String, String> env, Console console, PrintStream out, PrintStream err) {
        // args[0], the command word, is not checked here. The backup path is args[1] and the
        // output path is args[2].
        if (args.length != 3 || args[1].isBlank() || args[2].isBlank()) {
            err.println(USAGE);
            return 2;
        }
        Path backup = Path.of(args[1]);
        Path dump = Path.of(args[2]);
        // This is checked before any passphrase is asked for, so nobody types one in vain.
        if (Files.exists(dump)) {
            err.println("Refusing to overwrite existing file " + dump);
            return 2;
        }
        if (!Files.isRegularFile(backup)) {
            err.println("No such backup: " + backup);
            return 1;
        }
        // Only asked for once both paths have passed their checks.
        char[] passphrase = passphrase(env, console);
        if (passphrase == null) {
            err.println("No passphrase: set PHARMACY_BACKUP_PASSPHRASE, or run this in a terminal to type it");
            return 1;
        }
        try {
            new BackupEncryptor().decrypt(backup, dump, passphrase);
        } catch (FileAlreadyExistsException e) {
            err.println("Refusing to overwrite existing file " + dump);
            return 2;
        } catch (NoSuchFileException e) {
            err.println("No such file or folder: " + e.getMessage());
            return 1;
        } catch (IOException | InvalidBackupException e) {
            err.println("Could not decrypt the backup: " + e.getMessage());
            return 1;
        } finally {
            // The array is the command's own copy, from toCharArray or the console, so clearing it
            // leaves the environment untouched.
            Arrays.fill(passphrase, '\0');
        }
        out.println("Decrypted " + backup + " to " + dump + " (a pg_dump custom-format file for pg_restore)");
        return 0;
    }

    /** PHARMACY_BACKUP_PASSPHRASE, else typed in the terminal; null when there is neither. */
    private static char[] passphrase(Map<String, String> env, Console console) {
        String fromEnv = env.get("PHARMACY_BACKUP_PASSPHRASE");
        // A blank variable counts as unset, and the console is tried instead.
        if (fromEnv != null && !fromEnv.isBlank()) {
            return fromEnv.toCharArray();
        }
        if (console == null) {
            return null;
        }
        char[] typed = console.readPassword("Backup passphrase: ");
        // readPassword gives null at end of input. An empty answer is also treated as having no
        // passphrase.
        return typed == null || typed.length == 0 ? null : typed;
    }
}

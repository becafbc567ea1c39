package com.bramefen.backup;

/**
 * A backup that cannot be opened. The message starts with {@code "Wrong passphrase"} when the
 * passphrase does not open the file; any other message means the file is no backup, or is damaged.
 */
public class InvalidBackupException extends Exception {

    public InvalidBackupException(String message) {
        super(message);
    }

    public InvalidBackupException(String message, Throwable cause) {
        super(message, cause);
    }
}

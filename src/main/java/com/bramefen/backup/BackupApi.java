package com.bramefen.backup;

/**
 * The backup module as other modules see it.
 */
public interface BackupApi {

    /**
     * Makes an encrypted backup of the database now.
     *
     * @return the file name of the new backup
     */
    String backUpNow();
}

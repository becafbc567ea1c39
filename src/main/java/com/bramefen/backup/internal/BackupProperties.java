package com.bramefen.backup.internal;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configuration for encrypted backups, bound from {@code pharmacy.backup.*}. The program never
 * makes up a passphrase for itself: without a configured one no backup is made.
 *
 * @param enabled        {@code false} turns scheduled backups off; manual backups
 *                       ({@code POST /api/backups}) still work once a passphrase is configured
 * @param directory      where backup files are written
 * @param pgDumpPath     the {@code pg_dump} executable
 * @param passphrase     encrypts backups
 * @param passphraseFile file holding the passphrase, read when {@code passphrase} is empty
 * @param keep           how many backup files to keep (0 keeps all)
 */
@ConfigurationProperties(prefix = "pharmacy.backup")
public record BackupProperties(
        boolean enabled,
        String directory,
        String pgDumpPath,
        String passphrase,
        String passphraseFile,
        Integer keep) {

    public BackupProperties {
        if (directory == null || directory.isBlank()) {
            directory = "./backups";
        }
        if (pgDumpPath == null || pgDumpPath.isBlank()) {
            pgDumpPath = "pg_dump";
        }
        if (keep == null || keep < 0) {
            keep = 14;
        }
    }
}

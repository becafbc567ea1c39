/*
 * Exposes owner-only HTTP endpoints under /api/backups, each handing the request straight to one
 * of two collaborators. BackupService makes and lists backups and reveals the passphrase, while
 * BackupScheduler reports status. The controller keeps no state beyond those two references and
 * adds no checks of its own. The class-level PreAuthorize requires the OWNER role on every
 * endpoint, and the passphrase endpoint passes the caller's address on to the service.
 */
package com.bramefen.backup.internal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Manages the encrypted database backups. Owner-only.
 *
 * <p>A backup is a {@code pg_dump} custom-format dump encrypted in passphrase mode; without the
 * passphrase the file cannot be read.
 *
 * <p>The passphrase is {@code PHARMACY_BACKUP_PASSPHRASE}, or, on the shop computer, a file in the
 * {@code secrets/} folder.
 */
@Tag(name = "Backups", description = "Encrypted backups of the database.")
@RestController
@RequestMapping("/api/backups")
@PreAuthorize("hasRole('OWNER')")
public class BackupController {

    /**
     * Handles creating, listing and revealing the passphrase; this controller only forwards calls
     * to it.
     */
    private final BackupService backups;
    private final BackupScheduler scheduler;

    public BackupController(BackupService backups, BackupScheduler scheduler) {
        this.backups = backups;
        this.scheduler = scheduler;
    }

    @Operation(operationId = "createBackup", summary = "Make an encrypted backup now")
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public BackupService.BackupFile create() {
        // Runs within the request, so the 201 status is sent only after create returns; if it
        // throws, no created response is produced.
        return backups.create();
    }

    @Operation(operationId = "listBackups", summary = "The backup files in the backup folder")
    @GetMapping
    public List<BackupService.BackupFile> list() {
        // Serialized as a JSON array in whatever order the service returns the files.
        return backups.list();
    }

    @Operation(operationId = "backupStatus",
            summary = "When the last backup was made, and whether one is overdue",
            description = "Overdue: automatic backups are on, the program had its chance to make"
                    + " one since it started, and none is newer than a day. Clock behind: a backup"
                    + " is named after now, so the computer's clock was put back; no backup is deleted"
                    + " until it is right. Passphrase missing: automatic backups are on but there is"
                    + " no passphrase (on the shop computer its file in secrets/ was deleted or moved),"
                    + " so no backup is made until it is back.")
    @GetMapping("/status")
    public BackupScheduler.BackupStatus status() {
        // Status comes from the scheduler rather than the service, because overdue depends on
        // whether automatic backups are on and whether a run had its chance since startup.
        return scheduler.status();
    }

    @Operation(operationId = "showBackupPassphrase",
            summary = "The passphrase backups are encrypted with, to write down; only on the shop computer itself",
            description = "Only at localhost on the shop computer (403 BACKUP_PASSPHRASE_THIS_COMPUTER"
                    + " elsewhere), so it never crosses the shop's network; recorded in the audit log."
                    + " 422 BACKUP_NOT_CONFIGURED when there is none. Never for a shop served online"
                    + " (403 BACKUP_PASSPHRASE_HOSTED): whoever runs the server keeps it.")
    @GetMapping("/passphrase")
    public BackupService.BackupPassphrase passphrase(HttpServletRequest request) {
        return backups.showPassphrase(request.getRemoteAddr());
    }
}

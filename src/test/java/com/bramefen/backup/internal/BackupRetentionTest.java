package com.bramefen.backup.internal;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

class BackupRetentionTest {

    /**
     * Three finished backups, one .part file and an unrelated file. Only .backup.enc names are
     * deleted here.
     */
    private static final List<String> NAMES = List.of("pharmacy-20260101-120000.backup.enc",
            "pharmacy-20260102-120000.backup.enc", "pharmacy-20260103-120000.backup.enc",
            "pharmacy-20260103-130000.backup.enc.part", "notes.txt");

    @Test
    void keepsTheNewestCountingTheOneJustMadeUnlessTheClockIsBehind() {
        // Keeping 2, with 0103-12:00 just made and the clock at 0103-13:00: the two newest stay
        // and 0101 goes.
        assertThat(BackupRetention.toDelete(NAMES, 2, "pharmacy-20260103-120000.backup.enc",
                LocalDateTime.of(2026, 1, 3, 13, 0)))
                .containsExactlyInAnyOrder("pharmacy-20260101-120000.backup.enc");
        // At 0102-13:00 the clock is behind the newest name, so nothing is deleted.
        assertThat(BackupRetention.toDelete(NAMES, 2, "pharmacy-20260103-120000.backup.enc",
                LocalDateTime.of(2026, 1, 2, 13, 0))).isEmpty();
    }
}

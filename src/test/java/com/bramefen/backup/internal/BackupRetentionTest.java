package com.bramefen.backup.internal;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

class BackupRetentionTest {

    @Test
    void backupsOfTheSameSecondCountAsNewerByTheirNumber() {
        List<String> names = List.of("pharmacy-20260101-120000.backup.enc", "pharmacy-20260101-120000-10.backup.enc",
                "pharmacy-20260101-115959.backup.enc", "pharmacy-20260101-120000-2.backup.enc");

        assertThat(names.stream().sorted(BackupRetention.NEWEST_FIRST)).containsExactly(
                "pharmacy-20260101-120000-10.backup.enc", "pharmacy-20260101-120000-2.backup.enc",
                "pharmacy-20260101-120000.backup.enc", "pharmacy-20260101-115959.backup.enc");
        assertThat(BackupRetention.toDelete(names, 2, "pharmacy-20260101-120000-10.backup.enc",
                LocalDateTime.of(2026, 1, 1, 13, 0)))
                .containsExactlyInAnyOrder("pharmacy-20260101-120000.backup.enc", "pharmacy-20260101-115959.backup.enc");
    }
}

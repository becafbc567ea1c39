package com.bramefen.backup.internal;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * The decisions made around backup files, free of every side effect: what counts as a backup file,
 * which ones keeping the newest {@code keep} removes, and whether the computer's clock is behind —
 * a backup is named after the moment it is made, so none can be newer than now.
 */
public final class BackupRetention {

    /** Files this service owns — every one starts with this prefix. */
    public static final String PREFIX = "pharmacy-";

    /** A finished, encrypted backup. */
    public static final String SUFFIX = ".backup.enc";

    /** What the dump is while it is written — the file appears whole, or not at all. */
    public static final String PARTIAL = ".part";

    /**
     * Fixed width and zero-padded, so names sort in time order as plain text. With the 9-character
     * prefix, the time ends at character 24, which is where TIME_END and NEWEST_FIRST cut.
     */
    static final DateTimeFormatter NAME_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /** Where the time in a backup's name ends: after the prefix and yyyyMMdd-HHmmss. */
    private static final int TIME_END = PREFIX.length() + 8 + 1 + 6;

    /** Newest first: by the time in the name, then by the number of a backup made in the same second. */
    public static final Comparator<String> NEWEST_FIRST = Comparator
            .comparing((String name) -> name.substring(0, Math.min(name.length(), TIME_END)))
            .thenComparingInt(String::length).thenComparing(Comparator.naturalOrder()).reversed();

    private BackupRetention() {
    }

    /** Whether the name belongs to a finished backup this service may delete or list (skips {@code .part}). */
    public static boolean isBackupFile(String fileName) {
        return fileName.startsWith(PREFIX) && fileName.endsWith(SUFFIX);
    }

    /**
     * Whether the name belongs to a partial file by this service: a {@code .part} left by a backup
     * that died mid-write, or a leftover {@code .dump.tmp} file or its log. Nothing else is removed.
     */
    public static boolean isLeftover(String fileName) {
        return fileName.startsWith(PREFIX) && (fileName.endsWith(SUFFIX + PARTIAL)
                || fileName.endsWith(".dump.tmp") || fileName.endsWith(".dump.tmp.log"));
    }

    /**
     * The finished backups to delete so only the newest {@code keep} of them remain — counting
     * {@code justMade}, which is never deleted.
     *
     * @return nothing when {@code keep} is 0, or when the clock is behind
     */
    public static List<String> toDelete(List<String> fileNames, int keep, String justMade, LocalDateTime now) {
        // A backup named in the future would sort newest and take one of the kept places, pushing
        // out a genuinely recent backup. So while the clock is behind, nothing is deleted.
        if (keep <= 0 || clockBehind(fileNames, now)) {
            return List.of();
        }
        // justMade is set aside here and counted as one of keep below. Within one second
        // NEWEST_FIRST ranks the longer name newer, so -10 comes before -9 and -2 before the
        // unnumbered one.
        List<String> newestFirst = fileNames.stream()
                .filter(BackupRetention::isBackupFile)
                .filter(name -> !name.equals(justMade))
                .sorted(NEWEST_FIRST)
                .toList();
        // Skips keep - 1 names. With keep 3 and five older backups, two stay and three are
        // returned. With keep 1, every backup but justMade is returned.
        return newestFirst.subList(Math.min(newestFirst.size(), keep - 1), newestFirst.size());
    }

    /**
     * Whether any backup is named after {@code now}: anything past {@code now} means the clock
     * went back, and no backup is deleted until that is put right.
     */
    public static boolean clockBehind(List<String> fileNames, LocalDateTime now) {
        return fileNames.stream()
                .map(BackupRetention::namedAt)
                .flatMap(Optional::stream)
                .anyMatch(time -> time.isAfter(now));
    }

    private static Optional<LocalDateTime> namedAt(String fileName) {
        if (isBackupFile(fileName) && fileName.length() >= TIME_END) {
            try {
                // Only characters 9 to 24 are parsed, so a -2 number is ignored. A name that fails
                // to parse is left out and never blocks deletion.
                return Optional.of(LocalDateTime.parse(fileName.substring(
                        PREFIX.length(), TIME_END), NAME_TIME));
            } catch (DateTimeParseException parseException) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }
}

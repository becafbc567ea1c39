package com.bramefen.backup.internal;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.stereotype.Component;

/**
 * When the backups are made.
 *
 * <ul>
 *   <li>nightly, at the time of the configured cron expression;</li>
 *   <li>hourly: a nightly backup that is missing (the computer was off) is made up for — a
 *       couple of minutes after the program starts, and again at the next pass if the dump
 *       failed;</li>
 *   <li>on demand: {@code POST /api/backups}.</li>
 * </ul>
 * Every failure is logged, not rethrown — the scheduler must survive one failed dump.
 */
@Component
public class BackupScheduler implements SchedulingConfigurer {

    /** A backup this old means a scheduled one was missed. */
    static final Duration OVERDUE = Duration.ofDays(1);

    /** How far back a missed nightly backup is looked for. */
    private static final Duration LOOK_BACK = Duration.ofDays(8);

    private static final Logger log = LoggerFactory.getLogger(BackupScheduler.class);

    private final BackupProperties properties;
    private final BackupService backups;
    private final Clock clock;
    private final CronExpression nightly;

    /** Whether the first catch-up pass already ran — {@code overdue} says nothing before it. */
    private volatile boolean checked;

    public BackupScheduler(BackupProperties properties, BackupService backups, Clock clock,
            @Value("${pharmacy.backup.cron:0 30 23 * * *}") String cron) {
        this.properties = properties;
        this.backups = backups;
        this.clock = clock;
        this.nightly = CronExpression.parse(cron);
    }

    /**
     * The backup health.
     *
     * @param overdue           a scheduled backup was missed — it is {@code true} only on
     *                          installations where automatic backups are on, once the program had
     *                          its chance to make up for what was missed
     * @param clockBehind       a backup is named after a moment in the future: the computer's clock
     *                          moved back, and no backup is deleted until it is right
     * @param passphraseMissing automatic backups are on but there is no passphrase to encrypt them
     *                          with — on the shop computer its file in {@code secrets/} was deleted,
     *                          moved, or corrupted, and no backup happens until it is back
     * @param lastBackupAt      instant of the newest backup, {@code null} when there is none
     */
    public record BackupStatus(boolean enabled, Instant lastBackupAt, boolean overdue,
                               boolean clockBehind, boolean passphraseMissing) {
    }

    @Override
    public void configureTasks(ScheduledTaskRegistrar registrar) {
        // The next run is computed from the clock after every run.
        registrar.addTriggerTask(this::nightly, context -> nextNightly());
    }

    Instant nextNightly() {
        ZonedDateTime next = nightly.next(ZonedDateTime.now(clock));
        return next == null ? null : next.toInstant();
    }

    /** The nightly backup, when automatic backups are on. */
    public synchronized void nightly() {
        if (properties.enabled()) {
            make("Nightly");
        }
    }

    /**
     * The catch-up for a nightly backup missed while the computer was off. Runs shortly after
     * startup and then an hour after each pass has finished.
     */
    @Scheduled(initialDelayString = "${pharmacy.backup.catch-up-delay:PT2M}", fixedDelayString = "PT1H")
    public synchronized void catchUp() {
        if (!properties.enabled()) {
            return;
        }
        try {
            if (missed(nightly, ZonedDateTime.now(clock), backups.newest())) {
                make("Missed nightly");
            }
        } finally {
            checked = true;
        }
    }

    public BackupStatus status() {
        Instant newest = backups.newest();
        // Never warn before the first catch-up pass has looked and had its chance to make one.
        boolean overdue = properties.enabled() && checked
                && (newest == null || newest.isBefore(clock.instant().minus(OVERDUE)));
        return new BackupStatus(properties.enabled(), newest, overdue,
                backups.clockBehind(), backups.passphraseMissing());
    }

    /**
     * Whether there is no backup, or the newest one is older than the nightly backup most recently
     * come due at or before {@code now}.
     */
    static boolean missed(CronExpression nightly, ZonedDateTime now, Instant newest) {
        return newest == null || newest.isBefore(lastDue(nightly, now));
    }

    /**
     * Instant of the nightly backup most recently come due at or before {@code now}; when none came
     * due within the look-back period, the start of that period.
     */
    static Instant lastDue(CronExpression nightly, ZonedDateTime now) {
        ZonedDateTime last = now.minus(LOOK_BACK);
        for (ZonedDateTime next = nightly.next(last);
             next != null && !next.isAfter(now);
             next = nightly.next(next)) {
            last = next;
        }
        return last.toInstant();
    }

    private void make(String which) {
        try {
            backups.create();
        } catch (RuntimeException e) {
            log.error("{} backup failed: {}", which, e.getMessage(), e);
        }
    }
}

package com.bramefen.appointments.internal;

import com.bramefen.audit.AuditTrail;
import com.bramefen.common.BusinessException;
import com.bramefen.common.NotFoundException;
import com.bramefen.common.TextNormalizer;
import com.bramefen.settings.SettingsApi;
import com.bramefen.settings.ShopSettingsView;
import com.bramefen.team.TeamApi;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The reminder that goes out by email, from the shop's own account, when a booked appointment is
 * near.
 *
 * <p>The poll takes the due bookings with a lock that skips the taken, so concurrent pollers never
 * take the same booking; each try is counted on the row, so a booking no mail can reach is tried
 * at most {@link #MAX_TRIES} times.
 */
@Service
public class AppointmentReminders {

    /** The most bookings taken in one poll. */
    private static final int BATCH = 20;

    /** Tries at a booking, before it is given up. */
    static final int MAX_TRIES = 3;

    /** How long a failed try holds its booking, before the next poll may try it again. */
    static final Duration RETRY_AFTER = Duration.ofMinutes(10);

    private static final Logger log = LoggerFactory.getLogger(AppointmentReminders.class);

    private final ReminderSettingsRepository settings;
    private final AppointmentRepository appointments;
    private final ReminderMailer mailer;
    private final SettingsApi shop;
    private final TeamApi team;
    private final AuditTrail audit;
    private final JdbcClient jdbc;
    private final TransactionTemplate tx;
    private final Clock clock;
    private final boolean enabled;

    public AppointmentReminders(
            ReminderSettingsRepository settings,
            AppointmentRepository appointments,
            ReminderMailer mailer,
            SettingsApi shop,
            TeamApi team,
            AuditTrail audit,
            JdbcClient jdbc,
            PlatformTransactionManager transactions,
            Clock clock,
            @Value("${pharmacy.reminders.enabled:true}") boolean enabled) {
        this.settings = settings;
        this.appointments = appointments;
        this.mailer = mailer;
        this.shop = shop;
        this.team = team;
        this.audit = audit;
        this.jdbc = jdbc;
        this.tx = new TransactionTemplate(transactions);
        this.clock = clock;
        this.enabled = enabled;
    }

    /** One taken booking: whose, where to, when it starts, and the barber. */
    private record Due(UUID id, String email, String customer, Instant startsAt, UUID memberId) {}

    @Transactional(readOnly = true)
    public ReminderController.ReminderSettingsView settings() {
        return ReminderController.ReminderSettingsView.of(
                settings.findFirstByOrderByCreatedAtAsc().orElseGet(ReminderSettings::new));
    }

    /** Replaces the shop's reminder settings; reminders that go out need a complete account. */
    @Transactional
    public ReminderController.ReminderSettingsView update(ReminderController.ReminderSettingsRequest r) {
        var settings = this.settings.findFirstByOrderByCreatedAtAsc().orElseGet(ReminderSettings::new);
        settings.change(
                r.sendBefore(),
                r.language(),
                TextNormalizer.blankToNull(r.smtpHost()),
                r.smtpPort(),
                r.smtpSecurity(),
                TextNormalizer.blankToNull(r.smtpUsername()),
                r.smtpPassword(),
                TextNormalizer.blankToNull(r.fromAddress()),
                TextNormalizer.blankToNull(TextNormalizer.tidy(r.fromName())));
        if (r.sendBefore() != ReminderSettings.SendBefore.NEVER
                && !settings.account().complete()) {
            throw missingAccount();
        }
        this.settings.save(settings);

        var account = settings.account();
        var sender = account.host() == null
                ? "no account"
                : "from " + account.fromAddress() + " through " + account.host()
                        + ":" + account.port() + " " + account.security();
        audit.record(
                "REMINDER_SETTINGS_CHANGED",
                "ReminderSettings",
                settings.getId(),
                "Reminders " + settings.getSendBefore() + " in " + settings.getLanguage()
                        + ", " + sender
                        + (r.smtpPassword() != null ? ", password changed" : ""));
        return ReminderController.ReminderSettingsView.of(settings);
    }

    /** Sends a test message to the given address and notes the outcome on the shop's settings. */
    public void sendTest(String to) {
        var rule = tx.execute(s -> settings.findFirstByOrderByCreatedAtAsc().orElse(null));
        if (rule == null || !rule.account().complete()) {
            throw missingAccount();
        }
        try {
            mailer.send(
                    rule.account(),
                    to,
                    ReminderMail.test(rule.getLanguage(), shop.shopName().orElse("")));
            note(null, clock.instant());
        } catch (ReminderMailer.NotSent e) {
            // The failure is noted on the settings and reported to the caller.
            note(e.getMessage(), clock.instant());
            throw new BusinessException("REMINDER_MAIL_FAILED", e.getMessage());
        }
    }

    /**
     * Mails the customer their booked appointment now, as the reminder would. When the booking is
     * already within the reminder's lead, it is stamped as reminded so the poll doesn't mail it again.
     */
    public void sendNow(UUID id) {
        var rule = tx.execute(s -> settings.findFirstByOrderByCreatedAtAsc().orElse(null));
        if (rule == null || !rule.account().complete()) {
            throw missingAccount();
        }
        var appointment = tx.execute(s -> appointments.findById(id)
                .orElseThrow(() -> new NotFoundException("Appointment", id)));
        if (appointment.getStatus() != Appointment.Status.BOOKED) {
            throw BusinessException.conflict(
                    "APPOINTMENT_STATUS_INVALID",
                    appointment.getCustomerName() + "'s appointment is " + appointment.getStatus()
                            + ": only a booked one is sent by email");
        }
        if (appointment.getCustomerEmail() == null) {
            throw new BusinessException(
                    "APPOINTMENT_EMAIL_MISSING",
                    appointment.getCustomerName() + "'s appointment has no email to send it to");
        }

        Instant now = clock.instant().truncatedTo(ChronoUnit.MICROS);
        try {
            mailer.send(
                    rule.account(),
                    appointment.getCustomerEmail(),
                    mail(rule, shop.current(), appointment.getCustomerName(),
                            appointment.getTeamMemberId(), appointment.getStartsAt()));
        } catch (ReminderMailer.NotSent e) {
            // Noted on the shop's reminder settings, like a failed test.
            note(e.getMessage(), now);
            throw new BusinessException("REMINDER_MAIL_FAILED", e.getMessage());
        }
        note(null, now);

        var lead = rule.getSendBefore().lead();
        tx.executeWithoutResult(s -> {
            if (lead != null && !appointment.getStartsAt().isAfter(now.plus(lead))) {
                // Stamped like the poll, and only while the booking's start and address are the
                // ones just mailed.
                jdbc.sql("""
                                UPDATE appointment SET reminder_sent_at = :now, reminder_error = NULL
                                 WHERE id = :id AND status = 'BOOKED' AND reminder_sent_at IS NULL
                                   AND starts_at = :startsAt AND customer_email = :email
                                """)
                        .param("now", utc(now))
                        .param("id", id)
                        .param("startsAt", utc(appointment.getStartsAt()))
                        .param("email", appointment.getCustomerEmail())
                        .update();
            }
            audit.record(
                    "APPOINTMENT_EMAILED",
                    "Appointment",
                    id,
                    appointment.getCustomerName() + "'s appointment of "
                            + AppointmentTimes.dayOf(appointment.getStartsAt(), clock.getZone()) + " "
                            + AppointmentTimes.clockOf(appointment.getStartsAt(), clock.getZone())
                            + " emailed to " + appointment.getCustomerEmail());
        });
    }

    /** Polls for due reminders when enabled; a failure is logged, not thrown. */
    @Scheduled(
            initialDelayString = "${pharmacy.reminders.first-check:PT1M}",
            fixedDelayString = "${pharmacy.reminders.interval:PT1M}")
    public void sendDueNow() {
        if (!enabled) {
            return;
        }
        try {
            sendDue(clock.instant());
        } catch (RuntimeException e) {
            log.warn("Appointment reminders couldn't be sent now: {}", e.getMessage(), e);
        }
    }

    /**
     * Sends the reminders due at the given moment.
     *
     * @return how many went out; the ones tried and failed are not counted
     */
    public int sendDue(Instant at) {
        Instant now = at.truncatedTo(ChronoUnit.MICROS);
        var rule = tx.execute(s -> settings.findFirstByOrderByCreatedAtAsc().orElse(null));
        if (rule == null || rule.getSendBefore().lead() == null || !rule.account().complete()) {
            return 0;
        }
        var lead = rule.getSendBefore().lead();
        var batch = tx.execute(s -> take(now, lead));
        if (batch == null || batch.isEmpty()) {
            return 0;
        }

        var details = shop.current();
        int sent = 0;
        String lastError = null;
        for (var target : batch) {
            try {
                mailer.send(
                        rule.account(),
                        target.email(),
                        mail(rule, details, target.customer(), target.memberId(), target.startsAt()));
                tx.executeWithoutResult(s -> mark(target.id(), now, null));
                sent++;
                lastError = null;
            } catch (ReminderMailer.NotSent e) {
                tx.executeWithoutResult(s -> mark(target.id(), now, e.getMessage()));
                lastError = e.getMessage();
            }
        }
        // What the last try said, or nothing when it went out.
        note(lastError, now);
        return sent;
    }

    private ReminderMail mail(
            ReminderSettings rule,
            ShopSettingsView details,
            String customer,
            UUID memberId,
            Instant startsAt) {
        return ReminderMail.of(
                rule.getLanguage(),
                details.country(),
                clock.getZone(),
                details.pharmacyName(),
                details.phone(),
                customer,
                team.find(memberId).map(TeamApi.MemberInfo::name).orElse(null),
                startsAt);
    }

    /**
     * Takes up to {@link #BATCH} due bookings, counting the try on each row as it is taken; rows
     * locked by another poller are skipped.
     */
    private List<Due> take(Instant now, Duration lead) {
        return jdbc
                .sql(
                        """
                                UPDATE appointment SET reminder_tries = reminder_tries + 1, reminder_tried_at = :now
                                 WHERE id IN (SELECT id FROM appointment
                                               WHERE status = 'BOOKED' AND customer_email IS NOT NULL AND reminder_sent_at IS NULL
                                                 AND reminder_tries < :maxTries
                                                 AND (reminder_tried_at IS NULL OR reminder_tried_at <= :retryBefore)
                                                 AND starts_at > :now AND starts_at <= :dueUntil
                                               ORDER BY starts_at
                                               LIMIT :batch
                                               FOR UPDATE SKIP LOCKED)
                                RETURNING id, customer_email, customer_name, starts_at, team_member_id
                                """)
                .param("now", utc(now))
                .param("maxTries", MAX_TRIES)
                .param("retryBefore", utc(now.minus(RETRY_AFTER)))
                .param("dueUntil", utc(now.plus(lead)))
                .param("batch", BATCH)
                .query((row, n) -> new Due(
                        row.getObject("id", UUID.class),
                        row.getString("customer_email"),
                        row.getString("customer_name"),
                        row.getObject("starts_at", OffsetDateTime.class).toInstant(),
                        row.getObject("team_member_id", UUID.class)))
                .list()
                .stream().sorted((a, b) -> a.startsAt().compareTo(b.startsAt())).toList();
    }

    private void mark(UUID id, Instant takenAt, String error) {
        jdbc.sql(
                        error == null
                                ? "UPDATE appointment SET reminder_sent_at = :at, reminder_error = NULL WHERE id = :id AND reminder_tried_at = :at"
                                : "UPDATE appointment SET reminder_error = :error WHERE id = :id AND reminder_tried_at = :at")
                .param("id", id)
                .param("at", utc(takenAt))
                .param("error", error)
                .update();
    }

    /** Records the last send error, or clears it, on the shop's reminder settings. */
    private void note(String error, Instant at) {
        tx.executeWithoutResult(status -> jdbc.sql(
                        "UPDATE appointment_reminder_settings SET last_error = :error, last_error_at = :at")
                .param("error", error)
                .param("at", error == null ? null : utc(at))
                .update());
    }

    private static BusinessException missingAccount() {
        return new BusinessException(
                "REMINDER_ACCOUNT_MISSING",
                "Reminders are emailed from the shop's own account: give its server, "
                        + "port and the address they come from");
    }

    private static OffsetDateTime utc(Instant instant) {
        return instant.atOffset(ZoneOffset.UTC);
    }
}

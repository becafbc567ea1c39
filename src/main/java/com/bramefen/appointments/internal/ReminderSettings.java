package com.bramefen.appointments.internal;

import com.bramefen.common.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import java.time.Duration;
import java.time.Instant;

/**
 * The shop's appointment reminders: when they go out, in which language, and the email account they
 * are sent from. One row for the shop.
 */
@Entity
@Table(name = "appointment_reminder_settings")
public class ReminderSettings extends BaseEntity {

    /** How long before the start a reminder goes out. */
    public enum SendBefore {
        NEVER(null),
        DAY(Duration.ofHours(24)),
        TWO_HOURS(Duration.ofHours(2));

        private final Duration lead;

        SendBefore(Duration lead) {
            this.lead = lead;
        }

        /** The time before the start; null when reminders are not sent. */
        public Duration lead() {
            return lead;
        }
    }

    /** How the connection to the email server is secured. */
    public enum Security {
        /** Plain SMTP. */
        NONE,
        /** Plain at first, then TLS before anything is sent. */
        STARTTLS,
        /** TLS from the start. */
        SSL
    }

    /**
     * The account the reminders go from, as the mailer needs it.
     *
     * @param fromAddress the address they come from: the one given, or else the user name
     */
    record Account(String host, Integer port, Security security, String username, String password,
            String fromAddress, String fromName) {

        /** Whether mail can go out from it. */
        boolean complete() {
            return host != null && port != null && fromAddress != null;
        }
    }

    @Enumerated(EnumType.STRING)
    @Column(name = "send_before", nullable = false, length = 20)
    private SendBefore sendBefore = SendBefore.NEVER;

    @Column(name = "language", nullable = false, length = 2)
    private String language = "ar";

    @Column(name = "smtp_host", length = 255)
    private String smtpHost;

    @Column(name = "smtp_port")
    private Integer smtpPort;

    @Enumerated(EnumType.STRING)
    @Column(name = "smtp_security", nullable = false, length = 20)
    private Security smtpSecurity = Security.STARTTLS;

    @Column(name = "smtp_username", length = 254)
    private String smtpUsername;

    // Kept as given: the server asks for it in clear. Never shown back.
    @Column(name = "smtp_password", length = 255)
    private String smtpPassword;

    @Column(name = "from_address", length = 254)
    private String fromAddress;

    @Column(name = "from_name", length = 100)
    private String fromName;

    // Written by the reminders' own SQL only, so a save never brings back an old value.
    @Column(name = "last_error", length = 300, insertable = false, updatable = false)
    private String lastError;

    @Column(name = "last_error_at", insertable = false, updatable = false)
    private Instant lastErrorAt;

    ReminderSettings() {
    }

    /**
     * Replaces the settings. A null password keeps the saved one; an empty one removes it.
     */
    void change(SendBefore sendBefore, String language, String smtpHost, Integer smtpPort, Security smtpSecurity,
            String smtpUsername, String smtpPassword, String fromAddress, String fromName) {
        this.sendBefore = sendBefore;
        this.language = language;
        this.smtpHost = smtpHost;
        this.smtpPort = smtpPort;
        this.smtpSecurity = smtpSecurity;
        this.smtpUsername = smtpUsername;
        if (smtpPassword != null) {
            this.smtpPassword = smtpPassword.isEmpty() ? null : smtpPassword;
        }
        this.fromAddress = fromAddress;
        this.fromName = fromName;
    }

    Account account() {
        return new Account(smtpHost, smtpPort, smtpSecurity, smtpUsername, smtpPassword,
                fromAddress != null ? fromAddress : smtpUsername, fromName);
    }

    public SendBefore getSendBefore() {
        return sendBefore;
    }

    /** ar or en. */
    public String getLanguage() {
        return language;
    }

    public String getSmtpHost() {
        return smtpHost;
    }

    public Integer getSmtpPort() {
        return smtpPort;
    }

    public Security getSmtpSecurity() {
        return smtpSecurity;
    }

    public String getSmtpUsername() {
        return smtpUsername;
    }

    public boolean isPasswordSet() {
        return smtpPassword != null;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public String getFromName() {
        return fromName;
    }

    public String getLastError() {
        return lastError;
    }

    public Instant getLastErrorAt() {
        return lastErrorAt;
    }
}

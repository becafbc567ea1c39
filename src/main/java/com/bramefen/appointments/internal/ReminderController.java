/*
 * Exposes the reminder settings over HTTP, and every endpoint requires the OWNER role. Each
 * handler hands its work to AppointmentReminders and does nothing else. A GET returns the current
 * settings view. A PUT validates a full request body and returns the view as saved. A POST sends a
 * test email to one address and answers 204 with no body. Requests and responses are records, so
 * the saved SMTP password never appears in a response; the view carries only whether one is set.
 */
package com.bramefen.appointments.internal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.time.Instant;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * The settings of a barber shop's appointment reminders: whether and when they are emailed to the
 * customers, in which language, and the account they go from. Owner only.
 */
@Tag(name = "Appointment reminders", description = "A barber shop's reminders, emailed by the "
        + "server itself from the shop's own account a day or two hours before each appointment "
        + "with the customer's email.")
@RestController
@RequestMapping("/api/appointment-reminders")
public class ReminderController {

    /**
     * The single collaborator that reads, stores and sends. The controller keeps no state of its
     * own between calls.
     */
    private final AppointmentReminders reminders;

    public ReminderController(AppointmentReminders reminders) {
        this.reminders = reminders;
    }

    /** What the settings hold; of the password only whether one is set. */
    public record ReminderSettingsView(ReminderSettings.SendBefore sendBefore,
            @Schema(description = "ar or en: the reminders are written in it") String language,
            String smtpHost, Integer smtpPort, ReminderSettings.Security smtpSecurity,
            String smtpUsername, boolean passwordSet,
            @Schema(description = "The address they come from; the user name when empty")
            String fromAddress, String fromName,
            @Schema(description = "Why the last reminder or test couldn't be sent, until one goes"
                    + " out again") String lastError, Instant lastErrorAt) {
        /**
         * Copies the settings field by field in the record's component order. The password itself
         * is never read here: only isPasswordSet is passed on, so a response can show that a
         * password exists without revealing it.
         */
        static ReminderSettingsView of(ReminderSettings s) {
            return new ReminderSettingsView(s.getSendBefore(), s.getLanguage(), s.getSmtpHost(),
                    s.getSmtpPort(), s.getSmtpSecurity(), s.getSmtpUsername(), s.isPasswordSet(),
                    s.getFromAddress(), s.getFromName(), s.getLastError(), s.getLastErrorAt());
        }
    }

    /** The settings as set down. A password left out keeps the one saved. */
    public record ReminderSettingsRequest(
            @Schema(description = "NEVER, DAY (24 hours before the start) or TWO_HOURS") @NotNull
            ReminderSettings.SendBefore sendBefore,
            @NotNull @Pattern(regexp = "ar|en") String language,
            @Schema(example = "smtp.gmail.com") @Size(max = 255) String smtpHost,
            @Schema(example = "587") @Min(1) @Max(65_535) Integer smtpPort,
            @NotNull ReminderSettings.Security smtpSecurity,
            @Size(max = 254) String smtpUsername,
            @Schema(description = "Left out (null), the one saved is kept; empty takes it away")
            @Size(max = 255) String smtpPassword,
            @Email @Size(max = 254) String fromAddress,
            @Size(max = 100) String fromName) {}

    /**
     * The body of a test send holds just the recipient address. It must be non-blank, email-shaped
     * and at most 254 characters, or it is rejected before the handler runs.
     */
    public record ReminderTestRequest(
            @NotBlank @Email @Size(max = 254) String to) {}

    @Operation(operationId = "getReminderSettings", summary = "Whether and when reminders are"
            + " emailed, in which language, and the account they go from")
    @GetMapping("/settings")
    @PreAuthorize("hasRole('OWNER')")
    public ReminderSettingsView get() {
        // The service already returns the view, so no mapping happens in the controller.
        return reminders.settings();
    }

    @Operation(operationId = "updateReminderSettings", summary = "Set whether and when reminders"
            + " are emailed, in which language, and the account they go from")
    @PutMapping("/settings")
    @PreAuthorize("hasRole('OWNER')")
    public ReminderSettingsView update(@Valid @RequestBody ReminderSettingsRequest request) {
        // The @Valid constraints are checked before this call. For example, a port of 70000 (over
        // the 65,535 maximum) or a language of "fr" (which does not match ar|en) is refused, and
        // update is never reached.
        return reminders.update(request);
    }

    @Operation(operationId = "sendReminderTest", summary = "Email a test from the account saved,"
            + " now; refused with the email server's answer when it fails")
    @PostMapping("/test")
    @PreAuthorize("hasRole('OWNER')")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void test(@Valid @RequestBody ReminderTestRequest request) {
        reminders.sendTest(request.to().strip());
    }
}

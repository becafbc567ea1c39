/*
 * Drives the appointment book through the HTTP API and checks the mail it sends, using a GreenMail
 * SMTP server with authentication off. Each test creates its own team member and books three days
 * ahead in Asia/Damascus time. The helpers build the booking and settings bodies, and to() picks
 * received mail by its first To address. The reminder test calls AppointmentReminders.sendDue
 * directly with chosen instants, so no real time has to pass.
 */
package com.bramefen.appointments;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bramefen.ApiTestBase;
import com.bramefen.appointments.internal.AppointmentReminders;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import java.net.ServerSocket;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.test.web.servlet.ResultActions;

import tools.jackson.databind.JsonNode;

/** The appointment book, its emails and the reminder pass, against a test mail server. */
class AppointmentsApiTest extends ApiTestBase {

    /**
     * The server listens on a dynamic port, so each test passes mail.getSmtp().getPort() into the
     * settings it saves rather than a fixed number.
     */
    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

    @Autowired
    AppointmentReminders reminders;

    /**
     * Three days ahead, so the booked times lie in the future and the NO_SHOW attempt below meets
     * an appointment that has not started.
     */
    private final LocalDate inThreeDays = LocalDate.now(ZoneId.of("Asia/Damascus")).plusDays(3);

    @Test
    void booksRefusesAnOverlapChangesAndCancels() throws Exception {
        String token = ownerToken();
        String member = member(token);
        List<String> services = List.of(service(token), service(token));
        // Booked at 10:00 for 45 minutes, with both services.
        JsonNode booked = book(token, member, "10:00", "ali-" + unique() + "@example.com", services);
        String id = booked.get("id").asString();
        assertThat(booked.get("services")).hasSize(2);

        // 10:30 falls inside 10:00 to 10:45 on the same member, so without confirmation the API
        // answers 409 with APPOINTMENT_OVERLAP_UNCONFIRMED.
        send(HttpMethod.POST, "/api/appointments", token, booking(member, "10:30", null, List.of()))
                .andExpect(status().isConflict())
                .andExpect(jsonPath("$.code").value("APPOINTMENT_OVERLAP_UNCONFIRMED"));

        send(HttpMethod.GET, "/api/appointments?day=" + inThreeDays, token, null)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.id == '" + id + "')].startTime").value("10:00"));
        // Moves the booking to 11:00 and keeps only the first service; the answer shows the new
        // start and one service.
        Map<String, Object> later = booking(member, "11:00", null, services.subList(0, 1));
        send(HttpMethod.PUT, "/api/appointments/" + id, token, later)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.startTime").value("11:00"))
                .andExpect(jsonPath("$.services.length()").value(1));
        // The 11:00 start plus the 45-minute duration gives the end time 11:45.
        send(HttpMethod.GET, "/api/appointments/" + id, token, null)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.endTime").value("11:45"));

        // Order matters: NO_SHOW is refused with 422 while the appointment has not started, and
        // after CANCELLED the same request answers 409 with APPOINTMENT_STATUS_INVALID instead.
        send(HttpMethod.POST, "/api/appointments/" + id + "/status", token, Map.of("status", "NO_SHOW"))
                .andExpect(status().is(422))
                .andExpect(jsonPath("$.code").value("APPOINTMENT_NOT_STARTED"));
        send(HttpMethod.POST, "/api/appointments/" + id + "/status", token, Map.of("status", "CANCELLED"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("CANCELLED"));
        send(HttpMethod.POST, "/api/appointments/" + id + "/status", token, Map.of("status", "NO_SHOW"))
                .andExpect(status().isConflict())
                .andExpect(jsonPath("$.code").value("APPOINTMENT_STATUS_INVALID"));
    }

    @Test
    void savesTheSettingsSendsATestAndEmailsAnAppointmentNow() throws Exception {
        String token = ownerToken();
        send(HttpMethod.GET, "/api/appointment-reminders/settings", token, null).andExpect(status().isOk());
        // Saving with a password reports passwordSet true and never returns the password. Saving
        // again with null keeps the stored one, as passwordSet stays true.
        saveSettings(token, "NEVER", mail.getSmtp().getPort(), "secret")
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.passwordSet").value(true))
                .andExpect(jsonPath("$.smtpPassword").doesNotExist());
        saveSettings(token, "NEVER", mail.getSmtp().getPort(), null)
                .andExpect(jsonPath("$.passwordSet").value(true));

        // hasSize(1) counts every message the server holds, so it relies on the server having no
        // earlier mail for this test.
        send(HttpMethod.POST, "/api/appointment-reminders/test", token, Map.of("to", "owner@example.com"))
                .andExpect(status().isNoContent());
        assertThat(mail.getReceivedMessages()).hasSize(1);

        String email = "sara-" + unique() + "@example.com";
        String id = book(token, member(token), "12:00", email, List.of()).get("id").asString();
        // Sends the appointment's email on demand. to(email) finds it by the customer's unique
        // address, and its body holds the 12:00 start.
        send(HttpMethod.POST, "/api/appointments/" + id + "/email", token, null).andExpect(status().isOk());
        assertThat(to(email)).hasSize(1);
        assertThat((String) to(email).get(0).getContent()).contains("12:00");
    }

    @Test
    void theReminderPassSendsEachOnceAndNotesAFailure() throws Exception {
        String token = ownerToken();
        // An empty password is stored as none, which passwordSet false shows; reminders are due
        // two hours before the start.
        saveSettings(token, "TWO_HOURS", mail.getSmtp().getPort(), "").andExpect(status().isOk())
                .andExpect(jsonPath("$.passwordSet").value(false));
        String member = member(token);
        String email = "omar-" + unique() + "@example.com";
        Instant startsAt = Instant.parse(book(token, member, "15:00", email, List.of()).get("startsAt").asString());

        // One hour before the 15:00 start lies inside the two-hour window, so the pass sends at
        // least one reminder. The second pass, 30 minutes before, must not send again, which the
        // single message to this address proves.
        assertThat(reminders.sendDue(startsAt.minus(Duration.ofHours(1)))).isPositive();
        reminders.sendDue(startsAt.minus(Duration.ofMinutes(30)));
        assertThat(to(email)).hasSize(1);

        // A port no server listens on.
        int closed;
        // Binding port 0 makes the system choose a free port, and the try block closes the socket
        // again before the port is used.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // Points the settings at the closed port and keeps the stored password by passing null.
        saveSettings(token, "TWO_HOURS", closed, null).andExpect(status().isOk());
        JsonNode late = book(token, member, "17:00", "late-" + unique() + "@example.com", List.of());
        // The failed send leaves reminderSentAt unset and records the error both on the
        // appointment and as lastError in the settings.
        reminders.sendDue(Instant.parse(late.get("startsAt").asString()).minus(Duration.ofHours(1)));
        send(HttpMethod.GET, "/api/appointments/" + late.get("id").asString(), token, null)
                .andExpect(jsonPath("$.reminderSentAt").doesNotExist())
                .andExpect(jsonPath("$.reminderError").isNotEmpty());
        send(HttpMethod.GET, "/api/appointment-reminders/settings", token, null)
                .andExpect(jsonPath("$.lastError").isNotEmpty());
        // Turns reminders off again, so the closed port in the shop's shared settings does not
        // reach the other tests.
        saveSettings(token, "NEVER", closed, null).andExpect(status().isOk());
    }

    /**
     * Builds the whole settings body. The password is put in afterwards because Map.of rejects
     * null values, and null here means keep the stored password.
     */
    private ResultActions saveSettings(String token, String sendBefore, int port, String password)
            throws Exception {
        Map<String, Object> settings = new HashMap<>(Map.of("sendBefore", sendBefore, "language", "en",
                "smtpHost", "127.0.0.1", "smtpPort", port, "smtpSecurity", "NONE",
                "fromAddress", "shop@example.com", "fromName", "Test Shop"));
        settings.put("smtpPassword", password);
        return send(HttpMethod.PUT, "/api/appointment-reminders/settings", token, settings);
    }

    /**
     * Keeps the messages whose first To recipient equals the address. The checked exception from
     * getRecipients is rethrown unchecked because the filter lambda cannot throw it.
     */
    private List<MimeMessage> to(String address) throws Exception {
        return Arrays.stream(mail.getReceivedMessages())
                .filter(m -> {
                    try {
                        return m.getRecipients(Message.RecipientType.TO)[0].toString().equals(address);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                })
                .toList();
    }

    private JsonNode book(String token, String member, String time, String email, List<String> services)
            throws Exception {
        return read(send(HttpMethod.POST, "/api/appointments", token, booking(member, time, email, services))
                .andExpect(status().isCreated()));
    }

    /**
     * A 45-minute booking on inThreeDays with a customer name unique to each call. customerEmail
     * is put in after the copy because it may be null, which Map.of would reject.
     */
    private Map<String, Object> booking(String member, String time, String email, List<String> services) {
        Map<String, Object> booking = new HashMap<>(Map.of("teamMemberId", member, "day", inThreeDays.toString(),
                "startTime", time, "durationMinutes", 45, "customerName", "Customer " + unique(),
                "serviceIds", services));
        booking.put("customerEmail", email);
        return booking;
    }

    /**
     * Creates a team member with a unique name and answers its id, so each test books on its own
     * member.
     */
    private String member(String token) throws Exception {
        return read(send(HttpMethod.POST, "/api/team-members", token, Map.of("name", "Barber " + unique(),
                "serviceCommissionPercent", 10, "goodsCommissionPercent", 0)).andExpect(status().isCreated()))
                .get("id").asString();
    }

    /**
     * Creates a catalog product marked as a service, with one sale unit of factor 1 priced 5000,
     * and answers its id.
     */
    private String service(String token) throws Exception {
        return read(send(HttpMethod.POST, "/api/catalog/products", token, Map.of("nameAr", "Haircut " + unique(),
                "service", true, "units", List.of(Map.of("name", "Service", "factor", 1, "sellPrice", 5000,
                        "defaultForSale", true)))).andExpect(status().isCreated()))
                .get("id").asString();
    }
}

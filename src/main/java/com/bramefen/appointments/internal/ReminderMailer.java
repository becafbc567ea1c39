package com.bramefen.appointments.internal;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

import org.springframework.mail.MailSendException;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Component;

/**
 * Sends a reminder over SMTP from the shop's own account. The account is read from the saved
 * settings on every send, so no mail setting of the application is used.
 */
@Component
class ReminderMailer {

    /** The most characters of a server's answer that are kept. */
    static final int ANSWER_LENGTH = 300;

    /** How long the server is waited for, at connecting and at each answer. */
    private static final String TIMEOUT_MILLIS = "15000";

    /** The email could not be sent; the message is the email server's answer. */
    static class NotSent extends Exception {
        NotSent(String message) {
            super(message);
        }
    }

    void send(ReminderSettings.Account account, String to, ReminderMail mail) throws NotSent {
        try {
            JavaMailSenderImpl sender = new JavaMailSenderImpl();
            sender.setHost(account.host());
            sender.setPort(account.port());
            sender.setUsername(account.username());
            sender.setPassword(account.password());
            sender.setDefaultEncoding("UTF-8");
            Properties properties = sender.getJavaMailProperties();
            properties.put("mail.smtp.auth", String.valueOf(account.username() != null));
            properties.put("mail.smtp.connectiontimeout", TIMEOUT_MILLIS);
            properties.put("mail.smtp.timeout", TIMEOUT_MILLIS);
            properties.put("mail.smtp.writetimeout", TIMEOUT_MILLIS);
            switch (account.security()) {
                case STARTTLS -> {
                    properties.put("mail.smtp.starttls.enable", "true");
                    properties.put("mail.smtp.starttls.required", "true");
                }
                case SSL -> properties.put("mail.smtp.ssl.enable", "true");
                case NONE -> {
                }
            }

            MimeMessage message = sender.createMimeMessage();
            MimeMessageHelper helper = new MimeMessageHelper(message, "UTF-8");
            helper.setFrom(new InternetAddress(account.fromAddress(), account.fromName(), "UTF-8"));
            helper.setTo(to);
            helper.setSubject(mail.subject());
            helper.setText(mail.text());
            sender.send(message);
        } catch (Exception e) {
            throw new NotSent(answer(e));
        }
    }

    /** The most telling text of a failure, on one line, cut to {@link #ANSWER_LENGTH}. */
    private static String answer(Exception e) {
        Throwable why = e;
        if (e instanceof MailSendException failed && !failed.getFailedMessages().isEmpty()) {
            why = failed.getFailedMessages().values().iterator().next();
        }
        String text = why.getMessage() == null ? why.getClass().getSimpleName() : why.getMessage();
        // The causes say what went wrong underneath, such as a refused connection.
        Throwable cause = why.getCause();
        for (int depth = 0; cause != null && depth < 5; depth++, cause = cause.getCause()) {
            if (cause.getMessage() != null && !text.contains(cause.getMessage())) {
                text += ": " + cause.getMessage();
            }
        }
        text = text.replaceAll("\\s+", " ").strip();
        return text.length() <= ANSWER_LENGTH ? text : text.substring(0, ANSWER_LENGTH - 3) + "...";
    }
}

package com.bramefen.licensing.internal;

import java.security.SecureRandom;
import java.time.Clock;
import java.time.LocalDate;
import java.time.OffsetDateTime;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Component;

/**
 * This installation's code, created once from a secure random source and kept
 * in a one-row table together with the installation time and the latest day a
 * check saw. That day only ever moves forward, so a clock put back does not
 * move it back.
 */
@Component
class Installations {

    /** No I, O, 0 or 1, so a code survives being read aloud. */
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final JdbcClient jdbc;
    private final Clock clock;
    private final java.security.SecureRandom random = new java.security.SecureRandom();

    Installations(JdbcClient jdbc, Clock clock) {
        this.jdbc = jdbc;
        this.clock = clock;
    }

    record Installation(String code, LocalDate installedOn, LocalDate lastSeenOn) {
    }

    Installation current() {
        LocalDate today = LocalDate.now(clock);
        // One upsert: the row is created once, and last_seen_on only ever moves forward.
        jdbc.sql("""
                INSERT INTO installation (singleton, code, installed_at, last_seen_on) VALUES (TRUE, ?, ?, ?)
                ON CONFLICT (singleton) DO UPDATE SET last_seen_on = EXCLUDED.last_seen_on
                 WHERE installation.last_seen_on < EXCLUDED.last_seen_on
                """)
                .params(newCode(), java.time.OffsetDateTime.now(clock), today)
                .update();
        return jdbc.sql("SELECT code, installed_at, last_seen_on FROM installation")
                .query((row, number) -> new Installation(
                        row.getString("code"),
                        row.getObject("installed_at", java.time.OffsetDateTime.class)
                                .atZoneSameInstant(clock.getZone()).toLocalDate(),
                        row.getObject("last_seen_on", LocalDate.class)))
                .single();
    }

    private String newCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            if (i > 0 && i % 4 == 0) {
                code.append('-');
            }
            code.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return code.toString();
    }
}

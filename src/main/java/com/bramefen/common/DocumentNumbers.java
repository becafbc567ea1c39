package com.bramefen.common;

import java.time.Clock;
import java.time.LocalDate;
import java.util.Locale;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Component;

/**
 * Generates gap-free, race-safe document numbers.
 * Format: {@code <PREFIX>-<YEAR>-<NNNNNN>}.
 *
 * <p>Counters live in {@code document_sequence} and are keyed by (type, year),
 * so numbering resets every year. The single atomic UPDATE makes concurrent
 * allocation safe without retries; each number is consumed exactly once.
 */
@Component
public class DocumentNumbers {

    private final JdbcClient jdbc;
    private final Clock clock;

    public DocumentNumbers(JdbcClient jdbc, Clock clock) {
        this.jdbc = jdbc;
        this.clock = clock;
    }

    /** Allocates the next number for a document type in the current year. */
    public String next(DocumentType type) {
        int year = LocalDate.now(clock).getYear();
        insertCounter(type, year);
        Long value = jdbc.sql("""
                        UPDATE document_sequence
                           SET next_value = next_value + 1
                         WHERE doc_type = :type AND year = :year
                        RETURNING next_value - 1
                        """)
                .param("type", type.name())
                .param("year", year)
                .query(Long.class)
                .single();
        return format(type, year, value);
    }

    /**
     * Holds an exclusive lock on the counter row for the rest of the surrounding transaction,
     * without taking a number.
     */
    public void hold(DocumentType type) {
        int year = LocalDate.now(clock).getYear();
        insertCounter(type, year);
        jdbc.sql("SELECT next_value FROM document_sequence WHERE doc_type = :type AND year = :year FOR UPDATE")
                .param("type", type.name())
                .param("year", year)
                .query(Long.class)
                .single();
    }

    /**
     * Creates the counter row for this type-year if it does not exist, starting at 1:
     * the first number handed out is 1.
     */
    private void insertCounter(DocumentType type, int year) {
        jdbc.sql("""
                        INSERT INTO document_sequence (doc_type, year, next_value)
                        VALUES (:type, :year, 1)
                        ON CONFLICT (doc_type, year) DO NOTHING
                        """)
                .param("type", type.name())
                .param("year", year)
                .update();
    }

    /** Pure formatting rule. */
    public static String format(DocumentType type, int year, long sequenceValue) {
        return String.format(Locale.ROOT, "%s-%d-%06d", type.prefix(), year, sequenceValue);
    }
}

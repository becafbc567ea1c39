package com.bramefen.common;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/** A range of whole days, both ends included, in the shop's zone. */
public record DateRange(LocalDate from, LocalDate to) {

    /** {@code to} defaults to today, and {@code from} to {@code to}. */
    public static DateRange of(LocalDate from, LocalDate to, LocalDate today) {
        LocalDate end = to == null ? today : to;
        return new DateRange(from == null ? end : from, end);
    }

    public Instant startInclusive(ZoneId zone) {
        return from.atStartOfDay(zone).toInstant();
    }

    public Instant endExclusive(ZoneId zone) {
        return to.plusDays(1).atStartOfDay(zone).toInstant();
    }
}

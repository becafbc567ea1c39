package com.bramefen.appointments.internal;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Turns the shop's days and HH:mm hours into instants and back, in a given zone.
 */
final class AppointmentTimes {

    /** Hours as the API writes them. */
    private static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT);

    private AppointmentTimes() {}

    /**
     * The instant a day and an hour name in the zone.
     */
    static Instant startOf(LocalDate day, String hhmm, ZoneId zone) {
        return day.atTime(LocalTime.parse(hhmm, HH_MM)).atZone(zone).toInstant();
    }

    /** The local day an instant falls on. */
    static LocalDate dayOf(Instant at, ZoneId zone) {
        return LocalDate.ofInstant(at, zone);
    }

    /** The local hour and minute an instant shows. */
    static String clockOf(Instant at, ZoneId zone) {
        return LocalTime.ofInstant(at, zone).format(HH_MM);
    }
}

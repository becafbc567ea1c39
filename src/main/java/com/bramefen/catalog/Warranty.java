package com.bramefen.catalog;

import com.bramefen.common.BusinessException;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/** A product's warranty from the day it is sold, kept as an ISO 8601 period (P1Y, P6M, P7D). */
public final class Warranty {

    private Warranty() {
    }

    /**
     * The period as it is kept, upper-cased; null or blank means no warranty. A text that is
     * not a positive period of at most 10 characters is refused.
     */
    public static String normalize(String period) {
        if (period == null || period.isBlank()) {
            return null;
        }
        String text = period.strip().toUpperCase(Locale.ROOT);
        try {
            Period parsed = Period.parse(text);
            if (text.length() <= 10 && !parsed.isNegative() && !parsed.isZero()) {
                return text;
            }
        } catch (DateTimeParseException e) {
            // refused below
        }
        throw new BusinessException("INVALID_WARRANTY", "A warranty is a period such as P1Y (a year), "
                + "P6M (six months) or P7D (a week), not " + period.strip());
    }

    /** The last day of the warranty of a piece sold on that day; null without a warranty. */
    public static LocalDate until(LocalDate soldOn, String period) {
        return period == null ? null : soldOn.plus(Period.parse(period));
    }
}

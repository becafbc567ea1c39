package com.bramefen.sales.internal;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The stretches of time when a price matched the history's entries, and the earliest moment within the shift's window
 * that all the stretches share.
 */
final class PriceMoments {

    /** Matching stretches shorter than this are dropped; the history is read this much before the window too. */
    static final Duration CORRECTION = Duration.ofMinutes(5);

    /** The longest window back from now. */
    static final Duration LONGEST = Duration.ofDays(1);

    private PriceMoments() {
    }

    /** A price history entry, in force from {@code from}. */
    record Entry(Instant from, boolean matches, boolean clockBehind) {
    }

    /** A stretch of time when the price matched. */
    record Span(Instant from, Instant to) {

        /** The end is not included. */
        boolean contains(Instant moment) {
            return !moment.isBefore(from) && moment.isBefore(to);
        }
    }

    record Window(Instant since, Instant until) {
    }

    /** The window from the shift's opening (less {@code TillPrices.MARGIN}) to {@code now}, no longer than {@link #LONGEST};
     * a shift opened after {@code now} gets the longest window. */
    static Window window(Instant opened, Instant now) {
        // Now 12:00 and opened 08:00 gives since = 08:00 minus MARGIN. Opened two days ago, the
        // window is clipped to 12:00 yesterday.
        Instant earliest = now.minus(LONGEST);
        Instant from = opened.isAfter(now) ? earliest : opened.minus(TillPrices.MARGIN);
        return new Window(from.isAfter(earliest) ? from : earliest, now);
    }

    static Instant historyFrom(Window window) {
        return window.since().minus(CORRECTION);
    }

    static List<Span> spans(List<Entry> history, Window window) {
        // This is one nanosecond past until, so an end-exclusive span still contains until itself.
        Instant end = window.until().plusNanos(1);
        // An empty history never enters here. Entries are read in list order, and getLast is the
        // list's last entry.
        if (history.stream().anyMatch(entry -> entry.from().isAfter(window.until()))) {
            // an entry lies after the window: only the last entry decides, and only at the moment until
            return history.getLast().matches() ? List.of(new Span(window.until(), end)) : List.of();
        }
        List<Span> spans = new ArrayList<>();
        for (int i = 0; i < history.size(); ) {
            if (!history.get(i).matches()) {
                i++;
                continue;
            }
            Instant start = history.get(i).from();
            // Consecutive matching entries join into one stretch that starts at the first of them.
            while (i < history.size() && history.get(i).matches()) {
                i++;
            }
            Instant next = i < history.size() ? history.get(i).from() : null;
            // a short matching stretch is not counted unless the next entry is marked clockBehind
            if (next != null && !history.get(i).clockBehind() && Duration.between(start, next).compareTo(CORRECTION) < 0) {
                continue;
            }
            // The start is clipped to the window's start and the end to end.
            Instant from = start.isAfter(window.since()) ? start : window.since();
            Instant to = next != null && !next.isAfter(end) ? next : end;
            // A stretch that ends at or before the window's start drops out.
            if (from.isBefore(to)) {
                spans.add(new Span(from, to));
            }
        }
        return spans;
    }

    /** The earliest moment of the window (its start or the start of a stretch) that lies in the stretches of every list. */
    static Optional<Instant> together(List<List<Span>> claims, Window window) {
        // The candidates are since plus every span's start. With no lists at all since is
        // returned; any empty list gives no moment.
        List<Instant> moments = new ArrayList<>();
        moments.add(window.since());
        claims.forEach(spans -> spans.forEach(span -> moments.add(span.from())));
        return moments.stream()
            .filter(moment -> !moment.isBefore(window.since()) && !moment.isAfter(window.until()))
            .sorted()
            .filter(moment -> claims.stream()
                .allMatch(spans -> spans.stream().anyMatch(span -> span.contains(moment))))
            .findFirst();
    }
}

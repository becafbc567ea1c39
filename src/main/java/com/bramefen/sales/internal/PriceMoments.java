package com.bramefen.sales.internal;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Отрезки времени, когда цена совпадала с записями истории, и самый ранний момент внутри окна смены,
 * общий для всех отрезков.
 */
final class PriceMoments {

    /** Отрезки совпадения короче этого срока отбрасываются; на столько же раньше окна читается история. */
    static final Duration CORRECTION = Duration.ofMinutes(5);

    /** Самое длинное окно назад от текущего момента. */
    static final Duration LONGEST = Duration.ofDays(1);

    private PriceMoments() {
    }

    /** Запись истории цены, действующая с {@code from}. */
    record Entry(Instant from, boolean matches, boolean clockBehind) {
    }

    /** Отрезок времени, когда цена совпадала. */
    record Span(Instant from, Instant to) {

        /** Конец не включается. */
        boolean contains(Instant moment) {
            return !moment.isBefore(from) && moment.isBefore(to);
        }
    }

    record Window(Instant since, Instant until) {
    }

    /** Окно от открытия смены (с запасом {@code TillPrices.MARGIN}) до {@code now}, не длиннее {@link #LONGEST};
     * для смены, открытой позже {@code now}, берётся самое длинное окно. */
    static Window window(Instant opened, Instant now) {
        Instant earliest = now.minus(LONGEST);
        Instant from = opened.isAfter(now) ? earliest : opened.minus(TillPrices.MARGIN);
        return new Window(from.isAfter(earliest) ? from : earliest, now);
    }

    static Instant historyFrom(Window window) {
        return window.since().minus(CORRECTION);
    }

    static List<Span> spans(List<Entry> history, Window window) {
        Instant end = window.until().plusNanos(1);
        if (history.stream().anyMatch(entry -> entry.from().isAfter(window.until()))) {
            // есть запись позже окна: решает только последняя запись, и только в момент until
            return history.getLast().matches() ? List.of(new Span(window.until(), end)) : List.of();
        }
        List<Span> spans = new ArrayList<>();
        for (int i = 0; i < history.size(); ) {
            if (!history.get(i).matches()) {
                i++;
                continue;
            }
            Instant start = history.get(i).from();
            while (i < history.size() && history.get(i).matches()) {
                i++;
            }
            Instant next = i < history.size() ? history.get(i).from() : null;
            // короткий отрезок совпадения не учитывается, если следующая запись не помечена clockBehind
            if (next != null && !history.get(i).clockBehind() && Duration.between(start, next).compareTo(CORRECTION) < 0) {
                continue;
            }
            Instant from = start.isAfter(window.since()) ? start : window.since();
            Instant to = next != null && !next.isAfter(end) ? next : end;
            if (from.isBefore(to)) {
                spans.add(new Span(from, to));
            }
        }
        return spans;
    }

    /** Самый ранний момент окна (начало окна или начало какого-либо отрезка), входящий в отрезки всех списков. */
    static Optional<Instant> together(List<List<Span>> claims, Window window) {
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

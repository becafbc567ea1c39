package com.bramefen.identity.internal;

import com.bramefen.common.BusinessException;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Counts login attempts per user and device, per device, and per user from devices it
 * has not recently logged in from, and refuses further attempts for a while once a
 * limit is reached. {@link #attempt} is called before the password is checked,
 * {@link #succeeded} after a correct one, and {@link #locksOf} tells which users are
 * currently locked.
 */
@Component
public class LoginThrottle {

    /** How many attempts one counter allows within its window, and how long it then refuses. */
    record Limit(int attempts, Duration window, Duration lock) {
    }

    static final Limit PER_USER_AND_DEVICE = new Limit(5, Duration.ofMinutes(10), Duration.ofMinutes(10));
    static final Limit PER_DEVICE = new Limit(20, Duration.ofMinutes(10), Duration.ofMinutes(10));

    /** A user's attempts from all devices the user has not recently logged in from. */
    static final Limit PER_USER_ON_THE_NETWORK = new Limit(20, Duration.ofHours(1), Duration.ofHours(1));

    /** How long a successful login keeps a device known for that user. */
    static final Duration KNOWN_FOR = Duration.ofDays(90);

    /** Beyond this many entries no new keys are added to either map. */
    static final int MAX_ENTRIES = 50_000;

    private static final Duration TIDY_EVERY = Duration.ofMinutes(1);

    private final Clock clock;
    private final boolean hosted;

    /**
     * What a counter counts: a device and a user, a device alone (no username), or a
     * user from anywhere (no device).
     */
    private record Key(String device, String username) {
    }

    private record Counter(Key key, Limit limit) {
    }

    private final Map<Key, Attempts> attempts = new ConcurrentHashMap<>();

    /** When each user last logged in successfully from each device. */
    private final Map<Key, Instant> known = new ConcurrentHashMap<>();

    private volatile Instant tidiedAt = Instant.MIN;

    public LoginThrottle(Clock clock, @Value("${pharmacy.hosted:false}") boolean hosted) {
        this.clock = clock;
        this.hosted = hosted;
    }

    /**
     * Counts this attempt against the device and the username, and throws if any of
     * the counters refuses it.
     */
    public void attempt(String device, String username) {
        attempt(device, username, () -> null);
    }

    /**
     * As {@link #attempt(String, String)}, plus when the user's password was last set:
     * user locks and attempts from before that time no longer count.
     */
    public void attempt(String device, String username, Supplier<Instant> passwordSetAt) {
        Instant now = clock.instant();
        List<Counter> counters = countersFor(device, username, now);
        Supplier<Instant> setAt = once(passwordSetAt);

        // Refuse while any counter is still locked.
        for (Counter counter : counters) {
            Attempts existing = attempts.get(counter.key());
            Instant until = existing == null ? null : existing.refusedUntil(now);
            if (until == null) continue;
            // A user lock from before the password was last set is dropped.
            if (counter.key().username() != null && existing.lockedBefore(setAt.get())) {
                attempts.remove(counter.key(), existing);
                continue;
            }
            throw refused(now, until);
        }

        tidy(now);

        // If a later counter refuses, the attempt is taken back from the earlier ones.
        List<Attempts> counted = new ArrayList<>();
        for (Counter counter : counters) {
            Attempts entry = attempts.size() < MAX_ENTRIES
                    ? attempts.computeIfAbsent(counter.key(), key -> new Attempts())
                    : attempts.get(counter.key());
            if (entry == null) continue;
            Instant until = entry.count(now, counter.limit(),
                    counter.key().username() == null ? (() -> null) : setAt);
            if (until != null) {
                counted.forEach(Attempts::forgetLatest);
                throw refused(now, until);
            }
            counted.add(entry);
        }
    }

    /**
     * After a correct password: clears the count for this user on this device, takes
     * this attempt back from the other counters, and remembers the device as known for
     * the user.
     */
    public void succeeded(String device, String username) {
        Instant now = clock.instant();
        List<Counter> counters = countersFor(device, username, now);
        attempts.remove(counters.get(0).key());
        for (Counter counter : counters.subList(1, counters.size())) {
            Attempts entry = attempts.get(counter.key());
            if (entry != null) entry.forgetLatest();
        }
        Key here = counters.get(0).key();
        // When the map is full, only entries already in it are refreshed.
        if (!atThisComputer(here.device()) && (known.size() < MAX_ENTRIES || known.containsKey(here))) {
            known.put(here, now);
        }
    }

    /**
     * The current locks of the given users, keyed by username. A lock from before the
     * user's password was last set is left out.
     */
    public Map<String, Lock> locksOf(Map<String, Instant> passwordSetAt) {
        Instant now = clock.instant();
        Map<String, List<Map.Entry<Key, Instant>>> found = new HashMap<>();
        attempts.forEach((key, entry) -> {
            if (key.username() == null || !passwordSetAt.containsKey(key.username())) return;
            Instant until = entry.refusedUntil(now);
            Instant setAt = passwordSetAt.get(key.username());
            if (until == null || (setAt != null && entry.lockedBefore(setAt))) return;
            found.computeIfAbsent(key.username(), name -> new ArrayList<>()).add(Map.entry(key, until));
        });
        Map<String, Lock> locks = new HashMap<>();
        found.forEach((username, refusals) -> locks.put(username, lock(refusals)));
        return locks;
    }

    /** Forgets every count against the user, and returns the lock the user was under, if any. */
    public Optional<Lock> release(String username, Instant passwordSetAt) {
        String name = shortened(username);
        Map<String, Instant> asked = new HashMap<>();
        asked.put(name, passwordSetAt);
        Lock lock = locksOf(asked).get(name);
        attempts.keySet().removeIf(key -> name.equals(key.username()));
        return Optional.ofNullable(lock);
    }

    public void reset() {
        attempts.clear();
        known.clear();
    }

    /** The number of counters held. */
    int size() {
        return attempts.size();
    }

    private List<Counter> countersFor(String device, String username, Instant now) {
        String name = shortened(username);
        String from = String.valueOf(device);
        Counter onTheDevice = new Counter(new Key(from, name), PER_USER_AND_DEVICE);
        if (atThisComputer(from)) return List.of(onTheDevice);
        Counter ofTheDevice = new Counter(new Key(from, null), PER_DEVICE);
        Instant lastIn = known.get(onTheDevice.key());
        if (lastIn != null && now.isBefore(lastIn.plus(KNOWN_FOR))) return List.of(onTheDevice, ofTheDevice);
        return List.of(onTheDevice, ofTheDevice, new Counter(new Key(null, name), PER_USER_ON_THE_NETWORK));
    }


    /** Asked for at most once however many counters want the answer, and never asked unless one gets that far. */
    private static Supplier<Instant> once(Supplier<Instant> supplier) {
        return new Supplier<>() {
            private boolean asked;
            private Instant answer;

            @Override
            public Instant get() {
                if (!asked) {
                    answer = supplier.get();
                    asked = true;
                }
                return answer;
            }
        };
    }

    /** Cuts names longer than 100 characters. */
    private static String shortened(String username) {
        return username.length() > 100 ? username.substring(0, 100) : username;
    }

    /** Whether the address is a loopback address. */
    static boolean isThisComputer(String device) {
        return device.startsWith("127.") || device.equals("0:0:0:0:0:0:0:1") || device.equals("::1");
    }

    /** Until when a user is locked, on which devices, and whether also from devices not known for the user. */
    public record Lock(Instant until, List<String> devices, boolean otherDevices) {
    }

    /** Merges a user's refusals into one lock. */
    private static Lock lock(List<Map.Entry<Key, Instant>> refusals) {
        Instant until = refusals.stream().map(Map.Entry::getValue).max(Instant::compareTo).orElseThrow();
        List<String> devices = refusals.stream()
                .map(refusal -> refusal.getKey().device())
                .filter(device -> device != null)
                .sorted()
                .toList();
        boolean otherDevices = refusals.stream().anyMatch(refusal -> refusal.getKey().device() == null);
        return new Lock(until, devices, otherDevices);
    }

    /** Loopback addresses count as this computer unless the server is hosted. */
    private boolean atThisComputer(String device) {
        return !hosted && isThisComputer(device);
    }

    private void tidy(Instant now) {
        if (attempts.size() > 1000 && now.isAfter(tidiedAt.plus(TIDY_EVERY))) {
            tidiedAt = now;
            attempts.values().removeIf(entry -> entry.isIdle(now));
            known.values().removeIf(lastIn -> !now.isBefore(lastIn.plus(KNOWN_FOR)));
        }
    }

    private static BusinessException refused(Instant now, Instant until) {
        Duration wait = Duration.between(now, until);
        return BusinessException.tooManyRequests("TOO_MANY_ATTEMPTS",
                "Too many wrong passwords; try again in "
                        + Math.max(1, (wait.toSeconds() + 59) / 60) + " minutes",
                wait);
    }

    private static final class Attempts {

        private final Deque<Instant> times = new ArrayDeque<>();
        private Instant refusedUntil = Instant.MIN;
        /** When this counter last reached its limit. */
        private Instant lockedAt = Instant.MIN;
        private Duration longestWindow = Duration.ZERO;

        synchronized Instant refusedUntil(Instant now) {
            return now.isBefore(refusedUntil) ? refusedUntil : null;
        }

        /** Whether the lock began before the given moment; false when the moment is unknown. */
        synchronized boolean lockedBefore(Instant moment) {
            return moment != null && lockedAt.isBefore(moment);
        }

        /** Counts this attempt, or returns until when it is refused, locking when the limit is reached. */
        synchronized Instant count(Instant now, Limit limit, Supplier<Instant> passwordSetAt) {
            if (now.isBefore(refusedUntil)) return refusedUntil;
            longestWindow = limit.window();
            Instant windowStart = now.minus(limit.window());
            while (!times.isEmpty() && !times.peekFirst().isAfter(windowStart)) times.removeFirst();
            // Once full, attempts from before the password was last set no longer count.
            if (times.size() >= limit.attempts()) {
                Instant setAt = passwordSetAt.get();
                while (setAt != null && !times.isEmpty() && times.peekFirst().isBefore(setAt)) times.removeFirst();
            }
            if (times.size() >= limit.attempts()) {
                times.clear();
                lockedAt = now;
                refusedUntil = now.plus(limit.lock());
                return refusedUntil;
            }
            times.addLast(now);
            return null;
        }

        synchronized void forgetLatest() {
            times.pollLast();
        }

        /** Whether nothing is locked and no attempt lies within the window. */
        synchronized boolean isIdle(Instant now) {
            return !now.isBefore(refusedUntil)
                    && (times.isEmpty() || !times.peekLast().isAfter(now.minus(longestWindow)));
        }
    }
}

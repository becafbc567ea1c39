package com.bramefen.common;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

/**
 * The time the register runs on: UTC truncated to microseconds, seen in the shop's time zone.
 *
 * <p>The clock starts in a configured default zone; the zone can be switched at runtime and
 * switched back to the default.
 */
public final class ShopClock extends Clock {

	private final Clock system;
	private final ZoneId defaultZone;
	private volatile ZoneId zone;

	public ShopClock(ZoneId defaultZone) {
		this(Clock.systemUTC(), defaultZone);
	}

	// Package-visible so the underlying clock can be supplied.
	ShopClock(Clock system, ZoneId defaultZone) {
		this.system = system;
		this.defaultZone = Objects.requireNonNull(defaultZone);
		this.zone = defaultZone;
	}

	/** Switch to another zone. */
	public void useZone(ZoneId zone) {
		this.zone = Objects.requireNonNull(zone);
	}

	/**
	 * Return to the default zone.
	 */
	public void useDefaultZone() {
		this.zone = defaultZone;
	}

	@Override
	public ZoneId getZone() {
		return zone;
	}

	@Override
	public Clock withZone(ZoneId zone) {
		return Clock.tick(system.withZone(zone), Duration.ofNanos(1_000L));
	}

	@Override
	public Instant instant() {
		return system.instant().truncatedTo(ChronoUnit.MICROS);
	}

}

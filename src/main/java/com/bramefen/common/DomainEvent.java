package com.bramefen.common;

import java.time.Instant;
import java.util.UUID;

/**
 * A fact that happened in the domain.
 */
public interface DomainEvent {

    /** The kind of aggregate this event belongs to, e.g. {@code Invoice}. */
    String aggregateType();

    /** The id of the aggregate instance the event refers to. */
    UUID aggregateId();

    /** When the fact occurred. */
    Instant occurredAt();

    /** Stable, human-readable event type; defaults to the event class name. */
    default String eventType() {
        return getClass().getSimpleName();
    }
}

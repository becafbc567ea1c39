/*
 * Event record announcing that a product was saved; the three overrides map its own fields onto
 * the DomainEvent accessors, with the aggregate type always Product.
 */
package com.bramefen.catalog;

import com.bramefen.common.DomainEvent;

import java.time.Instant;
import java.util.UUID;

/** A product was created or changed. */
public record ProductSaved(UUID productId, String nameAr, boolean active, Instant at)
        implements DomainEvent {

    @Override public String aggregateType() { return "Product"; }
    @Override public UUID aggregateId() { return productId; }
    @Override public Instant occurredAt() { return at; }
}

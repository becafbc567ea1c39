/*
 * Domain event for a deleted product, keyed by the product id, carrying its Arabic name and the
 * time it happened.
 */
package com.bramefen.catalog;

import com.bramefen.common.DomainEvent;

import java.time.Instant;
import java.util.UUID;

/** A product was deleted. */
public record ProductDeleted(UUID productId, String nameAr, Instant at) implements DomainEvent {

    @Override public String aggregateType() { return "Product"; }
    @Override public UUID aggregateId() { return productId; }
    @Override public Instant occurredAt() { return at; }
}

package com.bramefen.repairs;

import java.util.UUID;

/**
 * What another module may ask of the repairs: record that a repair went out with the sale that
 * paid for it.
 */
public interface RepairApi {

    /** Marks the repair DELIVERED against the sale; returns the repair's number. */
    String deliver(UUID ticketId, UUID saleId, String saleNumber);
}

/*
 * Answers the catalogue's ProductHistory question for appointments. It asks the appointment item
 * repository whether any stored item carries the given product id.
 */
package com.bramefen.appointments.internal;

import com.bramefen.catalog.ProductHistory;

import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Tells the catalogue whether any appointment names a product.
 */
@Component
class AppointmentsOfProducts implements ProductHistory {

    private final AppointmentItemRepository items;

    AppointmentsOfProducts(AppointmentItemRepository items) {
        this.items = items;
    }

    @Override
    public boolean existsFor(UUID productId) {
        // The repository answers directly, so no items are loaded here.
        return items.existsByProductId(productId);
    }
}

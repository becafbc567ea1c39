package com.bramefen.appointments;

import java.util.UUID;

/**
 * What other modules see of appointments: the one thing they ask, which settles a booking whose
 * customer has since paid.
 */
public interface AppointmentApi {

    /**
     * Marks the appointment as paid by the given sale.
     */
    void paidBy(UUID appointmentId, UUID saleId, String saleNumber, boolean keptOffline);
}

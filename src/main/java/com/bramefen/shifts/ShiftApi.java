package com.bramefen.shifts;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** Cash-drawer shifts and the {@link CashMovementType cash movements} recorded in them. */
public interface ShiftApi {

    /** Your open shift; throws when there is none. */
    UUID requireOpenShift(UUID cashierId);

    /** Your open shift, if you have one. */
    Optional<UUID> findOpenShift(UUID cashierId);

    UUID requireDrawer(UUID cashierId);

    /** The shift a sale made while offline belongs to, if any. */
    Optional<UUID> shiftOfOfflineSale(UUID cashierId, UUID shiftId, Instant soldAt);

    /**
     * Takes a shift id, unlike the lookups above that take a cashier id.
     */
    boolean isOpen(UUID shiftId);

    /** When the drawer was opened. */
    Instant openedAt(UUID shiftId);

    /** Records one line of the drawer. */
    void recordCash(
            UUID shiftId,
            String currency,
            BigDecimal amount,
            CashMovementType type,
            String referenceType,
            UUID referenceId);

    /** The cash moved for one reference, per shift and currency. */
    List<CashMoved> cashOf(String referenceType, UUID referenceId);

    /**
     * One element per shift and currency pair, so a reference that moved two currencies yields two
     * elements.
     */
    record CashMoved(UUID shiftId, String currency, BigDecimal amount) {}
}

package com.bramefen.parties;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * What the rest of the system needs from parties: customer and supplier details, resolving who a
 * booking is for and checking credit limits.
 */
public interface PartiesApi {

    CustomerInfo getCustomer(UUID id);

    SupplierInfo getSupplier(UUID id);

    /**
     * Resolves who an appointment belongs to: the customer that was chosen if it exists, an active
     * profile with the same phone, one by the same name, or a fresh profile.
     */
    UUID customerFor(UUID customerId, String name, String phone, String email);

    /**
     * Checks a proposed credit sale against the customer's credit limit. Throws CUSTOMER_INACTIVE for
     * an inactive customer and CREDIT_LIMIT_EXCEEDED with the limit, current debt and new charge when
     * it would not fit. A null limit means the customer has no limit.
     */
    void ensureCreditAvailable(UUID customerId, BigDecimal additionalDebt);

    record CustomerInfo(UUID id, String name, String phone, BigDecimal creditLimit, boolean active) {}

    record SupplierInfo(UUID id, String name, String phone, boolean active) {}
}

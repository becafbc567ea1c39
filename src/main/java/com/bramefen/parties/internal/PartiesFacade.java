package com.bramefen.parties.internal;

import com.bramefen.audit.AuditTrail;
import com.bramefen.common.BusinessException;
import com.bramefen.common.NotFoundException;
import com.bramefen.common.TextNormalizer;
import com.bramefen.ledger.LedgerApi;
import com.bramefen.ledger.PartyType;
import com.bramefen.parties.PartiesApi;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class PartiesFacade implements PartiesApi {

    private final CustomerRepository customers;
    private final SupplierRepository suppliers;
    private final LedgerApi ledger;
    private final AuditTrail audit;

    public PartiesFacade(CustomerRepository customers, SupplierRepository suppliers, LedgerApi ledger, AuditTrail audit) {
        this.customers = customers;
        this.suppliers = suppliers;
        this.ledger = ledger;
        this.audit = audit;
    }

    // The phone identifies the person: a booking with the same number lands on the same profile, even
    // under a differently written name. The name matches only where one side has no phone, so two
    // different people who share a name are not merged.
    @Override
    @Transactional
    public UUID customerFor(UUID customerId, String name, String phone, String email) {
        // An id that is not found is not an error; the customer is then matched by phone or name
        // instead.
        var picked = customerId == null ? null
                : customers.findById(customerId).orElse(null);
        if (picked != null) {
            return filledIn(picked, phone, email);
        }
        // Only active customers are candidates, so a number held only by an inactive profile leads
        // to a new customer.
        var active = customers.findByActiveTrue();
        var digits = digits(phone);
        // If several profiles match, the first one returned by the repository wins.
        var byNumber = digits == null ? null : active.stream()
                .filter(c -> sameNumber(digits, digits(c.getPhone())))
                .findFirst().orElse(null);
        if (byNumber != null) {
            // The phone is not filled in here because the profile already holds the same number,
            // possibly written another way.
            return filledIn(byNumber, null, email);
        }
        var nameKey = TextNormalizer.searchKey(name);
        var byName = active.stream()
                .filter(c -> nameKey.equals(TextNormalizer.searchKey(c.getName()))
                        // A profile with a different phone of its own is not the same person
                        && (digits == null || c.getPhone() == null))
                .findFirst().orElse(null);
        if (byName != null) {
            return filledIn(byName, phone, email);
        }
        var fresh = customers.save(new Customer(name, phone, email, null, BigDecimal.ZERO, null));
        audit.record("CUSTOMER_CREATED", "Customer", fresh.getId(),
                fresh.getName() + ", limit=0, added with an appointment booked for them");
        return fresh.getId();
    }

    /** Fills in the given phone or email on the customer and records it in the audit trail if anything changed. */
    private UUID filledIn(Customer customer, String phone, String email) {
        if (customer.fillIn(phone, email)) {
            audit.record("CUSTOMER_UPDATED", "Customer", customer.getId(),
                    "phone or email given with an appointment booked for them");
        }
        return customer.getId();
    }

    // Only the digits, without leading zeros, so local and international forms of a number can be
    // compared; numbers of different length match when the shorter, of at least 8 digits, is the
    // tail of the longer.
    static String digits(String phone) {
        if (phone == null) {
            return null;
        }
        // A phone with no digits other than zeros becomes null, so it matches no profile by number
        // and does not block a name match.
        var d = TextNormalizer.normalizeDigits(phone).replaceAll("[^0-9]", "").replaceFirst("^0+", "");
        return d.isEmpty() ? null : d;
    }

    static boolean sameNumber(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        // Example: "0612345678" gives "612345678" and "+31 6 1234 5678" gives "31612345678"; the
        // shorter has 9 digits and is the tail of the longer, so they match. Tails of 7 digits or
        // fewer must be exactly equal.
        return a.equals(b) || (Math.min(a.length(), b.length()) >= 8 && (a.endsWith(b) || b.endsWith(a)));
    }

    @Override
    public CustomerInfo getCustomer(UUID customerId) {
        var customer = customers.findById(customerId)
                .orElseThrow(() -> new NotFoundException("Customer", customerId));
        return new CustomerInfo(
                customer.getId(), customer.getName(), customer.getPhone(), customer.getCreditLimit(), customer.isActive());
    }

    @Override
    public SupplierInfo getSupplier(UUID supplierId) {
        var supplier = suppliers.findById(supplierId)
                .orElseThrow(() -> new NotFoundException("Supplier", supplierId));
        return new SupplierInfo(
                supplier.getId(), supplier.getName(), supplier.getPhone(), supplier.isActive());
    }

    @Override
    @Transactional
    public void ensureCreditAvailable(UUID customerId, BigDecimal additionalDebt) {
        var customer = customers.lockById(customerId)
                .orElseThrow(() -> new NotFoundException("Customer", customerId));
        if (!customer.isActive()) {
            throw new BusinessException("CUSTOMER_INACTIVE", "The customer " + customer.getName() + " is not active");
        }
        BigDecimal limit = customer.getCreditLimit();
        // A null limit means no credit ceiling. An inactive customer is still refused before this
        // check.
        if (limit == null) {
            return;
        }
        BigDecimal current = ledger.partyBalance(PartyType.CUSTOMER, customerId);
        // Reaching the limit exactly is allowed. Example: limit 100, balance 60: a further 40
        // passes, 41 is refused.
        if (current.add(additionalDebt).compareTo(limit) > 0) {
            throw new BusinessException(
                    "CREDIT_LIMIT_EXCEEDED",
                    "Credit limit of " + customer.getName() + " is " + limit.toPlainString()
                            + "; current debt " + current.toPlainString()
                            + " plus " + additionalDebt.toPlainString() + " would exceed it");
        }
    }
}

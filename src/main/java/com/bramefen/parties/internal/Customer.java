/*
 * Holds a customer's contact details, an optional credit limit and an active flag, plus a
 * search_text column built from the name and phone. The constructor, update and fillIn all
 * recompute search_text through TextNormalizer.searchKey whenever they set the phone, so the key
 * stays in step. Email, address and notes do not feed the key. A new customer starts active;
 * update replaces every field including the flag, while fillIn only supplies a missing phone or
 * email.
 */
package com.bramefen.parties.internal;

import com.bramefen.common.BaseEntity;
import com.bramefen.common.TextNormalizer;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.math.BigDecimal;

/**
 * A customer of the shop. What they owe is kept in the ledger, not here. A null credit limit
 * means no limit.
 */
@Entity
@Table(name = "customer")
public class Customer extends BaseEntity {

    @Column(name = "name", nullable = false, length = 150)
    private String name;

    @Column(name = "phone", length = 50)
    private String phone;

    @Column(name = "email", length = 254)
    private String email;

    @Column(name = "address", length = 300)
    private String address;

    @Column(name = "credit_limit")
    private BigDecimal creditLimit;

    @Column(name = "notes", length = 500)
    private String notes;

    /**
     * Set to true by the constructor; only update changes it.
     */
    @Column(name = "active", nullable = false)
    private boolean active;

    /** The name and phone as search keys, kept up to date with them. */
    @Column(name = "search_text", nullable = false, length = 500)
    private String searchText;

    protected Customer() {}

    public Customer(String name, String phone, String email, String address, BigDecimal creditLimit,
                    String notes) {
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.address = address;
        this.creditLimit = creditLimit;
        this.notes = notes;
        this.active = true;
        this.searchText = TextNormalizer.searchKey(name, phone);
    }

    public void update(String name, String phone, String email, String address, BigDecimal creditLimit,
                       String notes, boolean active) {
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.address = address;
        this.creditLimit = creditLimit;
        this.notes = notes;
        this.active = active;
        // Recomputed with the new name and phone so that searches find the customer under the
        // edited values.
        this.searchText = TextNormalizer.searchKey(name, phone);
    }

    /** Fills in the phone or email where the customer has none; true when anything changed. */
    public boolean fillIn(String phone, String email) {
        // Reports whether anything was filled in, so the caller can tell a change from a no-op.
        boolean changed = false;
        // Fills the phone only when none is stored and the input is not blank: a stored phone is
        // never overwritten, and an input of "  " changes nothing.
        if (this.phone == null && TextNormalizer.blankToNull(phone) != null) {
            this.phone = TextNormalizer.blankToNull(phone);
            // Only a phone change touches the key, since the email is not part of it.
            this.searchText = TextNormalizer.searchKey(name, this.phone);
            changed = true;
        }
        if (this.email == null && TextNormalizer.blankToNull(email) != null) {
            this.email = TextNormalizer.blankToNull(email);
            changed = true;
        }
        return changed;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getAddress() {
        return address;
    }

    public BigDecimal getCreditLimit() {
        return creditLimit;
    }

    public String getNotes() {
        return notes;
    }

    public boolean isActive() {
        return active;
    }
}

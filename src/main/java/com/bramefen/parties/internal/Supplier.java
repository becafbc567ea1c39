/*
 * Holds a supplier's name, phone, address, notes and active flag, plus a search_text column built
 * from the name and phone. The constructor and update both recompute the key through
 * TextNormalizer.searchKey, so it follows every change to the name or phone. A new supplier starts
 * active, and update replaces every field including the flag.
 */
package com.bramefen.parties.internal;

import com.bramefen.common.BaseEntity;
import com.bramefen.common.TextNormalizer;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/** A supplier of the shop. What the shop owes them is kept in the ledger, not here. */
@Entity
@Table(name = "supplier")
public class Supplier extends BaseEntity {

    @Column(name = "name", nullable = false, length = 150)
    private String name;

    @Column(name = "phone", length = 50)
    private String phone;

    @Column(name = "address", length = 300)
    private String address;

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

    protected Supplier() {}

    public Supplier(String name, String phone, String address, String notes) {
        this.name = name;
        this.phone = phone;
        this.address = address;
        this.notes = notes;
        this.active = true;
        this.searchText = TextNormalizer.searchKey(name, phone);
    }

    public void update(String name, String phone, String address, String notes, boolean active) {
        this.name = name;
        this.phone = phone;
        this.address = address;
        this.notes = notes;
        this.active = active;
        // Rebuilt from the new name and phone so that searches match the edited values.
        this.searchText = TextNormalizer.searchKey(name, phone);
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    public String getNotes() {
        return notes;
    }

    public boolean isActive() {
        return active;
    }
}

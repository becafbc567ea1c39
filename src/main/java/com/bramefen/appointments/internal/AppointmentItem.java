/*
 * Maps one row of appointment_item: a required link to its Appointment, a required int seq, and
 * the product's id and name as stored at booking. JPA uses the protected constructor, and code in
 * this package builds an item with the other one.
 */
package com.bramefen.appointments.internal;

import com.bramefen.common.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.UUID;

/**
 * A service booked in an appointment, under the name it had when it was booked.
 */
@Entity
@Table(name = "appointment_item")
public class AppointmentItem extends BaseEntity {

    /**
     * Lazy, so the Appointment is only loaded when it is first touched. Being required on both
     * sides means every item belongs to an appointment.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "appointment_id", nullable = false)
    private Appointment appointment;

    @Column(name = "seq", nullable = false)
    private int seq;

    @Column(name = "product_id", nullable = false)
    private UUID productId;

    @Column(name = "product_name", nullable = false, length = 200)
    private String productName;

    protected AppointmentItem() {
    }

    /**
     * No checks are made here, so the values are stored exactly as passed.
     */
    AppointmentItem(Appointment appointment, int seq, UUID productId, String productName) {
        this.appointment = appointment;
        this.seq = seq;
        this.productId = productId;
        this.productName = productName;
    }

    public UUID getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }
}

/*
 * Models one repair ticket as a JPA entity with a one-way status machine and an append-only
 * history. The constructor starts every ticket at RECEIVED with event 0. moveTo handles staff
 * moves, checked against Status.next, while deliveredBy is the only path to DELIVERED and takes
 * the paying sale's id and number. Each accepted step appends a RepairTicketEvent whose seq is the
 * list size at that moment, and the cascade saves the events with the ticket. seq stays gapless
 * only while events are added through these methods.
 */
package com.bramefen.repairs.internal;

import com.bramefen.common.BaseEntity;
import com.bramefen.common.BusinessException;
import com.bramefen.common.TextNormalizer;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.hibernate.annotations.BatchSize;

/**
 * A device left with the shop for repair.
 *
 * <p>Its status moves on by {@link #moveTo}; only the sale that pays for it delivers it, by
 * {@link #deliveredBy}. Every step is kept as an event.
 */
@Entity
@Table(name = "repair_ticket")
public class RepairTicket extends BaseEntity {

    public enum Status {
        RECEIVED, IN_PROGRESS, READY, DELIVERED, RETURNED;

        /** Where this can go next. DELIVERED comes only from a sale. */
        Set<Status> next() {
            return switch (this) {
                case RECEIVED -> Set.of(IN_PROGRESS, READY, RETURNED);
                case IN_PROGRESS -> Set.of(READY, RETURNED);
                case READY -> Set.of(IN_PROGRESS, RETURNED);
                case DELIVERED, RETURNED -> Set.of();
            };
        }
    }

    @Column(name = "number", nullable = false, updatable = false, length = 30)
    private String number;

    @Column(name = "received_at", nullable = false, updatable = false)
    private Instant receivedAt;

    @Column(name = "customer_name", nullable = false, length = 200)
    private String customerName;

    @Column(name = "customer_phone", nullable = false, length = 50)
    private String customerPhone;

    @Column(name = "device", nullable = false, length = 200)
    private String device;

    @Column(name = "serial_number", length = 60)
    private String serialNumber;

    /**
     * Built once in the constructor from the customer name and the device by
     * TextNormalizer.searchKey; nothing in this class updates it.
     */
    @Column(name = "search_text", nullable = false, length = 500)
    private String searchText;

    @Column(name = "problem", nullable = false, length = 500)
    private String problem;

    @Column(name = "accessories", length = 300)
    private String accessories;

    @Column(name = "estimate")
    private BigDecimal estimate;

    @Column(name = "promised_on")
    private LocalDate promisedOn;

    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 20)
    private Status status;

    @Column(name = "received_by_username", nullable = false, updatable = false, length = 50)
    private String receivedByUsername;

    @Column(name = "ready_at")
    private Instant readyAt;

    @Column(name = "delivered_at")
    private Instant deliveredAt;

    @Column(name = "sale_id")
    private UUID saleId;

    @Column(name = "sale_number", length = 30)
    private String saleNumber;

    /**
     * Held in seq order. The size of this list gives the next event's seq, so the list must hold
     * every event of the ticket when a step is added.
     */
    @OneToMany(mappedBy = "ticket", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("seq ASC")
    @BatchSize(size = 50)
    private List<RepairTicketEvent> events = new ArrayList<>();

    /**
     * No-argument constructor for JPA; it leaves every field unset.
     */
    protected RepairTicket() {
    }

    RepairTicket(String number, Instant receivedAt, String customerName, String customerPhone,
                 String device, String serialNumber, String problem, String accessories,
                 BigDecimal estimate, LocalDate promisedOn, String receivedByUsername) {
        this.number = number;
        this.receivedAt = receivedAt;
        this.customerName = customerName;
        this.customerPhone = customerPhone;
        this.device = device;
        this.serialNumber = serialNumber;
        this.searchText = TextNormalizer.searchKey(customerName, device);
        this.problem = problem;
        this.accessories = accessories;
        this.estimate = estimate;
        this.promisedOn = promisedOn;
        this.status = Status.RECEIVED;
        this.receivedByUsername = receivedByUsername;
        // The first event has seq 0, the same time and user as the ticket, and no note.
        events.add(new RepairTicketEvent(this, 0, receivedAt, Status.RECEIVED, null, receivedByUsername));
    }

    void moveTo(Status next, String note, Instant at, String byUsername) {
        // A READY ticket asked to become RECEIVED fails with REPAIR_STATUS_INVALID. Asked to
        // become DELIVERED, the message adds that only the paying sale can do it.
        if (!status.next().contains(next)) {
            throw BusinessException.conflict("REPAIR_STATUS_INVALID", number + " is " + status
                    + ": it can't become " + next
                    + (next == Status.DELIVERED ? " but by the sale at the till that pays for it" : ""));
        }
        this.status = next;
        // readyAt is overwritten each time the ticket reaches READY, so after READY, IN_PROGRESS,
        // READY it holds the later time. Leaving READY does not clear it.
        if (next == Status.READY) {
            this.readyAt = at;
        }
        // seq follows the list size: RECEIVED is 0, IN_PROGRESS 1, READY 2, then DELIVERED 3.
        this.events.add(new RepairTicketEvent(this, events.size(), at, next, note, byUsername));
    }

    /**
     * Accepted from RECEIVED, IN_PROGRESS or READY without going through Status.next, so a ticket
     * can be delivered before it is marked ready.
     */
    void deliveredBy(UUID saleId, String saleNumber, Instant at, String byUsername) {
        if (status == Status.DELIVERED) {
            throw BusinessException.conflict("REPAIR_DELIVERED",
                    number + " was delivered already, by " + this.saleNumber);
        }
        // A ticket given back unrepaired is final too.
        if (status == Status.RETURNED) {
            throw BusinessException.conflict("REPAIR_RETURNED", number + " was given back unrepaired");
        }
        this.status = Status.DELIVERED;
        this.deliveredAt = at;
        this.saleId = saleId;
        this.saleNumber = saleNumber;
        // The sale's number goes into the event's note, so the history shows which sale delivered
        // the device.
        this.events.add(new RepairTicketEvent(this, events.size(), at, Status.DELIVERED, saleNumber, byUsername));
    }

    public String getNumber() {
        return number;
    }

    public Instant getReceivedAt() {
        return receivedAt;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public String getDevice() {
        return device;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getProblem() {
        return problem;
    }

    public String getAccessories() {
        return accessories;
    }

    public BigDecimal getEstimate() {
        return estimate;
    }

    public LocalDate getPromisedOn() {
        return promisedOn;
    }

    public Status getStatus() {
        return status;
    }

    public String getReceivedByUsername() {
        return receivedByUsername;
    }

    public Instant getReadyAt() {
        return readyAt;
    }

    public Instant getDeliveredAt() {
        return deliveredAt;
    }

    public UUID getSaleId() {
        return saleId;
    }

    public String getSaleNumber() {
        return saleNumber;
    }

    public List<RepairTicketEvent> getEvents() {
        return events;
    }
}

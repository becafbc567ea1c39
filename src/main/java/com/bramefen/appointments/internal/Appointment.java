package com.bramefen.appointments.internal;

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

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.hibernate.annotations.BatchSize;

/**
 * An appointment in the diary: a customer booked with someone from the team, at a day and time, the
 * services they booked for, and at the end the sale at the till that pays for it.
 */
@Entity
@Table(name = "appointment")
public class Appointment extends BaseEntity {

    @Column(name = "team_member_id", nullable = false)
    private UUID teamMemberId;

    @Column(name = "starts_at", nullable = false)
    private Instant startsAt;

    @Column(name = "ends_at", nullable = false)
    private Instant endsAt;

    @Column(name = "customer_name", nullable = false, length = 100)
    private String customerName;

    @Column(name = "customer_phone", length = 50)
    private String customerPhone;

    @Column(name = "customer_email", length = 254)
    private String customerEmail;

    // Only the id of the customer's card is kept, fixed at booking.
    @Column(name = "customer_id", updatable = false)
    private UUID customerId;

    @Column(name = "search_text", nullable = false, length = 200)
    private String searchText;

    @Column(name = "note", length = 200)
    private String note;

    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 20)
    private Status status;

    @Column(name = "booked_by_username", nullable = false, updatable = false, length = 50)
    private String bookedByUsername;

    @Column(name = "closed_at")
    private Instant closedAt;

    @Column(name = "closed_by_username", length = 50)
    private String closedByUsername;

    @Column(name = "sale_id")
    private UUID saleId;

    @Column(name = "sale_number", length = 30)
    private String saleNumber;

    @Column(name = "reminder_sent_at")
    private Instant reminderSentAt;

    @Column(name = "reminder_tries", nullable = false)
    private short reminderTries;

    @Column(name = "reminder_tried_at")
    private Instant reminderTriedAt;

    @Column(name = "reminder_error", length = 300)
    private String reminderError;

    public enum Status {
        /** Waiting for its customer. */
        BOOKED,
        /** Paid by the sale at the till that names it. */
        DONE,
        /** Called off before anyone came. */
        CANCELLED,
        /** Did not come. */
        NO_SHOW;

        Set<Status> next() {
            return this == BOOKED ? Set.of(CANCELLED, NO_SHOW) : Set.of();
        }

        /** Blocks its spot in the diary and its time to the team member. */
        boolean holdsTheChair() {
            return this == BOOKED || this == DONE;
        }
    }

    /** How a payment was received, depending on the state the appointment was in. */
    enum Paid {
        PAID, PAID_ALTHOUGH_CANCELLED, PAID_ALTHOUGH_NOT_COME, PAID_BEFORE
    }

    /**
     * What a service item carries over: its id, and the name it was booked under, so the diary still
     * shows what was agreed once someone has renamed the service.
     */
    record Booked(UUID productId, String productName) {
    }

    @OneToMany(mappedBy = "appointment", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("seq ASC")
    @BatchSize(size = 50)
    private List<AppointmentItem> items = new ArrayList<>();

    protected Appointment() {
    }

    Appointment(UUID teamMemberId, Instant startsAt, Instant endsAt, UUID customerId, String customerName,
            String customerPhone, String customerEmail, String note, List<Booked> services, String username) {
        this.teamMemberId = teamMemberId;
        this.customerId = customerId;
        this.startsAt = startsAt;
        this.endsAt = endsAt;
        this.customerName = customerName;
        this.customerPhone = customerPhone;
        this.customerEmail = customerEmail;
        this.searchText = TextNormalizer.searchKey(customerName, customerPhone);
        this.note = note;
        this.status = Status.BOOKED;
        this.bookedByUsername = username;

        add(services);
    }

    /**
     * Changes the state and reports whether it changed; moving to the current state does nothing.
     */
    boolean moveTo(Status to, Instant now, String username) {
        if (to == status) {
            return false;
        }
        if (!status.next().contains(to)) {
            throw BusinessException.conflict("APPOINTMENT_STATUS_INVALID", customerName + "'s appointment is "
                    + status + ": it can't become " + to
                    + (to == Status.DONE ? " but by the sale at the till that pays for it" : ""));
        }
        // Its time has to have come.
        if (to == Status.NO_SHOW && now.isBefore(startsAt)) {
            throw new BusinessException("APPOINTMENT_NOT_STARTED",
                    customerName + "'s appointment hasn't started yet");
        }
        status = to;
        closedAt = now;
        closedByUsername = username;
        return true;
    }

    /**
     * Marks the appointment paid by the sale, whatever state it had ended in.
     *
     * @param keptOffline the sale was kept offline: paying an already paid appointment again is then
     *     reported as {@link Paid#PAID_BEFORE} instead of being refused
     */
    Paid paidBy(UUID sale, String number, Instant now, String username, boolean keptOffline) {
        if (status == Status.DONE) {
            if (!keptOffline) {
                throw BusinessException.conflict("APPOINTMENT_DONE",
                        customerName + "'s appointment was paid already, by " + saleNumber);
            }
            return Paid.PAID_BEFORE;
        }
        Paid arrived = status == Status.CANCELLED ? Paid.PAID_ALTHOUGH_CANCELLED
                : status == Status.NO_SHOW ? Paid.PAID_ALTHOUGH_NOT_COME
                : Paid.PAID;
        status = Status.DONE;
        saleId = sale;
        saleNumber = number;
        closedAt = now;
        closedByUsername = username;
        return arrived;
    }

    /**
     * Changes anything but the status. A new start or email address resets the reminder.
     */
    boolean change(UUID teamMemberId, Instant startsAt, Instant endsAt, String customerName, String customerPhone,
            String customerEmail, String note, List<Booked> services) {
        if (status != Status.BOOKED) {
            throw BusinessException.conflict("APPOINTMENT_STATUS_INVALID",
                    this.customerName + "'s appointment is " + status + ": only a booked one is changed");
        }
        boolean mustBeReminded = !startsAt.equals(this.startsAt) || !Objects.equals(customerEmail, this.customerEmail);
        boolean changed = !teamMemberId.equals(this.teamMemberId)
                || mustBeReminded
                || !endsAt.equals(this.endsAt)
                || !customerName.equals(this.customerName)
                || !Objects.equals(customerPhone, this.customerPhone)
                || !Objects.equals(note, this.note)
                || services != null;

        if (mustBeReminded) {
            this.customerEmail = customerEmail;
            this.reminderSentAt = null;
            this.reminderTries = 0;
            this.reminderTriedAt = null;
            this.reminderError = null;
        }
        this.teamMemberId = teamMemberId;
        this.startsAt = startsAt;
        this.endsAt = endsAt;
        this.customerName = customerName;
        this.customerPhone = customerPhone;
        this.note = note;
        this.searchText = TextNormalizer.searchKey(customerName, customerPhone);
        if (services != null) {
            items.clear();
            add(services);
        }
        return changed;
    }

    private void add(List<Booked> services) {
        services.forEach(service -> items
                .add(new AppointmentItem(this, items.size(), service.productId(), service.productName())));
    }

    List<UUID> serviceIds() {
        return items.stream().map(AppointmentItem::getProductId).toList();
    }

    /**
     * The name each service was booked under, keyed by its id.
     */
    Map<UUID, String> bookedNames() {
        Map<UUID, String> names = new LinkedHashMap<>();
        items.forEach(item -> names.putIfAbsent(item.getProductId(), item.getProductName()));
        return names;
    }

    public UUID getTeamMemberId() {
        return teamMemberId;
    }

    public Instant getStartsAt() {
        return startsAt;
    }

    public Instant getEndsAt() {
        return endsAt;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public UUID getCustomerId() {
        return customerId;
    }

    /** Where the reminder goes. */
    public String getCustomerEmail() {
        return customerEmail;
    }

    /** When the reminder was sent. */
    public Instant getReminderSentAt() {
        return reminderSentAt;
    }

    /** Why the reminder has not gone, while it has not. */
    public String getReminderError() {
        return reminderSentAt == null ? reminderError : null;
    }

    public String getSearchText() {
        return searchText;
    }

    public String getNote() {
        return note;
    }

    public Status getStatus() {
        return status;
    }

    public String getBookedByUsername() {
        return bookedByUsername;
    }

    public Instant getClosedAt() {
        return closedAt;
    }

    public String getClosedByUsername() {
        return closedByUsername;
    }

    public UUID getSaleId() {
        return saleId;
    }

    public String getSaleNumber() {
        return saleNumber;
    }

    public List<AppointmentItem> getItems() {
        return items;
    }
}

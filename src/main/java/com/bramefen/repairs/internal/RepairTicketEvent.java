/*
 * Records one status step of a repair ticket as its own row, linked to the ticket and ordered by
 * seq. JPA writes every column only on insert. RepairTicket creates these events through the
 * package-level constructor, and the response mapping reads them through the getters.
 */
package com.bramefen.repairs.internal;

import com.bramefen.common.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.Instant;

/** One step in a ticket's history. */
@Entity
@Table(name = "repair_ticket_event")
public class RepairTicketEvent extends BaseEntity {

    /**
     * Has no eager fetch and no getter; the event holds it only to fill the ticket_id column.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "ticket_id", nullable = false, updatable = false)
    private RepairTicket ticket;

    @Column(name = "seq", nullable = false, updatable = false)
    private int seq;

    @Column(name = "occurred_at", nullable = false, updatable = false)
    private Instant occurredAt;

    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, updatable = false, length = 20)
    private RepairTicket.Status status;

    /**
     * Null for RECEIVED and for moves sent without a note. On a DELIVERED event it holds the sale
     * number.
     */
    @Column(name = "note", updatable = false, length = 300)
    private String note;

    @Column(name = "by_username", nullable = false, updatable = false, length = 50)
    private String byUsername;

    protected RepairTicketEvent() {
    }

    /**
     * seq is set by the ticket to the size of its events list at that moment.
     */
    RepairTicketEvent(RepairTicket ticket, int seq, Instant occurredAt, RepairTicket.Status status,
                      String note, String byUsername) {
        this.ticket = ticket;
        this.seq = seq;
        this.occurredAt = occurredAt;
        this.status = status;
        this.note = note;
        this.byUsername = byUsername;
    }

    public Instant getOccurredAt() {
        return occurredAt;
    }

    public RepairTicket.Status getStatus() {
        return status;
    }

    public String getNote() {
        return note;
    }

    public String getByUsername() {
        return byUsername;
    }
}

/*
 * Runs the repair ticket workflow: taking devices in under a fresh REPAIR document number,
 * searching, moving status, and delivery on behalf of a sale through RepairApi. Every public
 * method runs in a transaction from the class-level annotation, and the reads run read-only.
 * Changing calls load the ticket through lock, let the entity check and record the step, then
 * write an audit record. The changed ticket is not saved again, since it is a managed entity in
 * the open transaction. The Clock and the current user supply every timestamp and username.
 */
package com.bramefen.repairs.internal;

import static com.bramefen.common.TextNormalizer.blankToNull;
import static com.bramefen.common.TextNormalizer.normalizeDigits;

import com.bramefen.audit.AuditTrail;
import com.bramefen.common.CurrentUserProvider;
import com.bramefen.common.DocumentNumbers;
import com.bramefen.common.DocumentType;
import com.bramefen.common.NotFoundException;
import com.bramefen.common.PageResult;
import com.bramefen.common.Paging;
import com.bramefen.common.TextNormalizer;
import com.bramefen.repairs.RepairApi;

import java.time.Clock;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Locale;
import java.util.UUID;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The repairs book. {@link #deliver} is what a sale calls to hand a repair back: the repair
 * ticket then points at the sale.
 */
@Service
@Transactional
public class RepairService implements RepairApi {

    private final RepairTicketRepository tickets;
    private final DocumentNumbers numbers;
    private final CurrentUserProvider currentUser;
    private final AuditTrail audit;
    private final Clock clock;

    public RepairService(RepairTicketRepository tickets, DocumentNumbers numbers,
                  CurrentUserProvider currentUser, AuditTrail audit, Clock clock) {
        this.tickets = tickets;
        this.numbers = numbers;
        this.currentUser = currentUser;
        this.audit = audit;
        this.clock = clock;
    }

    // --- receiving ---------------------------------------------------------------------------

    public RepairDtos.RepairResponse create(RepairDtos.RepairRequest r) {
        // Phone and serial are stored through the same phone and serial helpers that list applies
        // to a query, so a stored value and a search for it end up in the same form.
        RepairTicket ticket = new RepairTicket(numbers.next(DocumentType.REPAIR), clock.instant(),
                r.customerName().trim(), phone(r.customerPhone()), r.device().trim(),
                serial(r.serialNumber()), r.problem().trim(), blankToNull(r.accessories()),
                r.estimate(), r.promisedOn(), currentUser.get().username());
        tickets.save(ticket);
        audit.record("REPAIR_RECEIVED", "RepairTicket", ticket.getId(),
                ticket.getNumber() + ": " + ticket.getDevice() + " of " + ticket.getCustomerName());
        return RepairDtos.RepairResponse.of(ticket);
    }

    // --- reading -----------------------------------------------------------------------------

    @Transactional(readOnly = true)
    public RepairDtos.RepairResponse get(UUID id) {
        return RepairDtos.RepairResponse.of(tickets.findById(id)
                .orElseThrow(() -> new NotFoundException("Repair", id)));
    }

    @Transactional(readOnly = true)
    public PageResult<RepairDtos.RepairResponse> list(Collection<RepairTicket.Status> statuses,
                                              String q, int page, int size) {
        String text = blankToNull(q);
        // The query read as a ticket number, a serial and a phone, each written the way its
        // column holds it.
        String number = text == null ? null : normalizeDigits(text).replaceAll("\\s", "").toUpperCase(Locale.ROOT);
        // A query with no digits and no '+' becomes an empty string here, not null.
        String digits = text == null ? null : phone(text);
        String pattern = text == null ? null : TextNormalizer.containsPattern(text);
        // A null or empty status filter is widened to every status, so the search always gets a
        // non-empty set.
        return PageResult.of(tickets.search(
                statuses == null || statuses.isEmpty() ? EnumSet.allOf(RepairTicket.Status.class) : statuses,
                number, serial(text), digits, pattern, Paging.of(page, size, Sort.unsorted())),
                RepairDtos.RepairResponse::of);
    }

    // --- repairing ---------------------------------------------------------------------------

    public RepairDtos.RepairResponse move(UUID id, RepairDtos.StatusRequest request) {
        RepairTicket ticket = lock(id);
        ticket.moveTo(request.status(), blankToNull(request.note()), clock.instant(),
                currentUser.get().username());
        // The audit action is built from the new status, so IN_PROGRESS gives REPAIR_IN_PROGRESS.
        // The event keeps the note after blankToNull, while the audit detail uses it as sent.
        audit.record("REPAIR_" + request.status(), "RepairTicket", ticket.getId(),
                ticket.getNumber() + (request.note() == null ? "" : ": " + request.note()));
        return RepairDtos.RepairResponse.of(ticket);
    }

    // --- delivery by a sale ------------------------------------------------------------------

    @Override
    public String deliver(UUID ticketId, UUID saleId, String saleNumber) {
        // Returns the ticket's number to the calling sale. The sale's number is also stored as the
        // note of the DELIVERED event.
        RepairTicket ticket = lock(ticketId);
        ticket.deliveredBy(saleId, saleNumber, clock.instant(), currentUser.get().username());
        audit.record("REPAIR_DELIVERED", "RepairTicket", ticket.getId(),
                ticket.getNumber() + " by " + saleNumber);
        return ticket.getNumber();
    }

    // --- helpers -----------------------------------------------------------------------------

    private RepairTicket lock(UUID id) {
        // Shared by move and deliver; an unknown id throws NotFoundException("Repair", id) before
        // any change is made.
        return tickets.lockById(id).orElseThrow(() -> new NotFoundException("Repair", id));
    }

    /** Spaces, dashes and slashes dropped and letters upper-cased; null when nothing is left. */
    static String serial(String raw) {
        // Null stays null. Otherwise, after normalizeDigits, "ab-12/3 4" becomes "AB1234", and a
        // string made only of spaces, dashes or slashes ends as null.
        return raw == null ? null : blankToNull(normalizeDigits(raw).replaceAll("[\\s\\-/]", "").toUpperCase(Locale.ROOT));
    }

    /** Only the digits and '+' of a phone number are kept. */
    static String phone(String raw) {
        // Unlike serial, this never turns a string into null. After normalizeDigits, "+31 (6)
        // 12-34" gives "+3161234".
        return normalizeDigits(raw).replaceAll("[^0-9+]", "");
    }
}

/*
 * Manages supplier records and shows their ledger positions. Create and update write the supplier
 * row, while reads and most writes attach per-currency balances fetched from LedgerApi, which
 * toResponse sums and sorts. Payments, payment history, undo and opening balances are handed to
 * PartyPaymentService with PartyType.SUPPLIER only after find has confirmed the supplier exists,
 * so an unknown id raises NotFoundException before any ledger or payment work. Every public method
 * runs in a transaction, and the lookup methods mark theirs read-only.
 */
package com.bramefen.parties.internal;

import com.bramefen.audit.AuditTrail;
import com.bramefen.common.BaseEntity;
import com.bramefen.common.NotFoundException;
import com.bramefen.common.PageResult;
import com.bramefen.common.Paging;
import com.bramefen.common.TextNormalizer;
import com.bramefen.currency.CurrencyApi;
import com.bramefen.ledger.LedgerApi;
import com.bramefen.ledger.PartyType;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SupplierService {

    private final SupplierRepository suppliers;
    private final LedgerApi ledger;
    private final CurrencyApi currency;
    private final PartyPaymentService payments;
    private final AuditTrail audit;

    public SupplierService(
            SupplierRepository suppliers,
            LedgerApi ledger,
            CurrencyApi currency,
            PartyPaymentService payments,
            AuditTrail audit) {
        this.suppliers = suppliers;
        this.ledger = ledger;
        this.currency = currency;
        this.payments = payments;
        this.audit = audit;
    }

    public PartyDtos.SupplierResponse create(PartyDtos.SupplierRequest request) {
        // The name is trimmed and phone, address and notes go through TextNormalizer.blankToNull;
        // saving first gives the entity the id that the audit record uses.
        Supplier supplier = suppliers.save(new Supplier(
                request.name().trim(),
                TextNormalizer.blankToNull(request.phone()),
                TextNormalizer.blankToNull(request.address()),
                TextNormalizer.blankToNull(request.notes())));
        audit.record("SUPPLIER_CREATED", "Supplier", supplier.getId(), supplier.getName());
        // A new supplier is answered with an empty balance list, so no ledger call is made and the
        // total comes out as zero.
        return toResponse(supplier, List.of());
    }

    public PartyDtos.SupplierResponse update(UUID id, PartyDtos.SupplierRequest request) {
        Supplier supplier = find(id);
        // A null active flag keeps the supplier's current state. No save call follows; the change
        // is made on the entity loaded by find inside this transaction.
        supplier.update(
                request.name().trim(),
                TextNormalizer.blankToNull(request.phone()),
                TextNormalizer.blankToNull(request.address()),
                TextNormalizer.blankToNull(request.notes()),
                request.active() == null ? supplier.isActive() : request.active());
        return toResponse(supplier, ledger.partyBalancesByCurrency(PartyType.SUPPLIER, id));
    }

    @Transactional(readOnly = true)
    public PartyDtos.SupplierResponse get(UUID id) {
        return toResponse(find(id), ledger.partyBalancesByCurrency(PartyType.SUPPLIER, id));
    }

    /** Balances for the whole page are fetched in one call, not one call per supplier. */
    @Transactional(readOnly = true)
    public PageResult<PartyDtos.SupplierResponse> search(String query, int page, int size) {
        Pageable pageable = Paging.of(page, size, Sort.by("name"));
        // A null or blank query lists every supplier in name order; anything else becomes a
        // contains pattern before the repository search.
        Page<Supplier> result = query == null || query.isBlank()
                ? suppliers.findAll(pageable)
                : suppliers.search(TextNormalizer.containsPattern(query), pageable);
        // Only the current page's ids go to the ledger in one batch call, and each row then takes
        // its own list from the returned map.
        Map<UUID, List<LedgerApi.CurrencyBalance>> balances = ledger.partyBalancesByCurrency(PartyType.SUPPLIER,
                result.getContent().stream().map(BaseEntity::getId).toList());
        return PageResult.of(result, supplier -> toResponse(supplier, balances.get(supplier.getId())));
    }

    @Transactional(readOnly = true)
    public List<PartyDtos.SupplierResponse> creditors() {
        // Only suppliers that carry a non-zero balance are loaded.
        Map<UUID, List<LedgerApi.CurrencyBalance>> balances = ledger.nonZeroPartyBalancesByCurrency(PartyType.SUPPLIER);
        // A ledger id with no matching supplier row is dropped by the next filter rather than
        // failing.
        Map<UUID, Supplier> byId = suppliers.findAllById(balances.keySet()).stream()
                .collect(Collectors.toMap(BaseEntity::getId, Function.identity()));
        return balances.entrySet().stream()
                .filter(entry -> byId.containsKey(entry.getKey()))
                .map(entry -> toResponse(byId.get(entry.getKey()), entry.getValue()))
                .filter(supplier -> supplier.balances().stream().anyMatch(balance -> balance.amount().signum() > 0))
                .sorted(Comparator.comparing(PartyDtos.SupplierResponse::balance).reversed())
                .toList();
    }

    @Transactional(readOnly = true)
    public List<LedgerApi.StatementLine> statement(UUID id) {
        find(id); // fails for an unknown supplier instead of returning an empty statement
        return ledger.partyStatement(PartyType.SUPPLIER, id);
    }

    public PartyDtos.PaymentResponse pay(UUID id, PartyDtos.PaymentRequest request) {
        Supplier supplier = find(id);
        return payments.record(PartyType.SUPPLIER, id, supplier.getName(), request);
    }

    @Transactional(readOnly = true)
    public List<PartyDtos.PaymentResponse> paymentHistory(UUID id) {
        find(id);
        return payments.history(PartyType.SUPPLIER, id);
    }

    public PartyDtos.PaymentResponse undoPayment(UUID id, UUID paymentId, String reason) {
        find(id);
        return payments.undo(PartyType.SUPPLIER, id, paymentId, reason);
    }

    public PartyDtos.SupplierResponse undoOpeningBalance(UUID id, String entryNumber, String reason) {
        Supplier supplier = find(id);
        payments.undoOpeningBalance(PartyType.SUPPLIER, id, entryNumber, reason);
        // Balances are re-read after the undo, inside the same transaction, so the response is
        // built from the ledger state that follows it.
        return toResponse(supplier, ledger.partyBalancesByCurrency(PartyType.SUPPLIER, id));
    }

    public PartyDtos.SupplierResponse openingBalance(UUID id, PartyDtos.OpeningBalanceRequest request) {
        Supplier supplier = find(id);
        payments.openingBalance(PartyType.SUPPLIER, id, supplier.getName(), request);
        return toResponse(supplier, ledger.partyBalancesByCurrency(PartyType.SUPPLIER, id));
    }

    private Supplier find(UUID id) {
        // Every id-based method calls this first, and an absent supplier becomes NotFoundException
        // carrying the entity name and id.
        return suppliers.findById(id).orElseThrow(() -> new NotFoundException("Supplier", id));
    }

    /** @param owed this supplier's per-currency balances. */
    private PartyDtos.SupplierResponse toResponse(Supplier supplier, List<LedgerApi.CurrencyBalance> owed) {
        String base = currency.baseCurrency();
        // The total sums baseAmount over every entry, including entries whose own amount is zero
        // and which the list below leaves out.
        BigDecimal total = owed.stream().map(LedgerApi.CurrencyBalance::baseAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        List<PartyDtos.CurrencyAmount> balances = owed.stream()
                .filter(balance -> balance.amount().signum() != 0)
                .map(balance -> new PartyDtos.CurrencyAmount(
                        balance.currency() == null ? base : balance.currency(), balance.amount()))
                .sorted(Comparator
                        .comparing((PartyDtos.CurrencyAmount balance) -> !balance.currency().equals(base))
                        .thenComparing(PartyDtos.CurrencyAmount::currency))
                .toList();
        return new PartyDtos.SupplierResponse(supplier.getId(), supplier.getName(), supplier.getPhone(),
                supplier.getAddress(), supplier.getNotes(), supplier.isActive(), total, balances);
    }
}

/*
 * Application service behind the customer endpoints: it keeps customer records in
 * CustomerRepository, reads balances and statements from LedgerApi, and hands payments and opening
 * balances to PartyPaymentService. Each method that takes an id first loads the customer or fails
 * with NotFoundException, so the ledger and payment service are reached only for a known id.
 * Balances are not read from Customer here; each response gets a balance fetched for that call, or
 * zero for a new customer. Creates and updates are written to AuditTrail. The class-level
 * transaction covers the writes, while the reads are marked read-only.
 */
package com.bramefen.parties.internal;

import com.bramefen.audit.AuditTrail;
import com.bramefen.common.BaseEntity;
import com.bramefen.common.CurrentUserProvider;
import com.bramefen.common.NotFoundException;
import com.bramefen.common.PageResult;
import com.bramefen.common.Paging;
import com.bramefen.common.Role;
import com.bramefen.common.TextNormalizer;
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
public class CustomerService {

    private final CustomerRepository customers;
    private final LedgerApi ledger;
    private final PartyPaymentService payments;
    private final CurrentUserProvider currentUser;
    private final AuditTrail audit;

    public CustomerService(
            CustomerRepository customers,
            LedgerApi ledger,
            PartyPaymentService payments,
            CurrentUserProvider currentUser,
            AuditTrail audit) {
        this.customers = customers;
        this.ledger = ledger;
        this.payments = payments;
        this.currentUser = currentUser;
        this.audit = audit;
    }

    public PartyDtos.CustomerResponse create(PartyDtos.CustomerRequest request) {
        // A cashier cannot give a new customer a credit limit.
        BigDecimal creditLimit = currentUser.get().role() == Role.CASHIER ? BigDecimal.ZERO : request.creditLimit();
        // The name is only trimmed, since NotBlank guarantees it exists. The optional text fields
        // become null when blank, so empty strings are not stored.
        var customer = customers.save(new Customer(
                request.name().trim(),
                TextNormalizer.blankToNull(request.phone()),
                TextNormalizer.blankToNull(request.email()),
                TextNormalizer.blankToNull(request.address()),
                creditLimit,
                TextNormalizer.blankToNull(request.notes())));
        audit.record("CUSTOMER_CREATED", "Customer", customer.getId(), customer.getName() + ", limit=" + creditLimit);
        // A new customer has no ledger entries yet, so the balance is given as zero without asking
        // the ledger.
        return toResponse(customer, BigDecimal.ZERO);
    }

    public PartyDtos.CustomerResponse update(UUID id, PartyDtos.CustomerRequest request) {
        var customer = find(id);
        BigDecimal oldLimit = customer.getCreditLimit();
        // A null active flag keeps the customer's current state, so a client may leave it out.
        customer.update(
                request.name().trim(),
                TextNormalizer.blankToNull(request.phone()),
                TextNormalizer.blankToNull(request.email()),
                TextNormalizer.blankToNull(request.address()),
                request.creditLimit(),
                TextNormalizer.blankToNull(request.notes()),
                request.active() == null ? customer.isActive() : request.active());
        // The audit line records the old and new limit, for example "limit 500 -> 800", even when
        // the limit did not change.
        audit.record("CUSTOMER_UPDATED", "Customer", id, "limit " + oldLimit + " -> " + request.creditLimit());
        return toResponse(customer, ledger.partyBalance(PartyType.CUSTOMER, id));
    }

    @Transactional(readOnly = true)
    public PartyDtos.CustomerResponse get(UUID id) {
        return toResponse(find(id), ledger.partyBalance(PartyType.CUSTOMER, id));
    }

    @Transactional(readOnly = true)
    public PageResult<PartyDtos.CustomerResponse> search(String query, int page, int size) {
        Pageable pageable = Paging.of(page, size, Sort.by("name"));
        // A null or blank query lists every customer sorted by name. Otherwise the text is turned
        // into a contains pattern for the searchText LIKE query.
        Page<Customer> result = (query == null || query.isBlank())
                ? customers.findAll(pageable)
                : customers.search(TextNormalizer.containsPattern(query), pageable);
        // Balances for the whole page come from one ledger call with the page's ids. A customer
        // missing from the returned map is shown with a balance of zero.
        Map<UUID, BigDecimal> balances = ledger.partyBalances(
                PartyType.CUSTOMER,
                result.getContent().stream().map(BaseEntity::getId).toList());
        return PageResult.of(result, c -> toResponse(c, balances.getOrDefault(c.getId(), BigDecimal.ZERO)));
    }

    @Transactional(readOnly = true)
    public List<PartyDtos.CustomerResponse> debtors() {
        // Keeps only positive balances, that is, customers who owe the shop. toMap throws
        // IllegalStateException if the ledger returns the same party id twice.
        Map<UUID, BigDecimal> balances = ledger.nonZeroPartyBalances(PartyType.CUSTOMER).stream()
                .filter(b -> b.balance().signum() > 0)
                .collect(Collectors.toMap(LedgerApi.PartyBalance::partyId, LedgerApi.PartyBalance::balance));
        Map<UUID, Customer> byId = customers.findAllById(balances.keySet()).stream()
                .collect(Collectors.toMap(Customer::getId, Function.identity()));
        // Balances whose customer row is not found are dropped. The rest are sorted by balance,
        // largest first, so balances of 120, -30 and 5 give 120 then 5.
        return balances.entrySet().stream()
                .filter(e -> byId.containsKey(e.getKey()))
                .map(e -> toResponse(byId.get(e.getKey()), e.getValue()))
                .sorted(Comparator.comparing(PartyDtos.CustomerResponse::balance).reversed())
                .toList();
    }

    @Transactional(readOnly = true)
    public List<LedgerApi.StatementLine> statement(UUID id) {
        // Called only for its check: an unknown id fails with NotFoundException before the ledger
        // is queried.
        find(id);
        return ledger.partyStatement(PartyType.CUSTOMER, id);
    }

    public PartyDtos.PaymentResponse receivePayment(UUID id, PartyDtos.PaymentRequest request) {
        var customer = find(id);
        // The customer's name is passed along with the request for the payment service to use.
        return payments.record(PartyType.CUSTOMER, id, customer.getName(), request);
    }

    @Transactional(readOnly = true)
    public List<PartyDtos.PaymentResponse> paymentHistory(UUID id) {
        find(id);
        return payments.history(PartyType.CUSTOMER, id);
    }

    public PartyDtos.PaymentResponse undoPayment(UUID id, UUID paymentId, String reason) {
        find(id);
        return payments.undo(PartyType.CUSTOMER, id, paymentId, reason);
    }

    public PartyDtos.CustomerResponse undoOpeningBalance(UUID id, String entryNumber, String reason) {
        var customer = find(id);
        payments.undoOpeningBalance(PartyType.CUSTOMER, id, entryNumber, reason);
        // The balance is read only after the undo call returns, within the same transaction.
        return toResponse(customer, ledger.partyBalance(PartyType.CUSTOMER, id));
    }

    public PartyDtos.CustomerResponse openingBalance(UUID id, PartyDtos.OpeningBalanceRequest request) {
        var customer = find(id);
        payments.openingBalance(PartyType.CUSTOMER, id, customer.getName(), request);
        return toResponse(customer, ledger.partyBalance(PartyType.CUSTOMER, id));
    }

    private Customer find(UUID id) {
        return customers.findById(id).orElseThrow(() -> new NotFoundException("Customer", id));
    }

    /**
     * A static, package-visible mapper that copies entity fields one to one and takes the balance
     * from the caller.
     */
    static PartyDtos.CustomerResponse toResponse(Customer c, BigDecimal balance) {
        return new PartyDtos.CustomerResponse(
                c.getId(),
                c.getName(),
                c.getPhone(),
                c.getEmail(),
                c.getAddress(),
                c.getCreditLimit(),
                c.getNotes(),
                c.isActive(),
                balance);
    }
}

/*
 * Discards an offline receipt in one transaction. It locks the request key, returns any earlier
 * record for that key, and refuses if a sale with that key exists. It then checks who may discard,
 * settles the refusal code, resolves the shift, and builds the record with its lines and payments.
 * Finally it saves the record, writes an audit entry and returns the response. list pages stored
 * records, limiting cashiers to their own, and both methods build responses through toResponse.
 */
package com.bramefen.sales.internal;

import com.bramefen.audit.AuditTrail;
import com.bramefen.common.BusinessException;
import com.bramefen.common.CurrentUser;
import com.bramefen.common.CurrentUserProvider;
import com.bramefen.common.DateRange;
import com.bramefen.common.PageResult;
import com.bramefen.common.Paging;
import com.bramefen.common.Role;
import com.bramefen.common.TextNormalizer;
import com.bramefen.identity.IdentityApi;
import com.bramefen.shifts.ShiftApi;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Discards an offline receipt that the server did not take: the receipt is kept as a {@link DiscardedOfflineSale}
 * with the reason and who decided. A repeat with the same clientRequestId answers the record already kept.
 */
@Service
@Transactional
public class OfflineDiscardService {

    /** {@code discarded_offline_sale.refusal_code} VARCHAR(60): a longer code is cut. */
    private static final int REFUSAL_CODE_LENGTH = 60;
    /**
     * Matches the refusal_message column length; a longer message is cut to 500 characters.
     */
    private static final int REFUSAL_MESSAGE_LENGTH = 500;
    /**
     * Stored as the refusal code when the cashier's account is unknown and the till sent no code.
     */
    static final String CASHIER_UNKNOWN = "CASHIER_UNKNOWN";

    private final DiscardedOfflineSaleRepository discards;
    private final SaleRepository sales;
    private final SaleRequestLock requestLock;
    private final ShiftApi shifts;
    private final IdentityApi identity;
    private final CurrentUserProvider currentUser;
    private final AuditTrail audit;
    private final Clock clock;

    public OfflineDiscardService(DiscardedOfflineSaleRepository discards, SaleRepository sales,
                                 SaleRequestLock requestLock, ShiftApi shifts, IdentityApi identity,
                                 CurrentUserProvider currentUser, AuditTrail audit, Clock clock) {
        this.discards = discards;
        this.sales = sales;
        this.requestLock = requestLock;
        this.shifts = shifts;
        this.identity = identity;
        this.currentUser = currentUser;
        this.audit = audit;
        this.clock = clock;
    }

    public SaleDtos.DiscardedOfflineSaleResponse discard(SaleDtos.DiscardOfflineSaleRequest request) {
        // Locked by the request key, so that posting and discarding the same receipt don't run at once
        requestLock.hold(request.clientRequestId());

        // A repeat returns the stored record before any role check or audit, so retrying never
        // writes a second record or audit entry.
        Optional<DiscardedOfflineSale> earlier = discards.findByClientRequestId(request.clientRequestId());
        if (earlier.isPresent()) {
            return toResponse(earlier.get());
        }
        // A receipt the server did record cannot also be discarded; this runs after the repeat
        // check, so an existing discard still wins.
        if (sales.findByClientRequestId(request.clientRequestId()).isPresent()) {
            throw BusinessException.conflict("SALE_RECORDED",
                "This sale was recorded after all, so it is not discarded");
        }

        CurrentUser manager = currentUser.get();
        // Whether the cashier's account exists decides two things: who may discard, and whether a
        // missing refusal code is allowed.
        boolean knownAccount = identity.findAccount(request.cashierId()).isPresent();
        // Only an owner may discard a sale from an unknown account; for a known account, any
        // current user passes this check.
        if (!knownAccount && manager.role() != Role.OWNER) {
            throw BusinessException.forbidden("DISCARD_OWNER_ONLY",
                "Only the owner discards a sale made with an account this server doesn't have");
        }
        // A blank value becomes null via TextNormalizer.blankToNull, and a longer one is cut: a
        // 75-character code keeps its first 60.
        String refusalCode = shorten(request.refusalCode(), REFUSAL_CODE_LENGTH);
        String refusalMessage = shorten(request.refusalMessage(), REFUSAL_MESSAGE_LENGTH);
        // With no code, a known account means the server never refused the sale, so this is a
        // conflict. An unknown account gets CASHIER_UNKNOWN and a fixed message in place of any
        // message sent.
        if (refusalCode == null) {
            if (knownAccount) {
                throw BusinessException.conflict("SALE_NOT_REFUSED",
                    "The server didn't refuse this sale, so it is sent, not discarded");
            }
            refusalCode = CASHIER_UNKNOWN;
            refusalMessage = "This server has no account the sale was made with";
        }

        // The shift comes from the cashier, the shift the till named and the sale time; when none
        // is found, null is stored.
        UUID shiftId = shifts.shiftOfOfflineSale(request.cashierId(),
            request.shiftId(), request.soldAt()).orElse(null);

        // Currency codes are upper-cased with Locale.ROOT, so "usd" becomes "USD" whatever the
        // server locale is.
        DiscardedOfflineSale.Origin origin = new DiscardedOfflineSale.Origin(request.clientRequestId(),
            request.cashierId(), request.cashierUsername().trim(), shiftId, request.customerId(),
            request.soldAt(), request.currency().toUpperCase(Locale.ROOT), request.total(),
            orZero(request.changeAmount()), orZero(request.onAccountAmount()), refusalCode, refusalMessage);
        // The decision time comes from the injected Clock, and the decider is the current user,
        // not the cashier.
        DiscardedOfflineSale discarded = new DiscardedOfflineSale(origin, request.reason().trim(),
            clock.instant(), manager.id(), manager.username());
        // Lines are added in request order, so their line numbers follow that order.
        for (SaleDtos.DiscardedLine line : request.lines()) {
            discarded.addLine(line.productId(), line.productName().trim(),
                line.unitName() == null ? "" : line.unitName().trim(), line.quantity(), line.lineTotal());
        }
        // A null payment list is treated as empty, so the record then has no payments.
        for (SaleDtos.DiscardedPayment payment : request.payments() == null ? List.<SaleDtos.DiscardedPayment>of()
            : request.payments()) {
            discarded.addPayment(payment.method(), payment.currency().toUpperCase(Locale.ROOT),
                payment.amount(), payment.baseAmount());
        }
        // Saving the header also inserts its lines and payments through the cascade.
        discards.save(discarded);

        audit.record("OFFLINE_SALE_DISCARDED", "DiscardedOfflineSale", discarded.getId(),
            "Offline sale of " + discarded.getCashierUsername() + " at " + discarded.getSoldAt()
                + ", " + discarded.getTotal().toPlainString() + " " + discarded.getCurrency()
                + (discarded.getRefusalCode() == null ? "" : ", refused " + discarded.getRefusalCode())
                + ", discarded: " + discarded.getReason());
        return toResponse(discarded);
    }

    /** Discarded receipts, by shift or by the date of the decision ({@code discarded_at}); a cashier sees only their own. */
    @Transactional(readOnly = true)
    public PageResult<SaleDtos.DiscardedOfflineSaleResponse> list(DateRange range, UUID shiftId, int page, int size) {
        CurrentUser user = currentUser.get();
        // A cashier is limited to their own records; any other role sees them all.
        UUID onlyCashier = user.role() == Role.CASHIER ? user.id() : null;
        // Newest decisions come first.
        Pageable pageable = Paging.of(page, size, Sort.by(Sort.Direction.DESC, "discardedAt"));
        Page<DiscardedOfflineSale> result;
        // A given shift takes precedence, and the date range is ignored.
        if (shiftId != null) {
            result = onlyCashier == null ? discards.findByShiftId(shiftId, pageable)
                : discards.findByShiftIdAndCashierId(shiftId, onlyCashier, pageable);
        } else {
            // The range's days are turned into instants in the clock's zone, as a start-inclusive,
            // end-exclusive pair.
            Instant from = range.startInclusive(clock.getZone());
            Instant to = range.endExclusive(clock.getZone());
            result = onlyCashier == null
                ? discards.findByDiscardedAtGreaterThanEqualAndDiscardedAtLessThan(from, to, pageable)
                : discards.findByCashierIdAndDiscardedAtGreaterThanEqualAndDiscardedAtLessThan(onlyCashier,
                from, to, pageable);
        }
        return PageResult.of(result, OfflineDiscardService::toResponse);
    }

    /**
     * Static so that list can use it as a method reference. It reads the lazy child collections,
     * and both callers run inside this class's transactions.
     */
    static SaleDtos.DiscardedOfflineSaleResponse toResponse(DiscardedOfflineSale sale) {
        List<SaleDtos.DiscardedLine> lines = sale.getLines().stream()
            .map(l -> new SaleDtos.DiscardedLine(l.getProductId(), l.getProductName(), l.getUnitName(),
                l.getQuantity(), l.getLineTotal()))
            .toList();
        List<SaleDtos.DiscardedPayment> payments = sale.getPayments().stream()
            .map(p -> new SaleDtos.DiscardedPayment(p.getMethod(), p.getCurrency(), p.getAmount(), p.getBaseAmount()))
            .toList();
        return new SaleDtos.DiscardedOfflineSaleResponse(sale.getId(), sale.getClientRequestId(), sale.getSoldAt(),
            sale.getCashierId(), sale.getCashierUsername(), sale.getShiftId(), sale.getCustomerId(),
            sale.getCurrency(), sale.getTotal(), sale.getChangeAmount(), sale.getOnAccountAmount(),
            lines, payments, sale.getRefusalCode(), sale.getRefusalMessage(), sale.getReason(),
            sale.getDiscardedAt(), sale.getDiscardedById(), sale.getDiscardedByUsername());
    }

    private static BigDecimal orZero(BigDecimal amount) {
        return amount == null ? BigDecimal.ZERO : amount;
    }

    /**
     * Example: null or blank gives null; "ABC" with a limit of 2 gives "AB".
     */
    private static String shorten(String text, int maxLength) {
        String value = TextNormalizer.blankToNull(text);
        return value == null || value.length() <= maxLength ? value : value.substring(0, maxLength);
    }
}

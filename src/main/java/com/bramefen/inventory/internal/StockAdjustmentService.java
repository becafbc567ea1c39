/*
 * Changes batch quantities on purpose through four write paths and lists the resulting documents.
 * Adjust, count and expired write-off each create a StockAdjustment header through newAdjustment,
 * which draws a document number, then write one signed movement per changed batch through move and
 * add up the values it returns. finish then saves that sum on the header, posts it to inventory
 * against write-offs, audits it and publishes a StockAdjusted event. Opening stock instead creates
 * batches through InventoryApi.receive and posts against opening balances. A batch's quantity is
 * never stored here: it is always the database sum of its movements, read after the batch is
 * locked.
 */
package com.bramefen.inventory.internal;

import com.bramefen.audit.AuditTrail;
import com.bramefen.catalog.CatalogApi;
import com.bramefen.catalog.ProductInfo;
import com.bramefen.catalog.UnitInfo;
import com.bramefen.common.Amounts;
import com.bramefen.common.BusinessException;
import com.bramefen.common.CurrentUser;
import com.bramefen.common.CurrentUserProvider;
import com.bramefen.common.DateRange;
import com.bramefen.common.DocumentNumbers;
import com.bramefen.common.DocumentType;
import com.bramefen.common.NotFoundException;
import com.bramefen.common.PageResult;
import com.bramefen.common.Paging;
import com.bramefen.common.TextNormalizer;
import com.bramefen.currency.CurrencyApi;
import com.bramefen.inventory.InventoryApi;
import com.bramefen.inventory.MovementType;
import com.bramefen.inventory.StockAdjusted;
import com.bramefen.ledger.Accounts;
import com.bramefen.ledger.JournalDraft;
import com.bramefen.ledger.LedgerApi;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The ways stock changes its quantity deliberately: adjust (one line),
 * count (a set of lines), write off expired, and opening stock. Each posts one
 * header, and the journal entry is one line for the sum. Adjust, count and
 * write-off lock the batches they touch, so a count never works from a stale
 * balance.
 */
@Service
@Transactional
public class StockAdjustmentService {

    private final BatchRepository batches;
    private final StockMovementRepository movements;
    private final StockAdjustmentRepository adjustments;
    private final InventoryApi inventory;
    private final CatalogApi catalog;
    private final CurrencyApi currency;
    private final LedgerApi ledger;
    private final DocumentNumbers numbers;
    private final CurrentUserProvider currentUser;
    private final AuditTrail audit;
    private final ApplicationEventPublisher events;
    private final Clock clock;
    /**
     * Used only when a batch's balance goes up, to refuse putting a serial on hand that is already
     * on hand elsewhere.
     */
    private final SerialsOnHand serials;

    public StockAdjustmentService(BatchRepository batches,
                                  StockMovementRepository movements,
                                  StockAdjustmentRepository adjustments,
                                  InventoryApi inventory,
                                  CatalogApi catalog,
                                  CurrencyApi currency,
                                  LedgerApi ledger,
                                  DocumentNumbers numbers,
                                  CurrentUserProvider currentUser,
                                  AuditTrail audit,
                                  ApplicationEventPublisher events,
                                  Clock clock,
                                  SerialsOnHand serials) {
        this.batches = batches;
        this.movements = movements;
        this.adjustments = adjustments;
        this.inventory = inventory;
        this.catalog = catalog;
        this.currency = currency;
        this.ledger = ledger;
        this.numbers = numbers;
        this.currentUser = currentUser;
        this.audit = audit;
        this.events = events;
        this.clock = clock;
        this.serials = serials;
    }

    /**
     * Change one batch's quantity. Decreasing past zero is refused.
     */
    public InventoryDtos.AdjustmentResult adjust(InventoryDtos.AdjustmentRequest request) {
        // A zero change is refused before any header is built, so it never draws a document
        // number.
        if (request.quantityDelta() == 0L) {
            throw new BusinessException("INVALID_QUANTITY", "The quantity change must not be zero");
        }
        // The reason decides the allowed sign, and the message follows the sign given. For
        // example, +5 with a reason that takes stock off gets "… the change must be negative".
        if (!request.reason().fits(request.quantityDelta())) {
            throw new BusinessException("WRONG_DIRECTION", request.reason() + (
                    request.quantityDelta() > 0
                            ? " takes stock off: the change must be negative"
                            : " adds stock: the change must be positive"));
        }
        Batch batch = batches.lockById(request.batchId())
                .orElseThrow(() -> new NotFoundException("Batch", request.batchId()));
        ensureNotCorrected(batch);
        // The balance is read only after the lock, so the check below works from the current sum
        // of movements.
        long current = movements.sumByBatch(batch.getId());
        // With 3 on hand, a change of -5 gives -2 and is refused, while -3 lands on exactly 0 and
        // is allowed.
        if (current + request.quantityDelta() < 0) {
            throw new BusinessException("INSUFFICIENT_STOCK",
                    "The batch holds only " + current + " base units");
        }
        // A serialised batch holds at most one piece, and an increase must not
        // bring back a serial that is already on hand elsewhere.
        ensureOnePiece(batch, current + request.quantityDelta());
        if (request.quantityDelta() > 0) {
            serials.ensureNotOnHand(batch);
        }
        StockAdjustment adjustment = newAdjustment(StockAdjustment.Kind.ADJUSTMENT, request.reason(), request.note());
        // An expiry reason moves stock under the same movement type as the bulk write-off, but the
        // header kind stays ADJUSTMENT.
        MovementType type = request.reason() == StockAdjustment.Reason.EXPIRED
                ? MovementType.EXPIRED_WRITE_OFF : MovementType.ADJUSTMENT;
        // The movement note is the reason name, plus ": note" when a non-blank note is given.
        BigDecimal value = move(batch, request.quantityDelta(), type, adjustment,
                request.reason() + noteSuffix(request.note()));
        return finish(adjustment, value, 1);
    }

    /** Apply a stock count: each counted quantity is set against the batch's summed movements. */
    public InventoryDtos.AdjustmentResult count(InventoryDtos.StockCountRequest request) {
        StockAdjustment adjustment = newAdjustment(StockAdjustment.Kind.STOCK_COUNT,
                StockAdjustment.Reason.COUNT_CORRECTION, request.note());
        Set<UUID> seen = new HashSet<>();
        BigDecimal value = BigDecimal.ZERO;
        int changed = 0;
        for (InventoryDtos.CountLine line : request.lines()) {
            // A repeated batch id refuses the whole request, so no batch gets two deltas from one
            // count.
            if (!seen.add(line.batchId())) {
                throw new BusinessException("DUPLICATE_LINE",
                        "Batch " + line.batchId() + " is counted twice");
            }
            Batch batch = batches.lockById(line.batchId())
                    .orElseThrow(() -> new NotFoundException("Batch", line.batchId()));
            ensureNotCorrected(batch);
            long system = movements.sumByBatch(batch.getId());
            // Counted 7 against a system sum of 10 gives a delta of -3. Counted 10 gives 0, which
            // writes no movement and does not count as changed.
            long delta = line.countedQuantity() - system;
            // A count that finds a second piece of a serialised batch is refused.
            ensureOnePiece(batch, line.countedQuantity());
            if (delta > 0) {
                serials.ensureNotOnHand(batch);
            }
            if (delta != 0) {
                value = value.add(move(batch, delta, MovementType.STOCK_COUNT, adjustment,
                        "counted " + line.countedQuantity() + ", system " + system));
                changed++;
            }
        }
        // If every line matched, this still saves a header, posts a zero journal and publishes
        // with 0 lines changed.
        return finish(adjustment, value, changed);
    }

    /**
     * Write off every expired batch that still holds something. One header, lines
     * per batch; each batch leaves the shelf in full at its own valuation.
     */
    public InventoryDtos.AdjustmentResult writeOffExpired() {
        // The injected clock fixes "today", so expiry is judged in the clock's zone.
        LocalDate today = LocalDate.now(clock);
        StockAdjustment adjustment = null;
        BigDecimal value = BigDecimal.ZERO;
        int changed = 0;
        for (UUID id : batches.findExpiredWithStockBefore(today)) {
            // orElseThrow with no supplier throws NoSuchElementException if a listed batch can no
            // longer be found.
            Batch batch = batches.lockById(id).orElseThrow();
            // The balance may have changed between the query and this lock.
            long remaining = movements.sumByBatch(batch.getId());
            // A batch emptied after the query returns its id is skipped, so it gets no zero or
            // reversing movement.
            if (remaining <= 0) {
                continue;
            }
            // The header is created only for the first batch that really moves, so an empty run
            // draws no document number.
            if (adjustment == null) {
                adjustment = newAdjustment(StockAdjustment.Kind.EXPIRED_WRITE_OFF,
                        StockAdjustment.Reason.EXPIRED, null);
            }
            // Moving by minus the full remaining sum leaves the batch at exactly 0.
            value = value.add(move(batch, -remaining, MovementType.EXPIRED_WRITE_OFF, adjustment,
                    "expired " + batch.getExpiryDate()));
            changed++;
        }
        if (adjustment == null) {
            // Nothing expired with stock: no document, no numbers consumed, no event.
            return new InventoryDtos.AdjustmentResult(null, null, StockAdjustment.Kind.EXPIRED_WRITE_OFF.name(), 0, BigDecimal.ZERO);
        }
        return finish(adjustment, value, changed);
    }

    /**
     * Put goods on the shelf for the first time. Creates the products' batches at
     * the entered cost and posts their value to inventory against the opening
     * balance account.
     */
    public InventoryDtos.AdjustmentResult openingStock(InventoryDtos.OpeningStockRequest request) {
        StockAdjustment adjustment = newAdjustment(StockAdjustment.Kind.OPENING_STOCK, null, request.note());
        // The base currency's decimal count, which sets the rounding of every line value.
        int scale = currency.baseDecimals();
        BigDecimal value = BigDecimal.ZERO;
        for (InventoryDtos.OpeningStockLine line : request.lines()) {
            ProductInfo product = catalog.getProduct(line.productId());
            UnitInfo unit = product.unit(line.unitId());
            // The entered quantity in the chosen unit, converted to base units by the product.
            long baseQuantity = product.baseQuantity(unit, line.quantity());
            // Example: a unit cost of 12.00 for a unit with factor 12 gives 1.00 per base unit,
            // kept at COST_SCALE so it is not rounded to currency decimals.
            BigDecimal costPerBaseUnit = line.unitCost().divide(
                    BigDecimal.valueOf(unit.factor()), Amounts.COST_SCALE, Amounts.ROUNDING);
            inventory.receive(new InventoryApi.StockReceipt(
                    product.id(), baseQuantity, costPerBaseUnit,
                    line.batchNumber(), line.expiryDate(),
                    MovementType.OPENING_BALANCE, "STOCK_ADJUSTMENT", adjustment.getId(), null,
                    line.serialNumber()));
            // The value comes from the entered cost and quantity, so 3 units at 12.00 adds 36.00,
            // rounded to the base decimals.
            value = value.add(Amounts.round(line.unitCost().multiply(line.quantity()), scale));
        }
        adjustment.setValueDelta(value);
        adjustments.save(adjustment);
        // Posted here rather than through finish because the credit account is opening balances,
        // not write-offs.
        ledger.post(JournalDraft.of(LocalDate.now(clock), "Opening stock " + adjustment.getNumber(),
                        "STOCK_ADJUSTMENT", adjustment.getId())
                .debit(Accounts.INVENTORY, value)
                .credit(Accounts.OPENING_BALANCES, value));
        audit.record("OPENING_STOCK", "StockAdjustment", adjustment.getId(),
                request.lines().size() + " lines, value " + value.toPlainString());
        // The line count is every request line, since each one creates stock.
        publish(adjustment, request.lines().size());
        return new InventoryDtos.AdjustmentResult(adjustment.getId(), adjustment.getNumber(),
                adjustment.getKind().name(), request.lines().size(), value);
    }

    @Transactional(readOnly = true)
    public PageResult<InventoryDtos.AdjustmentResponse> list(DateRange range, int page, int size) {
        // The date range is turned into instants in the clock's zone. Results come newest first.
        return PageResult.of(
                adjustments.findByCreatedAtGreaterThanEqualAndCreatedAtLessThan(
                        range.startInclusive(clock.getZone()), range.endExclusive(clock.getZone()),
                        Paging.of(page, size, Sort.by(Sort.Direction.DESC, "createdAt"))),
                a -> new InventoryDtos.AdjustmentResponse(a.getId(), a.getNumber(), a.getKind().name(),
                        a.getReason() == null ? null : a.getReason().name(),
                        a.getNote(), a.getUserId(), a.getValueDelta(), a.getCreatedAt()));
    }

    /**
     * Refuses a batch that came in with an invoice corrected since: its goods are
     * in the corrected invoice's batch now.
     */
    private void ensureNotCorrected(Batch batch) {
        // A PURCHASE_CORRECTION movement on the batch is the sign that its invoice was corrected.
        if (movements.existsByBatchIdAndType(batch.getId(), MovementType.PURCHASE_CORRECTION)) {
            throw BusinessException.conflict("BATCH_CORRECTED",
                    "Batch " + batch.getId() + " came in with an invoice corrected since: "
                            + "its goods are in the corrected invoice's batch");
        }
    }

    private static void ensureOnePiece(Batch batch, long after) {
        // Only batches with a serial number are limited. For them a resulting balance of 0 or 1
        // passes, and 2 or more is refused.
        if (batch.getSerialNumber() != null && after > 1) {
            throw new BusinessException("ONE_PIECE_PER_SERIAL",
                    batch.getSerialNumber() + " is one piece, not " + after);
        }
    }

    /**
     * Write one adjusting movement at the batch's own valuation and return what it
     * moved at. The ledger line is the sum of these returns, so the books and the
     * shelf move by the same number.
     */
    private BigDecimal move(Batch batch, long delta, MovementType type, StockAdjustment adjustment, String note) {
        // The movement carries the batch's own unit cost, so its value can be recomputed from the
        // movement alone.
        movements.save(new StockMovement(batch.getProductId(), batch.getId(), delta, type,
                batch.getUnitCost(), "STOCK_ADJUSTMENT", adjustment.getId(),
                userId(), note, clock.instant()));
        // The value is signed like delta and rounded per line before the caller adds it up. A cost
        // of 2.505 and a delta of -4 give -10.02.
        return Amounts.round(Amounts.times(batch.getUnitCost(), delta), currency.baseDecimals());
    }

    private InventoryDtos.AdjustmentResult finish(StockAdjustment adjustment, BigDecimal value, int linesChanged) {
        // The value must be set before publish, because the event reads it from the header.
        adjustment.setValueDelta(value);
        adjustments.save(adjustment);
        // The description spells the kind in lower case with spaces, for example "Stock expired
        // write off" followed by the number. A decrease makes the value negative on both lines.
        ledger.post(JournalDraft.of(LocalDate.now(clock),
                        "Stock " + adjustment.getKind().name().toLowerCase().replace('_', ' ')
                                + " " + adjustment.getNumber(),
                        "STOCK_ADJUSTMENT", adjustment.getId())
                .debit(Accounts.INVENTORY, value)
                .credit(Accounts.INVENTORY_WRITE_OFFS, value));
        // The audit action prefixes the kind, so a count is recorded as STOCK_STOCK_COUNT.
        audit.record("STOCK_" + adjustment.getKind().name(), "StockAdjustment", adjustment.getId(),
                linesChanged + " lines, value " + value.toPlainString()
                        + (adjustment.getReason() == null ? "" : ", reason " + adjustment.getReason()));
        publish(adjustment, linesChanged);
        return new InventoryDtos.AdjustmentResult(adjustment.getId(), adjustment.getNumber(),
                adjustment.getKind().name(), linesChanged, value);
    }

    private StockAdjustment newAdjustment(StockAdjustment.Kind kind, StockAdjustment.Reason reason, String note) {
        // Each call draws the next STOCK_ADJUSTMENT number, and a blank note is stored as null.
        return new StockAdjustment(numbers.next(DocumentType.STOCK_ADJUSTMENT), kind, reason,
                TextNormalizer.blankToNull(note), userId());
    }

    /** One event per document, not per line. */
    private void publish(StockAdjustment adjustment, int lines) {
        // The event time is read from the clock when publishing, not when the header was created.
        Instant now = clock.instant();
        events.publishEvent(new StockAdjusted(adjustment.getId(), adjustment.getNumber(),
                adjustment.getKind().name(),
                adjustment.getReason() == null ? null : adjustment.getReason().name(),
                lines, adjustment.getValueDelta(), now));
    }

    private static String noteSuffix(String note) {
        // Null or blank notes add nothing; otherwise the note is trimmed and prefixed with ": ".
        return note == null || note.isBlank() ? "" : ": " + note.trim();
    }

    private UUID userId() {
        // Gives null when no current user is present, and movements and headers then carry a null
        // user id.
        return currentUser.find().map(CurrentUser::id).orElse(null);
    }
}

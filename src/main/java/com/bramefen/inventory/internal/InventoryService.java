/*
 * Receives stock into batches and takes it back out, and reads a batch's or product's balance as
 * the sum of its movement rows rather than from a stored count. Each issue first locks the batches
 * it may draw from and only then sums their movements, so two issues cannot both spend the same
 * balance. A receipt validates quantity, cost, expiry and the catalog entry, saves the batch, then
 * writes its movement with the batch's id. FEFO issue hands the choice of batches to
 * FefoAllocator. Serial-number uniqueness is enforced by SerialsOnHand on receipt and on return.
 */
package com.bramefen.inventory.internal;

import com.bramefen.catalog.CatalogApi;
import com.bramefen.catalog.ProductInfo;
import com.bramefen.catalog.SerialTracking;
import com.bramefen.common.Amounts;
import com.bramefen.common.BusinessException;
import com.bramefen.common.CurrentUser;
import com.bramefen.common.CurrentUserProvider;
import com.bramefen.common.NotFoundException;
import com.bramefen.common.TextNormalizer;
import com.bramefen.inventory.InventoryApi;
import com.bramefen.inventory.MovementType;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The stock ledger: receives batches, issues stock from them and answers what is
 * on hand. Every change is written as a signed stock movement. Writes join the
 * caller's transaction, so the operation that moves stock commits its movements
 * together with its own changes.
 */
@Service
@Transactional
public class InventoryService implements InventoryApi {

    private final BatchRepository batches;
    private final StockMovementRepository movements;
    private final CatalogApi catalog;
    private final CurrentUserProvider currentUser;
    private final Clock clock;
    /**
     * Guard shared by receive (through serialOf) and returnToBatch; it takes an advisory lock that
     * lasts until the surrounding transaction ends.
     */
    private final SerialsOnHand serials;

    public InventoryService(
            BatchRepository batches,
            StockMovementRepository movements,
            CatalogApi catalog,
            CurrentUserProvider currentUser,
            Clock clock,
            SerialsOnHand serials) {
        this.batches = batches;
        this.movements = movements;
        this.catalog = catalog;
        this.serials = serials;
        this.currentUser = currentUser;
        this.clock = clock;
    }

    @Override
    public UUID receive(StockReceipt receipt) {
        // These checks need no catalog lookup, so a bad quantity, cost or expiry is refused before
        // the product is read.
        if (receipt.baseQuantity() <= 0) {
            throw new BusinessException(
                    "INVALID_QUANTITY", "The received quantity must be positive");
        }
        // A null cost is refused, but zero passes because only a negative signum fails.
        if (receipt.unitCost() == null || receipt.unitCost().signum() < 0) {
            throw new BusinessException("INVALID_COST", "The cost must not be negative");
        }
        LocalDate today = LocalDate.now(clock);
        // isBefore lets a batch expiring today come in; only a date strictly before today's clock
        // date is refused.
        if (receipt.expiryDate() != null && receipt.expiryDate().isBefore(today)) {
            throw new BusinessException(
                    "EXPIRED_BATCH",
                    "Cannot receive a batch that already expired on " + receipt.expiryDate());
        }

        ProductInfo product = catalog.getProduct(receipt.productId());
        if (product.service()) {
            throw new BusinessException(
                    "SERVICE_HAS_NO_STOCK",
                    product.displayName()
                            + " is a service, sold without stock: nothing of it comes in");
        }
        // Runs before the expiry check and may throw several serial errors; for a tracked product
        // it also locks the number and refuses any quantity other than one.
        String serial = serialOf(product, receipt);
        // A product with no dosage form never needs an expiry date.
        if (receipt.expiryDate() == null && product.dosageForm() != null && product.dosageForm().needsExpiryDate()) {
            throw new BusinessException(
                    "EXPIRY_DATE_REQUIRED",
                    "Enter the expiry date of " + product.displayName()
                            + ": a medicine without one would never show as expiring and would be sold last");
        }

        // One instant serves as both the batch's receivedAt and the movement's timestamp.
        Instant now = clock.instant();
        // The cost is rounded once here; the movement below reads batch.getUnitCost(), so batch
        // and movement carry the same rounded value. A blank batch number is stored as null.
        Batch batch = new Batch(
                receipt.productId(),
                TextNormalizer.blankToNull(receipt.batchNumber()),
                receipt.expiryDate(),
                Amounts.round(receipt.unitCost(), Amounts.COST_SCALE),
                now,
                receipt.supplierId(),
                receipt.type().name(),
                receipt.referenceId(),
                serial);
        // Saved before the movement, which takes its batch id from the saved batch.
        batches.save(batch);
        // The receipt movement is the full positive quantity with no note; the batch's balance
        // starts at this value.
        movements.save(new StockMovement(
                receipt.productId(),
                batch.getId(),
                receipt.baseQuantity(),
                receipt.type(),
                batch.getUnitCost(),
                receipt.referenceType(),
                receipt.referenceId(),
                userId(),
                null,
                now));
        return batch.getId();
    }

    @Override
    public List<StockAllocation> issueFefo(
            UUID productId, long baseQuantity, MovementType type, String referenceType, UUID referenceId) {
        // Locking every batch of the product before reading balances keeps the sums below valid
        // until this transaction writes its movements.
        List<Batch> locked = batches.lockByProduct(productId);
        Map<UUID, Long> available = movements.quantitiesByBatch(productId).stream()
                .collect(Collectors.toMap(
                        StockMovementRepository.BatchQuantity::getBatchId,
                        StockMovementRepository.BatchQuantity::getQuantity));
        // A locked batch with no movement sum gets 0 from getOrDefault, so it is still passed to
        // the allocator.
        List<FefoAllocator.Candidate> candidates = locked.stream()
                .map(batch -> new FefoAllocator.Candidate(
                        batch.getId(),
                        batch.getExpiryDate(),
                        batch.getReceivedAt(),
                        batch.getUnitCost(),
                        available.getOrDefault(batch.getId(), 0L)))
                .toList();

        List<StockAllocation> allocations = FefoAllocator.allocate(
                candidates, baseQuantity, LocalDate.now(clock), catalog.getProduct(productId).displayName());

        // All movements of one issue share one timestamp and one user.
        Instant now = clock.instant();
        UUID userId = userId();
        for (StockAllocation allocation : allocations) {
            // One negative movement per batch drained: movements mirror allocations.
            movements.save(new StockMovement(
                    productId,
                    allocation.batchId(),
                    -allocation.baseQuantity(),
                    type,
                    allocation.unitCost(),
                    referenceType,
                    referenceId,
                    userId,
                    null,
                    now));
        }
        // The allocations are returned so the caller can see which batches were drawn from and at
        // what unit cost.
        return allocations;
    }

    /**
     * The serial number of the piece coming in, checked against the tracking
     * scheme of its product and against the pieces already in stock; null for a
     * product that is not tracked piece by piece.
     */
    private String serialOf(ProductInfo product, StockReceipt receipt) {
        // Checks run in order: untracked with a number, tracked without one, invalid number,
        // quantity other than one, number already in stock; the first failure is thrown.
        SerialTracking tracking = product.serialTracking();
        String serial = tracking.normalize(receipt.serialNumber());
        if (!tracking.tracked()) {
            if (serial != null) {
                throw new BusinessException(
                        "SERIAL_NOT_TRACKED",
                        product.displayName()
                                + " isn't numbered piece by piece, so it comes in without a number");
            }
            return null;
        }
        if (serial == null) {
            throw new BusinessException(
                    "SERIAL_NUMBER_REQUIRED",
                    "Enter the " + tracking.name()
                            + " of each piece of " + product.displayName());
        }
        if (!tracking.valid(serial)) {
            throw new BusinessException(
                    "SERIAL_NUMBER_INVALID",
                    serial
                            + " is not a valid " + tracking.name()
                            + (tracking == SerialTracking.IMEI
                                    ? ": an IMEI has 15 digits, the last a check digit"
                                    : ""));
        }
        // Example: a receipt of 3 units with one valid IMEI is refused here, after the number
        // itself has passed.
        if (receipt.baseQuantity() != 1) {
            throw new BusinessException(
                    "ONE_PIECE_PER_SERIAL",
                    "A numbered piece comes in one at a time, not "
                            + receipt.baseQuantity() + " pieces of "
                            + product.displayName() + " with one number");
        }
        // Only reached for a tracked product whose single valid piece passed every check above.
        serials.ensureNotOnHand(tracking, serial, product.id());
        return serial;
    }

    @Override
    public StockAllocation issueSerial(
            UUID productId, String serialNumber, MovementType type, String referenceType, UUID referenceId) {
        ProductInfo product = catalog.getProduct(productId);
        // A number that normalizes to null skips the lookup, leaving batch null and ending in
        // SERIAL_NOT_IN_STOCK.
        String serial = product.serialTracking().normalize(serialNumber);
        // The candidate batches are locked, so the stock check below and the
        // movement it guards cannot race another issue of the same serial.
        Batch batch = serial == null
                ? null
                : batches.lockByProductAndSerial(productId, serial).stream()
                        .filter(candidate -> movements.sumByBatch(candidate.getId()) > 0)
                        .findFirst()
                        .orElse(null);
        // Several batches can carry the same number, because a drained batch's number may come in
        // again; the first one still holding stock is chosen.
        if (batch == null) {
            throw new BusinessException(
                    "SERIAL_NOT_IN_STOCK",
                    product.displayName() + " " + serial
                            + " is not in stock: sold already, given back to its supplier or never received");
        }
        // A serial piece always leaves one unit at a time, costed at its batch's unit cost.
        movements.save(new StockMovement(
                productId,
                batch.getId(),
                -1,
                type,
                batch.getUnitCost(),
                referenceType,
                referenceId,
                userId(),
                null,
                clock.instant()));
        return new StockAllocation(batch.getId(), 1, batch.getUnitCost());
    }

    @Override
    public void returnToBatch(UUID batchId, long baseQuantity, MovementType type, String referenceType, UUID referenceId) {
        // The batch need not have issued this quantity before; only the sign is checked.
        if (baseQuantity <= 0) {
            throw new BusinessException(
                    "INVALID_QUANTITY", "The returned quantity must be positive");
        }
        Batch batch = batches.findById(batchId).orElseThrow(() -> new NotFoundException("Batch", batchId));
        // Does nothing for a batch without a serial number; for a numbered one it refuses the
        // return while any batch in scope still holds that number, this batch included.
        serials.ensureNotOnHand(batch);
        movements.save(new StockMovement(
                batch.getProductId(),
                batchId,
                baseQuantity,
                type,
                batch.getUnitCost(),
                referenceType,
                referenceId,
                userId(),
                null,
                clock.instant()));
    }

    @Override
    public BigDecimal issueFromBatch(
            UUID batchId, long baseQuantity, MovementType type, String referenceType, UUID referenceId, String note) {
        if (baseQuantity <= 0) {
            throw new BusinessException("INVALID_QUANTITY", "The quantity must be positive");
        }
        // Lock then sum, so the balance checked here is still the balance when the movement is
        // written.
        Batch batch = batches.lockById(batchId).orElseThrow(() -> new NotFoundException("Batch", batchId));
        long available = movements.sumByBatch(batchId);
        // Example: a batch holding 5 base units refuses a request of 7 and accepts 5, which drains
        // it to 0.
        if (baseQuantity > available) {
            throw new BusinessException(
                    "INSUFFICIENT_STOCK",
                    "The batch holds only " + available + " base units, "
                            + baseQuantity + " were requested");
        }
        movements.save(new StockMovement(
                batch.getProductId(),
                batchId,
                -baseQuantity,
                type,
                batch.getUnitCost(),
                referenceType,
                referenceId,
                userId(),
                note,
                clock.instant()));
        // The issued value is the batch's unit cost times the quantity, computed by Amounts.times.
        return Amounts.times(batch.getUnitCost(), baseQuantity);
    }

    @Override
    @Transactional(readOnly = true)
    public BatchInfo getBatch(UUID batchId) {
        Batch batch = batches.findById(batchId).orElseThrow(() -> new NotFoundException("Batch", batchId));
        // Remaining stock is the batch's movement sum at the time of the call.
        return toInfo(batch, movements.sumByBatch(batchId));
    }

    @Override
    @Transactional(readOnly = true)
    public Set<UUID> movedSinceReceipt(Collection<UUID> batchIds) {
        // An empty input returns at once without querying; otherwise the repository result is
        // copied into an immutable set.
        return batchIds.isEmpty() ? Set.of() : Set.copyOf(movements.movedSinceReceipt(batchIds));
    }

    @Override
    public void takeBack(UUID batchId, MovementType type, String referenceType, UUID referenceId) {
        // Locking the batch serialises this check with other issues from it: only
        // a batch whose sole movement is its receipt can be taken back.
        Batch batch = batches.lockById(batchId).orElseThrow(() -> new NotFoundException("Batch", batchId));
        // Exactly one movement means the receipt alone; a batch that was ever issued from,
        // returned to or adjusted has more and is refused as a conflict.
        if (movements.countByBatchId(batchId) != 1) {
            throw BusinessException.conflict(
                    "INVOICE_STOCK_MOVED",
                    "Batch " + batchId + " moved since it came in");
        }
        // The negated balance equals the received quantity, since the receipt is the only
        // movement; a receipt of 12 gives -12 and leaves the batch at zero.
        movements.save(new StockMovement(
                batch.getProductId(),
                batchId,
                -movements.sumByBatch(batchId),
                type,
                batch.getUnitCost(),
                referenceType,
                referenceId,
                userId(),
                null,
                clock.instant()));
    }

    @Override
    @Transactional(readOnly = true)
    public long onHand(UUID productId) {
        // The product's balance is the sum over all of its batches, expired ones included.
        return movements.sumByProduct(productId);
    }

    /**
     * Static and package-visible so other code in the package can build a BatchInfo from a balance
     * it has already summed.
     */
    static BatchInfo toInfo(Batch batch, long remaining) {
        return new BatchInfo(
                batch.getId(),
                batch.getProductId(),
                batch.getBatchNumber(),
                batch.getExpiryDate(),
                batch.getUnitCost(),
                remaining,
                batch.getSupplierId(),
                batch.getSerialNumber());
    }

    private UUID userId() {
        // With no current user the movement is saved with a null user id instead of failing.
        return currentUser.find().map(CurrentUser::id).orElse(null);
    }
}

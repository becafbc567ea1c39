package com.bramefen.inventory.internal;

import com.bramefen.common.BusinessException;
import com.bramefen.inventory.InventoryApi;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * First-expired-first-out order: earliest expiry first, never-expiring batches after
 * all dated ones; ties broken by older receipt, then lowest id — a total order, so the
 * same stock always allocates the same way. Expired batches are never offered.
 */
public final class FefoAllocator {

    /** What the allocator needs to know about a batch. */
    public record Candidate(UUID batchId, LocalDate expiryDate, Instant receivedAt,
                            BigDecimal unitCost, long available) {}

    static final Comparator<Candidate> ORDER =
            Comparator.comparing(Candidate::expiryDate, Comparator.nullsLast(Comparator.naturalOrder()))
                    .thenComparing(Candidate::receivedAt)
                    .thenComparing(Candidate::batchId);

    private FefoAllocator() {}

    /**
     * @param candidates all batches of one product; exhausted ones allowed
     * @param quantity   positive amount to allocate, in base units
     * @param today      batches expiring before this date are off-limits
     * @throws BusinessException {@code INSUFFICIENT_STOCK} when sellable stock falls short
     */
    public static List<InventoryApi.StockAllocation> allocate(List<Candidate> candidates,
                                                              long quantity, LocalDate today,
                                                              String productLabel) {
        if (quantity <= 0) {
            throw new BusinessException("INVALID_QUANTITY", "The quantity must be positive");
        }
        List<Candidate> sellable = candidates.stream()
                .filter(c -> c.available() > 0)
                .filter(c -> c.expiryDate() == null || !c.expiryDate().isBefore(today))
                .sorted(ORDER)
                .toList();

        long remaining = quantity;
        List<InventoryApi.StockAllocation> allocations = new ArrayList<>();
        for (Candidate c : sellable) {
            if (remaining == 0) {
                break;
            }
            long take = Math.min(remaining, c.available());
            allocations.add(new InventoryApi.StockAllocation(c.batchId(), take, c.unitCost()));
            remaining -= take;
        }
        if (remaining > 0) {
            throw new BusinessException("INSUFFICIENT_STOCK",
                    "Not enough sellable stock of " + productLabel
                            + ": requested " + quantity + ", available " + (quantity - remaining)
                            + " (base units)");
        }
        return allocations;
    }
}

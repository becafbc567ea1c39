package com.bramefen.catalog.internal;

import com.bramefen.common.BusinessException;
import com.bramefen.common.NotFoundException;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
class GuideLinker {

    private static final int CHUNK = 500;

    private final GuideItemRepository items;
    private final ProductUnitRepository units;

    /**
     * Joins a guide entry to a product by hand. The product already carries
     * another entry? That link is undone — the new join wins — so each
     * product is still read by one entry at most. An entry without a barcode
     * learns the one of the product's largest unit that carries a barcode.
     */
    GuideItem link(UUID guideItemId, Product product) {
        GuideItem item = items.findById(guideItemId)
                .orElseThrow(() -> new NotFoundException("GuideItem", guideItemId));
        if (item.getProductId() != null && !item.getProductId().equals(product.getId())) {
            throw BusinessException.conflict("GUIDE_ITEM_LINKED",
                    "This drug guide entry was already added as another product");
        }
        // Release the product from any other entry and flush that before the
        // new link is set.
        items.findByProductId(product.getId())
                .filter(other -> !other.getId().equals(item.getId()))
                .ifPresent(GuideItem::unlink);
        items.flush();
        item.linkTo(product.getId());
        if (item.getBarcode() == null) {
            product.getUnits().stream()
                    .filter(unit -> unit.getBarcode() != null)
                    .max(Comparator.comparingLong(ProductUnit::getFactor))
                    .ifPresent(unit -> item.learnBarcode(unit.getBarcode()));
        }
        return item;
    }

    /** Releases the entry linked to this product, if any. */
    void unlink(UUID productId) {
        items.findByProductId(productId).ifPresent(GuideItem::unlink);
    }

    /** Links every unlinked entry that carries a barcode. */
    int linkAll() {
        return link(items.findByProductIdIsNullAndBarcodeIsNotNull());
    }

    /**
     * The same join for one batch: only the entries carrying these barcodes
     * are asked.
     */
    int linkBarcodes(Collection<String> barcodes) {
        return barcodes.isEmpty() ? 0 : link(items.findByProductIdIsNullAndBarcodeIn(barcodes));
    }

    private int link(List<GuideItem> candidates) {
        int linked = 0;
        for (int start = 0; start < candidates.size(); start += CHUNK) {
            List<GuideItem> chunk = candidates.subList(start, Math.min(start + CHUNK, candidates.size()));
            Set<String> barcodes = chunk.stream().map(GuideItem::getBarcode).collect(Collectors.toSet());

            // Both negative checks are fetched up front for the whole chunk.
            Set<String> onSeveralEntries = new HashSet<>(items.findBarcodesOnSeveralEntries(barcodes));

            Map<String, Map<UUID, Product>> owners = new HashMap<>();
            for (ProductUnit unit : units.findByBarcodeIn(barcodes)) {
                Product product = unit.getProduct();
                if (product.isActive()) {
                    owners.computeIfAbsent(unit.getBarcode(), code -> new HashMap<>()).put(product.getId(), product);
                }
            }
            Set<UUID> ownerIds = owners.values().stream()
                    .flatMap(ownerMap -> ownerMap.keySet().stream())
                    .collect(Collectors.toSet());
            Set<UUID> taken = ownerIds.isEmpty() ? new HashSet<>() : new HashSet<>(items.findLinkedProductIdsIn(ownerIds));

            for (GuideItem item : chunk) {
                Map<UUID, Product> products = owners.getOrDefault(item.getBarcode(), Map.of());
                if (products.size() != 1 || onSeveralEntries.contains(item.getBarcode())) {
                    continue;
                }
                Product product = products.values().iterator().next();
                if (taken.contains(product.getId()) || strengthsDiffer(item.getStrength(), product.getStrength())) {
                    continue;
                }
                item.linkTo(product.getId());
                taken.add(product.getId());
                linked++;
            }
        }
        return linked;
    }

    private static boolean strengthsDiffer(String a, String b) {
        String keyA = MatchKeys.strength(a);
        String keyB = MatchKeys.strength(b);
        return !keyA.isEmpty() && !keyB.isEmpty() && !keyA.equals(keyB);
    }
}

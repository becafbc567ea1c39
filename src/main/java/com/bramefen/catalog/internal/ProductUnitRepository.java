package com.bramefen.catalog.internal;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ProductUnitRepository extends JpaRepository<ProductUnit, UUID> {

    /** Units carrying the given barcode. */
    List<ProductUnit> findByBarcode(String barcode);

    /** Batch lookup by barcode. */
    List<ProductUnit> findByBarcodeIn(Collection<String> barcodes);
}

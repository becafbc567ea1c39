/*
 * JPA entity for one received lot of a product, mapped to the batch table. It holds the receipt
 * facts: the product, an optional batch number, expiry and serial, the unit cost, the receipt
 * time, the supplier, and the kind and id of the source that created it. This class offers no
 * setters, so its fields are set only through the constructor and read through getters.
 * isExpiredOn is its only logic.
 */
package com.bramefen.inventory.internal;

import com.bramefen.common.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

/**
 * A batch of a product with its expiry date and the unit cost set at receipt.
 */
@Entity
@Table(name = "batch")
public class Batch extends BaseEntity {

    @Column(name = "product_id", nullable = false)
    private UUID productId;

    @Column(name = "batch_number", length = 50)
    private String batchNumber;

    @Column(name = "expiry_date")
    private LocalDate expiryDate;

    @Column(name = "unit_cost", nullable = false)
    private BigDecimal unitCost;

    @Column(name = "received_at", nullable = false)
    private Instant receivedAt;

    @Column(name = "supplier_id")
    private UUID supplierId;

    @Column(name = "source_type", nullable = false, length = 30)
    private String sourceType;

    @Column(name = "source_id")
    private UUID sourceId;

    /** The serial number carried by this stock; {@code null} when untracked. */
    @Column(name = "serial_number", length = 50)
    private String serialNumber;

    /**
     * JPA needs a no-argument constructor to load rows. It is protected, which leaves the public
     * constructor for building new batches.
     */
    protected Batch() {}

    /**
     * Arguments are stored as given, with no checks here.
     */
    public Batch(UUID productId, String batchNumber, LocalDate expiryDate, BigDecimal unitCost,
                 Instant receivedAt, UUID supplierId, String sourceType, UUID sourceId, String serialNumber) {
        this.productId = productId;
        this.batchNumber = batchNumber;
        this.expiryDate = expiryDate;
        this.unitCost = unitCost;
        this.receivedAt = receivedAt;
        this.supplierId = supplierId;
        this.sourceType = sourceType;
        this.sourceId = sourceId;
        this.serialNumber = serialNumber;
    }

    public UUID getProductId() { return productId; }
    public String getBatchNumber() { return batchNumber; }
    public LocalDate getExpiryDate() { return expiryDate; }
    public BigDecimal getUnitCost() { return unitCost; }
    public Instant getReceivedAt() { return receivedAt; }
    public UUID getSupplierId() { return supplierId; }
    public String getSourceType() { return sourceType; }
    public UUID getSourceId() { return sourceId; }
    public String getSerialNumber() { return serialNumber; }

    /** Expiring today is still sellable; only strictly-past dates are expired. */
    public boolean isExpiredOn(LocalDate day) {
        // A null expiry never expires. With expiry on day D, isExpiredOn(D) is false and
        // isExpiredOn(D+1) is true.
        return expiryDate != null && expiryDate.isBefore(day);
    }
}

/*
 * Records one device bought from a customer, with the product, serial number, price, payment
 * method, seller details and the buying user. Almost every column is marked updatable = false, so
 * JPA writes it once at insert and ignores later changes to it. batchId is the exception: it is
 * set only through received. The constructor derives searchText from sellerName by
 * TextNormalizer.searchKey, and neither column can be updated, so the two stay in step. The
 * constructor is package-private, so instances are created within this package.
 */
package com.bramefen.purchasing.internal;

import com.bramefen.common.BaseEntity;
import com.bramefen.common.PaymentMethod;
import com.bramefen.common.TextNormalizer;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

/**
 * A used phone or device bought from a customer: the second-hand register.
 * It records the device by its serial number and the seller by an ID document.
 */
@Entity
@Table(name = "used_purchase")
public class UsedPurchase extends BaseEntity {

    /** The kinds of ID document a seller can show. */
    public enum SellerIdType { EMIRATES_ID, PASSPORT, NATIONAL_ID, OTHER }

    /**
     * Unlike the supplier return number, this column has no unique constraint in the mapping.
     */
    @Column(name = "number", nullable = false, updatable = false, length = 30)
    private String number;

    @Column(name = "bought_at", nullable = false, updatable = false)
    private Instant boughtAt;

    @Column(name = "product_id", nullable = false, updatable = false)
    private UUID productId;

    @Column(name = "product_name", nullable = false, updatable = false, length = 260)
    private String productName;

    @Column(name = "serial_number", nullable = false, updatable = false, length = 60)
    private String serialNumber;

    /** Set when the unit is received into inventory. */
    @Column(name = "batch_id", nullable = false)
    private UUID batchId;

    /**
     * Not updatable, so the amount paid cannot be changed through this entity after the insert.
     */
    @Column(name = "price", nullable = false, updatable = false)
    private BigDecimal price;

    /**
     * Stored by constant name, so renaming a PaymentMethod constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "payment_method", nullable = false, updatable = false, length = 20)
    private PaymentMethod paymentMethod;

    /**
     * Optional, like sellerPhone and shiftId, which the mapping allows to be null.
     */
    @Column(name = "condition_note", updatable = false, length = 300)
    private String conditionNote;

    @Column(name = "seller_name", nullable = false, updatable = false, length = 200)
    private String sellerName;

    /** Normalized seller name, for searching. */
    @Column(name = "search_text", nullable = false, updatable = false, length = 500)
    private String searchText;

    /**
     * Also stored by name; the longest constants, such as EMIRATES_ID at eleven characters, fit
     * the 20-character column.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "seller_id_type", nullable = false, updatable = false, length = 20)
    private SellerIdType sellerIdType;

    @Column(name = "seller_id_number", nullable = false, updatable = false, length = 50)
    private String sellerIdNumber;

    @Column(name = "seller_phone", updatable = false, length = 50)
    private String sellerPhone;

    /**
     * Nullable, so a purchase may be recorded without a shift.
     */
    @Column(name = "shift_id", updatable = false)
    private UUID shiftId;

    /**
     * The buyer's id and username are both written once at insert and are never updated together
     * afterwards.
     */
    @Column(name = "bought_by_id", nullable = false, updatable = false)
    private UUID boughtById;

    @Column(name = "bought_by_username", nullable = false, updatable = false, length = 50)
    private String boughtByUsername;

    /**
     * No-argument constructor kept for JPA to build instances when loading rows.
     */
    protected UsedPurchase() {
    }

    /**
     * The constructor leaves batchId unset; it stays null until received is called.
     */
    UsedPurchase(String number, Instant boughtAt, UUID productId, String productName, String serialNumber,
                 BigDecimal price, PaymentMethod paymentMethod, String conditionNote, String sellerName,
                 SellerIdType sellerIdType, String sellerIdNumber, String sellerPhone, UUID shiftId,
                 UUID boughtById, String boughtByUsername) {
        this.number = number;
        this.boughtAt = boughtAt;
        this.productId = productId;
        this.productName = productName;
        this.serialNumber = serialNumber;
        this.price = price;
        this.paymentMethod = paymentMethod;
        this.conditionNote = conditionNote;
        this.sellerName = sellerName;
        // The search key is computed once here, from the same sellerName that is stored beside it.
        this.searchText = TextNormalizer.searchKey(sellerName);
        this.sellerIdType = sellerIdType;
        this.sellerIdNumber = sellerIdNumber;
        this.sellerPhone = sellerPhone;
        this.shiftId = shiftId;
        this.boughtById = boughtById;
        this.boughtByUsername = boughtByUsername;
    }

    /**
     * The only method that changes a field after construction. Because batch_id is updatable,
     * calling it again replaces the batch.
     */
    void received(UUID receivedBatchId) {
        this.batchId = receivedBatchId;
    }

    public String getNumber() {
        return number;
    }

    public Instant getBoughtAt() {
        return boughtAt;
    }

    public UUID getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public UUID getBatchId() {
        return batchId;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public String getConditionNote() {
        return conditionNote;
    }

    public String getSellerName() {
        return sellerName;
    }

    public SellerIdType getSellerIdType() {
        return sellerIdType;
    }

    public String getSellerIdNumber() {
        return sellerIdNumber;
    }

    public String getSellerPhone() {
        return sellerPhone;
    }

    public String getBoughtByUsername() {
        return boughtByUsername;
    }
}

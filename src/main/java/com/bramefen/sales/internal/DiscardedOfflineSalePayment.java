/*
 * Holds one payment of a discarded offline receipt as a read-only JPA row. Code in the same
 * package builds it once, through the package-private constructor. Every column is marked
 * updatable = false and only getters are exposed, so later changes to a loaded row are not written
 * back.
 */
package com.bramefen.sales.internal;

import com.bramefen.common.BaseEntity;
import com.bramefen.common.PaymentMethod;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;

/**
 * A payment of a discarded offline receipt as the till sent it: method, currency, amount
 * and the amount in the base currency.
 */
@Entity
@Table(name = "discarded_offline_sale_payment")
public class DiscardedOfflineSalePayment extends BaseEntity {

    /**
     * Loaded lazily, so the owning sale is fetched only when touched, and required, so a payment
     * cannot be saved without one.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "discarded_sale_id", nullable = false, updatable = false)
    private DiscardedOfflineSale discardedSale;

    /**
     * The payment's position within its discarded sale, as the caller gives it; the constructor
     * does not check it for range or duplicates.
     */
    @Column(name = "line_no", nullable = false, updatable = false)
    private int lineNo;

    @Enumerated(EnumType.STRING)
    @Column(name = "method", nullable = false, length = 20, updatable = false)
    private PaymentMethod method;

    @Column(name = "currency", nullable = false, length = 3, updatable = false)
    private String currency;

    @Column(name = "amount", nullable = false, updatable = false)
    private BigDecimal amount;

    /**
     * The amount in the base currency is stored as given, not derived here from amount and
     * currency, so the two agree only as far as the caller made them.
     */
    @Column(name = "base_amount", nullable = false, updatable = false)
    private BigDecimal baseAmount;

    /**
     * No-argument constructor for JPA only; it leaves every field unset.
     */
    protected DiscardedOfflineSalePayment() {
    }

    DiscardedOfflineSalePayment(DiscardedOfflineSale discardedSale, int lineNo, PaymentMethod method,
                                String currency, BigDecimal amount, BigDecimal baseAmount) {
        this.discardedSale = discardedSale;
        this.lineNo = lineNo;
        this.method = method;
        this.currency = currency;
        this.amount = amount;
        this.baseAmount = baseAmount;
    }

    public PaymentMethod getMethod() { return method; }

    public String getCurrency() { return currency; }

    public BigDecimal getAmount() { return amount; }

    public BigDecimal getBaseAmount() { return baseAmount; }
}

/*
 * One payment row of a sale, linked to its Sale through sale_id. It is built only by code in this
 * package through the package-private constructor, which stores the amount, rate and base amount
 * exactly as passed. None of its columns is marked not updatable.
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

/** One payment taken for a {@link Sale}: the amount in its own currency and in the base currency. */
@Entity
@Table(name = "sale_payment")
public class SalePayment extends BaseEntity {

    /**
     * Lazy owning side of the link; the sale is loaded only when it is used.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "sale_id", nullable = false)
    private Sale sale;

    @Enumerated(EnumType.STRING)
    @Column(name = "method", nullable = false, length = 20)
    private PaymentMethod method;

    @Column(name = "currency", nullable = false, length = 3)
    private String currency;

    @Column(name = "amount", nullable = false)
    private BigDecimal amount;

    /** Base currency per unit of {@link #currency}, as the payment was converted. */
    @Column(name = "exchange_rate", nullable = false)
    private BigDecimal exchangeRate;

    @Column(name = "base_amount", nullable = false)
    private BigDecimal baseAmount;

    /**
     * No-argument constructor for JPA only.
     */
    protected SalePayment() {
    }

    SalePayment(Sale sale, PaymentMethod method, String currency, BigDecimal amount,
                BigDecimal exchangeRate, BigDecimal baseAmount) {
        this.sale = sale;
        this.method = method;
        this.currency = currency;
        this.amount = amount;
        this.exchangeRate = exchangeRate;
        this.baseAmount = baseAmount;
    }

    public PaymentMethod getMethod() {
        return method;
    }

    public String getCurrency() {
        return currency;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public BigDecimal getBaseAmount() {
        return baseAmount;
    }
}

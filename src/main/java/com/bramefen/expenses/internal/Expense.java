/*
 * Maps one row of the expense table. Every column is marked not updatable and the class has no
 * setters, so the values given to the public constructor are the ones stored, and JPA leaves them
 * out of any later UPDATE. The protected constructor lets JPA load rows; the getters only read
 * back what was stored.
 */
package com.bramefen.expenses.internal;

import com.bramefen.common.BaseEntity;
import com.bramefen.common.PaymentMethod;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.UUID;

/**
 * A running cost paid by the shop, such as rent or a salary. A cash expense names the shift
 * whose drawer paid it. An expense is not changed; it is undone in the ledger.
 */
@Entity
@Table(name = "expense")
public class Expense extends BaseEntity {

    @Column(name = "number", nullable = false, updatable = false, length = 30)
    private String number;

    /**
     * Stored as the constant's name, so renaming an ExpenseCategory constant leaves existing rows
     * unreadable, and a name longer than 20 characters does not fit.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "category", nullable = false, updatable = false, length = 20)
    private ExpenseCategory category;

    @Column(name = "expense_date", nullable = false, updatable = false)
    private LocalDate expenseDate;

    @Enumerated(EnumType.STRING)
    @Column(name = "method", nullable = false, updatable = false, length = 20)
    private PaymentMethod method;

    /**
     * Three characters, such as a currency code; nothing here checks the value.
     */
    @Column(name = "currency", nullable = false, updatable = false, length = 3)
    private String currency;

    @Column(name = "amount", nullable = false, updatable = false)
    private BigDecimal amount;

    @Column(name = "exchange_rate", nullable = false, updatable = false)
    private BigDecimal exchangeRate;

    /**
     * Taken as given: this class does no arithmetic and no check linking it to amount and
     * exchangeRate, so the caller must pass values that agree.
     */
    @Column(name = "base_amount", nullable = false, updatable = false)
    private BigDecimal baseAmount;

    /**
     * Optional, and no longer than 300 characters.
     */
    @Column(name = "description", updatable = false, length = 300)
    private String description;

    @Column(name = "user_id", nullable = false, updatable = false)
    private UUID userId;

    /**
     * May be null; the constructor accepts null here for any payment method.
     */
    @Column(name = "shift_id", updatable = false)
    private UUID shiftId;

    protected Expense() {}

    /**
     * Stores each argument as given, with no checks of its own, so nulls and mismatched amounts
     * are the caller's concern.
     */
    public Expense(String number, ExpenseCategory category, LocalDate expenseDate, PaymentMethod method,
                   String currency, BigDecimal amount, BigDecimal exchangeRate, BigDecimal baseAmount,
                   String description, UUID userId, UUID shiftId) {
        this.number = number;
        this.category = category;
        this.expenseDate = expenseDate;
        this.method = method;
        this.currency = currency;
        this.amount = amount;
        this.exchangeRate = exchangeRate;
        this.baseAmount = baseAmount;
        this.description = description;
        this.userId = userId;
        this.shiftId = shiftId;
    }

    public String getNumber() {
        return number;
    }

    public ExpenseCategory getCategory() {
        return category;
    }

    public LocalDate getExpenseDate() {
        return expenseDate;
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

    public String getDescription() {
        return description;
    }

    public UUID getUserId() {
        return userId;
    }

    public UUID getShiftId() {
        return shiftId;
    }
}

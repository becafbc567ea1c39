package com.bramefen.sales.internal;

import com.bramefen.common.BusinessException;
import com.bramefen.common.PaymentMethod;

import java.math.BigDecimal;
import java.util.List;

/**
 * Расчёт оплаты продажи без обращения к базе: сколько оплачено, сдача, долг покупателя,
 * наличная и безналичная части.
 */
public final class PaymentCalculator {

    private PaymentCalculator() {
    }

    /** Платёж; {@code baseAmount} — сумма в базовой валюте. */
    public record Tender(PaymentMethod method, String currency, BigDecimal amount,
                         BigDecimal rate, BigDecimal baseAmount) {
    }

    /**
     * Итог расчёта. {@code onAccount} не ноль только когда оплаты не хватило и остаток записан
     * на покупателя; {@code change} не ноль только при переплате — вместе они не бывают.
     */
    public record Settlement(BigDecimal paid, BigDecimal change, BigDecimal onAccount,
                             BigDecimal cash, BigDecimal nonCash) {

        /** Наличные за вычетом сдачи. */
        public BigDecimal netCash() {
            return cash.subtract(change);
        }
    }

    /**
     * Безналичные платежи не могут превышать итог; переплата возможна только наличными и
     * возвращается сдачей. Недостача записывается на покупателя, если он выбран, иначе — ошибка.
     */
    public static Settlement settle(BigDecimal total, List<Tender> tenders, boolean customerSelected) {
        BigDecimal paid = BigDecimal.ZERO;
        BigDecimal cash = BigDecimal.ZERO;
        for (Tender tender : tenders) {
            if (tender.amount() == null || tender.amount().signum() <= 0) {
                throw new BusinessException("INVALID_PAYMENT", "Payment amounts must be positive");
            }
            paid = paid.add(tender.baseAmount());
            if (tender.method() == PaymentMethod.CASH) {
                cash = cash.add(tender.baseAmount());
            }
        }
        BigDecimal nonCash = paid.subtract(cash);
        // Переплата только наличными, со сдачей; недостача идёт в долг
        if (nonCash.compareTo(total) > 0) {
            throw new BusinessException("NON_CASH_OVERPAYMENT", "Card and wallet payments cannot exceed the total");
        }
        if (paid.compareTo(total) >= 0) {
            return new Settlement(paid, paid.subtract(total), BigDecimal.ZERO, cash, nonCash);
        }
        BigDecimal onAccount = total.subtract(paid);
        if (!customerSelected) {
            throw new BusinessException("INSUFFICIENT_PAYMENT",
                "The payment is " + onAccount.toPlainString()
                    + " short. Select a customer to put the rest on their account.");
        }
        // Без покупателя недостача — отказ; с покупателем остаток уходит в долг
        return new Settlement(paid, BigDecimal.ZERO, onAccount, cash, nonCash);
    }
}

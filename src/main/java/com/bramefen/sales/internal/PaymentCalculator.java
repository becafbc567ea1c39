package com.bramefen.sales.internal;

import com.bramefen.common.BusinessException;
import com.bramefen.common.PaymentMethod;

import java.math.BigDecimal;
import java.util.List;

/**
 * Works out a sale's payment without the database: how much is paid, the change, the customer's debt,
 * and the cash and non-cash parts.
 */
public final class PaymentCalculator {

    private PaymentCalculator() {
    }

    /** A payment; {@code baseAmount} is the amount in the base currency. */
    public record Tender(PaymentMethod method, String currency, BigDecimal amount,
                         BigDecimal rate, BigDecimal baseAmount) {
    }

    /**
     * The outcome. {@code onAccount} is not zero only when the payments fell short and the rest is put
     * on the customer's account; {@code change} is not zero only on overpayment. The two never come together.
     */
    public record Settlement(BigDecimal paid, BigDecimal change, BigDecimal onAccount,
                             BigDecimal cash, BigDecimal nonCash) {

        /** The cash, less the change. */
        public BigDecimal netCash() {
            // Cash 50 with change 30 leaves a net cash of 20.
            return cash.subtract(change);
        }
    }

    /**
     * Non-cash payments may not exceed the total; only cash may overpay, and the excess is given back as
     * change. A shortfall is put on the customer's account when a customer is chosen, and is an error otherwise.
     */
    public static Settlement settle(BigDecimal total, List<Tender> tenders, boolean customerSelected) {
        // With no tenders paid is 0: a positive total then goes wholly on account or fails, and a
        // zero total settles with all zeros.
        BigDecimal paid = BigDecimal.ZERO;
        BigDecimal cash = BigDecimal.ZERO;
        for (Tender tender : tenders) {
            // Only amount is checked here; the sums below use baseAmount.
            if (tender.amount() == null || tender.amount().signum() <= 0) {
                throw new BusinessException("INVALID_PAYMENT", "Payment amounts must be positive");
            }
            paid = paid.add(tender.baseAmount());
            if (tender.method() == PaymentMethod.CASH) {
                cash = cash.add(tender.baseAmount());
            }
        }
        BigDecimal nonCash = paid.subtract(cash);
        // Only cash overpays, with change; a shortfall goes on account
        if (nonCash.compareTo(total) > 0) {
            throw new BusinessException("NON_CASH_OVERPAYMENT", "Card and wallet payments cannot exceed the total");
        }
        // An exact payment gives change 0 and nothing on account.
        if (paid.compareTo(total) >= 0) {
            return new Settlement(paid, paid.subtract(total), BigDecimal.ZERO, cash, nonCash);
        }
        // Total 100 with 70 paid leaves 30, which is allowed only with a customer selected.
        BigDecimal onAccount = total.subtract(paid);
        if (!customerSelected) {
            throw new BusinessException("INSUFFICIENT_PAYMENT",
                "The payment is " + onAccount.toPlainString()
                    + " short. Select a customer to put the rest on their account.");
        }
        // Without a customer a shortfall is refused; with one the rest goes on account
        return new Settlement(paid, BigDecimal.ZERO, onAccount, cash, nonCash);
    }
}

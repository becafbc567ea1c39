/*
 * Holds the fixed string codes of the system accounts that journal lines are posted to, and maps a
 * payment method to the account its money moves through.
 */
package com.bramefen.ledger;

import com.bramefen.common.PaymentMethod;

/**
 * Stable codes for the system accounts.
 */
public final class Accounts {

    /**
     * Private constructor, so the class is never instantiated and only its constants and static
     * helper are used.
     */
    private Accounts() {}

    public static final String CASH = "1000";
    public static final String BANK = "1100";
    public static final String RECEIVABLES = "1200";
    public static final String INVENTORY = "1300";
    public static final String PAYABLES = "2000";
    public static final String VAT_PAYABLE = "2300";
    public static final String OWNER_CAPITAL = "3000";
    public static final String OPENING_BALANCES = "3100";
    public static final String OWNER_DRAWINGS = "3200";
    public static final String SALES = "4000";
    public static final String SALES_RETURNS = "4100";
    public static final String COST_OF_GOODS_SOLD = "5000";
    public static final String INVENTORY_WRITE_OFFS = "5100";
    public static final String RENT = "5210";
    public static final String ELECTRICITY = "5220";
    public static final String SALARIES = "5230";
    public static final String COMMUNICATION = "5240";
    public static final String MAINTENANCE = "5250";
    public static final String TAXES_AND_FEES = "5260";
    public static final String COMMISSIONS = "5270";
    public static final String OTHER_EXPENSES = "5290";
    public static final String CASH_OVER_SHORT = "5300";
    public static final String EXCHANGE_DIFFERENCES = "5400";

    /**
     * Only PaymentMethod.CASH maps to the cash account; every other value maps to BANK, and so
     * does null, because the identity comparison is simply false.
     */
    public static String forPaymentMethod(PaymentMethod method) {
        return method == PaymentMethod.CASH ? CASH : BANK;
    }
}

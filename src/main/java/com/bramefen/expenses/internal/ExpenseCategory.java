package com.bramefen.expenses.internal;

/**
 * Matches the chart of accounts: rent is 5210, electricity 5220, and so on.
 */
public enum ExpenseCategory {
    RENT("5210"),
    ELECTRICITY("5220"),
    SALARIES("5230"),
    COMMUNICATION("5240"),
    MAINTENANCE("5250"),
    TAXES_AND_FEES("5260"),
    COMMISSIONS("5270"),
    OTHER("5290"),
    /**
     * Money the owner takes out of the business.
     */
    OWNER_DRAWING("3200");

    private final String account;

    ExpenseCategory(String account) {
        this.account = account;
    }

    public String account() {
        return account;
    }
}

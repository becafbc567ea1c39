package com.bramefen.expenses.internal;

import com.bramefen.ledger.Accounts;

/**
 * Matches the chart of accounts: rent is 5210, electricity 5220, and so on.
 */
public enum ExpenseCategory {
    RENT(Accounts.RENT),
    ELECTRICITY(Accounts.ELECTRICITY),
    SALARIES(Accounts.SALARIES),
    COMMUNICATION(Accounts.COMMUNICATION),
    MAINTENANCE(Accounts.MAINTENANCE),
    TAXES_AND_FEES(Accounts.TAXES_AND_FEES),
    COMMISSIONS(Accounts.COMMISSIONS),
    /**
     * The constant name OTHER differs from its account constant, OTHER_EXPENSES.
     */
    OTHER(Accounts.OTHER_EXPENSES),
    /**
     * Money the owner takes out of the business.
     */
    OWNER_DRAWING(Accounts.OWNER_DRAWINGS);

    /**
     * Set once by the constructor and never changed, so each category always reports the same
     * account.
     */
    private final String account;

    ExpenseCategory(String account) {
        this.account = account;
    }

    public String account() {
        return account;
    }
}

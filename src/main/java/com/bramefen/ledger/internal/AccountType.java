package com.bramefen.ledger.internal;

/** The five kinds of account in the chart. */
public enum AccountType {

    ASSET,
    LIABILITY,
    EQUITY,
    REVENUE,
    EXPENSE;

    /** Assets and expenses grow on the debit side; the others on the credit side. */
    public boolean isDebitNormal() {
        return this == ASSET || this == EXPENSE;
    }
}

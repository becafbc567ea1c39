package com.bramefen.ledger;

/**
 * A party subledger: customers (control account 1200) and suppliers
 * (control account 2000).
 */
public enum PartyType {

    CUSTOMER(Accounts.RECEIVABLES),
    SUPPLIER(Accounts.PAYABLES);

    private final String controlAccount;

    PartyType(String controlAccount) {
        this.controlAccount = controlAccount;
    }

    public String controlAccount() {
        return controlAccount;
    }
}

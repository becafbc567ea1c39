package com.bramefen.tax;

/** Where completed sales are sent as tax invoices. */
public interface TaxAuthorityGateway {

    /** Sends one invoice. */
    void submit(TaxInvoice invoice);

    /** The gateway's name, for the log. */
    String name();
}

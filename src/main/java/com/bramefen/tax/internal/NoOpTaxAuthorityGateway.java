/*
 * Implements the tax authority port as a Spring bean. Its submit call has no effect outside the
 * log, and name() returns the fixed string "none".
 */
package com.bramefen.tax.internal;

import com.bramefen.tax.TaxAuthorityGateway;
import com.bramefen.tax.TaxInvoice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Default adapter: nothing is sent, the invoice is only logged at debug level.
 */
@Component
public class NoOpTaxAuthorityGateway implements TaxAuthorityGateway {

    private static final Logger log = LoggerFactory.getLogger(NoOpTaxAuthorityGateway.class);

    @Override
    public void submit(TaxInvoice invoice) {
        // The invoice must not be null, because its number, total and currency are read to build
        // the message.
        log.debug("No tax authority configured; invoice {} total {} {} not submitted",
                invoice.invoiceNumber(), invoice.total(), invoice.currency());
    }

    @Override
    public String name() {
        return "none";
    }
}

package com.bramefen.tax.internal;

import com.bramefen.sales.SaleCompleted;
import com.bramefen.settings.SettingsApi;
import com.bramefen.tax.TaxAuthorityGateway;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Hands a completed sale to the configured tax authority gateway. Runs
 * after commit and logs gateway failures instead of rethrowing them, so
 * the saved sale is not reported as an error.
 */
@Component
public class TaxInvoiceListener {

    private static final Logger log = LoggerFactory.getLogger(TaxInvoiceListener.class);

    private final TaxAuthorityGateway gateway;
    private final SettingsApi settings;

    public TaxInvoiceListener(TaxAuthorityGateway gateway, SettingsApi settings) {
        this.gateway = gateway;
        this.settings = settings;
    }

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    public void on(SaleCompleted sale) {
        try {
            gateway.submit(TaxInvoiceMapper.map(sale, settings.current()));
        } catch (RuntimeException e) {
            log.error("Tax submission of sale {} via {} failed: {}",
                    sale.number(), gateway.name(), e.getMessage(), e);
        }
    }
}

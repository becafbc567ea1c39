/*
 * Copies a completed sale and the shop's identity settings into a new tax invoice. Sale lines
 * become invoice lines numbered from one. Each payment keeps its currency and amount, and its
 * method is turned into the method's name(). Any positive amount left on account is appended as
 * one more payment. The single static method reads only its two arguments, so the same inputs
 * always give an equal invoice, and the lists inside it are unmodifiable.
 */
package com.bramefen.tax.internal;

import com.bramefen.sales.SaleCompleted;
import com.bramefen.settings.ShopSettingsView;
import com.bramefen.tax.TaxInvoice;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a {@link SaleCompleted} into a {@link TaxInvoice}.
 * Pure: no ports, no clock.
 */
public final class TaxInvoiceMapper {

    private TaxInvoiceMapper() {
    }

    public static TaxInvoice map(SaleCompleted sale, ShopSettingsView shop) {
        List<TaxInvoice.Line> lines = new ArrayList<>();
        // Positions follow the order of sale.lines(), so three lines are numbered 1, 2 and 3.
        int position = 1;
        for (SaleCompleted.Line line : sale.lines()) {
            lines.add(new TaxInvoice.Line(position++, line.productId(), line.productName(),
                    line.unitName(), line.quantity(), line.unitPrice(), line.discount(),
                    line.total(), line.vat()));
        }
        // Stream.toList() returns an unmodifiable list, which is why it is copied into an
        // ArrayList below before anything is appended.
        List<TaxInvoice.Payment> payments = sale.payments().stream()
                .map(payment -> new TaxInvoice.Payment(payment.method().name(),
                        payment.currency(), payment.amount()))
                .toList();
        // A null, zero or negative on-account amount adds nothing. An amount of 25.00 adds an
        // ON_ACCOUNT payment of 25.00 in the sale's own currency.
        if (sale.onAccount() != null && sale.onAccount().signum() > 0) {
            // The part left on account is reported as a payment of its own.
            payments = new ArrayList<>(payments);
            payments.add(new TaxInvoice.Payment("ON_ACCOUNT", sale.currency(), sale.onAccount()));
        }
        // The pharmacy name, tax number and licence number come from the settings view. Every
        // amount and the VAT figures come unchanged from the sale.
        return new TaxInvoice(
                sale.saleId(), sale.number(), sale.soldAt(),
                shop.pharmacyName(), shop.taxNumber(), shop.licenseNumber(),
                sale.currency(), sale.subtotal(), sale.discountTotal(), sale.total(),
                List.copyOf(lines), List.copyOf(payments),
                sale.vatPercent(), sale.vatAmount());
    }
}

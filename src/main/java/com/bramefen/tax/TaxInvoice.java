package com.bramefen.tax;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * A completed sale as a tax invoice: the seller, the lines with their VAT and
 * the payments, with what was left on account as a payment of its own.
 */
public record TaxInvoice(UUID saleId, String invoiceNumber, Instant issuedAt,
                         String sellerName, String taxNumber, String licenseNumber,
                         String currency, BigDecimal subtotal, BigDecimal discountTotal, BigDecimal total,
                         List<Line> lines, List<Payment> payments,
                         BigDecimal vatPercent, BigDecimal vatAmount) {

    /** One line, numbered from 1. */
    public record Line(int position, UUID productId, String productName, String unitName,
                       BigDecimal quantity, BigDecimal unitPrice, BigDecimal discount, BigDecimal total,
                       BigDecimal vat) {
    }

    /** A payment; {@code method} is the payment method's name, or ON_ACCOUNT. */
    public record Payment(String method, String currency, BigDecimal amount) {
    }
}
